/*
 * Mutable pair of int x and y values set by its constructor.
 */
package app.protocol;

public class Coordinate {
    public int x;
    public int y;
    public Coordinate(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
