// Stand-in for Zebra's EMDK (com.symbol.emdk) service manager; the real SDK exists only on Zebra devices.
// Opens asynchronously like the service: onOpened arrives on the main looper after getEMDKManager returns.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {

    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private final BarcodeManager barcodeManager = new BarcodeManager();
    private boolean released;

    /**
     * The context is ignored and onClosed is never called here, whereas the real EMDK binds its
     * service through the context and calls onClosed if that service goes away.
     */
    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public Object getInstance(FEATURE_TYPE type) {
        return !released && type == FEATURE_TYPE.BARCODE ? barcodeManager : null;
    }

    public void release() {
        // The real release frees every feature object, scanners included; this stub only makes
        // getInstance give null and leaves an opened Scanner open.
        released = true;
    }
}
