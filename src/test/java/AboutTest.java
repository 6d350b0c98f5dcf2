/*
 * Goes from the main menu to the about screen and checks its three lines against the JAD's
 * properties, then leaves it by its last row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** About: the JAD's name, vendor and version. */
public class AboutTest extends GameCase {

    @Test
    public void showsNameVendorAndVersionFromTheJad() {
        game.toMainMenu();
        // Row 3 of the main menu leads to screen 12, where row 2 opens the about screen, 15; row 4
        // there goes back to screen 12.
        game.choose(3, 12);
        game.choose(2, 15);
        assertEquals("Name: Ruins", game.text(2));
        assertEquals("Vendor: Homebrew", game.text(3));
        assertEquals("Version: 1.0.0", game.text(4));
        game.choose(4, 12);
    }
}
