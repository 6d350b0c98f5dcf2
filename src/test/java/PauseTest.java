import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pause: the back key, or the game losing the screen, stops play until it is resumed or left. */
public class PauseTest extends GameCase {

    @Test
    public void resumeGoesOnFromTheSameMomentAndTheOtherRowLeaves() {
        game.toMainMenu();
        game.choose(0, 7);
        game.choose(1, 19);
        game.walkTo(Room.ITEM);
        game.key('*');
        game.waitMenu(20);
        // Half a second in the pause must not move the player.
        Game.sleep(500);
        assertEquals(Room.ITEM, view.playerOffsetX);
        game.choose(0, 19);
        game.walkTo(Room.ITEM + 128);

        // Losing the screen pauses the game as state 20. Getting the screen back keeps the pause
        // menu up instead of resuming.
        view.hideNotify();
        assertEquals(20, game.midlet.gameState);
        view.showNotify();
        game.waitMenu(20);
        game.choose(1, 6);
    }
}
