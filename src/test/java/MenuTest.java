/*
 * Every test starts at the main menu, state 6, through the @Before method. The first checks that
 * up and down skip row 1 until bit 8 of userOptions is set and the options menu has rebuilt the
 * main menu; the second follows each row to its screen and back, and ends by leaving the game,
 * waiting until MIDletBridge reports another current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and the menus it leads to. */
public class MenuTest extends GameCase {

    @Before
    public void toMainMenu() {
        game.toMainMenu();
    }

    @Test
    public void upAndDownSkipThePlayRowUntilTheTutorialIsDone() {
        assertEquals(6, midlet.sceneDescs[5]);
        game.down();
        // Down from row 0 lands on row 2, because row 1 is still closed.
        assertEquals(2, game.selection());
        game.up();
        assertEquals(0, game.selection());
        // the options menu goes back to a main menu rebuilt with the row open
        game.choose(3, 12);
        // Setting the bit alone is not enough; only returning through the options menu rebuilds
        // the main menu with the row open.
        midlet.userOptions |= 8;
        game.choose(3, 6);
        game.down();
        assertEquals(1, game.selection());
        game.choose(1, 8);
        assertEquals("Journey", game.text(2));
        game.choose(3, 6);
    }

    @Test
    public void everyRowLeadsWhereItSays() {
        game.choose(0, 7);
        game.choose(2, 6);
        game.choose(2, 23);
        game.fire();
        game.waitMenu(6);
        game.choose(3, 12);
        game.choose(3, 6);
        game.choose(4, 21);
        // Pages 0 to 2 open states 16 to 18, each closed with row 2 back to menu 21.
        for (int page = 0; page < 3; page++) {
            game.choose(page, 16 + page);
            game.choose(2, 21);
        }
        game.choose(3, 6);
        game.choose(5, 22);
        game.choose(2, 6);
        game.choose(5, 22);
        // On the second visit to screen 22, down then fire ends the MIDlet.
        game.down();
        game.fire();
        game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
