// Stand-in for Honeywell's AIDC SDK (com.honeywell.aidc) manager; the real SDK exists only on Honeywell devices.
// Connects asynchronously like the service: onCreated arrives on the main looper after create returns.
package com.honeywell.aidc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    private boolean closed;

    public static void create(Context context, CreatedCallback callback) {
        final AidcManager manager = new AidcManager();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(manager));
    }

    public BarcodeReader createBarcodeReader() {
        if (closed) {
            throw new IllegalStateException("AidcManager is closed");
        }
        return new BarcodeReader();
    }

    public void close() {
        closed = true;
    }
}
