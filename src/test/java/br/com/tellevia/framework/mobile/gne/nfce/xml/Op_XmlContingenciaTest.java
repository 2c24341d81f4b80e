/*
 * Checks Op_XmlContingencia against the signed sale fixture. Each test writes the sale, possibly
 * edited, to external storage as venda.xml and converts it with lerXMlVendaCont. It then inspects
 * the returned XML, its QR code URL, and the number and serie copied into short char arrays.
 * configurar stores the "GNE" settings before every test, and a test changes single keys
 * afterwards to reach another branch. Failures are expected as TelleviaException, whose message is
 * a fixed prefix followed by the cause's message.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Op_XmlContingenciaTest {
    private static final String CHAVE = "35261211222333000181650010000000421000000427";
    private static final String ERRO_VENDA = "Erro ao atualizar/inserir tags de contingencia xml de venda: ";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Four and two chars are room enough for "42" and "1", so the tests also check that the
     * trailing '\0' stays as it was.
     */
    private final char[] nNF = new char[4];
    private final char[] serie = new char[2];

    @Before
    public void configurar() {
        // Fixes the zone so dhCont can be matched with a -03:00 offset.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        context.getSharedPreferences("GNE", Context.MODE_PRIVATE).edit()
                .putString("IDE\\cNF", "12345678")
                .putString("IDE\\xJust", "Falha de comunicação com a SEFAZ")
                .putString("IDE\\nNF", "41")
                .putString("CONFIGURACAO\\NumeracaoAutomatica", "1")
                .putString("CONFIGURACAO\\IdToken", "000001")
                .putString("CONFIGURACAO\\Token", "TOKEN-CSC")
                .putString("CONFIGURACAO\\TipoAmbiente", "2")
                .putString("EMIT\\ENDEREMIT\\UF", "SP")
                .putString("URLS\\SP\\Homologacao", "http://localhost/nfce/homologacao")
                .putString("URLS\\SP\\Producao", "http://localhost/nfce/producao")
                .commit();
    }

    private String venda() throws IOException {
        return new String(getClass().getResourceAsStream("/nfce/venda.xml").readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Overwrites venda.xml each time, so one test can convert several edited sales in a row.
     */
    private String contingencia(String venda) throws IOException {
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "venda.xml").toPath(), venda);
        return new Op_XmlContingencia(context).lerXMlVendaCont("venda.xml", nNF, serie, CHAVE);
    }

    private static String qrCode(String xml) {
        // The group is greedy and takes everything inside the CDATA, which must be infNFeSupl's
        // only content right before the closing NFe tag.
        Matcher qr = Pattern.compile("<infNFeSupl><qrCode><!\\[CDATA\\[(.*)]]></qrCode></infNFeSupl></NFe>").matcher(xml);
        assertTrue(qr.find());
        return qr.group(1);
    }

    private static String hex(String text) {
        // Two lowercase hex digits per UTF-8 byte, e.g. "2026" gives "32303236"; the QR parameters
        // carry dhEmi and digVal in this form.
        return HexFormat.of().formatHex(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void lerXMlVendaContWritesTheContingencyXml() throws Exception {
        String xml = contingencia(venda());

        assertTrue(xml.contains("<infNFe versao=\"4.00\" Id=\"NFe" + CHAVE + "\">"));
        assertTrue(xml.contains("<cNF>12345678</cNF>"));
        // Automatic numbering is on, so the stored 41 becomes 42.
        assertTrue(xml.contains("<nNF>42</nNF>"));
        assertTrue(xml.contains("<tpEmis>9</tpEmis><cDV>7</cDV>"));
        // The stored xJust loses its accent ("comunicação" becomes "comunicacao"), and dhCont sits
        // between tpAmb and xJust at the end of ide.
        assertTrue(xml.matches("(?s).*<tpAmb>2</tpAmb><dhCont>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-03:00</dhCont>"
                + "<xJust>Falha de comunicacao com a SEFAZ</xJust></ide>.*"));
        assertTrue(xml.contains("<xProd>Pao frances</xProd>"));
        assertArrayEquals(new char[] {'4', '2', 0, 0}, nNF);
        assertArrayEquals(new char[] {'1', 0}, serie);

        // The expected URL is rebuilt by hand: the query parameters in order, then cHashQRCode as
        // the SHA-1 hex of the parameters followed directly by the CSC token.
        String parametros = "chNFe=" + CHAVE + "&nVersao=100&tpAmb=2&cDest=12345678909&dhEmi="
                + hex("2026-12-18T10:15:00-03:00") + "&vNF=12.50&vICMS=0.00&digVal="
                + hex("k7Yq3lZPq1yGZ0m5xS0dEz9aW1E=") + "&cIdToken=000001";
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest((parametros + "TOKEN-CSC").getBytes(StandardCharsets.UTF_8)));
        assertEquals("http://localhost/nfce/homologacao?" + parametros + "&cHashQRCode=" + hash, qrCode(xml));

        // The returned XML is also the exact content of EnvioWS.xml in external storage.
        assertEquals(xml, Files.readString(new File(Environment.getExternalStorageDirectory(), "EnvioWS.xml").toPath()));
    }

    @Test
    public void withoutAutomaticNumberingTheStoredNumberIsKept() throws Exception {
        // With automatic numbering off, a stored "007" comes out as 7, with no leading zeros and
        // no increment.
        context.getSharedPreferences("GNE", Context.MODE_PRIVATE).edit()
                .putString("CONFIGURACAO\\NumeracaoAutomatica", "0").putString("IDE\\nNF", "007").commit();
        assertTrue(contingencia(venda()).contains("<nNF>7</nNF>"));
        assertArrayEquals(new char[] {'7', 0, 0, 0}, nNF);
    }

    @Test
    public void cDestComesFromCnpjOrCpfAndIsLeftOutWithoutDest() throws Exception {
        String cnpj = venda().replace("<CPF>12345678909</CPF>", "<CNPJ>99888777000166</CNPJ>");
        assertTrue(qrCode(contingencia(cnpj)).contains("&tpAmb=2&cDest=99888777000166&dhEmi="));

        // The dot does not cross line breaks, so this removes dest only because the fixture writes
        // it on one line; without dest, cDest is left out of the query.
        String semDest = venda().replaceAll("<dest>.*</dest>", "");
        assertTrue(qrCode(contingencia(semDest)).contains("&tpAmb=2&dhEmi="));
    }

    @Test
    public void productionTakesTheStatesProductionUrl() throws Exception {
        // TipoAmbiente 1 changes both the tpAmb parameter and the URL key, which becomes
        // URLS\SP\Producao.
        context.getSharedPreferences("GNE", Context.MODE_PRIVATE).edit()
                .putString("CONFIGURACAO\\TipoAmbiente", "1").commit();
        assertTrue(qrCode(contingencia(venda())).startsWith("http://localhost/nfce/producao?chNFe=" + CHAVE + "&nVersao=100&tpAmb=1&"));
    }

    @Test
    public void aMissingIdIsCreated() throws Exception {
        // With the Id attribute removed, it is rebuilt from the key passed in.
        String semId = venda().replaceAll(" Id=\"NFe\\d+\"", "");
        assertTrue(contingencia(semId).contains("<infNFe versao=\"4.00\" Id=\"NFe" + CHAVE + "\">"));
    }

    @Test
    public void failuresComeOutAsTelleviaException() throws Exception {
        Op_XmlContingencia op = new Op_XmlContingencia(context);
        // For a missing file, the message carries the prefix and the file name.
        TelleviaException semArquivo = assertThrows(TelleviaException.class,
                () -> op.lerXMlVendaCont("inexistente.xml", nNF, serie, CHAVE));
        assertTrue(semArquivo.getMessage().startsWith(ERRO_VENDA) && semArquivo.getMessage().contains("inexistente.xml"));

        String semTpEmis = venda().replace("<tpEmis>1</tpEmis>", "");
        // Without tpEmis the cause is a null dereference, whose message starts with "Cannot
        // invoke".
        assertTrue(assertThrows(TelleviaException.class, () -> contingencia(semTpEmis)).getMessage()
                .startsWith(ERRO_VENDA + "Cannot invoke"));

        String semDigest = venda().replaceAll("<DigestValue>.*</DigestValue>", "");
        // Without DigestValue the cause's message is the one java.math.BigInteger gives for an
        // empty magnitude.
        assertEquals(ERRO_VENDA + "Zero length BigInteger",
                assertThrows(TelleviaException.class, () -> contingencia(semDigest)).getMessage());

        // sepraraInfoXML has its own prefix, and unclosed XML is enough to make it fail.
        assertTrue(assertThrows(TelleviaException.class, () -> op.sepraraInfoXML("<NFe><infNFe>", nNF, serie, nNF))
                .getMessage().startsWith("Erro ao efetuar a leitura do XML de envio: "));
    }

    @Test
    public void sepraraInfoXMLReadsIssuerSerieAndNumberBeforeTheFirstCarriageReturn() throws Exception {
        char[] cnpj = new char[14];
        // The text after the first \r, here an unclosed tag, must not be parsed.
        new Op_XmlContingencia(context).sepraraInfoXML(venda() + "\r\n<lixo", cnpj, serie, nNF);
        assertEquals("11222333000181", new String(cnpj));
        assertArrayEquals(new char[] {'1', 0}, serie);
        assertArrayEquals(new char[] {'4', '1', 0, 0}, nNF);
    }

    @Test
    public void gerarXmlContingenciaHoldsTheNumberAndSerieOnEveryCall() {
        Op_XmlContingencia op = new Op_XmlContingencia(context);
        String nfe = "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe><ide>";
        // Surrounding spaces are trimmed, and the second call must keep nothing of the first
        // call's 42.
        assertTrue(op.gerarXmlContingencia(" 42 ", " 1 ").contains(nfe + "<nNF>42</nNF><serie>1</serie></ide></infNFe></NFe>"));
        String segunda = op.gerarXmlContingencia("43", "2");
        assertTrue(segunda.contains(nfe + "<nNF>43</nNF><serie>2</serie></ide></infNFe></NFe>"));
        assertFalse(segunda.contains("42"));
    }
}
