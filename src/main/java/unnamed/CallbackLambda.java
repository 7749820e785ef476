/*
 * Wraps a Reply so that a later call with an integrity response reaches
 * MainActivity.onIntegrityToken with that reply, and returns its Unit result as is.
 */
package unnamed;

import app.solvevia.vpn.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Hands the integrity response to MainActivity.onIntegrityToken (id 3). */
public final class CallbackLambda implements Function1<IntegrityResponse, Unit> {
    private final Reply reply;

    public CallbackLambda(int id, Reply reply) {
        this.reply = reply;
    }

    @Override
    public Unit invoke(IntegrityResponse value) {
        return MainActivity.onIntegrityToken(reply, value);
    }
}
