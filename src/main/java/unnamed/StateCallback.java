package unnamed;

/** The state listener that MainActivity keeps, so that it can remove it again. */
public interface StateCallback extends StateListener {
}
