/*
 * Moves the player around the Course level and checks the result as offsets, where one cell is 256
 * and a half cell 128, and as animation states with the facing bit removed. Each test starts the
 * course with 1024 health, may place the player at a spot, presses keys, then waits for the player
 * to stand still before reading positions. Smaller Y is higher: a half step up reads LOW - 128.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Moving through the course: every way the player walks, climbs, jumps, hangs and falls. */
public class MovingTest extends GameCase {

    int state() {
        // & -2 clears bit 0, which holds the facing, so an animState of 21 reads as state 20.
        return view.animState & -2;
    }

    void waitState(int state) {
        // Fails after five seconds if the state never appears.
        game.waitFor("state " + state, () -> state() == state, 5000);
    }

    @Test
    public void walkTurnCrouchCrawlStandAndStepHalfACellUpAndDown() {
        Course.start(game, 1024);
        game.right();
        game.waitStill();
        // One press of right walks one half cell, 128.
        assertEquals(Course.START + 128, view.playerOffsetX);
        game.walkTo(Course.START + 5 * 128);
        assertEquals("up on the half step", Course.LOW - 128, view.playerOffsetY);
        game.walkTo(Course.START + 7 * 128);
        assertEquals("down again", Course.LOW, view.playerOffsetY);
        // A short press of left turns the player, animState 1, without moving him.
        game.tap(view.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
        game.waitStill();
        assertEquals("a tap turns only", 1, view.animState);
        assertEquals(Course.START + 7 * 128, view.playerOffsetX);
        game.right();
        game.waitStill();
        game.key('0');
        // Key 0 crouches, state 8; right then crawls through states 12 or 16 while staying
        // crouched.
        game.waitFor("crouching", () -> state() == 8, 3000);
        assertTrue(view.crouching);
        game.right();
        game.waitFor("crawling", () -> state() == 12 || state() == 16, 3000);
        game.waitStill();
        assertTrue(view.playerOffsetX > Course.START + 7 * 128);
        assertTrue(view.crouching);
        game.key('0');
        game.waitFor("standing", () -> state() == 0 && !view.crouching, 3000);
        game.up();
        // Up here goes through state 58 and lands back on LOW.
        waitState(58);
        game.waitStill();
        assertEquals(Course.LOW, view.playerOffsetY);
    }

    @Test
    public void jumpToALedgeHangPullUpThenLowerDropAndTakeFallDamage() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BEFORE_WALL, Course.LOW, 0);
        game.up();
        // Up at the wall hangs the player, state 20, 256 higher; a second up pulls him up another
        // 256, to LOW - 512.
        waitState(20);
        assertEquals(Course.LOW - 256, view.playerOffsetY);
        game.up();
        game.waitStill();
        assertEquals(Course.LOW - 512, view.playerOffsetY);
        game.walkTo(Course.WALL_EDGE);
        // Down at the wall's edge lowers him to hang facing the wall, bit 0 set; the next down
        // drops him to PIT.
        game.down();
        waitState(20);
        assertEquals("facing the wall", 1, view.animState & 1);
        game.down();
        game.waitStill();
        assertEquals(Course.PIT, view.playerOffsetY);
        // Three cells of fall cost 400 of the 1024 health.
        assertEquals("a fall of three cells", 1024 - 400, view.health);
    }

    @Test
    public void jumpAGapAndClimbALadderUpAndDown() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.GAP_EDGE, Course.LOW, 0);
        game.fire();
        game.waitFor("the jump", () -> state() == 38, 3000);
        game.waitStill();
        // A jump with fire from GAP_EDGE clears two cells, 512, and lands at the same height.
        assertEquals(Course.GAP_EDGE + 512, view.playerOffsetX);
        assertEquals(Course.LOW, view.playerOffsetY);

        Course.place(game, 0, Course.LADDER, Course.PIT, 0);
        // Up is pressed at most four times while the player is still at PIT, so the loop ends even
        // if the ladder is never caught.
        for (int i = 0; i < 4 && view.playerOffsetY == Course.PIT; i++)
            game.up();
        game.waitFor("a rest on the ladder", () -> state() == 46 && view.playerOffsetY < Course.PIT, 3000);
        int y = view.playerOffsetY;
        game.down();
        game.waitFor("a step down", () -> view.playerOffsetY > y, 3000);
        // At most eight presses of up, stopping once state 0 shows, standing at the top half a
        // cell past the ladder.
        for (int i = 0; i < 8 && state() != 0; i++)
            game.up();
        game.waitStill();
        assertEquals("pulled up at the top", Course.LOW, view.playerOffsetY);
        assertEquals(Course.LADDER + 128, view.playerOffsetX);
    }

    @Test
    public void crossBarsHandOverHand() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BARS, Course.LOW, 0);
        game.up();
        // Up grabs the bars at state 60, 128 above LOW; the player then moves along them by
        // himself at that height.
        waitState(60);
        int y = view.playerOffsetY;
        assertEquals(Course.LOW - 128, y);
        game.waitFor("two cells along", () -> view.playerOffsetX >= Course.BARS + 512, 5000);
        assertEquals("at the same height", y, view.playerOffsetY);
        game.waitStill();
        // Past the end he drops to LOW, five cells, 1280, beyond BARS.
        assertEquals("dropped past the end of the bars", Course.BARS + 5 * 256, view.playerOffsetX);
        assertEquals(Course.LOW, view.playerOffsetY);
    }
}
