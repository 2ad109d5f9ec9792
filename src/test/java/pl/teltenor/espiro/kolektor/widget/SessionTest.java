package pl.teltenor.espiro.kolektor.widget;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base of the screen tests: one DesktopSession a test, closed after it.
 */
public abstract class SessionTest {
    protected DesktopSession session;

    @BeforeClass
    public static void bindRealServices() {
        // the application binds CommunicationService in onCreate, as on a device
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void closeSession() {
        if (session != null) session.close();
    }

    protected DesktopSession start(String... script) {
        session = new DesktopSession(script);
        return session;
    }
}
