/*
 * Gives the scanner tests one helper that installs a scanner and brings up a scripted session.
 * Subclasses then scan and read back, through the inherited session, what the app sent.
 */
package scanner;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.widget.DesktopSession;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

/**
 * Base of the scanner tests that scan in a session: the scanner is the app's own when MainActivity
 * logs in, so MainActivity attaches and registers it, and scans reach DesktopFragment.
 */
abstract class ScanInSession extends SessionTest {

    /** Makes api the app's scanner, starts the session and waits for the script's first dialog. */
    DesktopSession open(ScannerManager api, String... script) {
        EspiroApplication.getInstance().setScannerManager(api);
        start(script);
        session.await(() -> session.stack().top() != null);
        return session;
    }
}
