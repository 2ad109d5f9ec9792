package app.config;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class ServiceConfig {
    private boolean primaryEnabled = false;
    private boolean secondaryEnabled = false;
    private boolean tertiaryEnabled = false;
    private boolean quaternaryEnabled = false;
    private boolean manuallyEnabled = false;

    private int timeoutSeconds = 60;
    private int retryCount = 10;

    /**
     * The constructor calls reset, so the field defaults of 60 and 10 are replaced by the app
     * settings. The application instance must already exist.
     */
    public ServiceConfig() {
        reset();
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isManuallyEnabled() {
        return manuallyEnabled;
    }

    public boolean isPrimaryEnabled() {
        return primaryEnabled;
    }

    public boolean isSecondaryEnabled() {
        return secondaryEnabled;
    }

    public boolean isTertiaryEnabled() {
        return tertiaryEnabled;
    }

    public boolean isQuaternaryEnabled() {
        return quaternaryEnabled;
    }

    /**
     * Clears every flag and reloads timeout and retry count from the current settings.
     */
    public void reset() {
        primaryEnabled = false;
        secondaryEnabled = false;
        tertiaryEnabled = false;
        quaternaryEnabled = false;
        manuallyEnabled = false;

        timeoutSeconds = EspiroApplication.getInstance().getSettings().getAutoReconnectThreshold();
        retryCount = EspiroApplication.getInstance().getSettings().getAutoReconnectNoConfirmThreshold();
    }

    public void setManuallyEnabled(boolean manuallyEnabled) {
        this.manuallyEnabled = manuallyEnabled;
    }

    /**
     * Stays false while the service is disabled in settings, whatever value is passed.
     */
    public void setPrimaryEnabled(boolean primaryEnabled) {
        this.primaryEnabled = primaryEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect();
    }

    /**
     * One call sets three flags. Tertiary and quaternary also each need their own setting, and
     * passing false clears all three.
     */
    public void setSecondaryFlags(boolean secondaryEnabled) {
        this.secondaryEnabled = secondaryEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect();
        this.tertiaryEnabled = secondaryEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect() && EspiroApplication.getInstance().getSettings().isAutoReconnectInactivity();
        this.quaternaryEnabled = secondaryEnabled && EspiroApplication.getInstance().getSettings().isAutoReconnect() && EspiroApplication.getInstance().getSettings().isAutoReconnectNoConfirm();
    }
}
