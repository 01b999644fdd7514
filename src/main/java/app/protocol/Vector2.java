/*
 * A plain pair of public float coordinates, x and y.
 */
package app.protocol;

public class Vector2 {
    public float positionX;
    public float positionY;
}
