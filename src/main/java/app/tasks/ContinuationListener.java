/*
 * Bridges task completion to a continuation. When the source task completes, onComplete hands a
 * ContinuationRunnable to the chosen executor. The runnable reads continuation and resultSource
 * from this object and then completes resultSource.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationListener<TResult, TContinuationResult> implements TaskListener<TResult> {

    private final Executor executor;

    final Continuation<TResult, TContinuationResult> continuation;

    final TaskImpl<TContinuationResult> resultSource;

    public ContinuationListener(Executor executor, Continuation<TResult, TContinuationResult> continuation, TaskImpl<TContinuationResult> resultSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.resultSource = resultSource;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        executor.execute(new ContinuationRunnable(this, task));
    }
}
