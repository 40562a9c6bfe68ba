/*
 * Suspendable body kept as an explicit state machine: invokeSuspend joins job, suspending while it
 * is still active, and returns Unit once it has completed.
 */
package com.lanvelio.intercom;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Job;

/**
 * Coroutine body that waits for job to complete. AacEncoder.stopSession runs it in runBlocking
 * after cancelling the session.
 */
public final class JobJoinTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Job job;
    public final int kind;
    public int label;

    public JobJoinTask(Job job, Continuation completion, int kind) {
        super(2, completion);
        this.job = job;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Each call builds a fresh instance through create, so label starts at 0 for every run.
        return ((JobJoinTask)create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Copies job and kind into a new instance bound to the new completion.
        return new JobJoinTask(this.job, completion, this.kind);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Label 0 is the first run and 1 the resume after join suspended; any other value means a
        // resume before the coroutine was started.
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Resumed with label 1 once the job has completed.
                this.label = 1;
                // When join finishes at once it returns without suspending, and the code falls
                // through to return Unit with label left at 1.
                if (this.job.join(this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
