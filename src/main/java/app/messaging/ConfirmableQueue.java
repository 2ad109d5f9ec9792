/*
 * Holds outgoing packets for a sender in two stages: pending is a FIFO of packets not yet taken,
 * and unconfirmed maps packet id to each routable packet already handed out by pollNext.
 * removeUpTo drops confirmed entries by id, send times stamped on packets let getEarliestTimestamp
 * expose overdue confirmations, and requeueUnconfirmed moves unanswered packets back to the head
 * of pending. Every method that touches the two collections holds the instance lock.
 */
package app.messaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import app.background.Flagged;
import app.background.Packet;

import app.util.ArrayUtils;

public class ConfirmableQueue<T extends Serializable & Flagged & Packet> {
    private LinkedList<T> pending = new LinkedList<>();
    private Map<Long, T> unconfirmed = new HashMap<>();

    /**
     * Not read inside this class; SocketSender passes the primary queue's flag to serialize.
     */
    private boolean enabled = false;

    public void clearAll() {
        synchronized (this) {
            pending.clear();
            unconfirmed.clear();
        }
    }

    public void clearTimestamps() {
        synchronized (this) {
            if (!unconfirmed.isEmpty()) {
                for (T msg : unconfirmed.values()) {
                    msg.setTimestamp(null);
                }
            }
        }
    }

    public void removeUpTo(long id) {
        synchronized (this) {
            // Ids are collected first and removed afterwards, so the key set is not changed while
            // it is being walked. With unconfirmed ids 3, 5 and 8, removeUpTo(5) drops 3 and 5 and
            // keeps 8.
            ArrayList<Long> ids = ArrayUtils.filter(unconfirmed.keySet(), key -> key <= id);
            if (ids != null && ids.size() > 0) {
                for (long key : ids) {
                    unconfirmed.remove(key);
                }
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public DateTime getEarliestTimestamp() {
        synchronized (this) {
            if (!unconfirmed.isEmpty()) {
                // Packets whose stamp was cleared by clearTimestamps are skipped, so an empty map
                // or all-null stamps yield null.
                ArrayList<T> msgs = ArrayUtils.filter(unconfirmed.values(), x -> x.getTimestamp() != null);
                T res = ArrayUtils.first(ArrayUtils.sortBy(msgs, T::getTimestamp));
                if (res != null) return res.getTimestamp();
            }
            return null;
        }
    }

    public T pollNext() {
        synchronized (this) {
            T res = pending.poll();
            // Only routable packets wait for a confirmation; others are handed out and forgotten.
            // A later packet with the same id replaces the earlier one in the map.
            if (res != null && res.isRoutable()) {
                unconfirmed.put(res.getId(), res);
            }
            return res;
        }
    }

    public boolean enqueue(T message) {
        synchronized (this) {
            return pending != null && pending.add(message);
        }
    }

    public void clearUnconfirmed() {
        synchronized (this) {
            unconfirmed.clear();
        }
    }

    public void requeueUnconfirmed() {
        synchronized (this) {
            if (!unconfirmed.isEmpty()) {
                List<Long> keys = ArrayUtils.toList(unconfirmed.keySet());
                // newest first, so that addFirst leaves the oldest at the head
                Collections.sort(keys, Collections.reverseOrder());

                // For ids 3, 5 and 7 the adds go 7, then 5, then 3, leaving pending as 3, 5, 7
                // followed by whatever was already queued.
                for (long msgId : keys) {
                    pending.addFirst(unconfirmed.get(msgId));
                }

                unconfirmed.clear();
            }
        }
    }
}
