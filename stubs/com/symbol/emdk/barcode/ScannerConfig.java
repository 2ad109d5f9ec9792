// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) scanner configuration; the app only logs it.
package com.symbol.emdk.barcode;

/**
 * Empty here; the real config carries decoder, reader and scan parameters.
 */
public class ScannerConfig {
}
