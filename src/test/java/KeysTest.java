import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Keys: each of the seven actions takes a key of the keypad. */
public class KeysTest extends GameCase {
    /**
     * The default key for each action, in the order the save keeps them. Index 0 is up and index 4
     * is fire.
     */
    static final byte[] DEFAULTS = {2, 8, 4, 6, 5, 0, 11};

    /**
     * Reads the seven keys from byte 2 of record 1. The array stays all zero while nothing has
     * been saved.
     */
    byte[] savedKeys() throws Exception {
        RecordStore store = RecordStore.openRecordStore("TombRaider1", true);
        byte[] keys = new byte[7];
        if (store.getNumRecords() > 0)
            System.arraycopy(store.getRecord(1), 2, keys, 0, 7);
        store.closeRecordStore();
        return keys;
    }

    @Test
    public void aKeyIsSetSwappedResetAndSavedOnLeaving() throws Exception {
        game.toMainMenu();
        game.choose(3, 12);
        game.choose(1, 14);
        assertArrayEquals(DEFAULTS, midlet.keyMappings);
        assertEquals("Up: 2", game.text(2));

        game.fire();
        assertEquals("Up: _", game.text(2));
        game.key('9');
        assertEquals("Up: 9", game.text(2));
        // up takes 5 from fire, and fire gets the 9 that up had
        game.choose(0, 14);
        game.key('5');
        assertEquals(5, midlet.keyMappings[0]);
        assertEquals(9, midlet.keyMappings[4]);
        assertEquals("Fire: 9", game.text(6));
        // Keys are saved only when the screen is left, so the store holds nothing yet.
        assertArrayEquals(new byte[7], savedKeys());

        // the screen is taller than the menu area, so it scrolls as the highlight goes down
        assertNotNull(midlet.scrWidgets[0]);
        assertTrue(midlet.contentHeight > 222);
        // Row 9 leaves the screen, which saves the keys and takes the menu back to menu 12.
        game.choose(9, 12);
        assertTrue(midlet.contentHeight <= 222);
        assertArrayEquals(new byte[]{5, 8, 4, 6, 9, 0, 11}, savedKeys());

        game.choose(1, 14);
        // Row 8 puts every action back to its default key.
        game.choose(8, 14);
        assertArrayEquals(DEFAULTS, midlet.keyMappings);
        assertTrue("the reset keeps the scroll", midlet.scrollPos > 0);
        assertEquals("Fire: 5", game.text(6));
        game.choose(9, 12);
        assertArrayEquals(DEFAULTS, savedKeys());
    }
}
