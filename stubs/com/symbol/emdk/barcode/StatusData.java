// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) scanner status event.
package com.symbol.emdk.barcode;

public class StatusData {

    /**
     * Only IDLE here; the real enum also has WAITING, SCANNING, DISABLED and ERROR.
     */
    public enum ScannerStates { IDLE }

    private final ScannerStates state;

    public StatusData(ScannerStates state) {
        this.state = state;
    }

    public ScannerStates getState() {
        return state;
    }
}
