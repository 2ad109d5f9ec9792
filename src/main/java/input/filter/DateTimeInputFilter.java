/*
 * Checks each edit of a date-time field in two stages. The regex handed to RegexInputFilter
 * accepts every partial form of yyyy-MM-dd HH:mm. When it accepts, filter rebuilds the text the
 * edit would produce and, once the first ten characters form a whole date, parses and re-formats
 * them, refusing the edit if the text changes. Following the InputFilter contract, returning null
 * keeps the edit and returning the replaced slice of dest undoes it.
 */
package input.filter;

import android.text.Spanned;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date and time as "yyyy-MM-dd HH:mm": the prefixes DateInputFilter accepts, then after a complete
 * date a space and the prefixes TimeInputFilter accepts.
 */
public class DateTimeInputFilter extends RegexInputFilter {
    /**
     * A complete date only: years 1700 to 9999, months 01 to 12, days 01 to 31 in any month.
     */
    private static final String DATE = "(1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])";
    /**
     * Every prefix of HH:mm from a single hour digit up to the full time, with hours 00 to 23.
     */
    private static final String TIME = "([0-2]|([0-1][0-9]|2[0-3])|(([0-1][0-9]|2[0-3]):)|(([0-1][0-9]|2[0-3]):[0-5])|(([0-1][0-9]|2[0-3]):)[0-5][0-9])";

    public DateTimeInputFilter() {
        super("^(([1-9])|((1[7-9]|[2-9][0-9]))|((1[7-9][0-9]|[2-9][0-9]{2}))|((1[7-9][0-9]{2}|[2-9][0-9]{3})-?)|((1[7-9][0-9]{2}|[2-9][0-9]{3})-[0-1])|((1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-?)|((1[7-9][0-9]{2}|[2-9][0-9]{3})-(0[1-9]|1[0-2])-[0-3])|(" + DATE + " ?)|(" + DATE + " " + TIME + "))$");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        if (result == null) {
            // The text as it would be after the edit: the span dstart to dend of dest is replaced
            // by source from start to end.
            StringBuilder newVal = new StringBuilder(dest);
            newVal.replace(dstart, dend, source.subSequence(start, end).toString());
            // Until the date is complete there is no day to check.
            if (newVal.length() < 10) {
                return null;
            }
            String dateString = newVal.substring(0, 10);
            // As in DateInputFilter, a day the month lacks does not survive the round trip.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Lenient parsing rolls a 31st in a 30-day month over to the 1st of the next month, so
            // the formatted text differs.
            dateFormat.setLenient(true);
            try {
                if (!dateFormat.format(dateFormat.parse(dateString)).equals(dateString)) {
                    return dest.subSequence(dstart, dend).toString();
                }
                return null;
            } catch (ParseException e) {
                // Text the date format cannot parse is refused in the same way.
                return dest.subSequence(dstart, dend).toString();
            }
        }
        return result;
    }
}
