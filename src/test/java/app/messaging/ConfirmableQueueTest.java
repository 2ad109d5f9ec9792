/*
 * Unit tests of ConfirmableQueue's resend rules: polled commands stay held until a confirmation id
 * removes them, and requeueUnconfirmed puts the held ones back ahead of commands not yet polled.
 * Commands of the PING type and the one built from a long are polled like the others but are not
 * held.
 */
package app.messaging;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.background.Command;
import app.background.CommandType;

public class ConfirmableQueueTest {

    @Test
    public void confirmationDropsUpToItsIdAndTheRestIsSentAgainOldestFirst() {
        ConfirmableQueue<Command> queue = new ConfirmableQueue<>();
        Command first = new Command(CommandType.LCLICK, 1);
        Command second = new Command(CommandType.LCLICK, 2);
        Command third = new Command(CommandType.LCLICK, 3);
        Command waiting = new Command(CommandType.LCLICK, 4);
        queue.enqueue(first);
        queue.enqueue(second);
        queue.enqueue(third);
        queue.pollNext();
        queue.pollNext();
        queue.pollNext();
        queue.enqueue(waiting);

        // Confirming first's id drops first only; second and third remain held, and
        // requeueUnconfirmed places them before waiting, which was never polled.
        queue.removeUpTo(first.getId());
        queue.requeueUnconfirmed();

        assertSame(second, queue.pollNext());
        assertSame(third, queue.pollNext());
        assertSame(waiting, queue.pollNext());
        assertNull(queue.pollNext());
    }

    @Test
    public void sessionCommandsAreNotKeptForConfirmation() {
        ConfirmableQueue<Command> queue = new ConfirmableQueue<>();
        queue.enqueue(new Command(CommandType.PING));
        queue.enqueue(new Command(42L));
        queue.pollNext();
        queue.pollNext();

        // Nothing was held, so there is nothing to put back and the queue is empty.
        queue.requeueUnconfirmed();

        assertNull(queue.pollNext());
    }
}
