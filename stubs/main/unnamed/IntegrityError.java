// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

public final class IntegrityError extends Exception {
    public IntegrityError(int code, Throwable cause) {
        super("Integrity API error (" + code + ")", cause);
    }
}
