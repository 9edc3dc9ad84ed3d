/*
 * Single-method contract that merges two untyped Object arguments into one result.
 */
package func.base;

public interface BiTransformer {
    Object combine(Object first, Object second);
}
