/*
 * Passes a captured byte array, file name and MIME type to the main activity's saveFile in one
 * step, without suspending. Starting it through invoke or create builds a new instance that
 * carries the same activity and the same three values.
 */
package com.syvinix.app;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/* Coroutine body that hands the given bytes to the activity to be saved as a file. */
public final class SaveFileCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final MainActivity mainActivity;
    /**
     * The constructor stores this array reference as given and it is passed straight on, so any
     * change made to the array before the coroutine runs is what saveFile receives.
     */
    public final byte[] bytes;
    public final String fileName;
    public final String mimeType;

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure result first, so saveFile is reached only on a normal start.
        ResultKt.throwOnFailure($result);
        this.mainActivity.saveFile(this.fileName, this.bytes, this.mimeType);
        return Unit.INSTANCE;
    }

    public SaveFileCoroutine(MainActivity mainActivity, byte[] bytes, String fileName, String mimeType, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.mainActivity = mainActivity;
        this.bytes = bytes;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        return new SaveFileCoroutine(this.mainActivity, this.bytes, this.fileName, this.mimeType, completion);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((SaveFileCoroutine) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }
}
