/*
 * Drives the journey map through the Game harness. Each test reaches the play menu with
 * Room.toPlayMenu, optionally fakes earlier progress in the midlet's per-level arrays with
 * finished, then opens a map, enters a level and crosses its room to see where the game goes next.
 * On the map, scrollPos moves 256 per level, so 0 is level 1 and 256 is level 2. Red pixels in the
 * map area mark paths to finished levels. The first test also restarts the game to check that the
 * map reopens where progress left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The journey: the map of levels 1 to 15, replays, and the ending. */
public class JourneyTest extends GameCase {

    /** What an earlier level left for the next one: health, timer, no items. */
    void finished(int levels, int health) {
        // Fills in the record as if `levels` levels were done, so index levels - 1 is the last
        // finished one; finished(14, 1024) sets levelsCompleted to 14 and levelHealth[13] to 1024.
        midlet.levelsCompleted = (byte) levels;
        midlet.levelHealth[levels - 1] = (short) health;
        // -1 is the same value a real finish leaves, as asserted after crossing level 1.
        midlet.levelTimerActive[levels - 1] = -1;
        // Each level owns 32 inventory bytes; for levels 14 that is 416 up to 448, all set to -1.
        Arrays.fill(midlet.levelInventory, (levels - 1) * 32, levels * 32, (byte) -1);
    }

    @Test
    public void theMapStartsReachedLevelsAndMovesOnWhenOneIsFinished() {
        Room.toPlayMenu(game);
        game.choose(0, 9);
        game.waitMap(9);
        // Nothing is red before any level is finished; the same count is positive once level 1 is
        // done.
        assertEquals(0, game.count(0xff0000, 16, 18, 208, 200));
        game.down();
        game.waitMap(9);
        assertEquals(256, midlet.scrollPos);
        game.fire();
        Game.sleep(500);
        // Fire on a level not yet reached leaves the game on map state 9.
        assertEquals("level 2 is not reached yet", 9, midlet.gameState);
        game.left();
        game.waitMap(9);
        game.right();
        game.waitMap(9);
        game.up();
        game.waitMap(9);
        assertEquals(0, midlet.scrollPos);
        assertEquals("Gate", game.text(2));

        // Zeroed first, so the 100 read after entering proves this level's loading ran.
        midlet.loadingPercent = 0;
        game.fire();
        game.waitMenu(19);
        assertEquals(100, midlet.loadingPercent);
        assertEquals(1, view.levelIndex);
        // Taking the room's item is what leaves 5 in levelInventory[0].
        Room.cross(game, true);
        game.waitMap(9);
        assertEquals(1, midlet.levelsCompleted);
        // After the finish the map has moved on to level 2.
        assertEquals(256, midlet.scrollPos);
        assertEquals(view.health, midlet.levelHealth[0]);
        assertEquals(5, midlet.levelInventory[0]);
        assertEquals(-1, midlet.levelTimerActive[0]);
        assertTrue("the path to the finished level is red", game.count(0xff0000, 16, 18, 208, 200) > 0);
        // a finished level's name alternates with its code
        game.up();
        game.waitMap(9);
        // The label alternates, so the code and then the name are each awaited.
        game.waitFor("the code", () -> game.text(2).startsWith("(MP"), 5000);
        game.waitFor("the name", () -> game.text(2).equals("Gate"), 5000);

        // The old midlet is gone after the restart, so the field is re-read from the new game.
        game.stop();
        game = Game.start();
        game.toMainMenu();
        game.choose(1, 8);
        game.choose(0, 9);
        midlet = game.midlet;
        game.waitMap(9);
        // The reopened map is at level 2 again, so levelsCompleted came back from the save.
        assertEquals(256, midlet.scrollPos);
    }

    @Test
    public void finishingTheFifteenthLevelShowsTheEnding() {
        Room.toPlayMenu(game);
        finished(14, 1024);
        game.choose(0, 9);
        game.waitMap(9);
        game.fire();
        game.waitMenu(19);
        assertEquals(15, view.levelIndex);
        Room.cross(game, true);
        // Finishing the fifteenth level leads to state 28 instead of a map.
        game.waitMenu(28);
        assertEquals(15, midlet.levelsCompleted);
        game.choose(2, 6);
    }

    @Test
    public void finishedLevelsReplayFromTheirMapAndAfterAQuestionFromTheJourney() {
        Room.toPlayMenu(game);
        finished(1, 1024);
        // Row 1 opens a second map, state 10, for replays of finished levels.
        game.choose(1, 10);
        game.waitMap(10);
        game.up();
        game.waitMap(10);
        game.fire();
        game.waitMenu(19);
        Room.cross(game, true);
        game.waitMap(10);
        // A replay returns to the replay map at level 1 and leaves levelsCompleted at 1.
        assertEquals(0, midlet.scrollPos);
        assertEquals(1, midlet.levelsCompleted);

        game.key('*');
        game.waitMenu(8);
        game.choose(0, 9);
        game.waitMap(9);
        game.up();
        game.waitMap(9);
        game.fire();
        // Fire on a finished level of the journey map asks a question first, state 26.
        game.waitMenu(26);
        game.choose(1, 9);
        assertEquals(0, midlet.scrollPos);
        game.fire();
        game.waitMenu(26);
        // Accepting restarts the journey: levelsCompleted falls to 0 and level 1 is loaded.
        game.choose(2, 19);
        assertEquals(0, midlet.levelsCompleted);
        assertEquals(1, view.levelIndex);
    }
}
