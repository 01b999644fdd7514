/*
 * Final class constructed from nullable Integer and Float sizing values; it exposes no members.
 */
package app.update.model;

public final class Layout {
    public Layout(Integer size, Integer mask, Float maskOffsetX, Float maskOffsetY) {
    }
}
