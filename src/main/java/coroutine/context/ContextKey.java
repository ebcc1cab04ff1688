/*
 * A key for a subtype of elements stored under a base key: matchesKey accepts itself or the root
 * base key, and castElement applies the cast function given at construction.
 */
package coroutine.context;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public abstract class ContextKey<B extends CoroutineContext.Element, E extends B> implements CoroutineContext.Key<E> {
    private final Function1<CoroutineContext.Element, E> castFunction;
    private final CoroutineContext.Key<?> topKey;

    public ContextKey(CoroutineContext.Key<B> baseKey, Function1<? super CoroutineContext.Element, ? extends E> safeCast) {
        Intrinsics.checkNotNullParameter(baseKey, "baseKey");
        Intrinsics.checkNotNullParameter(safeCast, "safeCast");
        this.castFunction = (Function1<CoroutineContext.Element, E>) safeCast;
        // A base key that is itself a ContextKey passes on its own root, so every key in a chain
        // points at the first base key that is not a ContextKey.
        this.topKey = baseKey instanceof ContextKey ? ((ContextKey) baseKey).topKey : baseKey;
    }

    public final boolean matchesKey(CoroutineContext.Key<?> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // An intermediate key in the chain matches neither test; only this key or the root does.
        return key == this || this.topKey == key;
    }

    public final E castElement(CoroutineContext.Element element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return (E) this.castFunction.invoke(element);
    }
}
