import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text display widget for rendering word-wrapped text or an image in
 * several formatting modes (centered text, image, prompt box, framed
 * scrolling panel, bracketed text, bar outlines, etc.).
 * <p>
 * The word-wrapping algorithm measures the total character width of the input
 * text and splits it into lines that do not exceed a given maximum width.
 */
public class TextWidget {

    /** Reference to the MIDlet for font and resource access */
    public TombRaiderMIDlet midlet;
    /** Array of characters making up the wrapped text content */
    public char[] chars;
    /** Character index just before the start of each line (first entry is -1) */
    public int[] lineStarts;
    /** Array storing the pixel width of each line */
    public int[] lineWidths;
    /** The index of the last line of text (zero-based) */
    public int lastLine;
    /** Total pixel height of the text content */
    public int height;
    /** The maximum allowed pixel width for the text widget */
    public int width;
    /** Display mode (low 4 bits): 0 = centered text, 1 = image, 2 = prompt box above the bottom bar,
     *  3 = framed scrolling panel, 4 = centered text in a fixed color, 5/6 = text with corner brackets,
     *  7 = bar outline with pointed ends, 8 = narrow double rectangle, 9 = centered scrolling text,
     *  10 = panel frame without text */
    public int mode;
    /** The RGB text color used for text rendering */
    public int color;
    public int shownTicks;
    /** Scroll position as a fraction (0-256 representing 0-100%) */
    public int scroll;
    /** Whether the text uses an animated effect */
    public boolean animated;
    /** A loaded image to display when in image mode */
    public Image image;

    /**
     * Creates a new TextWidget associated with the given MIDlet.
     *
     * @param midlet the MIDlet instance for resource access
     */
    public TextWidget(TombRaiderMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Sets the widget text content and performs word-wrapping to fit
     * within the specified maximum pixel width.
     * <p>
     * The word-wrapping algorithm:
     * <ol>
     *   <li>Passes the characters through the MIDlet's key-code expansion.</li>
     *   <li>Computes the total character width of the text.</li>
     *   <li>Allocates a lines array with enough capacity based on total width / maxWidth.</li>
     *   <li>Iterates through each character, accumulating word widths. When a space
     *       is encountered or the text ends, the word is placed on the current line
     *       if it fits; otherwise a new line is started.</li>
     *   <li>After processing, records the last line index and total text height.</li>
     * </ol>
     *
     * @param text    the raw text string to display
     * @param mode    the display mode
     * @param maxWidth the maximum pixel width allowed per line
     */
    public final void setText(String text, int mode, int maxWidth) {
        // Wrapping measures the expanded characters, so widths include whatever the key-code
        // expansion substitutes.
        chars = midlet.expandKeyCodes(text.toCharArray());

        int totalWidth = 0;
        for (int i = 0; i < chars.length; i++) {
            totalWidth += midlet.font.charWidth(chars[i]);
        }

        lastLine = -1;
        int spaceWidth = midlet.font.charWidth(' ');
        // Capacity guess of three times the ideal line count plus slack, because greedy wrapping
        // wastes space at line ends. Example: totalWidth 500, maxWidth 200 gives 7 entries. A
        // single word wider than maxWidth still takes just one line, so the count stays bounded. A
        // maxWidth of 0 throws ArithmeticException.
        lineStarts = new int[(totalWidth * 3) / maxWidth + 3];
        lineStarts[0] = -1;
        // One width per line; lineStarts holds one more entry so that line n spans the characters
        // between lineStarts[n] and lineStarts[n+1].
        lineWidths = new int[lineStarts.length - 1];

        // Word-wrap: accumulate word widths, split into lines at space boundaries
        int wordWidth = 0;
        // Empty text leaves lastLine at -1, so height becomes 0 and no lines are drawn.
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] != ' ') {
                wordWidth += midlet.font.charWidth(chars[i]);
            }

            // The last character closes the final word even when it is not a space, and its own
            // width has already been added.
            if (i == chars.length - 1 || chars[i] == ' ') {
                // The first word always opens a line. Later words join the line only if the line,
                // one space and the word all fit within maxWidth.
                if (lastLine == -1 || lineWidths[lastLine] + wordWidth + spaceWidth > maxWidth) {
                    lastLine++;
                } else {
                    lineWidths[lastLine] += spaceWidth;
                }

                lineWidths[lastLine] += wordWidth;
                // At the end of the text the boundary is set one past the last character so that
                // character is drawn. At a space the boundary is the space itself, which the next
                // line then skips.
                lineStarts[lastLine + 1] = i == chars.length - 1 ? i + 1 : i;
                wordWidth = 0;
            }
        }

        this.mode = mode;
        this.width = maxWidth;
        // One font height per wrapped line.
        this.height = midlet.font.getHeight() * (lastLine + 1);
    }

    /**
     * Sets the widget text by reading from the bundled text data at the given offset.
     *
     * @param offset  index into the textOffsets array identifying the text entry
     * @param mode    the display mode
     * @param maxWidth the maximum pixel width allowed per line
     */
    public final void setTextRange(int offset, int mode, int maxWidth) {
        // Entry n spans from textOffsets[n] up to textOffsets[n+1], so the index passed in must be
        // below textOffsets.length - 1.
        setText(new String(midlet.allText, midlet.textOffsets[offset],
                midlet.textOffsets[offset + 1] - midlet.textOffsets[offset]), mode, maxWidth);
    }

    /**
     * Sets the widget to display a loaded image (mode 1).
     *
     * @param img the Image object to display
     */
    public final void setImage(Image img) {
        mode = 1;
        image = img;
        width = img.getWidth();
        height = img.getHeight();
    }

    /**
     * Calculates the effective content rendering height, accounting for
     * additional vertical offsets in the bracketed modes.
     *
     * @return the total height including any border padding
     */
    public final int getContentHeight() {
        int contentHeight = height;
        switch (mode & 0xf) {
            case 5: // Text with corner brackets
            case 6: // Text with corner brackets, alternate color
                contentHeight += 4; // Extra 2px top + 2px bottom for the brackets
                break;
        }
        return contentHeight;
    }

    /**
     * Renders the text widget using the appropriate mode-specific draw logic.
     *
     * @param gfx the Graphics context for rendering
     * @param x   the left X coordinate
     * @param y   the top Y coordinate
     */
    public final void paint(Graphics gfx, int x, int y) {
        // Save current clip state for restoration at the end
        int savedClipX = gfx.getClipX();
        int savedClipY = gfx.getClipY();
        int savedClipW = gfx.getClipWidth();
        int savedClipH = gfx.getClipHeight();

        switch (mode & 0xf) {
            case 0: // Center-aligned plain text
            {
                gfx.clipRect(x, y, width, getContentHeight());
                gfx.setFont(midlet.font);
                gfx.setColor(color);
                int fontHeight = midlet.font.getHeight();

                for (int line = 0; line <= lastLine; line++) {
                    // Centres each line inside width. The shift halves the leftover space,
                    // rounding down.
                    int drawX = x + ((width - lineWidths[line]) >> 1);

                    // Lines outside the saved clip rectangle vertically are skipped, but y still
                    // advances for them.
                    if (y > savedClipY - fontHeight - 1 && y < savedClipY + savedClipH + 1) {
                        if (animated) {
                            // Animated color effect: a highlight sweeps back and forth across the line
                            for (int ci = 0; ci < lineStarts[line + 1] - lineStarts[line] - 1; ci++) {
                                int phase;
                                // The character count here excludes the boundary slot. With one
                                // character or fewer there is nothing to sweep, so a mid phase is
                                // used.
                                if (lineStarts[line + 1] - lineStarts[line] - 1 > 1) {
                                    // Triangle wave pattern for smooth color cycling
                                    phase = (midlet.stateTicks << 8) %
                                            ((lineStarts[line + 1] - lineStarts[line] - 1 - 1) << 10);
                                    if (phase > ((lineStarts[line + 1] - lineStarts[line] - 1 - 1) << 9)) {
                                        phase = ((lineStarts[line + 1] - lineStarts[line] - 1 - 1) << 10) - phase;
                                    }
                                    // Distance from the highlight to this character, scaled so 256
                                    // means one character away or more. Inverting it makes 256
                                    // mean this character is under the highlight.
                                    phase = ((ci << 9) - phase) / (lineStarts[line + 1] - lineStarts[line] - 1 - 1);
                                    if (phase < 0) phase = -phase;
                                    if (phase > 256) phase = 256;
                                    phase = 256 - phase;
                                } else {
                                    phase = 128;
                                }

                                // Brighten the base color according to the phase
                                int r  = (1 * phase >> 8) * 1114112;
                                int g  = (2 * phase >> 8) * 4352;
                                int b  = (3 * phase >> 8) * 17;
                                int color = 15654348 + r + g + b;

                                // Draw shadow (offset 1px down, darker)
                                gfx.setColor((color & 0x00fcfcfc) >> 2);
                                gfx.drawChar(chars[lineStarts[line] + 1 + ci], drawX, y + 1,
                                        Graphics.TOP | Graphics.LEFT);
                                // Draw foreground
                                gfx.setColor(color);
                                gfx.drawChar(chars[lineStarts[line] + 1 + ci], drawX, y,
                                        Graphics.TOP | Graphics.LEFT);

                                drawX += midlet.font.charWidth(chars[lineStarts[line] + 1 + ci]);
                            }
                        } else {
                            gfx.drawChars(chars, lineStarts[line] + 1, lineStarts[line + 1] - lineStarts[line] - 1,
                                    drawX, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    y += fontHeight;
                }
                break;
            }

            case 1: // Display an image
                gfx.clipRect(x, y, width, getContentHeight());
                gfx.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                break;

            case 2: // Prompt box above the bottom bar image
            {
                // The box is capped so it fits above the prompt image on a 320-pixel-high screen.
                // Taller text scrolls inside it.
                int boxHeight = height > 316 - midlet.gameCanvas.promptImage.getHeight()
                        ? 316 - midlet.gameCanvas.promptImage.getHeight()
                        : height;
                // scroll runs from 0 to 256, so this maps the scroll fraction onto the full text
                // height.
                int scrollOffset = (scroll * height) >> 8;
                // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which
                // centres the box on a 240-pixel-wide screen.
                int boxX = 240 - width >> 1;
                int boxY = 320 - boxHeight - midlet.gameCanvas.promptImage.getHeight() + 2;

                // Draw the border: black outer line, gray line, then white inner lines
                for (int border = 0; border < 11; border++) {
                    gfx.setColor(border == 0 ? 0 : (border == 1 ? 12434877 : 16777215));
                    gfx.drawLine(boxX + 1, boxY + border - 10, boxX + width - 2, boxY + border - 10);     // Top edge
                    gfx.drawLine(boxX + 1, boxY + boxHeight + 8 - border, boxX + width - 2, boxY + boxHeight + 8 - border);  // Bottom edge
                    gfx.drawLine(boxX + border - 11, boxY + 2, boxX + border - 11, boxY + boxHeight - 2);  // Left edge
                    gfx.drawLine(boxX + width + 8 - border, boxY + 2, boxX + width + 8 - border, boxY + boxHeight);  // Right edge
                }

                // Draw corner decorations
                gfx.drawImage(midlet.gameCanvas.cornerImageA, boxX - 11, boxY - 10, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(midlet.gameCanvas.cornerImageB, boxX + width - 3, boxY - 10, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(midlet.gameCanvas.cornerImageC, boxX - 11, boxY + boxHeight - 3, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(midlet.gameCanvas.cornerImageD, boxX + width - 3, boxY + boxHeight - 3, Graphics.TOP | Graphics.LEFT);
                gfx.drawImage(midlet.gameCanvas.promptTailImage, 90, boxY + boxHeight + 7, Graphics.TOP | Graphics.LEFT);

                gfx.clipRect(boxX, boxY, width, boxHeight);
                gfx.setColor(16777215); // White background fill
                // Fills the full text height; the clip set just above limits the visible fill to
                // the box.
                gfx.fillRect(boxX, boxY, width, height);

                // Handle scroll offset if text is taller than visible area
                if (scrollOffset > boxHeight >> 1) {
                    int overflow = scrollOffset - (boxHeight >> 1);
                    if (overflow > height - boxHeight) {
                        overflow = height - boxHeight;
                    }
                    boxY -= overflow;
                }

                // Draw the text in black using the plain centered mode
                mode = 0;
                color = 0;
                paint(gfx, boxX, boxY);

                mode = 2;
                // Removes the box clip so the prompt image can cover the whole bottom strip.
                gfx.setClip(0, 0, 240, 320);
                gfx.drawImage(midlet.gameCanvas.promptImage, 0, 320 - midlet.gameCanvas.promptImage.getHeight(),
                        Graphics.TOP | Graphics.LEFT);
                break;
            }

            case 3: // Framed scrolling text panel
            case 10: // Same frame, without text
            {
                int boxHeight = height > 288 ? 288 : height;
                int scrollOffset = (scroll * height) >> 8;
                // While scroll is below 4 the panel grows open; afterwards it is full height
                int visibleHeight = scroll < 4 ? (boxHeight * scroll) >> 2 : boxHeight;
                // A coordinate of 0 means "centre on screen", so a panel can never be placed at
                // exactly x or y 0.
                if (x == 0) x = 240 - width >> 1;
                if (y == 0) y = 320 - boxHeight >> 1;

                // Tile the top edge of the frame in 16px-wide pieces
                for (int tx = 0; tx < width + 8; tx += 16) {
                    // Every piece is cut from frameImage through a clip window. The clip is reset
                    // after each draw because clipRect only intersects with the current clip.
                    gfx.clipRect(x + tx - 8, y - 9, 16, 14);
                    gfx.drawImage(midlet.frameImage, x + tx - 24, y - 9, Graphics.TOP | Graphics.LEFT);
                    gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                }
                // Left end piece (24px wide)
                gfx.clipRect(x - 24, y - 9, 24, 14);
                gfx.drawImage(midlet.frameImage, x - 24, y - 9, Graphics.TOP | Graphics.LEFT);
                gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                // Right end piece
                gfx.clipRect(x + width + 4, y - 9, 24, 14);
                gfx.drawImage(midlet.frameImage, x + width - 24, y - 9, Graphics.TOP | Graphics.LEFT);
                gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);

                y += 4;
                gfx.setColor(0);
                gfx.drawRect(x - 8 - 1, y - 2, width + 16 + 2, visibleHeight + 3 + 2);
                y += 1;
                gfx.setColor(15649928);
                gfx.fillRect(x - 8, y - 2, width + 16, visibleHeight + 4);
                gfx.clipRect(x, y, width, visibleHeight);

                if (scrollOffset > boxHeight >> 1) {
                    int overflow = scrollOffset - (boxHeight >> 1);
                    if (overflow > height - boxHeight) {
                        overflow = height - boxHeight;
                    }
                    y -= overflow;
                }

                // Mode 10 shares the frame drawing but skips the text.
                if ((mode & 0xf) == 3) {
                    mode = 0;
                    color = 0;
                    paint(gfx, x, y);
                    mode = 3;
                }
                break;
            }

            case 4: // Centered text in a fixed color
                mode = 0;
                color = 4469538;
                paint(gfx, x, y);
                mode = 4;
                break;

            case 5: // Text with corner brackets
            case 6: // Text with corner brackets, alternate color
            {
                int maxWidth = 0;
                // The widest line sets the bracket spread. Unused trailing entries stay 0, so
                // scanning the whole array is harmless.
                for (int line = 0; line < lineWidths.length; line++) {
                    if (lineWidths[line] > maxWidth) {
                        maxWidth = lineWidths[line];
                    }
                }

                int lineOffset;
                if (animated) {
                    // Pulsing white corner brackets
                    color = 0x00ffffff;
                    // Bounces blink through 0 to 4 and back over 8 ticks, so lineOffset steps
                    // through -1, 0 and 1 and the brackets pulse in and out.
                    int blink = midlet.stateTicks & 7;
                    if (blink > 4) blink = 8 - blink;
                    lineOffset = blink - 2 >> 1;
                } else {
                    color = ((mode & 0xf) == 6) ? 8939076 : 0;
                    lineOffset = 0;
                }

                gfx.setColor(color);

                // Draw 4 corner brackets (top-left, top-right, bottom-left, bottom-right)
                for (int corner = 0; corner < 4; corner++) {
                    // Bit 0 of corner selects left or right (sign -1 or +1), bit 1 selects top or
                    // bottom. The offset pushes each corner outward.
                    int cx = x + (width + 2 >> 1) + ((maxWidth + 8) * (((corner & 1) << 1) - 1) >> 1)
                            + (((corner & 1) << 1) - 1) * lineOffset;
                    int cy = y + (height + 4) * ((corner & 2) >> 1)
                            + ((corner & 2) - 1) * lineOffset;

                    // Each bracket arm is 3 pixels long and points inward from its corner.
                    gfx.drawLine(cx, cy, cx - 3 * (((corner & 1) << 1) - 1), cy);
                    gfx.drawLine(cx, cy, cx, cy - 3 * ((corner & 2) - 1));
                }

                // Draw centered text inside the brackets
                int savedMode = mode;
                mode = 0;
                // Inset by 2 pixels to match the 4 extra pixels that getContentHeight adds for
                // these modes.
                paint(gfx, x + 2, y + 2);
                mode = savedMode;
                break;
            }

            case 7: // Vertical bar outline with pointed ends
                gfx.setColor(8939076);
                gfx.drawLine(x + 1, y + 2, x + 3, y);
                gfx.drawLine(x + 6, y + 2, x + 4, y);
                // The heights assume height is at least about 7; smaller values give a negative
                // rectangle size.
                gfx.drawRect(x + 1, y + 3, 5, height - 7);
                gfx.drawLine(x + 1, y + height - 3, x + 3, y + height - 1);
                gfx.drawLine(x + 6, y + height - 3, x + 4, y + height - 1);
                break;

            case 8: // Narrow double rectangle
                gfx.setColor(4469538);
                gfx.drawRect(x, y, 7, height - 1);
                gfx.drawRect(x + 1, y + 1, 5, height - 3);
                break;

            case 9: // Centered scrolling text without a frame
            {
                int boxHeight = height > 288 ? 288 : height;
                int scrollOffset = (scroll * height) >> 8;
                int boxX = 240 - width >> 1;
                int boxY = 320 - boxHeight >> 1;

                if (scrollOffset > boxHeight >> 1) {
                    int overflow = scrollOffset - (boxHeight >> 1);
                    if (overflow > height - boxHeight) {
                        overflow = height - boxHeight;
                    }
                    boxY -= overflow;
                }

                mode = 0;
                color = 4469538;
                paint(gfx, boxX, boxY);
                mode = 9;
                break;
            }
        }

        // Restores the caller's clip, which every mode above has narrowed or replaced.
        gfx.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }
}
