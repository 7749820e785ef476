// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

public interface SuccessListener {
    void onSuccess(Object value);
}
