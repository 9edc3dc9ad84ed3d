/*
 * Holds eight int constants, each equal to the number in its name, assigned in a static
 * initializer rather than declared as compile-time constants.
 */
package app.resources;

public final class LayoutValues {
    public static final int resId2131231055;
    public static final int resId2131231053;
    public static final int resId2131231044;
    public static final int resId2131230879;
    public static final int resId2131231052;
    public static final int resId2131231042;
    public static final int resId2131231061;
    public static final int resId2131231057;

    static {
        resId2131231055 = 2131231055;
        resId2131231053 = 2131231053;
        resId2131231044 = 2131231044;
        resId2131230879 = 2131230879;
        resId2131231052 = 2131231052;
        resId2131231042 = 2131231042;
        resId2131231061 = 2131231061;
        resId2131231057 = 2131231057;
    }

}
