package app.config;

import org.joda.time.DateTime;

import app.crypto.AesCipher;

/**
 * Implementations supply the cipher keys and config, and receive timing, errors and state.
 */
public interface SessionListener {
    void setStartTime(long timeOffset);
    void setEndTime(DateTime endTime);
    AesCipher.Key getSource();
    AesCipher.Credentials getCredentials();
    void onError(Throwable ex);
    void setElapsed(long elapsedTimeMillis);
    ServiceConfig getConfig();
    int getState();
}
