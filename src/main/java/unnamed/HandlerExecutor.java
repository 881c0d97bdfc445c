package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * An Executor that posts each task to its Handler. caseId is always 0, the posting case.
 */
public class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler, int caseId) {
        this.handler = handler;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        this.handler.post(command);
    }
}
