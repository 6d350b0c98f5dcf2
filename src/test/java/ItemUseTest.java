import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Using items at the idol's stand (object flag 16). */
public class ItemUseTest {
    Game game = Game.fresh();
    GameView view = game.view;

    @After
    public void stop() {
        game.stop();
    }

    void useAtTheStand(int item) {
        Course.place(game, 0, Course.BEFORE_STAND, Course.HIGH, 0);
        game.fire();
        game.waitFor("the items", () -> view.dialogOpen, 3000);
        for (int i = 0; i < 4 && view.inventory[view.selectedItem] != item; i++)
            game.right();
        game.fire();
    }

    @Test
    public void nothingToUseTheWrongItemAndTheRightOne() {
        Course.start(game, 700);
        Course.place(game, 0, Course.BEFORE_STAND, Course.HIGH, 0);
        game.fire();
        game.waitFor("a text", () -> view.activeDialog != null, 3000);
        assertEquals("You have nothing to use.", game.text(view.activeDialog));
        game.closeText();

        Course.take(game, 0, Course.IDOL, Course.WALL_TOP);
        Course.take(game, 0, Course.ITEM, Course.RIDER_FLOOR);
        useAtTheStand(7);
        game.waitFor("a text", () -> view.activeDialog != null && !view.dialogOpen, 3000);
        assertEquals("That does not fit here.", game.text(view.activeDialog));
        game.closeText();

        useAtTheStand(6);
        game.waitFor("the stand's story", () -> view.activeDialog != null && !view.dialogOpen, 3000);
        assertTrue(game.text(view.activeDialog).startsWith("The idol is back"));
        assertEquals("the idol is taken", -1, view.inventory[0]);
        assertEquals(7, view.inventory[1]);
        assertEquals("a quarter more health", 700 + 256, view.health);
        assertEquals(1, view.switchStates[3]);
    }
}
