/*
 * Base for service configs, with an attach hook that does nothing by default and a manual-enable
 * check that defaults to true.
 */
package app.base;

import android.content.Context;

import androidx.annotation.NonNull;

import host.Host;

public abstract class BaseServiceConfig extends BaseConfig {
    public void onAttach(@NonNull Context context, @NonNull Host host) {
    }

    public boolean isManuallyEnabled() {
        return true;
    }
}
