/*
 * Drives the game view's own routines directly on the running course: the tile probe, the
 * condition evaluator, the event runner and a moving layer's path. Every check that reads or
 * changes view state holds the frame task's lock, as Course.place does, so a tick never falls
 * between a change and its check. Any changed palette cell, switch or path flag is put back before
 * the lock is released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules play rests on, on the course's own layers, switches and events. */
public class CourseRulesTest extends GameCase {
    /**
     * An operator is its ASCII character with bit 7 set, which keeps it apart from the small
     * numbers of the operands once stored as a byte.
     */
    static final int AND = '&' | 128, OR = '|' | 128, NOT = '!' | 128, OPEN = '(' | 128, CLOSE = ')' | 128;
    static final int PLATFORM = 1;

    @Before
    public void start() {
        Course.start(game, 1024);
    }

    boolean solid(int x, int y) {
        // The probe sits a quarter cell (64) above the given feet point; -1 means nothing solid
        // there.
        int tile = view.tileAt(x, y - 64, 0, 1);
        return tile != -1;
    }

    @Test
    public void tileAtSkipsTheQuarterCellsThePaletteMarksOpen() {
        synchronized (game.midlet.frameTask) {
            // the half step at column 4, row 11: its top half is open
            assertFalse(solid(4 * 256 + 64, 11 * 256 + 64));
            assertTrue(solid(4 * 256 + 64, 11 * 256 + 192));
            // a hit gives the offset from the point to the centre of its half cell
            view.tileAt(4 * 256 + 100, 11 * 256 + 128, 0, 1);
            // At x 4*256+100 the hit lies in the left half cell, whose centre is 4*256+64, so the
            // offset is 64-100 = -36.
            assertEquals(64 - 100, view.hitX);
            assertEquals(0, view.hitY);
            assertEquals(0, view.hitLayer);
            // a floor cell with only its bottom right quarter open (bit 3, stored as 8 less one)
            int cell = 12 * view.layers[0].width + 2;
            // The cell's palette byte is saved and replaced with 7, then written back after the
            // four corner checks.
            byte palette = view.layers[0].paletteData[cell];
            view.layers[0].paletteData[cell] = 7;
            assertTrue(solid(2 * 256 + 64, 12 * 256 + 64));
            assertTrue(solid(2 * 256 + 192, 12 * 256 + 64));
            assertTrue(solid(2 * 256 + 64, 12 * 256 + 192));
            assertFalse(solid(2 * 256 + 192, 12 * 256 + 192));
            view.layers[0].paletteData[cell] = palette;
        }
    }

    boolean condition(int... symbols) {
        // The script holds the number of symbols in its first byte and the symbols after it, which
        // is the layout evaluateCondition reads from offset 0.
        byte[] script = new byte[symbols.length + 1];
        script[0] = (byte) symbols.length;
        for (int i = 0; i < symbols.length; i++)
            script[i + 1] = (byte) symbols[i];
        return view.evaluateCondition(script, 0);
    }

    @Test
    public void conditionsFollowTheRulesNotThenAndThenOr() {
        synchronized (game.midlet.frameTask) {
            byte[] saved = view.switchStates.clone();
            // With switch 0 on and switch 1 off, the pair "2, n" reads switch n, and the lone 4 is
            // always true.
            view.switchStates[0] = 1;
            view.switchStates[1] = 0;
            // If OR bound as tightly as AND this would be (1 or 0) and 0, false; true shows AND
            // groups first: 1 or (0 and 0).
            assertTrue(condition(2, 0, OR, 2, 1, AND, 2, 1));
            // Brackets force the OR first: (1 or 0) and 0 is false.
            assertFalse(condition(OPEN, 2, 0, OR, 2, 1, CLOSE, AND, 2, 1));
            assertTrue(condition(NOT, 2, 1, AND, 2, 0));
            // 1 and not (0 or 4): the bracket is true, so NOT makes it false and the whole
            // condition false.
            assertFalse(condition(2, 0, AND, NOT, OPEN, 2, 1, OR, 4, CLOSE));
            assertTrue(condition(4));
            // Restores every switch so that no event reacts to the values set here.
            System.arraycopy(saved, 0, view.switchStates, 0, saved.length);
        }
    }

    @Test
    public void anEventMarkedOnceFiresOnceAndTheOthersEveryTime() {
        Course.take(game, 0, Course.IDOL, Course.WALL_TOP);
        synchronized (game.midlet.frameTask) {
            // Course.take has already shown the idol's text, so a second run of its trigger fires
            // nothing.
            assertFalse("the idol's text is shown once", view.runTriggers(7, 4));
            view.switchStates[1] = 1;
            // With switch 1 on, the plate's trigger fires, and it fires again on the very next
            // run.
            assertTrue(view.runTriggers(2, 1));
            assertTrue("the plate's flames every time", view.runTriggers(2, 1));
        }
    }

    @Test
    public void anEventGoesOnAfterAToggleFiresTheLinkedSwitchsEvent() {
        synchronized (game.midlet.frameTask) {
            // on switch 3: turn the lever (object 0, switch 0), then set timer 1 to 7;
            // on switch 0: set timer 0 to 5
            view.eventScript = new byte[]{2, 2, 3, 0, 0, 2, 2, 0, 0, 1};
            view.scriptData = new byte[]{28, 0, 1, 25, 1, 0, 7, 4, 25, 0, 0, 5, 4};
            // Event 0 starts at offset 0 of the script data and event 1, set timer 0 to 5, at
            // offset 8.
            view.dataOffsets = new short[]{0, 8};
            // Turning switch 3 on makes the first entry of the event script match the
            // runTriggers(2, 3) call.
            view.switchStates[3] = 1;
            assertTrue(view.runTriggers(2, 3));
            // Toggling switch 0 runs switch 0's event at once, so timer 0 is 5; timer 1 then shows
            // the first event went on after it.
            assertEquals("the lever's event", 5, view.timers[0]);
            assertEquals("the rest of the first event", 7, view.timers[1]);
        }
    }

    @Test
    public void aMovingLayerFollowsItsPathAndLoopsOrStops() {
        synchronized (game.midlet.frameTask) {
            SpriteData platform = view.layers[PLATFORM];
            // The platform's own tick is set to 0 for the path checks and restored at the end.
            int frame = platform.pathTick;
            platform.pathTick = 0;
            // The result packs y above bit 16 and x in the low 16 bits; x goes from 33*256+256 at
            // tick 20 to 35*256 at 40 and back at 60.
            assertEquals(33 * 256 + 256, view.getLayerPosition(PLATFORM, 20) & 65535);
            assertEquals(35 * 256, view.getLayerPosition(PLATFORM, 40) & 65535);
            assertEquals(33 * 256 + 256, view.getLayerPosition(PLATFORM, 60) & 65535);
            assertEquals(Course.HIGH, view.getLayerPosition(PLATFORM, 60) >> 16);
            assertEquals("round again", 33 * 256 + 256, view.getLayerPosition(PLATFORM, 100) & 65535);
            // With path[0] at 0 the path does not loop, so at tick 100 x rests at its end, 33*256,
            // instead of coming round again.
            platform.path[0] = 0;
            assertEquals("a path that does not loop stays at its end", 33 * 256, view.getLayerPosition(PLATFORM, 100) & 65535);
            platform.path[0] = 1;
            platform.pathTick = frame;
        }
    }
}
