package coroutine.context;

import core.Result;
import core.Unit;

import functions.Function2;

import internal.Intrinsics;

import intrinsics.IntrinsicsKt;

public final class StartCoroutineKt
{
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R r, Continuation<? super T> continuation) {
        Intrinsics.f(block, "$this$startCoroutine");
        Intrinsics.f(continuation, "completion");
        Continuation c = IntrinsicsKt.b(IntrinsicsKt.a(block, r, continuation));
        Unit unit = Unit.INSTANCE;
        Result.Companion companion = Result.Companion;
        // The coroutine is started by a single resume whose value is Unit. The block's own result
        // is not returned here.
        c.resumeWith(Result.a(unit));
    }
}
