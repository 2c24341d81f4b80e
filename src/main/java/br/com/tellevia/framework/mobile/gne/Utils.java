package br.com.tellevia.framework.mobile.gne;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

public final class Utils {

    private Utils() {
    }

    /**
     * The value stored under the key ("IDE\\nNF", "URLS\\SP\\Homologacao", ...) in the "GNE"
     * settings, or "" when there is none.
     */
    public static String pesquisarValor(String chave, int tipo, Context context) {
        return context.getSharedPreferences("GNE", Context.MODE_PRIVATE).getString(chave, "");
    }

    /**
     * Copies as many chars as fit into the start of destino.
     */
    public static void fnCharToChar(char[] origem, char[] destino) {
        System.arraycopy(origem, 0, destino, 0, Math.min(origem.length, destino.length));
    }

    public static String retirarAcentuacao(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * The text of the signature's DigestValue.
     */
    public static String tratarDigValue(String xml) {
        return fnRetornarValorTagXML(xml, "DigestValue");
    }

    /**
     * The text between the first "<tag>" and the next "</tag>", or "" when there is none.
     */
    public static String fnRetornarValorTagXML(String xml, String tag) {
        int inicio = xml.indexOf("<" + tag + ">");
        if (inicio < 0) {
            return "";
        }
        inicio += tag.length() + 2;
        int fim = xml.indexOf("</" + tag + ">", inicio);
        return fim < 0 ? "" : xml.substring(inicio, fim);
    }

    public static void gerarArquivo(String texto, String nomeArquivo, Context context) throws IOException {
        try (FileOutputStream saida = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), nomeArquivo))) {
            saida.write(texto.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void apagarArquivo(String nomeArquivo, Context context) {
        new File(Environment.getExternalStorageDirectory(), nomeArquivo).delete();
    }
}
