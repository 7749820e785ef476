package unnamed;

/** A function of one value. */
public interface Callback {
    void call(Object value);
}
