package com.syvinix.app;

import unnamed.BinaryFunction;
import unnamed.LaunchScope;
import unnamed.Resumable;
import unnamed.ResultChecks;
import unnamed.SuspendBlock;
import unnamed.UnitValue;

/* Coroutine body that reports a failed file save to the user. */
public final class SaveFailedCoroutine extends SuspendBlock implements BinaryFunction {
    public final Exception $e;
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure in the resume value before the toast is shown.
        ResultChecks.throwOnFailure($result);
        // getMessage may be null, and string concatenation then shows the text "null".
        this.mainActivity.showToast("Failed to save file: " + this.$e.getMessage());
        return UnitValue.INSTANCE;
    }

    public SaveFailedCoroutine(MainActivity mainActivity, Exception exception, Resumable completion) {
        super(completion);
        this.mainActivity = mainActivity;
        this.$e = exception;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        // Carries the captured exception into each new instance so every launch reports the same
        // error.
        return new SaveFailedCoroutine(this.mainActivity, this.$e, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((SaveFailedCoroutine) create((LaunchScope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
    }
}
