/** The small room every level slot holds, and the way through it. */
public class Room {
    /** Where the player starts, the item lies, the door stands and the pit begins (x, one cell is 256). */
    static final int START = 1472, ITEM = 1984, DOOR = 3392, PIT_EDGE = 1088;

    /** Walks to the door, taking the item on the way if asked, and goes through. */
    static void cross(Game game, boolean takeItem) {
        // Down over the item takes it.
        if (takeItem) {
            game.walkTo(ITEM);
            game.down();
            game.waitStill();
        }
        game.walkTo(DOOR);
        // Up at the door goes through it.
        game.up();
    }

    /** Turns to the pit and jumps in; the fall kills. */
    static void jumpIntoThePit(Game game) {
        game.walkTo(PIT_EDGE);
        game.fire();
    }

    /** Opens the main menu's play row, as finishing the tutorial does, and goes to the play menu. */
    static void toPlayMenu(Game game) {
        game.toMainMenu();
        // The main menu is built again only when leaving a submenu, so bit 8 is set while the
        // options are open.
        game.choose(3, 12);
        game.midlet.userOptions |= 8;
        game.choose(3, 6);
        game.choose(1, 8);
    }
}
