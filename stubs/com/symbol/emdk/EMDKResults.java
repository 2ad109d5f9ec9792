// Stand-in for Zebra's EMDK (com.symbol.emdk) result of opening the EMDK service; the real SDK exists only on Zebra devices.
package com.symbol.emdk;

public class EMDKResults {

    /**
     * Only SUCCESS here; the real STATUS_CODE also has failure codes.
     */
    public enum STATUS_CODE { SUCCESS }

    public final STATUS_CODE statusCode;

    public EMDKResults(STATUS_CODE statusCode) {
        this.statusCode = statusCode;
    }
}
