// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

/** The store check's state; nothing is cached here. */
public final class CheckState {
}
