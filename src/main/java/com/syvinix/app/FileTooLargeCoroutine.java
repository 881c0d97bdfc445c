package com.syvinix.app;

import unnamed.BinaryFunction;
import unnamed.LaunchScope;
import unnamed.Resumable;
import unnamed.ResultChecks;
import unnamed.SuspendBlock;
import unnamed.UnitValue;

/* Coroutine body that tells the user the file is too large. */
public final class FileTooLargeCoroutine extends SuspendBlock implements BinaryFunction {
    public final MainActivity mainActivity;

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows a failure carried in the resume value, so the toast shows only on a normal
        // start.
        ResultChecks.throwOnFailure($result);
        this.mainActivity.showToast("File too large. Please use chunked transfer.");
        return UnitValue.INSTANCE;
    }

    public FileTooLargeCoroutine(MainActivity mainActivity, Resumable completion) {
        super(completion);
        this.mainActivity = mainActivity;
    }

    @Override
    public final Resumable create(Object value, Resumable completion) {
        // Builds a new instance per launch so the completion is never shared.
        return new FileTooLargeCoroutine(this.mainActivity, completion);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // The first resume value is unit, which passes the failure check.
        return ((FileTooLargeCoroutine) create((LaunchScope) scope, (Resumable) completion)).invokeSuspend(UnitValue.INSTANCE);
    }
}
