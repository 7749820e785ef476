// Stand-in for libbox, the sing-box tunnel engine (a native library that can't be had here).
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    RoutePrefixIterator(List<RoutePrefix> prefixes) {
        iterator = prefixes.iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public RoutePrefix next() {
        return iterator.next();
    }
}
