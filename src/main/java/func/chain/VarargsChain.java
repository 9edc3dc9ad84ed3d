/*
 * Adds no members and only re-exposes VarargsFunction with the same result type.
 */
package func.chain;

public interface VarargsChain<R> extends VarargsFunction<R> {}
