/*
 * One object serves as both task listeners, and target's type must match the role it plays.
 * onSuccess casts target to CallbackLambda and passes it the value, while onFailure casts it to
 * Reply; a target of the other type throws ClassCastException.
 */
package unnamed;

import app.solvevia.vpn.MainActivity;

/**
 * MainActivity's listeners by id: 10 the integrity task's success listener and 11 its failure
 * listener.
 */
public final class ListenerLambda implements SuccessListener, FailureListener {
    private final Object target;

    public ListenerLambda(int id, Object target) {
        this.target = target;
    }

    @Override
    public void onSuccess(Object value) {
        MainActivity.invokeCallback((CallbackLambda) target, value);
    }

    @Override
    public void onFailure(Exception error) {
        MainActivity.onIntegrityFailure((Reply) target, error);
    }
}
