/*
 * Limits a text field to a yyyy-MM-dd date typed left to right. The superclass regex accepts only
 * valid prefixes of such a date, with years from 1700, months 01 to 12 and days 01 to 31. Once the
 * text reaches ten characters, a SimpleDateFormat round-trip rejects days that do not exist in
 * that month.
 */
package input.filter;

import android.text.Spanned;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateInputFilter extends RegexInputFilter {
    public DateInputFilter() {
        super("^(([1-9])|((1[7-9]|[2-9][0-9]))|((1[7-9][0-9]|[2-9][0-9]{2}))|((1[7-9][0-9]{2}|[2-9][0-9]{3})-?)|((1[7-9][0-9]{2}|[2-9][0-9]{3})-[0-1])|((1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-?)|((1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-[0-3])|((1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])))$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        // null from the regex filter means the edit is accepted so far; any other value is the
        // superclass's replacement and is returned unchanged.
        if (result == null) {
            StringBuilder newVal = new StringBuilder(dest);
            newVal.replace(dstart, dend, source.subSequence(start, end).toString());
            String dateString = newVal.toString();
            // Partial dates cannot yet be checked against the calendar, so they are allowed as
            // they are.
            if (dateString.length() != 10) {
                return null;
            }
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setLenient(true);
            try {
                // Lenient parsing rolls an impossible date forward, and formatting it again
                // exposes the mismatch: 2023-02-30 parses to 2023-03-02 and is rejected, while
                // 2024-02-29 round-trips and is accepted.
                if (!dateFormat.format(dateFormat.parse(dateString)).equals(newVal.toString())) {
                    return dest.subSequence(dstart, dend).toString();
                }
                return null;
            } catch (ParseException e) {
                // Unparseable text is rejected the same way, by returning the replaced span of
                // dest so the text stays as it was.
                return dest.subSequence(dstart, dend).toString();
            }
        }
        return result;
    }
}
