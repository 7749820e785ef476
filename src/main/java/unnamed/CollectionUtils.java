package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** Kotlin's joinToString with default arguments, as the compiler calls it from Java. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Each set bit of the mask leaves an argument at its default: bit 0 the separator, bit 1 the
     * prefix, bit 2 the postfix, bits 3 and 4 the limit and its truncation mark, bit 5 the
     * transform.
     */
    public static <T> String joinToString(Iterable<? extends T> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1<? super T, ? extends CharSequence> transform, int mask) {
        return CollectionsKt.joinToString(items, (mask & 1) != 0 ? ", " : separator, (mask & 2) != 0 ? "" : prefix, (mask & 4) != 0 ? "" : postfix, -1, "...", (mask & 32) != 0 ? null : transform);
    }
}
