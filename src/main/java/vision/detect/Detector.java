/*
 * Runs detection on frames and hands each result batch to one registered processor. Subclasses
 * supply detect and isRunning. processFrame wraps their output in Detections and delivers it while
 * holding processorLock. setProcessor and clearProcessor take the same lock, so the processor
 * cannot be replaced or released during a delivery. setProcessor must be called before
 * processFrame.
 */
package vision.detect;

import android.util.SparseArray;

import androidx.annotation.RecentlyNonNull;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

public abstract class Detector<T> {
    private final Object processorLock = new Object();
    @Nullable
    @GuardedBy("processorLock")
    private Processor<T> processor;

    public Detector() {
    }

    @RecentlyNonNull
    public abstract SparseArray<T> detect(@RecentlyNonNull Frame frame);

    public abstract boolean isRunning();

    public void processFrame(@RecentlyNonNull Frame frame) {
        // The frame's metadata is copied and prepared before detect runs.
        Frame.Metadata metadata = new Frame.Metadata(frame.getMetadata());
        metadata.prepare();
        SparseArray<T> detections = this.detect(frame);
        boolean running = this.isRunning();
        Detections detectionResults = new Detections(detections, metadata, running);
        synchronized(this.processorLock) {
            // This check comes after detect, so without a processor a full detection still runs
            // before the exception is thrown.
            if (this.processor != null) {
                this.processor.onDetections(detectionResults);
            } else {
                throw new IllegalStateException("Detector processor must first be set with setProcessor in order to receive detection results.");
            }
        }
    }

    /**
     * A second call does nothing, because the processor is already null.
     */
    public void clearProcessor() {
        synchronized(this.processorLock) {
            if (this.processor != null) {
                this.processor.release();
                this.processor = null;
            }

        }
    }

    /**
     * Releases the processor already set, if any, before storing the new one, so each replaced
     * processor gets one release call.
     */
    public void setProcessor(@RecentlyNonNull Processor<T> processor) {
        synchronized(this.processorLock) {
            if (this.processor != null) {
                this.processor.release();
            }

            this.processor = processor;
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> detections;

        /**
         * Only the detections array is kept from the constructor arguments.
         */
        public Detections(@RecentlyNonNull SparseArray<T> detections, @RecentlyNonNull Frame.Metadata metadata, boolean running) {
            this.detections = detections;
        }

        @RecentlyNonNull
        public SparseArray<T> getDetections() {
            return this.detections;
        }
    }

    public interface Processor<T> {
        void onDetections(@RecentlyNonNull Detections<T> detections);

        void release();
    }
}
