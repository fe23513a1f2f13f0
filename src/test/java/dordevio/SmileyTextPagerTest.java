/*
 * Drives SmileyTextPager inside MicroEmulator's headless host. A one-time setup starts the example
 * MIDlet so that Font and Image work. The tests then read the pager's private row ring by
 * reflection to check word wrapping and overwriting, check how scrolling clamps and what it
 * reports, and compare pixels painted into offscreen images. Each row slot holds one string per
 * segment, each beginning with its attribute character, and an unused slot is null.
 */
package dordevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class SmileyTextPagerTest {
    // Attribute characters: bits 0-3 foreground, 4-7 background, 8-11 font style.
    private static final String PLAIN = "\u00F0";
    private static final String BOLD_RED_ON_CYAN = "\u01E1";

    /**
     * The plain system font at the pager's default size; its height serves as one row's height in
     * every test.
     */
    private static Font plain;
    private static int lineHeight;

    @BeforeClass
    public static void startExampleInHeadlessHost() {
        // Sets up MicroEmulator's device, which Font and Image need, by starting the example.
        Headless.main(new String[] {"--appclassloader", "system", SmileyTextPagerExample.class.getName()});
        plain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, SmileyTextPager.defaultFontSize);
        lineHeight = plain.getHeight();
    }

    /**
     * Reads the private lines array. It holds one entry per row slot in ring order, not display
     * order.
     */
    private static String[][] slots(SmileyTextPager pager) throws Exception {
        Field lines = SmileyTextPager.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (String[][]) lines.get(pager);
    }

    /**
     * Builds a 100-pixel-wide pager exactly visibleRows rows tall, holding single-word rows. It
     * has room for 50 rows, so none are overwritten.
     */
    private static SmileyTextPager pagerOfRows(int rows, int visibleRows) {
        SmileyTextPager pager = new SmileyTextPager(0, 0, 100, visibleRows * lineHeight, 50, true, SmileyTextPager.defaultFontSize);
        for (int i = 0; i < rows; i++) {
            pager.addText(new String[] {PLAIN + "row" + i});
        }
        return pager;
    }

    private static int[] paint(SmileyTextPagerExample.PagerCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return pixels(image, canvas.getWidth(), canvas.getHeight());
    }

    /**
     * Paints the pager at its own position into a fresh w by h image and returns that image's
     * pixels.
     */
    private static int[] paint(SmileyTextPager pager, int w, int h) {
        Image image = Image.createImage(w, h);
        // Black first, so that the pager's own white background shows.
        image.getGraphics().fillRect(0, 0, w, h);
        pager.paint(image.getGraphics());
        return pixels(image, w, h);
    }

    /**
     * Returns pixels row-major, at index y * w + x, with the alpha byte masked off so that values
     * compare as 0xRRGGBB.
     */
    private static int[] pixels(Image image, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void exampleShowsPagerAndScrollsOnKeys() throws Exception {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // The canvas may not be current yet when setup returns, so this polls up to 100 times, 50
        // ms apart.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(50);
        }
        SmileyTextPagerExample.PagerCanvas canvas = (SmileyTextPagerExample.PagerCanvas) display.getCurrent();
        int[] bottom = paint(canvas);
        // The canvas opened at the bottom, so moving up one row must change the picture.
        canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
        assertFalse(Arrays.equals(bottom, paint(canvas)));
        // A page down from one row above the bottom clamps at the bottom and gives the first
        // picture back.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        assertArrayEquals(bottom, paint(canvas));
    }

    @Test
    public void addTextWrapsWordsAndKeepsSpaces() throws Exception {
        // Leaves room for exactly "aaa bbb", because 5 pixels of the pager's width hold no text,
        // as the next test asserts.
        int width = 5 + plain.stringWidth("aaa bbb");
        SmileyTextPager pager = new SmileyTextPager(0, 0, width, 100, 10, true, SmileyTextPager.defaultFontSize);
        pager.addText(new String[] {PLAIN + "aaa bbb ccc"});
        // A segment ending in a space keeps it, so the next segment's word wraps whole; double
        // spaces stay.
        pager.addText(new String[] {PLAIN + "a  b ", BOLD_RED_ON_CYAN + "bbbbbb"});
        String[][] rows = slots(pager);
        assertArrayEquals(new String[] {PLAIN + "aaa bbb"}, rows[0]);
        // A wrapped row begins with the space it broke at, so it holds " ccc" rather than "ccc".
        assertArrayEquals(new String[] {PLAIN + " ccc"}, rows[1]);
        assertArrayEquals(new String[] {PLAIN + "a  b "}, rows[2]);
        // The second segment's word moves whole to a new row, keeps its own attribute and gains
        // the leading space. Slot 4 stays null because only four rows were added.
        assertArrayEquals(new String[] {BOLD_RED_ON_CYAN + " bbbbbb"}, rows[3]);
        assertEquals(null, rows[4]);
    }

    @Test
    public void addTextCutsWordWiderThanRow() throws Exception {
        int width = 5 + plain.stringWidth("mmmmm");
        String word = "mmmmmmmmmmmmmmmmmmmmmm";
        SmileyTextPager pager = new SmileyTextPager(0, 0, width, 100, 10, true, SmileyTextPager.defaultFontSize);
        pager.addText(new String[] {PLAIN + word});
        String[][] rows = slots(pager);
        StringBuffer joined = new StringBuffer();
        int n;
        for (n = 0; rows[n] != null; n++) {
            assertEquals(1, rows[n].length);
            // substring(1) drops the attribute character. Each row after the first starts with one
            // space, which the join skips, so the pieces must rebuild the 22-letter word exactly.
            String text = rows[n][0].substring(1);
            assertTrue(plain.stringWidth(text) <= width - 5);
            assertEquals(n > 0, text.startsWith(" "));
            joined.append(n > 0 ? text.substring(1) : text);
        }
        assertTrue(n > 3);
        assertEquals(word, joined.toString());
    }

    @Test
    public void ringBufferOverwritesOldestRow() throws Exception {
        // With capacity 3, row3 lands in slot 0 over row0, while row1 and row2 keep slots 1 and 2.
        SmileyTextPager pager = new SmileyTextPager(0, 0, 100, 100, 3, true, SmileyTextPager.defaultFontSize);
        for (int i = 0; i < 4; i++) {
            pager.addText(new String[] {PLAIN + "row" + i});
        }
        String[][] rows = slots(pager);
        assertEquals(PLAIN + "row3", rows[0][0]);
        assertEquals(PLAIN + "row1", rows[1][0]);
        assertEquals(PLAIN + "row2", rows[2][0]);
    }

    @Test
    public void paintDrawsVisibleRowsColoursSmileysAndScrollBar() throws Exception {
        // Every smiley picture from 0 to smileyCount - 1 must load from the resources.
        for (int z = 0; z < SmileyTextPager.smileyCount; z++) {
            assertNotNull(Image.createImage("/images/smiles/" + z + ".png"));
        }
        int x = 10;
        int y = 5;
        int width = 100;
        int w = 120;
        // The pager is two rows tall at (10, 5), so after scrollTo(1) the "hidden" row is above
        // the view and only the second and third rows show.
        SmileyTextPager pager = new SmileyTextPager(x, y, width, 2 * lineHeight, 10, true, SmileyTextPager.defaultFontSize);
        pager.addText(new String[] {PLAIN + "hidden"});
        pager.addText(new String[] {BOLD_RED_ON_CYAN + "W:-)W"});
        // Segments with empty text, at a row's start and end, draw nothing.
        pager.addText(new String[] {PLAIN, PLAIN + "last", BOLD_RED_ON_CYAN});
        assertTrue(pager.scrollTo(1));
        int[] rgb = paint(pager, w, y + 2 * lineHeight + 5);

        Font bold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, SmileyTextPager.defaultFontSize);
        // Text starts one pixel to the right of the pager's x.
        int left = x + 1;
        int right = left + bold.stringWidth("W:-)W");
        // Offset of the first visible row's bottom pixel line; adding a column index reads one
        // pixel on that line.
        int bottomOfRow = (y + lineHeight - 1) * w;
        // The bold part's background spans its bold width, with white after it.
        assertEquals(0x44FFFF, rgb[bottomOfRow + left]);
        assertEquals(0x44FFFF, rgb[bottomOfRow + right - 1]);
        assertEquals(0xFFFFFF, rgb[bottomOfRow + right]);
        boolean red = false;
        // Some pixel of that row above its bottom line must be the red 0xAA0000 of the bold
        // segment.
        for (int i = y * w; i < bottomOfRow; i++) {
            red |= rgb[i] == 0xAA0000;
        }
        assertTrue(red);
        // The smiley's 13 pixels (after a 2-pixel gap) hold the blank picture, not the pattern.
        int smiley = left + bold.stringWidth("W") + 2;
        for (int row = y; row < y + lineHeight; row++) {
            for (int i = smiley; i < smiley + 13; i++) {
                assertEquals(0x44FFFF, rgb[row * w + i]);
            }
        }
        // Scroll bar at the pager's right edge: grey track, black thumb at the bottom.
        assertEquals(0xC8C8C8, rgb[y * w + x + width - 2]);
        // The view is scrolled to the end, so the thumb reaches the last column on the view's
        // bottom pixel line.
        assertEquals(0x000000, rgb[(y + 2 * lineHeight - 1) * w + x + width - 1]);
        // The same column without the x offset lies inside the text area and is white, which ties
        // the bar to the pager's x rather than to the image edge.
        assertEquals(0xFFFFFF, rgb[y * w + width - 2]);
    }

    @Test
    public void scrollingClampsPagesAndReportsChanges() {
        SmileyTextPager pager = pagerOfRows(10, 3);
        // A new pager with more rows than fit does not start at the bottom.
        assertFalse(pager.isAtBottom());
        // With 10 rows and 3 visible, the last top row is 7. -1 jumps there; -2 pages up to 4,
        // then 1, then clamps at 0; -3 pages down to 4 and clamps at 7. Each call returns true
        // only when the top row moved.
        assertTrue(pager.scrollTo(-1));
        assertFalse(pager.scrollTo(7));
        assertTrue(pager.isAtBottom());
        assertFalse(pager.scrollTo(100));
        assertTrue(pager.scrollTo(-2));
        assertFalse(pager.scrollTo(4));
        assertFalse(pager.isAtBottom());
        assertTrue(pager.scrollTo(-2));
        assertTrue(pager.scrollTo(-2));
        assertFalse(pager.scrollTo(0));
        assertFalse(pager.scrollTo(-2));
        assertFalse(pager.scrollBy(-1));
        assertTrue(pager.scrollBy(1));
        assertFalse(pager.scrollTo(1));
        assertTrue(pager.scrollTo(-3));
        assertFalse(pager.scrollTo(4));
        assertTrue(pager.scrollTo(-3));
        assertFalse(pager.scrollTo(7));
        assertFalse(pager.scrollTo(-3));
        // Two rows in a three-row view count as already at the bottom.
        assertTrue(pagerOfRows(2, 3).isAtBottom());
    }

    @Test
    public void setVerticalBoundsKeepsBottomElseClamps() {
        SmileyTextPager pager = pagerOfRows(10, 3);
        pager.scrollTo(-1);
        // At the bottom with top row 7, growing to 5 visible rows keeps the bottom, so the top
        // moves to 5.
        pager.setVerticalBounds(0, 5 * lineHeight);
        assertTrue(pager.isAtBottom());
        assertFalse(pager.scrollTo(5));

        pager.scrollTo(4);
        // From top row 4, shrinking to 3 rows keeps 4. Growing to 8 rows would run past the tenth
        // row, so the top clamps to 2.
        pager.setVerticalBounds(0, 3 * lineHeight);
        assertFalse(pager.scrollTo(4));
        pager.setVerticalBounds(0, 8 * lineHeight);
        assertFalse(pager.scrollTo(2));
    }

    @Test
    public void clearEmptiesPagerAndShowsNewRows() {
        SmileyTextPager pager = pagerOfRows(10, 3);
        pager.scrollTo(-1);
        pager.clear();
        // After clear, every pixel of the view paints white.
        int[] rgb = paint(pager, 100, 3 * lineHeight);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals(0xFFFFFF, rgb[i]);
        }
        // Rows added after clear show, though the view was scrolled down before it.
        pager.addText(new String[] {PLAIN + "new"});
        assertFalse(Arrays.equals(rgb, paint(pager, 100, 3 * lineHeight)));
        // One new row fits in three, so there is nothing to scroll.
        assertFalse(pager.scrollBy(1));
    }
}
