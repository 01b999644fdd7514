/*
 * A mutable holder for a single public int value, with no methods.
 */
package app.protocol;

public class Counter {
    public int value;
}
