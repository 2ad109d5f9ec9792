/*
 * Holds a service's connection flags and timeouts, reading the app-wide settings through the
 * application singleton. Each reclaim or reconnect flag can turn on only when the matching
 * settings allow it. The constructor calls reset, so the timeouts come from settings rather than
 * the field defaults. The singleton and its settings must therefore exist before construction. All
 * flags start false, and reset clears them again.
 */
package app.config;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class ServiceConfig {
    private boolean reclaimEnabled = false;
    private boolean reconnectEnabled = false;
    private boolean reconnectOnInactivity = false;
    private boolean reconnectOnNoConfirm = false;
    private boolean commConfirmEnabled = false;

    private int timeoutSeconds = 60;
    private int confirmTimeoutSeconds = 10;

    public ServiceConfig() {
        reset();
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getConfirmTimeoutSeconds() {
        return confirmTimeoutSeconds;
    }

    public boolean isCommConfirmEnabled() {
        return commConfirmEnabled;
    }

    public boolean isReclaimEnabled() {
        return reclaimEnabled;
    }

    public boolean isReconnectEnabled() {
        return reconnectEnabled;
    }

    public boolean isReconnectOnInactivity() {
        return reconnectOnInactivity;
    }

    public boolean isReconnectOnNoConfirm() {
        return reconnectOnNoConfirm;
    }

    /**
     * Clears every flag and reloads the two timeouts from the current settings.
     */
    public void reset() {
        reclaimEnabled = false;
        reconnectEnabled = false;
        reconnectOnInactivity = false;
        reconnectOnNoConfirm = false;
        commConfirmEnabled = false;

        // Settings are read only at this point and in the setters, so a later settings change
        // takes effect only on the next reset or setter call.
        timeoutSeconds = EspiroApplication.getInstance().getSettings().getAutoReconnectThreshold();
        confirmTimeoutSeconds = EspiroApplication.getInstance().getSettings().getAutoReconnectNoConfirmThreshold();
    }

    /**
     * Unlike the other setters, this one is not gated by any setting.
     */
    public void setCommConfirmEnabled(boolean commConfirmEnabled) {
        this.commConfirmEnabled = commConfirmEnabled;
    }

    public void setReclaimEnabled(boolean reclaimEnabled) {
        // Passing true still leaves reclaim disabled while the auto-reconnect setting is off, e.g.
        // setReclaimEnabled(true) with that setting false stores false.
        this.reclaimEnabled = reclaimEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect();
    }

    /**
     * One call sets three flags. The two reconnect-on flags also each need their own setting, and
     * passing false clears all three.
     */
    public void setReconnectEnabled(boolean reconnectEnabled) {
        this.reconnectEnabled = reconnectEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect();
        this.reconnectOnInactivity = reconnectEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect() && EspiroApplication.getInstance().getSettings().isAutoReconnectInactivity();
        this.reconnectOnNoConfirm = reconnectEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect() && EspiroApplication.getInstance().getSettings().isAutoReconnectNoConfirm();
    }
}
