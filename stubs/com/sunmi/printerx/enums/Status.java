// Stand-in for Sunmi printerx's printer status.
package com.sunmi.printerx.enums;

public enum Status {
    READY, COMM, ERR_PAPER_OUT, ERR_COVER, OFFLINE
}
