/*
 * Forty-one int constants prefixed ATTR_, each equal to the number in its name, set once by the
 * static initializer.
 */
package app.resource;

/**
 * Despite the broad class name, every field here carries the ATTR_ prefix and a value between
 * 2130968579 and 2130969529.
 */
public final class ResourceIds {
    /**
     * The first eight values are close together, 2130968579 to 2130968589, with 581, 583 and 588
     * missing.
     */
    public static final int ATTR_2130968579;

    public static final int ATTR_2130968580;

    public static final int ATTR_2130968582;

    public static final int ATTR_2130968584;

    public static final int ATTR_2130968585;

    public static final int ATTR_2130968586;

    public static final int ATTR_2130968587;

    public static final int ATTR_2130968589;

    public static final int ATTR_2130968600;

    public static final int ATTR_2130968604;

    public static final int ATTR_2130968606;

    public static final int ATTR_2130968607;

    public static final int ATTR_2130968619;

    public static final int ATTR_2130968620;

    public static final int ATTR_2130968621;

    public static final int ATTR_2130968638;

    public static final int ATTR_2130968705;

    public static final int ATTR_2130968719;

    public static final int ATTR_2130968772;

    public static final int ATTR_2130968774;

    public static final int ATTR_2130968775;

    public static final int ATTR_2130968776;

    public static final int ATTR_2130968777;

    public static final int ATTR_2130968785;

    public static final int ATTR_2130968793;

    public static final int ATTR_2130968871;

    public static final int ATTR_2130968894;

    public static final int ATTR_2130968901;

    public static final int ATTR_2130969027;

    public static final int ATTR_2130969152;

    public static final int ATTR_2130969153;

    public static final int ATTR_2130969269;

    public static final int ATTR_2130969348;

    public static final int ATTR_2130969351;

    public static final int ATTR_2130969389;

    public static final int ATTR_2130969429;

    public static final int ATTR_2130969489;

    public static final int ATTR_2130969528;

    public static final int ATTR_2130969529;

    /**
     * These last two declarations, 2130969319 and 2130969321, break the otherwise ascending order;
     * numerically they fall between ATTR_2130969269 and ATTR_2130969348.
     */
    public static final int ATTR_2130969319;

    public static final int ATTR_2130969321;

    static {
        // Assignments mirror the declaration order, including the two out-of-order fields at the
        // end; because the values come from this block, the fields are not compile-time constants
        // and are read, not inlined, by other classes.
        ATTR_2130968579 = 2130968579;
        ATTR_2130968580 = 2130968580;
        ATTR_2130968582 = 2130968582;
        ATTR_2130968584 = 2130968584;
        ATTR_2130968585 = 2130968585;
        ATTR_2130968586 = 2130968586;
        ATTR_2130968587 = 2130968587;
        ATTR_2130968589 = 2130968589;
        ATTR_2130968600 = 2130968600;
        ATTR_2130968604 = 2130968604;
        ATTR_2130968606 = 2130968606;
        ATTR_2130968607 = 2130968607;
        ATTR_2130968619 = 2130968619;
        ATTR_2130968620 = 2130968620;
        ATTR_2130968621 = 2130968621;
        ATTR_2130968638 = 2130968638;
        ATTR_2130968705 = 2130968705;
        ATTR_2130968719 = 2130968719;
        ATTR_2130968772 = 2130968772;
        ATTR_2130968774 = 2130968774;
        ATTR_2130968775 = 2130968775;
        ATTR_2130968776 = 2130968776;
        ATTR_2130968777 = 2130968777;
        ATTR_2130968785 = 2130968785;
        ATTR_2130968793 = 2130968793;
        ATTR_2130968871 = 2130968871;
        ATTR_2130968894 = 2130968894;
        ATTR_2130968901 = 2130968901;
        ATTR_2130969027 = 2130969027;
        ATTR_2130969152 = 2130969152;
        ATTR_2130969153 = 2130969153;
        ATTR_2130969269 = 2130969269;
        ATTR_2130969348 = 2130969348;
        ATTR_2130969351 = 2130969351;
        ATTR_2130969389 = 2130969389;
        ATTR_2130969429 = 2130969429;
        ATTR_2130969489 = 2130969489;
        ATTR_2130969528 = 2130969528;
        ATTR_2130969529 = 2130969529;
        ATTR_2130969319 = 2130969319;
        // Each blank final needs exactly one assignment here; a missing or repeated line is a
        // compile error, and the largest value, 2130969529, stays below the int limit of
        // 2,147,483,647.
        ATTR_2130969321 = 2130969321;
    }
}
