/*
 * Twelve int constants, each equal to the number in its name, assigned once when the class
 * initializes.
 */
package app.resource;

public final class LayoutResources {
    /**
     * Declared out of numeric order; the values cover 2131820545 through 2131820565 with gaps,
     * such as 2131820546 to 2131820551.
     */
    public static final int LAYOUT_2131820565;

    public static final int LAYOUT_2131820556;

    public static final int LAYOUT_2131820555;

    public static final int LAYOUT_2131820553;

    public static final int LAYOUT_2131820545;

    public static final int LAYOUT_2131820554;

    public static final int LAYOUT_2131820561;

    public static final int LAYOUT_2131820559;

    public static final int LAYOUT_2131820552;

    public static final int LAYOUT_2131820558;

    public static final int LAYOUT_2131820560;

    public static final int LAYOUT_2131820557;

    static {
        // Not constant expressions, since they are assigned here; other classes read them at run
        // time, so they cannot be switch case labels.
        LAYOUT_2131820565 = 2131820565;
        LAYOUT_2131820556 = 2131820556;
        LAYOUT_2131820555 = 2131820555;
        LAYOUT_2131820553 = 2131820553;
        LAYOUT_2131820545 = 2131820545;
        LAYOUT_2131820554 = 2131820554;
        LAYOUT_2131820561 = 2131820561;
        LAYOUT_2131820559 = 2131820559;
        LAYOUT_2131820552 = 2131820552;
        LAYOUT_2131820558 = 2131820558;
        LAYOUT_2131820560 = 2131820560;
        LAYOUT_2131820557 = 2131820557;
    }
}
