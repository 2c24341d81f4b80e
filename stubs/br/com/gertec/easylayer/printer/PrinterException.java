// Stand-in for Gertec's easylayer PrinterException.
package br.com.gertec.easylayer.printer;

public class PrinterException extends Exception {
}
