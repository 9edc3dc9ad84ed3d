/*
 * Empty root marker interface that MarkerB extends without adding any methods.
 */
package func.chain;

public interface MarkerA {}
