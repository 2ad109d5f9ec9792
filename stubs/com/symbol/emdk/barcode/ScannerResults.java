// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) read result code.
package com.symbol.emdk.barcode;

public enum ScannerResults {
    /**
     * Only SUCCESS here; the real enum also has failure results.
     */
    SUCCESS
}
