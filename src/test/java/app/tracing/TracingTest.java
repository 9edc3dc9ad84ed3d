/*
 * Checks that, with no tracer implementation, Tracing returns the shared NoopTracer.NO_TAG and
 * NO_SPAN and its other calls do nothing. It also checks that NoopTracer's constructor fails with
 * AssertionError when given a freshly made tag.
 */
package app.tracing;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TracingTest {

    @Test
    public void withoutAnImplementationEveryCallIsANoop() {
        TraceTag tag = Tracing.createTag("task");
        assertSame(NoopTracer.NO_TAG, tag);
        Tracing.startTask("task", tag);
        Tracing.markEvent("event");
        Tracing.logWithTag("text", tag);
        Tracing.stopTask("task", tag);
        assertSame(NoopTracer.NO_SPAN, Tracing.currentSpan());
    }

    @Test
    public void onlyTheNoTagBuildsATracer() {
        assertThrows(AssertionError.class, () -> new NoopTracer(new TraceTag("", Long.MIN_VALUE)));
    }
}
