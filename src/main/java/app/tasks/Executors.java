/*
 * MAIN_THREAD posts each command to a handler on the main Looper. Commands run later on the main
 * thread, in posting order, even when they are submitted from the main thread.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.handler.LooperHandler;

import java.util.concurrent.Executor;

public final class Executors {
    private static final class MainThreadExecutor implements Executor {
        private final Handler handler;

        @Override
        public final void execute(Runnable command) {
            handler.post(command);
        }

        public MainThreadExecutor() {
            this.handler = new LooperHandler(Looper.getMainLooper());
        }
    }

    public static final Executor MAIN_THREAD = new MainThreadExecutor();

    static {
        new DirectExecutor();
    }
}
