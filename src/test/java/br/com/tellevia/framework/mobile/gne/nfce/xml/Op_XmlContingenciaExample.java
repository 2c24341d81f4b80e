/*
 * Drives Op_XmlContingencia end to end under Robolectric. It stores the "GNE" settings the class
 * reads and copies the signed sale fixture into external storage. It then turns that sale into the
 * contingency XML, reads the issuer, serie and number back out of the sale file, and builds the
 * short NFe/ide XML from a number and serie. Each result is printed, not asserted.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.TimeZone;

/**
 * A caller of Op_XmlContingencia: stores the settings, places a signed sale file and turns it into
 * the contingency XML. Not part of the test run:
 * mvn -B -q test -Dtest=Op_XmlContingenciaExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Op_XmlContingenciaExample {

    @Test
    public void run() throws Exception {
        // Pins the default zone so the times written into the XML carry the São Paulo offset.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        Context context = RuntimeEnvironment.getApplication();
        // The keys are backslash paths as Utils.pesquisarValor reads them; commit writes them
        // synchronously, so the calls below already see them.
        context.getSharedPreferences("GNE", Context.MODE_PRIVATE).edit()
                .putString("IDE\\cNF", "87654321")
                .putString("IDE\\xJust", "Sem conexão com a SEFAZ")
                .putString("IDE\\nNF", "41")
                .putString("CONFIGURACAO\\NumeracaoAutomatica", "1")
                .putString("CONFIGURACAO\\IdToken", "000001")
                .putString("CONFIGURACAO\\Token", "TOKEN-CSC")
                .putString("CONFIGURACAO\\TipoAmbiente", "2")
                .putString("EMIT\\ENDEREMIT\\UF", "SP")
                .putString("URLS\\SP\\Homologacao", "http://localhost/nfce/qrcode")
                .commit();
        File arquivoVenda = new File(Environment.getExternalStorageDirectory(), "venda.xml");
        try (InputStream venda = getClass().getResourceAsStream("/nfce/venda.xml")) {
            // Files.copy without options throws if venda.xml already exists in the storage folder.
            Files.copy(venda, arquivoVenda.toPath());
        }

        Op_XmlContingencia op = new Op_XmlContingencia(context);
        // The number and serie are written into the start of these arrays; the unused tail stays
        // '\0', which trim drops when printing.
        char[] nNF = new char[9];
        char[] serie = new char[3];
        String xml = op.lerXMlVendaCont("venda.xml", nNF, serie, "35261211222333000181650010000000421000000427");
        System.out.println("lerXMlVendaCont:\n" + xml);
        System.out.println("nNF [" + new String(nNF).trim() + "], serie [" + new String(serie).trim() + "]");

        char[] cnpj = new char[14];
        op.sepraraInfoXML(Files.readString(arquivoVenda.toPath()), cnpj, serie, nNF);
        System.out.println("sepraraInfoXML: CNPJ " + new String(cnpj) + ", serie [" + new String(serie).trim()
                + "], nNF [" + new String(nNF).trim() + "]");

        System.out.println("gerarXmlContingencia:\n" + op.gerarXmlContingencia("43", "1"));
    }
}
