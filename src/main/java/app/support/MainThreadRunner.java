/*
 * Runs a task on the Android main thread in one of three ways: directly when already on it, posted
 * without waiting, or posted while the caller blocks until the task finishes. The blocking path
 * shares an AtomicBoolean and uses the Handler as the monitor. runAndSignal sets the flag and
 * notifies under that monitor, and invoke waits in a loop until it sees the flag set.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import app.logging.Logger;

public class MainThreadRunner {

    public static void invokeAndWait(Task task) {
        invoke(task, false);
    }

    public static void invoke(Task task, boolean async) {
        Looper looper = Looper.myLooper();
        // Running inline matters for the blocking case: posting and then waiting from the main
        // thread would block the very thread that has to run the task.
        if (looper == Looper.getMainLooper()) {
            task.run();

        } else if (async) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> runTask(task));
        } else {
            final AtomicBoolean wasTaskCompleted = new AtomicBoolean(false);
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> runAndSignal(task, wasTaskCompleted, handler));

            synchronized (handler) {
                // The loop covers spurious wakeups and the case where the task finished before
                // wait was reached. The flag is read under the same lock the signaller holds, so
                // no notification is missed.
                while (!wasTaskCompleted.get()) {
                    try {
                        handler.wait();
                    } catch (InterruptedException ex) {
                        // An interrupt is logged and the wait resumes, so the caller keeps
                        // blocking until the task completes and the interrupted status is not
                        // kept.
                        Logger.error("MainLooperInvoker", ex.toString(), ex);
                    }
                }
            }
        }
    }

    private static void runTask(Task task) {
        task.run();
    }

    private static void runAndSignal(Task task, AtomicBoolean wasTaskCompleted, Object lock) {
        // The finally block signals even when the task throws, so the blocked caller is released;
        // the exception itself propagates on the main thread.
        try {
            task.run();
        } finally {
            // wakes the thread waiting in invoke()
            synchronized (lock) {
                wasTaskCompleted.set(true);
                lock.notifyAll();
            }
        }
    }

    public interface Task {
        void run();
    }
}
