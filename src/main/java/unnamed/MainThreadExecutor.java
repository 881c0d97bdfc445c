package unnamed;

import android.os.Handler;

/**
 * A HandlerExecutor on a main-thread Handler.
 */
public final class MainThreadExecutor extends HandlerExecutor {
    public MainThreadExecutor(Handler handler, int caseId) {
        super(handler, caseId);
    }
}
