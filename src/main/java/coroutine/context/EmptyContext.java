package coroutine.context;

import java.io.Serializable;

import functions.Function2;

import internal.Intrinsics;

/**
 * Callers test for this context with == INSTANCE, not equals.
 */
public final class EmptyContext implements CoroutineContext, Serializable {
    public static final EmptyContext INSTANCE = new EmptyContext();

    private EmptyContext() {
    }

    public <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation) {
        Intrinsics.f(operation, "operation");
        // There are no elements, so the operation is never called.
        return initial;
    }

    public <E extends Element> E get(Key<E> key) {
        Intrinsics.f(key, "key");
        return null;
    }

    public int hashCode() {
        return 0;
    }

    public CoroutineContext minusKey(Key<?> key) {
        Intrinsics.f(key, "key");
        return this;
    }

    public CoroutineContext plus(CoroutineContext context) {
        Intrinsics.f(context, "context");
        // Identity for plus: the other context comes back unchanged.
        return context;
    }

    public String toString() {
        return "EmptyCoroutineContext";
    }
}
