/*
 * Hook that may replace an executor before it is used.
 */
package app.tasks;

import java.util.concurrent.Executor;

public interface ExecutorInterceptor {
    Executor getExecutor(Executor executor);
}
