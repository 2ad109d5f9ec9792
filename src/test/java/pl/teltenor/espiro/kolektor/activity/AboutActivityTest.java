package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tpcstld.twozerogame.GameActivity;

import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private static Intent next(android.app.Activity activity) {
        // Idling first records starts that a click only posted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsLicenceAndOpensMapAndGame() {
        AboutActivity activity = screens.open(AboutActivity.class, null);
        EspiroApplication app = EspiroApplication.getInstance();

        assertEquals(app.getVersionInfo(), ((TextView) activity.findViewById(R.id.text_version)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.licence)).getText().toString().contains(app.getDeviceKey().toString()));
        assertTrue(((TextView) activity.findViewById(R.id.imei)).getText().toString().contains(app.getDeviceKey().getDeviceId()));
        assertTrue(((TextView) activity.findViewById(R.id.copyrights)).getText().toString().endsWith("-" + DateTime.now().getYear()));

        activity.findViewById(R.id.address_box).performClick();
        Intent map = next(activity);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // A geo URI with ACTION_VIEW is a request to show a place on a map.
        assertEquals("geo", map.getData().getScheme());

        activity.findViewById(R.id.authors).performClick();
        assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void aboutMenuOpensChangeLogAndLicencesFromRaw() throws Exception {
        AboutActivity about = screens.open(AboutActivity.class, null);

        shadowOf(about).clickMenuItem(R.id.menu_change_log);
        Intent changeLog = next(about);
        assertEquals(ChangeLogActivity.class.getName(), changeLog.getComponent().getClassName());
        // Robolectric only records the start, so the change-log screen is opened by hand with the
        // recorded intent.
        ChangeLogActivity log = screens.open(ChangeLogActivity.class, changeLog);
        // raw adds a newline after every line, so the loaded page must match the resource with
        // that line splitting.
        assertEquals(raw(R.raw.change_history), loadedHtml(log.findViewById(R.id.changeLogFragmentWebView)));

        shadowOf(about).clickMenuItem(R.id.menu_about);
        Intent licences = next(about);
        assertEquals(OpenSourceLicensesActivity.class.getName(), licences.getComponent().getClassName());
        OpenSourceLicensesActivity lic = screens.open(OpenSourceLicensesActivity.class, licences);
        assertEquals(raw(R.raw.licenses), loadedHtml(lic.findViewById(R.id.licensesFragmentWebView)));
    }

    @Test
    public void updateTaskResultsAreShown() {
        ActivityController<AboutActivity> about = screens.start(AboutActivity.class, null);
        // a task fragment outlives the rotation and hands its result to the recreated screen
        about.get().getSupportFragmentManager().beginTransaction().add(new Fragment(), "task").commitNow();
        about.recreate();

        Bundle noUpdate = new Bundle();
        noUpdate.putLong("pl.teltenor.espiro.kolektor.KEY_ID", 54);
        noUpdate.putBoolean("pl.teltenor.espiro.kolektor.KEY_ERROR", true);
        // The two bundles differ in id and in carrying the error flag or a string result; each
        // must lead to its own dialog message.
        assertEquals(about.get().getString(R.string.fragment_about_update_net_download_error_message), shownFor(about, noUpdate));

        Bundle update = new Bundle();
        update.putLong("pl.teltenor.espiro.kolektor.KEY_ID", 53);
        update.putString("pl.teltenor.espiro.kolektor.KEY_RESULT", "true");
        assertEquals(about.get().getString(R.string.fragment_about_update_avaliable_message), shownFor(about, update));
    }

    private static String shownFor(ActivityController<AboutActivity> about, Bundle result) {
        // The result goes to whatever listener the recreated screen registered under the key task;
        // the idle delivers it.
        about.get().getSupportFragmentManager().setFragmentResult("task", result);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the newest dialog, so each call sees the dialog shown for its own result.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for the loader task to show the page, as the user sees it appear. */
    private static String loadedHtml(WebView webView) throws InterruptedException {
        // Waits up to about ten seconds for the WebView to become visible, taken as the loader
        // having finished, then returns the data of the last loadDataWithBaseURL.
        for (int i = 0; i < 1000 && webView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private static String raw(int id) throws Exception {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                EspiroApplication.getInstance().getResources().openRawResource(id)))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append("\n");
            }
        }
        return text.toString();
    }
}
