/*
 * Its own type lets a cancelled child tell who cancelled it; ScopedFlowCollectorTest checks this
 * name.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/** What ScopedFlowCollector cancels its previous child with. */
public final class ChildCancellationException extends CancellationException {
    public ChildCancellationException(String message) {
        super(message);
    }
}
