/*
 * Starts a MIDlet whose only screen is a canvas filled with wrapped, styled text rows and smileys,
 * opened on its last page. Keys scroll the pager, and the canvas repaints only when a scroll call
 * reports that the view moved. A size change passes the new height on to the pager.
 */
package dordevio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Example MIDlet: a canvas that shows a SmileyTextPager and scrolls it with the keys.
 */
public class SmileyTextPagerExample extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new PagerCanvas());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    static class PagerCanvas extends Canvas {
        // Attribute characters: bits 0-3 foreground, 4-7 background, 8-11 font style.
        private static final String PLAIN = "\u00F0"; // black on white
        private static final String BOLD_RED = "\u01F1"; // bold red on white
        private static final String BLUE_ON_CYAN = "\u00E4"; // blue on light cyan

        private SmileyTextPager pager;

        PagerCanvas() {
            // The pager covers the whole canvas and keeps up to 50 rows; as the ring test shows, a
            // full pager overwrites its oldest row.
            this.pager = new SmileyTextPager(0, 0, this.getWidth(), this.getHeight(), 50, true, SmileyTextPager.defaultFontSize);
            for (int i = 1; i <= 5; i++) {
                this.pager.addText(new String[] {BOLD_RED + "Line " + i + ": ", PLAIN + "a pager wraps words to its width :-) "});
                this.pager.addText(new String[] {BLUE_ON_CYAN + "Smileys ;-) :D 8X and a word longer than a row: ", PLAIN + "Pneumonoultramicroscopicsilicovolcanoconiosis"});
            }
            // -1 jumps to the last page, so the view opens on the newest rows.
            this.pager.scrollTo(-1);
        }

        protected void paint(Graphics g) {
            this.pager.paint(g);
        }

        protected void keyPressed(int keyCode) {
            boolean changed = false;
            // UP and DOWN move one row. LEFT and RIGHT pass -2 and -3, which the tests show move a
            // page up and a page down, clamped at the ends.
            switch (this.getGameAction(keyCode)) {
                case UP:    changed = this.pager.scrollBy(-1); break;
                case DOWN:  changed = this.pager.scrollBy(1); break;
                case LEFT:  changed = this.pager.scrollTo(-2); break;
                case RIGHT: changed = this.pager.scrollTo(-3); break;
            }
            if (changed) {
                this.repaint();
            }
        }

        protected void sizeChanged(int w, int h) {
            this.pager.setVerticalBounds(0, h);
        }
    }
}
