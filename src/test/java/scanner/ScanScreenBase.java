package scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the tests that open ScanHostActivity. */
public abstract class ScanScreenBase {
    /** The app binds its own service at start; Robolectric binds the real one only when asked. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }
}
