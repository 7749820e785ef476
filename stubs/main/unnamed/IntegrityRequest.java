// Stand-in for Google's Play Integrity library (not served here). It never issues a token.
package unnamed;

public final class IntegrityRequest {
    public final String nonce;
    public final Long cloudProjectNumber;

    public IntegrityRequest(String nonce, Long cloudProjectNumber) {
        this.nonce = nonce;
        this.cloudProjectNumber = cloudProjectNumber;
    }

    @Override
    public String toString() {
        return "IntegrityTokenRequest{nonce=" + nonce + ", cloudProjectNumber=" + cloudProjectNumber + "}";
    }
}
