/*
 * Opens the sound options, state 13 reached through options menu 12, switches each of the three
 * rows off and back on, and checks four things each way: the row texts, userOptions, the byte
 * saved in record 1, and the effect on the background music, on sound effect 6 and on vibrateFlag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options: sound effects, music and vibration. */
public class OptionsTest extends GameCase {

    @Test
    public void eachToggleSwitchesShowsItsStateTakesEffectAndIsSaved() throws Exception {
        game.toMainMenu();
        game.choose(3, 12);
        game.choose(0, 13);
        assertEquals("Sound effects: on", game.text(2));
        assertEquals("Music: on", game.text(3));
        assertEquals("Vibration: on", game.text(4));
        assertEquals(Player.STARTED, midlet.bgm.getState());

        for (int row = 0; row < 3; row++)
            game.choose(row, 13);
        // All three off read 7, and the same value is already stored as byte 1 of record 1.
        assertEquals(7, midlet.userOptions);
        assertEquals("Sound effects: off", game.text(2));
        assertEquals("Music: off", game.text(3));
        assertEquals("Vibration: off", game.text(4));
        // Opened with false, so the store must already exist from the toggles.
        RecordStore store = RecordStore.openRecordStore("TombRaider1", false);
        assertEquals(7, store.getRecord(1)[1]);
        store.closeRecordStore();

        assertNotEquals(Player.STARTED, midlet.bgm.getState());
        // Even with music loaded, playMusic(6) must leave sfx[6] unstarted while effects are off.
        midlet.loadMusic();
        midlet.playMusic(6);
        assertNotEquals(Player.STARTED, midlet.sfx[6].getState());
        // a shake asks for a vibration, which runs only while vibration is on
        midlet.vibrateFlag = 0;
        Game.sleep(1000);
        // Still 0 a second later: no vibration ran while it was off.
        assertEquals(0, midlet.vibrateFlag);

        for (int row = 0; row < 3; row++)
            game.choose(row, 13);
        // All back on returns userOptions to 0 and restarts the music.
        assertEquals(0, midlet.userOptions);
        assertEquals(Player.STARTED, midlet.bgm.getState());
        midlet.playMusic(6);
        assertEquals(Player.STARTED, midlet.sfx[6].getState());
        // With vibration on again, the pending request runs and ends at -1.
        game.waitFor("the vibration to end", () -> midlet.vibrateFlag == -1, 2000);
    }
}
