/*
 * Drives one end-to-end session. run optionally starts a StandInServer, launches MainActivity,
 * waits for the app's service, plays the login screen through logIn when the launcher asks for
 * one, and then records screens until the time runs out or the launcher finishes. record and
 * collectTexts snapshot the current screen; the screens counter and lastScreen are kept across
 * calls, so only changes are written and files are numbered in order. finally shuts down the
 * service and the server whatever happened.
 */
package pl.teltenor.espiro.kolektor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import pl.teltenor.espiro.kolektor.activity.LoginActivity;
import pl.teltenor.espiro.kolektor.activity.MainActivity;
import server.StandInServer;

/**
 * Runs the app under Robolectric from its launcher, playing only the system's part: it grants the
 * permissions, starts the app's own service when the app asks, hands activity results back and
 * runs the main looper. The user's part is done through the app's screens: add the server, type
 * user and password, press Login. Every time the screen changes its texts go to the output and to
 * run.out/screen-N.txt, its picture to run.out/screen-N.png.
 * <p>
 * Not a *Test class, so the normal build leaves it out. Properties: run.host (host:port, required),
 * run.user, run.password, run.app (server application, default "app"), run.seconds (default 30),
 * run.out (default target/run), run.script (a stand-in server script: when given, the stand-in
 * server is started on run.host's port first, with run.encrypted=true for the encrypted handshake).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Output folder from run.out, default target/run; created at the start of run.
     */
    private final File out = new File(System.getProperty("run.out", "target/run"));
    /**
     * Number of the last written snapshot; the first one written is 1.
     */
    private int screens = 0;
    /**
     * Text of the last snapshot; empty at first, so the first screen is always written.
     */
    private String lastScreen = "";

    @Test
    public void run() throws Exception {
        String host = System.getProperty("run.host");
        if (host == null) {
            throw new IllegalArgumentException("-Drun.host=<host:port> is required");
        }
        out.mkdirs();
        StandInServer server = null;
        if (System.getProperty("run.script") != null) {
            server = new StandInServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)),
                    Files.readAllLines(Paths.get(System.getProperty("run.script")), StandardCharsets.UTF_8),
                    Boolean.getBoolean("run.encrypted"), new PrintStream(System.out, true));
            server.start();
        }
        try {
            // Permissions come first because setup runs MainActivity through create and resume at
            // once.
            SystemPart.grantPermissions();
            ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = launcher.get();
            // Waits up to 5 s for the service to exist; the result is not checked, so the run
            // continues without it.
            SystemPart.idleUntil(() -> EspiroApplication.getInstance().getCommunicationService() != null, 5000);
            // The launcher's first started activity, if any, is taken as its login request.
            Intent loginRequest = shadowOf(main).getNextStartedActivity();
            if (loginRequest != null) {
                // the login screen covers the launcher: paused while it shows, resumed with its result
                launcher.pause();
                logIn(main, loginRequest, host);
                launcher.resume();
            }
            // run.seconds defaults to 30, so the run ends 30,000 ms from here unless the launcher
            // finishes first.
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 30);
            while (System.currentTimeMillis() < end && !main.isFinishing()) {
                // A never-true condition makes each round about 200 ms of looper and service work
                // before the snapshot; record skips screens that did not change.
                SystemPart.idleUntil(() -> false, 200);
                record(main);
            }
        } finally {
            // onDestroy is called directly, as nothing else tears the service down here.
            if (EspiroApplication.getInstance().getCommunicationService() != null) {
                EspiroApplication.getInstance().getCommunicationService().onDestroy();
            }
            if (server != null) {
                server.close();
            }
        }
    }

    private void logIn(MainActivity main, Intent loginRequest, String host) throws IOException {
        // The login screen is built from the launcher's own request intent, so it sees what the
        // launcher passed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginRequest).setup().get();
        record(login);
        SystemPart.tap(login.findViewById(R.id.buttonServer));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking the last item of the server list is expected to open the edit form read next.
        list.getListView().performItemClick(null, list.getListView().getCount() - 1, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.name)).setText("run " + host);
        ((EditText) edit.findViewById(R.id.host)).setText(host);
        ((EditText) edit.findViewById(R.id.app)).setText(System.getProperty("run.app", "app"));
        record(login);
        // After saving, idleUntil with a true condition runs the looper and started services once
        // and returns.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SystemPart.idleUntil(() -> true, 0);
        ((EditText) login.findViewById(R.id.login)).setText(System.getProperty("run.user", ""));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("run.password", ""));
        record(login);
        SystemPart.tap(login.findViewById(R.id.buttonLogin));
        record(login);
        // Only a finished login screen has a result; its code and intent are handed to the
        // launcher as onActivityResult would receive them.
        if (login.isFinishing()) {
            shadowOf(main).receiveResult(loginRequest, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        }
    }

    private void record(Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog keeps returning a dismissed dialog, so its texts are added only while it
        // shows.
        if (dialog != null && dialog.isShowing()) {
            texts.append("[dialog]\n");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        // The activity class plus the texts form the snapshot, so a change in either counts as a
        // new screen.
        String screen = activity.getClass().getSimpleName() + "\n" + texts;
        if (screen.equals(lastScreen)) {
            return;
        }
        lastScreen = screen;
        screens++;
        System.out.println("== screen " + screens + ": " + screen);
        Files.write(new File(out, "screen-" + screens + ".txt").toPath(), screen.getBytes(StandardCharsets.UTF_8));
        // A root not laid out yet has zero size and cannot back a bitmap, so only the text file is
        // written then.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream(new File(out, "screen-" + screens + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Password fields are written as *** so typed passwords never reach the output.
            boolean secret = ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod;
            texts.append(secret ? "***" : ((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
