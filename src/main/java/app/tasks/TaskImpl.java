/*
 * Holds one outcome of an asynchronous operation, set at most once by complete under the lock as a
 * result, an exception or cancellation. Listeners and continuations wait in a ListenerQueue;
 * complete drains it once the state is set, and every add method drains it again when the task is
 * already complete, so listeners added late still run. continueWith returns a fresh TaskImpl,
 * which it hands to the queued ContinuationListener.
 */
package app.tasks;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

/**
 * The concrete task: completes once with a result, an exception or cancellation, then hands
 * itself to every queued listener; listeners added later are run at once.
 */
final class TaskImpl<TResult> extends Task<TResult> {

    /**
     * Guards complete, result and exception; it is never held while the listeners are drained.
     */
    private final Object lock = new Object();

    private final ListenerQueue<TResult> listeners = new ListenerQueue<TResult>();

    @GuardedBy("lock")
    private boolean complete;

    /**
     * Volatile so isCanceled can read it without the lock; it is only written inside complete's
     * lock.
     */
    private volatile boolean canceled;

    @GuardedBy("lock")
    private TResult result;

    @GuardedBy("lock")
    private Exception exception;

    TaskImpl() {

    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> onCompleteListener) {
        listeners.enqueue(new ListenerHandler<TResult>(executor, onCompleteListener));
        // Enqueue first, then check: a listener added while another thread completes the task is
        // seen by one of the two drains.
        flushIfComplete();
        return this;
    }

    @Override
    public final Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> onCompleteListener) {
        return addOnCompleteListener(Executors.MAIN_THREAD, onCompleteListener);
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(Executor executor, Continuation<TResult, TContinuationResult> then) {
        TaskImpl<TContinuationResult> next = new TaskImpl<TContinuationResult>();
        listeners.enqueue(new ContinuationListener<TResult, TContinuationResult>(executor, then, next));
        flushIfComplete();
        return next;
    }

    @Override
    public final <TContinuationResult> Task<TContinuationResult> continueWith(Continuation<TResult, TContinuationResult> then) {
        return continueWith(Executors.MAIN_THREAD, then);
    }

    @Override
    public final Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    /**
     * Throws IllegalStateException before completion, CancellationException when canceled and
     * TaskRuntimeException wrapping the failure when the task failed.
     */
    @Override
    public final TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            // Cancel stores no exception, so a task is never both canceled and failed.
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new TaskRuntimeException(exception);
            }
            return result;
        }
    }

    @Override
    public final boolean isCanceled() {
        return canceled;
    }

    @Override
    public final boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (lock) {
            // Example: after trySetException(e), complete is true but exception is e, so this
            // returns false.
            return complete && !canceled && exception == null;
        }
    }

    /**
     * Like trySetException, but a second completion is an error rather than a false return.
     */
    public final void setException(Exception exception) {
        if (!trySetException(exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final void setResult(TResult result) {
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public final boolean trySetException(Exception exception) {
        // A null exception would be stored like a success, since isSuccessful and getResult test
        // exception for null.
        if (exception == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return complete(null, exception, false);
    }

    public final boolean trySetResult(TResult result) {
        // A null result is allowed; getResult then returns null.
        return complete(result, null, false);
    }

    public final boolean cancel() {
        // After any earlier completion this returns false and keeps the earlier outcome.
        return complete(null, null, true);
    }

    /** Completes the task once; false when it was already complete. */
    private boolean complete(TResult result, Exception exception, boolean canceled) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
            this.exception = exception;
            this.canceled = canceled;
        }
        // Drained outside the lock, so listener code that reads this task from another thread does
        // not wait on the lock.
        listeners.drain(this);
        return true;
    }

    /**
     * Called after each enqueue; it does nothing until the task is complete.
     */
    private void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.drain(this);
    }
}
