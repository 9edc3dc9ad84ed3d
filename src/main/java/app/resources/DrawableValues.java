/*
 * Provides twelve int constants named after their own values, ranging from 2130837505 to
 * 2130837525, all set in a static initializer so that callers read them at run time.
 */
package app.resources;

public final class DrawableValues {
    public static final int resId2130837525;
    public static final int resId2130837512;
    public static final int resId2130837511;
    public static final int resId2130837509;
    public static final int resId2130837505;
    public static final int resId2130837510;
    public static final int resId2130837524;
    public static final int resId2130837519;
    public static final int resId2130837506;
    public static final int resId2130837518;
    public static final int resId2130837520;
    public static final int resId2130837517;

    static {
        resId2130837525 = 2130837525;
        resId2130837512 = 2130837512;
        resId2130837511 = 2130837511;
        resId2130837509 = 2130837509;
        resId2130837505 = 2130837505;
        resId2130837510 = 2130837510;
        resId2130837524 = 2130837524;
        resId2130837519 = 2130837519;
        resId2130837506 = 2130837506;
        resId2130837518 = 2130837518;
        resId2130837520 = 2130837520;
        resId2130837517 = 2130837517;
    }

}
