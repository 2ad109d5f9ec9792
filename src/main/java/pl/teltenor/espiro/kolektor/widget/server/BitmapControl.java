/*
 * Server control that shows a picture with a progress overlay. The loading flag and the image path
 * live in the control, not in the view, and applyImage copies them onto whatever view exists. This
 * lets the same state show again after the view is recreated or laid out again. Commands for other
 * window ids fall through to the base class.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import app.background.Command;
import app.files.BitmapLoader;
import app.widget.ImageProgressView;

/**
 * Picture whose file the server sends in BITMAPDATA chunks under this window's id. The command
 * processor announces the transfer as INTERNAL_BITMAPDATA_INIT, shown here as a progress bar, and
 * hands the finished file over as INTERNAL_BITMAPDATA_DONE with its path.
 */
public class BitmapControl extends ViewControl<ImageProgressView> {

    /**
     * Null until the first transfer finishes; after that each view decodes its image from this
     * path.
     */
    private String imagePath;
    private boolean loading = false;

    public BitmapControl(long id, Control parent) {
        super(id, parent);
    }

    @Override
    protected void onDrawStyleChanged() {
    }

    @Override
    protected void onWindowTextChanged() {
    }

    @Override
    public boolean handleMessage(Context context, Command message, boolean isTopMost) {
        switch (message.getType()) {
            case INTERNAL_BITMAPDATA_INIT:
                if (message.getLong(0) == getWindowId()) {
                    loading = true;
                    // If an earlier file was received, its image stays shown under the progress
                    // bar while the new one arrives.
                    applyImage();
                    return true;
                }
                break;
            case INTERNAL_BITMAPDATA_DONE:
                if (message.getLong(0) == getWindowId()) {
                    // 0 window id
                    // 1 path of the received file
                    loading = false;
                    imagePath = message.getString(1);
                    applyImage();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(context, message, isTopMost);
    }

    /**
     * The file is decoded again for each new view, scaled down to the control's size.
     */
    private void applyImage() {
        final ImageProgressView view = getView();
        // Without a view, the state waits in the fields until layout creates one.
        if (view == null) return;
        view.getProgress().setVisibility(loading ? View.VISIBLE : View.GONE);
        if (imagePath != null) {
            // Sampled down to the control's width and height, so a large file is not decoded at
            // full size for a small control.
            view.getImageView().setImageBitmap(BitmapLoader.decodeSampledFile(imagePath, getWidth(), getHeight()));
        }
    }

    @Override
    protected ImageProgressView createView(RelativeLayout parent) {
        return new ImageProgressView(parent.getContext());
    }

    /**
     * Moving re-adds the view, and its image view lets the image go when it leaves the window.
     */
    @Override
    protected void updateLayout() {
        super.updateLayout();
        applyImage();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        applyImage();
    }
}
