import org.junit.After;

/** A test that plays a new game with no save, which the host ends after the test. */
public abstract class GameCase {
    /**
     * JUnit 4 makes a new instance for each test, so every test starts a fresh game.
     */
    Game game = Game.fresh();
    TombRaiderMIDlet midlet = game.midlet;
    GameView view = game.view;

    @After
    public void stop() {
        // Ends the game so the next test's start finds a new MIDlet.
        game.stop();
    }
}
