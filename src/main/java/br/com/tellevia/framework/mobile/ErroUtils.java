package br.com.tellevia.framework.mobile;

public final class ErroUtils {

    private ErroUtils() {
    }

    /**
     * The given prefix followed by the exception's message, or by its class name when it has none.
     */
    public static String montarMensagem(Exception e, StringBuilder prefixo) {
        String mensagem = e.getMessage();
        return prefixo.append(mensagem != null ? mensagem : e.getClass().getName()).toString();
    }
}
