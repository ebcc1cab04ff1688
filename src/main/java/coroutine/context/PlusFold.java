/*
 * Merge step that ContextPlus passes to fold when one context is added to another; each call adds
 * a single element to the accumulated context.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PlusFold extends Lambda<CoroutineContext> implements Function2<CoroutineContext, CoroutineContext.Element, CoroutineContext> {
    public static final PlusFold INSTANCE = new PlusFold();

    PlusFold() {
        super(2);
    }

    // Adds the element to the accumulated context, keeping the continuation interceptor last
    @Override
    public final CoroutineContext invoke(CoroutineContext acc, CoroutineContext.Element element) {
        CoroutineContext combined;
        Intrinsics.checkNotNullParameter(acc, "acc");
        Intrinsics.checkNotNullParameter(element, "element");
        // Dropping the element's key first makes the new element replace an older one with the
        // same key.
        CoroutineContext removed = acc.minusKey(element.getKey());
        // If the old element with that key was the only one, the result is the new element alone.
        if (removed == EmptyContext.INSTANCE) {
            combined = element;
        } else {
            ContinuationInterceptor.Key key = ContinuationInterceptor.companion;
            ContinuationInterceptor continuationInterceptor = removed.get(key);
            if (continuationInterceptor == null) {
                combined = new CombinedContext(removed, element);
            } else {
                CoroutineContext left = removed.minusKey(key);
                combined = left == EmptyContext.INSTANCE ? new CombinedContext(element, continuationInterceptor) : new CombinedContext(new CombinedContext(left, element), continuationInterceptor);
            }
        }
        return combined;
    }
}
