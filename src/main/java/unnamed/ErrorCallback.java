package unnamed;

/**
 * Called with the error text when authentication fails or is cancelled.
 */
public interface ErrorCallback {
    void invoke(String error);
}
