import java.util.TimerTask;

/**
 * Timer task that drives the main game loop:
 * 1. Waits while the previous tick or frame is still in progress.
 * 2. Updates game state via {@link TombRaiderMIDlet#updateGame()}.
 * 3. Requests the next repaint.
 */
public class GameTickTask extends TimerTask {
    /** Reference to the MIDlet that owns the game instance */
    public TombRaiderMIDlet midlet;
    /** Tick time tracker, advanced by 100 after the first tick */
    public int startTime;

    /**
     * Creates a new game tick task bound to the specified MIDlet.
     *
     * @param midlet the MIDlet whose game state to update each tick
     */
    public GameTickTask(TombRaiderMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Executed by the Timer. Performs the following:
     * 1. Busy-waits (5 ms at a time) until neither flag is set.
     * 2. Calls {@link TombRaiderMIDlet#updateGame()} to advance the game state.
     * 3. Updates the start-time tracker.
     * 4. Clears the busy flag.
     * 5. Processes any pending key events and triggers a repaint.
     */
    public final synchronized void run() {
        // Wait until the canvas has finished rendering the previous frame
        while (midlet.renderReady || midlet.rendering)
            try {
                Thread.sleep(5L);
            } catch (Exception exception) {
            }

        // Raised before the update so that a new tick entering run waits in the loop above until
        // this one clears it.
        midlet.renderReady = true;
        midlet.updateGame();

        // Zero marks the first tick: seed from the clock once, then advance by a fixed 100 each
        // later tick regardless of real elapsed time.
        if (startTime == 0) {
            startTime = (int) System.currentTimeMillis();
        } else {
            startTime += 100;
        }

        // Cleared before repainting, so the paint that serviceRepaints triggers sees the update as
        // finished.
        midlet.renderReady = false;

        // Process any queued key events and trigger a screen repaint
        midlet.gameCanvas.processKeys();
        midlet.gameCanvas.serviceRepaints();

        try {
            // Short pause after the repaint, before the timer can schedule the next run.
            Thread.sleep(5L);
        } catch (Exception exception) {
        }
    }
}
