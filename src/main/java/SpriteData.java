/**
 * Holds a set of parallel per-pixel byte arrays together with a position,
 * a size and several attribute fields.
 */
public class SpriteData {
    public int originX;
    public int originY;
    /** Width in pixels */
    public int width;
    /** Height in pixels */
    public int spriteHeight;
    public byte[] pixelData;
    public byte[] maskData;
    public byte[] paletteData;
    public byte[] path;
    public boolean moving;
    public int pathTick;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    /**
     * The tile that is falling from this layer, or -1.
     */
    public byte fallingTile = -1;
    public byte fallTicks;
    public byte pickupSlot;

    /**
     * Creates a new SpriteData with the given position, size and data arrays.
     *
     * @param originX origin X
     * @param originY origin Y
     * @param spriteWidth sprite width in pixels
     * @param spriteHeight sprite height in pixels
     * @param pixels pixel data
     * @param masks mask data
     * @param palettes palette data
     */
    public SpriteData(int originX, int originY, int spriteWidth, int spriteHeight, byte[] pixels, byte[] masks, byte[] palettes) {
        // Only the fields passed in are set here. path stays null and the remaining counters
        // stay 0 until assigned elsewhere.
        this.originX = originX;
        this.originY = originY;
        this.width = spriteWidth;
        this.spriteHeight = spriteHeight;
        // The arrays are stored by reference, not copied, so the caller and this object share
        // them.
        pixelData = pixels;
        maskData = masks;
        this.paletteData = palettes;
    }
}
