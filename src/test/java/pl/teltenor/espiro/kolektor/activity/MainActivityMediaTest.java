/*
 * Runs MainActivity through a scripted session with StandInServer and checks what it does when the
 * server asks for a photo, speech or a snackbar. Each test logs in through the real login screen,
 * then idles the main looper while waiting for started activities or for commands the client sends
 * back. Photo requests go either to the app's CameraActivity, whose result is handed back by hand,
 * or to a system camera resolved for ACTION_IMAGE_CAPTURE, whose picture then travels to the
 * server as base64. SystemPart prepares and ends each session.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.ScreenUtils;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;
import server.StandInServer;

/** Photos, speech and snackbars the server asks for in a session, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityMediaTest {
    @Rule
    public final Screens screens = new Screens();

    private StandInServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        SystemPart.forgetFileProviderRoots();
        SystemPart.prepareSession();
    }

    @After
    public void tearDown() throws Exception {
        screens.closeAll();
        SystemPart.endSession(server);
    }

    /** Starts the launcher, logs in through the login screen and runs the server's script. */
    private void session(String... script) throws Exception {
        // Every script first answers the login, starts session s1 and adds dialog 1, so the test's
        // own lines run inside an open session.
        List<String> lines = new ArrayList<>(Arrays.asList("?LOGIN", "BEGINSESSION \"s1\"", "ADDDIALOG 1"));
        lines.addAll(Arrays.asList(script));
        // Port 0 picks a free port, and false selects an unencrypted connection.
        server = new StandInServer(0, lines, false, new PrintStream(System.out, true));
        server.start();
        SystemPart.selectServer("Test", "127.0.0.1:" + server.getPort(), "app");

        main = screens.open(MainActivity.class, null);
        // The service gets up to 2000 ms to bind before the login request the launcher started is
        // read.
        SystemPart.idleUntil(() -> EspiroApplication.getInstance().getCommunicationService() != null, 2000);
        Intent loginRequest = shadowOf(main).getNextStartedActivity();
        LoginActivity login = screens.open(LoginActivity.class, loginRequest);
        ((EditText) login.findViewById(R.id.login)).setText("jan");
        ((EditText) login.findViewById(R.id.password)).setText("tajne");
        login.findViewById(R.id.buttonLogin).performClick();
        // Robolectric does not route results between activities, so the login screen's result is
        // passed to the launcher by hand, which lets the session go on.
        shadowOf(main).receiveResult(loginRequest, Activity.RESULT_OK, shadowOf(login).getResultIntent());
    }

    private Intent awaitStarted(String component, String action) {
        // A one-element array lets the lambda store its match. getNextStartedActivity removes each
        // intent it returns, so intents that do not match are dropped for good. A match is by
        // component class or by action, whichever is given, and nothing found within 8000 ms fails
        // the assert.
        Intent[] found = new Intent[1];
        SystemPart.idleUntil(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null && (component != null && next.getComponent() != null && component.equals(next.getComponent().getClassName())
                    || action != null && action.equals(next.getAction()))) {
                found[0] = next;
            }
            return found[0] != null;
        }, 8000);
        assertNotNull(found[0]);
        return found[0];
    }

    private String awaitCommand(String prefix) {
        String[] found = new String[1];
        // Polls waitFor with a zero wait on each idle step for up to 8000 ms. The result is null
        // when no command with that prefix arrived, so callers assert it is not null.
        SystemPart.idleUntil(() -> (found[0] = server.waitFor(prefix, 0)) != null, 8000);
        return found[0];
    }

    @Test
    public void photoFromOwnCameraIsKeptAndItsPathReplied() throws Exception {
        session("CAMERA_TAKE_PHOTO");
        Intent request = awaitStarted(CameraActivity.class.getName(), null);

        byte[] jpeg = "jpeg".getBytes(StandardCharsets.UTF_8);
        CameraActivity camera = screens.open(CameraActivity.class, request);
        // Bytes are handed straight to onPictureTaken, and the camera screen must then finish with
        // its result.
        camera.onPictureTaken(jpeg, null);
        assertTrue(camera.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        String reply = awaitCommand("CAMERA_TAKE_PHOTO");
        assertNotNull(reply);
        assertTrue(reply, reply.startsWith("CAMERA_TAKE_PHOTO \"photos/"));
        // The reply has the form CAMERA_TAKE_PHOTO "photos/NAME". Dropping the prefix and the
        // closing quote leaves NAME, so "photos/p1.jpg" gives p1.jpg, which is looked up in the
        // photos folder and must hold the same bytes.
        String name = reply.substring("CAMERA_TAKE_PHOTO \"photos/".length(), reply.length() - 1);
        File photo = new File(EspiroApplication.getInstance().getFileManager().getPhotosDir(), name);
        assertArrayEquals(jpeg, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void backgroundPhotoFromSystemCameraIsSentAsFile() throws Exception {
        // A camera app is registered so ACTION_IMAGE_CAPTURE resolves in the test package manager.
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        shadowOf(EspiroApplication.getInstance().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);

        session("CAMERA_TAKE_PHOTO_BG 7");
        Intent capture = awaitStarted(null, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("pl.teltenor.espiro.kolektor.provider", output.getAuthority());

        // the camera app writes the picture where it was asked to
        byte[] jpeg = "picture".getBytes(StandardCharsets.UTF_8);
        // The output URI's last segment is used as a file name in FileManager's cache folder, the
        // place the test expects the provider URI to point to.
        File target = new File(EspiroApplication.getInstance().getFileManager().getCacheDir(), output.getLastPathSegment());
        Files.write(target.toPath(), jpeg);
        // The data intent is null because the picture exists only in the file.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        // The 7 from CAMERA_TAKE_PHOTO_BG 7 is echoed in all three replies: first the start with
        // the file name, then the whole picture as one unwrapped base64 line, then done.
        assertNotNull(awaitCommand("FILEDATA_INIT_BG 7,\"" + target.getName() + "\""));
        assertNotNull(awaitCommand("FILEDATA64_BG 7,\"" + Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\""));
        assertNotNull(awaitCommand("FILEDATA_DONE_BG 7"));
    }

    @Test
    public void serverSpeaksAndShowsClosableSnackbar() throws Exception {
        // The snackbar line carries HTML text and numbers. 255 must become the background and
        // 16777215 the text colour, both through ScreenUtils.toAndroidColor, and the bold markup
        // must not appear in the shown text.
        session("SPEAK \"Dzień dobry\"", "SNACKBAR \"<b>Gotowe</b>\",0,255,16777215,8000");

        assertTrue(SystemPart.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && "Dzień dobry".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()), 8000));

        TextView[] text = new TextView[1];
        // Waits for the Material snackbar text view to exist and be shown, keeping it in the array
        // for the checks below.
        assertTrue(SystemPart.idleUntil(() -> (text[0] = main.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text)) != null && text[0].isShown(), 8000));
        assertEquals("Gotowe", text[0].getText().toString());
        assertEquals(ScreenUtils.toAndroidColor(16777215), text[0].getCurrentTextColor());
        // Two parents above the text is the snackbar view whose background colour is read.
        View snackbar = (View) text[0].getParent().getParent();
        assertEquals(ScreenUtils.toAndroidColor(255), ((ColorDrawable) snackbar.getBackground()).getColor());

        TextView close = snackbar.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.snackbar_close), close.getText().toString());
        // The close action, labelled snackbar_close, must hide the snackbar within 5000 ms.
        close.performClick();
        assertTrue(SystemPart.idleUntil(() -> !text[0].isShown(), 5000));
        assertFalse(text[0].isShown());
    }
}
