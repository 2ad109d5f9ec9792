// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) error: the scanner cannot be used.
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {

    public ScannerUnavailableException(String message) {
        super(message);
    }
}
