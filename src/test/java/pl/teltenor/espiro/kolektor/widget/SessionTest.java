/*
 * start builds the session from the given script lines and stores it in the field that the After
 * hook closes, so each test gets a fresh one. If a test never calls start, the field stays null
 * and the hook skips it.
 */
package pl.teltenor.espiro.kolektor.widget;

import org.junit.After;

/**
 * Base of the screen tests: one DesktopSession a test, closed after it.
 */
public abstract class SessionTest {
    protected DesktopSession session;

    @After
    public void closeSession() {
        if (session != null) session.close();
    }

    protected DesktopSession start(String... script) {
        session = new DesktopSession(script);
        return session;
    }
}
