package com.syvinix.app;

import android.util.Base64;

import kotlinx.coroutines.Dispatchers;

import unnamed.BinaryFunction;
import unnamed.ContextUtilsKt;
import unnamed.LaunchScope;
import unnamed.Resumable;
import unnamed.ResultChecks;
import unnamed.SuspendBlock;
import unnamed.UnitValue;

/* Coroutine body that decodes a file the page sent as base64 and hands it to the main thread to be saved. */
public final class BlobDataCoroutine extends SuspendBlock implements BinaryFunction {
    /** The page sends larger files in chunks (its THRESHOLD), so one blob over this is refused. */
    public static final int MAX_BLOB_SIZE = 52428800;
    public final String base64Data;
    public final MainActivity mainActivity;
    public final String fileName;
    public final String mimeType;
    private LaunchScope scope;

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultChecks.throwOnFailure($result);
        try {
            byte[] bytes = Base64.decode(this.base64Data, Base64.DEFAULT);
            if (bytes.length > MAX_BLOB_SIZE) {
                ContextUtilsKt.launch(this.scope, Dispatchers.getMain(), new FileTooLargeCoroutine(this.mainActivity, null), 2);
            } else {
                ContextUtilsKt.launch(this.scope, Dispatchers.getMain(), new SaveFileCoroutine(this.mainActivity, bytes, this.fileName, this.mimeType, null), 2);
            }
        } catch (Exception e) {
            ContextUtilsKt.launch(this.scope, Dispatchers.getMain(), new SaveFailedCoroutine(this.mainActivity, e, null), 2);
        }
        return UnitValue.INSTANCE;
    }

    public BlobDataCoroutine(String base64Data, MainActivity mainActivity, String fileName, String mimeType, Resumable completion) {
        super(completion);
        this.base64Data = base64Data;
        this.mainActivity = mainActivity;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        // The new instance keeps the scope it runs in, so the main-thread steps are its children.
        BlobDataCoroutine coroutine = new BlobDataCoroutine(this.base64Data, this.mainActivity, this.fileName, this.mimeType, completion);
        coroutine.scope = (LaunchScope) value;
        return coroutine;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((BlobDataCoroutine) create((LaunchScope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
    }
}
