/*
 * Common contract the factory returns, letting screens start scans and receive results without
 * knowing the device's scanner. Results reach either a ScannerCallback set through setCallback or
 * a BaseActivity set through attach; the implementations here prefer the callback. Extending
 * Destroyable supplies destroy and isDestroyed.
 */
package scanner;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import javax.security.auth.Destroyable;

import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public interface ScannerManager extends Destroyable {
    boolean isReady();

    boolean startScan();

    int getScannerType();

    void init(Context context);

    boolean requiresPermission(Context context);

    void setEnabled(boolean enabled);

    void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher);

    void onActivityResult(ActivityResult result);

    void onResume(Context context);

    boolean isEnabled();

    void unregister();

    void register();

    void attach(BaseActivity activity, ActivityResultLauncher<Intent> launcher);

    String getName(Context context);

    interface ScannerCallback {
        void onError(int resId);

        void onScanned(String data);

        void onBatchScanned(List<String> data);

        /**
         * Implementations use this activity as the host for launching scans and registering
         * receivers.
         */
        AppCompatActivity getActivity();
    }
}
