/*
 * Producer side: it owns a TaskImpl, hands it out through getTask and completes it. Consumers get
 * only the Task view. The trySet variants report the task's boolean outcome.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl<TResult> task;

    public TaskCompletionSource() {
        task = new TaskImpl<TResult>();
    }

    public Task<TResult> getTask() {
        return task;
    }

    public void setException(Exception exception) {
        task.setException(exception);
    }

    public void setResult(TResult result) {
        task.setResult(result);
    }

    public boolean trySetException(Exception exception) {
        return task.trySetException(exception);
    }

    public boolean trySetResult(TResult result) {
        return task.trySetResult(result);
    }
}
