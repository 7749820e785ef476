// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

/** Holds the process's one integrity component; callers create it under the class lock. */
public final class IntegrityComponentFactory {
    public static IntegrityComponent component;

    private IntegrityComponentFactory() {
    }
}
