package app.location;

import android.os.DeadObjectException;

/**
 * Hands out a service interface on each call, so a caller never keeps one past a disconnect.
 */
public interface Supplier<T> {
    T getManager() throws DeadObjectException;
}
