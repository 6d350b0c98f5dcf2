import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The moving platform: a layer of its own on a looping path, which carries the player. */
public class PlatformTest extends GameCase {
    static final int PLATFORM = 1;

    @Test
    public void thePlatformCarriesThePlayerAcrossThePit() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BEFORE_PLATFORM, Course.HIGH, 0);
        // its path takes 40 ticks each way; a step onto it looks a few ticks ahead
        game.waitFor("the platform coming close", () -> view.layers[PLATFORM].pathTick >= 75, 10000);
        game.right();
        game.waitStill();
        // On the platform, the player's position is measured on its layer.
        assertEquals(PLATFORM, view.currentLayer);
        int x = view.playerOffsetX;
        int worldX = x + view.layers[PLATFORM].originX;
        game.waitFor("the ride", () -> view.layers[PLATFORM].originX > 34 * 256, 6000);
        // The player's own offset stays the same; the layer's origin moving is what carries them.
        assertEquals(x, view.playerOffsetX);
        assertTrue("carried along", view.playerOffsetX + view.layers[PLATFORM].originX > worldX + 128);
        assertEquals(Course.HIGH, view.playerOffsetY + view.layers[PLATFORM].originY);

        // 448 is measured on the platform's layer.
        game.walkTo(448);
        // The player steps off only once the platform is at the far end, 35 cells.
        game.waitFor("the far side", () -> view.layers[PLATFORM].originX == 35 * 256, 6000);
        game.right();
        game.waitStill();
        assertEquals(0, view.currentLayer);
        // Back on layer 0, the position is in world x again: 37 cells and a quarter.
        assertEquals(37 * 256 + 64, view.playerOffsetX);
    }
}
