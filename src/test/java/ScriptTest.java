/*
 * Runs the level's script on the Course. Opening the course shows the first prompt before play;
 * taking the idol and using it at the stand brings up a framed story. Starting it runs the clocks,
 * the lever pans the camera to the door and back, and going out without the required item ends on
 * the question of state 27.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What the level's script does: texts, a clock, the camera and the item the exit needs. */
public class ScriptTest extends GameCase {
    /**
     * Index of the spikes among objects, which holds 8 values per object, so their field 4 is
     * objects[36].
     */
    static final int SPIKES = 4;

    @Test
    public void textsShowScrollWithDownAndCloseWithAKey() {
        Course.open(game, 1024);
        game.waitFor("the first prompt", () -> view.activeDialog != null, 3000);
        // Mode 2 is the prompt at the bottom; the story below uses mode 3, a frame.
        assertEquals("at the bottom", 2, view.activeDialog.mode);
        assertTrue(game.text(view.activeDialog).startsWith("Find the idol"));
        game.closeText();

        Course.take(game, 0, Course.IDOL, Course.WALL_TOP);
        Course.useAtTheStand(game, 6);
        game.waitFor("the story", () -> view.activeDialog != null && !view.dialogOpen, 3000);
        TextWidget story = view.activeDialog;
        assertEquals("framed", 3, story.mode);
        // Taller than its 288 frame, so down scrolls the story and leaves the same widget open.
        assertTrue("taller than its frame", story.height > 288);
        int scroll = story.scroll;
        game.down();
        assertTrue(story.scroll > scroll);
        assertEquals(story, view.activeDialog);
        game.closeText();
    }

    @Test
    public void theClockRunsItsEventAndTheLeverPansTheCamera() {
        Course.start(game, 1024);
        assertTrue("counting down", view.timers[0] > 0);
        game.waitFor("the clock's event", () -> view.objects[8 * SPIKES + 4] != 12, 5000);
        // The first clock's event has set the second clock to a value from 1 to 20.
        assertTrue("the event set the other clock", view.timers[1] > 0 && view.timers[1] <= 20);

        Course.place(game, 0, Course.LEVER, Course.LOW, 0);
        game.fire();
        game.closeText();
        // The camera x sits 640 left of its target: the door at cell 32 plus half a cell gives
        // 8192 + 128 - 640 = 7680.
        game.waitFor("the pan to the door", () -> view.cameraX == 32 * 256 + 128 - 640, 2000);
        assertTrue(view.scrollTimer > 0);
        game.waitFor("the camera back", () -> view.scrollTimer == -1, 5000);
        assertEquals(Course.LEVER - 640, view.cameraX);
    }

    @Test
    public void theExitWithoutTheLevelsItemAsksToGoBack() {
        Course.start(game, 1024);
        // Item 7 is required, and the test goes out without it.
        assertEquals(7, view.requiredItem);
        Course.setTheIdolAndGoOut(game);
        game.waitMenu(27);
    }
}
