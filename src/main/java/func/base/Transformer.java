/*
 * Maps one untyped Object input to one Object output in a single call.
 */
package func.base;

public interface Transformer {
    Object transform(Object input);
}
