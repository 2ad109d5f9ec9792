package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tpcstld.twozerogame.GameActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** The app binds its own service at start; let Robolectric bind the real one, as a phone does. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does; it is closed after the test, so its receivers go. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // runs what the screens posted, ButterKnife's click re-enabling among it
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private static Intent next(android.app.Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsLicenceAndOpensMapAndGame() {
        AboutActivity activity = open(AboutActivity.class, null);
        EspiroApplication app = EspiroApplication.getInstance();

        assertEquals(app.getVersionInfo(), ((TextView) activity.findViewById(R.id.text_version)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.licence)).getText().toString().contains(app.getDeviceKey().toString()));
        assertTrue(((TextView) activity.findViewById(R.id.imei)).getText().toString().contains(app.getDeviceKey().getDeviceId()));
        assertTrue(((TextView) activity.findViewById(R.id.copyrights)).getText().toString().endsWith("-" + DateTime.now().getYear()));

        activity.findViewById(R.id.address_box).performClick();
        Intent map = next(activity);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());

        activity.findViewById(R.id.authors).performClick();
        assertEquals(GameActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void aboutMenuOpensChangeLogAndLicencesFromRaw() throws Exception {
        AboutActivity about = open(AboutActivity.class, null);

        shadowOf(about).clickMenuItem(R.id.menu_change_log);
        Intent changeLog = next(about);
        assertEquals(ChangeLogActivity.class.getName(), changeLog.getComponent().getClassName());
        ChangeLogActivity log = open(ChangeLogActivity.class, changeLog);
        assertEquals(raw(R.raw.change_history), loadedHtml(log.findViewById(R.id.changeLogFragmentWebView)));

        shadowOf(about).clickMenuItem(R.id.menu_about);
        Intent licences = next(about);
        assertEquals(OpenSourceLicensesActivity.class.getName(), licences.getComponent().getClassName());
        OpenSourceLicensesActivity lic = open(OpenSourceLicensesActivity.class, licences);
        assertEquals(raw(R.raw.licenses), loadedHtml(lic.findViewById(R.id.licensesFragmentWebView)));
    }

    /** Waits for the loader task to show the page, as the user sees it appear. */
    private static String loadedHtml(WebView webView) throws InterruptedException {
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
