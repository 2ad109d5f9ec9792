/*
 * A single-line value editor that pairs a text field with optional calculator, date, time and scan
 * buttons, each of which opens a helper and writes its result back into the text field. The date
 * and time pickers read the current text to preselect a value, and this view receives their
 * callbacks itself through onDateSet and onTimeSet. Whether the clock edits a bare HH:mm value or
 * the time part of yyyy-MM-dd HH:mm depends on whether the calendar button is visible, so the
 * set...Visible calls decide the field's format. The server id set by the owner tags calculator
 * requests and scan targets.
 */
package app.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.maltaisn.calcdialog.CalcDialog;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.DesktopFragment;

public class ValueEditLayout extends LinearLayout implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private ImageButton calculatorButton;
    private ImageButton calendarButton;
    private ImageButton clockButton;
    private ImageButton scanButton;
    private TextInputEditText editText;
    private LinearLayout buttonsLayout;

    /**
     * Digit limits passed to the calculator's number format; both stay 0 until
     * setCalculatorVisible is called.
     */
    private int maxIntegerDigits;
    private int maxFractionDigits;

    /**
     * Identifier of the field this editor stands for, used as the scan target and as the
     * calculator request code.
     */
    private long serverId;

    public ValueEditLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.widget_edit, this);

        editText    = findViewById(R.id.edit);
        buttonsLayout = findViewById(R.id.buttons);
        calculatorButton = findViewById(R.id.calculator);
        calendarButton = findViewById(R.id.calendar);
        clockButton = findViewById(R.id.clock);
        scanButton = findViewById(R.id.scan);

        calculatorButton.setOnClickListener(this::onCalculatorClick);
        calendarButton.setOnClickListener(this::onCalendarClick);
        clockButton.setOnClickListener(this::onClockClick);
        scanButton.setOnClickListener(this::onScanClick);
    }

    private void onCalculatorClick(View view) {
        showCalculator();
    }

    /**
     * Unwraps the context chain until it meets a BaseActivity and returns null when none is found,
     * in which case the scan and calculator actions do nothing.
     */
    private BaseActivity getActivity() {
        Context context = getContext();

        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity)context;
            }

            context = ((ContextWrapper)context).getBaseContext();
        }

        return null;
    }

    private void onCalendarClick(View view) {
        showDatePicker();
    }

    private void onClockClick(View view) {
        showTimePicker();
    }

    private void onScanClick(View view) {
        startScan();
    }

    private void startScan() {
        final BaseActivity activity = getActivity();

        if (activity != null) {
            // The desktop puts the next scanned code into this field.
            if (activity.getCurrentFragment() instanceof DesktopFragment) {
                ((DesktopFragment) activity.getCurrentFragment()).setScanTarget(getServerId());
            }
            activity.startScan();
        }
    }

    private void showCalculator() {
        CalcDialog calculator = new CalcDialog();

        FragmentActivity activity = getActivity();

        if (activity != null) {

            try {
                // Empty or non-numeric text makes Double.valueOf throw, and the empty catch then
                // lets the calculator open with no initial value.
                BigDecimal value = BigDecimal.valueOf(Double.valueOf(editText.getText().toString()));
                calculator.getSettings().setInitialValue(value);
            }
            catch (Exception e) {
            }

            // The long id is narrowed to int to serve as the request code.
            calculator.getSettings().setRequestCode((int)getServerId());
            calculator.getSettings().setExpressionShown(true);
            calculator.getSettings().getNumberFormat().setMaximumIntegerDigits(maxIntegerDigits);
            calculator.getSettings().getNumberFormat().setMaximumFractionDigits(maxFractionDigits);

            calculator.show(activity.getSupportFragmentManager(), "CALC");
        }
    }

    private void showDatePicker()
    {
        Date date = new Date();
        String value = editText.getText().toString();

        // Only text of at least ten characters is read, taking its first ten as yyyy-MM-dd;
        // shorter text or a failed parse preselects today.
        if(value.length() >= 10)
        {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatter.setLenient(true);

            try {
                date = dateFormatter.parse(value.substring(0, 10));
            }
            catch (ParseException e) {
                date = new Date();
            }
        }

        // getYear counts from 1900 and getMonth from zero, which matches the zero-based month the
        // dialog expects.
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getContext(), this, date.getYear() + 1900, date.getMonth(), date.getDate());

        datePickerDialog.show();
    }

    private void showTimePicker()
    {
        Time time = new Time((new Date()).getTime());
        String value = editText.getText().toString();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
        dateFormatter.setLenient(true);

        // A visible calendar button means the field holds yyyy-MM-dd HH:mm, sixteen characters
        // with the time starting at index 11; otherwise it holds a bare five-character HH:mm. Text
        // of any other length preselects the current time.
        if(calendarButton.getVisibility() == VISIBLE)
        {
            if(value.length() == 16)
            {
                try {
                    // Parsing only HH:mm yields a time on the epoch day in the default zone, and
                    // getHours and getMinutes read it back in that same zone, so 07:45 preselects
                    // 7 and 45.
                    Date date = dateFormatter.parse(value.substring(11));
                    time = new Time(date.getTime());
                }
                catch (ParseException e) {
                    time = new Time((new Date()).getTime());
                }
            }
        }
        else
        {
            if(value.length() == 5)
            {
                try {
                    Date date = dateFormatter.parse(value);
                    time = new Time(date.getTime());
                }
                catch (ParseException e) {
                    time = new Time((new Date()).getTime());
                }
            }
        }

        // The true argument puts the dialog in 24-hour mode, matching the HH:mm format written
        // back.
        TimePickerDialog timePickerDialog =
                new TimePickerDialog(getContext(), this, time.getHours(), time.getMinutes(), true);

        timePickerDialog.show();
    }

    /**
     * Hides the four buttons one by one, while setButtonsVisible hides their whole container
     * instead.
     */
    public void hideButtons() {
        calculatorButton.setVisibility(GONE);
        calendarButton.setVisibility(GONE);
        clockButton.setVisibility(GONE);
        scanButton.setVisibility(GONE);
    }

    public TextInputEditText getEditText() {
        return editText;
    }

    public long getServerId() {
        return serverId;
    }

    public void setCalculatorVisible(boolean visible, int maxIntegerDigits, int maxFractionDigits)
    {
        calculatorButton.setVisibility(visible ? VISIBLE : GONE);

        this.maxIntegerDigits = maxIntegerDigits;

        // A non-positive limit is replaced by 9999, leaving integer digits in effect unlimited;
        // the fraction limit is kept as given.
        if(maxIntegerDigits <= 0)
        {
            this.maxIntegerDigits = 9999;
        }

        this.maxFractionDigits = maxFractionDigits;
    }

    public void setButtonsVisible(boolean visible) {
        buttonsLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormatter.setLenient(true);

        String value = editText.getText().toString();

        // Whatever follows the first ten characters, such as a trailing space and time, is kept,
        // so picking a date in yyyy-MM-dd HH:mm text leaves the time unchanged.
        if(value.length() > 10)
        {
            // Date takes the year minus 1900 and the zero-based month supplied by the picker.
            getEditText().setText(dateFormatter.format(new Date(year - 1900, month, dayOfMonth)) + value.substring(10));
        }
        else
        {
            getEditText().setText(dateFormatter.format(new Date(year - 1900, month, dayOfMonth)));
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
        timeFormatter.setLenient(true);

        // With the calendar visible the result is date plus time: the first ten characters are
        // kept as the date, or today's date is used when the text is shorter. Otherwise only the
        // time is written, so hour 7 and minute 5 become 07:05.
        if(calendarButton.getVisibility() == VISIBLE)
        {
            String value = editText.getText().toString();

            if(value.length() >= 10)
            {
                getEditText().setText(value.substring(0, 10) + " " + timeFormatter.format(new Time(hour, minute, 0)));
            }
            else
            {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                timeFormatter.setLenient(true);

                getEditText().setText(dateFormatter.format(new Date()) + " " + timeFormatter.format(new Time(hour, minute, 0)));
            }
        }
        else
        {
            getEditText().setText(timeFormatter.format(new Time(hour, minute, 0)));
        }
    }

    public void setCalendarVisible(boolean visible) {
        calendarButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setClockVisible(boolean visible) {
        clockButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setScanVisible(boolean visible) {
        scanButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
