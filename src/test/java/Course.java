import java.util.Arrays;

/** The course of journey levels 3 to 14, and places in it (x and y of the feet, 256 a cell). */
public class Course {
    /**
     * Feet heights in the same units: 1536 is row 6, 3072 row 12.
     */
    static final int LOW = 3072, HIGH = 1536, PIT = 3584;
    static final int START = 448, BEFORE_WALL = 1984, WALL_EDGE = 2752, LADDER = 4032, TIMER = 4416;
    static final int GAP_EDGE = 5056, BARS = 5824, LEVER = 7488, DOOR = 8256;
    static final int ARRIVAL = 576, BEFORE_BLOCK = 1216, PLATE = 2112, BEFORE_SPIKES = 3264;
    static final int BEFORE_GAP = 3904, RIDER_LEDGE = 6208, BEFORE_PLATFORM = 8384;
    static final int BEFORE_FALLING_TILE = 9920, BEFORE_DART = 10688, BEFORE_STAND = 11968, EXIT = 14400;
    /** Pickups: the medkits in the pit, the timer's shots, the idol on the wall, the level's item by the rider. */
    static final int SMALL_MEDKIT = 3136, LARGE_MEDKIT = 3392, SHOTS = 4672, IDOL = 2368, WALL_TOP = 2560;
    static final int ITEM = 6720, RIDER_FLOOR = 1280;

    /**
     * Starts level 3 from the journey map, after two levels that left the given health, the
     * timer off and no items, and closes the level's first prompt.
     */
    static void start(Game game, int health) {
        open(game, health);
        game.closeText();
    }

    /** Starts level 3 as start does, and leaves its first prompt open. */
    static void open(Game game, int health) {
        Room.toPlayMenu(game);
        TombRaiderMIDlet midlet = game.midlet;
        // With two levels completed, the map offers level 3 next.
        midlet.levelsCompleted = 2;
        midlet.levelHealth[1] = (short) health;
        midlet.levelTimerActive[1] = -1;
        // Each level keeps 32 inventory slots, so slots 32 to 63 are what level 2 left; -1 marks
        // an empty slot.
        Arrays.fill(midlet.levelInventory, 32, 64, (byte) -1);
        game.choose(0, 9);
        game.waitMap(9);
        game.fire();
        game.waitMenu(19);
    }

    /** Takes the pickup lying half a cell ahead of a place, and closes the text it may show. */
    static void take(Game game, int layer, int x, int y) {
        // The feet stand 128, half a cell, before the pickup, and down takes it.
        place(game, layer, x - 128, y, 0);
        game.down();
        GameView view = game.view;
        // Some pickups show a text and others only end in standing; either one ends the wait.
        game.waitFor("the pickup", () -> view.activeDialog != null || (view.animState & -2) == 0, 3000);
        if (view.activeDialog != null)
            game.closeText();
        game.waitStill();
    }

    /** Uses an item of the inventory at the idol's stand: fire opens the items, right chooses, fire uses. */
    static void useAtTheStand(Game game, int item) {
        GameView view = game.view;
        place(game, 0, BEFORE_STAND, HIGH, 0);
        game.fire();
        game.waitFor("the items", () -> view.dialogOpen, 3000);
        // Gives up after four steps right, and then uses whatever is selected.
        for (int i = 0; i < 4 && view.inventory[view.selectedItem] != item; i++)
            game.right();
        game.fire();
    }

    /** Sets the idol on its stand, which opens the exit, and goes up at the exit. */
    static void setTheIdolAndGoOut(Game game) {
        take(game, 0, IDOL, WALL_TOP);
        useAtTheStand(game, 6);
        game.closeText();
        place(game, 0, EXIT, HIGH, 0);
        game.up();
    }

    /** Puts the player somewhere between two ticks, standing, facing right (0) or left (1). */
    static void place(Game game, int layer, int x, int y, int facing) {
        GameView view = game.view;
        // Every field changes under the frame task's lock, so code that holds that lock never sees
        // the player half moved.
        synchronized (game.midlet.frameTask) {
            view.currentLayer = layer;
            view.playerOffsetX = x;
            view.playerOffsetY = y;
            view.animState = view.nextAnimState = facing;
            view.animFrame = 0;
            view.velocityX = view.velocityY = 0;
            view.crouching = false;
            view.cameraX = -10000;
            view.updateCamera();
        }
        // Gives the game a few ticks to act on the new place before the caller goes on.
        Game.sleep(200);
    }
}
