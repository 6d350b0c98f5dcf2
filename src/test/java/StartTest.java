import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: loading, the splash screens, the title and the main menu. */
public class StartTest extends GameCase {

    @Test
    public void startsThroughTheSplashScreensToTheMainMenu() {
            // Loading shows as state 0 with a rising percent. The long limit allows for slow
            // loading.
            game.waitFor("loading screen", () -> midlet.gameState == 0 && midlet.loadingPercent > 0, 10000);
        game.waitFor("screen 2", () -> midlet.gameState == 2, 30000);
        assertEquals(100, midlet.loadingPercent);
        // screen 2 gives way by itself after about three seconds, the others to a key
        game.waitFor("screen 3", () -> midlet.gameState == 3, 5000);
        // A stateTicks below 5 shows screen 3 was only just entered.
        assertTrue(midlet.stateTicks < 5);
        game.fire();
        game.waitFor("screen 4", () -> midlet.gameState == 4, 2000);
        game.fire();
        game.waitFor("title", () -> midlet.gameState == 5, 2000);
        game.fire();
        game.waitMenu(6);
        assertEquals("Tutorial", game.text(2));
        // The main menu has three entries per row and six rows.
        assertEquals(6, midlet.sceneDescs.length / 3);
        assertEquals(0, game.selection());
        // the figure runs past now and then
        game.waitFor("the running figure", () -> midlet.runnerKind != -1, 60000);
        game.waitFor("the figure to leave", () -> midlet.runnerKind == -1, 10000);
        assertEquals(6, midlet.gameState);
    }
}
