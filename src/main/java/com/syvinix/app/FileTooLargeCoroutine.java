/*
 * Shows a fixed toast on the main activity saying the file is too large and chunked transfer
 * should be used, as a coroutine body that runs to completion without suspending.
 */
package com.syvinix.app;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Coroutine body that tells the user the file is too large. */
public final class FileTooLargeCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Activity whose showToast receives the message; create copies it into each new instance.
     */
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows if the coroutine was resumed with a failure, so the toast only appears on a
        // normal start.
        ResultKt.throwOnFailure($result);
        this.mainActivity.showToast("File too large. Please use chunked transfer.");
        return Unit.INSTANCE;
    }

    public FileTooLargeCoroutine(MainActivity mainActivity, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        // Builds a fresh instance bound to the given completion; the scope argument is ignored.
        return new FileTooLargeCoroutine(this.mainActivity, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((FileTooLargeCoroutine) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }
}
