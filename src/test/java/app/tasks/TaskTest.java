/*
 * Tests task chaining. Continuations are added to a TaskCompletionSource's task and run on the
 * DirectExecutor, and the assertions right after setResult and setException require them to have
 * run on the test thread by then.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class TaskTest {

    private final Executor direct = new DirectExecutor();

    @Test
    public void continuationsRunInOrderOnCompletionAndChainResults() {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<Integer>();
        List<String> calls = new ArrayList<String>();
        Task<Integer> doubled = source.getTask().continueWith(direct, task -> {
            calls.add("first");
            return task.getResult() * 2;
        });
        Task<String> text = doubled.continueWith(direct, task -> {
            calls.add("chained");
            return "n=" + task.getResult();
        });
        source.getTask().continueWith(direct, task -> calls.add("second"));
        // Nothing runs before the source completes.
        assertEquals(0, calls.size());

        source.setResult(21);
        // Added after completion, this continuation runs at once, after the earlier ones.
        source.getTask().continueWith(direct, task -> calls.add("late"));

        // "chained" comes before "second" because doubled completes inside the first continuation
        // and runs its own continuation before the source moves on. The result is 21 * 2 = 42,
        // then "n=42".
        assertEquals(List.of("first", "chained", "second", "late"), calls);
        assertEquals("n=42", text.getResult());
    }

    @Test
    public void failurePassesThroughContinuationsUnwrapped() {
        TaskCompletionSource<Integer> source = new TaskCompletionSource<Integer>();
        List<String> calls = new ArrayList<String>();
        Task<Integer> next = source.getTask().continueWith(direct, task -> task.getResult() + 1);
        Task<Integer> last = next.continueWith(direct, task -> {
            calls.add("last");
            return task.getResult() + 1;
        });
        IllegalArgumentException failure = new IllegalArgumentException("boom");

        // Each continuation body still runs, and getResult rethrows the very same exception,
        // unwrapped. last records its call before that happens.
        source.setException(failure);

        assertFalse(next.isSuccessful());
        assertSame(failure, next.getException());
        assertSame(failure, last.getException());
        assertEquals(List.of("last"), calls);
    }
}
