package app.tracing;

/**
 * Opaque span handed to the tracer; it keeps no state.
 */
public final class TraceSpan {
  /**
   * The id is discarded. This is package-private, so only app.tracing creates spans.
   */
  TraceSpan(long spanId) {
  }
}
