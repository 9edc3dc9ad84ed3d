/*
 * Generic marker extending MarkerA, whose type parameter is used by no member.
 */
package func.chain;

public interface MarkerB<T> extends MarkerA {}
