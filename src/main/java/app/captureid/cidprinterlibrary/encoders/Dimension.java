/*
 * Immutable width and height pair; the constructor rejects negatives but accepts zero, and
 * equality, hashing and the "WxH" text use both fields.
 */
package app.captureid.cidprinterlibrary.encoders;

/**
 * Holds a non-negative width and height.
 */
public final class Dimension {
    public final int width;
    public final int height;

    public Dimension(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Dimension) {
            Dimension d = (Dimension) other;
            return width == d.width && height == d.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Scales width by a fixed multiplier before adding height, so 2x3 gives 65429 while 3x2
        // gives 98141.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

}
