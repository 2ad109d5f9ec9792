/*
 * Queues AsyncTask work on a single daemon thread named TaskRunner; onPreExecute runs before
 * queueing, so it sees tasks in call order too.
 */
package app.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one after another, in the order given, on one background thread of its own.
 */
public class TaskRunner {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    });

    public <T> void execute(AsyncTask<T> task) {
        task.onPreExecute();
        executor.execute(task::run);
    }
}
