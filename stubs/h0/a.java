// Stand-in for Cipherlab's barcode reader SDK (shipped obfuscated as package h0): the reader manager, which exists
// only on Cipherlab devices. c(context) binds the reader service, which then broadcasts SERVICE_CONNECTED on the
// main looper. The added deviceScan(text) is the scan engine decoding a label: with keyboard emulation off the
// reader broadcasts the data (Decoder_Data) with SOFTTRIGGER_DATA after a soft trigger, else PASS_DATA_2_APP.
package h0;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class a {

    private static a instance;

    private final Context context;
    private final j0.a output = new j0.a();
    private boolean enabled;
    private boolean softTriggered;

    private a(Context context) {
        this.context = context;
    }

    /** Binds the reader service. */
    public static a c(Context context) {
        final a reader = new a(context.getApplicationContext());
        instance = reader;
        new Handler(Looper.getMainLooper()).post(() ->
                reader.context.sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")));
        return reader;
    }

    /**
     * The scan engine reads a label with the given text.
     */
    public static void deviceScan(String text) {
        a reader = instance;
        if (reader == null || !reader.enabled || reader.output.b != i0.d_2.None) {
            return;
        }
        Intent intent = new Intent(reader.softTriggered
                ? "com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA" : "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
        intent.putExtra("Decoder_Data", text);
        reader.softTriggered = false;
        reader.context.sendBroadcast(intent);
    }

    /** Enables the reader. */
    public void a() {
        enabled = true;
    }

    /** Copies the reader's output settings into the given object. */
    public void b(j0.a settings) {
        settings.b = output.b;
    }

    /** Releases the reader service. */
    public void d() {
        enabled = false;
        if (instance == this) {
            instance = null;
        }
    }

    /** Applies the given output settings. */
    public void e(j0.a settings) {
        output.b = settings.b;
    }

    /** Soft trigger: the next read is reported as a soft-trigger read. */
    public void f() {
        softTriggered = true;
    }
}
