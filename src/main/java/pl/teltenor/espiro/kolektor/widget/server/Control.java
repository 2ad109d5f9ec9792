/*
 * Models one remotely driven widget whose bounds, text, name, colors, visibility, font and draw
 * style are set by incoming Commands and mirrored onto an Android view. Commands enter through
 * handleMessage, which compares the id in argument 0 with this control's id and otherwise passes
 * the command depth-first to its children. Setters store values first and push them to the view
 * only when a view exists. attachTo creates the view inside a RelativeLayout and replays all
 * stored state, so state set before attaching is not lost. Subclasses supply the view, the child
 * list and the reactions to text and draw-style changes.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.background.Command;
import app.background.CommandType;
import app.support.ScreenUtils;
import app.support.TextAppearanceUtils;

import java.io.Serializable;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

public abstract class Control<T extends View> implements Serializable {
    private static final long serialVersionUID = 1733L;
    /**
     * Id that incoming commands carry in argument 0 to address this control; a parent DialogWindow
     * also records it as its focused id.
     */
    private final long windowId;
    /**
     * Owning control, or null for a top-level dialog; the constructor adds this control to the
     * parent's child list.
     */
    private final Control parent;
    private String windowName;
    private String windowText;
    /**
     * left, top, width and height hold values already passed through ScreenUtils.scaleFromDevice,
     * and layoutView uses them directly as the layout size and margins.
     */
    private int left;
    private int top;
    private int width;
    private int height;
    private int drawStyle;
    private int foregroundColor;
    /**
     * applyBackground treats TRANSPARENT as no color set, so with this default the view keeps its
     * own background.
     */
    private int backgroundColor = Color.TRANSPARENT;
    private boolean visible = true;
    private int fontHeight = 14;
    /**
     * Stays -1 until setFontSize or a SETFONTSIZE command sets it.
     */
    private int fontWidth = -1;
    /**
     * Marked transient, so a deserialized control has no view until attachTo runs again; the
     * view-touching methods here check for null first.
     */
    private transient T view;

    public Control(long windowId, Control parent) {
        this.windowId = windowId;
        this.parent = parent;
        // Registration happens here, so the parent's child list must already exist; a parent whose
        // getChildren returns null does not track this child.
        if (parent != null) {
            if (parent.getChildren() != null) {
                parent.getChildren().add(this);
            }
        }
    }

    protected abstract void onDrawStyleChanged();

    protected void onForegroundChanged() {
        // for descendants
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // for descendants
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // for descendants
        return false;
    }

    /**
     * Lays the view out again in the RelativeLayout it already sits in, using the current bounds;
     * does nothing before attachTo. The parent is cast to RelativeLayout, which holds for views
     * placed by layoutView.
     */
    protected void updateLayout() {
        if (getView() != null && getView().getParent() != null) {
            RelativeLayout rl = (RelativeLayout) view.getParent();
            layoutView(getView(), rl);
        }
    }

    /**
     * Has an effect only for an attached view that is a TextView; other view types ignore font
     * changes.
     */
    protected void applyFont() {
        T view = getView();
        if (view != null && view.getParent() != null) {
            if (view instanceof TextView) {
                TextAppearanceUtils.applyTextStyleFromSpec(((RelativeLayout)view.getParent()).getContext(),
                                                           this,
                                                           (TextView)view
                );
            }
        }
    }

    protected abstract void onWindowTextChanged();

    protected void updateVisibility() {
        if (getView() != null) {
            // INVISIBLE keeps the view in the layout with its size instead of removing it.
            getView().setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each case acts only when argument 0 equals this control's id, and then returns true. A
     * command not consumed here is offered to each child in list order until one returns true, so
     * the first match in a depth-first walk handles it. GET requests return true even when no
     * CommunicationService is available and no reply is sent.
     */
    public boolean handleMessage(Context context, Command cmd, boolean active) {
        CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
        switch (cmd.getType()) {
            case SETWINDOWTEXT:
            case INTERNAL_SETWINDOWTEXT:
                if (cmd.getLong(0) == getWindowId()) {
                    setWindowText(cmd.getString(1));
                    return true;
                }
                break;
            case GETWINDOWTEXT:
                if (cmd.getLong(0) == getWindowId()) {
                    if (communicationService != null) {
                        communicationService.sendMessage(new Command(CommandType.RETWINDOWTEXT, getWindowId(), getWindowText()));
                    }
                    return true;
                }
                break;
            case SETWINDOWNAME:
                if (cmd.getLong(0) == getWindowId()) {
                    setWindowName(cmd.getString(1));
                    return true;
                }
                break;
            case GETWINDOWNAME:
                if (cmd.getLong(0) == getWindowId()) {
                    if (communicationService != null) {
                        communicationService.sendMessage(new Command(CommandType.RETWINDOWNAME, getWindowId(), getWindowName()));
                    }
                    return true;
                }
                break;
            case MOVEWINDOW:
                if (cmd.getLong(0) == getWindowId()) {
                    setBounds(cmd.getInt(1),
                              cmd.getInt(2),
                              cmd.getInt(3),
                              cmd.getInt(4)
                    );
                    return true;
                }
                break;
            case SETBGCOLOR:
                if (cmd.getLong(0) == getWindowId()) {
                    // ScreenUtils.toAndroidColor turns the color value from the command into the
                    // Android color int that views use.
                    backgroundColor = ScreenUtils.toAndroidColor(cmd.getInt(1));
                    setBackgroundColor(ScreenUtils.toAndroidColor(cmd.getInt(1)));
                    return true;
                }
                break;
            case SETFGCOLOR:
                if (cmd.getLong(0) == getWindowId()) {
                    setForegroundColor(ScreenUtils.toAndroidColor(cmd.getInt(1)));
                    return true;
                }
                break;
            case SETVISIBLE:
                if (cmd.getLong(0) == getWindowId()) {
                    // Any positive value shows the control; zero or a negative value hides it.
                    setVisible(cmd.getInt(1) > 0);
                    return true;
                }
                break;
            case SETFOCUS:
                if (cmd.getLong(0) == getWindowId()) {
                    requestFocus();
                    return true;
                }
                break;
            case SETDRAWSTYLE:
                if (cmd.getLong(0) == getWindowId()) {
                    setDrawStyle(cmd.getInt(1));
                    return true;
                }
                break;
            case SETFONTSIZE:
                if (cmd.getLong(0) == getWindowId()) {
                    int width;
                    int height;
                    // With three or more arguments, both sizes come from the command. With only an
                    // id and a width, the current height is kept: (id, 8) on a fresh control gives
                    // setFontSize(8, 14).
                    if (cmd.getArgCount() > 2) {
                        width = cmd.getInt(1);
                        height = cmd.getInt(2);
                    } else {
                        width = cmd.getInt(1);
                        height = this.fontHeight;
                    }
                    setFontSize(width,
                                height
                    );
                    return true;
                }
                break;
            default:
                break;
        }
        if (getChildren() != null) {
            for (Control c : getChildren()) {
                if (c.handleMessage(context,
                                    cmd,
                                    active
                )) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Focus is requested only for a focusable view, and only then is this control's id stored as
     * the dialog's focused id, which DialogWindow uses to route keys.
     */
    public void requestFocus() {
        if (getView() != null) {
            if (getView().isFocusable() || getView().isFocusableInTouchMode()) {
                getView().requestFocus();
                if (getParent() instanceof DialogWindow) {
                    ((DialogWindow)getParent()).setFocusedWindowId(getWindowId());
                }
            }
        }
    }

    public void setBackgroundColor(int bgColor) {
        backgroundColor = bgColor;
        applyBackground();
    }

    /**
     * Sets bounds for a view.
     * @param left left
     * @param top top
     * @param width width
     * @param height height
     */
    public void setBounds(int left, int top, int width, int height) {
        // The scaled values are stored before updateLayout so that the new params are built from
        // them.
        this.left = ScreenUtils.scaleFromDevice(left);
        this.top = ScreenUtils.scaleFromDevice(top);
        this.width = ScreenUtils.scaleFromDevice(width);
        this.height = ScreenUtils.scaleFromDevice(height);
        updateLayout();
    }

    public void setDrawStyle(int drawStyle) {
        // An unchanged draw style does not trigger onDrawStyleChanged.
        if (this.drawStyle != drawStyle) {
            this.drawStyle = drawStyle;
            onDrawStyleChanged();
        }
    }

    public void setFontSize(int width, int height) {
        this.fontWidth = width;
        this.fontHeight = height;
        applyFont();
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
        onForegroundChanged();
    }

    public void setWindowName(String name) {
        this.windowName = name;
    }

    /**
     * Always notifies the subclass, even when the text is unchanged or null.
     */
    public void setWindowText(String title) {
        this.windowText = title;
        onWindowTextChanged();
    }

    public void setVisible(boolean visible) {
        // An unchanged flag does not touch the view.
        if (this.visible != visible) {
            this.visible = visible;
            updateVisibility();
        }
    }

    /**
     * Hook called at the end of attachTo, after the view, the stored state and the focus have been
     * applied.
     */
    protected void onLayoutComplete() {

    }

    public boolean isFocusable() {
        return getView() != null && (getView().isFocusable() || getView().isFocusableInTouchMode());
    }

    protected abstract T createView(RelativeLayout rl);

    /**
     * Destroys a control.
     */
    public void destroy() {
        if (getChildren() != null) {
            for (Control c : getChildren()) {
                c.destroy();
            }
        }
        // Children are destroyed before this control's own view is removed.
        removeView();
    }

    protected void removeView() {
        // remove from view hierarchy
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Clearing the reference turns later view-dependent calls into no-ops until the next
            // attachTo.
            view = null;
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public abstract List<Control> getChildren();

    public int getDrawStyle() {
        return drawStyle;
    }

    public int getFontWidth() {
        return fontWidth;
    }

    public int getFontHeight() {
        return fontHeight;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public int getHeight() {
        return height;
    }

    public long getWindowId() {
        return windowId;
    }

    public int getLeft() {
        return left;
    }

    public String getWindowName() {
        return windowName;
    }

    public Control getParent() {
        return parent;
    }

    public String getWindowText() {
        return windowText;
    }

    public int getTop() {
        return top;
    }

    public T getView() {
        return view;
    }

    public int getWidth() {
        return width;
    }

    public void attachTo(RelativeLayout container) {
        // Any previous view is dropped first, so repeated attaching never leaves two views for one
        // control.
        removeView();
        view = createView(container);
        updateVisibility();
        // The stored state is replayed in this order onto the new view, since setters called
        // before attaching only saved their values.
        onWindowTextChanged();
        layoutView(view, container);
        applyBackground();
        onForegroundChanged();
        onDrawStyleChanged();
        // The first focusable child attached to a dialog with no recorded focus (an id below 0)
        // claims the focus. A child whose id equals the recorded focus takes it back, for example
        // when the dialog is attached again.
        if (isFocusable() && getParent() instanceof DialogWindow) {
            DialogWindow window = (DialogWindow)getParent();
            if (window.getFocusedWindowId() < 0 || window.getFocusedWindowId() == getWindowId()) {
                if (window.getFocusedWindowId() < 0) {
                    window.setFocusedWindowId(getWindowId());
                }
                requestFocus();
            }
        }
        onLayoutComplete();
    }

    public boolean hasFocus() {
        return getView() != null && getView().isFocused();
    }

    /**
     * Each call removes the view from whatever parent it has and adds it to rl with fresh params
     * built from the stored bounds, so it both places and moves the view.
     */
    public void layoutView(final View view, final RelativeLayout rl) {
        if (view != null) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.leftMargin = left;
            lp.topMargin = top;
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            rl.addView(view, lp);
        }
    }

    protected void applyBackground() {
        // The default TRANSPARENT value is not applied, which leaves the view's own background.
        if (getView() != null && getBackgroundColor() != Color.TRANSPARENT) {
            getView().setBackgroundColor(getBackgroundColor());
        }
    }
}
