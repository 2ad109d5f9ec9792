/*
 * Template for one unit of background work: TaskRunner calls onPreExecute, then run on its own
 * thread, and run hands call's result back to the main thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Work for a TaskRunner: onPreExecute runs on the caller's thread, call() on the runner's
 * background thread, onProgressUpdate and onPostExecute on the main thread.
 */
public abstract class AsyncTask<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only a flag: nothing here stops call(), which has to poll isCancelled itself, and run posts
     * onPostExecute even after cancel.
     */
    private volatile boolean cancelled = false;

    public abstract T call();

    public void onPreExecute() {
    }

    public void onPostExecute(T result) {
    }

    protected void onProgressUpdate(Integer progress) {
    }

    protected void publishProgress(Integer progress) {
        mainHandler.post(() -> onProgressUpdate(progress));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    void run() {
        final T result = call();
        mainHandler.post(() -> onPostExecute(result));
    }
}
