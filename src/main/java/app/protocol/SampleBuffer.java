/*
 * Wraps a public array of double samples, with no methods.
 */
package app.protocol;

public class SampleBuffer {
    public double[] samples;
}
