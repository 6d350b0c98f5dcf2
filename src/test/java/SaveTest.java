/*
 * Changes two sound options and one key through the menus, sets play progress straight on the
 * midlet, stops the game so the host ends it and writes the save, then starts a new instance and
 * checks every value came back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save in the record store. */
public class SaveTest extends GameCase {

    @Test
    public void optionsKeysAndProgressSurviveARestart() {
        game.toMainMenu();
        // Sound rows 0 and 1 switched off read back as userOptions 2.
        game.choose(3, 12);
        game.choose(0, 13);
        game.choose(1, 13);
        game.choose(3, 12);
        game.choose(1, 14);
        // Fire on row 1 waits for a key, 9 becomes Up's key, and row 9 leaves the keys screen.
        game.fire();
        game.key('9');
        game.choose(9, 12);
        // progress that play keeps, saved with the rest when the host ends the game
            midlet.levelsCompleted = 3;
        midlet.levelHealth[2] = 1000;
        midlet.levelTimerActive[2] = 3;
        midlet.levelTimerValue[2] = 6;
        midlet.levelInventory[447] = 9;
        midlet.bestTime = 1234;
        midlet.gameCanvas.collectedFlags[1] = 5;
        game.stop();

        game = Game.start();
        game.toMainMenu();
        // The new game has a new midlet, so the field is re-read before checking.
        midlet = game.midlet;
        assertEquals(2, midlet.userOptions);
        assertArrayEquals(new byte[]{9, 8, 4, 6, 5, 0, 11}, midlet.keyMappings);
        assertEquals(3, midlet.levelsCompleted);
        assertEquals(1000, midlet.levelHealth[2]);
        assertEquals(3, midlet.levelTimerActive[2]);
        assertEquals(6, midlet.levelTimerValue[2]);
        assertEquals(9, midlet.levelInventory[447]);
        assertEquals(1234, midlet.bestTime);
        // Slot 0 keeps the 3 a new game starts with, and slot 1 the 5 set above.
        assertArrayEquals(new byte[]{3, 5}, midlet.gameCanvas.collectedFlags);
    }
}
