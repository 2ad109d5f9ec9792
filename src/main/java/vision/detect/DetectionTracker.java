/*
 * Generic tracker with hooks for a batch of detections, an item update by id, a newly detected
 * item and a reset.
 */
package vision.detect;

import androidx.annotation.RecentlyNonNull;

public class DetectionTracker<T> {
    public DetectionTracker() {
    }

    public void onDetections(@RecentlyNonNull Detector.Detections<T> detections) {
        throw null;
    }

    public void onItemUpdated(int id, @RecentlyNonNull T item) {
        throw null;
    }

    public void onItemDetected(@RecentlyNonNull Detector.Detections<T> detections, @RecentlyNonNull T item) {
        throw null;
    }

    public void reset() {
        throw null;
    }
}
