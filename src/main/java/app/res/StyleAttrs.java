/*
 * A fixed array of three attribute ids, with constants naming each position.
 */
package app.res;

public final class StyleAttrs {
    public static final int[] ATTRS = {16842948, 2130837568, 2130837597};
    public static final int INDEX_FIRST = 0;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_THIRD = 2;
}
