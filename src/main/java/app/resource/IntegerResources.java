/*
 * Holds one int constant equal to the number in its name.
 */
package app.resource;

public final class IntegerResources {
    public static final int INTEGER_2131034112;

    static {
        INTEGER_2131034112 = 2131034112;
    }
}
