package com.syvinix.app;

import android.util.Base64;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/* Coroutine body that decodes a file the page sent as base64 and hands it to the main thread to be saved. */
public final class BlobDataCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /** The page sends larger files in chunks (its THRESHOLD), so one blob over this is refused. */
    public static final int MAX_BLOB_SIZE = 52428800;
    public final String base64Data;
    public final MainActivity mainActivity;
    public final String fileName;
    public final String mimeType;
    private CoroutineScope scope;

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        try {
            byte[] bytes = Base64.decode(this.base64Data, Base64.DEFAULT);
            if (bytes.length > MAX_BLOB_SIZE) {
                BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new FileTooLargeCoroutine(this.mainActivity, null));
            } else {
                BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SaveFileCoroutine(this.mainActivity, bytes, this.fileName, this.mimeType, null));
            }
        } catch (Exception e) {
            BuildersKt.launch(this.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SaveFailedCoroutine(this.mainActivity, e, null));
        }
        return Unit.INSTANCE;
    }

    public BlobDataCoroutine(String base64Data, MainActivity mainActivity, String fileName, String mimeType, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.base64Data = base64Data;
        this.mainActivity = mainActivity;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final Continuation create(Object value, Continuation<?> completion) {
        // The new instance keeps the scope it runs in, so the main-thread steps are its children.
        BlobDataCoroutine coroutine = new BlobDataCoroutine(this.base64Data, this.mainActivity, this.fileName, this.mimeType, completion);
        coroutine.scope = (CoroutineScope) value;
        return coroutine;
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((BlobDataCoroutine) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }
}
