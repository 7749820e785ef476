// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

/** The token request that a bound service would run; none is bound here. */
public final class TokenRequestCall {
    public TokenRequestCall(IntegrityServiceClient client, TaskSource source, byte[] nonce, Long cloudProjectNumber, TaskSource failures, IntegrityRequest request) {
    }
}
