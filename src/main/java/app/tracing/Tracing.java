/*
 * Picks one tracer when the class loads and forwards every static call to it. The static block
 * tries to load a named implementation class, cast it to a NoopTracer subclass and build it
 * through its public TraceTag constructor; if any step fails, the do-nothing NoopTracer is used
 * instead, so callers never get an exception from here.
 */
package app.tracing;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Tracing {

  private static NoopTracer instance;

  static {
    Class<?> impl = null;
    Level logLevel = Level.WARNING;
    Throwable error = null;
    // A missing class is expected and logged only at FINE. Any other load failure, or a failure
    // while building the instance, is logged at WARNING.
    try {
      impl = Class.forName("io.perfmark.impl.SecretPerfMarkImpl$PerfMarkImpl");
    } catch (ClassNotFoundException e) {
      logLevel = Level.FINE;
      error = e;
    } catch (Throwable t) {
      error = t;
    }
    NoopTracer instance = null;
    if (impl != null) {
      try {
        // NO_TAG is passed because the NoopTracer constructor throws AssertionError for any other
        // tag.
        instance = impl.asSubclass(NoopTracer.class)
                .getConstructor(TraceTag.class)
                .newInstance(NoopTracer.NO_TAG);
      } catch (Throwable t) {
        error = t;
      }

    }
    if (instance != null) {
      Tracing.instance = instance;
    } else {
      Tracing.instance = new NoopTracer(NoopTracer.NO_TAG);
    }
    if (error != null) {
      Logger.getLogger(Tracing.class.getName())
              .log(logLevel, "Error during PerfMark.<clinit>", error);
    }
  }

  private Tracing() {
  }

  public static TraceSpan currentSpan() {
    return instance.currentSpan();
  }

  public static void attachSpan(TraceSpan span) {
    instance.attachSpan(span);
  }

  public static void markEvent(String subTaskName) {
    instance.markEvent(subTaskName);
  }

  public static void startTask(String taskName, TraceTag eventName) {
    instance.startTask(taskName, eventName);
  }


  public static void stopTask(String taskName, TraceTag eventName) {
    instance.stopTask(taskName, eventName);
  }

  public static void logMessage(String message) {
    instance.logMessage(message);
  }

  public static void logWithTag(String text, TraceTag tag) {
    instance.logWithTag(text, tag);
  }

  /**
   * Uses Long.MIN_VALUE as the number, the same value NO_TAG is built with.
   */
  public static TraceTag createTag(String tagString) {
    return createTag(tagString, Long.MIN_VALUE);
  }

  public static TraceTag createTag(String tagString, long tagLong) {
    return instance.createTag(tagString, tagLong);
  }

}
