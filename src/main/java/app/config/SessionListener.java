package app.config;

import org.joda.time.DateTime;

import app.crypto.AesCipher;

/**
 * Implementations supply the cipher keys, config and state, and receive confirmations, activity
 * and errors.
 */
public interface SessionListener {
    void sendConfirm(long commandId);
    void setLastActivityTime(DateTime time);
    AesCipher.Key getSession();
    AesCipher.Credentials getCredentials();
    void onError(Throwable ex);
    void onConfirmed(long commandId);
    ServiceConfig getConfig();
    int getState();
}
