// Stand-in for Datalogic's decode SDK (com.datalogic.decode) barcode manager; the real SDK exists only on Datalogic
// devices. The added deviceScan(text) is the scan engine decoding a label: every live manager's listeners get
// scan started, the read, and scan stopped, as the device reports them.
package com.datalogic.decode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeManager {

    private static final List<BarcodeManager> live = new ArrayList<>();

    /** The device's scanner configuration, shared by every manager. */
    private static final Map<String, Boolean> configuration = new HashMap<>();

    private final List<ReadListener> readListeners = new ArrayList<>();
    private final List<StartListener> startListeners = new ArrayList<>();
    private final List<StopListener> stopListeners = new ArrayList<>();
    /**
     * These listeners are kept but never called here; Datalogic's engine calls them when a decode
     * ends without a read.
     */
    private final List<TimeoutListener> timeoutListeners = new ArrayList<>();
    private boolean decoding;

    public BarcodeManager() {
        live.add(this);
    }

    /**
     * The scan engine reads a label with the given text.
     */
    public static void deviceScan(String text) {
        for (BarcodeManager manager : new ArrayList<>(live)) {
            manager.startDecode();
            for (ReadListener listener : new ArrayList<>(manager.readListeners)) {
                listener.onRead(new DecodeResult(text));
            }
            manager.stopDecode();
        }
    }

    public Boolean getConfiguration(String key, Boolean defaultValue) {
        return configuration.containsKey(key) ? configuration.get(key) : defaultValue;
    }

    public void setConfiguration(String key, Boolean value) throws DecodeException {
        if (!live.contains(this)) {
            throw new DecodeException("BarcodeManager is released");
        }
        configuration.put(key, value);
    }

    public void addReadListener(ReadListener listener) {
        readListeners.add(listener);
    }

    public void addStartListener(StartListener listener) {
        startListeners.add(listener);
    }

    public void addStopListener(StopListener listener) {
        stopListeners.add(listener);
    }

    public void addTimeoutListener(TimeoutListener listener) {
        timeoutListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        readListeners.remove(listener);
    }

    public void removeStartListener(StartListener listener) {
        startListeners.remove(listener);
    }

    public void removeStopListener(StopListener listener) {
        stopListeners.remove(listener);
    }

    public void removeTimeoutListener(TimeoutListener listener) {
        timeoutListeners.remove(listener);
    }

    /**
     * Only sets decoding and tells the start listeners; nothing is read until deviceScan, unlike
     * the device, where this starts the scan engine.
     */
    public void startDecode() {
        decoding = true;
        for (StartListener listener : new ArrayList<>(startListeners)) {
            listener.onScanStarted();
        }
    }

    public void stopDecode() {
        if (decoding) {
            decoding = false;
            for (StopListener listener : new ArrayList<>(stopListeners)) {
                listener.onScanStopped();
            }
        }
    }

    public void release() {
        live.remove(this);
    }
}
