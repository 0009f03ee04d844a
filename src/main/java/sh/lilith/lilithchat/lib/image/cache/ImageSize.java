/*
 * Mutable width and height pair whose toString forms key suffixes, e.g. 120 by 80 gives "_120x80".
 */
package sh.lilith.lilithchat.lib.image.cache;

/** A width and height in pixels; {@link #toString()} gives "_WxH", the suffix of cache keys and file names. */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "_" + width + "x" + height;
    }
}
