/*
 * Server check box control. The checked state and the style bits are kept in fields so that
 * createView and onLayoutComplete can put them on a new view. setChecked updates both the field
 * and any current view, and the applyingCheck flag keeps changes from the server from being
 * reported back. Only the view's own listener sends CHECKBOX_ONCHECKCHANGE, and removeView
 * detaches it before the view goes.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import app.background.Command;
import app.background.CommandType;
import app.support.StringUtils;
import app.support.TextAppearanceUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

/**
 * Check box whose state the server sets with CHECKBOX_SETCHECKED. A change by the user is sent
 * back as CHECKBOX_ONCHECKCHANGE with this window's id and 1 or 0; a change from the server is not
 * echoed.
 */
public class CheckBoxControl extends ViewControl<CheckBox> {

    /**
     * Last known state from either side: the server through setChecked, or the user through the
     * listener.
     */
    private boolean checked = false;
    /**
     * Bits from SETCHECKBOXSTYLE, kept so that applyStyle can run again for a new view.
     */
    private int styleFlags;
    /**
     * True while this class sets the view's state, so the listener does not report it.
     */
    private boolean applyingCheck = false;

    public CheckBoxControl(long id, Control parent) {
        super(id, parent);
    }

    @Override
    protected void onDrawStyleChanged() {
        if (getView() != null) {
            getView().setGravity(GravityUtils.toGravity(getDrawStyle()));
        }
    }

    @Override
    protected void onForegroundChanged() {
        super.onForegroundChanged();
        if (getView() != null && getForegroundColor() != 0) {
            getView().setTextColor(getForegroundColor());
        }
    }

    @Override
    protected void onWindowTextChanged() {
        StringUtils.setHtmlText(getView(), getWindowText());
    }

    @Override
    public boolean handleMessage(Context context, Command message, boolean isTopMost) {
        switch (message.getType()) {
            case CHECKBOX_SETCHECKED:
                if (message.getLong(0) == getWindowId()) {
                    // Any positive value checks the box, as SETVISIBLE reads its flag.
                    setChecked(message.getInt(1) > 0);
                    return true;
                }
                break;
            case SETCHECKBOXSTYLE:
                if (message.getLong(0) == getWindowId()) {
                    setStyle(message.getInt(1));
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(context, message, isTopMost);
    }

    public void setChecked(boolean value) {
        checked = value;
        if (getView() != null) {
            try {
                // Set inside try so the flag is cleared even if setChecked throws; a flag left
                // true would silence every later change by the user.
                applyingCheck = true;
                getView().setChecked(value);
            } finally {
                applyingCheck = false;
            }
        }
    }

    /**
     * The same bits as SETSTATICSTYLE: bit 0 bold, bit 1 italic.
     */
    public void setStyle(int style) {
        styleFlags = style;
        applyStyle();
    }

    private void applyStyle() {
        if (getView() == null) return;
        int typefaceStyle = 0;
        // Style 3 gives BOLD | ITALIC, style 2 gives only ITALIC, and 0 gives the plain typeface.
        if ((styleFlags & 1) == 1) {
            typefaceStyle |= Typeface.BOLD;
        }
        if ((styleFlags & 2) == 2) {
            typefaceStyle |= Typeface.ITALIC;
        }
        // A null typeface means the default family in the chosen style.
        getView().setTypeface(null, typefaceStyle);
    }

    @Override
    protected CheckBox createView(RelativeLayout parent) {
        CheckBox res = new CheckBox(parent.getContext());
        // Set before the listener is attached, so the starting state is not sent to the server.
        res.setChecked(checked);
        res.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by setChecked arrive here too, because CompoundButton calls the
                // listener synchronously; they are skipped.
                if (applyingCheck) return;
                // The field follows the user, so a recreated view shows what was tapped.
                checked = isChecked;
                CommunicationService cs = EspiroApplication.getInstance().getCommunicationService();
                if (cs != null) {
                    cs.sendMessage(new Command(CommandType.CHECKBOX_ONCHECKCHANGE, getWindowId(), isChecked ? 1 : 0));
                }
            }
        });
        TextAppearanceUtils.applyTextStyleFromSpec(parent.getContext(), this, res);
        return res;
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        // applyStyle returns early when there is no view, so a style received before the view
        // existed takes effect only here.
        applyStyle();
    }

    @Override
    protected void removeView() {
        if (getView() != null) getView().setOnCheckedChangeListener(null);
        super.removeView();
    }
}
