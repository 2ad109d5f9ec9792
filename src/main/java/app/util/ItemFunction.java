/*
 * Maps one item to a value, for ArrayUtils map, sortBy and max.
 */
package app.util;

public interface ItemFunction<T, R> {
    R apply(T item);
}
