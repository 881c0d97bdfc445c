package unnamed;

/**
 * Called when authentication succeeds.
 */
public interface SuccessCallback {
    void invoke();
}
