// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) barcode reader. Only a claimed reader gets events; the
// added deviceScan(text) is the scan engine decoding a label: the claimed reader's listeners get a read event.
package com.honeywell.aidc;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeReader {

    public interface BarcodeListener {
        void onBarcodeEvent(BarcodeReadEvent event);

        void onFailureEvent(BarcodeFailureEvent event);
    }

    private static final List<BarcodeReader> open = new ArrayList<>();

    private final List<BarcodeListener> listeners = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private boolean claimed;

    BarcodeReader() {
        open.add(this);
    }

    /**
     * The scan engine reads a label with the given text.
     */
    public static void deviceScan(String text) {
        for (BarcodeReader reader : new ArrayList<>(open)) {
            if (reader.claimed) {
                for (BarcodeListener listener : new ArrayList<>(reader.listeners)) {
                    listener.onBarcodeEvent(new BarcodeReadEvent(text));
                }
            }
        }
    }

    public void addBarcodeListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    public void claim() throws ScannerUnavailableException {
        if (!open.contains(this)) {
            throw new ScannerUnavailableException("Reader is closed");
        }
        claimed = true;
    }

    public void release() {
        claimed = false;
    }

    public void close() {
        release();
        open.remove(this);
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties.putAll(properties);
    }

    public Map<String, Object> getAllProperties() {
        return new HashMap<>(properties);
    }

    /**
     * Only checks the open and claimed state; a trigger turned on starts no read here, unlike
     * Honeywell's reader, which scans while it is on, so reads come only from deviceScan.
     */
    public void softwareTrigger(boolean on) throws ScannerNotClaimedException, ScannerUnavailableException {
        if (!open.contains(this)) {
            throw new ScannerUnavailableException("Reader is closed");
        }
        if (!claimed) {
            throw new ScannerNotClaimedException("Reader is not claimed");
        }
    }

    public void startPropertyEditor(Context context) {
        // The stand-in has no property editor screen.
    }
}
