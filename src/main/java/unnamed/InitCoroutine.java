package unnamed;

import com.syvinix.app.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* The start-up coroutine body MainActivity launches on the IO dispatcher; nothing in the app names
   any start-up work for it, so it only completes. */
public final class InitCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        return Unit.INSTANCE;
    }

    public InitCoroutine(MainActivity mainActivity, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        return new InitCoroutine(this.mainActivity, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((InitCoroutine) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }
}
