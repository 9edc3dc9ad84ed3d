/*
 * Holds fifty-one int constants, each equal to the number in its name, with values from 2131296383
 * to 2131296856. They are blank finals filled in by the static block. Reads from other classes are
 * therefore real field loads that trigger this class's initialization, rather than inlined
 * literals.
 */
package app.resources;

/**
 * No instance members exist; the static fields are the class's whole content.
 */
public final class IdValues {
    public static final int resId2131296620;
    public static final int resId2131296841;
    public static final int resId2131296856;
    public static final int resId2131296643;
    public static final int resId2131296839;
    public static final int resId2131296675;
    public static final int resId2131296677;
    public static final int resId2131296425;
    public static final int resId2131296656;
    public static final int resId2131296642;
    public static final int resId2131296740;
    public static final int resId2131296664;
    public static final int resId2131296781;
    public static final int resId2131296771;
    public static final int resId2131296668;
    public static final int resId2131296843;
    public static final int resId2131296645;
    public static final int resId2131296423;
    public static final int resId2131296652;
    public static final int resId2131296403;
    public static final int resId2131296678;
    public static final int resId2131296650;
    public static final int resId2131296649;
    public static final int resId2131296633;
    /**
     * The fields are unsorted: this one holds the smallest value in the class, yet it sits in the
     * middle of the list.
     */
    public static final int resId2131296383;
    public static final int resId2131296782;
    public static final int resId2131296658;
    public static final int resId2131296640;
    public static final int resId2131296623;
    public static final int resId2131296409;
    public static final int resId2131296655;
    public static final int resId2131296676;
    public static final int resId2131296842;
    public static final int resId2131296651;
    public static final int resId2131296619;
    public static final int resId2131296844;
    public static final int resId2131296616;
    public static final int resId2131296397;
    public static final int resId2131296662;
    public static final int resId2131296840;
    public static final int resId2131296648;
    public static final int resId2131296669;
    public static final int resId2131296837;
    public static final int resId2131296647;
    public static final int resId2131296625;
    public static final int resId2131296615;
    public static final int resId2131296622;
    public static final int resId2131296617;
    public static final int resId2131296657;
    public static final int resId2131296426;
    /**
     * Last of the fifty-one declarations; the static block lists the same fields in the same
     * order.
     */
    public static final int resId2131296644;

    static {
        // For example, resId2131296620 is set to 2131296620; every line follows that pattern, and
        // the compiler does not check that a name and its literal agree.
        resId2131296620 = 2131296620;
        resId2131296841 = 2131296841;
        resId2131296856 = 2131296856;
        resId2131296643 = 2131296643;
        resId2131296839 = 2131296839;
        resId2131296675 = 2131296675;
        resId2131296677 = 2131296677;
        resId2131296425 = 2131296425;
        resId2131296656 = 2131296656;
        resId2131296642 = 2131296642;
        resId2131296740 = 2131296740;
        resId2131296664 = 2131296664;
        resId2131296781 = 2131296781;
        resId2131296771 = 2131296771;
        resId2131296668 = 2131296668;
        resId2131296843 = 2131296843;
        resId2131296645 = 2131296645;
        resId2131296423 = 2131296423;
        resId2131296652 = 2131296652;
        resId2131296403 = 2131296403;
        resId2131296678 = 2131296678;
        resId2131296650 = 2131296650;
        resId2131296649 = 2131296649;
        resId2131296633 = 2131296633;
        // Assigns 2131296383, the lowest value here.
        resId2131296383 = 2131296383;
        resId2131296782 = 2131296782;
        resId2131296658 = 2131296658;
        resId2131296640 = 2131296640;
        resId2131296623 = 2131296623;
        resId2131296409 = 2131296409;
        resId2131296655 = 2131296655;
        resId2131296676 = 2131296676;
        resId2131296842 = 2131296842;
        resId2131296651 = 2131296651;
        resId2131296619 = 2131296619;
        resId2131296844 = 2131296844;
        resId2131296616 = 2131296616;
        resId2131296397 = 2131296397;
        resId2131296662 = 2131296662;
        resId2131296840 = 2131296840;
        resId2131296648 = 2131296648;
        resId2131296669 = 2131296669;
        resId2131296837 = 2131296837;
        resId2131296647 = 2131296647;
        resId2131296625 = 2131296625;
        resId2131296615 = 2131296615;
        resId2131296622 = 2131296622;
        resId2131296617 = 2131296617;
        resId2131296657 = 2131296657;
        resId2131296426 = 2131296426;
        // Final assignment of the block; once it completes, the values cannot change while the
        // class stays loaded.
        resId2131296644 = 2131296644;
    }

}
