/*
 * Robolectric tests of the crash handler the application installs, of the upload of its log files,
 * of image sample sizing on a small heap and of a failed photo import. crash writes the send-logs
 * flag, reloads the settings and hands an exception straight to the default handler; logs lists
 * what the handler left in the logs directory. waitFor polls while running the main looper, so
 * work that background threads post back gets delivered. The default handler is cleared before and
 * after each test, since every test's application wraps whatever handler it finds.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import app.background.ApplicationPreferences;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import standin.UpdateServer;
import support.MemoryUtils;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    /** Each test's application wraps the crash handler it finds: start from none. */
    @BeforeClass
    public static void startWithoutCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearAppCrashHandler() {
        // Without this reset the next test's application would wrap this test's handler as well.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void crash(boolean reportingAllowed) {
        EspiroApplication app = EspiroApplication.getInstance();
        // The flag lives in the package-named preferences file; reloadSettings is called after the
        // commit so the settings object picks up the new value before the crash is raised.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_application_send_logs_on_error), reportingAllowed).commit();
        app.getSettings().reloadSettings();
        // The handler is called on the current thread instead of throwing, so the test thread
        // keeps running after the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
    }

    private static File[] logs() {
        return EspiroApplication.getInstance().getFileManager().getLogsDir().listFiles();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, each running the main looper; on timeout
        // it returns silently and the caller's assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A device whose heap may grow to 16 MB. */
    @Implements(MemoryUtils.class)
    public static class SmallHeap {
        @Implementation
        public static long getMaxMemory() {
            // 16L << 20 is 16 × 1,048,576 = 16,777,216 bytes.
            return 16L << 20;
        }
    }

    @Test
    @Config(instrumentedPackages = "support", shadows = SmallHeap.class)
    public void largeImageIsSampledToFitTheHeap() throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        int[] sampleSize = {0};
        // Runs on a daemon thread joined with a 10 s limit, so a calculation that never returns
        // leaves sampleSize at 0 and fails the assertion instead of hanging the run.
        Thread decoder = new Thread(() -> sampleSize[0] = BitmapLoader.calculateInSampleSize(options, 2000, 1500));
        decoder.setDaemon(true);
        decoder.start();
        decoder.join(10000);
        // A 4000×3000 image requested at 2000×1500 with a 16 MB heap must be sampled by 2.
        assertEquals(2, sampleSize[0]);
    }

    @Test
    public void failedImportKeepsThePhoto() throws Exception {
        FileManager files = EspiroApplication.getInstance().getFileManager();
        File photo = folder.newFile("p.jpg");
        // A directory already holding the target name in the photos directory makes the import
        // fail.
        assertTrue(new File(files.getPhotosDir(), "p.jpg").mkdir());
        assertFalse(files.importFile(photo, true));
        // The source photo must survive a failed import even though importFile was passed true.
        assertTrue(photo.exists());
    }

    @Test
    public void crashIsNotRecordedWhenReportingIsOff() {
        crash(false);
        assertEquals(0, logs().length);
    }

    @Test
    public void recordedCrashIsPostedToReportingServerAndDeleted() throws Exception {
        crash(true);
        // Exactly one log file is expected for one crash with reporting on.
        assertEquals(1, logs().length);

        // The reporting address is read from the asset line; the server below listens on that
        // URL's port, so sendLogs reaches it on the loopback host.
        Uri url = Uri.parse(ApplicationPreferences.readAssetLine("reporting_server"));
        assertEquals("127.0.0.1", url.getHost());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        UpdateServer server = new UpdateServer(url.getPort(), folder.getRoot(), new PrintStream(printed, true));
        server.start();
        try {
            LogReporter.sendLogs();
            // sendLogs does not finish the upload before returning; the loop waits until the sent
            // file has been removed from the logs directory.
            waitFor(() -> logs().length == 0);
        } finally {
            // Stopped in finally so a failing wait does not leave the port bound for later tests.
            server.stop();
        }
        assertEquals(0, logs().length);
        String report = printed.toString(StandardCharsets.UTF_8.name());
        // The server prints each request it gets; the output must show REPORT with the configured
        // path and the exception text from crash.
        assertTrue(report, report.contains("REPORT " + url.getPath()));
        assertTrue(report, report.contains("java.lang.IllegalStateException: boom"));
    }
}
