// Stand-in for Sunmi printerx's SdkException.
package com.sunmi.printerx;

public class SdkException extends Exception {
}
