package app.tracing;

/**
 * Tracer that records nothing; a real implementation may be loaded in its place.
 */
public class NoopTracer {

  /** Not a real tag. It is the default if no other tag can be applied. */
  static final TraceTag NO_TAG;

  /**
   * Not a real span. It is the default value of a span, in the event that a real value is not
   * returned.
   */
  static final TraceSpan NO_SPAN;

  static {
    NO_TAG = new TraceTag("", Long.MIN_VALUE);
    NO_SPAN = new TraceSpan(Long.MIN_VALUE);
  }

  /**
   * Compares by identity. Only code that can reach the package-private NO_TAG can construct a
   * tracer; anything else throws AssertionError.
   */
  protected NoopTracer(TraceTag tag) {
    if (tag != NO_TAG) {
      throw new AssertionError("nope");
    }
  }

  protected void markEvent(String subTaskName) {
  }

  protected void startTask(String taskName, TraceTag eventName) {
  }

  protected void stopTask(String taskName, TraceTag eventName) {
  }

  protected void logMessage(String message) {
  }

  protected void logWithTag(String text, TraceTag tag) {
  }

  /**
   * Ignores both arguments and always returns the shared NO_TAG.
   */
  protected TraceTag createTag(String tagString, long tagLong) {
    return NO_TAG;
  }

  protected void attachSpan(TraceSpan span) {
  }

  protected TraceSpan currentSpan() {
    // Always returns the shared NO_SPAN.
    return NO_SPAN;
  }
}
