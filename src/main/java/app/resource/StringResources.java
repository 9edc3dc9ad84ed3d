/*
 * Twenty int constants, each equal to the number in its name, filled in by the static initializer
 * on first use of the class.
 */
package app.resource;

public final class StringResources {
    public static final int STRING_2131492882;

    public static final int STRING_2131492891;

    public static final int STRING_2131492876;

    public static final int STRING_2131492889;

    public static final int STRING_2131492875;

    public static final int STRING_2131492867;

    public static final int STRING_2131492887;

    public static final int STRING_2131492864;

    public static final int STRING_2131492888;

    public static final int STRING_2131492885;

    public static final int STRING_2131492869;

    public static final int STRING_2131492881;

    public static final int STRING_2131492879;

    public static final int STRING_2131492866;

    public static final int STRING_2131492886;

    public static final int STRING_2131492878;

    public static final int STRING_2131492877;

    /**
     * STRING_2131493042 stands apart: the other nineteen lie between 2131492864 and 2131492891,
     * while this one is 151 above the highest of them.
     */
    public static final int STRING_2131493042;

    public static final int STRING_2131492880;

    public static final int STRING_2131492883;

    static {
        // As the values come from this block, the fields are not constant expressions and cannot
        // be used as switch case labels.
        STRING_2131492882 = 2131492882;
        STRING_2131492891 = 2131492891;
        STRING_2131492876 = 2131492876;
        STRING_2131492889 = 2131492889;
        STRING_2131492875 = 2131492875;
        STRING_2131492867 = 2131492867;
        STRING_2131492887 = 2131492887;
        STRING_2131492864 = 2131492864;
        STRING_2131492888 = 2131492888;
        STRING_2131492885 = 2131492885;
        STRING_2131492869 = 2131492869;
        STRING_2131492881 = 2131492881;
        STRING_2131492879 = 2131492879;
        STRING_2131492866 = 2131492866;
        STRING_2131492886 = 2131492886;
        STRING_2131492878 = 2131492878;
        // Assignment order differs from declaration order here, with STRING_2131492877 and
        // STRING_2131493042 set last; this has no effect because no line reads another field.
        STRING_2131492880 = 2131492880;
        STRING_2131492883 = 2131492883;
        STRING_2131492877 = 2131492877;
        STRING_2131493042 = 2131493042;
    }
}
