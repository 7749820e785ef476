package unnamed;

import app.solvevia.vpn.MainActivity;

/** Hands the integrity response to MainActivity.onIntegrityToken (id 3). */
public final class CallbackLambda implements Callback {
    private final Reply reply;

    public CallbackLambda(int id, Reply reply) {
        this.reply = reply;
    }

    @Override
    public void call(Object value) {
        MainActivity.onIntegrityToken(reply, (IntegrityResponse) value);
    }
}
