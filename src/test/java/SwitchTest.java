/*
 * Tests the Course's switches. A pressure plate goes down under the player and sets off the
 * flames, then rises when he steps off; a block pushed onto the plate holds it down after the
 * player lets go. A switch shot while crouching stops the spikes, which stay down because their
 * clock's events need the switch off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Switches that run events: a pressure plate under the player or a block, and a switch shot from afar. */
public class SwitchTest extends GameCase {
    /**
     * PLATE indexes switchStates; FLAMES and SPIKES index objects, 8 values per object.
     */
    static final int PLATE = 1, FLAMES = 2, SPIKES = 4;

    @Test
    public void thePlateIsDownUnderThePlayerOrABlockAndSetsOffTheFlames() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.PLATE - 128, Course.HIGH, 0);
        game.right();
        game.waitFor("the plate", () -> view.switchStates[PLATE] == 1, 3000);
        // Field 6 of the flames goes to 1 and back to 0: the plate sets them off once.
        game.waitFor("the flames", () -> view.objects[8 * FLAMES + 6] == 1, 3000);
        game.waitFor("the flames to die down", () -> view.objects[8 * FLAMES + 6] == 0, 3000);
        game.right();
        game.waitFor("the plate to rise", () -> view.switchStates[PLATE] == 0, 3000);

        Course.place(game, 0, Course.BEFORE_BLOCK, Course.HIGH, 0);
        // Fire takes hold of the block; each of three pushes right waits for state 32 before the
        // next.
        game.fire();
        for (int push = 0; push < 3; push++) {
            game.right();
            game.waitFor("the block to stop", () -> (view.animState & -2) == 32, 5000);
        }
        game.waitFor("the plate under the block", () -> view.switchStates[PLATE] == 1, 3000);
        game.fire();
        game.waitStill();
        // Fire lets go, and half a second later the plate is still held down by the block.
        Game.sleep(500);
        assertEquals(1, view.switchStates[PLATE]);
    }

    @Test
    public void aSwitchShotFromAfarStopsTheSpikes() {
        Course.start(game, 1024);
        // The shot must come after the spikes have risen to 4, so their sinking to 12 shows the
        // switch's effect.
        game.waitFor("the spikes to rise", () -> view.objects[8 * SPIKES + 4] == 4, 5000);
        Course.place(game, 0, Course.BEFORE_SPIKES, Course.HIGH, 0);
        game.key('0');
        game.waitFor("crouching", () -> (view.animState & -2) == 8, 3000);
        game.fire();
        // The switch shot is index 2 of switchStates.
        game.waitFor("the switch", () -> view.switchStates[2] == 1, 3000);
        game.waitFor("the spikes to sink", () -> view.objects[8 * SPIKES + 4] == 12, 3000);
        // their clock's events need the switch off, so they stay down
        Game.sleep(5000);
        assertEquals(12, view.objects[8 * SPIKES + 4]);
    }
}
