package unnamed;

/**
 * Marks the synthetic constructors of companion objects; callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
