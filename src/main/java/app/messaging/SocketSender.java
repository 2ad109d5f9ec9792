/*
 * Writes packets to a connected socket on its own thread, taking them from two ConfirmableQueue
 * instances. The primary queue is always served first, and the secondary queue gives at most one
 * packet per background step. Packets that arrive by local broadcast are added to the primary
 * queue. Each packet is serialized, encrypted with the session unless flagged, sent as one
 * CRLF-terminated line and stamped with its send time. When confirmation checking is on, an
 * overdue confirmation ends the loop through onError. stop ends the loop, cancel suppresses
 * onError, and closeSocket also closes the socket.
 */
package app.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.TimeoutException;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

import app.background.Flagged;
import app.background.Packet;
import app.config.SessionListener;

import pl.teltenor.espiro.kolektor.EspiroApplication;

import app.crypto.AesCipher;

import app.logging.Logger;

public class SocketSender<T extends Serializable & Flagged & Packet> implements Runnable {
    private boolean confirmEnabled = false;
    private int confirmTimeout = 5;
    private volatile boolean stopped;
    /**
     * Gate for the secondary queue. It is cleared after each secondary packet and set again by
     * allowBackgroundStep or after 200 idle passes.
     */
    private boolean backgroundReady = true;
    private int idleCount = 0;
    private boolean cancelled = false;
    private SessionListener connection;
    private Socket socket;
    private boolean debugLogging;
    private ConfirmableQueue<T> primaryQueue;
    private ConfirmableQueue<T> secondaryQueue;
    /**
     * Receives packets only while run executes: it is registered at the start of run and
     * unregistered in its finally block.
     */
    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && "pl.teltenor.espiro.kolektor.BROADCAST_SEND_MESSAGES".equals(intent.getAction())) {
                if (intent.hasExtra("pl.teltenor.espiro.kolektor.KEY_DATA")) {
                    T msg = (T)intent.getSerializableExtra("pl.teltenor.espiro.kolektor.KEY_DATA");
                    enqueuePrimary(msg);
                }
            }
        }
    };

    public void cancel() {
        cancelled = true;
    }

    public void allowBackgroundStep() {
        backgroundReady = true;
    }

    public SocketSender(SessionListener client, ConfirmableQueue<T> priorityPackets, ConfirmableQueue<T> newPackets, Socket connectedSocket)
    {
        confirmTimeout = client.getConfig().getConfirmTimeoutSeconds();
        confirmEnabled = client.getConfig().isReconnectOnNoConfirm();
        // A non-positive configured timeout falls back to 5 seconds.
        if (confirmTimeout <= 0) confirmTimeout = 5;

        debugLogging = false;
        if (EspiroApplication.getInstance().getSettings() != null) {
            debugLogging = EspiroApplication.getInstance().getSettings().isLogCommunication();
        }

        connection = client;
        socket = connectedSocket;
        primaryQueue = priorityPackets;
        secondaryQueue = newPackets;
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public void closeSocket() {
        stop();

        try {
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e)
        {
            Logger.logException("SocketSendThread", e.toString(), e);
        }
        finally {
            socket = null;
        }
    }

    /**
     * Returns false when the queue refuses the packet; DualQueue.drain relies on this to keep
     * refused packets.
     */
    public boolean enqueuePrimary(T message) {
        synchronized (this) {
            return primaryQueue != null && primaryQueue.enqueue(message);
        }
    }

    public boolean enqueueSecondary(T message) {
        synchronized (this) {
            return secondaryQueue != null && secondaryQueue.enqueue(message);
        }
    }

    @Override
    public void run()
    {
        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(EspiroApplication.getInstance());
        instance.registerReceiver(sendReceiver, new IntentFilter("pl.teltenor.espiro.kolektor.BROADCAST_SEND_MESSAGES"));

        // wait until the connection reaches state 2
        while (connection.getState() != 2 && !stopped) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Logger.logException("SocketSendThread", e.toString(), e);
            }
        }

        try {
            boolean reset;
            PrintWriter socketWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);

            // repeat
            while (!stopped)
            {
                reset = false;
                T msg;
                // Holding the lock makes the choice between primary and secondary atomic with
                // respect to enqueuePrimary and enqueueSecondary.
                synchronized (this) {
                    msg = primaryQueue.pollNext();

                    if (backgroundReady && msg == null) {
                        msg = secondaryQueue.pollNext();
                        if (msg != null) {
                            backgroundReady = false;
                            // Records that a secondary packet was taken, so the loop sleeps 100 ms
                            // after sending it.
                            reset = true;
                        }
                    }
                }

                if (msg == null)
                {
                    idleCount++;
                    Thread.sleep(50);

                    // At 50 ms per idle pass, 201 passes without sending (about ten seconds)
                    // reopen the secondary gate even without allowBackgroundStep.
                    if (idleCount > 200) {
                        backgroundReady = true;
                        idleCount = 0;
                    }

                    // PrintWriter hides write errors, so checkError is the only sign that the
                    // stream failed. A failure counts as a disconnect only while the socket still
                    // reports connected.
                    if (socketWriter.checkError()) {
                        if (socket.isConnected()) {
                            throw new IOException("Client disconnected!");
                        }
                    }

                    // Checked on every tenth idle pass, about every half second. The secondary
                    // queue is checked only when the primary queue has no stamped packet. With a 5
                    // second timeout, a packet stamped 6 seconds ago gives a span of 6, which is
                    // more than 5, so the loop aborts.
                    if (confirmEnabled && idleCount % 10 == 0) {
                        DateTime time = primaryQueue.getEarliestTimestamp();
                        if (time == null) {
                            time = secondaryQueue.getEarliestTimestamp();
                        }

                        if (time != null) {
                            Seconds span = Seconds.secondsBetween(time, DateTime.now());
                            if (span.getSeconds() > confirmTimeout) {
                                // Stamps are cleared so the same overdue packets do not trip the
                                // timeout again until they are resent and restamped.
                                primaryQueue.clearTimestamps();
                                secondaryQueue.clearTimestamps();
                                throw new TimeoutException("Message not confirmed within timeout time!");
                            }
                        }
                    }
                }
                else
                {
                    // The primary queue's enabled flag is passed to serialize for packets from
                    // both queues.
                    String serialized = msg.serialize(primaryQueue.isEnabled());

                    if (debugLogging)
                        Logger.logDebug("SocketSendThread", serialized);

                    // send through socket
                    idleCount = 0;
                    // Flagged packets, and every packet sent before a session exists, go out as
                    // plain text.
                    if (connection.getSession() != null && !msg.isFlagged())
                    {
                        byte[] encr = AesCipher.encrypt(serialized.getBytes("UTF-8"), connection.getSession());
                        String res = Base64.encodeToString(encr, Base64.NO_WRAP);
                        socketWriter.print(res + "\r\n");
                    }
                    else {
                        socketWriter.print(serialized + "\r\n");
                    }
                    socketWriter.flush();

                    // Stamped after the flush, so the confirmation clock starts once the line has
                    // been written.
                    msg.setTimestamp(DateTime.now());
                }

                if (socketWriter.checkError()) {
                    if (socket.isConnected()) {
                        throw new IOException("Client disconnected!");
                    }
                }

                if (reset) {
                    Thread.sleep(100);
                }
            }

            // notify server disconnection
            if (!stopped) {
                connection.onError(null);
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable means the TimeoutException, write failures and interrupts of the
            // sleeps all end the thread through onError, unless cancel was called.
            Logger.logException("SocketSendThread", e.toString(), e);
            if (!cancelled) {
                connection.onError(e);
            }
        }
        finally {
            // Pairs with the registration at the start of run, so the receiver stays active only
            // as long as the thread.
            instance.unregisterReceiver(sendReceiver);
            connection = null;
        }
    }
}
