/*
 * Checks the edit control in several ways: focus and typed text sent back as SETWINDOWTEXT, the
 * length limit and hint, password style, and the calculator button and its result. It also checks
 * the date and time pickers, the input filters for date, date-time and decimal values, and
 * switching back to plain text. The last test calls the date filters directly under another
 * default locale. The type helper feeds text one character at a time so the filters act on each
 * keystroke.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.SpannedString;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.maltaisn.calcdialog.CalcDialog;

import java.math.BigDecimal;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.widget.ValueEditLayout;
import input.filter.DateInputFilter;
import input.filter.DateTimeInputFilter;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class EditControlTest extends SessionTest {

    @Test
    public void focusAndTypingAreSent() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETWINDOWHINT 2,\"code\"", "SETEDITLENGTH 2,4");
        EditText edit = ((ValueEditLayout) session.view(2)).getEditText();

        // FOCUS 2 is sent without any SETFOCUS line, so the only edit takes focus on its own when
        // created.
        assertEquals("FOCUS 2", session.sent("FOCUS"));
        session.await(() -> "code".equals(String.valueOf(edit.getHint())));
        edit.getText().append("abcde");
        // SETEDITLENGTH 4 keeps the fifth character out, so only abcd is sent, quoted as text.
        assertEquals("SETWINDOWTEXT 2,\"abcd\"", session.sent("SETWINDOWTEXT"));
    }

    @Test
    public void passwordStyleHidesTheText() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETEDITSTYLE 2,256");
        EditText edit = ((ValueEditLayout) session.view(2)).getEditText();

        // Style 256 must switch the edit to a PasswordTransformationMethod, so its text is drawn
        // masked.
        session.await(() -> edit.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void calculatorResultComesBackAsWindowText() {
        start("ADDDIALOG 1", "ADDEDIT 3,1,0,0,200,30,\"7\"", "SETEDITSTYLE 3,16");
        ValueEditLayout layout = session.view(3);
        View button = layout.findViewById(R.id.calculator);
        // Style 16 must show the calculator button and set a signed number input type.
        session.await(() -> button.getVisibility() == View.VISIBLE);

        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, layout.getEditText().getInputType());
        button.performClick();
        session.await(() -> session.activity.getSupportFragmentManager().findFragmentByTag("CALC") != null);
        CalcDialog calc = (CalcDialog) session.activity.getSupportFragmentManager().findFragmentByTag("CALC");
        // The dialog is found by the CALC tag. Its request code is the control id 3 and its
        // initial value is the edit's text 7, compared with compareTo so that BigDecimal scale
        // does not matter.
        assertEquals(3, calc.getSettings().getRequestCode());
        assertEquals(0, new BigDecimal(7).compareTo(calc.getSettings().getInitialValue()));

        // what the calculator's OK does: the activity is its callback
        session.activity.onValueEntered(calc.getSettings().getRequestCode(), new BigDecimal("12"));
        // The result is sent unquoted as 12, unlike typed text, and is also written into the edit.
        assertEquals("SETWINDOWTEXT 3,12", session.sent("SETWINDOWTEXT"));
        session.await(() -> "12".equals(layout.getEditText().getText().toString()));
    }

    @Test
    public void dateAndTimeFromThePickers() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETEDITSTYLE 2,160");
        ValueEditLayout layout = session.view(2);
        // Style 160 shows both the calendar and the clock button, and waiting on the clock means
        // the style has been applied.
        session.await(() -> layout.findViewById(R.id.clock).getVisibility() == View.VISIBLE);

        layout.findViewById(R.id.calendar).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 2 is March and the field should read
        // 2024-03-05.
        date.updateDate(2024, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date fills the first 10 characters, as in 2024-03-05, before the clock adds the
        // time.
        session.await(() -> layout.getEditText().length() == 10);
        layout.findViewById(R.id.clock).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the date alone is not a whole value yet, so only the full one is sent
        assertEquals("SETWINDOWTEXT 2,\"2024-03-05 14:07\"", session.sent("SETWINDOWTEXT"));
    }

    @Test
    public void inputFiltersKeepValuesValid() {
        // Control 2 uses style 160 for date and time, control 3 uses style 32 for a date only, and
        // control 4 uses style 8. For control 4, length 3 and precision 2 limit the digits before
        // and after the point.
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETEDITSTYLE 2,160", "ADDEDIT 3,1,0,40,200,30,\"\"",
                "SETEDITSTYLE 3,32", "ADDEDIT 4,1,0,80,200,30,\"\"", "SETEDITSTYLE 4,8", "SETEDITLENGTH 4,3",
                "SETEDITPRECISION 4,2");
        EditText dateTime = ((ValueEditLayout) session.view(2)).getEditText();
        EditText date = ((ValueEditLayout) session.view(3)).getEditText();
        EditText decimal = ((ValueEditLayout) session.view(4)).getEditText();
        // Waiting until the decimal edit has two filters lets the later style and length commands
        // take effect before typing starts.
        session.await(() -> decimal.getFilters().length == 2);

        // Each case types one key at a time, and the filter drops any key that would make the
        // value impossible. It drops the 0 of February 30, the 5 of hour 25, the key after a full
        // 23:59 and the 3 of month 13. For the decimal it drops the fourth whole digit and the
        // third decimal, so 1234.456 becomes 123.45.
        assertEquals("2024-02-3", type(dateTime, "2024-02-30"));
        assertEquals("2024-03-05 2", type(dateTime, "2024-03-05 25"));
        assertEquals("2024-03-05 23:59", type(dateTime, "2024-03-05 23:591"));
        assertEquals("2023-1", type(date, "2023-13"));
        assertEquals("123.45", type(decimal, "1234.456"));
    }

    @Test
    public void plainStyleAfterADateStyleSendsShortValues() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,200,30,\"\"", "SETEDITSTYLE 2,32", "SETEDITSTYLE 2,0");
        EditText edit = ((ValueEditLayout) session.view(2)).getEditText();
        session.await(() -> edit.getInputType() == InputType.TYPE_CLASS_TEXT);

        edit.getText().append("ab");
        // After going back to style 0 the field is plain text again, so a short partial value like
        // ab is sent at once.
        assertEquals("SETWINDOWTEXT 2,\"ab\"", session.sent("SETWINDOWTEXT"));
    }

    @Test
    public void completeDateIsKeptWhereTheLocaleHasOtherDigits() {
        Locale locale = Locale.getDefault();
        // The default locale is switched to one with other digits and restored in finally, so
        // later tests in the same JVM are not affected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // Typing 5 at the end of 2024-03-0 completes a valid date. Both filters must return
            // null, which under the InputFilter contract keeps the typed text as it is.
            assertNull(new DateInputFilter().filter("5", 0, 1, new SpannedString("2024-03-0"), 9, 9));
            assertNull(new DateTimeInputFilter().filter("5", 0, 1, new SpannedString("2024-03-0"), 9, 9));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Clears the field and appends each character separately, so every InputFilter judges a single
     * keystroke as typing would, rather than the whole string at once. It returns whatever text
     * was kept.
     */
    private static String type(EditText edit, String keys) {
        edit.setText("");
        for (char c : keys.toCharArray()) {
            edit.getText().append(String.valueOf(c));
        }
        return edit.getText().toString();
    }
}
