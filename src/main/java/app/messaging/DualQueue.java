/*
 * Buffers packets in two deques, primary and secondary, until a SocketSender can take them; drain
 * then hands them over, secondary first and primary second. On API 21 and above the deques are
 * concurrent, while older devices get plain linked lists, with offers guarded by the instance
 * lock.
 */
package app.messaging;

import android.os.Build;

import java.io.Serializable;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedDeque;

import app.background.Flagged;
import app.background.Packet;

public class DualQueue<T extends Serializable & Flagged & Packet> {
    private Deque<T> primaryQueue;
    private Deque<T> secondaryQueue;

    public DualQueue() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            primaryQueue = new ConcurrentLinkedDeque<>();
            secondaryQueue = new ConcurrentLinkedDeque<>();
        }
        else {
            primaryQueue = new LinkedList<>();
            secondaryQueue = new LinkedList<>();
        }
    }

    public boolean offerPrimary(T message) {
        synchronized (this) {
            return primaryQueue != null && primaryQueue.add(message);
        }
    }

    public boolean offerSecondary(T message) {
        synchronized (this) {
            return secondaryQueue != null && secondaryQueue.add(message);
        }
    }

    public void clearQueues() {
        secondaryQueue.clear();
        primaryQueue.clear();
    }

    /**
     * Returns false for a null sender, or as soon as the sender refuses a packet. The refused
     * packet is pushed back to the front of its deque, so order is kept and a later drain resumes
     * from it. True means both deques were emptied.
     */
    public boolean drain(SocketSender<T> sender) {
        if (sender == null) return false;

        while (!secondaryQueue.isEmpty()) {
            T msg = secondaryQueue.poll();
            if (msg != null) {
                if (!sender.enqueueSecondary(msg)) {
                    secondaryQueue.addFirst(msg);
                    return false;
                }
            }
        }

        while (!primaryQueue.isEmpty()) {
            T msg = primaryQueue.poll();
            if (msg != null) {
                if (!sender.enqueuePrimary(msg)) {
                    primaryQueue.addFirst(msg);
                    return false;
                }
            }
        }

        return true;
    }
}
