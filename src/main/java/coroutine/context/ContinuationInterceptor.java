package coroutine.context;

/**
 * Context element under the single key companion; PlusFold keeps it last in a combined context.
 */
public interface ContinuationInterceptor extends CoroutineContext.Element {
    Key companion = new Key();

    final class Key implements CoroutineContext.Key<ContinuationInterceptor> {
        private Key() {
        }
    }
}
