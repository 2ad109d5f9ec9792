// Stand-in for Zebra's EMDK (com.symbol.emdk.barcode) scanner device. A read must be armed with read() on an
// enabled scanner; the added deviceScan(text) is the scan engine decoding a label while a read is armed: it
// delivers the data to the data listeners, then reports IDLE to the status listeners, as the device does.
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    private static Scanner device;

    public TriggerType triggerType = TriggerType.HARD;

    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private boolean enabled;
    private boolean readPending;

    Scanner() {
        device = this;
    }

    /**
     * The scan engine reads a label with the given text; ignored unless a read is armed.
     */
    public static void deviceScan(String text) {
        Scanner scanner = device;
        if (scanner == null || !scanner.enabled || !scanner.readPending) {
            return;
        }
        scanner.readPending = false;
        ArrayList<ScanDataCollection.ScanData> data = new ArrayList<>();
        data.add(new ScanDataCollection.ScanData(text));
        for (DataListener listener : new ArrayList<>(scanner.dataListeners)) {
            listener.onData(new ScanDataCollection(ScannerResults.SUCCESS, data));
        }
        for (StatusListener listener : new ArrayList<>(scanner.statusListeners)) {
            listener.onStatus(new StatusData(StatusData.ScannerStates.IDLE));
        }
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public ScannerConfig getConfig() throws ScannerException {
        checkOpen();
        return new ScannerConfig();
    }

    public void enable() throws ScannerException {
        checkOpen();
        enabled = true;
    }

    public void disable() throws ScannerException {
        checkOpen();
        enabled = false;
        readPending = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isReadPending() {
        return readPending;
    }

    public void read() throws ScannerException {
        checkOpen();
        if (!enabled) {
            throw new ScannerException("Scanner is not enabled");
        }
        if (readPending) {
            throw new ScannerException("A read is already pending");
        }
        // Once armed, the real scanner reports WAITING and then SCANNING to the status listeners;
        // this stub reports nothing until deviceScan.
        readPending = true;
    }

    public void cancelRead() throws ScannerException {
        checkOpen();
        readPending = false;
    }

    public void release() throws ScannerException {
        checkOpen();
        close();
    }

    void close() {
        enabled = false;
        readPending = false;
        if (device == this) {
            device = null;
        }
    }

    boolean isOpen() {
        return device == this;
    }

    private void checkOpen() throws ScannerException {
        if (!isOpen()) {
            throw new ScannerException("Scanner is released");
        }
    }
}
