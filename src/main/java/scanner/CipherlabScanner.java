/*
 * Triggers scans through the reader object returned by h0.a.c instead of by broadcast, while
 * keeping the inherited receiver: results arrive with either of two actions and the "Decoder_Data"
 * extra. The constructor registers a one-shot receiver for the service-connected broadcast and
 * then obtains the reader. When that broadcast arrives the receiver calls the reader's a(), b()
 * and e() around changing one setting, then unregisters itself. destroy() removes that receiver if
 * it is still registered and calls d() on the reader before dropping it.
 */
package scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class CipherlabScanner extends BaseScanner {

    private h0.a reader;

    private final Context context;

    private BroadcastReceiver connectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // wait until the reader instance has been created
            while (CipherlabScanner.this.reader == null) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {}
            }

            CipherlabScanner.this.reader.a();

            j0.a scannerSettings = new j0.a();

            reader.b(scannerSettings);
            // Changes field b of the settings object to i0.d_2.None between the two reader calls.
            scannerSettings.b = i0.d_2.None;
            reader.e(scannerSettings);

            // Self-unregistering makes the configuration run once per connection broadcast
            // registration.
            context.unregisterReceiver(connectReceiver);
        }

    };

    public CipherlabScanner(Context context) {
        super(
                new String[]{"com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA", "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP"}, new String[]{"Decoder_Data"}
        );
        Log.e("CipherlabRS30", "Creating Cipherlab RS30 Scanner");

        final IntentFilter connectIntentFilter = new IntentFilter();
        connectIntentFilter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED");
        // Registered before the reader is requested so the connected broadcast cannot be missed.
        context.registerReceiver(connectReceiver, connectIntentFilter);
        this.context = context;

        this.reader = h0.a.c(context);
    }

    @Override
    public boolean startScan() {
        // Returns false once destroy() has cleared the reader.
        if (reader != null) {
            reader.f();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getScannerType() {
        return 8;
    }

    @Override
    protected Intent getStopIntent() {
        // The three null intents make the base class send no init, stop or scan broadcasts.
        return null;
    }

    @Override
    protected Intent getInitIntent() {
        return null;
    }

    @Override
    protected Intent getScanIntent() {
        return null;
    }

    @Override
    public void destroy() {
        super.destroy();
        try {
            context.unregisterReceiver(connectReceiver);
        } catch (Exception e) {
            // already unregistered once the service connected
        }
        if (this.reader != null) {
            reader.d();
            reader = null;
        }
    }

}
