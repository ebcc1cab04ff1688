/*
 * Checks how a context built with plus and minusKey orders, replaces and removes elements, reading
 * that order through fold.
 */
package coroutine.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CoroutineContextTest {

    /**
     * Two separate keys for the same element type, so two Named elements can sit side by side and
     * one can be replaced by key.
     */
    private static final CoroutineContext.Key<Named> A = new CoroutineContext.Key<Named>() {};
    private static final CoroutineContext.Key<Named> B = new CoroutineContext.Key<Named>() {};

    private static class Named extends ContextElement {
        final String name;

        Named(CoroutineContext.Key<?> key, String name) {
            super(key);
            this.name = name;
        }
    }

    /**
     * Extends Named so that names() can cast every element, the interceptor included, and read its
     * name "i".
     */
    private static final class Interceptor extends Named implements ContinuationInterceptor {
        Interceptor() {
            super(ContinuationInterceptor.companion, "i");
        }
    }

    private static String names(CoroutineContext context) {
        return context.fold("", (acc, element) -> acc + ((Named) element).name);
    }

    @Test
    public void plusKeepsTheInterceptorLastAndTheRightElementWinsOnAnEqualKey() {
        Named a = new Named(A, "a");
        Named b = new Named(B, "b");
        Named a2 = new Named(A, "A");

        // The interceptor was added second, yet it folds last: "abi", not "aib".
        CoroutineContext context = a.plus(new Interceptor()).plus(b);
        assertEquals("abi", names(context));
        assertSame(b, context.get(B));

        // a2 shares key A with a, so a is dropped and a2 goes after b, still ahead of the
        // interceptor: "bAi".
        CoroutineContext replaced = context.plus(a2);
        assertEquals("bAi", names(replaced));
        assertSame(a2, replaced.get(A));

        CoroutineContext withoutA = replaced.minusKey(A);
        assertNull(withoutA.get(A));
        assertEquals("bi", names(withoutA));
        // Removing the last two keys must give the shared EmptyContext instance itself.
        assertSame(EmptyContext.INSTANCE, withoutA.minusKey(B).minusKey(ContinuationInterceptor.companion));
    }
}
