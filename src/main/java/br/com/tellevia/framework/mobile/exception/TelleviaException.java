package br.com.tellevia.framework.mobile.exception;

/**
 * Unchecked error of the framework; its message already holds the whole description.
 */
public class TelleviaException extends RuntimeException {

    public TelleviaException(String mensagem) {
        super(mensagem);
    }
}
