/*
 * Holds four int constants whose values equal the digits in their own names.
 */
package app.resource;

public final class BoolResources {
    public static final int BOOL_2131886570;

    public static final int BOOL_2131886571;

    public static final int BOOL_2131886558;

    public static final int BOOL_2131886089;

    static {
        // Assigned here rather than at the declaration, so these fields are not compile-time
        // constants.
        BOOL_2131886570 = 2131886570;
        BOOL_2131886089 = 2131886089;
        BOOL_2131886571 = 2131886571;
        BOOL_2131886558 = 2131886558;
    }
}
