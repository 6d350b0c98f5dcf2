import static org.junit.Assert.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged game in MicroEmulator's headless host, with the JAD's properties and a
 * record store on disk, and plays it through its canvas as a player would.
 */
public class Game {
    public final TombRaiderMIDlet midlet;
    public final GameView view;

    private Game(TombRaiderMIDlet midlet) {
        this.midlet = midlet;
        this.view = midlet.gameCanvas;
    }

    /** Starts the game with no save from an earlier run. */
    public static Game fresh() {
        // Deleting the host's folder in the user's home drops the record stores of earlier runs.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the game; saves of earlier runs stay. */
    public static Game start() {
        // The MIDlet that was current before, so that one left over from an earlier test is not
        // mistaken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        // Headless.main does not return while the game runs, so it gets a thread of its own: a
        // 240x320 screen, records kept in files, and the JAD's properties.
        new Thread(() -> Headless.main(new String[]{"--resizableDevice", "240", "320", "--rms", "file", "--usesystemclassloader",
                "--propertiesjad", "target/ruins.jad", "TombRaiderMIDlet"})).start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object current = MIDletBridge.getCurrentMIDlet();
            if (current instanceof TombRaiderMIDlet && current != before)
                return new Game((TombRaiderMIDlet) current);
            sleep(50);
        }
        // Fails after 20 s if no new TombRaiderMIDlet has become current.
        throw new AssertionError("the MIDlet did not start");
    }

    /** Ends the game the way the host does, unless it ended itself. */
    public void stop() {
        // If the game has ended itself, another MIDlet may be current, and that one is left alone.
        if (MIDletBridge.getCurrentMIDlet() == midlet)
            midlet.destroyApp(true);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no catch; the test fails.
            throw new RuntimeException(e);
        }
    }

    public void waitFor(String what, BooleanSupplier condition, int ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms; on timeout it fails, naming the screen and the player's state and
        // place.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + " (screen " + midlet.gameState + ", player " + view.animState
                        + " at " + view.playerOffsetX + "," + view.playerOffsetY + " on layer " + view.currentLayer + ")");
            sleep(20);
        }
    }

    /** The highlighted row of a menu, read while no paint is choosing it. */
    public int selection() {
        for (int tries = 0; tries < 100; tries++) {
            int row = midlet.selectedItem;
            sleep(40);
            // A row counts as settled when it reads the same 40 ms apart, no paint is running, and
            // it is not -1.
            if (!midlet.rendering && midlet.selectedItem == row && row != -1)
                return row;
        }
        // After about 4 s this gives the row as it stands, even -1.
        return midlet.selectedItem;
    }

    /** Holds a key down until a tick has taken it and about a tick more. */
    public void press(int keyCode) {
        hold(keyCode, 100);
    }

    /** Lets a key go as soon as a tick has taken it, so that a single update sees it, as a quick tap does. */
    public void tap(int keyCode) {
        hold(keyCode, 0);
    }

    /** Presses a key, lets it go some time after a tick has taken it, and waits until a tick has seen it let go. */
    private void hold(int keyCode, int ms) {
        view.keyPressed(keyCode);
        // A tick clears keyPressedFlags once it has read them, so all flags clear means the key
        // was taken.
        waitFor("a tick to take the key", () -> !anyDown(view.keyPressedFlags), 5000);
        sleep(ms);
        view.keyReleased(keyCode);
        // All keyStates clear means a tick has seen the release.
        waitFor("a tick to see the key let go", () -> !anyDown(midlet.keyStates), 5000);
        // A further 60 ms before the next key.
        sleep(60);
    }

    private static boolean anyDown(boolean[] keys) {
        for (boolean down : keys)
            if (down)
                return true;
        return false;
    }

    public void key(char key) {
        press(key);
    }

    public void up() {
        press(view.getKeyCode(Canvas.UP));
    }

    public void down() {
        press(view.getKeyCode(Canvas.DOWN));
    }

    public void left() {
        press(view.getKeyCode(Canvas.LEFT));
    }

    public void right() {
        press(view.getKeyCode(Canvas.RIGHT));
    }

    public void fire() {
        press(view.getKeyCode(Canvas.FIRE));
    }

    /**
     * Waits for a screen; on a menu, until it has slid in and takes keys. The maps, play and the
     * collected items are not menus.
     */
    public void waitMenu(int screen) {
        // Screens 9 and 10 are maps, 19 is play and 23 the collected items; only menus slide, so
        // only they wait on slideIn and slideOut.
        boolean menu = screen != 9 && screen != 10 && screen != 19 && screen != 23;
        waitFor("screen " + screen, () -> midlet.gameState == screen && (!menu || midlet.slideIn == 0 && midlet.slideOut == 0), 10000);
    }

    /** Waits until a map (9 or 10) has scrolled to the level it shows and takes keys. */
    public void waitMap(int screen) {
        waitFor("the map to settle", () -> midlet.gameState == screen && midlet.slideIn == 0
                && midlet.scrollTarget == midlet.scrollPos, 10000);
    }

    /** Loads, skips the three splash screens and the title with a key each, and waits for the main menu. */
    public void toMainMenu() {
        waitFor("the end of loading", () -> midlet.gameState == 2, 30000);
        // Loading ends on screen 2; each fire goes one screen on, up to 6, the main menu.
        for (int screen = 3; screen <= 6; screen++) {
            fire();
            int next = screen;
            waitFor("screen " + screen, () -> midlet.gameState == next, 2000);
        }
        waitMenu(6);
    }

    /** Moves the highlight to a row with down or up and enters it with fire. */
    public void choose(int row, int screen) {
        // The row is read again after every move; more than 20 moves fail the test.
        for (int tries = 0, at; (at = selection()) != row; tries++) {
            if (tries > 20)
                fail("row " + row + " cannot be highlighted on screen " + midlet.gameState);
            if (at < row)
                down();
            else
                up();
            // a tall menu scrolls to the new row over a few ticks
            for (int tick = 0; tick < 30 && midlet.scrollPos != midlet.scrollTarget; tick++)
                sleep(100);
            sleep(120);
        }
        // held longer, the key would go on to the screen that the row opens
        tap(view.getKeyCode(Canvas.FIRE));
        waitMenu(screen);
    }

    /** Waits until the player stands still, upright or crouched, with no fade running. */
    public void waitStill() {
        waitFor("the player to stand still", () -> {
            int state = view.animState & -2;
            // Masking off the facing bit: 0 is upright and 8 is crouched.
            return (state == 0 || state == 8) && view.fadeTimer == 0;
        }, 5000);
    }

    /** Steps half a cell at a time, turning first and climbing what is in the way, until the player stands at x. */
    public void walkTo(int x) {
        for (int steps = 0; view.playerOffsetX != x; steps++) {
            // More than 60 steps fail the test, so a player who is stuck does not loop forever.
            if (steps > 60)
                fail("the player stopped at " + view.playerOffsetX + " on the way to " + x);
            if (view.playerOffsetX < x)
                right();
            else
                left();
            waitStill();
        }
    }

    /** What the game paints now, as RGB values a row after another. */
    public int[] screen() {
        // The game paints into an image of its own, apart from the host's display.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        midlet.paintScreen(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** How many pixels of the given colour the game paints in a rectangle. */
    public int count(int rgb, int left, int top, int width, int height) {
        int[] pixels = screen();
        int count = 0;
        for (int y = top; y < top + height; y++)
            for (int x = left; x < left + width; x++)
                if ((pixels[y * 240 + x] & 0xffffff) == rgb)
                    count++;
        return count;
    }

    /** Counts the frames the host shows from now on whose pixels pass a test. */
    public java.util.concurrent.atomic.AtomicInteger watch(java.util.function.Predicate<int[]> test) {
        try {
            // The host's display is reached by reflection through the private field
            // emulatorContext.
            java.lang.reflect.Field field = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
            field.setAccessible(true);
            org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) field.get(MIDletBridge.getMicroEmulator());
            java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
            // Every repaint of the host is tested; the count grows on the host's thread, hence the
            // AtomicInteger.
            context.getDisplayComponent().addDisplayRepaintListener(image -> {
                java.awt.image.BufferedImage frame = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage();
                if (test.test(frame.getRGB(0, 0, 240, 320, null, 0, 240)))
                    count.incrementAndGet();
            });
            return count;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the shown text has been up a few ticks, so that a key closes it, and closes it. */
    public void closeText() {
        // More than 5 ticks shown, so that the key closes this text rather than being lost while
        // it opens.
        waitFor("a text", () -> view.activeDialog != null && view.activeDialog.shownTicks > 5, 5000);
        // Key 1 closes a text.
        key('1');
        waitFor("the text to close", () -> view.activeDialog == null, 2000);
    }

    /** The text a dialog of play shows. */
    public String text(TextWidget widget) {
        return new String(widget.chars);
    }

    /** The text a widget of the current screen shows, empty while the screen has none there. */
    public String text(int widget) {
        TextWidget shown = midlet.scrWidgets[widget];
        return shown == null || shown.chars == null ? "" : text(shown);
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        // Children are deleted first, because a folder must be empty before it can be deleted.
        file.delete();
    }
}
