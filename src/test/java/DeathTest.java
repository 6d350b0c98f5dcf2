/*
 * Fakes the results of earlier levels in the MIDlet's saved fields, starts the next level from the
 * map and dies in its pit, to check that a retry gives back what those levels left. It then leaves
 * the level without the item it needs and tries both ways offered to go on.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** Death: health at 0 plays the death, then asks to retry or leave; levels that need an item ask too. */
public class DeathTest extends GameCase {

    @Test
    public void retryRestartsTheLevelWithWhatThePreviousLevelLeft() {
        Room.toPlayMenu(game);
        // One level done, leaving 600 health, the timer off and item 5 in the first of its 32
        // inventory slots.
        midlet.levelsCompleted = 1;
        midlet.levelHealth[0] = 600;
        midlet.levelTimerActive[0] = -1;
        Arrays.fill(midlet.levelInventory, 0, 32, (byte) -1);
        midlet.levelInventory[0] = 5;
        game.choose(0, 9);
        game.waitMap(9);
        game.fire();
        game.waitMenu(19);
        assertEquals(2, view.levelIndex);
        assertEquals(600, view.health);

        Room.jumpIntoThePit(game);
        // Animation state 52 is the death; once it has played, screen 29 asks to retry or to
        // leave.
        game.waitFor("the death", () -> (view.animState & -2) == 52, 10000);
        game.waitMenu(29);
        // Row 0 retries and returns to play (19) with the health and items the previous level
        // left, at the level's start.
        game.choose(0, 19);
        assertEquals(600, view.health);
        assertEquals(5, view.inventory[0]);
        assertEquals(Room.START, view.playerOffsetX);

        Room.jumpIntoThePit(game);
        game.waitMenu(29);
        // Row 1 leaves to screen 8.
        game.choose(1, 8);
    }

    @Test
    public void leavingWithoutTheNeededItemOffersToGoBackOrRetry() {
        Room.toPlayMenu(game);
        game.choose(0, 9);
        game.waitMap(9);
        game.fire();
        game.waitMenu(19);
        // Crossing without the item brings up screen 27; its row 1 keeps the player at the door
        // and its row 2 restarts the level.
        Room.cross(game, false);
        game.waitMenu(27);
        game.choose(1, 19);
        assertEquals(Room.DOOR, view.playerOffsetX);
        game.up();
        game.waitMenu(27);
        game.choose(2, 19);
        assertEquals(Room.START, view.playerOffsetX);
        // Crossing with the item ends the level and returns to the map, counting it as completed.
        Room.cross(game, true);
        game.waitMap(9);
        assertEquals(1, midlet.levelsCompleted);
    }
}
