/*
 * Defines a generic interface whose single method produces a value of type T without taking
 * arguments.
 */
package app.supplier;

public interface Supplier<T> {
    T get();
}
