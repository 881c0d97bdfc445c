package com.syvinix.app;

import unnamed.BinaryFunction;
import unnamed.LaunchScope;
import unnamed.Resumable;
import unnamed.ResultChecks;
import unnamed.SuspendBlock;
import unnamed.UnitValue;

/* Coroutine body that hands the given bytes to the activity to be saved as a file. */
public final class SaveFileCoroutine extends SuspendBlock implements BinaryFunction {
    /**
     * The activity is held until the coroutine runs, so saveFile is called on that same instance.
     */
    public final MainActivity mainActivity;
    public final byte[] bytes;
    public final String fileName;
    public final String mimeType;

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure carried in the resume value before any side effect, so a failed
        // resume never triggers a save.
        ResultChecks.throwOnFailure($result);
        this.mainActivity.saveFile(this.fileName, this.bytes, this.mimeType);
        return UnitValue.INSTANCE;
    }

    public SaveFileCoroutine(MainActivity mainActivity, byte[] bytes, String fileName, String mimeType, Resumable completion) {
        super(completion);
        this.mainActivity = mainActivity;
        this.bytes = bytes;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        // Copies all captured values into a fresh instance bound to the new completion, so each
        // launch gets its own state.
        return new SaveFileCoroutine(this.mainActivity, this.bytes, this.fileName, this.mimeType, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Starts the body with the unit value as the first resume result.
        return ((SaveFileCoroutine) create((LaunchScope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
    }
}
