import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pickups, taken with down: medkits, the timer and its shots, and an item for the inventory. */
public class PickupTest extends GameCase {

    @Test
    public void eachKindOfPickupDoesItsWorkAndIsMarkedCollected() {
        Course.start(game, 300);
        Course.take(game, 0, Course.SMALL_MEDKIT, Course.PIT);
        // A small medkit adds 256, and the large one below brings health to 1024.
        assertEquals(300 + 256, view.health);
        Course.take(game, 0, Course.LARGE_MEDKIT, Course.PIT);
        assertEquals(1024, view.health);
        Course.take(game, 0, Course.TIMER, Course.LOW);
        // The timer becomes active with six shots, and the shots pickup adds six more.
        assertEquals(3, view.timerActive);
        assertEquals(6, view.timerValue);
        Course.take(game, 0, Course.SHOTS, Course.LOW);
        assertEquals(12, view.timerValue);
        Course.take(game, 0, Course.IDOL, Course.WALL_TOP);
        assertEquals(6, view.inventory[0]);
        // Pickups have four fields each, and the first field of a taken pickup becomes -1.
        assertEquals(-1, view.pickups[4 * 4]);
        // the medkits, the shots, the timer and the idol, with the two medkits a new game has
        assertEquals(0x4f, view.collectedFlags[0]);
    }
}
