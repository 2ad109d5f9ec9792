/*
 * Small string helpers: digit-prefix parsing into int or long, character whitelisting, hashing
 * into raw bytes or uppercase hex, and converting text into Android Spanned HTML for a TextView.
 * fromHtmlText decides with isWellFormedHtml whether text is treated as markup or escaped first,
 * and setHtmlText applies the result to a view.
 */
package app.support;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import app.logging.Logger;

public class StringUtils {
    /**
     * Parses the prefix of the string to an integer.
     *
     * @param value integer prefix
     * @return integer
     */
    public static int parseIntPrefix(String value) {
        // Reads leading ASCII digits until the first other character. For example, "42ab" gives
        // 42, while "", "-5" and "x1" give 0. Values beyond the int range wrap under Java integer
        // arithmetic.
        int result = 0;

        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') // allow only digits
            {
                break;
            }

            result = (result * 10) + digitValue(value.charAt(i));
        }

        return result;
    }

    /**
     * Parses the prefix of the string to a long.
     *
     * @param value long prefix
     * @return long
     */
    public static long parseLongPrefix(String value) {
        // Same prefix rule as parseIntPrefix, but accumulated in a long. For example,
        // "123456789012x" gives 123456789012.
        long result = 0;

        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) < '0' || value.charAt(i) > '9') // allow only digits
            {
                break;
            }

            result = (result * 10) + digitValue(value.charAt(i));
        }

        return result;
    }

    /**
     * Checker if source string contains only allowed characters.
     *
     * @param source       source string
     * @param allowedChars allowed characters
     * @return result of checker
     */
    public static boolean containsOnlyChars(String source, String allowedChars) {
        // Checks each character of source against allowedChars. An empty source returns true.
        for (int i = 0; i < source.length(); i++) {
            if (!allowedChars.contains(String.valueOf(source.charAt(i)))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns digit value for given char.
     *
     * @param value char to parse
     * @return digit value
     */
    private static int digitValue(char value) {
        // '0' and every non-digit both map to 0 through the default value. The callers only pass
        // characters they have already checked to be digits.
        int result = 0;

        switch (value) {
            case '1':
                result = 1;
                break;
            case '2':
                result = 2;
                break;
            case '3':
                result = 3;
                break;
            case '4':
                result = 4;
                break;
            case '5':
                result = 5;
                break;
            case '6':
                result = 6;
                break;
            case '7':
                result = 7;
                break;
            case '8':
                result = 8;
                break;
            case '9':
                result = 9;
                break;
        }

        return result;
    }

    public static byte[] digest(String data, String hashType) {
        // Encodes with the platform default charset, so the hash depends on that encoding for
        // non-ASCII text.
        byte[] b = data.getBytes();
        byte result[];
        MessageDigest digest;

        try {
            digest = MessageDigest.getInstance(hashType);
        } catch (NoSuchAlgorithmException e) {
            Logger.exception("StringUtils", e.getMessage(), e);
            // An unknown algorithm name is turned into an unchecked exception, so callers get no
            // checked exception to handle.
            throw new RuntimeException("Can't compute digest");
        }

        digest.update(b);
        result = digest.digest();

        return result;
    }

    public static String sha1Hex(String data) {
        return hexDigest(data, "SHA-1");
    }

    public static String hexDigest(String data, String hashType) {
        // Only a starting size for the builder. Longer digests still fit because the builder
        // grows.
        final int INITIAL_CAPACITY = 40; // sha1: 40, md5: 32
        StringBuilder result;

        byte b[];

        result = new StringBuilder(INITIAL_CAPACITY);
        b = digest(data, hashType);

        for (byte bi : b) {
            // Each byte becomes two uppercase hex characters, with negative bytes formatted as
            // unsigned. For example, -1 gives "FF" and 10 gives "0A", so a SHA-1 digest of 20
            // bytes yields 40 characters.
            result.append(String.format("%02X", bi));
        }

        return result.toString();
    }

    public static Spanned fromHtmlText(String str) {
        Spanned result = null;

        if (str != null) {
            String data;

            if (isWellFormedHtml(str)) {
                data = str;
            } else {
                // Text that does not look like balanced markup is escaped, so characters such as
                // "<" are shown literally instead of being read as tags.
                data = Html.escapeHtml(str);
            }

            // Done after escaping so plain text keeps its line breaks, which HTML rendering would
            // otherwise collapse.
            data = data.replace("\n", "<br/>");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT);
            } else //noinspection deprecation
            {
                result = Html.fromHtml(data);
            }
        }

        return result;
    }

    private static boolean isWellFormedHtml(String value) {
        // A light heuristic, not a parser. Angle brackets must pair up in count, and every opening
        // tag name must later be removed by a matching closing tag. For example, "<b>x</b>" gives
        // 2 opens, 2 closes and an empty tag list, so it returns true, while "a < b" has 1 open
        // and 0 closes, so it returns false.
        List<String> tags = new ArrayList<>();
        int state = 0;

        long openCount = 0;
        long closeCount = 0;
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '<') {
                openCount++;
                state = 1;
                buffer.setLength(0);
            } else if (value.charAt(i) == '>') {
                closeCount++;
                state = 0;

                String tag = buffer.toString();
                buffer.setLength(0);

                // Tags ending in '/' are self-closing and do not need a partner. An empty "<>" is
                // counted but otherwise ignored.
                if (tag.length() > 0 && tag.charAt(tag.length() - 1) != '/') {
                    if (tag.charAt(0) == '/') {
                        // Removes one matching open tag by name. A closing tag with no open
                        // partner leaves the list unchanged.
                        int pos = tags.indexOf(tag.substring(1));
                        if (pos >= 0 && pos < tags.size()) {
                            tags.remove(pos);
                        }
                    } else {
                        tags.add(tag);
                    }
                }
            } else if (state == 1) {
                // Only the tag name before the first space is recorded, so "<a href=...>" is
                // stored as "a" and matches "</a>".
                if (value.charAt(i) == ' ') {
                    // for open tags, we care about first word only
                    state = 0;
                } else {
                    buffer.append(value.charAt(i));
                }
            }
        }

        int unfinished = tags.size();
        buffer.setLength(0);
        tags.clear();

        return openCount == closeCount && unfinished == 0;
    }

    public static void setHtmlText(TextView textView, String html) {
        // A null view or null text leaves the view unchanged, because fromHtmlText returns null
        // for null input.
        if (textView != null) {
            Spanned spannable = fromHtmlText(html);

            if (spannable != null) {
                textView.setText(spannable);
            }
        }
    }
}
