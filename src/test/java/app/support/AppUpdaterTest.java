/*
 * Tests of the update check against an UpdateServer on the loopback address, plus one of applying
 * a text style on an older API level. serve writes version.json and the apk into a temporary
 * folder, starts the server on a free port and points the auto-update address at it; checkNow then
 * opens the preferences screen through Screens, clicks the check preference and waits for a
 * dialog. Each outcome is read from that dialog's message, and the install path follows through
 * the download to the installer intent. FileProvider roots are cleared before each test and the
 * server is stopped after it.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.background.ApplicationPreferences;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;
import pl.teltenor.espiro.kolektor.activity.LoginActivity;
import pl.teltenor.espiro.kolektor.activity.PreferencesActivity;
import pl.teltenor.espiro.kolektor.fragment.ApplicationPreferencesFragment;
import standin.UpdateServer;

/** "Check for update now" in the preferences, against the stand-in update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    @Rule
    public final Screens screens = new Screens();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private UpdateServer server;
    private PreferencesActivity activity;

    @Before
    public void forgetProviderRoots() throws Exception {
        // Each test has its own storage folders, so the cached roots must go before the install
        // test builds its content URI.
        SystemPart.forgetFileProviderRoots();
    }

    @After
    public void stopServer() {
        // server stays null in tests that never call serve, such as the text style test.
        if (server != null)
            server.stop();
    }

    /** Serves version.json with the given version (none: no version.json) at the update address. */
    private void serve(Integer version, byte[] apk) throws Exception {
        // With version null no version.json is written, so the check request fails; the
        // failed-check test relies on this.
        if (version != null)
            Files.write(new File(folder.getRoot(), "version.json").toPath(),
                    ("{\"version\":\"" + version + "\",\"file\":\"kolektor.apk\"}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder.getRoot(), "kolektor.apk").toPath(), apk);
        // Port 0 lets the system pick a free port; getPort then gives the chosen one for the
        // update address. Server output is discarded.
        server = new UpdateServer(0, folder.getRoot(), new PrintStream(new ByteArrayOutputStream()));
        server.start();
        EspiroApplication.getInstance().getSettings().setAutoUpdateAddress("http://127.0.0.1:" + server.getPort() + "/");
    }

    /** Serves the update folder and taps "check for update now" in the preferences. */
    private void checkNow(Integer version, byte[] apk) throws Exception {
        serve(version, apk);
        activity = screens.open(PreferencesActivity.class, null);
        ApplicationPreferencesFragment fragment = (ApplicationPreferencesFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Preference check = fragment.findPreference(activity.getString(R.string.pref_application_update_check));
        check.performClick();
        // Waits up to about ten seconds, running the main looper, until the check has shown its
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads the message of the newest dialog; with no dialog this throws and fails the test.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
        byte[] apk = "new build".getBytes(StandardCharsets.UTF_8);
        // The package manager reports that package installs may be requested, the state the
        // install path is tested under.
        shadowOf(EspiroApplication.getInstance().getPackageManager()).setCanRequestPackageInstalls(true);
        // The installed version code plus one makes the served version newer.
        checkNow(EspiroApplication.getInstance().getVersionCode() + 1, apk);
        assertEquals(activity.getString(R.string.update_prompt_message), dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button the apk is fetched off the main thread; the loop waits until
        // an activity start is recorded.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("pl.teltenor.espiro.kolektor.provider", uri.getAuthority());
        // The download must land as update.apk in the app's cache directory, and the intent's URI
        // must be the FileProvider URI for that file under the same authority.
        File downloaded = new File(EspiroApplication.getInstance().getFileManager().getCacheDir(), "update.apk");
        assertEquals(FileProvider.getUriForFile(activity, uri.getAuthority(), downloaded), uri);
        // The bytes on disk must equal the served apk.
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void largeFontIsAppliedBelowAndroidM() {
        EspiroApplication app = EspiroApplication.getInstance();
        TextView large = new TextView(app);
        large.setTextAppearance(android.R.style.TextAppearance_Large);
        TextView text = new TextView(app);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to API 22 through reflection to take the pre-M branch, and restored in
        // finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // applyTextStyle with these arguments must give the same text size as the view set to
            // the Large text appearance.
            TextAppearanceUtils.applyTextStyle(app, 2, 0, text);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(large.getTextSize(), text.getTextSize(), 0f);
    }

    @Test
    public void sameVersionSaysNoUpdate() throws Exception {
        // The same version code as installed gives only the not-found message.
        checkNow(EspiroApplication.getInstance().getVersionCode(), new byte[1]);
        assertEquals(activity.getString(R.string.pref_application_update_not_found_message), dialogMessage());
    }

    @Test
    public void failedRequestSaysCheckFailed() throws Exception {
        // No version.json, so the request fails and the checking-error message is shown.
        checkNow(null, new byte[1]);
        assertEquals(activity.getString(R.string.pref_application_update_error_checking_message), dialogMessage());
    }

    @Test
    public void dontAskAgainAtStartTurnsAutomaticCheckOff() throws Exception {
        // Permissions are granted before the login screen opens, since the automatic check runs
        // when it starts.
        SystemPart.grantPermissions();
        ApplicationPreferences settings = EspiroApplication.getInstance().getSettings();
        settings.setAutoUpdateEnabled(true);
        serve(EspiroApplication.getInstance().getVersionCode() + 1, new byte[1]);

        LoginActivity login = screens.open(LoginActivity.class, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(login.getString(R.string.update_prompt_message), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(settings.isAutoUpdateEnabled());
        // A fresh ApplicationPreferences reads what was stored, so this shows the setting was
        // saved and not only changed in memory.
        assertFalse(new ApplicationPreferences(login).isAutoUpdateEnabled());
    }
}
