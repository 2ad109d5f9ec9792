// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) read event.
package com.honeywell.aidc;

public class BarcodeReadEvent {

    private final String barcodeData;

    public BarcodeReadEvent(String barcodeData) {
        this.barcodeData = barcodeData;
    }

    public String getBarcodeData() {
        return barcodeData;
    }
}
