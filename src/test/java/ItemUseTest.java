/*
 * Uses items at the idol's stand in three cases: with an empty inventory, with the wrong item, and
 * with the idol. It checks each text and what the idol's use does to the inventory, the health and
 * switch 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Using items at the idol's stand (object flag 16). */
public class ItemUseTest extends GameCase {

    @Test
    public void nothingToUseTheWrongItemAndTheRightOne() {
        Course.start(game, 700);
        Course.place(game, 0, Course.BEFORE_STAND, Course.HIGH, 0);
        game.fire();
        game.waitFor("a text", () -> view.activeDialog != null, 3000);
        // Course.start left no items, so fire at the stand shows this text instead of opening the
        // items.
        assertEquals("You have nothing to use.", game.text(view.activeDialog));
        game.closeText();

        Course.take(game, 0, Course.IDOL, Course.WALL_TOP);
        Course.take(game, 0, Course.ITEM, Course.RIDER_FLOOR);
        // Item 7, the level's item, does not fit the stand and stays in the inventory.
        Course.useAtTheStand(game, 7);
        game.waitFor("a text", () -> view.activeDialog != null && !view.dialogOpen, 3000);
        assertEquals("That does not fit here.", game.text(view.activeDialog));
        game.closeText();

        Course.useAtTheStand(game, 6);
        game.waitFor("the stand's story", () -> view.activeDialog != null && !view.dialogOpen, 3000);
        assertTrue(game.text(view.activeDialog).startsWith("The idol is back"));
        // Using item 6 removes the idol from slot 0, adds 256 health (700 to 956) and turns on
        // switch 3.
        assertEquals("the idol is taken", -1, view.inventory[0]);
        assertEquals(7, view.inventory[1]);
        assertEquals("a quarter more health", 700 + 256, view.health);
        assertEquals(1, view.switchStates[3]);
    }
}
