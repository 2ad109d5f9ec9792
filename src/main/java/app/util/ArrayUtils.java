/*
 * Small loops over collections, driven by the app's ItemFilter, ItemFunction and ItemPredicate
 * interfaces. Each method walks its input once in iteration order. The search methods stop at the
 * first hit, and the list-building ones fill a fresh ArrayList. Only first accepts a null
 * collection.
 */
package app.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Collection helpers. Lists come back as new ArrayLists; the inputs are never changed.
 */
public class ArrayUtils {

    public static <T> ArrayList<T> filter(Collection<T> items, ItemFilter<T> filter) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            if (filter.apply(item))
                result.add(item);
        }
        return result;
    }

    /** Stable: items with equal keys keep their order. */
    public static <T, K extends Comparable<? super K>> ArrayList<T> sortBy(Collection<T> items, ItemFunction<T, K> key) {
        ArrayList<T> result = new ArrayList<>(items);
        // Comparator.comparing needs non-null keys. Sorting twice gives a secondary order: sorting
        // by left and then by top puts (top 0, left 5), (top 1, left 0), (top 0, left 2) as left
        // 2, left 5, then the top-1 item.
        result.sort(Comparator.comparing(key::apply));
        return result;
    }

    public static <T> T first(List<T> items) {
        // Null and empty both give null, just like a list whose first element is null.
        return items == null || items.isEmpty() ? null : items.get(0);
    }

    public static <T> T findFirst(Collection<T> items, ItemPredicate<T> predicate) {
        for (T item : items) {
            if (predicate.apply(item))
                return item;
        }
        // Null when nothing matches; find and anyMatch share this loop.
        return null;
    }

    public static <T> T find(Collection<T> items, ItemPredicate<T> predicate) {
        return findFirst(items, predicate);
    }

    public static <T> boolean anyMatch(Collection<T> items, ItemPredicate<T> predicate) {
        return findFirst(items, predicate) != null;
    }

    public static <T> boolean all(Collection<T> items, ItemPredicate<T> predicate) {
        for (T item : items) {
            if (!predicate.apply(item))
                return false;
        }
        // An empty collection gives true.
        return true;
    }

    /** 0 for no items. */
    public static <T> int max(Collection<T> items, ItemFunction<T, Integer> value) {
        int max = 0;
        boolean any = false;
        for (T item : items) {
            int v = value.apply(item);
            // The first value is taken even when it is negative, so values -3 and -1 give -1, not
            // 0.
            if (!any || v > max)
                max = v;
            any = true;
        }
        return max;
    }

    public static <T, R> ArrayList<R> map(Collection<T> items, ItemFunction<T, R> function) {
        ArrayList<R> result = new ArrayList<>();
        for (T item : items)
            result.add(function.apply(item));
        return result;
    }

    public static String join(Collection<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first)
                sb.append(separator);
            // A null item is written as "null"; joining [1, 2] with ", " gives "1, 2".
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> items, Class<T> type) {
        // An array of the runtime type and the exact size, so toArray fills it instead of
        // allocating another.
        return items.toArray((T[]) Array.newInstance(type, items.size()));
    }

    public static <T> T[] copyOf(T[] items, int length) {
        // A longer length pads the copy with null, and a shorter one truncates it.
        return Arrays.copyOf(items, length);
    }

    public static <T> ArrayList<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }

    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... items) {
        // Copied into an ArrayList so the result can grow; Arrays.asList alone is fixed-size and
        // backed by the varargs array.
        return new ArrayList<>(Arrays.asList(items));
    }
}
