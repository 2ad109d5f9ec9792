/*
 * Restricts an edited number to at most maxIntegerDigits characters before the decimal point and
 * maxFractionDigits after it. It rebuilds the text the edit would produce and counts both sides.
 */
package input.filter;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {
    private final int maxIntegerDigits;
    private final int maxFractionDigits;

    public DecimalInputFilter(int maxIntegerDigits, int maxFractionDigits) {
        this.maxIntegerDigits = maxIntegerDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A non-positive limit on either side turns the filter off, and every edit is accepted.
        if (maxIntegerDigits <= 0 || maxFractionDigits <= 0) {
            return null;
        }

        StringBuilder newVal = new StringBuilder(dest);
        newVal.replace(dstart, dend, source.subSequence(start, end).toString());
        String str = newVal.toString();

        int integerDigits = 0;
        int fractionDigits = 0;
        boolean hasDot = false;
        // Every non-dot character counts as a digit, and a second dot changes nothing: with limits
        // 3 and 2, the text 12.3.4 counts 2 integer and 2 fraction characters and passes.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '.') {
                hasDot = true;
            } else {
                if (hasDot) {
                    fractionDigits++;
                } else {
                    integerDigits++;
                }
            }
        }

        // Rejection returns the replaced text so the edit has no effect; with limits 3 and 2,
        // typing 5 into 12.34 yields 12.345 and is refused.
        if (integerDigits > maxIntegerDigits || fractionDigits > maxFractionDigits) {
            return dest.subSequence(dstart, dend).toString();
        }

        return null;
    }
}
