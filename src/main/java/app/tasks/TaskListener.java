/*
 * Internal completion callback, implemented by ListenerHandler and ContinuationListener and called
 * from ListenerQueue.drain.
 */
package app.tasks;

interface TaskListener<TResult> {
    void onComplete(Task<TResult> task);
}
