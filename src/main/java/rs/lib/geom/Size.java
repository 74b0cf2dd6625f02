/*
 * Mutable width and height pair in floats, with public, unchecked fields.
 */
package rs.lib.geom;

public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
