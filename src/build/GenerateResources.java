import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the first argument: the data file r0,
 * the strings file text, the title image start1, the menu tune tune.mid and the sound effects
 * rm1 to rm13. The offsets and lengths are the ones the game's code reads (see DATA.md in the
 * shared folder). Images are plain one-colour placeholders, sounds a few notes.
 * Run by the build: java src/build/GenerateResources.java target/generated-resources
 */
public class GenerateResources {
    static byte[] r0 = new byte[104012];
    static int used;
    /** Next free byte of the areas that only tables point into. */
    static int free = 0;

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();

        // Images read at fixed offsets: offset, length, width, height, colour.
        image(24291, 952, 160, 80, 0xffffff);    // screen 2
        // Each slot ends where the next begins (24291 + 952 = 25243), and the offsets are fixed. A
        // PNG longer than its slot makes put throw rather than move on.
        image(25243, 1781, 160, 80, 0x884422);   // screen 3
        image(27024, 3939, 160, 80, 0x224488);   // screen 4
        image(30963, 2137, 200, 50, 0xccaa44);   // logo
        image(33100, 339, 120, 16, 0x886633);    // health bar frame
        image(33439, 1287, 120, 40, 0x99bbcc);   // sky
        image(34726, 340, 24, 24, 0xffee66);     // sun
        image(56975, 801, 48, 20, 0x664422);     // wave strip
        image(57776, 2524, 240, 24, 0x886633);   // prompt bar
        image(60300, 200, 8, 8, 0xffff00);       // selector
        image(60500, 945, 24, 3, 0xffffff);      // arrow, facing right
        image(61445, 197, 24, 3, 0xffffff);      // arrow, facing left
        image(61642, 198, 12, 12, 0x886633);     // prompt box corners A-D
        image(61840, 198, 12, 12, 0x886633);
        image(62038, 197, 12, 12, 0x886633);
        image(62235, 197, 12, 12, 0x886633);
        image(62432, 271, 60, 8, 0x886633);      // image under the prompt box
        image(62703, 360, 52, 14, 0x886633);     // panel frame
        image(63063, 11595, 120, 80, 0xccaa44);  // screen 28

        // Player sprite strips: every body entry shares one strip, every leg entry another.
        int[] body = table(png(96, 48, 0x3355aa));
        int[] legs = table(png(96, 12, 0xeebb99));
        // All 13 body entries point at one PNG stored once: 13 pairs of 4-byte ints fill the
        // 104-byte slot.
        putInts(24051, 104, repeat(body, 13));
        putInts(24155, 64, repeat(legs, 8));
        enemies();

        // Tile sheets: 4 by 4 cells of 48 pixels, one colour a sheet.
        int[] sheetColours = {0x998866, 0xaa8855, 0x442211, 0xddbb44, 0x888888, 0x555555, 0x996644, 0x333333};
        // Eight sheets, each an offset and a length. Tile 17 (STONE) is sheet 1, cell 1, and tile
        // 32 (DOOR) is sheet 2, cell 0.
        int[] sheets = new int[16];
        for (int i = 0; i < 8; i++) {
            int[] at = table(png(192, 192, sheetColours[i]));
            sheets[2 * i] = at[0];
            sheets[2 * i + 1] = at[1];
        }
        putInts(74658, 64, sheets);
        put(74722, 186, animations());

        // Pickup images by type.
        int[] pickupColours = {0xff4444, 0xff0000, 0x44ff44, 0x00aa00, 0xffcc00, 0xffff88, 0xddaa22, 0xeeeeee,
                0x884400, 0x4488ff, 0xaa44ff, 0xcccccc, 0xffaa00, 0xff8844, 0xaaaa66, 0xffdd00};
        int[] pickups = new int[32];
        for (int i = 0; i < 16; i++) {
            int[] at = table(png(16, 16, pickupColours[i]));
            pickups[2 * i] = at[0];
            pickups[2 * i + 1] = at[1];
        }
        putInts(75292, 128, pickups);

        // Default keys of the actions up, down, left, right, fire, action, back, as indices into
        // "0123456789#*".
        put(75568, 7, new byte[]{2, 8, 4, 6, 5, 0, 11});
        put(75575, 90, levelMap());
        menus();
        put(74908, 256, shorts(tileFlags()));
        // One byte a level, each the text index 100.
        put(75552, 16, filled(16, FIRST_LEVEL_TEXT));
        put(75679, 58, conditionRules());
        objects();
        levels();

        // Sound effects 0 to 12; the table only tells which exist, the game plays /rm1 to /rm13.
        int[][] effects = {
                {40, 36}, {36, 31, 28}, {84}, {88, 91}, {45, 43}, {72, 79}, {76, 81, 84},
                {72, 76, 79, 84}, {60, 56, 52, 48}, {67, 60}, {64, 69}, {79}, {55, 48}};
        int[] effectTable = new int[26];
        for (int i = 0; i < 13; i++) {
            byte[] midi = midi(effects[i], 48);
            // Each effect is written both as its own file and into r0 through the table.
            write(dir, "rm" + (i + 1), midi);
            int[] at = table(midi);
            effectTable[2 * i] = at[0];
            effectTable[2 * i + 1] = at[1];
        }
        putInts(75968, 104, effectTable);
        // 16 notes of 192 ticks, two beats each.
        write(dir, "tune.mid", midi(new int[]{57, 60, 64, 62, 60, 57, 55, 57, 60, 64, 67, 64, 62, 60, 59, 57}, 192));

        write(dir, "start1", png(200, 60, 0x886633));
        write(dir, "text", text());
        // r0 is cut to the highest slot end, so the file is at least 95832 bytes long.
        byte[] data = new byte[used];
        System.arraycopy(r0, 0, data, 0, used);
        write(dir, "r0", data);
    }

    /**
     * Six bytes an animation pair: body strip id, leg strip id (-1 for none), first frame, last
     * frame, width and height in pixels. The index is animState / 2.
     */
    static byte[] animations() {
        int[][] rows = {
                {0, 0, 0, 0, 24, 48},   // 0 stand
                {0, 0, 0, 1, 24, 40},   // 2 look down
                {0, 0, 0, 1, 24, 40},   // 4 crouch down
                {0, 0, 0, 1, 24, 40},   // 6 stand up
                {0, 0, 0, 0, 24, 32},   // 8 crouched
                {0, 0, 0, 7, 24, 48},   // 10 walk
                {0, 0, 0, 7, 24, 32},   // 12 crawl
                {0, 0, 0, 9, 28, 48},   // 14 run
                {0, 0, 0, 9, 28, 32},   // 16 crawl fast
                {0, 0, 0, 3, 24, 48},   // 18 jump to a ledge
                {0, 0, 0, 0, 24, 48},   // 20 hang
                {0, 0, 0, 3, 24, 48},   // 22 pull up
                {0, 0, 0, 3, 24, 48},   // 24 lower from an edge
                {0, 0, 0, 3, 24, 48},   // 26 drop from a ledge
                {0, 0, 0, 2, 28, 48},   // 28 push
                {0, 0, 0, 2, 28, 48},   // 30 pull
                {0, 0, 0, 0, 24, 48},   // 32 hold a block
                {0, 0, 0, 0, 24, 48},   // 34 hold a block
                {0, 0, 0, 1, 24, 44},   // 36 ready to jump
                {0, 0, 0, 4, 28, 44},   // 38 jump forward
                {0, 0, 0, 0, 24, 48},   // 40 fall
                {0, 0, 0, 3, 24, 48},   // 42 ladder up
                {0, 0, 0, 3, 24, 48},   // 44 ladder down
                {0, 0, 0, 0, 24, 48},   // 46 on a ladder
                {0, 0, 0, 0, 32, 16},   // 48 lie
                {0, 0, 0, 2, 24, 36},   // 50 pick up
                {0, 0, 0, 3, 32, 24},   // 52 die
                {0, 0, 0, 2, 24, 48},   // 54 use
                {0, 0, 0, 0, 24, 48},   // 56 drop
                {0, 0, 0, 3, 24, 48},   // 58 jump up
                {0, 0, 0, 3, 24, 48},   // 60 hand over hand
        };
        // 31 rows of 6 bytes fill the 186-byte slot.
        byte[] out = new byte[186];
        for (int i = 0; i < rows.length; i++)
            for (int j = 0; j < 6; j++)
                out[6 * i + j] = (byte) rows[i][j];
        return out;
    }

    /**
     * Six bytes a level: x and y on the map (0-255), then the signed x and y directions in which
     * the path enters the level's box and those in which it leaves. The levels zigzag down the
     * map; a path leaves a box by the side that faces the next level and enters by the other.
     */
    static byte[] levelMap() {
        int[] columns = {40, 128, 216, 128};
        byte[] out = new byte[90];
        for (int level = 0; level < 15; level++) {
            out[6 * level] = (byte) columns[level % 4];
            // Level 14 lands at y = 8 + 14 * 17 = 246, still within 0 to 255.
            out[6 * level + 1] = (byte) (8 + level * 17);
            if (level < 14) {
                // Only x directions are set. Both y directions, level 0's entry and level 14's
                // exit stay 0. From level 0 to 1, 128 - 40 is positive, so level 0 leaves with +1
                // and level 1 enters with -1.
                int direction = Integer.signum(columns[(level + 1) % 4] - columns[level % 4]);
                out[6 * level + 4] = (byte) direction;
                // This is byte 2 of the next level, its entering x direction.
                out[6 * level + 8] = (byte) -direction;
            }
        }
        return out;
    }

    // Tiles: the sheet is tile >> 4, the cell in it tile & 15. Tile 9 is the decoration the
    // game scatters over empty cells, 23 to 27 the variants it gives some cells of tile 17.
    static final int DECORATION = 9, STONE = 17, DOOR = 32, LADDER = 48, BLOCK = 64, BARS = 80, CRUMBLE = 96;

    /**
     * The flags of the 128 tiles: 1 solid, 2 a layer of its own (a block), 4 and 8 a ladder to
     * climb facing left or right, 16 and 32 bars to hold facing right or left, 64 door.
     */
    static short[] tileFlags() {
        short[] flags = new short[128];
        // Tiles 16 to 31, the whole of sheet 1, are solid. This covers STONE and its variants 23
        // to 27.
        for (int tile = 16; tile < 32; tile++)
            flags[tile] = 1;
        flags[DOOR] = 64;
        flags[LADDER] = 4 | 8;
        flags[BLOCK] = 1 | 2;
        flags[BARS] = 16 | 32;
        flags[CRUMBLE] = 1 | 2;
        return flags;
    }

    /**
     * Rules that reduce a condition's symbols to one: 1 and 0 are true and false, & and, | or,
     * ! not, ( and ) group. Each rule is its length, the symbols it matches and the one it
     * leaves; not binds first, then and, then or.
     */
    static byte[] conditionRules() {
        String[] rules = {"!1", "!0", "1&1", "1&0", "0&1", "0&0", "1|1", "1|0", "0|1", "0|0", "(1)", "(0)"};
        // These are the results of the first ten rules in order: !1 gives 0, !0 gives 1, 1&1 gives
        // 1, and so on.
        String results = "0110001110";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < rules.length; i++) {
            out.write(rules[i].length());
            out.writeBytes(rules[i].getBytes());
            // The two grouping rules leave their inner symbol. The table comes to 2 * 4 + 10 * 5 =
            // 58 bytes, the size of its slot.
            out.write(i < 10 ? results.charAt(i) : rules[i].charAt(1));
        }
        return out.toByteArray();
    }

    /**
     * Enemy types, seven bytes each: hit points, damage, speed, cooldown, then the frames of the
     * walk, attack and dying rows. Type 0 rides and shoots from afar, type 1 strikes close by.
     * Their strips are three a type, one a row, then three riders.
     */
    static void enemies() throws IOException {
        int[][] types = {{3, 96, 32, 20, 4, 2, 3}, {2, 128, 48, 10, 4, 2, 3}};
        byte[] defs = new byte[14];
        int[] strips = new int[18];
        for (int type = 0; type < 2; type++) {
            for (int i = 0; i < 7; i++)
                defs[7 * type + i] = (byte) types[type][i];
            for (int row = 0; row < 3; row++) {
                int frames = types[type][4 + row];
                // Strip width is frame width times frames. Type 0 walks in 4 frames, so that strip
                // is 160 by 32.
                int[] at = type == 0 ? table(png(40 * frames, 32, 0x665544)) : table(png(32 * frames, 20, 0x44aa44));
                strips[2 * (3 * type + row)] = at[0];
                strips[2 * (3 * type + row) + 1] = at[1];
            }
        }
        for (int rider = 6; rider < 9; rider++) {
            int[] at = table(png(16, 24, 0x993333 + 0x2200 * rider));
            strips[2 * rider] = at[0];
            strips[2 * rider + 1] = at[1];
        }
        put(75665, 14, defs);
        putInts(24219, 72, strips);
    }

    /**
     * The 11 object types: image offset, length and flags. 1 lever, 3 switch to shoot, 8
     * pressure plate, 16 receptacle, 4 dart, 2048 trap a switch sets off, 64 enemy shot (type 7),
     * 640 trap that rises and sinks; 256 draws the whole image, 32 one of four frames, the next
     * type's image while the object is on.
     */
    static void objects() throws IOException {
        int[][] types = {
                {1, 16, 32, 0xcc8800},         // 0 lever: four quarters, one for each side and state
                {3, 16, 16, 0xffcc00},         // 1 switch to shoot
                {8, 24, 4, 0x444444},          // 2 pressure plate
                {16 | 256, 24, 24, 0x8844cc},  // 3 receptacle
                {4, 16, 8, 0xdddddd},          // 4 dart
                {2048 | 32, 96, 48, 0xff6600}, // 5 trap a switch sets off: four frames
                {0, 96, 48, 0xffaa00},         // 6 the same trap while on
                {64, 8, 8, 0xff0000},          // 7 enemy shot
                {128 | 512, 40, 32, 0xaaaaaa}, // 8 spikes that rise and sink
                {256, 16, 16, 0x66aa66},       // 9 plant
                {256, 16, 16, 0x6666aa},       // 10 stone
        };
        int[] defs = new int[33];
        for (int i = 0; i < 11; i++) {
            int[] at = table(png(types[i][1], types[i][2], types[i][3]));
            defs[3 * i] = at[0];
            defs[3 * i + 1] = at[1];
            defs[3 * i + 2] = types[i][0];
        }
        // Flags go in as full ints because 2048 does not fit a byte. 11 types of 3 ints fill the
        // 132 bytes.
        putInts(75420, 132, defs);
    }

    static final int FIRST_LEVEL_TEXT = 100;

    /**
     * The small room of the tutorial, the time trial and journey levels 1, 2 and 15: a floor, a
     * step to climb, a pit and the exit door. A journey level needs its own item from the room.
     */
    static final String[] ROOM = {
            "################",
            "#..............#",
            "#..............#",
            "#..............#",
            "#............D.#",
            "#.........######",
            "#...############",
            "#...############",
            "#...############",
            "#...############",
            "#...############",
            "################",
    };

    /**
     * The course of journey levels 3 to 14, one of each element of play. The lower corridor:
     * a half step, a wall to jump to and climb, a drop into a pit with medkits and a ladder out,
     * the timer and its shots, a gap to jump, bars to cross hand over hand, a lever and the door
     * it opens to the upper corridor. The upper corridor: a block to push onto a pressure plate
     * that sets off flames, spikes that rise and sink until a switch is shot, the two enemies on
     * their ledges (the rider's a step higher, so it sees only who climbs up), a moving platform, a tile that falls, a dart, the stand for the idol and the
     * exit. # stone, = stone with its top half open, H ladder, - bars, W and D doors, B block,
     * C falling tile.
     */
    static final String[] COURSE = {
            "############################################################",
            "############################################################",
            "#..........................................................#",
            "#..........................................................#",
            "#..........................................................#",
            "#....B..................########........................D..#",
            "################.################....##C####################",
            "############################################################",
            "#................................###########################",
            "#................................###########################",
            "#.......###............-----.....###########################",
            "#...=...###.....................W###########################",
            "###########....H####.##....#################################",
            "###########....H############################################",
            "############################################################",
            "############################################################",
    };

    static void levels() throws IOException {
        int[] room = grid(ROOM), course = grid(COURSE);
        int[] grids = new int[96];
        int[] scripts = new int[32];
        for (int level = 0; level < 16; level++) {
            boolean isCourse = level >= 3 && level <= 14;
            // Each level takes six ints: the offset and length of its pixel, mask and palette
            // grids. All course levels point at the same packed grids and differ only in their
            // scripts.
            System.arraycopy(isCourse ? course : room, 0, grids, 6 * level, 6);
            int[] at = table(isCourse ? courseScript(level) : roomScript(level));
            scripts[2 * level] = at[0];
            scripts[2 * level + 1] = at[1];
        }
        // 16 levels of 6 ints are 384 bytes, filling 95448 to 95832.
        putInts(95448, 384, grids);
        putInts(75164, 128, scripts);
    }

    /** Packs a map's pixel, mask and palette grids and returns their offsets and lengths. */
    static int[] grid(String[] map) {
        int columns = map[0].length(), rows = map.length;
        byte[] pixels = new byte[columns * rows], masks = new byte[columns * rows], palettes = new byte[columns * rows];
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                int cell = row * columns + column;
                char c = map[row].charAt(column);
                int kind = "#=H-WDBC".indexOf(c);
                // Cells whose character is not in the string stay -1 (empty).
                pixels[cell] = (byte) (kind < 0 ? -1 : new int[]{STONE, STONE, LADDER, BARS, DOOR, DOOR, BLOCK, CRUMBLE}[kind]);
                // Every mask is -1. The 960 mask cells of COURSE pack to 128, 255 three times,
                // then 128, 191: 8 bytes.
                masks[cell] = -1;
                // palette bits mark open quarters, stored less one: 3 (top half open) is 2
                palettes[cell] = (byte) (c == '=' ? 2 : -1);
            }
        }
        int[] grid = new int[6];
        int[][] parts = {table(pack(pixels)), table(pack(masks)), table(pack(palettes))};
        for (int i = 0; i < 3; i++) {
            grid[2 * i] = parts[i][0];
            grid[2 * i + 1] = parts[i][1];
        }
        return grid;
    }

    /** The item a journey level needs, from the types that go into the inventory (5 to 15). */
    static int item(int level) {
        // The result is always in 5 to 15. Level 1 gives 5, level 11 gives 15, and level 12 wraps
        // back to 5. Level 13 gives 6, the idol's own type.
        return level == 0 ? 5 : 5 + (level - 1) % 11;
    }

    static byte[] roomScript(int level) {
        Script setup = new Script();
        // Only levels 0 and 1 reset items and health. Levels 2 and 15 keep what the player
        // carries.
        if (level <= 1)
            setup.bytes(13, 12, 100);                      // a fresh start: no items, full health
        // Only level 0 needs no item. It still places item(0) = 5 below.
        setup.bytes(19, level == 0 ? -1 : item(level));    // the item the level needs
        setup.bytes(5, 0, ROOM[0].length(), ROOM.length).shorts(0, 0).bytes(-1);
        // Positions are in 1/256 of a cell, and y is the top edge of the floor row. cell(5) + 192
        // is three quarters into column 5.
        setup.bytes(11, 0).shorts(cell(5) + 192, cell(6)).bytes(1);
        setup.bytes(16, 0, item(level), 0).shorts(cell(8) + 64, cell(6));
        // the exit: layer, cell, no target layer, and the condition "true"
        Script triggers = new Script().bytes(0, 13, 4, -1, 0, 0, 1, 4);
        return levelScript(1, 0, new int[]{0, 1, 0, 0, 0}, setup, triggers, new Script(), new Script()).out.toByteArray();
    }

    // Course places: the floors of the two corridors, and the layers of the platform and of
    // the block and falling tile, which become layers of their own in map order.
    static final int LOW = cell(12), HIGH = cell(6), PLATFORM = 1, FALLING_TILE = 3;
    // Objects by index, and the pickup slot the falling tile marks.
    static final int LEVER = 0, PLATE = 1, FLAMES = 2, SWITCH = 3, SPIKES = 4, DART = 5, STAND = 6, MARK = 6;
    /**
     * Pickup types follow the text order from 65: type 6 is text 71, "Idol".
     */
    static final int IDOL = 6;

    static byte[] courseScript(int level) {
        Script setup = new Script();
        setup.bytes(19, item(level));
        setup.bytes(5, 0, COURSE[0].length(), COURSE.length).shorts(0, 0).bytes(-1);
        // The platform grid is 2 by 1: two cells each of pixels, masks and palettes.
        setup.bytes(5, PLATFORM, 2, 1, STONE, STONE, -1, -1, -1, -1).shorts(cell(33), HIGH).bytes(-1);
        // a path that loops between two points, 40 ticks each way
        setup.bytes(26, PLATFORM, 15, 1).shorts(cell(33), HIGH).bytes(40).shorts(cell(35), HIGH).bytes(40)
                .shorts(cell(33), HIGH).bytes(1);
        setup.bytes(11, 0).shorts(cell(1) + 192, LOW).bytes(1);
        int[][] pickups = {
                {0, cell(12) + 64, cell(14)},           // small medkit, in the pit
                {1, cell(13) + 64, cell(14)},           // large medkit
                {3, cell(17) + 64, LOW},                // timer
                {2, cell(18) + 64, LOW},                // its shots
                {IDOL, cell(9) + 64, cell(10)},         // on the wall to climb
                {item(level), cell(26) + 64, HIGH - 256}, // the item the exit needs, on the rider's ledge
        };
        for (int i = 0; i < pickups.length; i++)
            setup.bytes(16, i, pickups[i][0], 0).shorts(pickups[i][1], pickups[i][2]);
        // index, type, x, y, phase or side, switch
        int[][] objects = {
                {LEVER, 0, cell(29) + 128, LOW, 1, 0},
                {PLATE, 2, cell(8) + 64, HIGH, 0, 1},
                {FLAMES, 5, cell(8) + 64, HIGH, 0, -1},
                {SWITCH, 1, cell(15) + 128, HIGH - 128, 1, 2},
                {SPIKES, 8, cell(13) + 128, HIGH, 12, -1},
                {STAND, 3, cell(47) + 64, HIGH, 0, 3},
        };
        for (int[] o : objects)
            setup.bytes(17, o[0], o[1], 0).shorts(o[2], o[3]).bytes(o[4], o[5]);
        setup.bytes(29, 0, 1, 0).shorts(cell(20) + 128, HIGH).bytes(-1);   // strikes close by
        // The rider is one row above the upper floor, HIGH - 256.
        setup.bytes(29, 1, 0, 0).shorts(cell(28) + 128, HIGH - 256).bytes(-1); // rides and shoots
        setup.bytes(25, 0).shorts(20);                                      // the spikes' clock

        // doors: layer, cell, target layer and cell (-1: the exit), condition
        Script triggers = new Script();
        // The door W sits at column 32, row 11 of COURSE, and leads to column 2, row 5.
        triggers.bytes(0, 32, 11, 0, 2, 5, 2, 2, 0);        // to the upper corridor once the lever is on
        // The exit door D sits at column 56, row 5.
        triggers.bytes(0, 56, 5, -1, 0, 0, 2, 2, 3);        // the exit, once the idol is on its stand

        // events: condition, then 48 (once) or 0 (every time), then the commands' entry
        Script events = new Script();
        Script commands = new Script();
        java.util.List<Integer> entries = new java.util.ArrayList<>();
        // Operator symbols in event conditions carry bit 7: '&' | 128 = 166 and '!' | 128 = 161.
        int and = '&' | 128, not = '!' | 128;
        // The bytes 1, 192 and 12, 0 are the big-endian halves of cell(1) + 192 = 448 and LOW =
        // 3072, the start point set in the setup.
        event(events, commands, entries, 48, new int[]{0, 0, 1, 192, LOW >> 8, LOW & 255},
                new int[]{24, 0});
        event(events, commands, entries, 48, new int[]{2, 0},
                concat(new int[]{27}, bytesOf(cell(32) + 128), bytesOf(cell(11)), new int[]{20, 24, 1}));
        event(events, commands, entries, 0, new int[]{2, 1}, new int[]{28, FLAMES, 1});
        event(events, commands, entries, 48, new int[]{2, 2}, new int[]{28, SPIKES, 0});
        event(events, commands, entries, 0, new int[]{3, 0, and, not, 2, 2}, new int[]{28, SPIKES, 1, 25, 1, 0, 20});
        event(events, commands, entries, 0, new int[]{3, 1, and, not, 2, 2}, new int[]{28, SPIKES, 0, 25, 0, 0, 20});
        event(events, commands, entries, 48, new int[]{0, FALLING_TILE, 0, 64, 0, 0}, new int[]{30, FALLING_TILE, MARK});
        event(events, commands, entries, 48, new int[]{0, 0, (cell(42) + 64) >> 8, 64, HIGH >> 8, 0},
                concat(new int[]{17, DART, 4, 0}, bytesOf(cell(46) + 128), bytesOf(HIGH - 128), new int[]{-1, -1}));
        event(events, commands, entries, 48, new int[]{6, STAND, IDOL}, new int[]{15, IDOL, 12, 25, 28, STAND, 1, 22, 2});
        event(events, commands, entries, 48, new int[]{7, 4}, new int[]{24, 3});

        // enemies, pickups (one more for the falling tile's mark), switches, objects, timers
        int[] counts = {2, pickups.length + 1, 4, 7, 2};
        Script script = levelScript(2, entries.size(), counts, setup, triggers, events, commands);
        // The entry points go after the commands as big-endian shorts. Their count was written as
        // a single header byte, so there can be at most 255.
        for (int entry : entries)
            script.shorts(entry);
        return script.out.toByteArray();
    }

    /** Adds an event and its commands, which end with opcode 4. */
    static void event(Script events, Script commands, java.util.List<Integer> entries, int once, int[] condition, int[] run) {
        // entries.size() is read before the add below, so it is this event's index into the entry
        // list.
        events.bytes(condition.length).bytes(condition).bytes(once, entries.size());
        // The entry is the commands' offset at the point this event's run begins.
        entries.add(commands.size());
        commands.bytes(run).bytes(4);
    }

    static int[] bytesOf(int value) {
        // The high byte comes first, the same order Script.shorts uses.
        return new int[]{value >> 8 & 255, value & 255};
    }

    static int[] concat(int[]... parts) {
        java.util.List<Integer> all = new java.util.ArrayList<>();
        for (int[] part : parts)
            for (int value : part)
                all.add(value);
        int[] out = new int[all.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = all.get(i);
        return out;
    }

    /**
     * A level script: a 13-byte header (layers, entry points, the offsets of the triggers,
     * events and commands after it, then enemies, pickups, switches, objects and timers), the
     * setup commands, the door triggers, the events and the commands events run. The entry
     * points of the commands follow, as the caller adds them.
     */
    static Script levelScript(int layers, int entries, int[] counts, Script setup, Script triggers, Script events, Script commands) {
        Script script = new Script();
        int eventsAt = setup.size() + triggers.size();
        // The header is 2 bytes, three shorts and the five counts, 13 bytes in all, so counts must
        // hold exactly five values. Section offsets are counted from the end of the header: setup
        // at 0, triggers at setup.size(), events at eventsAt, commands after the events.
        script.bytes(layers, entries).shorts(setup.size(), eventsAt, eventsAt + events.size()).bytes(counts);
        return script.add(setup).add(triggers).add(events).add(commands);
    }

    static int cell(int n) {
        // One cell is 256 units: cell(12) = 3072.
        return n << 8;
    }

    /**
     * Run-length packing of a grid: a value v from -1 to 126 alone is the byte v + 1, a run of
     * 2 to 256 of them the byte v + 129 and the count less one.
     */
    static byte[] pack(byte[] cells) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < cells.length; ) {
            int run = 1;
            while (i + run < cells.length && run < 256 && cells[i + run] == cells[i])
                run++;
            if (run == 1) {
                // Bytes are signed, so -1 becomes 0 and 126 becomes 127. A cell of 127 would give
                // 128 and read as a run byte.
                out.write(cells[i] + 1);
            } else {
                // For example, 192 cells of -1 become 128, 191. A run stops at 256 so that run - 1
                // fits one byte.
                out.write(cells[i] + 129);
                out.write(run - 1);
            }
            i += run;
        }
        return out.toByteArray();
    }

    /** Bytes of a level script being written. */
    static class Script {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Script bytes(int... values) {
            for (int value : values)
                out.write(value);
            return this;
        }

        Script shorts(int... values) {
            for (int value : values) {
                // Only the low 8 bits are kept, so -1 is written as 0xFF 0xFF.
                out.write(value >> 8);
                out.write(value);
            }
            return this;
        }

        Script add(Script other) {
            out.writeBytes(other.out.toByteArray());
            return this;
        }

        int size() {
            return out.size();
        }
    }

    /**
     * Menu rows, three bytes each: text index (-1: the screen fills the row itself), target
     * screen (-1: the screen's own code handles the choice) and type (4 text, 5 choice, 6 locked
     * choice).
     */
    static void menus() {
        // Menus are listed out of offset order. Their slots run without gaps from 75737 to 75968,
        // where the effect table starts.
        menu(75737, 6, new int[][]{{1, 7, 5}, {2, 8, 6}, {3, 23, 5}, {4, 12, 5}, {5, 21, 5}, {6, 22, 5}});
        menu(75755, 3, new int[][]{{7, -1, 4}, {8, -1, 5}, {12, 6, 5}});
        menu(75848, 4, new int[][]{{27, 9, 5}, {28, 10, 5}, {29, 11, 5}, {12, 6, 5}});
        menu(75866, 4, new int[][]{{30, -1, 4}, {-1, -1, 4}, {8, -1, 5}, {12, 8, 5}});
        menu(75956, 4, new int[][]{{24, 13, 5}, {25, 14, 5}, {26, 15, 5}, {12, 6, 5}});
        menu(75764, 4, new int[][]{{-1, -1, 5}, {-1, -1, 5}, {-1, -1, 5}, {12, 12, 5}});
        menu(75818, 10, new int[][]{{-1, -1, 5}, {-1, -1, 5}, {-1, -1, 5}, {-1, -1, 5}, {-1, -1, 5},
                {-1, -1, 5}, {-1, -1, 5}, {20, -1, 4}, {21, -1, 5}, {12, 12, 5}});
        menu(75776, 5, new int[][]{{-1, -1, 4}, {-1, -1, 4}, {-1, -1, 4}, {58, -1, 4}, {12, 12, 5}});
        menu(75791, 3, new int[][]{{81, -1, 4}, {59, -1, 4}, {12, 21, 5}});
        menu(75800, 3, new int[][]{{82, -1, 4}, {60, -1, 4}, {12, 21, 5}});
        menu(75809, 3, new int[][]{{83, -1, 4}, {62, -1, 4}, {12, 21, 5}});
        menu(75860, 2, new int[][]{{32, -1, 5}, {33, 6, 5}});
        menu(75935, 4, new int[][]{{81, 16, 5}, {82, 17, 5}, {83, 18, 5}, {12, 6, 5}});
        menu(75947, 3, new int[][]{{34, -1, 4}, {35, 31, 5}, {36, 6, 5}});
        menu(75890, 4, new int[][]{{39, -1, 4}, {-1, -1, 4}, {41, 11, 5}, {12, 8, 5}});
        menu(75878, 4, new int[][]{{40, -1, 4}, {-1, -1, 4}, {41, 11, 5}, {12, 8, 5}});
        menu(75902, 3, new int[][]{{43, -1, 4}, {44, -1, 5}, {45, -1, 5}});
        menu(75911, 3, new int[][]{{46, -1, 4}, {47, -1, 5}, {48, -1, 5}});
        menu(75926, 3, new int[][]{{-1, -1, 4}, {-1, -1, 4}, {64, 6, 5}});
        menu(75920, 2, new int[][]{{48, -1, 5}, {63, 8, 5}});
    }

    static void menu(int offset, int count, int[][] rows) {
        // A wrong row count would write past or short of the fixed slot, so it stops the build.
        if (rows.length != count) throw new IllegalStateException("menu at " + offset);
        byte[] out = new byte[3 * count];
        for (int i = 0; i < count; i++)
            for (int j = 0; j < 3; j++)
                out[3 * i + j] = (byte) rows[i][j];
        put(offset, out.length, out);
    }

    /** The 154 strings, in index order. %N is a value the code fills in, %K<n> the key of action n. */
    static byte[] text() throws IOException {
        String[] texts = {
                /* 0 */ "Loading",
                /* 1 */ "Tutorial", "Play", "Items", "Options", "Help", "Exit",
                /* 7 */ "Learn to walk, climb, jump and use items before the journey.",
                /* 8 */ "Start",
                /* 9 */ "Sound effects: %N", "Music: %N", "Vibration: %N",
                /* 12 */ "Back",
                /* 13 */ "Up: %N", "Down: %N", "Left: %N", "Right: %N", "Fire: %N", "Action: %N", "Back: %N",
                /* 20 */ "Choose an action with fire, then press its new key. A key that another action has is swapped. The keys are saved when you leave.",
                /* 21 */ "Reset keys",
                /* 22 */ "on", "off",
                /* 24 */ "Sound", "Keys", "About",
                /* 27 */ "Journey", "Replay", "Time trial",
                /* 30 */ "Reach the exit of the practice level as fast as you can. Best time:",
                /* 31 */ "",
                /* 32 */ "Resume", "Leave level",
                /* 34 */ "Really exit?", "Yes", "No",
                /* 37 */ "That does not fit here.",
                /* 38 */ "Left and right choose an item, %K4 uses it, %K6 cancels.",
                /* 39 */ "New best time!", "No new best time.", "Try again",
                /* 42 */ "No best time yet.",
                /* 43 */ "You finished this level before. Playing it again drops the progress made after it.",
                /* 44 */ "Back to map", "Play it",
                /* 46 */ "You have not found the item this level needs.",
                /* 47 */ "Go back", "Retry",
                /* 49 */ "This way is shut.",
                /* 50 */ "You have nothing to use.",
                /* 51 */ "", "", "",
                /* 54 */ "Left and right browse, fire returns.",
                /* 55 */ "Name: %N", "Vendor: %N", "Version: %N",
                /* 58 */ "A small adventure.",
                /* 59 */ "%K2 and %K3 walk, %K0 climbs or jumps up, %K1 lowers you or picks things up.",
                /* 60 */ "%K5 crouches and stands. Crouched, %K4 shoots. Standing, %K4 jumps, pulls levers and grabs blocks.",
                /* 61 */ "%K4 starts a level, %K6 goes back.",
                /* 62 */ "%K0 at a door goes through it. Use found items with %K4 where they are needed.",
                /* 63 */ "Leave", "Continue",
                /* 65 */ "Small medkit", "Large medkit", "Timer shots", "Timer", "Stone", "Key", "Idol",
                "Scroll", "Mask", "Ring", "Amulet", "Dagger", "Coin", "Lamp", "Horn", "Crown",
                /* 81 */ "Moving", "Actions", "Doors and items",
                /* 84 */ "You reached the end of the journey. Well done!",
                /* 85 */ "Gate", "Courtyard", "Well", "Stairs", "Hall", "Bridge", "Cellar", "Tower",
                "Garden", "Vault", "Crypt", "Temple", "Shrine", "Chamber", "Summit",
                /* 100 */ "Find the idol and bring it to its stand in the upper hall. Then the way out opens.",
                /* 101 */ "Far ahead, a door has opened.",
                /* 102 */ "The idol is back on its stand. A low sound runs through the walls, and at the end "
                + "of the hall the last door opens. Long ago the people of this place kept the idol here. "
                + "They built the ledges, the ladders and the bars you crossed, and they set the traps to "
                + "keep thieves away. When the idol was taken, the doors closed one by one and the halls "
                + "fell quiet. Now the idol is home again. Take what you found and go on, for the journey "
                + "is not over. More halls wait on the way to the summit, and each keeps a door of its "
                + "own. Walk with care. Watch the floor for tiles that shake, listen for darts, and do "
                + "not stand on a plate without a block on it. Lie down when something flies at you. "
                + "Shoot the switches you cannot reach. Keep your medkits for the long falls, and keep "
                + "the timer for the riders, whose shots fly far. The summit is still far away.",
                /* 103 */ "An idol. Its stand is in the upper hall.",
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Indices past the listed strings are written empty: a zero length and no bytes. writeUTF
        // puts a 2-byte length before each string, so "Loading" is 0, 7, then seven bytes.
        for (int i = 0; i < 154; i++)
            out.writeUTF(i < texts.length ? texts[i] : "");
        return bytes.toByteArray();
    }

    /** A one-colour PNG. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void image(int offset, int length, int width, int height, int rgb) throws IOException {
        put(offset, length, png(width, height, rgb));
    }

    /**
     * A format 0 MIDI file playing the notes one after another on a piano, each lasting the given
     * number of ticks (96 ticks a beat).
     */
    static byte[] midi(int[] notes, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            // The note starts at delta 0 on channel 0 with velocity 100. No program change is
            // sent, so the instrument stays the default one.
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 100});
            // The delta time is always written as two 7-bit bytes, so ticks must stay below 16384.
            // 48 gives 0x80 0x30 and 192 gives 0x81 0x40.
            track.write(ticks >> 7 | 0x80);
            track.write(ticks & 0x7f);
            track.write(new byte[]{(byte) 0x80, (byte) note, 0});
        }
        // This is the end-of-track meta event that closes the track chunk.
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 96 ticks a beat.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /** Places data in the areas no fixed read uses and returns its offset and length. */
    static int[] table(byte[] data) {
        // The fixed reads fill 24051 to 35066, 56975 to 76072 and 95448 to 95832 with no gaps
        // between slots. A blob that would cross into one of these areas starts after it instead,
        // so a table entry never overwrites a fixed slot. Each check runs once and in order, so a
        // jump past the first area can still be caught by the second.
        if (free + data.length > 24051 && free < 35066) free = 35066;
        if (free + data.length > 56975 && free < 76072) free = 76072;
        if (free + data.length > 95448 && free < 95832) free = 95832;
        int offset = free;
        put(offset, data.length, data);
        free += data.length;
        return new int[]{offset, data.length};
    }

    static int[] repeat(int[] pair, int count) {
        int[] out = new int[2 * count];
        for (int i = 0; i < count; i++) {
            out[2 * i] = pair[0];
            out[2 * i + 1] = pair[1];
        }
        return out;
    }

    static byte[] shorts(short[] values) {
        byte[] out = new byte[2 * values.length];
        for (int i = 0; i < values.length; i++) {
            out[2 * i] = (byte) (values[i] >> 8);
            out[2 * i + 1] = (byte) values[i];
        }
        return out;
    }

    static byte[] filled(int length, int value) {
        byte[] out = new byte[length];
        java.util.Arrays.fill(out, (byte) value);
        return out;
    }

    static void putInts(int offset, int length, int[] values) {
        byte[] out = new byte[4 * values.length];
        for (int i = 0; i < values.length; i++)
            for (int j = 0; j < 4; j++)
                out[4 * i + j] = (byte) (values[i] >> (24 - 8 * j));
        put(offset, length, out);
    }

    static void put(int offset, int length, byte[] data) {
        // Only the slot size is checked. A put over bytes already placed overwrites them without
        // error.
        if (data.length > length || offset + length > r0.length)
            throw new IllegalStateException(data.length + " bytes do not fit " + length + " at " + offset);
        System.arraycopy(data, 0, r0, offset, data.length);
        // used counts the whole slot, even when the data is shorter. The unused rest stays zero.
        used = Math.max(used, offset + length);
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
