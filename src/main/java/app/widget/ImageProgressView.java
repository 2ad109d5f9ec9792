/*
 * Inflates a layout holding an image view and a progress bar into this frame and exposes both
 * through getters; callers then drive the two views directly.
 */
package app.widget;

import android.content.Context;
import android.widget.FrameLayout;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.ReleaseImageView;

public class ImageProgressView extends FrameLayout {

    private ReleaseImageView imageView;
    private MaterialProgressBar progressBar;

    public ImageProgressView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.widget_image, this);

        // The image view is looked up by the id image from the androidx.preference R class, so the
        // inflated layout must carry that id.
        imageView   = findViewById(androidx.preference.R.id.image);
        progressBar = findViewById(R.id.progress);
    }

    public ReleaseImageView getImageView() {
        return imageView;
    }

    public MaterialProgressBar getProgress() {
        return progressBar;
    }
}
