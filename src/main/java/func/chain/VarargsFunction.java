/*
 * Generic contract called with any number of arguments, including none, that returns R.
 */
package func.chain;

public interface VarargsFunction<R> {
    R invoke(Object... args);
}
