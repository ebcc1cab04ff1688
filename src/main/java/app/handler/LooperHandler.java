package app.handler;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler bound to the given looper; posted runnables run on that looper's thread.
 */
public class LooperHandler extends Handler {

    public LooperHandler(Looper looper) {
        super(looper);
    }
}
