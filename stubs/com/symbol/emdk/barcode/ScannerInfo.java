// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) scanner description.
package com.symbol.emdk.barcode;

public class ScannerInfo {

    private final String friendlyName;

    public ScannerInfo(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
