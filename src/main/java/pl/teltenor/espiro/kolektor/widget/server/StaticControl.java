/*
 * Displays a text label that never takes focus and reports a tap to the server as LCLICK with its
 * window id. The draw style sets gravity, and its 0x20 bit switches to a single ellipsized line.
 * The flags from SETSTATICSTYLE choose bold and italic. The window text is rendered as HTML. Style
 * flags set before the view exists are kept and applied once layout completes.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.support.StringUtils;
import app.support.TextAppearanceUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

import app.background.Command;
import app.background.CommandType;

public class StaticControl extends ViewControl<TextView>{


    public StaticControl(long id, Control parent) {

        super(id, parent);

    }

    /**
     * Bit 1 means bold and bit 2 means italic; applyStyle ignores all other bits.
     */
    private int styleFlags;

    private View.OnClickListener clickListener;



    @Override
    protected void onDrawStyleChanged(){
        if (getView() != null) {

            getView().setGravity(GravityUtils.toGravity(getDrawStyle()));

            // bit 0x20: single line, ellipsized at the end
            int style = getDrawStyle();
            getView().setSingleLine((style & 0x20) == 0x20);
            getView().setEllipsize((style & 0x20) == 0x20 ? TextUtils.TruncateAt.END : null);
        }
    }


    @Override
    protected void onForegroundChanged(){
        super.onForegroundChanged();
        // A foreground of 0, which is transparent in Android's ARGB colors, is skipped, so the
        // text keeps its current color.
        if(getView() != null && getForegroundColor()!=0 ) {
            getView().setTextColor(getForegroundColor());
        }
    }

    @Override
    protected void updateLayout(){
        super.updateLayout();
        if (getView() == null) return;

        // Caps the text view at the control's current width and height.
        getView().setMaxWidth(getWidth());
        getView().setMaxHeight(getHeight());
    }

    @Override
    protected void onWindowTextChanged(){

        StringUtils.setHtmlText(getView(), getWindowText());
    }


    @Override
    public boolean handleMessage(Context context, Command message, boolean isTopMost){
        switch(message.getType()) {
            case SETSTATICSTYLE:
                // Only a message addressed to this window in argument 0 is consumed here; any
                // other goes to the base class.
                if (message.getLong(0) == getWindowId()) {
                    // 0 window id
                    // 1 int style
                    setStyle(message.getInt(1));
                    return true;
                }
                break;
            default:
                break;
        }

        return super.handleMessage(context, message,  isTopMost);
    }
    @Override
    protected TextView createView(RelativeLayout parent) {
        TextView res = new TextView(parent.getContext());
        // Kept in a field so removeView can drop it when the view is torn down.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationService cs = EspiroApplication.getInstance().getCommunicationService();
                if (cs != null) {
                    cs.sendMessage(new Command(CommandType.LCLICK, getWindowId()));
                }
            }
        };
        // Never takes focus in either mode, matching isFocusable() returning false, so key focus
        // stays on other controls.
        res.setFocusable(false);
        res.setFocusableInTouchMode(false);
        res.setOnClickListener(clickListener);
        TextAppearanceUtils.applyTextStyleFromSpec(parent.getContext(), this, res);
        return res;
    }

    public int getStyle(){
        return styleFlags;
    }

    protected void applyStyle(){
        if (getView() == null) return;
        // Both bits give BOLD|ITALIC; a null typeface with a style picks the default family in
        // that style.
        int typefaceStyle = 0;
        if ((getStyle() & 1) == 1) {
            typefaceStyle |= Typeface.BOLD;
        }
        if ((getStyle() & 2) == 2) {
            typefaceStyle |= Typeface.ITALIC;
        }
        getView().setTypeface(null, typefaceStyle);
    }

    public void setStyle(int style) {
        styleFlags = style;
        applyStyle();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        applyStyle();
    }


    @Override
    public boolean isFocusable(){
        return false;
    }

    @Override
    protected void removeView(){

        // The listener is detached from the view before the base class tears the view down.
        if (getView() != null) getView().setOnClickListener(null);
        clickListener = null;
        super.removeView();
    }
}
