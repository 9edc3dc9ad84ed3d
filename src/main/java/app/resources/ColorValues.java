/*
 * Holds seven public int constants, each equal to the number in its own name, assigned once in a
 * static initializer.
 */
package app.resources;

public final class ColorValues {
    public static final int resId2131099965;
    public static final int resId2131099964;
    public static final int resId2131099916;
    public static final int resId2131099781;
    public static final int resId2131099941;
    public static final int resId2131099809;
    public static final int resId2131099968;

    static {
        resId2131099965 = 2131099965;
        resId2131099964 = 2131099964;
        resId2131099916 = 2131099916;
        resId2131099781 = 2131099781;
        resId2131099941 = 2131099941;
        resId2131099809 = 2131099809;
        resId2131099968 = 2131099968;
    }

}
