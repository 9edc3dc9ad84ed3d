/*
 * Exposes one int constant, set to the number in its own name.
 */
package app.resources;

public final class AnimValues {
    public static final int resId2131689472;

    static {
        resId2131689472 = 2131689472;
    }

}
