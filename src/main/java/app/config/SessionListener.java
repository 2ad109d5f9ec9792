package app.config;

import org.joda.time.DateTime;

import security.AesCipher;

/**
 * Implementations supply the cipher key, IV and config, and receive timing, errors and state.
 */
public interface SessionListener {
    void setStartTime(long timeOffset);
    void setEndTime(DateTime endTime);
    AesCipher.Key getSource();
    AesCipher.Iv getIv();
    void onError(Throwable ex);
    void setElapsed(long elapsedTimeMillis);
    ServiceConfig getConfig();
    int getState();
}
