/*
 * Plays level 3's door sequence in order: the shut door shows a help text, the lever opens it,
 * going up there warps through a fade to the other side, and the exit ends the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Doors: a shut one that helps, the lever that opens it to a warp, and the exit. */
public class DoorTest extends GameCase {

    @Test
    public void aShutDoorHelpsTheLeverOpensAWarpAndTheExitEndsTheLevel() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.DOOR, Course.LOW, 0);
        game.up();
        game.waitFor("the help", () -> view.activeDialog != null, 3000);
        assertEquals("This way is shut.", game.text(view.activeDialog));
        game.closeText();

        Course.place(game, 0, Course.LEVER, Course.LOW, 0);
        game.fire();
        // Switch 0 is the lever's; after its text is closed the camera shows the door and comes
        // back, ending with scrollTimer at -1.
        game.waitFor("the lever", () -> view.switchStates[0] == 1, 3000);
        game.closeText();
        game.waitFor("the camera to show the door and come back", () -> view.scrollTimer == -1, 5000);
        Course.place(game, 0, Course.DOOR, Course.LOW, 0);
        game.up();
        game.waitFor("the fade", () -> view.fadeTimer > 0, 3000);
        game.waitFor("the other side", () -> view.playerOffsetY == Course.HIGH, 5000);
        assertEquals(Course.ARRIVAL, view.playerOffsetX);
        // On arrival the fade timer is negative while the view opens again, and it reaches 0 once
        // the view is clear.
        assertTrue("the view opens again", view.fadeTimer < 0);
        game.waitFor("the view to open", () -> view.fadeTimer == 0, 5000);

        Course.take(game, 0, Course.ITEM, Course.RIDER_FLOOR);
        Course.setTheIdolAndGoOut(game);
        game.waitMenu(9);
        // Going out at the exit returns to the map with three levels completed, one more than
        // Course.start set.
        assertEquals(3, game.midlet.levelsCompleted);
    }
}
