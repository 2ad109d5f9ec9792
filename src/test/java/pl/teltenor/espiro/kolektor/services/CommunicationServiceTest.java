/*
 * Runs CommunicationService inside full sessions and checks the protocol it keeps with the server.
 * That covers the feature handshake, id confirmations and PING replies, holding commands across a
 * reconnect, folder and file commands kept to the app folder, and sound playback. Each call to
 * sent consumes the next matching line, so replies are read in the order the app sent them.
 */
package pl.teltenor.espiro.kolektor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.background.Command;
import app.background.CommandType;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.DesktopSession;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

/**
 * The service in a session as the app joins it: MainActivity logged in to the stand-in server
 * answers the handshake, names the session host and paces the background sends.
 */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest extends SessionTest {

    @Test
    public void confirmationsPingAndFeatures() {
        EspiroApplication app = EspiroApplication.getInstance();
        // Auto-reconnect is switched on in the stored preferences before the session starts, so
        // the server's RECONNECT feature can turn reconnecting on.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pref_server_auto_reconnect), true).commit();
        start("FEATURE \"COMM_CONFIRM\"", "FEATURE \"RECLAIM\"", "FEATURE \"RECONNECT\"", "ADDDIALOG 1",
                "ADDSTATIC 6,1,0,0,200,30,\"\"", "#7#SETWINDOWTEXT 6,\"zażółć\"", "PING");

        assertEquals("FEATURE \"COMM_CONFIRM\"", session.sent("FEATURE"));
        TextView text = session.view(6);
        session.await(() -> "zażółć".contentEquals(text.getText()));
        // The incoming SETWINDOWTEXT carried id 7, and with COMM_CONFIRM on, the app answers it as
        // "!7".
        assertEquals("!7", session.sent("!7"));
        assertEquals("PONG", session.sent("PONG"));
        session.sent("PING");
        assertTrue(session.service.getConfig().isReclaimEnabled());
        assertTrue(session.service.getConfig().isReconnectEnabled());
        Command click = new Command(CommandType.LCLICK, 3);
        session.service.sendMessage(click);
        // With COMM_CONFIRM on, outgoing commands carry their own id as a #id# prefix, which sent
        // matches past.
        assertEquals("#" + click.getId() + "#LCLICK 3", session.sent("LCLICK"));
        Command typed = new Command(CommandType.SETWINDOWTEXT, 6, "zażółć");
        session.service.sendMessage(typed);
        assertEquals("#" + typed.getId() + "#SETWINDOWTEXT 6,\"zażółć\"", session.sent("SETWINDOWTEXT"));
    }

    @Test
    public void heldCommandsAreSentWhenTheSameHostComesBack() {
        // DesktopSession's script already opens with BEGINSESSION "s1", and after RECONNECT this
        // script names the same host s1 again.
        start("?RECONNECT", "BEGINSESSION \"s1\"");
        session.await(() -> "s1".equals(session.service.getCurrentHost()));

        session.service.reconnect();
        session.service.sendCommand(CommandType.LCLICK, 1);
        session.service.sendCommand(CommandType.LCLICK, 2);

        assertEquals("RECONNECT \"s1\",\"" + EspiroApplication.getInstance().getDeviceKey() + "\"", session.sent("RECONNECT"));
        assertEquals("LCLICK 1", session.sent("LCLICK"));
        assertEquals("LCLICK 2", session.sent("LCLICK"));
    }

    @Test
    public void heldCommandsAreDroppedForAnotherHost() {
        start("?RECONNECT", "BEGINSESSION \"s2\"");
        // The host is still s1 from the opening script; the s2 in this script comes only after the
        // reconnect.
        session.await(() -> "s1".equals(session.service.getCurrentHost()));

        session.service.reconnect();
        session.service.sendCommand(CommandType.LCLICK, 1);
        session.sent("RECONNECT");
        session.await(() -> "s2".equals(session.service.getCurrentHost()));
        // Once the host turns out to be s2, the click held before it is dropped, so the first
        // LCLICK the server gets is 2.
        session.service.sendCommand(CommandType.LCLICK, 2);

        assertEquals("LCLICK 2", session.sent("LCLICK"));
    }

    @Test
    public void firstHostAfterAnEarlyReconnectEndsQueueing() throws Exception {
        start();
        // connected, but the session's host is not read in yet
        while (session.service.getState() != 2) Thread.sleep(10);
        Thread.sleep(100);
        session.service.reconnect();
        // The reconnect starts before any host has been read, so the first host that arrives must
        // end queueing even with nothing to compare it to.
        session.service.setHost("s1");

        assertFalse(session.service.isQueueing());
        session.sent("LOGIN");
    }

    @Test
    public void destroyedServiceDoesNotReconnectWhenIdle() throws Exception {
        DesktopSession.setPref(R.string.pref_server_auto_reconnect, true);
        start("FEATURE \"RECONNECT\"");
        session.await(() -> session.service.getConfig().isReconnectEnabled());
        session.service.reconnect();
        // connected again, and the idle check waits for a host that is not read in yet
        while (session.service.getState() != 2) Thread.sleep(10);
        Thread.sleep(100);

        session.service.onDestroy();
        // 500 ms outlasts the 300 ms idle check that DesktopSession sets, so whatever the check
        // would do has had time to run before the state is read.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, session.service.getState());
    }

    @Test
    public void folderCommandsStayInsideTheAppFolder() {
        start("DIR_CREATE \"d\"", "DIR_EXISTS \"d\"", "FILE_EXISTS \"d/none\"", "FILE_DELETE \"../x\"", "FILE_DELETE \"/d\"");

        // "d" is created and then found, and "d/none" does not exist. "../x" reaches outside the
        // app folder and is refused, while "/d" is read relative to the app folder, so it deletes
        // the folder made first.
        assertEquals("FILE_OK \"d\"", session.sent("FILE_"));
        assertEquals("FILE_OK \"d\"", session.sent("FILE_"));
        assertEquals("FILE_NOT_OK \"d/none\"", session.sent("FILE_"));
        assertEquals("FILE_NOT_OK \"../x\"", session.sent("FILE_"));
        assertEquals("FILE_OK \"/d\"", session.sent("FILE_"));
    }

    @Test
    public void fileSentToTheDeviceAndFetchedInTheBackground() throws Exception {
        // The init path "/f.txt" lands in the app folder as f.txt, and the base64 and hex chunks
        // are appended in order to give the six-byte content checked below.
        start("FILEDATA_INIT \"/f.txt\"", "FILEDATA64 \"QUJD\"", "FILEDATA \"444546\"", "FILEDATA_DONE",
                "FILEDATA_GET_BG 9,\"f.txt\"", "FILEDATA_GET \"f.txt\"");

        assertEquals("FILEDATA_INIT_BG 9,\"f.txt\"", session.sent("FILEDATA_INIT_BG"));
        assertEquals("FILEDATA64_BG 9,\"QUJDREVG\"", session.sent("FILEDATA64_BG"));
        assertEquals("FILEDATA_DONE_BG 9", session.sent("FILEDATA_DONE_BG"));
        File file = new File(EspiroApplication.getInstance().getFileManager().getAppDir(), "f.txt");
        assertEquals("ABCDEF", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The trailing space keeps this prefix off the FILEDATA64_BG line, and endsWith allows for
        // a #id# prefix.
        assertTrue(session.sent("FILEDATA64 ").endsWith("FILEDATA64 \"QUJDREVG\""));
        session.sent("FILEDATA_DONE \"f.txt\"");
        Path path = file.toPath().toRealPath();
        // both readers are closed right after their last chunk is queued
        Thread.sleep(200);
        assertFalse(isOpen(path));
    }

    /**
     * On Linux each entry of /proc/self/fd is a link to a file the process holds open, so a link
     * resolving to the real path means the file is still open. Entries that cannot be read are
     * skipped.
     */
    private static boolean isOpen(Path path) {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).equals(path)) return true;
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    @Test
    public void soundsArePlayed() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source gets a duration of 100 ms and no preparation delay, and each created
        // player's shadow is kept in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File sound = new File(EspiroApplication.getInstance().getFileManager().getAppDir(), "s.wav");
        Files.write(sound.toPath(), new byte[] {1});
        start("PLAYSOUND \"/s.wav\"", "MESSAGEBEEP \"01\"");

        session.await(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
        // The first player is in END, the state release() leaves it in, while the beep's player
        // has started.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
