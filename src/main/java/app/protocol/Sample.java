/*
 * Empty class; CommandFactory returns a new instance for each 0x6D frame.
 */
package app.protocol;

public class Sample {
}
