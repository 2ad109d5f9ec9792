/*
 * Tests the login screen's refusals, adding a server behind the settings password, the QR dialogs
 * and every form of scanned code. Permissions are granted up front. Scanned codes go straight into
 * LoginFragment.onScanned. Outcomes are read from the shared ApplicationPreferences, from dialogs,
 * from button text or from the activity's result intent.
 */
package pl.teltenor.espiro.kolektor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.background.ApplicationPreferences;
import app.support.StringUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;
import pl.teltenor.espiro.kolektor.activity.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {
    @Rule
    public final Screens screens = new Screens();

    private ApplicationPreferences settings;

    @Before
    public void setUp() {
        // Without granted permissions LoginActivity starts RequiredPermissionsActivity, as that
        // activity's own test shows, so granting them first keeps the login form in front.
        SystemPart.grantPermissions();
        settings = EspiroApplication.getInstance().getSettings();
    }

    private LoginActivity open() {
        LoginActivity activity = screens.open(LoginActivity.class, null);
        SystemPart.idleUntil(() -> true, 0);
        return activity;
    }

    private static LoginFragment fragment(LoginActivity activity) {
        return (LoginFragment) activity.getCurrentFragment();
    }

    private static String text(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The scanned-credentials form: each character mirrored in the printable ASCII range. */
    private static String mirrored(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            // 126 - c + 32 maps 32..126 onto 126..32; for example 'j' (106) becomes '4' (52).
            // Applying it twice gives back the text, since 158 - (158 - c) = c.
            sb.append((char) (126 - c + 32));
        }
        return sb.toString();
    }

    /**
     * Tapping login with a bad server must leave the activity open and show a DialogFragment
     * tagged "dialog". Its "text" argument is the refusal message, returned for comparison.
     */
    private static String refusal(LoginActivity activity) {
        SystemPart.tap(activity.findViewById(R.id.buttonLogin));
        assertFalse(activity.isFinishing());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog.requireArguments().getString("text");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void loginWithIllegalServerAddressIsRefused() {
        // The space in the host is enough for the login to be refused, with the same message as an
        // empty address.
        SystemPart.selectServer("Bad", "bad host", "app");
        LoginActivity activity = open();

        assertEquals(activity.getString(R.string.fragment_login_form_server_address_empty_text), refusal(activity));
    }

    @Test
    public void loginWithoutApplicationIsRefused() {
        // An empty application name is refused on its own, even with a valid host.
        SystemPart.selectServer("NoApp", "127.0.0.1", "");
        LoginActivity activity = open();

        assertEquals(activity.getString(R.string.fragment_login_form_server_application_empty_text), refusal(activity));
    }

    @Test
    public void serverIsAddedBehindTheSettingsPassword() {
        // The stored value is StringUtils.sha1Hex of "1234" while the dialog is given plain
        // "1234", so the screen must hash what is typed before comparing.
        settings.setSettingsPassword(StringUtils.sha1Hex("1234"));
        LoginActivity activity = open();

        SystemPart.tap(activity.findViewById(R.id.buttonServer));
        AlertDialog list = latestDialog();
        // The last entry of the server list is the one that leads to adding a server, and clicking
        // it asks for the settings password first.
        list.getListView().performItemClick(null, list.getListView().getCount() - 1, 0);
        AlertDialog password = latestDialog();
        ((EditText) password.findViewById(R.id.text1)).setText("1234");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemPart.idleUntil(() -> true, 0);
        AlertDialog edit = latestDialog();
        ((EditText) edit.findViewById(R.id.name)).setText("Magazyn");
        ((EditText) edit.findViewById(R.id.host)).setText("127.0.0.1:4484");
        ((EditText) edit.findViewById(R.id.app)).setText("app");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals("127.0.0.1:4484", settings.getLastSelectedServer().getHost());
        // Saving also selects the new server, and the server button shows its name through the
        // format string.
        assertEquals(activity.getString(R.string.fragment_login_form_button_server_w_name, "Magazyn"), text(activity, R.id.buttonServer));
    }

    @Test
    public void menuShowsServerAndSettingsQrCodes() {
        SystemPart.selectServer("Magazyn", "127.0.0.1:4484", "app");
        LoginActivity activity = open();

        for (int item : new int[] {R.id.menu_show_server_qr_code, R.id.menu_show_settings_qr_code}) {
            // Keeping the previous latest dialog proves that each menu click opened a new dialog
            // rather than leaving an older one on top.
            Dialog before = ShadowDialog.getLatestDialog();
            shadowOf(activity).clickMenuItem(item);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog != before && dialog.isShowing());
            BitmapDrawable qr = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image)).getDrawable();
            assertTrue(qr.getBitmap().getWidth() > 0);
        }
    }

    @Test
    public void scannedServerCodeSavesAndSelectsTheServer() {
        LoginActivity activity = open();

        // The host arrives URL-encoded, with %3A for the colon, and is stored decoded.
        fragment(activity).onScanned("server:{\"n\":\"Biuro\",\"h\":\"127.0.0.1%3A4485\",\"a\":\"app\"}");

        assertEquals("127.0.0.1:4485", settings.getLastSelectedServer().getHost());
        assertEquals(activity.getString(R.string.fragment_login_form_button_server_w_name, "Biuro"), text(activity, R.id.buttonServer));
    }

    @Test
    public void scannedSrvCodeOpensTheFilledServerDialog() {
        LoginActivity activity = open();

        // The "srv:" form is split on "|" into host, application and name, in that order, and
        // these fill the server editor.
        fragment(activity).onScanned("srv:127.0.0.1:4484|app|Magazyn");

        AlertDialog edit = latestDialog();
        assertEquals("127.0.0.1:4484", ((EditText) edit.findViewById(R.id.host)).getText().toString());
        assertEquals("app", ((EditText) edit.findViewById(R.id.app)).getText().toString());
        assertEquals("Magazyn", ((EditText) edit.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void scannedConfigCodeAppliesTheSettings() {
        LoginActivity activity = open();

        // The JSON key ascl sets the application scale.
        fragment(activity).onScanned("config:{\"ascl\":120}");

        assertEquals(120, settings.getApplicationScale());
    }

    @Test
    public void scannedCredentialsLogIn() {
        SystemPart.selectServer("Magazyn", "127.0.0.1:4484", "app");
        LoginActivity activity = open();

        // The text before "@" becomes the user name and the text after it the password; both
        // return as extras in the result intent while the activity finishes.
        fragment(activity).onScanned(mirrored("jan@tajne"));

        assertTrue(activity.isFinishing());
        assertEquals("jan", shadowOf(activity).getResultIntent().getStringExtra("pl.teltenor.espiro.kolektor.KEY_USERNAME"));
        assertEquals("tajne", shadowOf(activity).getResultIntent().getStringExtra("pl.teltenor.espiro.kolektor.KEY_PASSWORD"));
    }

    @Test
    public void scannedCodeWithoutUserIsRefused() {
        SystemPart.selectServer("Magazyn", "127.0.0.1:4484", "app");
        LoginActivity activity = open();

        // Without "@" no user name can be taken, so the activity stays open and the login field
        // stays empty.
        fragment(activity).onScanned(mirrored("tajne"));

        assertFalse(activity.isFinishing());
        assertEquals("", text(activity, R.id.login));
    }
}
