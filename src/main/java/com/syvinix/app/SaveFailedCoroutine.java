/*
 * Shows a toast on the main activity reporting a failed file save, followed by the captured
 * exception's message, and runs to completion without suspending.
 */
package com.syvinix.app;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Coroutine body that reports a failed file save to the user. */
public final class SaveFailedCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * The toast ends with this exception's getMessage text; a null message is concatenated as the
     * word null, giving "Failed to save file: null".
     */
    public final Exception $e;
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        this.mainActivity.showToast("Failed to save file: " + this.$e.getMessage());
        return Unit.INSTANCE;
    }

    public SaveFailedCoroutine(MainActivity mainActivity, Exception exception, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.mainActivity = mainActivity;
        this.$e = exception;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        // Copies both captured values into a new instance tied to the given completion, so each
        // launch starts from fresh coroutine state.
        return new SaveFailedCoroutine(this.mainActivity, this.$e, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((SaveFailedCoroutine) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }
}
