/*
 * Defines the public surface of a loader parameterized by D; none of its methods completes
 * normally.
 */
package app.util.loader;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Placeholder whose methods all throw a NullPointerException.
 */
public class ResourceLoader<D> {

    /**
     * Declared final, so subclasses may override the other methods but not start.
     */
    public final void start() {
        throw null;
    }

    public void forceLoad() {
        throw null;
    }

    public void stop() {
        throw null;

    }

    public boolean isStarted() {
        throw null;
    }

    /**
     * Marked deprecated, so compiling a call to it yields a deprecation warning.
     */
    @Deprecated
    public void dumpState(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        throw null;
    }
}
