/*
 * InputFilter that accepts an edit only if the whole resulting text matches the pattern.
 * Subclasses must therefore supply patterns that describe every valid partial entry.
 */
package input.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexInputFilter implements InputFilter {
    private final Pattern pattern;
    private static final String tag = RegexInputFilter.class.getSimpleName();

    public RegexInputFilter(String pattern) {
        this(Pattern.compile(pattern));
    }

    public RegexInputFilter(Pattern pattern) {
        super();
        if (pattern == null) {
            throw new IllegalArgumentException(tag + " requires a regex.");
        }
        this.pattern = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // An empty String source, as in a deletion, is accepted without matching, so removing
        // characters can leave text the pattern would not allow.
        if (source.equals("")) {
            return null;
        }

        StringBuilder newVal = new StringBuilder(dest);
        newVal.replace(dstart, dend, source.subSequence(start, end).toString());
        Matcher matcher = pattern.matcher(newVal);

        if (!matcher.matches()) {
            // When the edit replaced existing characters, returning them keeps dest unchanged; for
            // a pure insertion, the empty string drops the typed text.
            if (dstart != dend) {
                return dest.subSequence(dstart, dend).toString();
            }
            return "";
        }

        return null;
    }
}
