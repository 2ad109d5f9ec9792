/*
 * Drives MainActivity, the launcher, through login, session, connection failures and emergency
 * actions, against StandInServer or addresses nothing answers. launch starts the launcher under a
 * kept controller and returns its login request. logIn plays the login screen and feeds its result
 * back, so launch must come before logIn. Commands the client sends are read with awaitCommand,
 * and dialogs are found as the fragment tagged "dialog". SystemPart prepares each session and ends
 * it with whatever server was started, which may be none.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import scanner.DataWedgeScanner;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final Screens screens = new Screens();

    private StandInServer server;
    private ActivityController<MainActivity> launcher;
    private MainActivity main;

    @Before
    public void setUp() {
        SystemPart.prepareSession();
    }

    @After
    public void tearDown() throws Exception {
        screens.closeAll();
        SystemPart.endSession(server);
    }

    private void startServer(boolean encrypted, String... script) throws Exception {
        // Port 0 picks a free port. The script lines are what the server plays back, and with
        // encrypted set the test below expects a KEY command before LOGIN.
        server = new StandInServer(0, Arrays.asList(script), encrypted, new PrintStream(System.out, true));
        server.start();
        SystemPart.selectServer("Test", "127.0.0.1:" + server.getPort(), "app");
    }

    /** Starts the launcher and returns the login request it makes. */
    private Intent launch() {
        // The controller is kept so logIn and the rotation test can pause, resume or recreate the
        // launcher. The service gets up to 2000 ms to bind before the login request is read.
        launcher = screens.start(MainActivity.class, null);
        main = launcher.get();
        SystemPart.idleUntil(() -> EspiroApplication.getInstance().getCommunicationService() != null, 2000);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertNotNull(login);
        return login;
    }

    /** Logs in through the real login screen, which pauses the launcher, and hands its result back. */
    private void logIn(Intent loginRequest, String user, String password) {
        // Pausing before the login screen opens and resuming after its result follows the real
        // order; the launcher takes up settings the login screen saved when it resumes.
        launcher.pause();
        LoginActivity login = screens.open(LoginActivity.class, loginRequest);
        ((EditText) login.findViewById(R.id.login)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        SystemPart.tap(login.findViewById(R.id.buttonLogin));
        // The click must finish the login screen, and its result is then passed to the launcher by
        // hand because Robolectric does not route it.
        assertTrue(login.isFinishing());
        shadowOf(main).receiveResult(loginRequest, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        launcher.resume();
    }

    private String awaitCommand(String prefix) {
        String[] found = new String[1];
        // Polls waitFor with a zero wait for up to 8000 ms, and returns null when nothing with
        // that prefix arrived.
        SystemPart.idleUntil(() -> (found[0] = server.waitFor(prefix, 0)) != null, 8000);
        return found[0];
    }

    /**
     * Searches the view tree depth first for a TextView with exactly this text; contentEquals lets
     * styled text match. A hidden match returns false but the search goes on, so any shown copy
     * counts.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private DialogFragment shownDialog() {
        // Null until the launcher shows a dialog fragment under that tag.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void launcherBindsServiceAndAsksForLogin() {
        Intent login = launch();

        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNotNull(EspiroApplication.getInstance().getCommunicationService());
    }

    @Test
    public void loginAnswersWelcomeAndShowsTheFirstScreen() throws Exception {
        // The script answers login, starts a session and adds dialog 1 with one static text, which
        // must appear on screen within 5000 ms.
        startServer(false, "?LOGIN", "BEGINSESSION", "ADDDIALOG 1", "ADDSTATIC 10,1,0,0,200,40,\"Witaj jan\"");
        logIn(launch(), "jan", "tajne");

        String login = awaitCommand("LOGIN");
        // The login command starts with the quoted user and password; the fields after them are
        // not checked here.
        assertTrue(login, login.startsWith("LOGIN \"jan\",\"tajne\","));
        assertTrue(SystemPart.idleUntil(() -> showsText(main.getWindow().getDecorView(), "Witaj jan"), 5000));
    }

    @Test
    public void loginAnswersKeyExchangeWithEncryptedLogin() throws Exception {
        startServer(true);
        logIn(launch(), "jan", "tajne");

        // With encryption, the client is expected to send KEY and then a LOGIN that carries the
        // same credentials.
        assertNotNull(awaitCommand("KEY "));
        String login = awaitCommand("LOGIN");
        assertTrue(login, login.startsWith("LOGIN \"jan\",\"tajne\","));
    }

    @Test
    public void droppedSocketAsksThenLogsOutOnNo() throws Exception {
        // BYE and @drop end the connection once the session starts. The question dialog gets up to
        // 20000 ms to appear, and answering No must lead back to the login screen.
        startServer(false, "?LOGIN", "BEGINSESSION", "BYE", "@drop");
        logIn(launch(), "jan", "tajne");

        assertTrue(SystemPart.idleUntil(() -> shownDialog() != null, 20000));
        ((androidx.appcompat.app.AlertDialog) shownDialog().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutBroadcastBringsLoginBack() {
        launch();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT"));
        // The condition holds at once and the wait is zero, so the call only lets pending work
        // such as the broadcast run before the check.
        SystemPart.idleUntil(() -> true, 0);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheLoginScreenClosesTheLauncher() {
        Intent login = launch();
        // Cancelling the login screen must finish the launcher.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);

        assertTrue(main.isFinishing());
    }

    @Test
    public void unknownHostAsksThenLogsOutOnYes() {
        // Names under .invalid never resolve, so the connection fails at lookup and a dialog asks
        // the user; Yes must log out to the login screen.
        SystemPart.selectServer("Gone", "no-such-host.invalid:4484", "app");
        logIn(launch(), "jan", "tajne");

        assertTrue(SystemPart.idleUntil(() -> shownDialog() != null, 10000));
        ((androidx.appcompat.app.AlertDialog) shownDialog().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanAfterLoginReachesTheSession() throws Exception {
        // The DataWedge scanner is set before login so its result broadcasts reach the session.
        EspiroApplication.getInstance().setScannerManager(new DataWedgeScanner());
        startServer(false, "?LOGIN", "BEGINSESSION \"s1\"", "ADDDIALOG 1");
        logIn(launch(), "jan", "tajne");
        // Scanning starts only once the widget server has a top dialog, that is, after ADDDIALOG 1
        // has taken effect.
        assertTrue(SystemPart.idleUntil(() -> EspiroApplication.getInstance().getWidgetServer().top() != null, 8000));

        main.sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.scanner.RESULT")
                .putExtra("com.symbol.datawedge.data_string", "K-1"));

        // The scanned string must come back as this exact SCANREADY command.
        assertEquals("SCANREADY 1,\"K-1\"", awaitCommand("SCANREADY"));
    }

    @Test
    public void socketErrorIsRetriedFourTimesThenAsked() throws Exception {
        int closedPort;
        // Opening and closing a ServerSocket on port 0 yields a port with nothing listening, so
        // every connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SystemPart.selectServer("Gone", "127.0.0.1:" + closedPort, "app");
        EspiroApplication.getInstance().getSettings().applyJson("{\"sare\":true}");
        launch();
        EspiroApplication.getInstance().getCommunicationService().getConfig().setReclaimEnabled(true);
        // The log is cleared after launch so only the attempts caused by the socket-error
        // broadcast are counted.
        ShadowLog.clear();

        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR"));

        assertTrue(SystemPart.idleUntil(() -> shownDialog() != null, 10000));
        // By the time the dialog shows, CommunicationService must have logged exactly four
        // "Connecting to:" lines.
        long attempts = ShadowLog.getLogsForTag("CommunicationService").stream()
                .filter(log -> log.msg.startsWith("Connecting to:")).count();
        assertEquals(4, attempts);
    }

    @Test
    public void emergencyRestartLogsInAgain() throws Exception {
        startServer(false, "?LOGIN", "BEGINSESSION");
        logIn(launch(), "jan", "tajne");
        assertNotNull(awaitCommand("LOGIN"));

        // A long press on the toolbar opens the emergency menu. Item 0 must make the client send
        // LOGIN again with the same user.
        main.findViewById(R.id.toolbar).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);

        String login = awaitCommand("LOGIN");
        assertTrue(login, login.startsWith("LOGIN \"jan\""));
    }

    @Test
    public void emergencyReconnectOrSuspendAfterServiceLossKeepsTheScreen() {
        EspiroApplication.getInstance().getSettings().applyJson("{\"sare\":true}");
        launch();
        CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
        service.getConfig().setReclaimEnabled(true);
        service.getConfig().setReconnectEnabled(true);
        // Each menu is captured right after its long press because getLatestDialog returns only
        // the newest dialog.
        main.findViewById(R.id.toolbar).performLongClick();
        AlertDialog reconnect = (AlertDialog) ShadowDialog.getLatestDialog();
        main.findViewById(R.id.toolbar).performLongClick();
        AlertDialog suspend = (AlertDialog) ShadowDialog.getLatestDialog();
        // the system drops the service while the dialogs are open
        for (ServiceConnection connection : shadowOf(EspiroApplication.getInstance()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }

        shadowOf(reconnect).clickOnItem(1);
        shadowOf(suspend).clickOnItem(2);
        SystemPart.idleUntil(() -> true, 0);
        assertFalse(main.isFinishing());
        // The service object captured before the disconnect is destroyed directly at the end.
        service.onDestroy();
    }

    @Test
    public void rotationShutsDownSpeech() {
        launch();
        // The speech engine created during launch is captured first, and recreating the launcher
        // must shut it down.
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        launcher.recreate();

        assertTrue(shadowOf(speech).isShutdown());
    }

    @Test
    public void sessionSettingsTakeEffect() throws Exception {
        // These settings are applied before the server starts and the launcher opens, so they are
        // in place from start-up. The checks below cover the login width, the orientation, a
        // hidden connect animation and a held wake lock.
        EspiroApplication.getInstance().getSettings().applyJson("{\"scsa\":false,\"apsm\":true,\"ascl\":200}");
        startServer(false);
        logIn(launch(), "jan", "tajne");
        String login = awaitCommand("LOGIN");

        // the width the server gets follows the scale: 240 at 100 %
        assertTrue(login, login.startsWith("LOGIN \"jan\",\"tajne\",480,"));
        // the orientation the login screen saw and saved, taken up when the launcher resumes
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(View.GONE, main.findViewById(R.id.connect_animation).getVisibility());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        assertTrue(lock.isHeld());
    }
}
