/*
 * Drives a game from the main menu into level 0 in tutorial mode, crosses its room, checks the
 * option bit and scene entry that follow, then restarts the game to check that the entry is still
 * set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The tutorial: level 0 with its tutorial flag, which opens the play row when finished. */
public class TutorialTest extends GameCase {

    @Test
    public void reachingTheExitOpensThePlayMenuAndThePlayRowForGood() {
        game.toMainMenu();
        game.choose(0, 7);
        game.choose(1, 19);
        assertTrue(game.view.tutorial);
        assertEquals(0, game.view.levelIndex);
        Room.cross(game, false);
        game.waitMenu(8);
        // Masking with 8 isolates that single bit, so other option bits cannot affect the check.
        assertEquals(8, game.midlet.userOptions & 8);
        game.choose(3, 6);
        assertEquals(5, game.midlet.sceneDescs[5]);

        game.stop();
        // A fresh game after stop means the next assertion passes only if the entry is restored at
        // startup.
        game = Game.start();
        game.toMainMenu();
        assertEquals(5, game.midlet.sceneDescs[5]);
    }
}
