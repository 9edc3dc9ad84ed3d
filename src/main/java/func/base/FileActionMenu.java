/*
 * Empty interface with no methods, so implementing it only tags a type.
 */
package func.base;

public interface FileActionMenu {}
