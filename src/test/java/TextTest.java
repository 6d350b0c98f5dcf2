/*
 * Waits for loading to reach state 2, then calls the midlet's two text routines directly:
 * substitutePlaceholder for %N and expandKeyCodes for %K followed by an action digit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The placeholders in the strings: %N for a value, %K and a digit for an action's key. */
public class TextTest extends GameCase {

    @Before
    public void load() {
        game.waitFor("the end of loading", () -> midlet.gameState == 2, 30000);
    }

    String substitute(String text, String value) {
        // Two bytes are put in front and the range from 2 to the end is passed, so the call must
        // honour a start offset inside the array.
        byte[] base = ("xx" + text).getBytes();
        return new String(midlet.substitutePlaceholder(base, 2, base.length, value.getBytes()));
    }

    String expand(String text) {
        return new String(midlet.expandKeyCodes(text.toCharArray()));
    }

    @Test
    public void percentNTakesTheValueAndATrailingPercentStays() {
        assertEquals("Music: off", substitute("Music: %N", "off"));
        // A % not followed by N is left as it is.
        assertEquals("on at 5%", substitute("%N at 5%", "on"));
    }

    @Test
    public void percentKTakesTheKeyOfTheAction() {
        // %K4 gives action 4's default key 5 and %K6 gives action 6's key 11, shown as *; %K with
        // no digit stays.
        assertEquals("Press 5, then *", expand("Press %K4, then %K6"));
        assertEquals("%K", expand("%K"));
        midlet.keyMappings[4] = 10;
        // Key 10 is shown as #.
        assertEquals("#", expand("%K4"));
    }
}
