/*
 * Joins keyed lookup by T, varargs invocation and Transformer, with asVariant returning a
 * raw-typed counterpart.
 */
package func.chain;

import func.base.Transformer;

public interface ProvidingFunction<T, R> extends VarargsChain<R>, Transformer {
    R get(T key);
    Variant asVariant();
    interface Variant extends VarargsFunction, Transformer {}
}
