/*
 * Publishes seventy int constants, each holding the number spelled in its own name, which other
 * code reads as DimenValues fields. The values are set in the static block below rather than at
 * declaration, so none is a compile-time constant. A reading class therefore fetches each value at
 * run time, and the first such read runs this class's initializer.
 */
package app.resources;

/**
 * Declared final, so it cannot be subclassed; it has no instance members, so only its static
 * fields carry meaning.
 */
public final class DimenValues {
    /**
     * Every field is a blank final, so each must be assigned exactly once in the static block or
     * compilation fails; adding a field here needs a matching assignment below.
     */
    public static final int resId2131165321;
    public static final int resId2131165475;
    public static final int resId2131165577;
    public static final int resId2131165457;
    public static final int resId2131165585;
    public static final int resId2131165472;
    public static final int resId2131165376;
    public static final int resId2131165451;
    public static final int resId2131165407;
    public static final int resId2131165410;
    public static final int resId2131165588;
    public static final int resId2131165304;
    public static final int resId2131165396;
    public static final int resId2131165375;
    public static final int resId2131165412;
    public static final int resId2131165497;
    public static final int resId2131165402;
    public static final int resId2131165417;
    public static final int resId2131165413;
    public static final int resId2131165405;
    public static final int resId2131165459;
    public static final int resId2131165498;
    public static final int resId2131165533;
    public static final int resId2131165382;
    public static final int resId2131165586;
    public static final int resId2131165303;
    public static final int resId2131165551;
    public static final int resId2131165556;
    public static final int resId2131165394;
    public static final int resId2131165298;
    public static final int resId2131165411;
    public static final int resId2131165392;
    public static final int resId2131165391;
    public static final int resId2131165341;
    /**
     * Declaration order carries no meaning: the fields are neither sorted nor grouped, and their
     * values run from this one, the smallest at 2131165296, up to 2131165588, with gaps.
     */
    public static final int resId2131165296;
    public static final int resId2131165419;
    public static final int resId2131165398;
    public static final int resId2131165342;
    public static final int resId2131165336;
    public static final int resId2131165532;
    public static final int resId2131165562;
    public static final int resId2131165301;
    public static final int resId2131165395;
    public static final int resId2131165408;
    public static final int resId2131165458;
    public static final int resId2131165393;
    public static final int resId2131165582;
    public static final int resId2131165316;
    public static final int resId2131165471;
    public static final int resId2131165311;
    public static final int resId2131165297;
    public static final int resId2131165401;
    public static final int resId2131165453;
    public static final int resId2131165390;
    public static final int resId2131165406;
    public static final int resId2131165450;
    public static final int resId2131165389;
    public static final int resId2131165339;
    public static final int resId2131165307;
    public static final int resId2131165335;
    public static final int resId2131165315;
    public static final int resId2131165587;
    public static final int resId2131165397;
    public static final int resId2131165500;
    public static final int resId2131165474;
    public static final int resId2131165565;
    public static final int resId2131165531;
    public static final int resId2131165306;
    public static final int resId2131165377;
    /**
     * Last declared field; the static block assigns the fields in the same order as they are
     * declared, so a missing assignment shows up when the two lists are compared.
     */
    public static final int resId2131165473;

    static {
        // Each value is the literal that matches the field's name, for example resId2131165321
        // gets 2131165321; the compiler does not catch a mismatch, so keep name and literal in
        // step.
        resId2131165321 = 2131165321;
        resId2131165475 = 2131165475;
        resId2131165577 = 2131165577;
        resId2131165457 = 2131165457;
        resId2131165585 = 2131165585;
        resId2131165472 = 2131165472;
        resId2131165376 = 2131165376;
        resId2131165451 = 2131165451;
        resId2131165407 = 2131165407;
        resId2131165410 = 2131165410;
        resId2131165588 = 2131165588;
        resId2131165304 = 2131165304;
        resId2131165396 = 2131165396;
        resId2131165375 = 2131165375;
        resId2131165412 = 2131165412;
        resId2131165497 = 2131165497;
        resId2131165402 = 2131165402;
        resId2131165417 = 2131165417;
        resId2131165413 = 2131165413;
        resId2131165405 = 2131165405;
        resId2131165459 = 2131165459;
        resId2131165498 = 2131165498;
        resId2131165533 = 2131165533;
        resId2131165382 = 2131165382;
        resId2131165586 = 2131165586;
        resId2131165303 = 2131165303;
        resId2131165551 = 2131165551;
        resId2131165556 = 2131165556;
        resId2131165394 = 2131165394;
        resId2131165298 = 2131165298;
        resId2131165411 = 2131165411;
        resId2131165392 = 2131165392;
        resId2131165391 = 2131165391;
        resId2131165341 = 2131165341;
        // Assigns the smallest value in this class; because every name is distinct and every value
        // equals its name, no two fields share a value.
        resId2131165296 = 2131165296;
        resId2131165419 = 2131165419;
        resId2131165398 = 2131165398;
        resId2131165342 = 2131165342;
        resId2131165336 = 2131165336;
        resId2131165532 = 2131165532;
        resId2131165562 = 2131165562;
        resId2131165301 = 2131165301;
        resId2131165395 = 2131165395;
        resId2131165408 = 2131165408;
        resId2131165458 = 2131165458;
        resId2131165393 = 2131165393;
        resId2131165582 = 2131165582;
        resId2131165316 = 2131165316;
        resId2131165471 = 2131165471;
        resId2131165311 = 2131165311;
        resId2131165297 = 2131165297;
        resId2131165401 = 2131165401;
        resId2131165453 = 2131165453;
        resId2131165390 = 2131165390;
        resId2131165406 = 2131165406;
        resId2131165450 = 2131165450;
        resId2131165389 = 2131165389;
        resId2131165339 = 2131165339;
        resId2131165307 = 2131165307;
        resId2131165335 = 2131165335;
        resId2131165315 = 2131165315;
        resId2131165587 = 2131165587;
        resId2131165397 = 2131165397;
        resId2131165500 = 2131165500;
        resId2131165474 = 2131165474;
        resId2131165565 = 2131165565;
        resId2131165531 = 2131165531;
        resId2131165306 = 2131165306;
        resId2131165377 = 2131165377;
        // Last assignment of the block; once it completes, every field is fixed for as long as the
        // class stays loaded.
        resId2131165473 = 2131165473;
    }

}
