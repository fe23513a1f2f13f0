/*
 * Keeps a fixed-capacity ring buffer of word-wrapped rows and paints a scrollable window of them
 * into a rectangle, with inline smiley images and an optional scroll bar. addText wraps
 * attribute-tagged strings into rows of parts and stores each row through appendLines. scrollTo,
 * scrollBy and isAtBottom keep scrollOffset inside the stored rows, and paint reads rows starting
 * from the oldest one plus scrollOffset. Each part starts with one attribute char: bits 8-11 give
 * the font style, bits 4-7 the background palette index and bits 0-3 the foreground index.
 */
package dordevio;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * class that implements special scrollable text box with multiple lines.
 * supports smiley rendering
 */
public class SmileyTextPager {
    private int originX;
    private int originY;

    private int width;
    private int height;

    /**
     * Pixel height of one row for the plain system font at fontSize; height / lineHeight gives the
     * number of visible rows.
     */
    private int lineHeight;

    /**
     * The index z of a pattern selects the image /images/smiles/z.png in paint, and patterns are
     * tried in this order.
     */
    public static final String smileys[] = {
        ":-)", // smile
        ";-)", // winking
        "%-8", // drunk
        ":P", // tongue
        ":-|", // resigned
        ":yes:",
        ":no:",
        "O:)", // angel
        "P-|", // cool1
        ":)", // smile2
        "B-)", // cool2
        " :'(", // cry
        "]:->", // devil
        ":-/", // annoyed
        ":D", // grin
        "*kissed*", // kissed
        ":-*", // kiss
        "8-S", // confused
        ":8(",
        ":-(", // bored
        ":O", // surprised
        "=)", // smile3
        ":-B", // nerdy
        "(%>",
        "8X", // dead
    };
    public static final int defaultFontSize = Font.SIZE_SMALL;
    /**
     * paint loops up to this count over smileys, so it must not exceed the array length (25
     * entries).
     */
    public static final int smileyCount = 25;

    private int fontSize;

    /**
     * Index of the first visible row, counted from the oldest stored row.
     */
    private int scrollOffset = 0;
    /**
     * Unused slots; capacity - spareLines is the number of stored rows, and it stays 0 once the
     * buffer is full.
     */
    private int spareLines;

    private boolean scrollBarVisible;

    /**
     * Ring buffer of rows, where each row is an array of parts that each begin with an attribute
     * char.
     */
    private String lines[][];
    /**
     * Slot for the next row; once the buffer is full this slot also holds the oldest row.
     */
    private int writeIndex;
    private final int capacity;

    /**
     * capacity must be positive, because appendLines takes the index modulo capacity.
     */
    public SmileyTextPager(
        int originX,
        int originY,
        int width,
        int height,
        int capacity,
        boolean sbVisible,
        int fontsize
    ) {
        this.originX = originX;
        this.originY = originY;

        this.width = width;
        this.height = height ;

        this.scrollBarVisible = sbVisible;
        this.fontSize = fontsize;

        this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize).getHeight();

        this.capacity = capacity;
        this.lines = new String[this.capacity][];
        // All slots start spare, so paint finds null rows and draws nothing.
        this.spareLines = this.capacity;
    }

    public void setVerticalBounds(int originY, int height)
    {
        // Checked before height changes, because isAtBottom depends on the viewport size.
        boolean autoscroll = this.isAtBottom();

        this.originY = originY;
        this.height = height;

        if (autoscroll) {
            // -1 pins the view to the newest rows.
            this.scrollTo(-1);
        } else {
            // Re-clamps the old offset against the new viewport size.
            this.scrollTo(this.scrollOffset);
        }
    }

    /**
     * Negative values are commands: -3 pages down, -2 pages up and any other negative value jumps
     * to the bottom; the result is true only if the offset moved. Example: capacity 50, 30 rows
     * stored, height 60, lineHeight 12 gives a viewport of 5 and maxOffset 25.
     */
    public boolean scrollTo(int offset) {
        int viewportSize = this.height / this.lineHeight;
        int maxOffset = this.capacity - this.spareLines - viewportSize;

        int previousOffset = this.scrollOffset;

        // When fewer rows are stored than fit, the view stays at 0.
        if (maxOffset < 0) {
            maxOffset = 0;
        }

        if (offset == -3) {
            // PgDn
            this.scrollBy(viewportSize);

        } else if(offset == -2) {
            // PgUp
            this.scrollBy(-viewportSize);

        } else if(offset < 0) {
            this.scrollOffset = maxOffset;

        } else if (offset > maxOffset) {
            this.scrollOffset = maxOffset;

        } else {
            this.scrollOffset = offset;
        }

        if (previousOffset == this.scrollOffset) {
            return false;
        }

        return true;
    }

    public boolean scrollBy(int delta) {
        // Clamping here keeps a negative sum from reaching scrollTo, where it would be read as a
        // command.
        if (this.scrollOffset + delta < 0) {
            // scrolling up past start of buffer
            return this.scrollTo(0);
        }

        return this.scrollTo(this.scrollOffset + delta);
    }

    public boolean isAtBottom()  {
        // Uses the same bound as maxOffset without the clamp at 0, so it is true whenever all rows
        // fit in the view.
        return (this.scrollOffset >= this.capacity - this.spareLines - this.height / this.lineHeight);
    }

    private void appendLines(String text[]) {
        // When the buffer is full this overwrites the oldest row, and scrollOffset is not
        // adjusted.
        this.lines[this.writeIndex] = text;
        this.writeIndex = (this.writeIndex + 1) % this.capacity;

        if (this.spareLines > 0) this.spareLines--;
    }

    /**
     * Each element is one segment whose first char is its attribute; it is stripped in place.
     * Segments continue on the same row, words split on spaces, rows wrap at width - 5, and words
     * too long for a row are cut char by char.
     */
    public void addText(String text[]) {
        Vector textToAdd = new Vector();
        Vector colorToAdd = new Vector();

        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize);
        int lineWidth = 0;
        boolean prevEndedBySpace = false;
        for (int j = 0; j < text.length; j++) {
            String remainder = null;
            String currentLine = null;
            char textColor = text[j].charAt(0);
            text[j] = text[j].substring(1);

            // Font style comes from bits 8-11 of the attribute, so width measurements match what
            // paint draws.
            f = Font.getFont(Font.FACE_SYSTEM, ((textColor >> 8) & 0xF), this.fontSize);

            String[] words = StringUtil.split(text[j], " ");
            for (int i = 0; i < words.length; i++) {
                if (currentLine == null) {
                    currentLine = words[i];
                    // The first word of a segment continues the pending row at lineWidth.
                    if ((lineWidth + f.stringWidth(currentLine)) > width - 5) {
                        // With no space before it, the word is glued to the previous segment, so
                        // it is cut: the chars that fit stay on this row and the rest start a new
                        // row.
                        if (!prevEndedBySpace) {
                            int n;
                            for (n = 1; (lineWidth + f.stringWidth(currentLine.substring(0, n))) < width - 5; n++) {}
                            remainder = currentLine.substring(0, n - 1);
                            currentLine = " " + currentLine.substring(n - 1);
                        } else {
                            // The empty remainder makes the row flush without adding an empty
                            // part.
                            remainder = "";
                            currentLine = " " + currentLine;
                        }
                        lineWidth = 0;
                    }
                    lineWidth += f.stringWidth(currentLine);
                } else if ((lineWidth + f.stringWidth(" " + words[i])) > width - 5) {
                    // New part causes overflow => push it to the next line
                    remainder = currentLine;
                    // The leading space marks a continuation row; paint indents it by one space
                    // width and strips the space.
                    currentLine = " " + words[i];
                    lineWidth = f.stringWidth(currentLine);
                } else {
                    currentLine += (" " + words[i]);
                    lineWidth += f.stringWidth(" " + words[i]);
                }

                // Emits the finished row, then cuts again while the carried text is still wider
                // than a row.
                while (remainder != null) {
                    if (!remainder.equals("")) {
                        textToAdd.addElement(remainder);
                        colorToAdd.addElement(new Character(textColor));
                    }

                    String rowParts[] = new String[textToAdd.size()];
                    for (int k = 0; k < rowParts.length; k++) {
                        rowParts[k] = ((Character)colorToAdd.elementAt(k)).charValue() + ((String)textToAdd.elementAt(k));
                    }

                    this.appendLines(rowParts);

                    textToAdd.removeAllElements();
                    colorToAdd.removeAllElements();
                    if (f.stringWidth(currentLine) > width - 5) {
                        int n;
                        // Finds the first n whose prefix reaches the limit; for example with width
                        // 100 the limit is 95, and the first n - 1 chars stay on this row.
                        for (n = 1; f.stringWidth(currentLine.substring(0, n)) < width - 5; n++) {}
                        remainder = currentLine.substring(0, n - 1);
                        currentLine = " " + currentLine.substring(n - 1);
                        lineWidth = f.stringWidth(currentLine);
                    } else {
                        remainder = null;
                    }
                }
            }

            // The last piece stays pending so the next segment can continue the same row.
            textToAdd.addElement(currentLine);
            colorToAdd.addElement(new Character(textColor));
            // A trailing space lets the next segment's overflowing first word move whole instead
            // of being cut.
            if (currentLine.length() > 0 && currentLine.charAt(currentLine.length() - 1) == ' ') {
                prevEndedBySpace = true;
            } else {
                prevEndedBySpace = false;
            }
        }

        // Flushes the final pending row.
        if ((textToAdd.size() > 0) && (colorToAdd.size() > 0)) {
            String rowParts[] = new String[textToAdd.size()];
            for (int k = 0; k < rowParts.length; k++) {
                rowParts[k] = ((Character)colorToAdd.elementAt(k)).charValue() + ((String)textToAdd.elementAt(k));
            }

            this.appendLines(rowParts);

            textToAdd.removeAllElements();
            colorToAdd.removeAllElements();
        }
    }

    public void paint(Graphics g) {
        int viewportSize = this.height / this.lineHeight;
        int xOffset = 0;

        char currentColor = 0;

        g.setColor(0x00FFFFFF);
        g.fillRect(this.originX, this.originY, this.width, this.height);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, this.fontSize));
        g.setColor(0x00000000);

        for (int j = 0; j < viewportSize; j++) {
            xOffset = 1 + this.originX;
            // Row j of the view is oldest + scrollOffset + j in the ring. Example: full capacity
            // 10, writeIndex 3, scrollOffset 2 and j 0 give slot 5.
            int idx = (this.writeIndex + this.spareLines + this.scrollOffset + j) % this.lines.length;
            String line[] = this.lines[idx];
            currentColor = 0;
            // Only slots never filled are null, so the newest row has been passed.
            if (line == null) {
                break;
            }

            // Checks the char after the attribute for the continuation marker.
            if (line[0].startsWith(" ", 1)) {
                xOffset += g.getFont().stringWidth(" ");
            }

            for (int k = 0; k < line.length; k++) {
                char partColor = line[k].charAt(0);
                String text = line[k].substring(1);

                if (text.startsWith(" ") && (k == 0)) {
                    text = text.substring(1);
                }

                // Font and colors are set only when the attribute changes, and the background is
                // filled under this part's text width.
                if (partColor != currentColor) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, ((partColor >> 8) & 0xF), this.fontSize));
                    g.setColor(this.colorOf((partColor >> 4) & 0xF));
                    g.fillRect(xOffset, this.originY + j * this.lineHeight, g.getFont().stringWidth(text), this.lineHeight);
                    g.setColor(this.colorOf(partColor & 0xF));

                    currentColor = partColor;
                }

                // Only the first occurrence of each pattern, in list order, becomes an image; the
                // text before it is drawn plainly and 2 px are left before the image.
                for (int z = 0; z < smileyCount; z++) {
                    if (text.indexOf(smileys[z]) >= 0) {
                        g.drawString(text.substring(0, text.indexOf(smileys[z])), xOffset, this.originY + j * this.lineHeight, Graphics.LEFT|Graphics.TOP);
                        xOffset += g.getFont().stringWidth(text.substring(0, text.indexOf(smileys[z]))) + 2;

                        try {
                            // A missing image is skipped, but its 13 px are still reserved.
                            g.drawImage(Image.createImage("/images/smiles/" + z + ".png"), xOffset, this.originY + j * this.lineHeight - 2, 0);
                        } catch (IOException ie) {
                        }

                        xOffset += 13; // width of smiley
                        text = text.substring(text.indexOf(smileys[z]) + smileys[z].length(), text.length());
                    }
                }

                g.drawString(text, xOffset, this.originY + j * this.lineHeight, Graphics.LEFT|Graphics.TOP);
                xOffset += g.getFont().stringWidth(text);
            }
        }

        // The bar is drawn only when more rows are stored than fit.
        if (this.scrollBarVisible && this.capacity - this.spareLines > viewportSize) {
            // The thumb position is proportional: offset 25 of maxOffset 25 with height 60 gives
            // 60, clamped to 50 so the 10 px thumb stays inside.
            int n = (this.scrollOffset * this.height) / (this.capacity - this.spareLines - viewportSize);
            if (n > this.height - 10) n = this.height - 10;

            g.setColor(200, 200, 200);
            g.fillRect(this.originX + this.width - 2 , this.originY, 2, this.height);
            g.setColor(0, 0, 0);
            g.fillRect(this.originX + this.width - 2 , this.originY + n, 2, 10);
        }
    }

    /**
     * Maps a 4-bit index to a 16-entry RGB palette.
     */
    private int colorOf(int color) {
        switch (color & 0xF) {
            case 0:     return 0x000000;
            case 1:     return 0xAA0000;
            case 2:     return 0x00D200;
            case 3:     return 0xAA5522;
            case 4:     return 0x0000AA;
            case 5:     return 0xAA00AA;
            case 6:     return 0x00AAAA;
            case 7:     return 0xAAAAAA;
            case 8:     return 0x444444;
            case 9:     return 0xff4444;
            case 10:    return 0x44ff44;
            case 11:    return 0xffff44;
            case 12:    return 0x4444ff;
            case 13:    return 0xff44ff;
            case 14:    return 0x44ffff;
            case 15:    return 0xFFFFFF;
        }
        return 0xFFFFFF;
    }

    /**
     * writeIndex is left as is; paint still finds the oldest row because it adds spareLines.
     */
    public void clear() {
        this.lines = new String[this.capacity][];
        this.spareLines = this.capacity;
        this.scrollOffset = 0;
    }
}
