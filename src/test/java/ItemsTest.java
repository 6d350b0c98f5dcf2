import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Collected items: every item type taken in any level, browsed with its name and code. */
public class ItemsTest extends GameCase {

    /**
     * Waits up to two seconds for the item's name, since headerDialog stays null until the browse
     * screen shows it.
     */
    String header() {
        game.waitFor("the item's name", () -> view.headerDialog != null, 2000);
        return new String(view.headerDialog.chars);
    }

    @Test
    public void theItemsTakenShowAndLeftAndRightBrowseThem() {
        game.toMainMenu();
        game.choose(0, 7);
        game.choose(1, 19);
        game.walkTo(Room.ITEM);
        game.down();
        game.waitStill();
        // the two medkits a new game starts with, and the key
        assertEquals(0x23, view.collectedFlags[0]);
        game.key('*');
        game.waitMenu(20);
        game.choose(1, 6);

        game.choose(2, 23);
        assertEquals("Small medkit", header());
        game.right();
        assertEquals("Large medkit", header());
        game.right();
        assertEquals("Key", header());
        assertTrue(new String(view.footerDialog.chars).startsWith("CX"));
        game.right();
        // Right on the last item does not wrap, so the selection stays at index 2.
        assertEquals(2, view.selectedItem);
        game.left();
        assertEquals("Large medkit", header());
        // Fire leaves the browse screen for the main menu, which is menu 6.
        game.fire();
        game.waitMenu(6);
    }
}
