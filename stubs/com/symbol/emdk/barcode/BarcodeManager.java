// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) barcode manager: hands out the device's built-in scanner.
package com.symbol.emdk.barcode;

public class BarcodeManager {

    public enum DeviceIdentifier { DEFAULT }

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private Scanner scanner;

    /**
     * The real manager calls this listener as external scanners connect or disconnect; this stub
     * does not keep it.
     */
    public void addConnectionListener(ScannerConnectionListener listener) {
        // The built-in scanner never connects or disconnects.
    }

    public Scanner getDevice(DeviceIdentifier identifier) {
        if (scanner == null || !scanner.isOpen()) {
            scanner = new Scanner();
        }
        return scanner;
    }
}
