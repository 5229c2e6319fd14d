/*
 * Reads one or more electronic fiscal document XML files named in the first argument and fills a
 * JasperReports template for each, picking the template and data root from fixed character
 * positions in each entry. Each entry's XML is parsed, mapped to an MDFe, CTe, CTeOS or NFe
 * template under the fixed C:\GERENCIADORSIEM folder, and filled with parameters for logo,
 * cancellation, contingency and preview marking. For NFe entries, getFaturas adds one numbered set
 * of parameters per duplicata. All filled reports go into one shared list, exported together as a
 * single PDF and then opened unless printing was switched off.
 */
package telrato;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRPdfExporter;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class TelraTo {
    
    
    /**
     * Errors from a missing argument, short entries, filling or opening are caught by the outer
     * handler, which prints only the exception message. A failed export prints its message and
     * returns early.
     */
    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, JRException {
       
       System.out.println("Get Danfe");
        
        String fileA = "";
        String relatorio = "";
        String nome = "";
        boolean contingencia = false;
        boolean situacao = false;
        boolean visualizacao = false;
        boolean logo = false;
        boolean imprimir = true;
        // aleatorio and caminho are overwritten by every entry, so after the loop they hold the
        // last entry's values, which name the output PDF.
        String aleatorio = "";
        String CNPJ = "";
        
        JRXmlDataSource ds = null;
        // Gets at most one filled report per entry whose XML parsed, in entry order, and is
        // exported as one multi-report PDF.
        List < JasperPrint > print = new ArrayList < JasperPrint > ();
        JasperPrint relatorioPreenchido = new JasperPrint();
        File arquivoGerado = new File("C:\\GERENCIADORSIEM");
        String caminhoArquivoRelatorio = "";
        
        String caminho = "";
        String tpContingencia = "";
        
        try{
            // Entries are separated by ';'. With no argument, args[0] throws and the outer catch
            // prints the message.
            String[] caminhos = args[0].split(";");
            
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Any XML carrying a DOCTYPE declaration fails to parse, so that entry is skipped by
            // the continue below.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            
            // Cada entrada: chave de 44 caracteres seguida das flags de situacao, relatorio, logo, visualizacao e impressao
            for(String entrada : caminhos){
                
                try{
                    // The suffix needs at least 54 characters. A shorter entry gets an empty
                    // suffix instead of an exception.
                    aleatorio = entrada.substring(49, 54);
                }catch(Exception e){
                    aleatorio = "";
                }
                
                // For a 49-character entry the file is the 44-character key plus ".xml". With five
                // more characters it becomes key plus those five plus ".xml".
                caminho = entrada.substring(0, 44) +  aleatorio +".xml";
                // Characters 6 to 19 of the key are used only to build the logo file name.
                CNPJ = entrada.substring(6, 20);
                situacao = false;
                visualizacao = false;
                contingencia = false;
                
                // An entry shorter than 49 characters throws on these flag reads, and the outer
                // catch then ends the whole batch, not just this entry.
                if(entrada.substring(44, 45).equals("1")){
                    situacao = true;
                }
                
                relatorio = entrada.substring(45, 46);
                
                logo = false;
                if(entrada.substring(46, 47).equals("1") || entrada.substring(46, 47).equals("2")){
                    logo = true;
                }
                
                if(entrada.substring(47, 48).equals("1")){
                    visualizacao = true;
                }
                
                // imprimir starts true and is never set back, so one entry with '0' here stops the
                // final PDF from being opened for the whole batch.
                if(entrada.substring(48, 49).equals("0")){
                    imprimir = false;
                }
                
                //CONTINGÊNCIA
                if(!entrada.substring(34, 35).equals("1")){
                    contingencia = true;
                    tpContingencia = entrada.substring(34, 35);
                }
                
                
                
                Document doc = null;
                
                try{
                    // The path is relative to the working directory. Any parse failure skips this
                    // entry without adding a report.
                    doc = db.parse(caminho);
                }catch(Exception e){
                    continue;
                }
                
                // Codes: 0 MDFe, 1 CTe, 2 CTeOS, 3 NFe. A preview flag swaps in the P template and
                // reads from the bare document root, while the normal path reads from inside the
                // processed wrapper element.
                if (relatorio.equals("0")) {
                    
                    if(logo){
                        fileA = "MDFeL.jasper";
                    }else{
                        fileA = "MDFe.jasper";   
                    }
                    
                    if(visualizacao){
                        ds = new JRXmlDataSource(doc, "/MDFe/infMDFe");
                        fileA = "MDFeP.jasper";
                    }else{
                        ds = new JRXmlDataSource(doc, "/mdfeProc/MDFe/infMDFe");
                    }
                    
                }else if (relatorio.equals("1")) {
                    if(logo){
                        fileA = "CTeL.jasper";
                        // Logo flag '2' selects the CTeLH variant of the logo template, while '1'
                        // keeps CTeL.
                        if(entrada.substring(46, 47).equals("2")){
                            fileA = "CTeLH.jasper";  
                        }
                    }else{
                        fileA = "CTe.jasper";                        
                    }
                    
                    
                    if(visualizacao){
                        ds = new JRXmlDataSource(doc,"/CTe/infCte");
                        fileA = "CTeP.jasper";
                    }else{
                        ds = new JRXmlDataSource(doc,"/cteProc/CTe/infCte");
                    }
                    
                } else if (relatorio.equals("2")) {
                    
                    if(logo){
                        fileA = "CTeOSL.jasper";
                    }else{
                        fileA = "CTeOS.jasper";                        
                    }
                    
                    
                    if(visualizacao){
                        ds = new JRXmlDataSource(doc, "/CTeOS/infCte");
                        fileA = "CTeOSP.jasper";
                    }else{
                        ds = new JRXmlDataSource(doc, "/cteProc/CTeOS/infCte");
                    }
                    
                } else if (relatorio.equals("3")) {
                    // NFe always reads the processed wrapper, and the preview flag does not change
                    // its template.
                    ds = new JRXmlDataSource(doc, "/nfeProc/NFe/infNFe");
                    if(logo){
                        fileA = "NFeL.jasper";
                    }else{
                        fileA = "NFe.jasper";                        
                    }
                    
                }
                
                String arquivoJasper = "C:\\GERENCIADORSIEM\\" + fileA;
                
                Map < String, Object > param = new HashMap < String, Object > ();
                
                // Only NFe templates get the duplicata parameters from getFaturas.
                if(relatorio.equals("3")){
                    param.putAll(getFaturas(doc));
                }
                
                if(logo){
                    // The Logo parameter is set only when the file exists, so templates must
                    // tolerate it being absent.
                    File file = new File("C:\\GERENCIADORSIEM\\logo" + CNPJ +".jpg");

                    try{
                        if(file.exists()){
                            param.put("Logo", "logo" + CNPJ +".jpg");   
                        }
                    }catch(Exception e){
                        
                    }
                }
                
                param.put("SUBREPORT_DIR", "C:\\GERENCIADORSIEM\\");
                param.put("REPORT_LOCALE", new Locale("pt", "BR"));
                param.put("cancelado", situacao);
                
                // A cancelled document is never also marked as contingency, so this must run
                // before the contingencia parameter is put.
                if(situacao){
                    contingencia = false;
                }
                
                param.put("contingencia", contingencia);
                
                // In contingency other than type 5, homologacao follows whether a preview template
                // was chosen. For type 5 it is false. Outside contingency it keeps the entry's
                // preview flag.
                if(contingencia){
                    if(!(tpContingencia.equals("5"))){
                        if(fileA == "CTeOSP.jasper" || fileA == "CTeP.jasper" || fileA == "MDFeP.jasper"){
                            visualizacao = true;
                        }else{
                            visualizacao = false;
                        }
                    }else{
                        visualizacao = false;
                    }
                }
                
                param.put("homologacao", visualizacao);
                
                // Uses the data source and template chosen above for this entry. A fill failure
                // aborts the remaining entries through the outer catch.
                relatorioPreenchido = JasperFillManager.fillReport(arquivoJasper, param, ds);
                
                List pages = relatorioPreenchido.getPages();
                
                int paginas = pages.size();
                
                // Each print holds all its pages, so it is queued once; 0 pages not at all.
                if (paginas > 1) {
                    paginas = 1;
                }

                for (int i = 0; i < paginas; i++) {
                    print.add(relatorioPreenchido);
                }
                
            }
            String extensaoArquivoExportado = "pdf";
            JRPdfExporter exporter = new JRPdfExporter();
            // The PDF is named after the last entry's key and suffix, e.g. key plus "12345" gives
            // C:\GERENCIADORSIEM\<key>12345.pdf.
            nome = caminho.substring(0, 44);
            if (!imprimir) {
                nome = caminho.substring(0, 44);
            }
            caminhoArquivoRelatorio = "C:\\GERENCIADORSIEM\\" + nome + aleatorio + "." + extensaoArquivoExportado;
            
            arquivoGerado = new File(caminhoArquivoRelatorio);
            
            try {
                // All queued reports are written into the one output file. Failure prints the
                // message and skips opening.
                exporter.setParameter(JRExporterParameter.JASPER_PRINT_LIST, print);
                exporter.setParameter(JRExporterParameter.OUTPUT_FILE, arquivoGerado);
                exporter.exportReport();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                return;
            }
            
            if (imprimir) {
                if (arquivoGerado.toString().endsWith(".pdf")) {
                    // Hands the PDF path to the Windows shell so it opens in the default handler
                    // for .pdf.
                    Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + arquivoGerado);
                } else {
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(arquivoGerado);
                }
            }
            
            System.out.println("Danfe gerada");
        }catch(Exception e){
          System.out.println(e.getMessage());  
        }
        
    }
    
    /**
     * Builds NFe template parameters from every "dup" element, numbered from 1: FAT_NUMERO1,
     * FAT_VENCIMENTO1, FAT_VALOR1, then …2 and so on. Returns an empty map when there are none.
     */
    public static Map<String,Object> getFaturas(Document doc){
        
            Map<String,Object> map = new HashMap<String,Object>();
            
            for(int i = 0; i < doc.getElementsByTagName("dup").getLength();i++){
                
                Node dup = doc.getElementsByTagName("dup").item(i);
                
                // Child nodes are taken by position 0, 1 and 2, so this assumes each dup's number,
                // due date and value come in that order with no whitespace text nodes between
                // them.
                Node nDoc = dup.getChildNodes().item(0);
                
                String numero = nDoc.getFirstChild().getNodeValue();
                
                map.put("FAT_NUMERO" + (i + 1),numero);
                
                Node nData = dup.getChildNodes().item(1);
                
                String data = nData.getFirstChild().getNodeValue();
                
                try{
                    // Dates must be yyyy-MM-dd. An unparsable date stores null under its key
                    // instead of failing.
                    map.put("FAT_VENCIMENTO" + (i + 1), new SimpleDateFormat("yyyy-MM-dd").parse(data));
                }catch(Exception e){
                    map.put("FAT_VENCIMENTO" + (i + 1), null);
                }
                
                Node nValor = dup.getChildNodes().item(2);
                
                String valor = nValor.getFirstChild().getNodeValue();
                
                // A value such as "150.75" becomes the Double 150.75. A non-numeric value throws
                // NumberFormatException, which ends the run in main's outer catch.
                map.put("FAT_VALOR" + (i + 1), Double.parseDouble(valor));
                
            }
            
        return map;
        
    }

}
