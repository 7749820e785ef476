package unnamed;

/** A key with its value, as Kotlin's `to` makes them for mapOf. */
public final class KeyValue {
    final Object key;
    final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
