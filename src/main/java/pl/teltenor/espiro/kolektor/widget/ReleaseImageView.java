/*
 * Image view for controls whose views are removed and added again; each detach drops the drawable,
 * so whatever shows the view again has to set the image anew.
 */
package pl.teltenor.espiro.kolektor.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that lets go of its image when it leaves the window, so a removed control does not
 * keep its bitmap alive.
 */
public class ReleaseImageView extends AppCompatImageView {

    public ReleaseImageView(Context context) {
        super(context);
    }

    public ReleaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setImageDrawable(null);
    }
}
