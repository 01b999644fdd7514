/*
 * Plain holder of a row count, a column count and an int array.
 */
package app.protocol;

public class TrackSegment {
    public int rows;
    public int cols;

    public int[] cells;
}
