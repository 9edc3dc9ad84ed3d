/*
 * Forty-six int constants, each holding the number written in its own name, declared as blank
 * finals and filled in by the static initializer the first time the class is used.
 */
package app.resource;

/**
 * All members are static, so callers use the class name; the values run from 2131230728 to
 * 2131230812, a span of 84, with gaps where no field exists, such as 2131230729.
 */
public final class DrawableResources {
    /**
     * Declaration order is not numeric: DRAWABLE_2131230747 comes first although smaller values
     * such as DRAWABLE_2131230728 appear later, so nothing should rely on field order.
     */
    public static final int DRAWABLE_2131230747;

    public static final int DRAWABLE_2131230758;

    public static final int DRAWABLE_2131230811;

    public static final int DRAWABLE_2131230802;

    public static final int DRAWABLE_2131230804;

    public static final int DRAWABLE_2131230736;

    public static final int DRAWABLE_2131230794;

    public static final int DRAWABLE_2131230757;

    public static final int DRAWABLE_2131230806;

    public static final int DRAWABLE_2131230798;

    public static final int DRAWABLE_2131230808;

    public static final int DRAWABLE_2131230807;

    public static final int DRAWABLE_2131230799;

    public static final int DRAWABLE_2131230735;

    public static final int DRAWABLE_2131230792;

    public static final int DRAWABLE_2131230731;

    public static final int DRAWABLE_2131230805;

    public static final int DRAWABLE_2131230785;

    public static final int DRAWABLE_2131230784;

    public static final int DRAWABLE_2131230754;

    public static final int DRAWABLE_2131230809;

    public static final int DRAWABLE_2131230796;

    public static final int DRAWABLE_2131230755;

    public static final int DRAWABLE_2131230749;

    public static final int DRAWABLE_2131230732;

    public static final int DRAWABLE_2131230793;

    public static final int DRAWABLE_2131230803;

    public static final int DRAWABLE_2131230786;

    public static final int DRAWABLE_2131230745;

    public static final int DRAWABLE_2131230743;

    public static final int DRAWABLE_2131230730;

    public static final int DRAWABLE_2131230812;

    public static final int DRAWABLE_2131230783;

    public static final int DRAWABLE_2131230801;

    public static final int DRAWABLE_2131230810;

    public static final int DRAWABLE_2131230782;

    public static final int DRAWABLE_2131230752;

    public static final int DRAWABLE_2131230738;

    public static final int DRAWABLE_2131230737;

    public static final int DRAWABLE_2131230759;

    public static final int DRAWABLE_2131230728;

    public static final int DRAWABLE_2131230744;

    public static final int DRAWABLE_2131230748;

    public static final int DRAWABLE_2131230771;

    public static final int DRAWABLE_2131230795;

    public static final int DRAWABLE_2131230797;

    static {
        // Because the value comes from this block rather than the declaration, the field is not a
        // constant variable: it cannot serve as a switch case label or annotation value, and each
        // read from another class goes through the field, which runs this initializer once.
        DRAWABLE_2131230747 = 2131230747;
        DRAWABLE_2131230758 = 2131230758;
        DRAWABLE_2131230811 = 2131230811;
        DRAWABLE_2131230802 = 2131230802;
        DRAWABLE_2131230804 = 2131230804;
        DRAWABLE_2131230736 = 2131230736;
        DRAWABLE_2131230794 = 2131230794;
        DRAWABLE_2131230757 = 2131230757;
        DRAWABLE_2131230806 = 2131230806;
        DRAWABLE_2131230798 = 2131230798;
        DRAWABLE_2131230808 = 2131230808;
        DRAWABLE_2131230807 = 2131230807;
        DRAWABLE_2131230799 = 2131230799;
        DRAWABLE_2131230735 = 2131230735;
        DRAWABLE_2131230792 = 2131230792;
        DRAWABLE_2131230731 = 2131230731;
        DRAWABLE_2131230805 = 2131230805;
        DRAWABLE_2131230785 = 2131230785;
        DRAWABLE_2131230784 = 2131230784;
        DRAWABLE_2131230754 = 2131230754;
        DRAWABLE_2131230809 = 2131230809;
        DRAWABLE_2131230796 = 2131230796;
        DRAWABLE_2131230755 = 2131230755;
        DRAWABLE_2131230749 = 2131230749;
        DRAWABLE_2131230732 = 2131230732;
        DRAWABLE_2131230793 = 2131230793;
        DRAWABLE_2131230803 = 2131230803;
        DRAWABLE_2131230786 = 2131230786;
        DRAWABLE_2131230745 = 2131230745;
        DRAWABLE_2131230743 = 2131230743;
        DRAWABLE_2131230730 = 2131230730;
        DRAWABLE_2131230812 = 2131230812;
        DRAWABLE_2131230783 = 2131230783;
        DRAWABLE_2131230801 = 2131230801;
        DRAWABLE_2131230810 = 2131230810;
        DRAWABLE_2131230782 = 2131230782;
        DRAWABLE_2131230752 = 2131230752;
        DRAWABLE_2131230738 = 2131230738;
        DRAWABLE_2131230737 = 2131230737;
        DRAWABLE_2131230759 = 2131230759;
        // The smallest value in the class, 2131230728, and the largest, 2131230812, both stay
        // below the int limit of 2,147,483,647, so none of these literals overflows.
        DRAWABLE_2131230728 = 2131230728;
        DRAWABLE_2131230744 = 2131230744;
        DRAWABLE_2131230748 = 2131230748;
        DRAWABLE_2131230771 = 2131230771;
        DRAWABLE_2131230795 = 2131230795;
        // Last assignment; adding a field means adding both a declaration and exactly one line
        // here, or compilation fails because a blank final would be left unassigned.
        DRAWABLE_2131230797 = 2131230797;
    }
}
