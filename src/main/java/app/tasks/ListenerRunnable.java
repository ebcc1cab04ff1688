/*
 * Calls the listener while holding the handler's lock, so clearing the listener waits until an
 * ongoing callback has finished.
 */
package app.tasks;

final class ListenerRunnable implements Runnable {

    private final Task task;

    private final ListenerHandler owner;

    ListenerRunnable(ListenerHandler owner, Task task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public final void run() {
        synchronized (owner.lock) {
            if (owner.listener != null) {
                owner.listener.onComplete(task);
            }
        }
    }
}
