/*
 * Server button control. Its text, gravity and text colour come from the base control's window
 * text, draw style and foreground colour. A tap builds an LCLICK command and sends it through the
 * application's communication service. The press colour is kept in the control and turned into a
 * state-list background by applyBackground, and removeView unhooks the click listener before the
 * view is dropped.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import app.background.Command;
import app.background.CommandType;
import app.support.ScreenUtils;
import app.support.StringUtils;
import app.support.TextAppearanceUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

/**
 * Push button whose press is sent back as LCLICK with this window's id, like a tap on a static
 * text. BUTTONSETBGPRESSCOLOR sets the colour the button shows while pressed.
 */
public class ButtonControl extends ViewControl<Button> {

    /**
     * Transparent means no press colour: the button keeps its own pressed look.
     */
    private int pressedColor = Color.TRANSPARENT;

    public ButtonControl(long id, Control parent) {
        super(id, parent);
    }

    @Override
    protected void onDrawStyleChanged() {
        if (getView() != null) {
            // GravityUtils maps the server's draw-style bits to Android gravity flags.
            getView().setGravity(GravityUtils.toGravity(getDrawStyle()));
        }
    }

    @Override
    protected void onForegroundChanged() {
        super.onForegroundChanged();
        // A foreground of 0 is taken as unset, and the button keeps its theme text colour.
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
            case BUTTONSETBGPRESSCOLOR:
                if (message.getLong(0) == getWindowId()) {
                    // 0 window id
                    // 1 int colour
                    pressedColor = ScreenUtils.toAndroidColor(message.getInt(1));
                    // Rebuilds the background at once, so the new press colour shows without
                    // waiting for a relayout.
                    applyBackground();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.handleMessage(context, message, isTopMost);
    }

    @Override
    protected Button createView(RelativeLayout parent) {
        Button res = new Button(parent.getContext());
        // Keeps the server's text as sent, instead of the button's default upper-casing.
        res.setAllCaps(false);
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommunicationService cs = EspiroApplication.getInstance().getCommunicationService();
                // Without a running communication service the tap is dropped, not queued.
                if (cs != null) {
                    cs.sendMessage(new Command(CommandType.LCLICK, getWindowId()));
                }
            }
        });
        TextAppearanceUtils.applyTextStyleFromSpec(parent.getContext(), this, res);
        return res;
    }

    @Override
    protected void applyBackground() {
        if (getView() == null) return;
        // A server colour that converts to fully transparent also means no press colour, and the
        // plain base background is used.
        if (pressedColor == Color.TRANSPARENT) {
            super.applyBackground();
            return;
        }
        // Pressed state first, since a StateListDrawable takes the first matching state.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        // An empty state set matches every state, so this entry covers the button whenever it is
        // not pressed.
        states.addState(new int[]{}, new ColorDrawable(getBackgroundColor()));
        getView().setBackground(states);
    }

    @Override
    protected void removeView() {
        // Drops the listener so that the detached button no longer refers to this control.
        if (getView() != null) getView().setOnClickListener(null);
        super.removeView();
    }
}
