// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) scanner error.
package com.symbol.emdk.barcode;

public class ScannerException extends Exception {

    public ScannerException(String message) {
        super(message);
    }
}
