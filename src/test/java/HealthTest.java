/*
 * Measures the health bar as the count of its colour's pixels in the top 40 rows, and compares it
 * with the health after a fall and after a medkit. A fall from the wall's edge into the pit costs
 * 400, which kills a player left with 300.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The health bar, and death when no health is left. */
public class HealthTest extends GameCase {

    int bar() {
        return game.count(0xaa0022, 0, 0, 240, 40) / 6;
    }

    void fallIntoThePit() {
        Course.place(game, 0, Course.WALL_EDGE, Course.WALL_TOP, 0);
        game.down();
        // The first down hangs from the edge, state 20; the second lets go into the pit.
        game.waitFor("hanging", () -> (view.animState & -2) == 20, 3000);
        game.down();
    }

    @Test
    public void theBarFollowsDamageAndHealing() {
        Course.start(game, 1024);
        int full = bar();
        assertTrue(full > 100);
        fallIntoThePit();
        game.waitStill();
        // 1024 - 400 = 624; the bar shrinks in proportion, within one unit.
        assertEquals(624, view.health);
        assertEquals(full * 625 / 1024, bar(), 1);
        Course.take(game, 0, Course.SMALL_MEDKIT, Course.PIT);
        // The small medkit adds 256, to 880, and the bar grows to match.
        assertEquals(full * 881 / 1024, bar(), 1);
    }

    @Test
    public void withNoHealthLeftThePlayerDies() {
        Course.start(game, 300);
        fallIntoThePit();
        game.waitFor("the death", () -> (view.animState & -2) == 52, 5000);
        assertTrue(view.health <= 0);
        game.waitMenu(29);
    }
}
