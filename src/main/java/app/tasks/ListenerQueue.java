/*
 * Holds pending listeners and calls each one once per drain. The executing flag lets only one
 * thread drain at a time, and a drain running in parallel just returns. Listeners enqueued during
 * a drain are still called, because the loop polls until the queue is empty. Each listener is
 * called outside the lock, so it can enqueue without blocking. Example: with A and B queued, drain
 * calls A, then B, then finds null and clears the flag. A drain before any enqueue does nothing.
 */
package app.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue<TResult> {

    @GuardedBy("lock")
    private boolean executing;

    private final Object lock = new Object();

    @GuardedBy("lock")
    private Queue<TaskListener<TResult>> queue;

    ListenerQueue() {

    }

    public final void drain(Task<TResult> task) {
        synchronized (lock) {
            if ((queue != null) && (executing == false)) {
                executing = true;
            }
            else {
                return;
            }
        }

        while (true) {
            TaskListener<TResult> item;

            synchronized (lock) {
                item = queue.poll();
                if (item == null) {
                    executing = false;
                    return;
                }
            }

            item.onComplete(task);
        }
    }

    public final void enqueue(TaskListener<TResult> item) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<TaskListener<TResult>>();
            }

            queue.add(item);
        }
    }
}
