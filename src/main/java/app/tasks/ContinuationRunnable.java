/*
 * Runs a continuation against a finished task and completes the derived task to match. A canceled
 * source cancels it, a thrown exception fails it, and a returned value, null included, becomes its
 * result. For a TaskRuntimeException, a cause that is an Exception is stored instead of the
 * wrapper. Errors are not caught.
 */
package app.tasks;

final class ContinuationRunnable implements Runnable {

    private final Task task;

    private final ContinuationListener owner;

    ContinuationRunnable(ContinuationListener owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        if (task.isCanceled()) {
            owner.resultSource.cancel();
            return;
        }

        Object result = null;

        try {
            result = owner.continuation.then(task);
        }
        catch (TaskRuntimeException ex) {
            if (ex.getCause() instanceof Exception) {
                owner.resultSource.setException((Exception) ex.getCause());
            }
            else {
                owner.resultSource.setException(ex);
            }
            return;
        }
        catch (Exception ex) {
            owner.resultSource.setException(ex);
            return;
        }

        owner.resultSource.setResult(result);
    }
}
