/*
 * Every executor passes through provider, the identity lambda, so the base executor comes back
 * unchanged.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class ExecutorFactory {

    private static ExecutorInterceptor provider = executor -> executor;

    public static Executor wrapExecutor(Executor baseExecutor) {
        return provider.getExecutor(baseExecutor);
    }
}
