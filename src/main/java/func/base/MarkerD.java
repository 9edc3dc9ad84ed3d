/*
 * Declares no methods, so implementing it only marks a class.
 */
package func.base;

public interface MarkerD {}
