/*
 * Binds a server-side edit window to an Android EditText held in a ValueEditLayout. Text set on
 * the window is copied into the field, and text the user types is stored with setWindowText and
 * sent back as SETWINDOWTEXT. Style, length, precision and hint commands are stored, and
 * applyEditStyle uses them to set the input type, filters and helper buttons. applyEditStyle runs
 * on each setter and again after layout, and it does nothing until a view exists. Two flags
 * prevent an echo loop: applyingText mutes the watcher while the control writes to the field, and
 * userEditing stops window-text updates from overwriting the field while the user's own text is
 * being stored.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.background.Command;
import app.background.CommandType;
import app.logging.Logger;
import app.support.TextAppearanceUtils;
import app.widget.ValueEditLayout;

import input.filter.DateInputFilter;
import input.filter.DateTimeInputFilter;
import input.filter.DecimalInputFilter;
import input.filter.TimeInputFilter;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;

public class EditControl extends ViewControl<ValueEditLayout> {

    private String hint;

    /**
     * A value of -1 or 0 means no limit: applyEditStyle adds a LengthFilter only when this is
     * positive.
     */
    private int length = -1;
    /**
     * With the numeric bit set, 0 selects whole-number input, a positive value selects the decimal
     * filter, and anything else, including the default -1, gives decimal input with no decimal
     * filter.
     */
    private int precision = -1;
    private int style;
    private View.OnFocusChangeListener focusListener;
    /**
     * A single watcher instance is kept so applyEditStyle can change its minimum length for the
     * date and time styles.
     */
    private final EditTextWatcher textWatcher = new EditTextWatcher();
    /**
     * This is true while the control itself changes the field's text or filters, so
     * afterTextChanged ignores those changes and does not echo them to the server.
     */
    private boolean applyingText = false;
    /**
     * This is true only while afterTextChanged stores the user's text. Any onWindowTextChanged
     * call in that window leaves the field alone, so the cursor is not reset under the user.
     */
    private boolean userEditing = false;

    public EditControl(final long windowId, final Control parent) {
        super(windowId, parent);
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        // The EditText is capped to the control's size so it cannot grow past the area the server
        // gave it.
        if (getView() != null && getView().getEditText() != null) {
            getView().getEditText().setMaxWidth(getWidth());
            getView().getEditText().setMaxHeight(getHeight());
        }
    }

    @Override
    protected void applyFont() {
        final ValueEditLayout view = getView();

        if (view != null && view instanceof ValueEditLayout && view.getParent() != null) {
            // The cast requires the layout's parent to be a RelativeLayout, which is the parent
            // that createView receives.
            final Context context = ((RelativeLayout) view.getParent()).getContext();
            TextAppearanceUtils.applyTextStyleFromSpec(context, this, view.getEditText());
        }
    }

    @Override
    protected void onWindowTextChanged() {
        try {
            applyingText = true;

            // Server text replaces the field only when the change did not come from the user's own
            // typing.
            if (!userEditing && getView() != null && getView().getEditText() != null) {
                // The old selection is saved so it can be restored after setText, which would
                // otherwise move the cursor.
                final int selectionStart = getView().getEditText().getSelectionStart();
                final int selectionEnd = getView().getEditText().getSelectionEnd();
                getView().getEditText().setText(getWindowText());
                getView().getEditText().setHint(getHint());
                try {
                    // Each end is clamped to the new text length. For example, a selection of 8..8
                    // with new text "abc" becomes 3..3.
                    getView().getEditText().setSelection(
                            selectionStart > getWindowText().length() ? getWindowText().length() : selectionStart,
                            selectionEnd > getWindowText().length() ? getWindowText().length() : selectionEnd);
                } catch (final Exception ignore) {
                }
            }

        } finally {
            applyingText = false;
        }
    }

    /**
     * The hint is stored so a view created later can pick it up in createView or updateVisibility,
     * and it is applied at once if the view already exists.
     */
    public void setHint(final String value) {
        this.hint = value;

        if (getView() != null && getView().getEditText() != null)
            getView().getEditText().setHint(hint);
    }

    public String getHint() {
        return hint;
    }

    @Override
    protected void onDrawStyleChanged() {
    }

    @Override
    protected void updateVisibility() {
        final ValueEditLayout view = getView();

        if (view == null)
            return;

        super.updateVisibility();
        // The hint is reapplied only when it is non-empty, so an empty stored hint leaves the
        // field's current hint in place.
        if (!TextUtils.isEmpty(getHint()))
            view.getEditText().setHint(getHint());
    }

    @Override
    public boolean handleMessage(final Context context, final Command message, final boolean isTopMost) {

        // Each case acts only when argument 0 is this control's window id. Otherwise the message
        // falls through to the base class.
        switch (message.getType()) {
            case SETEDITSTYLE:
                if (message.getLong(0) == getWindowId()) {
                    setStyle(message.getInt(1));
                    return true;
                }
                break;

            case SETEDITLENGTH:
                if (message.getLong(0) == getWindowId()) {
                    setLength(message.getInt(1));
                    return true;
                }
                break;
            case SETEDITPRECISION:
                if (message.getLong(0) == getWindowId()) {
                    setPrecision(message.getInt(1));
                    return true;
                }
                break;

            case SETWINDOWHINT:
                if (message.getLong(0) == getWindowId()) {
                    setHint(message.getString(1));
                    return true;
                }
                break;

            default:
                break;
        }

        return super.handleMessage(context, message, isTopMost);
    }

    @Override
    public void requestFocus() {

        // Focus is requested only when the EditText can take it, either by key or by touch.
        if (getView() != null && getView().getEditText() != null && (getView().getEditText().isFocusable() || getView().getEditText().isFocusableInTouchMode())) {
            getView().getEditText().requestFocus();
        }
    }

    /**
     * Pushes the user's edits to the server, but only once the text reaches minLength.
     */
    public class EditTextWatcher implements TextWatcher {

        /**
         * Text shorter than this is neither stored nor sent. With the date style set to 10, a
         * 6-character partial entry stays local until it is complete.
         */
        private int minLength = 0;

        public void setMinLength(final int value) {
            minLength = value;
        }

        @Override
        public void afterTextChanged(final Editable s) {

            // Changes made while applyingText is true come from the control itself and are
            // skipped.
            if (!applyingText && s.length() >= minLength) {
                final String value = s.toString();

                try {
                    // userEditing wraps setWindowText so any onWindowTextChanged it triggers does
                    // not write back into the field being typed in. The finally block clears the
                    // flag even if setWindowText fails.
                    userEditing = true;
                    setWindowText(value);
                } finally {
                    userEditing = false;
                }

                // The full current text is sent on each qualifying change. If no service is
                // available, nothing is sent, but the window text has already been stored.
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                if (communicationService != null)
                    communicationService.sendMessage(new Command(CommandType.SETWINDOWTEXT, getWindowId(), value));
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        }
    }

    @Override
    protected ValueEditLayout createView(final RelativeLayout parent) {
        final ValueEditLayout result = new ValueEditLayout(parent.getContext());

        // The listener reacts only to gaining focus: it tells the server with FOCUS and, inside a
        // DialogWindow, records this control as the focused window.
        focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

                if (hasFocus) {

                    if (communicationService != null)
                        communicationService.sendMessage(new Command(CommandType.FOCUS, getWindowId()));

                    if (getParent() instanceof DialogWindow)
                        ((DialogWindow) getParent()).setFocusedWindowId(getWindowId());
                }
            }
        };

        result.setServerId(getWindowId());
        result.getEditText().setOnFocusChangeListener(focusListener);
        result.getEditText().addTextChangedListener(textWatcher);
        // The Done action gives the keyboard a Done key, which EditorActionListener handles.
        result.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        result.getEditText().setOnEditorActionListener(new EditorActionListener());

        if (!TextUtils.isEmpty(getHint()))
            result.getEditText().setHint(getHint());

        // The font spec is applied here as well as in applyFont, because the view is not yet
        // attached to a parent at this point.
        TextAppearanceUtils.applyTextStyleFromSpec(parent.getContext(), this, result.getEditText());

        return result;
    }

    public int getLength() {
        return length;
    }

    public int getPrecision() {
        return precision;
    }

    public int getStyle() {
        return style;
    }

    // Style bits: 0x8000 no edit buttons, 0x100 password, 0x800 scan button, 0xa0 date and time,
    // 0x20 date, 0x80 time, 0x10 calculator, 0x08 numeric.
    protected void applyEditStyle() {

        // Without a view nothing is applied. The stored style is applied later by
        // onLayoutComplete.
        if (getView() != null) {
            try {
                // The flag is set because changing filters or the input type can rewrite the text,
                // and those rewrites must not be sent as user edits.
                applyingText = true;

                final boolean editButtonsEnabled = EspiroApplication.getInstance().getSettings().isShowEditButtons();
                if (editButtonsEnabled && (getStyle() & 0x8000) != 0x8000) {
                    // Buttons show when either limit is not positive, or when width*100/screen width
                    // exceeds the percent, using integer division. For example, width 300, screen
                    // width 600 and percent 40 give 50 > 40, so the buttons show.
                    final boolean showButtons = EspiroApplication.getInstance().getWidgetServer().getScreenWidth() <= 0 || EspiroApplication.getInstance().getSettings().getHideButtonsPercent() <= 0 || getWidth() * 100 / EspiroApplication.getInstance().getWidgetServer().getScreenWidth() > EspiroApplication.getInstance().getSettings().getHideButtonsPercent();

                    getView().setButtonsVisible(showButtons);
                } else
                    getView().setButtonsVisible(false);

                // Buttons are hidden, filters cleared and the minimum length reset before the
                // style branches run, so a style change does not keep the previous style's filters
                // or helpers.
                getView().hideButtons();
                getView().getEditText().setFilters(new InputFilter[]{});
                textWatcher.setMinLength(0);

                if ((getStyle() & 0x100) == 0x100)
                    getView().getEditText().setTransformationMethod(new PasswordTransformationMethod());

                if ((getStyle() & 0x800) == 0x800)
                    getView().setScanVisible(true);

                // 0xa0 is tested before 0x20 and 0x80 because it contains both bits. Date-and-time
                // needs both, and either one alone falls to the date or time branch.
                if ((getStyle() & 0xa0) == 0xa0) {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE | InputType.TYPE_DATETIME_VARIATION_TIME);
                    getView().getEditText().setFilters(new InputFilter[]{new DateTimeInputFilter(), new InputFilter.LengthFilter(16)});

                    // The minimum length equals the filter length, so a date-and-time value is
                    // sent only when all 16 characters are present.
                    textWatcher.setMinLength(16);
                    getView().setCalendarVisible(true);
                    getView().setClockVisible(true);
                } else if ((getStyle() & 0x20) == 0x20) {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                    getView().getEditText().setFilters(new InputFilter[]{new DateInputFilter(), new InputFilter.LengthFilter(10)});

                    textWatcher.setMinLength(10);
                    getView().setCalendarVisible(true);
                } else if ((getStyle() & 0x80) == 0x80) {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                    getView().getEditText().setFilters(new InputFilter[]{new TimeInputFilter(), new InputFilter.LengthFilter(5)});

                    textWatcher.setMinLength(5);
                    getView().setClockVisible(true);
                } else if ((getStyle() & 0x10) == 0x10 || ((getStyle() & 8) == 8 && getPrecision() == 0)) {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (getLength() > 0)
                        getView().getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getLength())});

                    getView().setCalculatorVisible(true, getLength(), 0);
                } else if ((getStyle() & 8) == 8) {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // The decimal filter's total length allows for the digits, the decimals and
                    // one separator. For example, length 5 and precision 2 allow 8 characters.
                    if (getLength() > 0 && getPrecision() > 0)
                        getView().getEditText().setFilters(new InputFilter[]{new DecimalInputFilter(getLength(), getPrecision()), new InputFilter.LengthFilter(getLength() + getPrecision() + 1)});
                    else if (getLength() > 0)
                        getView().getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getLength())});

                    // When precision is not positive, 999 is passed to the calculator instead.
                    getView().setCalculatorVisible(true, getLength(), getPrecision() > 0 ? getPrecision() : 999);
                } else {
                    getView().getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                    if (getLength() > 0)
                        getView().getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(getLength())});
                }
            } catch (final Exception ex) {
                // Any failure is logged, not rethrown, so one bad style leaves the control usable.
                // The finally block always clears applyingText.
                Logger.log("EditControl", ex.toString());
            } finally {
                applyingText = false;
            }
        }

    }

    public void setLength(final int value) {
        // Each setter stores its value and reapplies the whole style, because the branches depend
        // on style, length and precision together.
        length = value;
        applyEditStyle();
    }

    public void setPrecision(final int value) {
        precision = value;
        applyEditStyle();
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        // The view exists at this point, so styles that arrived before layout take effect here.
        applyEditStyle();
    }

    public void setStyle(final int value) {
        style = value;
        applyEditStyle();
    }

    @Override
    public boolean isFocusable() {

        if (getView() == null)
            return false;

        final EditText editText = getView().getEditText();

        if (editText == null)
            return false;

        // The control counts as focusable only when its EditText can take focus.
        return editText.isFocusable() || editText.isFocusableInTouchMode();
    }

    @Override
    protected void removeView() {

        // The focus listener is detached before the view goes, so a focus change during removal
        // does not send FOCUS for a window being torn down.
        if (getView() != null && getView().getEditText() != null)
            getView().getEditText().setOnFocusChangeListener(null);

        focusListener = null;

        super.removeView();
    }

    /**
     * Treats Next, Done or Enter as confirming the dialog and closing the keyboard.
     */
    public class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {

            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                final Control parent = getParent();
                // The OK press is reported only for an edit inside a DialogWindow whose OK button
                // is visible. sendUnlessRepeated is used, presumably to avoid sending the same
                // press twice.
                if (communicationService != null && getParent() != null && parent instanceof DialogWindow) {

                    final DialogWindow window = (DialogWindow) parent;

                    if (window.isOkVisible())
                        communicationService.sendUnlessRepeated(new Command(CommandType.DIALOGOKPRESSED, getParent().getWindowId()));
                }

                // With a view present, the event is consumed after hiding the soft keyboard.
                // Without one, false is returned so the default handling runs.
                if (getView() != null && getView().getContext() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(getView().getEditText().getWindowToken(), 0);
                    }

                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public boolean hasFocus() {

        // The control has focus only when its EditText itself is focused.
        return getView() != null && getView().getEditText() != null && getView().getEditText().isFocused();
    }
}
