// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) error: the reader is not claimed.
package com.honeywell.aidc;

public class ScannerNotClaimedException extends Exception {

    public ScannerNotClaimedException(String message) {
        super(message);
    }
}
