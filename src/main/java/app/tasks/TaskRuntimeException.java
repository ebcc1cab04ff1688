/*
 * Unchecked wrapper for a throwable; ContinuationRunnable unwraps its cause when that cause is an
 * Exception.
 */
package app.tasks;

public class TaskRuntimeException extends RuntimeException {

    public TaskRuntimeException(Throwable ex) {
        super(ex);
    }
}
