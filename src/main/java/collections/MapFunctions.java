/*
 * Static facade that forwards an integer sign helper to IntUtils and builds maps from pair
 * iterables through PairMaps.
 */
package collections;

import java.util.Map;

import pairs.Pair;

public final class MapFunctions extends MapUtils {
    public static int sign(int a) {
        return IntUtils.sign(a);
    }

    public static <K, V> Map<K, V> mapOf(Iterable<? extends Pair<? extends K, ? extends V>> pairs) {
        return PairMaps.mapOf(pairs);
    }
}
