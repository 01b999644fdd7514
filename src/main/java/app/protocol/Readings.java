/*
 * Holds one set of scaled readings; values stays null when none arrived.
 */
package app.protocol;

public class Readings {
	public float[] values;
}
