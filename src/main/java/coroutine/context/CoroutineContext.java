/*
 * Keyed set of elements in which every element is itself a context holding only itself; adding
 * contexts folds the added one's elements into the receiver through PlusFold.
 */
package coroutine.context;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

public interface CoroutineContext {
    <R> R fold(R initial, Function2<? super R, ? super Element, ? extends R> operation);

    <E extends Element> E get(Key<E> key);

    CoroutineContext minusKey(Key<?> key);

    CoroutineContext plus(CoroutineContext context);

    public interface Key<E extends Element> {
    }

    public interface Element extends CoroutineContext {
        Key<?> getKey();

        @Override
        <E extends Element> E get(Key<E> key);

        /**
         * For a single element, fold calls the operation once with that element, get and minusKey
         * compare the key with its own, and plus goes through ContextPlus.
         */
        public final class DefaultImpls {
            public static <R> R foldElement(Element element, R initial, Function2<? super R, ? super Element, ? extends R> operation) {
                Intrinsics.checkNotNullParameter(operation, "operation");
                return operation.invoke(initial, element);
            }

            public static <E extends Element> E getOrNull(Element element, Key<E> key) {
                Intrinsics.checkNotNullParameter(key, "key");
                if (Intrinsics.areEqual(element.getKey(), key)) {
                    return (E) element;
                }
                return null;
            }

            public static CoroutineContext minusElement(Element element, Key<?> key) {
                Intrinsics.checkNotNullParameter(key, "key");
                if (Intrinsics.areEqual(element.getKey(), key)) {
                    // Removing the element's own key leaves the empty context; any other key
                    // leaves the element unchanged.
                    return EmptyContext.INSTANCE;
                }
                return element;
            }

            public static CoroutineContext plusElement(Element element, CoroutineContext context) {
                Intrinsics.checkNotNullParameter(context, "context");
                return ContextPlus.plusContext(element, context);
            }
        }
    }

    public final class ContextPlus {
        public static CoroutineContext plusContext(CoroutineContext first, CoroutineContext context) {
            Intrinsics.checkNotNullParameter(context, "context");
            // Adding the empty context returns the left side itself.
            if (context == EmptyContext.INSTANCE) {
                return first;
            } else {
                // Otherwise the added context is folded with first as the starting accumulator, so
                // each of its elements is merged by PlusFold and replaces any element with the
                // same key on the left.
                return context.fold(first, (Function2) PlusFold.INSTANCE);
            }
        }
    }
}
