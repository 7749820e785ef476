package unnamed;

/** What VpnState calls with each state and its error. */
public interface StateListener {
    void invoke(String state, String error);
}
