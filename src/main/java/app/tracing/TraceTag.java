package app.tracing;

/**
 * Opaque tag handed to the tracer; it keeps no state.
 */
public final class TraceTag {
  /**
   * Both arguments are discarded. This is package-private, so only app.tracing creates tags.
   */
  TraceTag(String tagType, long tagId) {
  }
}
