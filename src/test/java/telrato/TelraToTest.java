/*
 * Drives TelraTo end to end from the command line and checks the PDFs it leaves in
 * C:\GERENCIADORSIEM\ by reading their page text back. Each argument is a 44-digit key followed by
 * five flag digits; some are followed by a five-digit suffix, and several entries can be joined
 * with ";". rodar captures what main prints, and paginas reads and then deletes the output, so
 * each test starts with no PDF from an earlier run. xmls runs once before all tests and prepares
 * two derived example files. getFaturas is also tested on its own against small inline XML.
 */
package telrato;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

// Runs in target/run, the folder that stands for C:\GERENCIADORSIEM\, with the examples beside the templates.
public class TelraToTest {

    /**
     * The tests expect the number printed in each document to match the digits just before the
     * last ten of its key, such as 123, 456, 789 and 1011.
     */
    static final String MDFE = "35261212345678000195580010000001231102030409";
    static final String CTE = "35261212345678000195570010000004561102030402";
    static final String CTEOS = "35261212345678000195670010000007891102030402";
    static final String NFE = "35261212345678000195550010000010111102030406";
    // tpEmis 9, at index 34 of the key, is an emission in contingency.
    static final String CONTINGENCIA = "35261212345678000195670010000007899102030408";

    @BeforeClass
    public static void xmls() throws Exception {
        // Gives the contingency key the same content as the CT-e OS example, so the two keys
        // differ only in the tpEmis digit.
        Files.copy(Paths.get(CTEOS + ".xml"), Paths.get(CONTINGENCIA + ".xml"), REPLACE_EXISTING);
        // The MDF-e example without its mdfeProc wrapper, as a preview reads it, under the suffix 00001.
        String xml = new String(Files.readAllBytes(Paths.get(MDFE + ".xml")), UTF_8);
        // The 7 added to the closing index is the length of "</MDFe>", so the cut keeps the whole
        // closing tag.
        Files.write(Paths.get(MDFE + "00001.xml"), xml.substring(xml.indexOf("<MDFe"), xml.indexOf("</MDFe>") + 7).getBytes(UTF_8));
    }

    // Runs the program on one argument and returns what it printed.
    static String rodar(String argumento) throws Exception {
        // System.out is process-wide, so the original is kept and put back in the finally block
        // even when main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make sure every printed line reaches the buffer and decodes with
        // accents intact.
        System.setOut(new PrintStream(saida, true, "UTF-8"));
        try {
            TelraTo.main(new String[] { argumento });
        } finally {
            System.setOut(original);
        }
        return saida.toString("UTF-8");
    }

    // The text of each page of C:\GERENCIADORSIEM\<nome>.pdf, which is then removed so that no later run is read in its place.
    static List<String> paginas(String nome) throws Exception {
        File arquivo = new File("C:\\GERENCIADORSIEM\\" + nome + ".pdf");
        PdfReader reader = new PdfReader(arquivo.getPath());
        List<String> paginas = new ArrayList<String>();
        // PdfReader numbers pages from 1, so the loop runs up to and including getNumberOfPages.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            paginas.add(new PdfTextExtractor(reader).getTextFromPage(i));
        }
        reader.close();
        // The test fails if the file cannot be removed, since a leftover PDF could then pass a
        // later check.
        assertTrue(arquivo.delete());
        return paginas;
    }

    @Test
    public void mdfeAutorizadoGeraDamdfe() throws Exception {
        assertTrue(rodar(MDFE + "00000").contains("Danfe gerada"));
        String texto = paginas(MDFE).get(0);
        assertTrue(texto.contains("DAMDFE"));
        assertTrue(texto.contains("TRANSPORTES EXEMPLO LTDA"));
        assertTrue(texto.contains("Número: 123"));
    }

    @Test
    public void previaUsaMdfePSemValorFiscal() throws Exception {
        // The five-digit suffix names both the input and the output: the test expects the PDF
        // under the key plus 00001, matching the unwrapped XML written in xmls.
        rodar(MDFE + "00010" + "00001");
        String texto = paginas(MDFE + "00001").get(0);
        assertTrue(texto.contains("DAMDFE"));
        assertTrue(texto.contains("SEM VALOR FISCAL"));
    }

    @Test
    public void cteAutorizadoGeraDacte() throws Exception {
        rodar(CTE + "01000");
        String texto = paginas(CTE).get(0);
        assertTrue(texto.contains("DACTE"));
        assertTrue(texto.contains("TRANSPORTES EXEMPLO LTDA"));
        assertTrue(texto.contains("Número: 456"));
    }

    @Test
    public void logoDoCnpjSoQuandoOArquivoExiste() throws Exception {
        // The logo name carries the same fourteen digits that sit right after the first six of
        // every key here.
        File logo = new File("C:\\GERENCIADORSIEM\\logo12345678000195.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", logo);
        Path pdf = Paths.get("C:\\GERENCIADORSIEM\\" + CTE + ".pdf");
        rodar(CTE + "01200");
        // "/Image" in the raw bytes marks an embedded image, so it shows the logo was drawn.
        assertTrue(new String(Files.readAllBytes(pdf), UTF_8).contains("/Image"));
        assertTrue(paginas(CTE).get(0).contains("DACTE"));

        assertTrue(logo.delete());
        // paginas removed the first PDF, so this second run must write a new one, this time with
        // no logo file present.
        assertTrue(rodar(CTE + "01200").contains("Danfe gerada"));
        assertFalse(new String(Files.readAllBytes(pdf), UTF_8).contains("/Image"));
        assertTrue(paginas(CTE).get(0).contains("DACTE"));
    }

    @Test
    public void cteOsAutorizadoGeraDacteOs() throws Exception {
        rodar(CTEOS + "02000");
        String texto = paginas(CTEOS).get(0);
        assertTrue(texto.contains("DACTE OS"));
        assertTrue(texto.contains("TRANSPORTES EXEMPLO LTDA"));
        assertTrue(texto.contains("Número: 789"));
    }

    @Test
    public void canceladoPrevaleceSobreContingencia() throws Exception {
        // The two runs differ only in the first flag digit, and the test expects the cancel mark
        // to replace the contingency mark instead of both appearing.
        rodar(CONTINGENCIA + "12000");
        String texto = paginas(CONTINGENCIA).get(0);
        assertTrue(texto.contains("CANCELADO"));
        assertFalse(texto.contains("CONTINGÊNCIA"));

        rodar(CONTINGENCIA + "02000");
        texto = paginas(CONTINGENCIA).get(0);
        assertTrue(texto.contains("EMITIDO EM CONTINGÊNCIA"));
        assertFalse(texto.contains("CANCELADO"));
    }

    @Test
    public void nfeAutorizadaGeraDanfeComDuplicatas() throws Exception {
        rodar(NFE + "03000");
        String texto = paginas(NFE).get(0);
        assertTrue(texto.contains("DANFE"));
        assertTrue(texto.contains("COMERCIO EXEMPLO LTDA"));
        assertTrue(texto.contains("Número: 1011"));
        // The expected text shows dates as dd/MM/yyyy and amounts with a decimal comma.
        assertTrue(texto.contains("Duplicata 001  Vencimento 15/01/2027"));
        assertTrue(texto.contains("150,00"));
        assertTrue(texto.contains("Duplicata 002  Vencimento 15/02/2027"));
        assertTrue(texto.contains("275,50"));
    }

    static Document documento(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    public void faturasNumeradasDeUmComVencimentoInvalidoNulo() throws Exception {
        Map<String, Object> faturas = TelraTo.getFaturas(documento("<cobr><dup><nDup>A</nDup><dVenc>2027-01-15</dVenc><vDup>10.5</vDup></dup>"
                + "<dup><nDup>B</nDup><dVenc>15/02/2027</dVenc><vDup>7</vDup></dup></cobr>"));
        // Two dup entries give six keys: number, due date and value for each, with indexes
        // starting at 1.
        assertEquals(6, faturas.size());
        assertEquals("A", faturas.get("FAT_NUMERO1"));
        // An ISO yyyy-MM-dd date is parsed into a Date at midnight, while the dd/MM/yyyy form of
        // the second entry gives null.
        assertEquals(new GregorianCalendar(2027, 0, 15).getTime(), faturas.get("FAT_VENCIMENTO1"));
        assertEquals(10.5, faturas.get("FAT_VALOR1"));
        assertNull(faturas.get("FAT_VENCIMENTO2"));
    }

    @Test(expected = NumberFormatException.class)
    public void faturaComValorInvalidoLancaExcecao() throws Exception {
        // A value that is not a number makes the call throw, instead of storing a null as a bad
        // date does.
        TelraTo.getFaturas(documento("<cobr><dup><nDup>A</nDup><dVenc>2027-01-15</dVenc><vDup>dez</vDup></dup></cobr>"));
    }

    @Test
    public void impressaoEntregaOPdfAoManipulador() throws Exception {
        File log = new File("rundll32.log");
        // Clearing the old log ensures that only lines written during this test are read.
        log.delete();
        rodar(MDFE + "00000");
        assertTrue(rodar(MDFE + "00001").contains("Danfe gerada"));
        // Waits at most 50 times 100 ms, five seconds, for the log to receive content, because
        // printing may finish after main returns.
        for (int i = 0; i < 50 && log.length() == 0; i++) {
            Thread.sleep(100);
        }
        // The log must hold exactly one line, the full path of the PDF produced by the earlier
        // run.
        assertEquals(Arrays.asList("C:\\GERENCIADORSIEM\\" + MDFE + ".pdf"), Files.readAllLines(log.toPath()));
    }

    @Test
    public void loteNumSoPdfComAsMarcasDeCadaEntrada() throws Exception {
        // Preview MDF-e, CT-e OS in contingency, an entry without XML, final CT-e: one PDF named after the last.
        rodar(MDFE + "00010" + "00001;" + CONTINGENCIA + "02000;" + "35261212345678000195570010000009991102030400" + "01000;" + CTE + "01000");
        List<String> paginas = paginas(CTE);
        // Four entries give three pages because the third key has no XML file and so adds no page.
        assertEquals(3, paginas.size());
        assertTrue(paginas.get(0).contains("SEM VALOR FISCAL"));
        assertTrue(paginas.get(1).contains("DACTE OS"));
        assertTrue(paginas.get(1).contains("EMITIDO EM CONTINGÊNCIA"));
        assertTrue(paginas.get(2).contains("DACTE"));
        // The marks belong to each page alone, so the final plain CT-e shows neither the preview
        // nor the contingency text.
        assertFalse(paginas.get(2).contains("SEM VALOR FISCAL"));
        assertFalse(paginas.get(2).contains("CONTINGÊNCIA"));
    }
}
