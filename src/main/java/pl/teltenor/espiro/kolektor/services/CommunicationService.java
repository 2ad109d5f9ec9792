/*
 * Keeps one TCP connection to the last selected server and carries commands over it for the rest
 * of the app, as a bound and started Android service. connect tears down the old workers and runs
 * ConnectRunnable on its own thread. That thread opens the socket, starts sender, receiver and
 * command-processor threads, and schedules a check that the session really started. Outgoing
 * commands go to the sender's primary or secondary queue, or are held in pendingQueue while
 * queueing is set during a reconnect, until setHost flushes or drops them. State changes go out as
 * local broadcasts, and onError tears everything down and reports socket errors or logouts.
 */
package pl.teltenor.espiro.kolektor.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import app.config.ServiceConfig;
import app.config.SessionListener;

import app.crypto.AesCipher;

import app.messaging.ConfirmableQueue;
import app.messaging.DualQueue;
import app.messaging.SocketReceiver;
import app.messaging.SocketSender;

import pl.teltenor.espiro.kolektor.EspiroApplication;

import app.background.Command;
import app.background.CommandProcessor;
import app.background.CommandType;
import app.background.ServerSettings;

import app.tasks.AsyncTask;
import app.tasks.TaskRunner;

import app.util.ArrayUtils;

public class CommunicationService extends Service implements SessionListener {
    private static final String TAG = "CommunicationService";
    /**
     * Shared by every receiver built in startThreads; each received text message becomes a Command
     * through its String constructor.
     */
    private static final SocketReceiver.MessageParser<Command> messageParser
            = new SocketReceiver.MessageParser<Command>() {
        @Override
        public Command parse(String source) {
            return new Command(source);
        }
    };

    private final IBinder binder = new LocalBinder();
    /**
     * Written only through setConnectionState, which also broadcasts it. In the shown code 1 is
     * set when an attempt begins, 2 once the socket has connected, and 0 on teardown.
     */
    private volatile int state = 0;
    /**
     * connect clears this so that tearing down the old link for a reconnect sends no logout
     * broadcast. ConnectRunnable sets it again once the new socket and threads are up.
     */
    private Boolean logoutOnDrop = true;
    /**
     * Generated on the first connection attempt and kept across reconnects, while session is
     * cleared on every attempt.
     */
    private AesCipher.Credentials credentials = null;
    private DateTime lastSendTime = DateTime.now();
    private DateTime lastActivityTime = DateTime.now();
    private ServiceConfig config = new ServiceConfig();
    /**
     * onError sets 2 when it reports a throwable and 1 when it reports a logout; resetErrorCode
     * puts it back to 0 at each connect.
     */
    private int errorCode = 0;
    private String host;
    private AesCipher.Key session;
    private Socket socket;
    private SocketReceiver<Command> receiver;
    private SocketSender<Command> sender;
    private CommandProcessor commandProcessor;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Both confirmable queues outlive connections: each new SocketSender gets the same two
     * instances, so unconfirmed commands survive a reconnect.
     */
    private ConfirmableQueue<Command> primaryQueue = new ConfirmableQueue<>();
    private ConfirmableQueue<Command> secondaryQueue = new ConfirmableQueue<>();
    private DualQueue<Command> pendingQueue = new DualQueue<>();
    /**
     * Set by reconnect and cleared by setHost or a failed attempt. While true, non-auth commands
     * go to pendingQueue instead of the sender.
     */
    private boolean queueing = false;
    /**
     * Volatile because SessionStartCheckTask reads it from its background thread.
     */
    private volatile boolean sessionStarted = false;
    private SessionStartCheckTask sessionStartCheck;
    private CommandType lastSentType;
    private final TaskRunner taskRunner = new TaskRunner();

    public DateTime getLastActivityTime() {
        synchronized (this) {
            return lastActivityTime;
        }
    }

    private String getServerHost() {
        // The last colon-separated part counts as the port and is dropped when there are more than
        // two parts. For example, "fe80::1:4484" splits into fe80, "", 1 and 4484, and the first
        // three rejoin as "fe80::1". With no server selected this returns null.
        ServerSettings settings = EspiroApplication.getInstance().getSettings().getLastSelectedServer();
        if (settings != null) {
            String[] hp = settings.getHost().split(":");
            if (hp.length > 2) {
                // String.join needs API 26, so older versions build the same joined string by
                // hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return String.join(":", ArrayUtils.copyOf(hp, hp.length - 1));
                } else {
                    StringBuilder r = new StringBuilder(hp[0]);
                    for (int i = 1; i < hp.length - 1; i++) {
                        r.append(":").append(hp[i]);
                    }
                    return r.toString();
                }
            }
            return hp[0];
        }
        return null;
    }

    private int getServerPort() {
        // With at least two colon-separated parts the last one is parsed, so "host:5000" gives
        // 5000. No server, no colon or a non-numeric port falls back to 4484; a parse failure is
        // only logged.
        try {
            ServerSettings settings = EspiroApplication.getInstance().getSettings().getLastSelectedServer();
            if (settings != null) {
                String[] hp = settings.getHost().split(":");
                if (hp.length > 1) {
                    return Integer.parseInt(hp[hp.length - 1]);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return 4484;
    }

    /**
     * While reconnect on inactivity is enabled and the idle time exceeds the timeout, this
     * reconnects instead of refreshing the activity time. Otherwise every send counts as activity.
     */
    private void checkTimeout() {
        DateTime now = DateTime.now();
        if (getConfig().isReconnectOnInactivity()) {
            // secondsBetween counts whole seconds, so with a 30-second timeout an idle time of
            // 30.9 s does not yet reconnect.
            if (Seconds.secondsBetween(getLastActivityTime(), now).getSeconds()
                    > config.getTimeoutSeconds()) {
                reconnect();
            } else {
                setLastActivityTime(now);
            }
        } else {
            setLastActivityTime(now);
        }
    }

    /**
     * Synchronized so that the state write and its broadcast happen together, in call order.
     */
    private synchronized void setConnectionState(int connectionState) {
        state = connectionState;
        Intent i = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_CONNECTION_STATUS");
        i.putExtra("pl.teltenor.espiro.kolektor.KEY_DATA", connectionState);
        LocalBroadcastManager.getInstance(EspiroApplication.getInstance().getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Both workers are cancelled before either socket is closed. receiver is not nulled, so
     * getReceivedMessage and enqueueReceived keep using the old receiver until startThreads
     * replaces it.
     */
    private synchronized void releaseResources() {
        if (primaryQueue != null) {
            primaryQueue.clearTimestamps();
        }
        if (secondaryQueue != null) {
            secondaryQueue.clearTimestamps();
        }
        // The processor and sender are nulled, so until startThreads runs again sendMessage either
        // holds commands or returns false.
        if (commandProcessor != null) {
            commandProcessor.stop();
            commandProcessor = null;
        }
        if (sender != null) {
            sender.cancel();
        }
        if (receiver != null) {
            receiver.cancel();
        }
        if (sender != null) {
            sender.closeSocket();
            sender = null;
        }
        if (receiver != null) {
            receiver.closeSocket();
        }
    }

    public void resumeSending() {
        if (sender != null) {
            sender.allowBackgroundStep();
        }
    }

    public String getCurrentHost() {
        return this.host;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public boolean isQueueing() {
        return queueing;
    }

    public boolean isSessionStarted() {
        return sessionStarted;
    }


    /**
     * queueing is set before connect so commands sent during the reconnect are held in
     * pendingQueue rather than lost with the old sender.
     */
    public void reconnect() {
        queueing = true;
        connect();
    }

    /**
     * Reads from whichever receiver was created last; null only if no connection was ever started.
     */
    public Command getReceivedMessage() {
        return (receiver == null)
                ? null
                : receiver.pollReceived();
    }

    public synchronized void connect() {
        // sessionStarted is cleared so a new SessionStartCheckTask treats the coming session as
        // not yet started until setHost runs.
        logoutOnDrop = false;
        sessionStarted = false;
        resetErrorCode();
        releaseResources();

        try {
            // The pause runs while holding the service lock, so sends and other synchronized calls
            // wait up to 500 ms; an interruption is only logged.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString(), e);
        }
        setConnectionState(1);
        new Thread(new ConnectRunnable(this), "ClientConnector").start();
    }

    public void updateQueueSettings() {
        // Both queues follow the config's confirm flag; setHost calls this on every session start.
        secondaryQueue.setEnabled(this.getConfig().isCommConfirmEnabled());
        primaryQueue.setEnabled(this.getConfig().isCommConfirmEnabled());
    }

    /**
     * Discards held and unconfirmed commands and resets the config, but leaves the socket and
     * worker threads alone.
     */
    public void resetQueues() {
        pendingQueue.clearQueues();
        sessionStarted = false;
        queueing = false;
        primaryQueue.clearAll();
        secondaryQueue.clearAll();
        config.reset();
    }

    public void resetErrorCode() {
        errorCode = 0;
    }

    public synchronized boolean sendMessage(Command command) {
        // checkTimeout may call reconnect first, which sets queueing, so this same command then
        // goes to pendingQueue. Auth commands skip the hold even while queueing; without a sender
        // the result is false.
        checkTimeout();
        if (queueing && !command.isAuthCommand()) {
            return pendingQueue.offerPrimary(command);
        } else if (sender != null) {
            return sender.enqueuePrimary(command);
        }
        return false;
    }

    public synchronized boolean sendCommand(CommandType commandType, Object... params) {
        return sendMessage(new Command(commandType, params));
    }

    public synchronized boolean sendBackgroundMessage(Command command) {
        // Same routing as sendMessage, but into the secondary queues.
        checkTimeout();
        if (queueing && !command.isAuthCommand()) {
            return pendingQueue.offerSecondary(command);
        } else if (sender != null) {
            return sender.enqueueSecondary(command);
        } else {
            return false;
        }
    }

    @Override
    public void sendConfirm(long commandId) {
        // Confirmations go through sendMessage, so they follow the same timeout and hold rules.
        sendMessage(new Command(commandId));
    }

    /**
     * Puts a command into the receiver's incoming queue as if it had arrived from the socket;
     * returns false when there is no receiver.
     */
    public synchronized boolean enqueueReceived(Command command) {
        if (receiver != null) {
            return receiver.enqueueMessage(command);
        }
        return false;
    }

    @Override
    public void setLastActivityTime(DateTime dateTime) {
        synchronized (this) {
            this.lastActivityTime = dateTime;
        }
    }

    public synchronized boolean sendUnlessRepeated(Command command) {
        checkTimeout();
        // A repeat of the same command type within one second is treated as already sent.
        if (lastSentType == command.getType() &&
                (DateTime.now().minusMillis(1000).isBefore(lastSendTime))) {
            // For example, two commands of one type at 0 s and 0.4 s: the second returns true
            // without being queued. A third at 1.2 s is sent and restarts the window.
            return true;
        }

        lastSentType = command.getType();
        // The time and type are recorded before enqueueing, so a failed enqueue still suppresses
        // repeats for a second. Held commands go to the secondary pending queue, while direct
        // sends go to primary.
        lastSendTime = DateTime.now();
        if (queueing && !command.isAuthCommand()) {
            return pendingQueue.offerSecondary(command);
        } else {
            return sender != null
                    && sender.enqueuePrimary(command);
        }
    }

    @Override
    public AesCipher.Key getSession() {
        return this.session;
    }

    public void setSession(AesCipher.Key session) {
        this.session = session;
    }

    @Override
    public AesCipher.Credentials getCredentials() {
        return credentials;
    }

    /**
     * When queueing, the same host means the connection was re-established: commands held in
     * pendingQueue are flushed to the sender and unconfirmed ones are requeued. A different host
     * drops held and unconfirmed commands instead and ends queueing; so does the first host, when
     * no host was set before.
     */
    public void setHost(String host) {
        // Set first so a running SessionStartCheckTask no longer reconnects.
        sessionStarted = true;
        if (queueing && host.equals(this.host)) {
            updateQueueSettings();
            if (sender != null) {
                // Drained both before and after queueing is cleared, so a command offered between
                // the two steps still reaches the sender before unconfirmed ones are requeued.
                // With no sender nothing is flushed and queueing stays set.
                pendingQueue.drain(sender);
                queueing = false;
                pendingQueue.drain(sender);
                primaryQueue.requeueUnconfirmed();
                secondaryQueue.requeueUnconfirmed();
            }
        } else {
            updateQueueSettings();
            primaryQueue.clearUnconfirmed();
            secondaryQueue.clearUnconfirmed();
            pendingQueue.clearQueues();
            queueing = false;
        }
        this.host = host;
    }

    @Override
    public void onError(Throwable t) {
        // oldState is read before the lock and later decides what to report. Only the first call
        // after the state leaves 0 gets past the check below, so teardown runs once per
        // connection.
        int oldState = getState();
        synchronized (this) {
            if (getState() == 0) {
                return;
            }
            setConnectionState(0);
        }

        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
        releaseResources();

        Intent intent = null;
        // Nothing is reported when the previous state was 0 or 3. For example, after connect
        // cleared logoutOnDrop, a drop with no throwable sends nothing and leaves errorCode at 0.
        if (oldState != 0
                && oldState != 3) {
            if (t != null) {
                errorCode = 2;
                intent = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_SOCKET_ERROR");
                intent.putExtra("pl.teltenor.espiro.kolektor.KEY_ERROR", t.toString());
            } else if (logoutOnDrop) {
                errorCode = 1;
                intent = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT");
                intent.putExtra("pl.teltenor.espiro.kolektor.KEY_LOGOUT", true);
            }
        }

        if (intent != null) {
            LocalBroadcastManager.getInstance(EspiroApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
        }

        // The socket is closed last and nulled even if close throws.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            socket = null;
        }
    }

    /**
     * Drops unconfirmed commands in both queues up to the given id.
     */
    @Override
    public void onConfirmed(long commandId) {
        primaryQueue.removeUpTo(commandId);
        secondaryQueue.removeUpTo(commandId);
    }

    @Override
    public ServiceConfig getConfig() {
        return config;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The check is cancelled so it cannot reconnect after destruction. onError(null) then
        // tears down without a socket-error broadcast.
        if (sessionStartCheck != null) {
            sessionStartCheck.cancel();
        }
        onError(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only an idle service starts connecting; repeated start requests while connecting or
        // connected do nothing. START_STICKY asks the system to restart the service if it is
        // killed.
        if (getState() == 0) {
            setConnectionState(1);
            pendingQueue.clearQueues();
            queueing = false;
            connect();
        }
        return START_STICKY;
    }

    class ConnectRunnable implements Runnable {
        private final CommunicationService service;
        /**
         * Read once when the runnable is built, which is at each connect call.
         */
        private final int timeoutMs = EspiroApplication.getInstance().getSettings().getConnectTimeout();

        public ConnectRunnable(CommunicationService service) {
            this.service = service;
        }

        private void configureSocket() throws SocketException {
            // Works on the outer socket field, which run assigns just before calling this.
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
        }

        private void startThreads(Socket socket) {
            // The processor is built after the receiver because it is given this receiver. All
            // three run on their own threads over the same socket.
            sender = new SocketSender<>(CommunicationService.this, primaryQueue, secondaryQueue, socket);
            receiver = new SocketReceiver<>(CommunicationService.this, socket, messageParser);
            commandProcessor = new CommandProcessor(service, receiver);
            new Thread(sender, "SocketSendThread").start();
            new Thread(receiver, "SocketRecvThread").start();
            new Thread(commandProcessor, "BgCommandProcessor").start();
        }

        @Override
        public void run() {
            try {
                // A session check left over from an earlier attempt is cancelled so it cannot fire
                // against this one.
                releaseResources();
                if (sessionStartCheck != null) {
                    sessionStartCheck.cancel();
                    sessionStartCheck = null;
                }
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.toString());
                }
                if (wakeLock != null) {
                    // Any previous wake lock is released before a new one may be made; failures
                    // are only logged.
                    try {
                        wakeLock.release();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }

                PowerManager pm = (PowerManager) getApplicationContext()
                        .getSystemService(POWER_SERVICE);
                if (EspiroApplication.getInstance().getSettings().isPreventSleep()) {
                    // Only when the prevent-sleep setting is on, a screen-dim wake lock keeps the
                    // screen on, dimmed, while connected.
                    wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                            "Espiro:CommunicationService");
                    if (wakeLock != null) {
                        try {
                            wakeLock.acquire();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }

                if (credentials == null) {
                    credentials = AesCipher.generateCredentials();
                }
                // Cleared so getSession returns null until setSession stores the new key.
                session = null;
                String host = getServerHost();
                int port = getServerPort();
                Log.i(TAG, "Connecting to: " + host + ":" + port);
                // Refreshed so checkTimeout does not count idle time from before this attempt and
                // reconnect at once.
                CommunicationService.this.setLastActivityTime(DateTime.now());
                socket = new Socket();
                // Blocks for up to timeoutMs. An address that cannot be resolved throws
                // UnknownHostException, which is handled below.
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                configureSocket();
                setConnectionState(2);
                startThreads(socket);
                // Only from here on does a drop with no throwable report a logout.
                logoutOnDrop = true;
                if (sessionStartCheck != null) {
                    sessionStartCheck.cancel();
                    sessionStartCheck = null;
                }
                sessionStartCheck = new SessionStartCheckTask();
                taskRunner.execute(sessionStartCheck);
            } catch (UnknownHostException e) {
                // The host error is broadcast here. Because connect cleared logoutOnDrop,
                // onError(null) then sends no further broadcast.
                Log.e(TAG, e.toString(), e);
                Intent intent = new Intent("pl.teltenor.espiro.kolektor.BROADCAST_HOST_ERROR");
                intent.putExtra("pl.teltenor.espiro.kolektor.KEY_ERROR", e.toString());
                LocalBroadcastManager.getInstance(EspiroApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
                pendingQueue.clearQueues();
                queueing = false;
                onError(null);
            } catch (IOException | AesCipher.CryptoException e) {
                // Held commands are dropped and queueing ends. Because the state is 1, onError
                // reports a socket error and sets errorCode to 2.
                Log.e(TAG, e.toString(), e);
                pendingQueue.clearQueues();
                queueing = false;
                onError(e);
            } catch (Throwable e) {
                // Any other failure is handled the same way as an I/O failure.
                Log.e(TAG, e.toString(), e);
                pendingQueue.clearQueues();
                queueing = false;
                onError(e);
            }
        }
    }

    /**
     * Waits one connection timeout. If setHost has not marked the session as started by then
     * and the task was not cancelled, it reconnects, but only when reconnect is enabled.
     */
    private class SessionStartCheckTask extends AsyncTask<Boolean> {

        @Override
        public Boolean call() {
            try {
                // Waits one connection timeout read at call time; an interruption just ends the
                // wait early.
                Thread.sleep(EspiroApplication.getInstance().getSettings().getConnectTimeout());
            } catch (Exception ignored) {
            }
            return !isCancelled() && !isSessionStarted();
        }

        @Override
        public void onPostExecute(Boolean state) {
            // Checked again on completion because setHost or cancel may have run since call
            // returned. The reconnect flag is read from the service the application holds.
            if (state && !isCancelled()
                    && !isSessionStarted()
                    && EspiroApplication.getInstance().getCommunicationService().getConfig().isReconnectEnabled()) {
                reconnect();
            }
        }
    }

    /**
     * Returned from onBind, so a client that binds can get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public CommunicationService getService() {
            return CommunicationService.this;
        }
    }

    static {
        new AesCipher.Key(-1566438683L, 257L);
    }
}
