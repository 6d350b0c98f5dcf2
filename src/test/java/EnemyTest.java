/*
 * Watches the two enemies of level 3 through the view's enemy array, nine values per enemy. The
 * striker is checked to keep to its ledge, turn and strike; the rider to shoot from afar and die
 * from the player's shots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The two enemies: one strikes close by, the rider shoots from afar; both keep to their ledge. */
public class EnemyTest extends GameCase {
    int[] enemies;

    @Test
    public void theStrikerPatrolsItsLedgeTurnsToThePlayerAndStrikes() {
        Course.start(game, 1024);
        enemies = view.enemies;
        for (int i = 0; i < 20; i++) {
            Game.sleep(150);
            // Sampled every 150 ms for about three seconds, the striker's x stays within columns
            // 17 to 23.
            assertTrue("on its ledge", enemies[2] >= 17 * 256 && enemies[2] < 24 * 256);
        }
        Course.place(game, 0, 17 * 256 + 64, Course.HIGH, 0);
        game.waitFor("a strike", () -> view.health < 1024, 8000);
        // One strike costs 128 health.
        assertEquals(1024 - 128, view.health);
        // With the player at the ledge's left end, the striker faces left, -1.
        assertEquals("facing the player", -1, enemies[4]);
        assertEquals("the strike's row", 16, enemies[7] & 0xf0);
    }

    @Test
    public void theRiderShootsFromAfarAndDiesFromThreeShots() {
        Course.start(game, 1024);
        enemies = view.enemies;
        Course.place(game, 0, Course.RIDER_LEDGE, Course.RIDER_FLOOR, 0);
        // The rider's shot is looked for in the slot 16 entries from the end of the objects array,
        // where object type 7 shows it.
        int slot = view.objects.length - 16;
        game.waitFor("a shot", () -> view.objects[slot] == 7, 8000);
        game.waitFor("the shot to hit", () -> view.health < 1024, 3000);
        // One shot costs 96 health, less than a strike.
        assertEquals(1024 - 96, view.health);
        // Key 0 crouches, state 8; fire is pressed three times, 300 ms apart.
        game.key('0');
        game.waitFor("crouching", () -> (view.animState & -2) == 8, 3000);
        for (int shot = 0; shot < 3; shot++) {
            game.fire();
            Game.sleep(300);
        }
        // The second enemy's values start at 9; its health, value 5, is at or below 0 after three
        // shots.
        assertTrue(enemies[9 + 5] <= 0);
        game.waitFor("its death", () -> enemies[9 + 7] == 31 + view.enemyDefs[6], 3000);
    }
}
