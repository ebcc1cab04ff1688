/*
 * Maps a finished task to the result of a derived task.
 */
package app.tasks;

import app.errors.TaskException;

public interface Continuation<TResult, TContinuationResult> {
    TContinuationResult then(Task<TResult> task) throws TaskException;
}
