/*
 * Publishes twenty-nine int constants whose values equal the numbers in their names, spanning
 * 2131886324 to 2131886889. As in the other resource classes, a static initializer fills in the
 * values, so callers read them at run time instead of copying them in.
 */
package app.resources;

/**
 * Final class with only static members; its fields are blank finals that must each be assigned
 * exactly once below.
 */
public final class StringValues {
    public static final int resId2131886773;
    public static final int resId2131886814;
    public static final int resId2131886582;
    public static final int resId2131886889;
    public static final int resId2131886809;
    public static final int resId2131886820;
    public static final int resId2131886536;
    public static final int resId2131886860;
    public static final int resId2131886471;
    public static final int resId2131886827;
    public static final int resId2131886826;
    public static final int resId2131886807;
    public static final int resId2131886324;
    public static final int resId2131886813;
    public static final int resId2131886786;
    public static final int resId2131886535;
    public static final int resId2131886884;
    public static final int resId2131886828;
    public static final int resId2131886772;
    public static final int resId2131886765;
    public static final int resId2131886359;
    public static final int resId2131886823;
    public static final int resId2131886821;
    public static final int resId2131886795;
    public static final int resId2131886764;
    public static final int resId2131886774;
    public static final int resId2131886766;
    public static final int resId2131886699;
    public static final int resId2131886819;

    static {
        resId2131886773 = 2131886773;
        resId2131886814 = 2131886814;
        resId2131886582 = 2131886582;
        resId2131886889 = 2131886889;
        resId2131886809 = 2131886809;
        resId2131886820 = 2131886820;
        resId2131886536 = 2131886536;
        resId2131886860 = 2131886860;
        resId2131886471 = 2131886471;
        resId2131886827 = 2131886827;
        resId2131886826 = 2131886826;
        resId2131886807 = 2131886807;
        resId2131886324 = 2131886324;
        resId2131886813 = 2131886813;
        resId2131886786 = 2131886786;
        resId2131886535 = 2131886535;
        resId2131886884 = 2131886884;
        resId2131886828 = 2131886828;
        resId2131886772 = 2131886772;
        resId2131886765 = 2131886765;
        resId2131886359 = 2131886359;
        resId2131886823 = 2131886823;
        resId2131886821 = 2131886821;
        resId2131886795 = 2131886795;
        resId2131886764 = 2131886764;
        resId2131886774 = 2131886774;
        resId2131886766 = 2131886766;
        resId2131886699 = 2131886699;
        // Last field assigned; if a field is added above without a line here, the class fails to
        // compile.
        resId2131886819 = 2131886819;
    }

}
