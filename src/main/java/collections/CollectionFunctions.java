/*
 * Static facade that forwards list creation and initialization to ListBuilders and iterable
 * lookups to CollectionUtils. It adds no logic of its own.
 */
package collections;

import java.util.List;

public final class CollectionFunctions extends ArrayUtils {
    public static <T> List<T> listOf(T... elements) {
        return ListBuilders.listOf(elements);
    }

    public static void ensureInit() {
        ListBuilders.ensureInit();
    }

    public static <T> int indexOf(Iterable<? extends T> iterable, int index) {
        return CollectionUtils.indexOf(iterable, index);
    }
}
