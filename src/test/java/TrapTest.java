/*
 * Sets off each trap of the Course and checks its effect on the player. The falling tile carries
 * the player on its own layer, shakes, drops him one cell and hurts him. The dart flies when he
 * comes near and takes 128 health. The flames and spikes hurt in steps of 96 and 64 per hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Traps: the falling tile, the dart, the flames and the spikes, each hurting who is in reach. */
public class TrapTest extends GameCase {
    /**
     * FALLING_TILE indexes layers and MARK indexes pickups at 4 values each; FLAMES, SPIKES and
     * DART index objects at 8 values each.
     */
    static final int FALLING_TILE = 3, MARK = 6, FLAMES = 2, SPIKES = 4, DART = 5;

    @Test
    public void theTileShakesFallsAndHurtsNearItsMark() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BEFORE_FALLING_TILE, Course.HIGH, 0);
        game.right();
        // Stepping on the tile starts its countdown and moves the player onto the tile's layer, 3.
        game.waitFor("the countdown", () -> view.layers[FALLING_TILE].fallTicks != 0, 3000);
        assertEquals("on the tile's own layer", FALLING_TILE, view.currentLayer);
        // Field 0 of pickup 6, pickups[24], holds the mark's 4.
        assertEquals("its mark", 4, view.pickups[4 * MARK]);
        // Its pixelData[0] becomes -1 when it falls, and vibrateFlag leaves -1 as the shake is
        // felt.
        game.waitFor("the fall", () -> view.layers[FALLING_TILE].pixelData[0] == -1, 4000);
        game.waitFor("the shake, felt too", () -> game.midlet.vibrateFlag != -1, 2000);
        game.waitStill();
        // The player ends one cell lower, in the hole, and hurt.
        assertEquals("down in the hole", Course.HIGH + 256, view.playerOffsetY);
        assertTrue(view.health < 1024);
    }

    @Test
    public void theDartFliesWhenThePlayerComesByAndHurts() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BEFORE_DART, Course.HIGH, 0);
        game.right();
        // Field 0 of the dart becomes 4 when it flies, and field 2, its x, then falls, unless the
        // dart has already gone, -1.
        game.waitFor("the dart", () -> view.objects[8 * DART] == 4, 3000);
        int x = view.objects[8 * DART + 2];
        game.waitFor("its flight", () -> view.objects[8 * DART + 2] < x || view.objects[8 * DART] == -1, 2000);
        game.waitFor("the hit", () -> view.health < 1024, 3000);
        // One hit from the dart takes exactly 128.
        assertEquals(1024 - 128, view.health);
    }

    @Test
    public void theFlamesAndTheSpikesHurtWhoIsInReach() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.PLATE - 128, Course.HIGH, 0);
        game.right();
        game.waitFor("the flames", () -> view.objects[8 * FLAMES + 6] == 1, 3000);
        game.waitFor("the flames to die down", () -> view.objects[8 * FLAMES + 6] == 0, 3000);
        assertTrue(view.health < 1024);
        // Each tick of flames takes 96, so the loss is a multiple of it.
        assertEquals("burnt a few ticks", 0, (1024 - view.health) % 96);

        // Cell 13 plus a quarter is in the spikes' reach; each of their hits takes 64.
        Course.place(game, 0, 13 * 256 + 64, Course.HIGH, 0);
        int health = view.health;
        game.waitFor("the spikes", () -> view.health < health, 5000);
        assertEquals(0, (health - view.health) % 64);
    }
}
