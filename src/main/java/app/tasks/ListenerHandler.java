/*
 * Delivers completion to one OnCompleteListener on an executor. onComplete checks the listener
 * under lock and skips the dispatch if it is null. ListenerRunnable checks again, because the
 * field can change between the two checks.
 */
package app.tasks;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

final class ListenerHandler<TResult> implements TaskListener<TResult> {

    @GuardedBy("lock")
    @Nullable
    OnCompleteListener<TResult> listener;

    private final Executor executor;

    final Object lock = new Object();

    public ListenerHandler(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        synchronized (lock) {
            if (listener == null) {
                return;
            }
        }

        executor.execute(new ListenerRunnable(this, task));
    }
}
