/*
 * Limits input to an HH:mm time from 00:00 to 23:59, typed left to right.
 */
package input.filter;

public class TimeInputFilter extends RegexInputFilter {
    public TimeInputFilter() {
        super("^([0-2]|([0-1][0-9]|2[0-3])|(([0-1][0-9]|2[0-3]):)|(([0-1][0-9]|2[0-3]):[0-5])|(([0-1][0-9]|2[0-3]):)[0-5][0-9])$");
    }
}
