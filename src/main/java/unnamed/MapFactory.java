package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Kotlin's mapOf: the pairs in the order given. */
public final class MapFactory {
    private MapFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> of(KeyValue... pairs) {
        Map<K, V> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put((K) pair.key, (V) pair.value);
        }
        return map;
    }
}
