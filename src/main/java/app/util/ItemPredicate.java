/*
 * Yes-or-no test for the ArrayUtils search methods: findFirst, find, anyMatch, all.
 */
package app.util;

public interface ItemPredicate<T> {
    boolean apply(T item);
}
