// Stand-in for Gertec's easylayer cut types.
package br.com.gertec.easylayer.printer;

public enum CutType {
    PAPER_PARTIAL_CUT
}
