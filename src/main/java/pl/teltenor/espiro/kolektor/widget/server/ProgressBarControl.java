/*
 * Server progress bar control. SETPROGRESSVALUE values are stored in a field and pushed to the
 * view when one exists, and createView starts a new bar from the stored value, so no update is
 * lost while there is no view.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.background.Command;

/**
 * Horizontal progress bar; SETPROGRESSVALUE sets its value on the bar's default 0 to 100 scale.
 */
public class ProgressBarControl extends ViewControl<ProgressBar> {

    private int progress = 0;

    public ProgressBarControl(long id, Control parent) {
        super(id, parent);
    }

    @Override
    protected void onDrawStyleChanged() {
    }

    @Override
    protected void onWindowTextChanged() {
    }

    @Override
    protected void onForegroundChanged() {
        super.onForegroundChanged();
        if (getView() != null && getForegroundColor() != 0) {
            // A non-zero foreground tints the filled part of the bar; 0 leaves the theme colour.
            getView().setProgressTintList(ColorStateList.valueOf(getForegroundColor()));
        }
    }

    @Override
    public boolean handleMessage(Context context, Command message, boolean isTopMost) {
        switch (message.getType()) {
            case SETPROGRESSVALUE:
                if (message.getLong(0) == getWindowId()) {
                    setProgress(message.getInt(1));
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(context, message, isTopMost);
    }

    public void setProgress(int value) {
        progress = value;
        if (getView() != null) {
            // ProgressBar clamps the value to its range, so 150 shows a full bar while the field
            // keeps 150.
            getView().setProgress(value);
        }
    }

    @Override
    protected ProgressBar createView(RelativeLayout parent) {
        // The style attribute picks the horizontal determinate bar instead of the default spinner.
        ProgressBar res = new ProgressBar(parent.getContext(), null, android.R.attr.progressBarStyleHorizontal);
        res.setProgress(progress);
        return res;
    }
}
