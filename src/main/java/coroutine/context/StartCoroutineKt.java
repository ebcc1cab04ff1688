/*
 * Starts a coroutine body that takes a receiver, finishing into the given completion continuation.
 */
package coroutine.context;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class StartCoroutineKt
{
    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R r, Continuation<? super T> continuation) {
        Intrinsics.checkNotNullParameter(block, "$this$startCoroutine");
        Intrinsics.checkNotNullParameter(continuation, "completion");
        // The body becomes a continuation ending in completion, which is then passed through the
        // interceptor of its context before it is resumed.
        Continuation c = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, r, continuation));
        Unit unit = Unit.INSTANCE;
        // Resuming with Unit runs the body from its start.
        c.resumeWith(unit);
    }
}
