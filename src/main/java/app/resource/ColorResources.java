/*
 * Eight int constants, each equal to the number in its name, set once in the static initializer
 * when the class is first used.
 */
package app.resource;

public final class ColorResources {
    public static final int COLOR_2131099670;

    public static final int COLOR_2131099669;

    public static final int COLOR_2131099667;

    public static final int COLOR_2131099668;

    public static final int COLOR_2131099654;

    public static final int COLOR_2131099672;

    public static final int COLOR_2131099671;

    public static final int COLOR_2131099653;

    static {
        // No assignment reads another field, so these lines may be reordered, but each blank final
        // must still be assigned exactly once.
        COLOR_2131099670 = 2131099670;
        COLOR_2131099669 = 2131099669;
        COLOR_2131099667 = 2131099667;
        COLOR_2131099653 = 2131099653;
        COLOR_2131099668 = 2131099668;
        COLOR_2131099654 = 2131099654;
        COLOR_2131099672 = 2131099672;
        COLOR_2131099671 = 2131099671;
    }
}
