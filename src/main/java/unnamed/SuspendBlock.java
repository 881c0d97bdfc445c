package unnamed;

/**
 * Base of the Java coroutine bodies: a body is created per launch with its completion and run
 * through invokeSuspend.
 */
public abstract class SuspendBlock implements Resumable {
    public final Resumable completion;

    public SuspendBlock(Resumable completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    public abstract Resumable create(Object value, Resumable completion);
}
