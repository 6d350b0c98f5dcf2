import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wrapper for a sprite image: either a PNG resource decoded into an Image,
 * or only a width/height header read from the resource data.
 */
public class SpriteImage {
    /** The backing image used for rendering (only set for PNG resources) */
    public Image image;
    /** Width as stored in the resource */
    public int frameWidth;
    /** Pixel width of the sprite (header format: rounded up to even) */
    public int width;
    /** Total pixel height of the sprite */
    public int height;

    /**
     * Creates a SpriteImage from one of two binary formats:
     * <p>
     * <b>PNG</b>: the data begins with the PNG signature 0x89504E47 and is
     *   loaded as an Image.
     * <p>
     * <b>Header-only format</b>: reads a 2-byte width and 2-byte height
     *   from the start of the data.
     *
     * @param midlet the MIDlet instance for resource I/O
     * @param tableIndex the resource table index
     * @param fileIndex the entry index of this specific image
     */
    public SpriteImage(TombRaiderMIDlet midlet, int tableIndex, int fileIndex) {
        byte[] data = midlet.readBytes(tableIndex, fileIndex);
        // Assembles the first four bytes big-endian, masking each to undo Java's byte sign
        // extension. The data must hold at least 4 bytes.
        int magic = (data[0] << 24 & 0xFF000000)
                | (data[1] << 16 & 0x00FF0000)
                | (data[2] << 8  & 0x0000FF00)
                | (data[3]       & 0x000000FF);

        // These are the first four bytes of the PNG file signature.
        if (magic == 0x89504E47) {
            // PNG image
            // The bytes are loaded a second time as an Image; the copy just read is only used for
            // the signature check.
            image = midlet.loadImage(tableIndex, fileIndex);
            frameWidth = width = image.getWidth();
            height = image.getHeight();
        } else {
            // Header-only: 2-byte width and 2-byte height fields
            int pos = 0;
            frameWidth = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            // Example: 13 becomes 14, while 14 stays 14. frameWidth keeps the stored, unrounded
            // value.
            width = frameWidth + 1 & ~1; // Round up to even number
            // No image is created in this branch, so drawRegion would fail for such sprites.
            height = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
        }
    }

    /**
     * Draws a sub-region of this image to the graphics context.
     *
     * @param gfx unused
     * @param gc the Graphics context to draw into
     * @param x the destination X coordinate
     * @param y the destination Y coordinate
     * @param sx the source X offset in the image
     * @param sy the source Y offset in the image
     * @param sw the source width
     * @param sh the source height
     * @param flags the transform (TRANS_MIRROR_ROT180, TRANS_NONE, etc.)
     */
    public final void drawRegion(Graphics gfx, Graphics gc, int x, int y, int sx, int sy, int sw, int sh, int flags) {
        // Draws into gc only; the first Graphics argument is ignored. The anchor is fixed at
        // top-left.
        gc.drawRegion(image, sx, sy, sw, sh, flags, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
