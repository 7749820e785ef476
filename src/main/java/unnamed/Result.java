/*
 * A success is the bare value and a failure is a Failure wrapper. So constructor_impl returns its
 * argument unchanged, and isFailure_impl only checks for the wrapper type.
 */
package unnamed;

/** kotlin.Result's boxed form, with the members that compiled Java calls by their JVM names. */
public final class Result {
    private Result() {
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static boolean isFailure_impl(Object value) {
        return value instanceof Failure;
    }

    public static final class Failure {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
