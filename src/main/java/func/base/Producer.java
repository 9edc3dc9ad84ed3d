/*
 * Supplies an untyped Object on demand from a call that takes no arguments.
 */
package func.base;

public interface Producer {
    Object produce();
}
