// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

public final class TokenResponse extends IntegrityResponse {
    public String token;
}
