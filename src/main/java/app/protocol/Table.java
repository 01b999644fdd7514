package app.protocol;

public class Table {
    public int rows;
    public int cols;

    public int[] cells;
}
