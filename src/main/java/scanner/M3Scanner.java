/*
 * Configures the base broadcast scanner with a receiver action and a data extra name, reports
 * itself as never ready and returns null for the stop, init and scan intents.
 */
package scanner;

import android.content.Context;
import android.content.Intent;

import pl.teltenor.espiro.kolektor.R;

public class M3Scanner extends BaseScanner {

    public M3Scanner() {
        super("com.android.server.scannerservice.broadcast", "m3scannerdata");
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public int getScannerType() {
        return 7;
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.scanner_m3_mobile_help_info);
    }

    @Override
    protected Intent getStopIntent() {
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

}
