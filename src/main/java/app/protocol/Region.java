/*
 * Mutable pair of int start and end bounds, set through either of two constructors.
 */
package app.protocol;

public class Region {
    public int end;
    public int start;
    public Region(int start, int end) {
        this.start = start;
        this.end = end;
    }
    public Region(int start, int end, float pad) {
        this.start = start;
        this.end = end;
    }
}
