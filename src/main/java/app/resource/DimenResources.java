/*
 * Twelve int constants whose values repeat the digits of their names; the class only stores them
 * and has no behaviour.
 */
package app.resource;

/**
 * Being final with no declared constructor, the class cannot be subclassed but still gets an
 * implicit public constructor.
 */
public final class DimenResources {
    public static final int DIMEN_2131165661;

    public static final int DIMEN_2131165226;

    public static final int DIMEN_2131165225;

    public static final int DIMEN_2131165206;

    public static final int DIMEN_2131165207;

    public static final int DIMEN_2131165660;

    public static final int DIMEN_2131165657;

    public static final int DIMEN_2131165194;

    public static final int DIMEN_2131165239;

    public static final int DIMEN_2131165238;

    public static final int DIMEN_2131165193;

    public static final int DIMEN_2131165658;

    static {
        // Values set in this static block are not constant expressions, so other classes read them
        // at run time instead of inlining them.
        DIMEN_2131165661 = 2131165661;
        DIMEN_2131165226 = 2131165226;
        DIMEN_2131165225 = 2131165225;
        DIMEN_2131165206 = 2131165206;
        DIMEN_2131165193 = 2131165193;
        DIMEN_2131165207 = 2131165207;
        DIMEN_2131165660 = 2131165660;
        DIMEN_2131165657 = 2131165657;
        DIMEN_2131165194 = 2131165194;
        DIMEN_2131165239 = 2131165239;
        DIMEN_2131165658 = 2131165658;
        DIMEN_2131165238 = 2131165238;
    }
}
