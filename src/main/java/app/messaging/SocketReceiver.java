/*
 * Reads newline-terminated packets from a connected socket on its own thread and turns each line
 * into a packet through the supplied parser. When the connection has a session, each line is first
 * Base64-decoded and AES-decrypted. Each packet is handed to a background task that either answers
 * it with a confirmation or reports a received confirmation, and it is then queued as priority or
 * regular for consumers to poll. stop ends the loop, cancel suppresses the error callback, and
 * closeSocket stops the loop and also closes the socket.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.joda.time.DateTime;

import app.background.Packet;
import app.config.SessionListener;

import pl.teltenor.espiro.kolektor.EspiroApplication;

import app.crypto.AesCipher;

import app.logging.Logger;

import app.tasks.AsyncTask;
import app.tasks.TaskRunner;

public class SocketReceiver<T extends Packet> implements Runnable {
    public interface MessageParser<T> {
        T parse(String message);
    }

    /**
     * Any exception thrown by the listener is logged inside call, so a failing confirmation step
     * never reaches the read loop.
     */
    private class MessageDispatchTask extends AsyncTask<Void> {
        private final SessionListener listener;
        private final T packet;

        public MessageDispatchTask(SessionListener conn, T message) {
            listener = conn;
            packet = message;
        }

        @Override
        public Void call() {
            try {
                if (listener != null) {
                    // A routable packet received while getState() returns 2 is answered through
                    // sendConfirm with its id. Because of the else, such a packet is never also
                    // treated as a confirmation.
                    if (listener.getState() == 2 && packet.isRoutable()) {
                        listener.sendConfirm(packet.getId());
                    }
                    else if (packet.isConfirm()) {
                        listener.onConfirmed(packet.getId());
                    }
                }
            }
            catch (Exception e) {
                Logger.logError("SocketRecvThread", e.toString());
            }

            return null;
        }
    }

    /**
     * stopped ends the read loop, and cancelled only decides whether an exception is reported
     * through onError. Both are volatile because stop and cancel are called from threads other
     * than the one inside run.
     */
    private volatile boolean stopped;
    private volatile boolean cancelled = false;
    private SessionListener connection;
    private Socket socket;
    private final MessageParser<T> parser;
    private Queue<T> receivedQueue;
    private Queue<T> priorityQueue;
    private Context context;
    private final TaskRunner taskRunner;
    private boolean debugLogging;

    public SocketReceiver(SessionListener client, Socket connectedSocket, MessageParser<T> messageParser)
    {
        connection = client;
        socket = connectedSocket;
        parser = messageParser;
        context = EspiroApplication.getInstance().getApplicationContext();
        taskRunner = new TaskRunner();
        debugLogging = false;
        if (EspiroApplication.getInstance().getSettings() != null) {
            debugLogging = EspiroApplication.getInstance().getSettings().isLogCommunication();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            receivedQueue = new ConcurrentLinkedQueue<>();
            priorityQueue = new ConcurrentLinkedQueue<>();
        }
        else {
            receivedQueue = new LinkedList<>();
            priorityQueue = new LinkedList<>();
        }

        stopped = false;
    }

    public void cancel() {
        cancelled = true;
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
            Logger.logException("SocketRecvThread", e.toString(), e);
        }
        finally {
            socket = null;
        }
    }

    /**
     * Lets other code put a packet into the same queues. Unlike the read loop, it sends the
     * new-messages broadcast for priority packets too. The broadcast is sent outside the lock, and
     * only when the add succeeded.
     */
    public boolean enqueueMessage(T message) {
        boolean res = false;
        synchronized (this) {
            res = message.isPriority() ? priorityQueue.add(message) : receivedQueue.add(message);
        }

        if (res) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_NEW_MESSAGES"));
        }

        return res;
    }

    /**
     * Returns null when nothing is queued.
     */
    public T pollReceived() {
        synchronized (this) {
            return receivedQueue.poll();
        }
    }

    public T pollPriority() {
        synchronized (this) {
            return priorityQueue.poll();
        }
    }

    @Override
    public void run()
    {
        // wait until the connection reaches state 2
        while (connection.getState() != 2 && !stopped) {
            try {
                // State is rechecked every 100 ms; an interrupt is only logged and the wait goes
                // on.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                Logger.logException("SocketRecvThread", e.toString(), e);
            }
        }

        try {
            BufferedReader socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"), 128*1024);
            String msg;

            // repeat
            int timeoutCounter = 1000;
            // timeoutCounter counts null reads while the socket still reports connected. It starts
            // at 1000 with a 10 ms sleep per miss, so 1001 empty reads in a row, roughly ten
            // seconds, end the loop with an IOException. Any handled line resets it.
            while (!stopped)
            {
                // wait for incoming message: readLine blocks, and gives null at the end of the stream
                {
                    // message received
                    msg = socketReader.readLine();

                    if (msg == null) {
                        if (socket.isConnected()) {
                            if (timeoutCounter > 0) {
                                timeoutCounter--;
                            }
                            else {
                                throw new IOException("Client disconnected!");
                            }

                            try {
                                Thread.sleep(10);
                            }
                            catch (InterruptedException e) {
                                Logger.logException("SocketRecvThread", e.toString(), e);
                            }
                        }
                        continue;
                    }

                    // Every line refreshes the connection's activity time, even one that later
                    // fails to decrypt or parse.
                    connection.setLastActivityTime(DateTime.now());

                    if (connection.getSession() != null) {
                        try {
                            // If decoding or decryption throws, the error is logged and the line
                            // goes on to the parser unchanged, because msg is only reassigned
                            // after decryption succeeds.
                            byte[] rawData = Base64.decode(msg, Base64.NO_WRAP);
                            msg = new String(AesCipher.decrypt(rawData, connection.getCredentials().getKey()), "UTF-8");
                        }
                        catch (Exception e) {
                            Logger.logError("SocketRecvThread", String.format("Error decrypting message: %s", msg));
                        }
                    }

                    // The possibly decrypted line is logged when communication logging is on and
                    // is then parsed. A null result from the parser throws on isPriority, and the
                    // catch block ends the loop.
                    if (debugLogging)
                        Logger.logDebug("SocketRecvThread", msg);

                    // deserialize to object
                    T message = parser.parse(msg);

                    // preemptive flag
                    boolean priority = message.isPriority();

                    // schedule BG tasks
                    taskRunner.execute(new SocketReceiver.MessageDispatchTask(connection, message));

                    // enqueue
                    if (priority) {
                        // The dispatch task is already scheduled at this point, so a confirmation
                        // can go out before any consumer sees the packet.
                        synchronized (this) {
                            priorityQueue.add(message);
                        }
                    }
                    else {
                        synchronized (this) {
                            receivedQueue.add(message);
                        }
                        // Only regular packets trigger the broadcast here; priority packets wait
                        // until a consumer calls pollPriority.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_NEW_MESSAGES"));
                    }

                    // a handled message restores the budget for empty reads
                    timeoutCounter = 1000;
                }
            }

            // notify server disconnection
            if (!stopped) {
                connection.onError(null);
            }
        }
        catch (Exception e)
        {
            // When closeSocket closes the socket, a blocked readLine throws and control lands
            // here. Call cancel first if onError should not be triggered.
            Logger.logException("SocketRecvThread", e.toString(), e);
            if (!cancelled) {
                connection.onError(e);
            }
        }
        finally {
            // Cleared so the finished runnable keeps no reference to the session listener.
            connection = null;
        }
    }
}
