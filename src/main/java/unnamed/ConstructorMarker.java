package unnamed;

/** Marks the synthetic constructors that Kotlin adds for default arguments; never created. */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
