// Stand-in for Gertec's easylayer printer status.
package br.com.gertec.easylayer.utils;

public enum Status {
    OK, OUT_OF_PAPER, OVERHEAT, UNKNOWN_ERROR
}
