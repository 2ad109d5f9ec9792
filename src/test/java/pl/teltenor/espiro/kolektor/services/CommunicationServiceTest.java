package pl.teltenor.espiro.kolektor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.background.Command;
import app.background.CommandType;
import app.background.LoginCommandFactory;
import app.background.ServerSettings;
import app.crypto.AesCipher;
import app.support.ScreenUtils;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import server.StandInServer;

/**
 * The service against the stand-in server on loopback. The test plays MainActivity's part in
 * processIncomingMessages: the handshake replies, setHost at BEGINSESSION and resumeSending at
 * BG_STEP.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {
    private static final long TIMEOUT = 10000;

    private StandInServer server;
    private CommunicationService service;
    private final List<Command> received = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.onError(null);
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void plainHandshakeThenCommandsBothWays() {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "SETWINDOWTEXT 1,\"zażółć\"");

        assertTrue(serverGot("LOGIN \"user\",\"secret\",").contains(",4,"));
        assertEquals("zażółć", awaitReceived(CommandType.SETWINDOWTEXT).getString(1));
        assertNotNull(serverGot("PING"));
        service.sendCommand(CommandType.LCLICK, 3);
        assertEquals("LCLICK 3", serverGot("LCLICK"));
    }

    @Test
    public void encryptedHandshakeThenEveryLineEncrypted() {
        start(true, "?LOGIN", "BEGINSESSION \"s1\"", "SETWINDOWTEXT 1,\"zażółć\"");

        assertNotNull(serverGot("LOGIN \"user\""));
        assertEquals("zażółć", awaitReceived(CommandType.SETWINDOWTEXT).getString(1));
        service.sendCommand(CommandType.LCLICK, 3);
        assertEquals("LCLICK 3", serverGot("LCLICK"));
    }

    @Test
    public void confirmationsPingAndFeatures() {
        EspiroApplication app = EspiroApplication.getInstance();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_server_auto_reconnect), true).commit();
        app.getSettings().reloadSettings();
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "FEATURE \"COMM_CONFIRM\"", "FEATURE \"RECLAIM\"",
                "FEATURE \"RECONNECT\"", "#7#SETWINDOWTEXT 1,\"x\"", "PING");

        assertEquals("FEATURE \"COMM_CONFIRM\"", serverGot("FEATURE"));
        assertEquals(7, awaitReceived(CommandType.SETWINDOWTEXT).getId());
        assertEquals("!7", serverGot("!7"));
        assertEquals("PONG", serverGot("PONG"));
        assertTrue(service.getConfig().isPrimaryEnabled());
        assertTrue(service.getConfig().isSecondaryEnabled());
        Command click = new Command(CommandType.LCLICK, 3);
        service.sendMessage(click);
        assertEquals("#" + click.getId() + "#LCLICK 3", serverGot("LCLICK"));
    }

    @Test
    public void unknownHostIsReported() {
        startService("no-such-host.invalid:4484");

        assertNotNull(await(() -> broadcasts.contains("pl.teltenor.espiro.kolektor.BROADCAST_HOST_ERROR") ? "" : null, TIMEOUT));
        assertEquals(0, service.getState());
    }

    @Test
    public void droppedSocketIsReported() {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "@drop");

        assertNotNull(await(() -> broadcasts.contains("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR") ? "" : null, 20000));
        assertEquals(0, service.getState());
    }

    @Test
    public void heldCommandsAreSentWhenTheSameHostComesBack() {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "?RECONNECT", "BEGINSESSION \"s1\"");
        awaitReceived(CommandType.BEGINSESSION);

        service.reconnect();
        service.sendCommand(CommandType.LCLICK, 1);
        service.sendCommand(CommandType.LCLICK, 2);

        assertEquals("RECONNECT \"s1\",\"" + EspiroApplication.getInstance().getDeviceKey() + "\"", serverGot("RECONNECT"));
        assertEquals("LCLICK 1", serverGot("LCLICK"));
        assertEquals("LCLICK 2", serverGot("LCLICK"));
    }

    @Test
    public void heldCommandsAreDroppedForAnotherHost() {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "?RECONNECT", "BEGINSESSION \"s2\"");
        awaitReceived(CommandType.BEGINSESSION);

        service.reconnect();
        service.sendCommand(CommandType.LCLICK, 1);
        assertNotNull(serverGot("RECONNECT"));
        awaitReceived(CommandType.BEGINSESSION);
        service.sendCommand(CommandType.LCLICK, 2);

        assertEquals("LCLICK 2", serverGot("LCLICK"));
    }

    @Test
    public void folderCommandsStayInsideTheAppFolder() {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "DIR_CREATE \"d\"", "DIR_EXISTS \"d\"",
                "FILE_EXISTS \"d/none\"", "FILE_DELETE \"../x\"", "FILE_DELETE \"/d\"");

        assertEquals("FILE_OK \"d\"", serverGot("FILE_"));
        assertEquals("FILE_OK \"d\"", serverGot("FILE_"));
        assertEquals("FILE_NOT_OK \"d/none\"", serverGot("FILE_"));
        assertEquals("FILE_NOT_OK \"../x\"", serverGot("FILE_"));
        assertEquals("FILE_OK \"/d\"", serverGot("FILE_"));
    }

    @Test
    public void fileSentToTheDeviceAndFetchedInTheBackground() throws Exception {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "FILEDATA_INIT \"/f.txt\"", "FILEDATA64 \"QUJD\"",
                "FILEDATA \"444546\"", "FILEDATA_DONE", "FILEDATA_GET_BG 9,\"f.txt\"");

        File file = new File(awaitReceived(CommandType.INTERNAL_FILE_DONE).getString(0));
        assertEquals("ABCDEF", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals("FILEDATA_INIT_BG 9,\"f.txt\"", serverGot("FILEDATA_INIT_BG"));
        assertEquals("FILEDATA64_BG 9,\"QUJDREVG\"", serverGot("FILEDATA64_BG"));
        assertEquals("FILEDATA_DONE_BG 9", serverGot("FILEDATA_DONE_BG"));
    }

    @Test
    public void bitmapSentForAWindow() throws Exception {
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "BITMAPDATA_INIT 4", "BITMAPDATA64 4,\"QUJD\"",
                "BITMAPDATA 4,\"444546\"", "BITMAPDATA_DONE 4");

        assertEquals(4, awaitReceived(CommandType.INTERNAL_BITMAPDATA_INIT).getInt(0));
        File file = new File(awaitReceived(CommandType.INTERNAL_BITMAPDATA_DONE).getString(1));
        assertEquals("ABCDEF", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void soundsArePlayed() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File sound = new File(EspiroApplication.getInstance().getReporter().getAppDir(), "s.wav");
        Files.write(sound.toPath(), new byte[] {1});
        start(false, "?LOGIN", "BEGINSESSION \"s1\"", "PLAYSOUND \"/s.wav\"", "MESSAGEBEEP \"01\"");

        assertNotNull(await(() -> players.size() == 2
                && players.get(1).getState() == ShadowMediaPlayer.State.STARTED ? "" : null, TIMEOUT));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    // --- the part MainActivity plays -------------------------------------------------------

    private void start(boolean encrypted, String... script) {
        try {
            server = new StandInServer(0, Arrays.asList(script), encrypted, System.out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        server.start();
        startService("127.0.0.1:" + server.getPort());
    }

    private void startService(String host) {
        EspiroApplication app = EspiroApplication.getInstance();
        ServerSettings settings = new ServerSettings();
        settings.setName("test");
        settings.setHost(host);
        settings.setAddress("");
        app.getSettings().saveServer(settings);
        app.getSettings().setLastServerSelected("test");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_HOST_ERROR");
        filter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR");
        filter.addAction("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        shadowOf(Looper.getMainLooper()).idle();
        service = app.getCommunicationService();
        assertNotNull(service);
        service.onStartCommand(new Intent(app, CommunicationService.class), 0, 1);
    }

    private Command login() {
        EspiroApplication app = EspiroApplication.getInstance();
        Intent data = new Intent()
                .putExtra("pl.teltenor.espiro.kolektor.KEY_USERNAME", "user")
                .putExtra("pl.teltenor.espiro.kolektor.KEY_PASSWORD", "secret");
        return LoginCommandFactory.createLoginCommand(data,
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), false);
    }

    private Command handshake() {
        return service.isQueueing()
                ? new Command(CommandType.RECONNECT, service.getCurrentHost(), EspiroApplication.getInstance().getDeviceKey().toString())
                : login();
    }

    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Command msg;
        while ((msg = service.getReceivedMessage()) != null) {
            received.add(msg);
            if (msg.getType() == CommandType.BEGINSESSION) {
                service.setHost(msg.getString(0));
            }
            if (msg.getType() == CommandType.BG_STEP) {
                service.resumeSending();
            }
            if (msg.getType() == CommandType.WELCOME) {
                service.sendMessage(handshake());
            } else if (msg.getType() == CommandType.KEY) {
                Command response = new Command(CommandType.KEY,
                        ScreenUtils.encodeLong(service.getCredentials().getKeyPair().getFirst()),
                        ScreenUtils.encodeLong(service.getCredentials().getKeyPair().getSecond()));
                response.setFlagged(true);
                service.sendMessage(response);
                service.setSession(new AesCipher.Key(ScreenUtils.decodeLong(msg.getString(1)), ScreenUtils.decodeLong(msg.getString(0))));
                service.sendMessage(handshake());
            }
        }
    }

    private <T> T await(Supplier<T> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            pump();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private String serverGot(String prefix) {
        return await(() -> server.waitFor(prefix, 0), TIMEOUT);
    }

    private Command awaitReceived(CommandType type) {
        Command command = await(() -> {
            for (Command c : received) {
                if (c.getType() == type) {
                    received.remove(c);
                    return c;
                }
            }
            return null;
        }, TIMEOUT);
        assertNotNull(type.name(), command);
        return command;
    }
}
