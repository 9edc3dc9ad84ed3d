/*
 * Forty-two int constants whose values match the digits in their names, each assigned exactly once
 * in the static initializer.
 */
package app.resource;

public final class IdResources {
    /**
     * Declarations are grouped loosely by value but not sorted: 2131296307 is declared before
     * 2131296305 and 2131296306.
     */
    public static final int ID_2131296307;

    public static final int ID_2131296305;

    public static final int ID_2131296306;

    public static final int ID_2131296313;

    public static final int ID_2131296311;

    public static final int ID_2131296310;

    public static final int ID_2131296318;

    public static final int ID_2131296320;

    public static final int ID_2131296321;

    public static final int ID_2131296339;

    public static final int ID_2131296380;

    /**
     * ID_2131296405 and ID_2131296407 differ by two, and no field holds the value between them.
     */
    public static final int ID_2131296405;

    public static final int ID_2131296407;

    public static final int ID_2131296413;

    public static final int ID_2131296414;

    public static final int ID_2131296420;

    public static final int ID_2131296448;

    public static final int ID_2131296509;

    public static final int ID_2131296637;

    public static final int ID_2131296701;

    /**
     * From here through ID_2131296765 the values are nearly consecutive, 752 to 754 and then 758
     * to 765, leaving 755 to 757 without a field.
     */
    public static final int ID_2131296752;

    public static final int ID_2131296753;

    public static final int ID_2131296754;

    public static final int ID_2131296758;

    public static final int ID_2131296759;

    public static final int ID_2131296760;

    public static final int ID_2131296761;

    public static final int ID_2131296762;

    public static final int ID_2131296763;

    public static final int ID_2131296764;

    public static final int ID_2131296765;

    public static final int ID_2131296773;

    public static final int ID_2131296785;

    public static final int ID_2131296789;

    public static final int ID_2131296806;

    public static final int ID_2131296807;

    public static final int ID_2131296830;

    public static final int ID_2131296831;

    public static final int ID_2131296847;

    public static final int ID_2131296848;

    public static final int ID_2131296849;

    public static final int ID_2131296855;

    static {
        // Assignments follow the declaration order exactly; because none reads another field,
        // swapping lines would change nothing, but removing one is a compile error.
        ID_2131296307 = 2131296307;
        ID_2131296305 = 2131296305;
        ID_2131296306 = 2131296306;
        ID_2131296313 = 2131296313;
        ID_2131296311 = 2131296311;
        ID_2131296310 = 2131296310;
        ID_2131296318 = 2131296318;
        ID_2131296320 = 2131296320;
        ID_2131296321 = 2131296321;
        ID_2131296339 = 2131296339;
        ID_2131296380 = 2131296380;
        ID_2131296405 = 2131296405;
        ID_2131296407 = 2131296407;
        ID_2131296413 = 2131296413;
        ID_2131296414 = 2131296414;
        ID_2131296420 = 2131296420;
        ID_2131296448 = 2131296448;
        ID_2131296509 = 2131296509;
        ID_2131296637 = 2131296637;
        ID_2131296701 = 2131296701;
        ID_2131296752 = 2131296752;
        ID_2131296753 = 2131296753;
        ID_2131296754 = 2131296754;
        ID_2131296758 = 2131296758;
        ID_2131296759 = 2131296759;
        ID_2131296760 = 2131296760;
        ID_2131296761 = 2131296761;
        ID_2131296762 = 2131296762;
        ID_2131296763 = 2131296763;
        ID_2131296764 = 2131296764;
        ID_2131296765 = 2131296765;
        ID_2131296773 = 2131296773;
        ID_2131296785 = 2131296785;
        ID_2131296789 = 2131296789;
        ID_2131296806 = 2131296806;
        ID_2131296807 = 2131296807;
        ID_2131296830 = 2131296830;
        ID_2131296831 = 2131296831;
        ID_2131296847 = 2131296847;
        ID_2131296848 = 2131296848;
        ID_2131296849 = 2131296849;
        // Last assignment; the values span 2131296305 to 2131296855, 550 apart, and since they are
        // not compile-time constants they cannot be used as switch case labels.
        ID_2131296855 = 2131296855;
    }
}
