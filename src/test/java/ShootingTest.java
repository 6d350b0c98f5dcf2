/*
 * Shoots the enemy beyond the gap while lying down, first plainly and then after taking the timer
 * pickup. A pixel watcher counts frames that show an arrow, which proves each shot is drawn. The
 * enemy's hit points and the timer's count then show the doubled damage and the shots running out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** Shooting: crouched, fire shoots an arrow; the timer pickup doubles the damage for six shots. */
public class ShootingTest extends GameCase {

    /** Lies down before the gap and shoots at the enemy beyond it. */
    void shootFromTheGap() {
        Course.place(game, 0, Course.BEFORE_GAP, Course.HIGH, 0);
        game.key('0');
        // Crouching, state 8, comes first; down from there lies the player down, state 48, before
        // fire.
        game.waitFor("crouching", () -> (view.animState & -2) == 8, 3000);
        game.down();
        game.waitFor("lying", () -> (view.animState & -2) == 48, 3000);
        game.fire();
        Game.sleep(300);
    }

    @Test
    public void shotsHurtEnemiesTwiceAsMuchWhileTheTimerCountsThemDown() {
        Course.start(game, 1024);
        // the arrow: white, 24 pixels long, beside the player
        AtomicInteger arrows = game.watch(pixels -> {
            int white = 0;
            for (int i = 240 * 40; i < 240 * 280; i++)
                if ((pixels[i] & 0xffffff) == 0xffffff)
                    white++;
            return white >= 40;
        });
        shootFromTheGap();
        assertEquals(1, view.enemies[5]);
        assertTrue("the arrow shows", arrows.get() > 0);
        Game.sleep(300);
        int shown = arrows.get();
        Game.sleep(500);
        // The count stays put after the shot's frame, so the arrow is drawn only once.
        assertEquals("for one frame a shot", shown, arrows.get());

        Course.take(game, 0, Course.TIMER, Course.LOW);
        shootFromTheGap();
        // With the timer, one shot takes two points, from 1 to below 0, and uses one of its 6
        // shots.
        assertTrue("two hit points at once", view.enemies[5] < 0);
        assertEquals(5, view.timerValue);
        game.waitFor("the dying enemy", () -> view.enemies[7] == 31 + view.enemyDefs[7 + 6], 3000);
        // Five more shots use up the remaining 5, after which timerActive is -1 and timerValue 0.
        for (int shot = 0; shot < 5; shot++) {
            game.fire();
            Game.sleep(200);
        }
        game.waitFor("the timer to run out", () -> view.timerActive == -1, 3000);
        assertEquals(0, view.timerValue);
    }
}
