package unnamed;

import com.syvinix.app.MainActivity;

/* The start-up coroutine body MainActivity launches on the IO dispatcher; nothing in the app names
   any start-up work for it, so it only completes. */
public final class InitCoroutine extends SuspendBlock implements BinaryFunction {
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultChecks.throwOnFailure($result);
        return UnitValue.INSTANCE;
    }

    public InitCoroutine(MainActivity mainActivity, Resumable completion) {
        super(completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        return new InitCoroutine(this.mainActivity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((InitCoroutine) create((LaunchScope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
    }
}
