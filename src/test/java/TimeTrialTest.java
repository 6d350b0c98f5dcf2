/*
 * Plays the time trial twice in the state-11 room of the play menu: a first run sets bestTime to
 * the elapsed ticks at the exit, and a second run waits until the clock passes that best, so the
 * clock turns red and the slower finish leaves the best unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The time trial: level 0 against the clock, keeping the best time. */
public class TimeTrialTest extends GameCase {

    @Test
    public void theClockRunsTurnsRedPastTheBestAndOnlyABetterTimeIsKept() {
        Room.toPlayMenu(game);
        game.choose(2, 11);
        // Row 3 of screen 11 shows the best time, or this text before any.
        assertEquals("No best time yet.", game.text(3));
        game.choose(2, 19);
        assertFalse(view.tutorial);
        assertEquals(0, view.levelIndex);
        Room.cross(game, false);
        game.waitMenu(24);
        int best = midlet.bestTime;
        assertTrue(best > 0);
        // The stored best is the ticks elapsed at the moment of the finish.
        assertEquals(best, view.elapsedTicks);

        game.choose(2, 11);
        // formatTime fills timeText, which must match row 3.
        view.formatTime(best);
        assertEquals(new String(view.timeText), game.text(3));
        game.choose(2, 19);
        // No red in the top 240 by 16 strip while under the best.
        assertEquals(0, game.count(0xff0000, 0, 0, 240, 16));
        game.waitFor("the clock to pass the best time", () -> view.elapsedTicks > best, 60000);
        assertTrue("the clock is red", game.count(0xff0000, 0, 0, 240, 16) > 0);
        Room.cross(game, false);
        // A slower finish leads to state 25 instead of 24.
        game.waitMenu(25);
        assertEquals(best, midlet.bestTime);
    }
}
