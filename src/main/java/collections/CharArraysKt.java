/*
 * Static facade that forwards single-element extraction on char arrays to CharArrayUtils.
 */
package collections;

public final class CharArraysKt extends CharArrayUtils {
    public static char single(char[] array) {
        return CharArrayUtils.single(array);
    }
}
