/*
 * Runs the game screen. loadStage loads sprites, tile sheets and definition tables from fixed
 * resource offsets through the midlet. loadLevel builds layers and entity tables by running a
 * level's byte script, updateGame advances one tick and drawWorld paints it. World positions are
 * fixed point, 256 units to a 48-pixel tile, and player and entity positions are offsets from a
 * layer's origin, so moving layers carry what stands on them. All script reading shares scriptPos
 * and scriptData; after loading, scriptData is the level's command block, which runTriggers enters
 * through dataOffsets. Both loadStage stages have to run before loadLevel, since level parsing
 * reads tables from each.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas holding all level, player and entity state in public fields. Entity tables
 * are flat int arrays with a fixed stride per entry, and -1 in an entry's first int marks a free
 * slot.
 */
public class GameView extends Canvas {
    /**
     * Shared through randomInt. runScriptCommand reseeds it with levelIndex before decorating a
     * grid, so scattered tiles come out the same on each load of a level. Screen shake, sparkles,
     * enemy turning and enemy firing also draw from it.
     */
    public static Random random;
    public TombRaiderMIDlet midlet;
    /**
     * drawPlayer halves an animTable id plus the facing bit to pick an entry here, and draws this
     * set aligned to the bottom of the player box.
     */
    public SpriteImage[] playerBodySprites;
    /**
     * Chosen the same way as the body set, but drawn from the top of the player box.
     */
    public SpriteImage[] playerLegSprites;
    /**
     * Each sheet is a 4 by 4 grid of 48-pixel cells. A tile value picks the sheet with its high
     * nibble, the column with bits 0-1 and the row with bits 2-3, so 0x25 draws sheet 2, column 1,
     * row 1.
     */
    public Image[] tileImages;
    /**
     * Indexed by pickup type in the world and by item kind in the inventory menu.
     */
    public Image[] pickupImages;
    public Image[] objectImages;
    /**
     * Enemy sheets sit at animation row + 3 * type; entries 6 to 8 are extra sprites drawn on type
     * 0 enemies.
     */
    public SpriteImage[] objectSprites;
    public Image skyImage, sunImage;
    public Image[] arrowImages;
    public Image selectorImage;
    public Image healthBarImage;
    public Image waveImage;
    /**
     * One bit per pickup type, set on collection: type t sets bit t & 7 of byte t >> 3, so the two
     * bytes cover 16 types.
     */
    public byte[] collectedFlags;
    public Image cornerImageA, cornerImageB, cornerImageC, cornerImageD;
    public Image promptImage;
    public Image promptTailImage;
    /**
     * While non-null, updateGame spends each tick only on advancing or closing this box, and
     * drawMenu sizes the item menu from it.
     */
    public TextWidget activeDialog;
    /**
     * Built on first use by drawMenu and kept until set to null, which forces a rebuild with
     * current text.
     */
    public TextWidget footerDialog;
    public TextWidget headerDialog;
    /**
     * Entries below layerCount come from script command 5, in the slot its flag byte names. Any
     * entries after them are one-cell layers cut from the level's packed grid for tiles with flag
     * 2, so those tiles can move or collapse on their own.
     */
    public SpriteData[] layers;
    /**
     * Six bytes per state pair (animState >> 1): body sprite id, second sprite id, first frame,
     * last frame, box width and box height in pixels. A sprite id of -1 draws nothing.
     */
    public byte[] animTable;
    /**
     * Behaviour bits per tile value, filtered by tileAt's flagMask. Bit 1 is tested as ground and
     * walls, bit 2 marks tiles split into their own layers and pushed, bit 64 marks cells where up
     * searches triggerScript, and bit 128 draws the mask tile behind and blocks decoration. Bits 8
     * >> facing and 16 << facing are tested per facing direction.
     */
    public short[] tileFlags;
    /**
     * First text index of each level's text; dialog commands add their argument byte to it.
     */
    public byte[] levelTextBase;
    /**
     * Offset and length pair per level, read by loadLevel.
     */
    public int[] scriptOffsets;
    /**
     * Three ints per object type: image offset, image length (0 for none) and the behaviour flags
     * that drawing and updating test.
     */
    public int[] objectDefs;
    /**
     * Seven bytes per enemy type: starting hit points, damage, speed (quartered per tick),
     * cooldown, then the frame counts of animation rows 0, 1 and 2.
     */
    public byte[] enemyDefs;
    /**
     * Each entry is a length n, n pattern symbols and one replacement symbol, so entries are n + 2
     * bytes apart.
     */
    public byte[] conditionRules;
    /**
     * Set on entering states 4 or 48 and cleared by 6 or 2. While set, standing, walking and
     * landing pick the crouched variants, and most climbs and jumps are refused.
     */
    public boolean crouching;
    public boolean showArrowIcon;
    /**
     * Bit 0 is facing, and 1 mirrors probe offsets to the left. animState & -2 is the state kind.
     * nextAnimState collects the decision made at a cycle's decision frame.
     */
    public int animState, nextAnimState, animFrame;
    /**
     * Feet position relative to the origin of layers[currentLayer]. After a snap, x is 64 past a
     * multiple of 128 and y is a multiple of 128.
     */
    public int playerOffsetX, playerOffsetY;
    public int currentLayer;
    /**
     * Player hit box in world units, rebuilt at the end of each updateGame: 126 wide and 253 tall
     * above the feet, shifted in some states. Projectiles, hazards and collapse damage are
     * measured against it.
     */
    public int viewLeft, viewTop, viewRight, viewBottom;
    /**
     * Extra 128-unit steps taken per cycle in the stepping states 10-16; it is reset to 0 in every
     * other state.
     */
    public int climbStep;
    /**
     * Height change found while stepping. A rise is applied on the next tick, a drop only at the
     * cycle's decision frame.
     */
    public int pendingOffsetY;
    /**
     * Snap correction taken from tileAt's hitX and hitY. It is spread evenly over the ticks of the
     * current cycle and zeroed at the decision frame.
     */
    public int velocityX, velocityY;
    /**
     * Layer being pushed. It is set when a push grip starts, and states 28 and 30 wait on its
     * path.
     */
    public int activeLayerIndex;
    /**
     * Ranges up to 1024 for full health. Script command 12 keeps it at 1 or more, but damage
     * elsewhere can take it to 0 or below, which leads to state 52 at the next decision.
     */
    public int health;
    /**
     * Counted once per decision while falling. Landing with more than 3 costs health, and a fall
     * entered with less than 4 uses state 56 instead of 40.
     */
    public int fallDistance;
    /**
     * Holds -1 or 0. It is cleared every fourth tick and set again while an interactive object is
     * in reach, which draws the selector above the player.
     */
    public int interactTarget;
    /**
     * Holds -1 when off. Pickup 3 switches it on with timerValue 6; each shot then spends one,
     * enemy hits take 2 points instead of 1, and it switches off when the count reaches 0.
     */
    public int timerActive;
    public int timerValue;
    /**
     * Inventory slot shown in the middle menu frame and tested by condition 6.
     */
    public int selectedItem;
    /**
     * Number of the object the item menu was opened at, matched by test 6 in conditions and
     * events.
     */
    public int itemUseObject;
    /**
     * Latched inputs, ORed in each tick and cleared after every decision or whenever no key is
     * held.
     */
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean upPressed;
    public boolean downPressed;
    public boolean firePressed;
    public boolean actionPressed;
    /**
     * Set when a tick sees no key held, and cleared after each decision. A step decision in states
     * 10 or 12 with it set starts at climbStep 1.
     */
    public boolean idleFlag;
    /**
     * Holds 32 slots of item kinds, with -1 for empty. Pickups of type 4 and above go into the
     * first empty slot.
     */
    public byte[] inventory;
    /**
     * Warp entries: layer, cell x, cell y, target layer (-1 ends the level), target x, target y,
     * then a condition led by its length byte, so each entry takes 7 + length bytes.
     */
    public byte[] triggerScript;
    /**
     * Event entries: condition length n, n condition bytes, a mark byte and an index into
     * dataOffsets, n + 3 bytes in all. The mark is '0' before a one-time event fires, '1' after,
     * and anything else for a repeating event.
     */
    public byte[] eventScript;
    /**
     * Becomes scriptData once loading ends, so dataOffsets index into it. Each command run stops
     * at a byte 4.
     */
    public byte[] levelScript;
    public short[] dataOffsets;
    /**
     * Four ints per pickup: type (-1 for none), layer, and x and y relative to that layer.
     */
    public int[] pickups;
    /**
     * Eight ints per object: type, layer, x, y, direction or phase, switch index (-1 for none),
     * state 0 or 1, and vertical step per tick. The last slots, one per enemy, hold that enemy's
     * projectile.
     */
    public int[] objects;
    /**
     * Nine ints per enemy: type, layer, local x, local y, direction ±1, hit points, cooldown,
     * animation (row << 4 | frame, where row 2 means dying) and packed patrol bounds.
     */
    public int[] enemies;
    /**
     * Two conditions per object, at 2 * number + state. The one for the current state must be null
     * or true before the object toggles.
     */
    public byte[][] objectScripts;
    /**
     * Written when objects toggle and read by condition test 2.
     */
    public byte[] switchStates;
    /**
     * Holds -1 when idle. Each tick counts it down, firing event 3 at 0 and going idle on the next
     * tick, so test 3 holds for one tick only.
     */
    public short[] timers;
    public boolean tutorial;
    public boolean replay;
    /**
     * While set, updateGame routes input to the item menu and drawWorld draws the menu instead of
     * the text box.
     */
    public boolean dialogOpen;
    /**
     * Limits the hint shown for an unmatched doorway to once per level.
     */
    public boolean helpShown;
    public int levelIndex;
    public int requiredItem;
    /**
     * While nonzero, updateGame only counts it up. It is set to 1 together with a fade when the
     * level ends or the player dies.
     */
    public int warpTimer;
    /**
     * A positive value counts a fade-out down. Reaching 0 with no warp moves the player to
     * warpLayer, warpX, warpY and sets -20, which counts back up as a fade-in. Play is frozen
     * while it is nonzero.
     */
    public int fadeTimer;
    public int warpLayer;
    public int warpX, warpY;
    /**
     * World position of the view's top-left. The value -10000 makes updateCamera snap instead of
     * easing.
     */
    public int cameraX, cameraY;
    /**
     * Counted only on level 0 outside the tutorial, and shown through formatTime.
     */
    public int elapsedTicks;
    public char[] timeText;
    /**
     * Set by script command 27. While scrollTimer is not -1, updateGame holds the camera on the
     * target and skips play.
     */
    public int scrollTargetX, scrollTargetY;
    public int scrollTimer;
    /**
     * Number of grid layers the script defines; layers past it are split cells.
     */
    public int layerCount;
    public int scriptPos;
    /**
     * Whole level record while loadLevel parses it, and the command block afterwards.
     */
    public byte[] scriptData;
    /**
     * Feet in world units (offset plus layer origin), refreshed at decision points and read by the
     * probe helpers.
     */
    public int playerWorldX, playerWorldY;
    /**
     * Result of the last tileAt hit: the correction that moves the probe onto the cell, and the
     * layer it was found in.
     */
    public int hitX, hitY, hitLayer;
    /**
     * Key indices 0-18: digits 0-9, 10 pound, 11 star, and 12 to 16 up, down, left, right, fire.
     * setKeyState writes these flags and processKeys folds them into midlet.keyStates.
     */
    public boolean[] keyReleasedFlags;
    public boolean[] keyPressedFlags;

    /**
     * Allocates the fixed arrays: two flag bytes for 16 pickup types, 32 inventory slots, 8 time
     * characters and 19 key indices. Sprites and level data come later from loadStage and
     * loadLevel.
     */
    public GameView(TombRaiderMIDlet midlet) {
        collectedFlags = new byte[2];
        inventory = new byte[32];
        timeText = new char[8];
        setFullScreenMode(true);
        this.midlet = midlet;
        keyReleasedFlags = new boolean[19];
        keyPressedFlags = new boolean[19];
    }

    /**
     * Stage 1 loads the player sprites, animTable, pickup images and tile sheets 0-3. Stage 2
     * loads enemy and object sprites, the remaining sheets, the definition tables and the HUD
     * images. Any other stage value loads every tile sheet and nothing else. drawWorld draws
     * images from both stages.
     */
    public final void loadStage(int stage) {
        if (stage == 1) {
            // Pairs of resource offset and length; half the array length is the sprite count.
            int[] data = midlet.readInts(24051, 104);
            playerBodySprites = new SpriteImage[data.length >> 1];
            for (int index = 0; index < data.length >> 1; index++)
                playerBodySprites[index] = new SpriteImage(midlet, data[index << 1], data[(index << 1) + 1]);
            int[] legData = midlet.readInts(24155, 64);
            playerLegSprites = new SpriteImage[legData.length >> 1];
            for (int index = 0; index < legData.length >> 1; index++)
                playerLegSprites[index] = new SpriteImage(midlet, legData[index << 1], legData[(index << 1) + 1]);
        }
        if (stage == 2) {
            int[] data = midlet.readInts(24219, 72);
            objectSprites = new SpriteImage[data.length >> 1];
            // Entries with length 0 leave a null sprite.
            for (int index = 0; index < data.length >> 1; index++)
                if (data[(index << 1) + 1] != 0)
                    objectSprites[index] = new SpriteImage(midlet, data[index << 1], data[(index << 1) + 1]);
        }
        int[] tileData = midlet.readInts(74658, 64);
        // Kept across calls, so stage 1 and stage 2 fill different parts of one array.
        if (tileImages == null) tileImages = new Image[tileData.length >> 1];
        for (int index = 0; index < tileData.length >> 1; index++) {
            // Progress runs from 59 toward 75, once per entry whether or not the sheet loads.
            midlet.showLoading(59 + 16 * index / (tileData.length >> 1));
            if ((stage == 1 && index >= 4) || (stage == 2 && index < 4) || tileData[(index << 1) + 1] == 0)
                continue;
            tileImages[index] = midlet.loadImage(tileData[index << 1], tileData[(index << 1) + 1]);
        }
        if (stage == 1) animTable = midlet.readBytes(74722, 186);
        if (stage == 2) enemyDefs = midlet.readBytes(75665, 14);
        if (stage == 2) {
            tileFlags = midlet.readShorts(74908, 256);
            levelTextBase = midlet.readBytes(75552, 16);
            scriptOffsets = midlet.readInts(75164, 128);
            objectDefs = midlet.readInts(75420, 132);
            conditionRules = midlet.readBytes(75679, 58);
        }
        if (stage == 1) {
            int[] pickupData = midlet.readInts(75292, 128);
            pickupImages = new Image[16];
            for (int index = 0; index < 16; index++) {
                // An entry with the same offset as the previous one reuses that Image object
                // instead of loading it again.
                if (index == 0 || pickupData[index << 1] != pickupData[(index - 1) << 1])
                    pickupImages[index] = midlet.loadImage(pickupData[index << 1], pickupData[(index << 1) + 1]);
                else pickupImages[index] = pickupImages[index - 1];
            }
        }
        if (stage == 2) {
            objectImages = new Image[11];
            // Types with zero image length stay null and are skipped when drawn.
            for (int index = 0; index < 11; index++)
                if (objectDefs[3 * index + 1] != 0)
                    objectImages[index] = midlet.loadImage(objectDefs[3 * index], objectDefs[3 * index + 1]);
        }
        if (stage == 2) {
            skyImage = midlet.loadImage(33439, 1287);
            sunImage = midlet.loadImage(34726, 340);
            healthBarImage = midlet.loadImage(33100, 339);
            waveImage = midlet.loadImage(56975, 801);
            arrowImages = new Image[2];
            arrowImages[0] = midlet.loadImage(60500, 945);
            arrowImages[1] = midlet.loadImage(61445, 197);
            selectorImage = midlet.loadImage(60300, 200);
            promptImage = midlet.loadImage(57776, 2524);
            cornerImageA = midlet.loadImage(61642, 198);
            cornerImageB = midlet.loadImage(61840, 198);
            cornerImageC = midlet.loadImage(62038, 197);
            cornerImageD = midlet.loadImage(62235, 197);
            promptTailImage = midlet.loadImage(62432, 271);
        }
    }

    /**
     * Executes one command at scriptPos, consuming its arguments through the read helpers so
     * scriptPos ends just past it. loadLevel uses it for setup commands and runTriggers for event
     * commands. Opcodes without a case, including 4, which callers treat as the end marker,
     * consume only the opcode byte.
     */
    public final void runScriptCommand() {
        switch (readUnsignedByte()) {
            // Command 5 defines a grid layer. It reads a flag byte (0 for the level's packed grid,
            // otherwise the slot of an inline grid), columns, rows, tile, mask and palette grids,
            // origin x and y, and an optional clip rectangle.
            case 5: {
                int flag = readUnsignedByte();
                int columns = readUnsignedByte();
                int rows = readUnsignedByte();
                byte[] pixels;
                byte[] masks;
                byte[] palettes;
                if (flag != 0) {
                    // Inline grids are stored raw, one signed byte per cell: tiles, then masks,
                    // then palettes.
                    pixels = new byte[columns * rows];
                    masks = new byte[columns * rows];
                    palettes = new byte[columns * rows];
                    for (int index = 0; index < columns * rows; index++)
                        pixels[index] = (byte) readByte();
                    for (int index = 0; index < columns * rows; index++)
                        masks[index] = (byte) readByte();
                    for (int index = 0; index < columns * rows; index++)
                        palettes[index] = (byte) readByte();
                } else {
                    int offset = 0;
                    // Six ints per level: offset and length of the packed tile, mask and palette
                    // grids.
                    int[] defs = midlet.readInts(95448, 384);
                    pixels = new byte[columns * rows];
                    byte[] packedPixels = midlet.readBytes(defs[6 * levelIndex], defs[6 * levelIndex + 1]);
                    int src = 0;
                    int dst = 0;
                    // run-length data: a byte above 127 repeats (byte + 127) for the next count + 1 cells
                    while (src < packedPixels.length) {
                        if ((packedPixels[src++] & 0xFF) > 127) {
                            // Worked example: bytes 0x83 0x04 fill five cells with 2 (131 as a
                            // signed byte is -125, plus 127). A literal 0x05 stores 4, and a
                            // literal 0 stores -1, the empty value.
                            byte fill = (byte) (packedPixels[src - 1] + 127);
                            for (int run = (packedPixels[src++] & 0xFF) + 1; run-- != 0; pixels[dst++] = fill) ;
                        } else pixels[dst++] = (byte) (packedPixels[src - 1] - 1);
                    }
                    masks = new byte[columns * rows];
                    // The masks use the same run-length scheme, with one decoding pass per grid.
                    byte[] packedMasks = midlet.readBytes(defs[6 * levelIndex + 2], defs[6 * levelIndex + 3]);
                    offset = 0;
                    dst = 0;
                    while (offset < packedMasks.length) {
                        if ((packedMasks[offset++] & 0xFF) > 127) {
                            byte fill = (byte) (packedMasks[offset - 1] + 127);
                            for (int run = (packedMasks[offset++] & 0xFF) + 1; run-- != 0; masks[dst++] = fill) ;
                        } else masks[dst++] = (byte) (packedMasks[offset - 1] - 1);
                    }
                    palettes = new byte[columns * rows];
                    byte[] packedPalettes = midlet.readBytes(defs[6 * levelIndex + 4], defs[6 * levelIndex + 5]);
                    offset = 0;
                    dst = 0;
                    while (offset < packedPalettes.length) {
                        if ((packedPalettes[offset++] & 0xFF) > 127) {
                            byte fill = (byte) (packedPalettes[offset - 1] + 127);
                            for (int run = (packedPalettes[offset++] & 0xFF) + 1; run-- != 0; palettes[dst++] = fill) ;
                        } else palettes[dst++] = (byte) (packedPalettes[offset - 1] - 1);
                    }
                    // Only the packed grid allocates layers, so a level's packed grid must come
                    // before any inline command 5 that writes into this array.
                    if (layers == null) {
                        int layerTotal = layerCount;
                        // Each cell whose tile has flag 2 adds one layer after the layerCount grid
                        // layers.
                        for (int index = 0; index < pixels.length; index++)
                            if (pixels[index] != -1 && (tileFlags[pixels[index]] & 2) != 0) layerTotal++;
                        layers = new SpriteData[layerTotal];
                        if (layerTotal != layerCount) {
                            int layerIndex = layerCount;
                            byte[] blank = {-1};
                            for (int index = 0; index < pixels.length; index++) {
                                if (pixels[index] != -1 && (tileFlags[pixels[index]] & 2) != 0) {
                                    byte[] singlePixel = {pixels[index]};
                                    // The one-cell layer sits at the cell's position (column and
                                    // row times 256) with an empty mask and palette. The cell is
                                    // then cleared in the main grid so the tile exists only once.
                                    layers[layerIndex++] = new SpriteData(index % columns << 8, index / columns << 8, 1, 1, singlePixel, blank, blank);
                                    pixels[index] = -1;
                                }
                            }
                        }
                    }
                }
                // Because of the reseed, decoration is repeatable per level. randomInt(16) is
                // drawn only for empty cells, so the sequence also depends on the grid contents.
                random.setSeed(levelIndex);
                for (int index = 0; index < columns * rows; index++) {
                    // One time in eight, a tile 17 cell becomes a random tile from 23 to 27.
                    if (pixels[index] == 17 && randomInt(8) == 0) pixels[index] = (byte) (23 + randomInt(5));
                    // One time in sixteen, an empty cell of the packed grid gets tile 9, unless
                    // its mask tile has flag 128.
                    if (pixels[index] != -1 || randomInt(16) != 0 || flag != 0 || masks[index] != -1 && (tileFlags[masks[index]] & 128) != 0) continue;
                    pixels[index] = 9;
                }
                layers[flag] = new SpriteData(readSignedShort(), readSignedShort(), columns, rows, pixels, masks, palettes);
                // A 0xFF byte where the clip would start means no clip. Otherwise the byte is
                // pushed back and four shorts are read. drawWorld ignores a clip whose left equals
                // its right.
                if (readByte() != -1) {
                    scriptPos--;
                    layers[flag].clipLeft = readSignedShort();
                    layers[flag].clipTop = readSignedShort();
                    layers[flag].clipRight = readSignedShort();
                    layers[flag].clipBottom = readSignedShort();
                }
                break;
            }
            // Command 11 places the player by layer, x, y and a facing byte. A facing byte of 1
            // gives animState 0, and 0 or -1 gives 1, the mirrored facing. The frame and step
            // count restart.
            case 11:
                currentLayer = readUnsignedByte();
                playerOffsetX = readSignedShort();
                playerOffsetY = readSignedShort();
                animState = 1 - (readByte() + 1 >> 1);
                animFrame = 0;
                climbStep = 0;
                // The sentinel makes the next updateCamera snap to the new position.
                cameraX = -10000;
                break;
            // Command 12 changes health by a signed percentage of 1024: 25 adds 25 << 10 / 100 =
            // 256, and -50 removes 512. The result is clamped to 1..1024, so a script never kills
            // the player.
            case 12:
                health += (readByte() << 10) / 100;
                if (health < 1) {
                    health = 1;
                    break;
                }
                if (health <= 1024) break;
                health = 1024;
                break;
            // Command 13 empties all 32 inventory slots and switches the shot counter off.
            case 13:
                timerActive = -1;
                timerValue = 0;
                for (int index = 0; index < 32; index++)
                    inventory[index] = -1;
                break;
            // Command 15 removes only the first slot holding the item; setting index to 32 ends
            // the loop.
            case 15: {
                byte item = (byte) readUnsignedByte();
                for (int index = 0; index < 32; index++)
                    if (inventory[index] == item) {
                        inventory[index] = -1;
                        index = 32;
                    }
                break;
            }
            // Command 16 fills one pickup slot with type, layer, x and y.
            case 16: {
                int index = readUnsignedByte();
                pickups[index * 4] = readByte();
                pickups[index * 4 + 1] = readUnsignedByte();
                pickups[index * 4 + 2] = readSignedShort();
                pickups[index * 4 + 3] = readSignedShort();
                break;
            }
            // Command 17 fills one object slot with type, layer, x, y, direction or phase, and
            // switch index. State and vertical step keep their old values.
            case 17: {
                int index = readUnsignedByte();
                objects[index * 8] = readByte();
                objects[index * 8 + 1] = readUnsignedByte();
                objects[index * 8 + 2] = readSignedShort();
                objects[index * 8 + 3] = readSignedShort();
                objects[index * 8 + 4] = readByte();
                objects[index * 8 + 5] = readByte();
                break;
            }
            // Command 18 stores an object's two conditions, each with its length in byte 0 so
            // evaluateCondition can read it at offset 0. The first applies while the state is 0,
            // the second while it is 1.
            case 18: {
                int index = readUnsignedByte();
                int length = readUnsignedByte();
                objectScripts[index << 1] = new byte[length + 1];
                objectScripts[index << 1][0] = (byte) length;
                for (int i = 0; i < length; i++)
                    objectScripts[index << 1][i + 1] = (byte) readUnsignedByte();
                int length2 = readUnsignedByte();
                objectScripts[(index << 1) + 1] = new byte[length2 + 1];
                objectScripts[(index << 1) + 1][0] = (byte) length2;
                for (int i = 0; i < length2; i++)
                    objectScripts[(index << 1) + 1][i + 1] = (byte) readUnsignedByte();
                break;
            }
            case 19:
                requiredItem = readByte();
                break;
            // Command 22 opens a text box with text base + byte, mode 3 and width 176. Command 24
            // does the same with mode 2 and width 208.
            case 22:
                activeDialog = new TextWidget(midlet);
                activeDialog.setTextRange((levelTextBase[levelIndex] & 0xFF) + readUnsignedByte(), 3, 176);
                midlet.consumeKey();
                break;
            // Command 23 drops every latched input, so a press made before the script does not act
            // afterwards.
            case 23:
                leftPressed = false;
                rightPressed = false;
                upPressed = false;
                downPressed = false;
                firePressed = false;
                actionPressed = false;
                midlet.consumeKey();
                break;
            case 24:
                activeDialog = new TextWidget(midlet);
                activeDialog.setTextRange((levelTextBase[levelIndex] & 0xFF) + readUnsignedByte(), 2, 208);
                midlet.consumeKey();
                break;
            // Command 25 starts a timer with a 16-bit tick count.
            case 25:
                timers[readUnsignedByte()] = (short) readUnsignedShort();
                break;
            // Command 26 gives a layer a new path when count is nonzero, then sets whether it
            // moves. A count of 0 keeps the old path and pathTick.
            case 26: {
                int index = readUnsignedByte();
                int count = readUnsignedByte();
                if (count != 0) {
                    layers[index].pathTick = 0;
                    layers[index].path = new byte[count];
                    for (int i = 0; i < count; i++)
                        layers[index].path[i] = (byte) readUnsignedByte();
                }
                layers[index].moving = readUnsignedByte() == 1;
                break;
            }
            // Command 27 holds the camera on a world point for the given number of ticks; play
            // stops meanwhile.
            case 27:
                scrollTargetX = readUnsignedShort();
                scrollTargetY = readUnsignedShort();
                scrollTimer = readUnsignedByte();
                break;
            case 28: {
                int index = readUnsignedByte();
                int value = readUnsignedByte();
                // Objects with flag 128 or 512 keep a phase from 0 to 12, mirrored around 6. Value
                // 1 maps it into 0-6 and value 0 into 6-12, and updateGame then moves it toward 4
                // or 12. For example, phase 4 set to 0 becomes 8 and runs on to 12, which shows
                // nothing; phase 12 set to 1 becomes 0 and runs to 4.
                if ((objectDefs[3 * objects[8 * index] + 2] & 640) != 0) {
                    int phase = objects[8 * index + 4];
                    if (phase > 6) phase = 12 - phase;
                    objects[8 * index + 4] = value == 1 ? phase : 12 - phase;
                    break;
                }
                // If the object already has this state, nothing more happens, so a repeated
                // command fires no event.
                if (objects[8 * index + 6] == value) break;
                objects[8 * index + 6] = value;
                // An object linked to a switch copies its state into switchStates and fires event
                // 2 for that switch. That event can run further commands before this one returns.
                if (objects[8 * index + 5] != -1) {
                    switchStates[objects[8 * index + 5]] = (byte) value;
                    runTriggers(2, objects[8 * index + 5]);
                    break;
                }
                // Objects with flag 32 or 2048 restart their counter at -1. updateGame counts it
                // up from 0 and, while the state is 1, clears the state at count 4.
                if ((objectDefs[3 * objects[8 * index] + 2] & 2080) == 0) break;
                objects[8 * index + 4] = -1;
                break;
            }
            // Command 29 fills one enemy slot with type, layer, x, y and direction, taking hit
            // points from the type's definition. Cooldown, animation and patrol bounds keep their
            // old values.
            case 29: {
                int index = readUnsignedByte();
                enemies[9 * index] = readByte();
                enemies[9 * index + 1] = readUnsignedByte();
                enemies[9 * index + 2] = readSignedShort();
                enemies[9 * index + 3] = readSignedShort();
                enemies[9 * index + 4] = readByte();
                enemies[9 * index + 5] = enemyDefs[7 * enemies[9 * index]];
                break;
            }
            // Command 30 starts collapsing a one-cell layer; updateGame breaks its tile apart at
            // tick 20 and finishes at 40. A pickup slot other than -1 becomes a type 4 pickup on
            // that layer, at x 0 or 256 depending on whether playerOffsetX is left of the layer's
            // originX, and y 128. At tick 20 the pickup is removed and the player takes damage by
            // distance.
            case 30: {
                int index = readUnsignedByte();
                int value = readByte();
                layers[index].fallTicks = 1;
                layers[index].pickupSlot = (byte) value;
                if (value != -1) {
                    pickups[value * 4] = 4;
                    pickups[value * 4 + 1] = index;
                    pickups[value * 4 + 2] = playerOffsetX < layers[index].originX ? 0 : 256;
                    pickups[value * 4 + 3] = 128;
                }
                break;
            }
        }
    }


    /**
     * Returns the next byte as 0-255.
     */
    public final int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    /**
     * Returns the next byte as -128..127 and advances; reading past the end of scriptData throws.
     */
    public final int readByte() {
        return scriptData[scriptPos++];
    }

    /**
     * Reads a big-endian 16-bit value, 0 to 65535.
     */
    public final int readUnsignedShort() {
        return (scriptData[scriptPos++] & 0xFF) << 8 | scriptData[scriptPos++] & 0xFF;
    }

    /**
     * Values above 49151 (0xBFFF) wrap negative, so the range is -16384..49151: 0xFF00 gives -256
     * and 0xC000 gives -16384.
     */
    public final int readSignedShort() {
        int value = readUnsignedShort();
        return value > 49151 ? value - 65536 : value;
    }

    /**
     * Builds the level chosen by levelIndex from its script record. The record holds a 13-byte
     * header, setup commands, the trigger, event and command blocks, and a table of command
     * offsets at the end. Entity tables are sized from the header with every type slot set to -1,
     * setup commands fill them, and scriptData is then switched to the command block for later
     * runTriggers calls.
     */
    public final void loadLevel() {
        scrollTimer = -1;
        interactTarget = -1;
        itemUseObject = -1;
        selectedItem = 0;
        playerWorldY = 0;
        warpTimer = 0;
        fadeTimer = 0;
        elapsedTicks = 0;
        dialogOpen = false;
        helpShown = false;
        crouching = false;
        showArrowIcon = false;
        leftPressed = false;
        rightPressed = false;
        upPressed = false;
        downPressed = false;
        firePressed = false;
        actionPressed = false;
        idleFlag = false;
        scriptData = midlet.readBytes(scriptOffsets[levelIndex << 1], scriptOffsets[(levelIndex << 1) + 1]);
        layers = null;
        scriptPos = 0;
        // Header layout: layer count, offset table size, then three signed shorts marking where
        // the trigger, event and command blocks start, counted from the end of the 13-byte header.
        // These are followed by the counts of enemies, pickups, switches, objects and timers.
        layerCount = readUnsignedByte();
        int dataCount = readByte();
        int offsetA = readSignedShort();
        int offsetB = readSignedShort();
        int offsetC = readSignedShort();
        int enemyCount = readByte();
        if (enemyCount != 0) {
            enemies = new int[enemyCount * 9];
            for (int index = 0; index < enemyCount; index++)
                enemies[index * 9] = -1;
        } else enemies = null;
        int pickupCount = readByte();
        if (pickupCount != 0) {
            pickups = new int[pickupCount * 4];
            for (int index = 0; index < pickupCount; index++)
                pickups[index * 4] = -1;
        } else pickups = null;
        int switchCount = readByte();
        if (switchCount != 0) switchStates = new byte[switchCount];
        else switchStates = null;
        int objectCount = readByte();
        // Adds one object slot per enemy at the end of the table, for that enemy's projectile.
        if (enemies != null) objectCount += enemies.length / 9;
        if (objectCount != 0) {
            objects = new int[objectCount * 8];
            for (int index = 0; index < objectCount; index++)
                objects[index * 8] = -1;
            objectScripts = new byte[objectCount << 1][];
        } else objects = null;
        int timerCount = readByte();
        if (timerCount != 0) {
            timers = new short[timerCount];
            for (int index = 0; index < timerCount; index++)
                timers[index] = -1;
        } else timers = null;
        // Setup commands run from byte 13 up to the start of the trigger block.
        while (scriptPos < offsetA + 13)
            runScriptCommand();
        triggerScript = new byte[offsetB - offsetA];
        System.arraycopy(scriptData, offsetA + 13, triggerScript, 0, triggerScript.length);
        eventScript = new byte[offsetC - offsetB];
        System.arraycopy(scriptData, offsetB + 13, eventScript, 0, eventScript.length);
        // The command block runs from offsetC + 13 up to the trailing 2-byte offset table. For
        // example, a 500-byte record with offsetC 300 and 4 offsets copies 500 - 300 - 13 - 8 =
        // 179 bytes starting at 313.
        levelScript = new byte[scriptData.length - offsetC - 13 - (dataCount << 1)];
        System.arraycopy(scriptData, scriptData.length - levelScript.length - (dataCount << 1), levelScript, 0, levelScript.length);
        if (dataCount != 0) {
            // The offsets are read from the record's tail before scriptData is replaced, and they
            // index into the command block.
            scriptPos = scriptData.length - (dataCount << 1);
            dataOffsets = new short[dataCount];
            for (int index = 0; index < dataCount; index++)
                dataOffsets[index] = (short) readUnsignedShort();
        }
        scriptData = levelScript;
        updateCamera();
        // Event 0 runs once for the starting cell, so position tests can fire without the player
        // moving.
        runTriggers(0, -1);
    }

    /**
     * Keeps the player 640 units (120 pixels, half the screen width) right of the camera and 768
     * units (144 pixels) below the world area's top. y is clamped between 0 and layer 0's height
     * minus 1285 units, about the 240-pixel world area. After the sentinel it snaps; otherwise
     * each call closes half the gap, so 1000 becomes 500, 250, 125.
     */
    public final void updateCamera() {
        int targetX = playerOffsetX + layers[currentLayer].originX - 640;
        int targetY = playerOffsetY + layers[currentLayer].originY - 768;
        int maxY = (layers[0].spriteHeight << 8) - 1285;
        if (targetY > maxY) targetY = maxY;
        if (targetY < 0) targetY = 0;
        if (cameraX == -10000) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            cameraX = targetX + cameraX >> 1;
            cameraY = targetY + cameraY >> 1;
        }
    }

    /**
     * Paints one frame in order: background and parallax sky, layer cells with pickups before the
     * last layer, enemies, objects, player, wave strips, health bar, counters, run time, dialogs
     * and fade. Units become pixels by * 48 >> 8, and the world area spans screen y 40 to 280.
     * Shake and sparkles draw from random, which shifts the sequence updateGame sees.
     */
    public final void drawWorld(Graphics graphics) {
        int cameraY = this.cameraY;
        // screenBase holds the camera's position within a tile; layerBase below subtracts the
        // whole-tile part separately.
        int screenBaseX = -((cameraX & 255) * 48 >> 8);
        int screenBaseY = -((cameraY & 255) * 48 >> 8) + 40;
        int shake = 0;
        int index;
        for (int layer = 0; layer < layers.length; layer++) {
            if (layers[layer].fallTicks == 0) continue;
            // Collapsing layers add shake. One without a pickup adds 1 during its first 29 ticks,
            // and one with a pickup adds 4 from tick 20 on. The view then moves by a random amount
            // in -shake..shake.
            shake += layers[layer].pickupSlot == -1 ? layers[layer].fallTicks < 30 ? 1 : 0 : layers[layer].fallTicks >= 20 ? 4 : 0;
        }
        if (shake != 0 && warpTimer == 0) {
            screenBaseX += randomInt((shake << 1) + 1) - shake;
            screenBaseY += randomInt((shake << 1) + 1) - shake;
            // Floors the y shake at the value that keeps the bottom of layer 0's grid at or below
            // screen y 280.
            int minY = 280 - layers[0].spriteHeight * 48 + ((cameraY & -256) * 48 >> 8);
            if (screenBaseY < minY) screenBaseY = minY;
            midlet.vibrateFlag = 0;
        }
        // Two flat colour bands fill the upper and lower halves of the world area first.
        graphics.setColor(7842491);
        graphics.fillRect(0, 40, 240, 120);
        graphics.setColor(15645525);
        graphics.fillRect(0, 160, 240, 120);
        int skyX;
        // The sky scrolls at half the world speed (-cameraX * 48 >> 9). The first two loops bring
        // its start into -width..0 so that the third tiles it across 240 pixels.
        for (skyX = (-cameraX * 48) >> 9; skyX < -skyImage.getWidth(); skyX += skyImage.getWidth()) ;
        for (; skyX > 0; skyX -= skyImage.getWidth()) ;
        for (; skyX < 240; skyX += skyImage.getWidth()) {
            graphics.setColor(0);
            graphics.drawImage(skyImage, skyX, 320 - skyImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        // The sun's centre depends only on levelIndex: ((levelIndex + 40)^2 + levelIndex) & 127
        // scales to 60..179 pixels. Level 0 gives 1600 & 127 = 64, so the centre is at 120.
        graphics.drawImage(sunImage, 60 + (120 * ((levelIndex + 40) * (levelIndex + 40) + levelIndex & 127) >> 7) - (sunImage.getWidth() >> 1), 88 - (sunImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        int layerBaseX = screenBaseX - ((cameraX & -256) * 48 >> 8);
        int layerBaseY = screenBaseY - ((cameraY & -256) * 48 >> 8);
        for (int layer = 0; layer < layers.length; layer++) {
            int clipRight;
            int clipTop;
            int clipLeft;
            // Pickups are drawn just before the last layer, so that layer paints over them.
            if (layer == layers.length - 1) {
                graphics.setClip(0, 0, 240, 320);
                if (pickups != null) {
                    for (int p = 0; p < pickups.length; p += 4) {
                        int pickupType = pickups[p];
                        if (pickupType == -1) continue;
                        int px = ((pickups[p + 2] + layers[pickups[p + 1]].originX) * 48 >> 8) + layerBaseX;
                        int py = ((pickups[p + 3] + layers[pickups[p + 1]].originY) * 48 >> 8) + layerBaseY;
                        // Pickups are anchored bottom-centre, and any whose anchor lies more than
                        // 48 pixels off screen is skipped.
                        if (px <= -48 || py <= -48 || px >= 288 || py >= 368) continue;
                        graphics.drawImage(pickupImages[pickupType], px - (pickupImages[pickupType].getWidth() >> 1), py - pickupImages[pickupType].getHeight(), Graphics.TOP | Graphics.LEFT);
                        // Type 4 pickups whose x is a multiple of 128 also get six random spark
                        // pixels about 26 pixels above the anchor.
                        if (pickupType != 4 || (pickups[p + 2] & 127) != 0) continue;
                        for (int sparkle = 0; sparkle < 6; sparkle++) {
                            int sparkX = px + randomInt(5) - 2;
                            int sparkY = py - 26 + randomInt(3) - 1;
                            graphics.setColor(16744448 + randomInt(127) * 513);
                            graphics.drawLine(sparkX, sparkY, sparkX, sparkY);
                        }
                    }
                }
            }
            int originX = layers[layer].originX;
            int originY = layers[layer].originY;
            // A breaking layer draws its saved tile as a 2 by 2 set of quarters flying apart
            // instead of its grid.
            int cols = layers[layer].fallingTile != -1 ? 2 : layers[layer].width;
            int rows = layers[layer].fallingTile != -1 ? 2 : layers[layer].spriteHeight;
            clipLeft = (layers[layer].clipLeft * 48 >> 8) + layerBaseX;
            clipTop = (layers[layer].clipTop * 48 >> 8) + layerBaseY;
            clipRight = (layers[layer].clipRight * 48 >> 8) + layerBaseX;
            int clipBottom = (layers[layer].clipBottom * 48 >> 8) + layerBaseY;
            // flash runs from 0 to 19 while the tile breaks (fallTicks 20 to 39).
            int flash = layers[layer].fallTicks - 20;
            int rowY = (originY * 48 >> 8) + layerBaseY;
            int row = 0;
            int pixelIdx = 0;
            while (row < rows) {
                // Each quarter follows a parabola: the top row starts rising 6 pixels per tick and
                // the bottom row 2, and flash * flash / 2 pulls them down. The spread sideways is
                // wider for the lower row.
                if (layers[layer].fallingTile != -1)
                    rowY = (originY * 48 >> 8) + layerBaseY + (flash * flash >> 1) - flash * (6 - row * 4);
                // Rows outside -8..280 are skipped whole, advancing the cell index by a full row
                // so later rows stay aligned.
                if (rowY > -8 && rowY < 280) {
                    int tileX = (originX * 48 >> 8) + layerBaseX;
                    int col = 0;
                    while (col < cols) {
                        if (layers[layer].fallingTile != -1)
                            tileX = (originX * 48 >> 8) + layerBaseX + ((col << 1) - 1) * flash * (3 + row * 3);
                        if (tileX > -48 && tileX < 240) {
                            byte pixel = layers[layer].fallingTile != -1 ? layers[layer].fallingTile : layers[layer].pixelData[pixelIdx];
                            byte mask = layers[layer].fallingTile != -1 ? -1 : layers[layer].maskData[pixelIdx];
                            // clipFlags is palette + 1, a 4-bit mask of quarters cut out of the
                            // cell: bit 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right,
                            // and 0 means the whole cell. A breaking quarter gets 15 minus its own
                            // bit, so only that quarter shows.
                            int clipFlags = layers[layer].fallingTile != -1 ? 14 - (1 << col + (row << 1)) : layers[layer].paletteData[pixelIdx];
                            clipFlags++;
                            graphics.setClip(tileX, rowY, 48, 48);
                            // The mask tile is drawn under empty cells, under tiles with flag 128
                            // and under partly cut cells.
                            if (mask != -1 && (pixel == -1 || (tileFlags[pixel] & 128) != 0 || clipFlags != 0))
                                graphics.drawImage(tileImages[mask >> 4], tileX - 48 * (mask & 3), rowY - 48 * (mask >> 2 & 3), Graphics.TOP | Graphics.LEFT);
                            if (pixel != -1) {
                                // When the left pair (bits 0 and 2) is cut, the clip moves right
                                // 24 pixels; when the top pair is cut, it moves down. Any cut pair
                                // halves that dimension. For example, palette 4 gives mask 5,
                                // which shows only the right half.
                                if (clipFlags != 0)
                                    graphics.setClip(tileX + ((clipFlags & 5) == 5 ? 24 : 0), rowY + ((clipFlags & 3) == 3 ? 24 : 0), (clipFlags & 5) != 5 && (clipFlags & 10) != 10 ? 48 : 24, (clipFlags & 3) != 3 && (clipFlags & 12) != 12 ? 48 : 24);
                                // A layer's own clip rectangle applies only when its left and
                                // right differ.
                                if (clipLeft != clipRight)
                                    graphics.clipRect(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                                // The sheet is pixel >> 4, shifted left by (pixel & 3) and up by
                                // (pixel >> 2 & 3) cells of 48 so the wanted cell lands at the
                                // clip.
                                graphics.drawImage(tileImages[pixel >> 4], tileX - 48 * (pixel & 3), rowY - 48 * (pixel >> 2 & 3), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        col++;
                        pixelIdx++;
                        tileX += 48;
                    }
                } else pixelIdx += cols;
                row++;
                rowY += 48;
            }
        }
        if (enemies != null) {
            for (int enemyOffset = 0; enemyOffset < enemies.length; enemyOffset += 9) {
                int enemyType = enemies[enemyOffset];
                if (enemyType == -1) continue;
                int enemyX = ((enemies[enemyOffset + 2] + layers[enemies[enemyOffset + 1]].originX) * 48 >> 8) + layerBaseX;
                int enemyY = ((enemies[enemyOffset + 3] + layers[enemies[enemyOffset + 1]].originY) * 48 >> 8) + layerBaseY;
                if (enemyX <= -48 || enemyY <= -48 || enemyX >= 288 || enemyY >= 368) continue;
                // The animation row (0 moving, 1 set on attacking or firing, 2 after hit points
                // run out) picks the sheet and the frame count that divides its width into frames.
                int facing = enemies[enemyOffset + 7] >> 4;
                byte scale = enemyDefs[7 * enemyType + 4 + facing];
                int frame = enemies[enemyOffset + 7] & 15;
                int index2 = facing + enemyType * 3;
                graphics.setClip(0, 0, 240, 320);
                // Direction 1 draws with transform 0, and direction -1 gives (1 - dir) >> 1 * 2 =
                // 2, mirrored.
                objectSprites[index2].drawRegion(graphics, graphics, enemyX - (objectSprites[index2].frameWidth >> 1) / scale, enemyY - objectSprites[index2].height, (frame * objectSprites[index2].frameWidth) / scale, 0, objectSprites[index2].frameWidth / scale, objectSprites[index2].height,
                        (1 - enemies[enemyOffset + 4] >> 1) * 2);
                // Type 0 enemies also carry one of sprites 6-8, chosen from the level and enemy
                // number. It bobs with the frame, or sinks 6 pixels per frame in row 2.
                if (enemyType != 0) continue;
                int bobY;
                if (facing != 2) {
                    bobY = 48 - (frame % 3 + 2) / 3 - 1;
                } else {
                    bobY = 48 - 6 * frame;
                }
                int secondSprite = 6 + (levelIndex + enemyOffset / 9) % 3;
                graphics.setClip(0, 0, 240, 320);
                objectSprites[secondSprite].drawRegion(graphics, graphics, enemyX - 10 - enemies[enemyOffset + 4] * 4, enemyY - bobY, 0, 0, objectSprites[secondSprite].frameWidth, objectSprites[secondSprite].height, (1 - enemies[enemyOffset + 4] >> 1) * 2);
            }
        }
        if (objects != null) {
            for (int objOffset = 0; objOffset < objects.length; objOffset += 8) {
                int defIndex = objects[objOffset];
                if (defIndex == -1) continue;
                int objX = ((objects[objOffset + 2] + layers[objects[objOffset + 1]].originX) * 48 >> 8) + layerBaseX;
                int objY = ((objects[objOffset + 3] + layers[objects[objOffset + 1]].originY) * 48 >> 8) + layerBaseY;
                if (objX <= -48 || objY <= -48 || objX >= 288 || objY >= 368) continue;
                int flags = objectDefs[3 * defIndex + 2];
                // Flag 8 objects draw only a short black line, and only while their state is 0.
                if ((flags & 8) != 0) {
                    if (objects[objOffset + 6] != 0) continue;
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.drawLine(objX - 12 + 1, objY - 1, objX + 12 - 1, objY - 1);
                    continue;
                }
                if (objectImages[defIndex] == null) continue;
                // Flag 256 objects draw the whole image bottom-centred.
                if ((flags & 256) != 0) {
                    graphics.setClip(objX - (objectImages[defIndex].getWidth() >> 1), objY - objectImages[defIndex].getHeight(), objectImages[defIndex].getWidth(), objectImages[defIndex].getHeight());
                    graphics.drawImage(objectImages[defIndex], objX - (objectImages[defIndex].getWidth() >> 1), objY - objectImages[defIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Flag 1 objects use a 2 by 2 frame grid: direction 1 shows the top row and -1 the
                // bottom row, the state picks the column, and for -1 the clip also moves half a
                // width left.
                if ((flags & 1) != 0) {
                    graphics.setClip(objX + (objectImages[defIndex].getWidth() >> 1) * (objects[objOffset + 4] - 1 >> 1), objY - (objectImages[defIndex].getHeight() >> 1), objectImages[defIndex].getWidth() >> 1, objectImages[defIndex].getHeight() >> 1);
                    graphics.drawImage(objectImages[defIndex], objX + (objectImages[defIndex].getWidth() >> 1) * (objects[objOffset + 4] - 1 >> 1) - (objectImages[defIndex].getWidth() >> 1) * objects[objOffset + 6], objY - (objectImages[defIndex].getHeight() >> 1) * (3 - objects[objOffset + 4] >> 1), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Flag 4 or 64 objects show one half-height frame, the top half for direction 1
                // and the bottom half for -1.
                if ((flags & 68) != 0) {
                    graphics.setClip(objX - (objectImages[defIndex].getWidth() >> 1), objY - (objectImages[defIndex].getHeight() >> 2), objectImages[defIndex].getWidth(), objectImages[defIndex].getHeight() >> 1);
                    graphics.drawImage(objectImages[defIndex], objX - (objectImages[defIndex].getWidth() >> 1), objY - (objectImages[defIndex].getHeight() >> 2) - (objectImages[defIndex].getHeight() >> 1) * (1 - objects[objOffset + 4] >> 1), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // Flag 32 objects switch to the next type's image while the state is 1, and show
                // one of four frame columns taken from the low two bits of their counter.
                if ((flags & 32) != 0) {
                    if (objects[objOffset + 6] == 1) defIndex++;
                    graphics.setClip(objX - (objectImages[defIndex].getWidth() >> 3), objY - objectImages[defIndex].getHeight(), objectImages[defIndex].getWidth() >> 2, objectImages[defIndex].getHeight());
                    graphics.drawImage(objectImages[defIndex], objX - (objectImages[defIndex].getWidth() >> 3) - (objectImages[defIndex].getWidth() >> 2) * (objects[objOffset + 4] & 3), objY - objectImages[defIndex].getHeight(), Graphics.TOP | Graphics.LEFT);
                    continue;
                }
                // The remaining flag 128 objects rise with phase: the image shows from the anchor
                // up to a height of image height * phase / 4, and nothing at phase 0.
                if ((flags & 128) == 0) continue;
                int phase = objects[objOffset + 4];
                if (phase > 6) phase = 12 - phase;
                if (phase == 0) continue;
                int h = (objectImages[defIndex].getHeight() * phase) >> 2;
                graphics.setClip(objX - (objectImages[defIndex].getWidth() >> 1), objY - h, objectImages[defIndex].getWidth(), h);
                graphics.drawImage(objectImages[defIndex], objX - (objectImages[defIndex].getWidth() >> 1), objY - h, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The box size comes from animTable. The box is bottom-centred on the feet and then
        // shifted by fixed pixel amounts in several states.
        byte playerW = animTable[(animState >> 1) * 6 + 4];
        byte playerH = animTable[(animState >> 1) * 6 + 5];
        int playerX = ((playerOffsetX + layers[currentLayer].originX) * 48 >> 8) - (playerW >> 1) + layerBaseX;
        int playerY = ((playerOffsetY + layers[currentLayer].originY) * 48 >> 8) - playerH + layerBaseY;
        if ((animState & -2) == 18 || (animState & -2) == 58) {
            // States 18 and 58 lift the sprite by 0, 26, 34 or 40 pixels for frames 0-3, so
            // animFrame must stay within 0..3 in them.
            playerY -= (new int[]{0, 26, 34, 40})[animFrame];
            if ((animState & -2) == 18) playerX += (animFrame + 1) * (1 - (animState & 1) * 2);
        } else if ((animState & -2) == 26) {
            playerY -= animFrame * animFrame;
            playerX += 2 - (animState & 1) * 4;
        } else if ((animState & -2) == 20 || (animState & -2) == 60) {
            playerY += 7;
            playerX += 8 - (animState & 1) * 16;
        } else if ((animState & -2) == 22 || (animState & -2) == 24) {
            playerY -= 12;
            playerX += 4 - (animState & 1) * 8;
        } else if ((animState & -2) == 48) {
            playerX += (1 - ((animState & 1) << 1)) * 2;
        } else if ((animState & -2) == 52) {
            playerX += (1 - ((animState & 1) << 1)) * (5 - (animFrame << 1));
        } else if ((animState & -2) == 40) {
            playerX -= (1 - ((animState & 1) << 1)) * 4;
        }
        graphics.setClip(playerX, playerY, playerW, playerH);
        drawPlayer(graphics, graphics, animState, animFrame, playerX, playerY, playerW, playerH);
        graphics.setClip(0, 0, 240, 320);
        // The selector bobs one pixel with alternate values of midlet.stateTicks.
        if (interactTarget != -1)
            graphics.drawImage(selectorImage, playerX + (playerW - selectorImage.getWidth() >> 1) - (midlet.stateTicks & 1) + (animState & 1) * 3, playerY - selectorImage.getHeight() - (midlet.stateTicks >> 1 & 1) - 2, Graphics.TOP | Graphics.LEFT);
        // A shot sets this flag and drawing clears it, so the icon appears in one frame per shot.
        if (showArrowIcon) {
            Image arrow = arrowImages[animState & 1];
            if ((animState & -2) == 48) {
                graphics.drawImage(arrow, playerX + ((animState & 1) == 1 ? -arrow.getWidth() : playerW), playerY + 8, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(arrow, playerX + ((animState & 1) == 1 ? -arrow.getWidth() : playerW), playerY + 7, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(arrow, playerX + ((animState & 1) == 1 ? -arrow.getWidth() : playerW), playerY + 9, Graphics.TOP | Graphics.LEFT);
            }
            showArrowIcon = false;
        }
        // Strips repeat every third of the image width, each clipped to half a width. Two offset
        // rows end at the world area's top, and two start at y 280.
        for (int waveX = 0; waveX < 240; waveX += waveImage.getWidth() / 3) {
            graphics.setClip(waveX, 0, waveImage.getWidth() >> 1, 320);
            graphics.drawImage(waveImage, waveX - waveImage.getWidth() / 3, 40 - (waveImage.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(waveImage, waveX - waveImage.getWidth() * 2 / 3, 40 - waveImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(waveImage, waveX, 280, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(waveImage, waveX - waveImage.getWidth() / 3, 280 + waveImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 240, 320);
        // Negative health is raised to 0 here, before the bar is sized.
        if (health < 0) health = 0;
        // The bar scales health to the frame's inner width: (w - 6) * (health + 1) - 1 >> 10. With
        // w = 70, 1024 gives 64 pixels, 512 gives 32 and 0 gives 0.
        int barWidth = (healthBarImage.getWidth() - 6) * (health + 1) - 1 >> 10;
        graphics.setColor(12255283);
        graphics.drawLine(6, 21, 5 + barWidth, 21);
        graphics.drawLine(6, 22, 5 + barWidth, 22);
        graphics.setColor(11141154);
        graphics.fillRect(6, 23, barWidth, 6);
        graphics.setColor(10027025);
        graphics.drawLine(6, 29, 5 + barWidth, 29);
        graphics.drawLine(6, 30, 5 + barWidth, 30);
        graphics.drawLine(6, 31, 5 + barWidth, 31);
        graphics.drawImage(healthBarImage, 3, 3, Graphics.TOP | Graphics.LEFT);
        // While shots are counted, the remaining count is drawn right-aligned beside pickup image
        // 3.
        if (timerActive != -1) {
            graphics.setColor(0);
            graphics.drawImage(pickupImages[3], 238, 2 + (midlet.font.getHeight() - pickupImages[3].getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(String.valueOf(timerValue), 240 - pickupImages[3].getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
        // Level 0 outside the tutorial shows the run time centred, one character every charWidth +
        // 1 pixels. Its colour changes once elapsedTicks reaches a nonzero midlet.bestTime.
        if (levelIndex == 0 && !tutorial) {
            formatTime(elapsedTicks);
            int height = midlet.font.getHeight();
            int charWidth = midlet.font.charWidth('0');
            int textX = 240 - 8 * charWidth + 7 >> 1;
            graphics.setColor(0);
            graphics.fillRect(textX - 1, 0, 8 * charWidth + 9, height + 2);
            graphics.setColor(16777215);
            graphics.drawRect(textX - 2, -1, 8 * charWidth + 10, height + 3);
            graphics.setFont(midlet.font);
            graphics.setColor((midlet.bestTime != 0 && elapsedTicks >= midlet.bestTime) ? 16711680 : 16777215);
            int charIndex = 0;
            int charX = textX + (charWidth >> 1);
            while (charIndex < 8) {
                graphics.drawChar(timeText[charIndex], charX, 1, Graphics.TOP | Graphics.HCENTER);
                charIndex++;
                charX += charWidth + 1;
            }
        }
        if (dialogOpen) drawMenu(graphics, true);
        else if (activeDialog != null) activeDialog.paint(graphics, 0, 0);
        if (fadeTimer != 0) {
            // fadeStep rises from 0 to 20 during a fade-out and falls from 20 to 0 during a
            // fade-in.
            int fadeStep = fadeTimer > 0 ? 20 - fadeTimer : -fadeTimer;
            graphics.setColor(0);
            int leftWidth;
            // Four black bars close in from the screen edges; at step 20 each stops 16 pixels
            // short of the player box.
            if ((leftWidth = ((playerX - 16) * fadeStep) / 20) > 0)
                graphics.fillRect(0, 0, leftWidth, 320);
            if ((index = ((playerY - 16) * fadeStep) / 20) > 0)
                graphics.fillRect(0, 0, 240, index);
            if ((index = ((224 - playerX - playerW) * fadeStep) / 20) > 0)
                graphics.fillRect(240 - index, 0, index, 320);
            if ((index = ((304 - playerY - playerH) * fadeStep) / 20) > 0)
                graphics.fillRect(0, 320 - index, 240, index);
        }
    }

    /**
     * Writes timeText as MM:SS.hh, counting each tick as 10 hundredths and taking the last digit
     * from (t^2 + t/2 + t/4 + t/8 + t/16) % 10. Values cap at 99:59.99. Example: t = 125 gives
     * 1250 plus 15740 % 10 = 0, shown as 00:12.50.
     */
    public final void formatTime(int time) {
        int total = time * 100 / 10 + (time * time + (time >> 1) + (time >> 2) + (time >> 3) + (time >> 4)) % 10;
        if (total >= 600000) total = 599999;
        timeText[0] = (char) (48 + total / 60000 % 10);
        timeText[1] = (char) (48 + total / 6000 % 10);
        timeText[2] = ':';
        timeText[3] = (char) (48 + total / 1000 % 6);
        timeText[4] = (char) (48 + total / 100 % 10);
        timeText[5] = '.';
        timeText[6] = (char) (48 + total / 10 % 10);
        timeText[7] = (char) (48 + total % 10);
    }

    /**
     * Draws the item menu over activeDialog, which has to be non-null. It shows three item frames
     * with the selection in the middle, side marks, the item's name and a footer line. With inPlay
     * false, rebuilding the header also drops the footer, which is then rebuilt from the selected
     * item kind as a code string.
     */
    public final void drawMenu(Graphics graphics, boolean inPlay) {
        int dialogX = 240 - activeDialog.width >> 1;
        int dialogY = 320 - activeDialog.height >> 1;
        int slotX = 56;
        int slotY = dialogY + 4 + midlet.font.getHeight();
        activeDialog.paint(graphics, 0, 0);
        int itemCount = 0;
        for (int slot = 0; slot < selectedItem; slot++)
            if (inventory[slot] != -1) itemCount++;
        // The first item shown starts at 1 minus the number of filled slots before the selection,
        // so the selection lands in frame 1. With two filled slots before it, the first gets -1
        // and is skipped, the second goes in frame 0, the selection in frame 1 and the next in
        // frame 2.
        int slot = 1 - itemCount;
        for (int j = 0; j < 32 && slot < 3; j++) {
            byte item;
            if ((item = inventory[j]) == -1) continue;
            if (slot >= 0)
                graphics.drawImage(pickupImages[item], slotX + 2 + slot * 44 + (36 - pickupImages[item].getWidth() >> 1), slotY + 6 + (36 - pickupImages[item].getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            slot++;
        }
        // Frame 1 gets a two-pixel border with its edge colours swapped.
        for (int column = 0; column < 3; column++) {
            for (int inset = 0; inset < (column == 1 ? 2 : 1); inset++) {
                graphics.setColor(column == 1 ? 16772778 : 12298854);
                graphics.drawLine(slotX + column * 44 - inset, slotY + 4 - inset, slotX + (column + 1) * 44 - 6 + inset, slotY + 4 - inset);
                graphics.drawLine(slotX + column * 44 - inset, slotY + 4 - inset, slotX + column * 44 - inset, slotY + 36 + 6 + inset);
                graphics.setColor(column == 1 ? 12298854 : 16772778);
                graphics.drawLine(slotX + column * 44 + 1 - inset, slotY + 36 + 7 + inset, slotX + (column + 1) * 44 - 5 + inset, slotY + 36 + 7 + inset);
                graphics.drawLine(slotX + (column + 1) * 44 - 5 + inset, slotY + 5 - inset, slotX + (column + 1) * 44 - 5 + inset, slotY + 36 + 7 + inset);
            }
        }
        graphics.setColor(12298854);
        graphics.drawLine(slotX - 4, slotY + 20, slotX - 7, slotY + 23);
        graphics.drawLine(slotX - 5, slotY + 22, slotX - 6, slotY + 23);
        graphics.drawLine(slotX + 131, slotY + 20, slotX + 131, slotY + 25);
        graphics.drawLine(slotX + 132, slotY + 21, slotX + 132, slotY + 22);
        graphics.drawLine(slotX + 133, slotY + 22, slotX + 133, slotY + 22);
        graphics.setColor(16772778);
        graphics.drawLine(slotX - 4, slotY + 22, slotX - 4, slotY + 27);
        graphics.drawLine(slotX - 5, slotY + 25, slotX - 5, slotY + 26);
        graphics.drawLine(slotX - 6, slotY + 25, slotX - 6, slotY + 25);
        graphics.drawLine(slotX + 131, slotY + 27, slotX + 134, slotY + 24);
        graphics.drawLine(slotX + 132, slotY + 25, slotX + 133, slotY + 24);
        if (headerDialog == null) {
            headerDialog = new TextWidget(midlet);
            // Item names start at text 65, one per item kind.
            headerDialog.setTextRange(65 + inventory[selectedItem], 0, activeDialog.width);
            headerDialog.color = 0;
            if (!inPlay) footerDialog = null;
        }
        headerDialog.paint(graphics, dialogX, dialogY + 36 + 16 + midlet.font.getHeight());
        if (footerDialog == null) {
            footerDialog = new TextWidget(midlet);
            // In play, the footer is the fixed text 38.
            if (inPlay)
                footerDialog.setTextRange(38, 0, activeDialog.width);
            else {
                int kind = inventory[selectedItem];
                String prefix;
                int value;
                // Kinds below 5 and the rest use separate formulas, and the digits are written in
                // the order hundreds, units, tens, thousands. Kind 0 gives 1 * 9 * 4528 / 100 =
                // 407, so the text is "GN" followed by 4, 7, 0, 0.
                if (kind < 5) {
                    prefix = "GN";
                    value = (kind + 1) * (kind + 9) * 4528 / 100;
                } else {
                    kind -= 5;
                    prefix = "CX";
                    value = (kind + 1) * (kind + 14) * 4632 / 100;
                }
                footerDialog.setText(prefix + value / 100 % 10 + value % 10 + value / 10 % 10 + value / 1000 % 10, 0, activeDialog.width);
            }
            footerDialog.color = 0;
        }
        footerDialog.paint(graphics, dialogX, dialogY + 4);
    }

    /**
     * Draws both sprite parts for a state and frame into the box at x, y sized w by h. Each
     * animTable id plus the facing bit is halved to pick the sheet, and its low bit selects
     * transform 2, so id 4 facing left gives 5, sheet 2, mirrored. The frame wraps over the
     * sheet's width / w columns.
     */
    public final void drawPlayer(Graphics graphics, Graphics bufferGraphics, int animState, int animFrame, int x, int y, int w, int h) {
        byte bodyId = animTable[(animState >> 1) * 6 + 0];
        if (bodyId != -1) {
            int index = bodyId + (animState & 1);
            int column = animFrame % (playerBodySprites[index >> 1].width / w);
            playerBodySprites[index >> 1].drawRegion(graphics, bufferGraphics, x, y + h - playerBodySprites[index >> 1].height, column * w, 0, w, playerBodySprites[index >> 1].height, (index & 1) * 2);
        }
        byte legId = animTable[(animState >> 1) * 6 + 1];
        if (legId != -1) {
            int index = legId + (animState & 1);
            int column = animFrame % (playerLegSprites[index >> 1].width / w);
            playerLegSprites[index >> 1].drawRegion(graphics, bufferGraphics, x, y, column * w, 0, w, playerLegSprites[index >> 1].height, (index & 1) * 2);
        }
    }

    /**
     * Returns the first tile, over layers in index order, that covers the point (worldX, worldY +
     * 64) and has any flagMask bit, or -1 if none does. Layers other than currentLayer are placed
     * layerSkip ticks ahead on their paths. On a hit, hitX moves the point to the centre of its
     * 128-unit half cell and hitY to that cell's top, both measured with the layer's current
     * origin. For example, local x 300 gives hitX 20, landing on 320.
     */
    public final int tileAt(int worldX, int worldY, int layerSkip, int flagMask) {
        byte tile = -1;
        int pointX;
        int pointY;
        int localX;
        int localY;
        int offset;
        int cell;
        int layer = 0;
        while (layer < layers.length) {
            pointX = worldX;
            // The 64-unit offset makes a probe at the feet (dy 0) test the half cell just below
            // them, and dy -128 the half cell the feet stand in.
            pointY = worldY + 64;
            offset = getLayerPosition(layer, layer != currentLayer ? layerSkip : 0);
            localX = pointX - (offset & 65535);
            localY = pointY - (offset >> 16 & 65535);
            if (localX < 0 || localY < 0 || localX >= layers[layer].width << 8 || localY >= layers[layer].spriteHeight << 8) {
                layer++;
                continue;
            }
            cell = (localY >> 8) * layers[layer].width + (localX >> 8);
            tile = layers[layer].pixelData[cell];
            // The point's quarter is chosen by whether its local x and y within the 256-unit cell
            // are past 128, and it counts as empty when palette + 1 has that quarter's bit.
            if (layers[layer].paletteData[cell] != -1 && (layers[layer].paletteData[cell] + 1 & 1 << (((localX & 255) < 128 ? 0 : 1) + ((localY & 255) < 128 ? 0 : 2))) != 0)
                tile = -1;
            // A tile with none of the flagMask bits counts as empty for this probe.
            if (tile != -1 && (tileFlags[tile] & flagMask) == 0) tile = -1;
            if (tile == -1) {
                layer++;
                continue;
            }
            hitX = 64 - (localX & 127) + layers[layer].originX - (offset & 65535);
            hitY = 64 - (localY & 127) + layers[layer].originY - (offset >> 16 & 65535);
            hitLayer = layer;
            // Jumping past the last layer ends the scan at the first hit.
            layer = layers.length;
        }
        return tile;
    }

    /**
     * Probes relative to the feet with dx mirrored by facing: facing bit 1 turns dx 128 into -128.
     * dy is used as given, with negative values upward.
     */
    public final int probeTile(int dx, int dy, int layerSkip, int flagMask) {
        return tileAt(playerWorldX + (1 - ((animState & 1) << 1)) * dx, playerWorldY + dy, layerSkip, flagMask);
    }

    /**
     * Looks for ground tiles in the two half cells above the probed spot (dy - 128, then dy - 256)
     * and returns the first found, or -1; it serves as a two-cell-high blockage test.
     */
    public final int probeTileHigh(int dx, int dy, int layerSkip) {
        int tile = probeTile(dx, dy - 128, layerSkip, 1);
        if (tile == -1) tile = probeTile(dx, dy - 256, layerSkip, 1);
        return tile;
    }

    /**
     * Returns a layer's position packed as y << 16 plus x, frame ticks ahead on its path; with
     * frame 0, or a layer not moving, it is just the origin. Ticks past the path total wrap when
     * byte 0 is 1 and stop at the last point otherwise. Inside a segment the position is linear:
     * going from x 512 to 768 over 4 ticks, tick 1 gives 576.
     */
    public final int getLayerPosition(int layer, int frame) {
        int position = (layers[layer].originY << 16) + layers[layer].originX;
        if (layers[layer].moving && frame != 0) {
            int frameCounter = layers[layer].pathTick + frame;
            int total = 0;
            // Path bytes: loop flag, a start point (x high, x low, y high, y low), then for each
            // segment a tick count followed by its end point. So k steps by 5 over segment starts,
            // and path[k + 4] is that segment's length.
            for (int k = 1; k < layers[layer].path.length - 4; k += 5)
                total += layers[layer].path[k + 4] & 255;
            if (frameCounter > total) {
                if (layers[layer].path[0] == 1) frameCounter %= total;
                else frameCounter = total;
            }
            int segmentStart = 0;
            for (int seg = 1; seg < layers[layer].path.length - 4; seg += 5) {
                // Segments occupy consecutive tick ranges, and the first whose end is not before
                // the counter is used.
                int segmentEnd = segmentStart + (layers[layer].path[seg + 4] & 255);
                if (frameCounter > segmentEnd) {
                    segmentStart = segmentEnd;
                    continue;
                }
                int startX = ((layers[layer].path[seg + 0] & 255) << 8) + (layers[layer].path[seg + 1] & 255);
                int startY = ((layers[layer].path[seg + 2] & 255) << 8) + (layers[layer].path[seg + 3] & 255);
                int endX = ((layers[layer].path[seg + 5] & 255) << 8) + (layers[layer].path[seg + 6] & 255);
                position = (startY + (((layers[layer].path[seg + 7] & 255) << 8) + (layers[layer].path[seg + 8] & 255) - startY) * (frameCounter - segmentStart) / (segmentEnd - segmentStart) << 16) + (startX + (endX - startX) * (frameCounter - segmentStart) / (segmentEnd - segmentStart));
                seg = layers[layer].path.length;
            }
        }
        return position;
    }

    /**
     * Evaluates the boolean expression whose length is at script[offset]. Bytes with bit 7 set are
     * operator symbols copied as they are; other bytes are tests that become '1' (49) or '0' (48).
     * The symbol string is then rewritten with conditionRules until one symbol is left.
     */
    public final boolean evaluateCondition(byte[] script, int offset) {
        // Room for every input byte plus the -1 terminator.
        byte[] result = new byte[script[offset] + 1];
        int resultIndex = 0;
        int pos = offset + 1;
        int end = offset + script[offset];
        while (pos <= end) {
            byte op;
            if (((op = script[pos++]) & 128) != 0) {
                result[resultIndex++] = (byte) (op & 127);
                continue;
            }
            boolean value = false;
            // Tests: 0 position, 1 tutorial, 2 switch on, 3 timer just expired, 4 always true, 6
            // item used at object, 7 pickup taken. Other codes give '0' and consume no argument.
            switch (op) {
                case 0:
                    // Compares the player's half cell with a layer and 16-bit x and y: x rounded
                    // down to 128 plus 64, y rounded down to 128.
                    value = currentLayer == script[pos] && ((playerOffsetX & -128) + 64 & 65535) == ((script[pos + 1] & 255) << 8) + (script[pos + 2] & 255) && (playerOffsetY & -128 & 65535) == ((script[pos + 3] & 255) << 8) + (script[pos + 4] & 255);
                    pos += 5;
                    break;
                case 1:
                    value = tutorial;
                    break;
                case 2:
                    value = switchStates[script[pos++]] == 1;
                    break;
                case 3:
                    value = timers[script[pos++]] == 0;
                    break;
                case 4:
                    value = true;
                    break;
                case 6:
                    value = script[pos] == itemUseObject && script[pos + 1] == inventory[selectedItem];
                    pos += 2;
                    break;
                case 7:
                    value = pickups[script[pos++] * 4] == -1;
                    break;
            }
            result[resultIndex++] = (byte) (value ? 49 : 48);
        }
        result[resultIndex] = -1;
        // reduce the expression with the replacement rules until a single value remains
        while (result[1] != -1) {
            // Each pass tries every rule at every position, replacing a match in place with one
            // symbol. Passes repeat until only one symbol precedes the terminator, so the rules
            // must be able to reduce every expression the scripts hold. Example: a pattern of
            // three symbols matched at 0 in a four-symbol string leaves the replacement followed
            // by the fourth symbol.
            for (int entry = 0; entry < conditionRules.length; entry += conditionRules[entry] + 2) {
                for (int start = 0; start < result.length - conditionRules[entry] && result[start] != -1; start++) {
                    int matched = 1;
                    int k;
                    for (k = 0; matched != 0 && k < conditionRules[entry]; k++)
                        if (result[start + k] != conditionRules[entry + k + 1]) matched = 0;
                    if (matched != 0) {
                        // The tail after the match shifts left to just after start, and the
                        // replacement then overwrites start.
                        System.arraycopy(result, start + conditionRules[entry], result, start + 1, result.length - start - conditionRules[entry]);
                        result[start] = conditionRules[entry + k + 1];
                    }
                }
            }
        }
        return result[0] == 49;
    }

    /**
     * Fires the event entries where one test matches eventType and argument (position for type 0,
     * index for types 2, 3 and 7, object and item for type 6) and the whole condition then
     * evaluates true. It returns whether any fired. Each firing runs commands from dataOffsets
     * until a byte 4 and then restores scriptPos.
     */
    public final boolean runTriggers(int eventType, int argument) {
        if (eventScript == null) return false;
        boolean fired = false;
        for (int offset = 0; offset < eventScript.length - 1; offset += eventScript[offset] + 3) {
            // Entries marked '1' have already fired once and are skipped.
            if (eventScript[offset + eventScript[offset] + 1] == 49) continue;
            int pos = offset + 1;
            int end = offset + eventScript[offset];
            int matched = 0;
            // The scan stops at the first matching test.
            while (pos <= end && matched == 0) {
                byte op;
                if (((op = eventScript[pos++]) & 128) != 0) continue;
                switch (op) {
                    case 0:
                        matched = op == eventType && currentLayer == eventScript[pos] && ((playerOffsetX & -128) + 64 & 65535) == ((eventScript[pos + 1] & 255) << 8) + (eventScript[pos + 2] & 255) && (playerOffsetY & -128 & 65535) == ((eventScript[pos + 3] & 255) << 8) + (eventScript[pos + 4] & 255) ? 1 : 0;
                        pos += 5;
                        break;
                    case 2:
                    case 3:
                    case 7:
                        matched = op == eventType && eventScript[pos] == argument ? 1 : 0;
                        pos++;
                        break;
                    case 6:
                        matched = op == eventType && eventScript[pos] == itemUseObject && eventScript[pos + 1] == inventory[selectedItem] ? 1 : 0;
                        pos += 2;
                        break;
                }
                // After each test, the byte following its arguments is passed over as well.
                pos++;
            }
            if (!(matched == 0 || !evaluateCondition(eventScript, offset))) {
                fired = true;
                // Only a '0' mark changes to '1', making the entry one-time; any other mark keeps
                // the entry firing.
                if (eventScript[offset + eventScript[offset] + 1] == 48) eventScript[offset + eventScript[offset] + 1] = 49;
                // An event fired by a toggle in another event's commands hands the position back after it.
                int resumePos = scriptPos;
                // The offsets index the command block, which scriptData holds after loadLevel.
                scriptPos = dataOffsets[eventScript[offset + eventScript[offset] + 2]];
                // The terminating byte 4 is not consumed, since scriptPos is restored afterwards.
                while (scriptData[scriptPos] != 4)
                    runScriptCommand();
                scriptPos = resumePos;
            }
        }
        return fired;
    }

    /**
     * Returns true when fire (key 16 or mapping 4) is down, which means use the selected item.
     * Otherwise left or right moves the selection to the nearest filled slot in that direction,
     * staying put if there is none, and clears headerDialog so the name is rebuilt.
     */
    public final boolean handleMenuInput() {
        boolean result = false;
        if (!midlet.keyStates[16] && !midlet.keyStates[midlet.keyMappings[4]]) {
            // Direction is right minus left, so holding both cancels out.
            int direction = (!midlet.keyStates[15] && !midlet.keyStates[midlet.keyMappings[3]] ? 0 : 1) - (!midlet.keyStates[14] && !midlet.keyStates[midlet.keyMappings[2]] ? 0 : 1);
            if (direction != 0) {
                int candidate;
                for (candidate = selectedItem + direction; candidate >= 0 && candidate < 32 && inventory[candidate] == -1; candidate += direction) ;
                if (candidate >= 0 && candidate < 32) {
                    selectedItem = candidate;
                    headerDialog = null;
                }
                midlet.consumeKey();
            }
        } else {
            result = true;
            midlet.consumeKey();
        }
        return result;
    }

    /**
     * Advances one tick in a fixed order: fades, warps and dialogs; latched input; moving and
     * collapsing layers, timers and camera holds; then the player. The player decides only at
     * decision points, testing branches in priority order with index4 set once one applies. Then
     * position events, the view box, objects and enemies update. Each early return skips every
     * later step.
     */
    public final void updateGame() {
        int index;
        int i;
        int index4;
        if (fadeTimer > 0) {
            fadeTimer--;
            // When a fade-out ends with no warp pending, the player moves to the stored
            // destination, the camera snaps and a 20-tick fade-in starts.
            if (fadeTimer == 0 && warpTimer == 0) {
                currentLayer = warpLayer;
                playerOffsetX = warpX;
                playerOffsetY = warpY;
                cameraX = -10000;
                updateCamera();
                fadeTimer = -20;
                midlet.playMusic(9);
            }
        } else if (fadeTimer < 0)
            fadeTimer++;
        // Once a warp has started, only its counter advances.
        if (warpTimer != 0) {
            warpTimer++;
            return;
        }
        if (fadeTimer != 0) {
            return;
        }
        if (levelIndex == 0 && !tutorial)
            elapsedTicks++;
        // With the item menu open, mapping 6 closes it. Fire uses the item: event 6 fires for the
        // object, text 37 appears when none fired, and the player enters state 54.
        if (dialogOpen) {
            if (midlet.keyStates[midlet.keyMappings[6]]) {
                dialogOpen = false;
                activeDialog = null;
                footerDialog = null;
                headerDialog = null;
                midlet.consumeKey();
            } else if (handleMenuInput()) {
                dialogOpen = false;
                activeDialog = null;
                footerDialog = null;
                headerDialog = null;
                if (!runTriggers(6, -1)) {
                    activeDialog = new TextWidget(midlet);
                    activeDialog.setTextRange(37, 2, 208);
                }
                animState = 54 + (animState & 1);
                animFrame = 0;
            }
            return;
        }
        // A text box takes the whole tick: down (13 or mapping 1) scrolls it, and any other key
        // closes it once it has shown for more than 5 ticks.
        if (activeDialog != null) {
            activeDialog.shownTicks++;
            if (activeDialog.scroll < 4)
                activeDialog.scroll++;
            if (midlet.keyStates[13] || midlet.keyStates[midlet.keyMappings[1]]) {
                int mode = activeDialog.mode & 15;
                int contentHeight = activeDialog.getContentHeight();
                int limit;
                // Mode 2 boxes leave room for the prompt image, while others cap at 288 pixels.
                // Scrolling first jumps to at least half the visible height as a fraction of the
                // content in 1/256ths, then gains 4 per tick held.
                if (mode == 2)
                    limit = contentHeight > 316 - promptImage.getHeight() ? 316 - promptImage.getHeight() : contentHeight;
                else
                    limit = contentHeight > 288 ? 288 : contentHeight;
                int scrollStep = (limit >> 1 << 8) / contentHeight;
                if (activeDialog.scroll < scrollStep)
                    activeDialog.scroll = scrollStep;
                activeDialog.scroll += 4;
            } else if (midlet.consumeKey() != -1 && activeDialog.shownTicks > 5)
                activeDialog = null;
            return;
        }
        int startLayer = currentLayer;
        int startOffsetX = playerOffsetX;
        int startOffsetY = playerOffsetY;
        // Keys are ORed into the latches, so a press survives until a later step clears it.
        leftPressed |= midlet.keyStates[14] || midlet.keyStates[midlet.keyMappings[2]];
        rightPressed |= midlet.keyStates[15] || midlet.keyStates[midlet.keyMappings[3]];
        upPressed |= midlet.keyStates[12] || midlet.keyStates[midlet.keyMappings[0]];
        downPressed |= midlet.keyStates[13] || midlet.keyStates[midlet.keyMappings[1]];
        firePressed |= midlet.keyStates[16] || midlet.keyStates[midlet.keyMappings[4]];
        actionPressed |= midlet.keyStates[midlet.keyMappings[5]];
        int idle = 1;
        // When no key at all is down, every latch clears and idleFlag is set.
        for (int key = 0; key < 19; key++) {
            if (midlet.keyStates[key])
                idle = 0;
        }
        if (idle != 0) {
            idleFlag = true;
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
            firePressed = false;
            actionPressed = false;
        }
        // Moving layers take their next path position before the player moves, so a player whose
        // offset belongs to that layer rides along.
        for (int layer = 0; layer < layers.length; layer++) {
            if (layers[layer].moving) {
                int offset = getLayerPosition(layer, 1);
                layers[layer].originX = offset & 65535;
                layers[layer].originY = offset >> 16 & 65535;
                int total = 0;
                for (int k = 1; k < layers[layer].path.length - 4; k += 5) {
                    // A sound plays when a 3-tick segment starts whose start and end x low bytes
                    // differ.
                    if (layers[layer].path[k + 4] == 3 && layers[layer].pathTick == total && layers[layer].path[k + 1] != layers[layer].path[k + 6])
                        midlet.playMusic(4);
                    total += layers[layer].path[k + 4] & 255;
                }
                layers[layer].pathTick++;
                if (layers[layer].pathTick >= total) {
                    if (layers[layer].path[0] == 1)
                        layers[layer].pathTick = 0;
                    else {
                        // Non-looping paths are dropped at the end; the push states wait for
                        // path to become null.
                        layers[layer].path = null;
                        layers[layer].moving = false;
                    }
                }
            }
            // Collapse timeline: at tick 20 the cell's tile moves into fallingTile and the cell
            // empties; at tick 40 the break ends.
            if (layers[layer].fallTicks != 0) {
                layers[layer].fallTicks++;
                if (layers[layer].fallTicks == 20) {
                    layers[layer].fallingTile = layers[layer].pixelData[0];
                    layers[layer].pixelData[0] = -1;
                    if (layers[layer].pickupSlot != -1) {
                        pickups[layers[layer].pickupSlot * 4] = -1;
                        midlet.playMusic(1);
                        // Damage uses an octagonal distance from the player box centre to the
                        // pickup, the larger axis plus half the smaller, and costs 2 * (450 -
                        // distance) inside 450. For example, 100 across and 50 up give a distance
                        // of 125 and 650 damage.
                        int dx = (viewLeft + viewRight >> 1) - (pickups[layers[layer].pickupSlot * 4 + 2] + layers[layer].originX);
                        int dy = (viewTop + viewBottom >> 1) - (pickups[layers[layer].pickupSlot * 4 + 3] + layers[layer].originY);
                        if (dx < 0) dx = -dx;
                        if (dy < 0) dy = -dy;
                        int distance;
                        if (dx > dy)
                            distance = dx + (dy >> 1);
                        else
                            distance = dy + (dx >> 1);
                        if (distance < 450)
                            health -= (450 - distance) << 1;
                    }
                } else if (layers[layer].fallTicks == 40) {
                    layers[layer].fallTicks = 0;
                    layers[layer].fallingTile = -1;
                }
            }
        }
        if (timers != null) {
            for (i = 0; i < timers.length; i++) {
                if (timers[i] != -1) {
                    timers[i]--;
                    if (timers[i] == 0)
                        runTriggers(3, i);
                }
            }
        }
        // During a camera hold, the camera sits 640 units left of and above the target, clamped
        // only at layer 0's bottom, and the player does not update. When the hold ends the camera
        // snaps back.
        if (scrollTimer != -1) {
            scrollTimer--;
            if (scrollTimer == -1) {
                cameraX = -10000;
                updateCamera();
            } else {
                cameraX = scrollTargetX - 640;
                cameraY = scrollTargetY - 640;
                int maxY = (layers[0].spriteHeight << 8) - 1285;
                if (cameraY > maxY) cameraY = maxY;
            }
            return;
        }
        int animBase = (animState >> 1) * 6;
        // Frames run from animTable's start to its end and wrap, running backwards when the end is
        // below the start. With start 2 and end 5, frame 5 wraps to 2; with start 5 and end 2, the
        // frames go 5, 4, 3, 2, then 5.
        if (animTable[animBase + 3] > animTable[animBase + 2])
            animFrame = animTable[animBase + 2] + (animFrame + 1 - animTable[animBase + 2]) % (animTable[animBase + 3] + 1 - animTable[animBase + 2]);
        else
            animFrame = animTable[animBase + 3] + (animFrame + animTable[animBase + 2] - 2 * animTable[animBase + 3]) % (animTable[animBase + 2] + 1 - animTable[animBase + 3]);
        byte frameStart = animTable[(animState >> 1) * 6 + 2];
        byte frameEnd = animTable[(animState >> 1) * 6 + 3];
        int cycle = frameEnd > frameStart ? frameEnd + 1 - frameStart : frameStart + 1 - frameEnd;
        byte phaseBase = frameStart;
        byte phaseMin = frameEnd > frameStart ? frameStart : frameEnd;
        // The stepping states 10-16 fit two steps into one sheet, so the cycle is half the frames
        // and the decision frame moves to 1 or 3.
        if ((animState & -2) == 10 || (animState & -2) == 12) {
            phaseBase = 1;
            cycle >>= 1;
        } else if ((animState & -2) == 14 || (animState & -2) == 16) {
            phaseBase = 3;
            cycle >>= 1;
        }
        // In the first half of each cycle the direction latches are dropped, so only presses from
        // the second half reach the decision.
        if ((animFrame + cycle - 1 - phaseBase) % cycle < (cycle >> 1)) {
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
        }
        // The snap correction is paid out evenly over the cycle; integer division drops any
        // remainder.
        playerOffsetX += velocityX / cycle;
        playerOffsetY += velocityY / cycle;
        if (animFrame % cycle == phaseBase - phaseMin) {
            velocityX = 0;
            velocityY = 0;
        }
        if ((animState & -2) == 10 || (animState & -2) == 12 || (animState & -2) == 14 || (animState & -2) == 16) {
            // Stepping states move 128 * (climbStep + 1) per cycle in the facing direction, spread
            // over 4 or 5 ticks.
            playerOffsetX += 128 * (climbStep + 1) / ((animState & -2) == 10 || (animState & -2) == 12 ? 4 : 5) * (1 - ((animState & 1) << 1));
            if (pendingOffsetY < 0) {
                playerOffsetY += pendingOffsetY;
                pendingOffsetY = 0;
            } else if (pendingOffsetY > 0 && animFrame % cycle == phaseBase - phaseMin) {
                playerOffsetY += pendingOffsetY;
                pendingOffsetY = 0;
            }
        } else {
            climbStep = 0;
            // Other states move by fixed amounts per tick: 38 forward 103, 60 forward 64, 40 and
            // 56 down 128, 42 up 32, 44 down 32.
            if ((animState & -2) == 38)
                playerOffsetX += 515 * (1 - ((animState & 1) << 1)) / 5;
            else if ((animState & -2) == 60) {
                playerOffsetX += 64 * (1 - ((animState & 1) << 1));
            } else if ((animState & -2) == 40 || (animState & -2) == 56)
                playerOffsetY += 128;
            else if ((animState & -2) == 42)
                playerOffsetY -= 32;
            else if ((animState & -2) == 44)
                playerOffsetY += 32;
        }
        updateCamera();
        // When state 52 reaches its decision frame, it holds its last frame and starts a fade with
        // a warp, ending the level.
        if ((animState & -2) == 52 && animFrame % cycle == phaseBase - phaseMin) {
            animFrame = phaseMin + cycle - 1;
            fadeTimer = 20;
            warpTimer = 1;
            return;
        }
        playerWorldX = playerOffsetX + layers[currentLayer].originX;
        playerWorldY = playerOffsetY + layers[currentLayer].originY;
        // A decision point is the cycle's decision frame, or any tick in states 40 and 38.
        if (animFrame % cycle == phaseBase - phaseMin || (animState & -2) == 40 || (animState & -2) == 38) {
            // States 18 and 58 end 256 units higher, and 22 also moves half a tile forward, before
            // the snap.
            if ((animState & -2) == 18 || (animState & -2) == 58)
                playerOffsetY -= 256;
            else if ((animState & -2) == 22) {
                playerOffsetY -= 256;
                playerOffsetX += 128 * (1 - ((animState & 1) << 1));
            }
            int moved = 0;
            if ((animState & -2) != 30 && (animState & -2) != 28 && (animState & -2) != 60 && (animState & -2) != 40 && (animState & -2) != 56) {
                // The snap puts x at the centre and y at the top of the 128-unit cell containing
                // the value + 16: 700 gives x 704 and y 640, while 1010 gives x 1088.
                playerOffsetX = ((playerOffsetX >> 4) + 1 >> 3 << 7) + 64;
                playerOffsetY = ((playerOffsetY >> 4) + 1 >> 3 << 7);
                moved = 1;
            }
            playerWorldX = playerOffsetX + layers[currentLayer].originX;
            playerWorldY = playerOffsetY + layers[currentLayer].originY;
            // After a snap, a ground tile in the half cell the feet occupy lifts the player one
            // half cell.
            if (moved != 0 && (animState & -2) != 18 && playerWorldY != 0 && probeTile(0, -128, 0, 1) != -1)
                playerOffsetY -= 128;
            index4 = 0;


            // State 20, without up or forward input: ground below stands the player (0). Down or
            // backward drops the player to ground one or two half cells lower (26) or into a fall.
            // With up or forward and room above, it moves to 22.
            if ((animState & -2) == 20) {
                if (!upPressed && ((animState & 1) != 1 || !leftPressed) && ((animState & 1) != 0 || !rightPressed)) {
                    if (probeTile(0, 0, 0, 1) != -1) {
                        nextAnimState = 0 + (animState & 1);
                        currentLayer = hitLayer;
                    } else if (downPressed || ((animState & 1) == 1 && rightPressed) || ((animState & 1) == 0 && leftPressed)) {
                        if (probeTile(0, 128, 4, 1) != -1) {
                            playerOffsetY -= 128;
                            nextAnimState = 26 + (animState & 1);
                            currentLayer = hitLayer;
                            velocityX = hitX;
                            velocityY = hitY;
                        } else if (probeTile(0, 256, 4, 1) != -1) {
                            nextAnimState = 26 + (animState & 1);
                            currentLayer = hitLayer;
                            velocityX = hitX;
                            velocityY = hitY;
                        } else {
                            nextAnimState = 40 + (animState & 1);
                            fallDistance = 0;
                            currentLayer = 0;
                        }
                    }
                } else if (probeTile(0, -384, 4, 1) == -1 && probeTileHigh(128, -256, 4) == -1)
                    nextAnimState = 22 + (animState & 1);
                index4 = 1;
            }
            // State 24 goes to 46 when both body half cells hold a bit 8 >> facing tile, and to 20
            // otherwise.
            if (index4 == 0 && (animState & -2) == 24) {
                if (probeTile(0, -128, 0, 8 >> (animState & 1)) != -1 && probeTile(0, -256, 0, 8 >> (animState & 1)) != -1)
                    nextAnimState = 46 + (animState & 1);
                else
                    nextAnimState = 20 + (animState & 1);
                index4 = 1;
            }
            // State 18 becomes 20 when both half cells above are clear, and falls otherwise.
            if (index4 == 0 && (animState & -2) == 18) {
                if (probeTileHigh(0, 0, 0) == -1)
                    nextAnimState = 20 + (animState & 1);
                else {
                    nextAnimState = 40 + (animState & 1);
                    fallDistance = 0;
                    currentLayer = 0;
                }
                index4 = 1;
            }
            // States 2 and 48 (the latter without fire), with no action or down: left, right or up
            // returns to 0 or 8, and ground underfoot ends the decision there.
            if (index4 == 0 && !actionPressed && !downPressed && ((animState & -2) == 2 || (animState & -2) == 48 && !firePressed)) {
                if (leftPressed || rightPressed || upPressed)
                    nextAnimState = ((animState & -2) == 2 ? 0 : 8) + (animState & 1);
                index4 = probeTile(0, 0, 0, 1) != -1 ? 1 : 0;
            }
            // State 36 always continues into 38 from frame 0.
            if (index4 == 0 && (animState & -2) == 36) {
                midlet.playMusic(10);
                animState = nextAnimState = 38 + (animState & 1);
                animFrame = 0;
            }
            // State 38 is checked every tick. At frame 4 it lands on ground at or one half cell
            // below the feet, or falls with fallDistance 2; earlier, a blockage ahead stops it,
            // standing or falling.
            if (index4 == 0 && (animState & -2) == 38) {
                if (animFrame == 4) {
                    if (probeTile(0, 0, 0, 1) == -1) {
                        playerOffsetY += 128;
                        playerWorldY += 128;
                        if (probeTile(0, 0, 0, 1) == -1) {
                            nextAnimState = 40 + (animState & 1);
                            fallDistance = 2;
                            currentLayer = 0;
                            index4 = 1;
                        } else {
                            currentLayer = hitLayer;
                        }
                    } else {
                        currentLayer = hitLayer;
                    }
                } else {
                    if (probeTileHigh(128, animFrame == 1 ? -128 : 0, 0) != -1) {
                        playerOffsetY -= animFrame == 2 ? 128 : 0;
                        playerWorldY -= animFrame == 2 ? 128 : 0;
                        if (probeTile(0, 0, 0, 1) == -1) {
                            nextAnimState = 40 + (animState & 1);
                            fallDistance = 0;
                            currentLayer = 0;
                        } else {
                            nextAnimState = 0 + (animState & 1);
                            currentLayer = hitLayer;
                        }
                    }
                    index4 = 1;
                }
            }
            // State 60 holds while a bit 16 << facing tile stays ahead and above and down is not
            // pressed; otherwise it falls with fallDistance 1.
            if (index4 == 0 && (animState & -2) == 60) {
                if (probeTile(64 + (animState & 1), -320, 0, 16 << (animState & 1)) == -1 || downPressed) {
                    nextAnimState = 40 + (animState & 1);
                    fallDistance = 1;
                    currentLayer = 0;
                }
                index4 = 1;
            }
            // Falling states: 58 first turns into 56 one half cell lower. With fallDistance below
            // 4 and not crouching, a free half cell above ground ahead catches the player (20),
            // and bit 8 >> facing tiles above give 46. Ground below lands the player.
            if (index4 == 0 && ((animState & -2) == 40 || (animState & -2) == 56 || (animState & -2) == 58)) {
                if ((animState & -2) == 58) {
                    fallDistance = 0;
                    playerOffsetY += 128;
                    playerWorldY += 128;
                    nextAnimState = 56 + (animState & 1);
                } else {
                    fallDistance++;
                }

                if (fallDistance < 4 && !crouching && probeTile(128, -384, 0, 1) == -1 && probeTile(128, -256, 0, 1) != -1) {
                    nextAnimState = 20 + (animState & 1);
                    currentLayer = hitLayer;
                    velocityX = hitX;
                    velocityY = hitY;
                } else if (fallDistance < 4 && !crouching && probeTile(0, -384, 0, 8 >> (animState & 1)) != -1 && probeTile(0, -256, 0, 8 >> (animState & 1)) != -1) {
                    nextAnimState = 46 + (animState & 1);
                    currentLayer = hitLayer;
                    velocityX = hitX;
                    velocityY = hitY;
                } else if (probeTile(0, 0, 0, 1) != -1) {
                    nextAnimState = (crouching ? 8 : 0) + (animState & 1);
                    currentLayer = hitLayer;
                    velocityX = hitX;
                    velocityY = hitY;
                    // Landing after more than 3 falls costs (fallDistance - 2)^2 * 25, so 4 costs
                    // 100 and 6 costs 400.
                    if (fallDistance > 3) {
                        health -= (fallDistance - 2) * (fallDistance - 2) * 25;
                        midlet.playMusic(0);
                        midlet.vibrateFlag = 0;
                    }
                }
                index4 = 1;
            }
            // States 32 and 34: fire lets go onto ground. Left or right, with no flag 2 tile at
            // the third half cell up in the two cells ahead, tries to push.
            if (index4 == 0 && ((animState & -2) == 32 || (animState & -2) == 34)) {
                if (firePressed) {
                    if (probeTile(0, 0, 0, 1) != -1) {
                        currentLayer = hitLayer;
                        nextAnimState = 0 + (animState & 1);
                        midlet.consumeKey();
                    }
                } else if ((leftPressed || rightPressed) && probeTile(128, -384, 48, 2) == -1 && probeTile(256, -384, 48, 2) == -1) {
                    int pushDir = 0;
                    // A push the facing way needs the two half cells beyond clear, with ground
                    // under both; a pull needs the same behind the player. A push sets 28 and a
                    // pull 30.
                    if ((animState & 1) == 1 ? leftPressed : rightPressed) {
                        if (probeTileHigh(384, 0, 24) == -1 && probeTileHigh(512, 0, 48) == -1 && probeTile(384, 0, 48, 1) != -1 && probeTile(512, 0, 48, 1) != -1) {
                            pushDir = 1;
                            nextAnimState = 28 + (animState & 1);
                        }
                    } else if (((animState & 1) == 1 ? rightPressed : leftPressed) && probeTileHigh(-128, 0, 24) == -1 && probeTileHigh(-256, 0, 48) == -1 && probeTile(-128, 0, 48, 1) != -1 && probeTile(-256, 0, 48, 1) != -1) {
                        pushDir = -1;
                        nextAnimState = 30 + (animState & 1);
                    }
                    if (pushDir != 0) {
                        int stepX;
                        // The path has 7 points 3 ticks apart, holding and moving alternately: x
                        // offsets 0, 0, 85, 85, 170, 170, 256 in the push direction. The layer
                        // moves one tile in 18 ticks and does not loop.
                        layers[activeLayerIndex].path = new byte[35];

                        for (int point = 0; point < 7; point++) {
                            layers[activeLayerIndex].path[point * 5 + 0] = (byte) (point == 0 ? 0 : 3);
                            layers[activeLayerIndex].path[point * 5 + 3] = (byte) (layers[activeLayerIndex].originY >> 8);
                            layers[activeLayerIndex].path[point * 5 + 4] = (byte) (layers[activeLayerIndex].originY & 255);
                            stepX = layers[activeLayerIndex].originX + pushDir * ((point >> 1) * 256) / 3 * (1 - ((animState & 1) << 1));
                            layers[activeLayerIndex].path[point * 5 + 1] = (byte) (stepX >> 8);
                            layers[activeLayerIndex].path[point * 5 + 2] = (byte) (stepX & 255);
                        }
                        layers[activeLayerIndex].pathTick = 0;
                        layers[activeLayerIndex].moving = true;
                    }
                }
                index4 = 1;
            }
            // States 28 and 30 wait until the pushed layer's path is dropped, then return to 32 or
            // 34.
            if (index4 == 0 && ((animState & -2) == 28 || (animState & -2) == 30)) {
                if (layers[activeLayerIndex].path == null)
                    nextAnimState = ((animState & -2) == 28 ? 32 : 34) + (animState & 1);
                index4 = 1;
            }
            // States 42, 44 and 46 default to 46. Up climbs (42) while bit 8 >> facing tiles are
            // above, or climbs out to 22. Down climbs (44), steps onto ground (0) or falls.
            if (index4 == 0 && ((animState & -2) == 42 || (animState & -2) == 44 || (animState & -2) == 46)) {
                nextAnimState = 46 + (animState & 1);
                if (upPressed) {
                    if (probeTile(0, -384, 4, 8 >> (animState & 1)) != -1)
                        nextAnimState = 42 + (animState & 1);
                    else if (probeTile(0, -384, 2, 1) == -1 && probeTileHigh(128, -256, 4) == -1)
                        nextAnimState = 22 + (animState & 1);
                } else if (downPressed) {
                    if (probeTile(0, 0, 4, 8 >> (animState & 1)) != -1)
                        nextAnimState = 44 + (animState & 1);
                    else if (probeTile(0, 0, 0, 1) != -1) {
                        nextAnimState = 0 + (animState & 1);
                        currentLayer = hitLayer;
                        velocityX = hitX;
                        velocityY = hitY;
                    } else {
                        nextAnimState = 40 + (animState & 1);
                        fallDistance = 0;
                        currentLayer = 0;
                    }
                }
                index4 = 1;
            }
            // From here on, the remaining branches apply to every other state. Up with climb tiles
            // in both body half cells starts state 46.
            if (index4 == 0 && upPressed && !crouching && probeTile(0, -128, 0, 8 >> (animState & 1)) != -1 && probeTile(0, -256, 0, 8 >> (animState & 1)) != -1) {
                nextAnimState = 46 + (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                index4 = 1;
            }
            // With no ground under the feet, a fall starts.
            if (index4 == 0 && probeTile(0, 0, 0, 1) == -1) {
                nextAnimState = 40 + (animState & 1);
                fallDistance = 0;
                currentLayer = 0;
                index4 = 1;
            }

            if (index4 == 0 && firePressed) {
                // A crouched fire scans along the facing direction at a height set by the state,
                // in 128-unit steps, until it meets ground. The nearest enemy not in row 2, or
                // object with flags 1 and 2, within that span is hit. The shot is counted either
                // way.
                if (crouching) {
                    showArrowIcon = true;
                    midlet.consumeKey();
                    int hitKind = -1;
                    int hitIndex = -1;
                    int scanY = playerWorldY - ((animState & -2) == 48 ? 64 : 192);
                    int scanRight = playerWorldX;
                    int scanLeft = playerWorldX;
                    int maxX = 0;
                    for (int layer = 0; layer < layers.length; layer++) {
                        int layerRight = (getLayerPosition(layer, 0) & 65535) + (layers[layer].width << 8);
                        if (layerRight > maxX) maxX = layerRight;
                    }
                    int blocked = 0;
                    for (int scanStep = 1; scanStep != 0; scanStep = tileAt((animState & 1) == 1 ? scanLeft : scanRight, scanY - 64, 0, 1) == -1 ? 1 : 0) {
                        if ((animState & 1) == 1) scanLeft -= 128;
                        else scanRight += 128;
                        // Running past the level's right edge or below x 0 skips hit detection.
                        if (scanLeft < 0 || scanRight > maxX) {
                            blocked = 1;
                            break;
                        }
                    }
                    if (blocked == 0) {
                        if (enemies != null) {
                            for (int e = 0; e < enemies.length; e += 9) {
                                int eType = enemies[e];
                                if (eType == -1) continue;
                                if ((enemies[e + 7] & 240) == 32) continue;
                                int objX = enemies[e + 2] + layers[enemies[e + 1]].originX - (enemies[e + 1] == -1 ? 128 : 0);
                                int objY = enemies[e + 3] + layers[enemies[e + 1]].originY;
                                // Each match narrows the span, so the target nearest the player
                                // wins, and an object at the same spot as an enemy replaces it.
                                // Type 0 enemies are hit within 256 units of height, type 1 within
                                // 128.
                                if (objX >= scanLeft && objX <= scanRight && scanY >= objY - 128 * (2 - eType) && scanY <= objY) {
                                    hitKind = 0;
                                    hitIndex = e / 9;
                                    if ((animState & 1) == 1) scanLeft = objX;
                                    else scanRight = objX;
                                }
                            }
                        }
                        if (objects != null) {
                            for (int o = 0; o < objects.length; o += 8) {
                                int oType = objects[o];
                                if (oType == -1) continue;
                                if ((objectDefs[3 * oType + 2] & 3) != 3) continue;
                                int objX = objects[o + 2] + layers[objects[o + 1]].originX - (objects[o + 1] == -1 ? 128 : 0);
                                int objY = objects[o + 3] + layers[objects[o + 1]].originY;
                                if (objX >= scanLeft && objX <= scanRight && scanY >= objY - 128 && scanY <= objY) {
                                    hitKind = 1;
                                    hitIndex = o / 8;
                                    if ((animState & 1) == 1) scanLeft = objX;
                                    else scanRight = objX;
                                }
                            }
                        }
                        if (hitKind == 0) {
                            // An enemy hit costs 1 point, or 2 while the shot counter is on.
                            enemies[hitIndex * 9 + 5] -= timerActive == -1 ? 1 : 2;
                        } else if (hitKind == 1) {
                            // The object toggles only if its condition for the current state is
                            // missing or true.
                            if (objectScripts[(hitIndex << 1) + objects[hitIndex * 8 + 6]] == null || evaluateCondition(objectScripts[(hitIndex << 1) + objects[hitIndex * 8 + 6]], 0)) {
                                objects[hitIndex * 8 + 6] = 1 - objects[hitIndex * 8 + 6];
                                switchStates[objects[hitIndex * 8 + 5]] = (byte) objects[hitIndex * 8 + 6];
                                runTriggers(2, objects[hitIndex * 8 + 5]);
                                midlet.playMusic(5);
                            }
                        }
                    }
                    // Each shot spends one counted shot and switches the counter off at 0.
                    if (timerActive != -1) {
                        timerValue--;
                        if (timerValue == 0) timerActive = -1;
                        midlet.playMusic(3);
                    } else midlet.playMusic(2);
                    // Except in state 48, firing ends in state 8.
                    if ((animState & -2) != 48) nextAnimState = 8 + (animState & 1);
                    index4 = 1;
                } else {
                    // An uncrouched fire with flag 2 tiles in both body half cells ahead grabs
                    // them for pushing (34) and records the layer.
                    if (probeTile(128, -256, 0, 2) != -1 && probeTile(128, -128, 0, 2) != -1) {
                        nextAnimState = 34 + (animState & 1);
                        currentLayer = hitLayer;
                        activeLayerIndex = hitLayer;
                        midlet.consumeKey();
                        index4 = 1;
                    }
                    // Otherwise an object in reach reacts. A flag 1 object 64 units ahead toggles
                    // its switch and plays state 54. A flag 16 object at the feet or 128 units
                    // ahead opens the item menu on the first filled slot, or shows text 50 when
                    // the inventory is empty.
                    if (index4 == 0 && objects != null) {
                        int objectNumber = 0;
                        int objIndex = 0;
                        while (objIndex < objects.length) {
                            int objType = objects[objIndex];
                            if (objType != -1) {
                                if ((objectDefs[3 * objType + 2] & 1) == 1) {
                                    int objX = objects[objIndex + 2] + layers[objects[objIndex + 1]].originX;
                                    if (objects[objIndex + 3] + layers[objects[objIndex + 1]].originY == playerWorldY && objX == playerWorldX + (64 - ((animState & 1) << 7)) && (objectScripts[(objectNumber << 1) + objects[objIndex + 6]] == null || evaluateCondition(objectScripts[(objectNumber << 1) + objects[objIndex + 6]], 0))) {
                                        objects[objIndex + 6] = 1 - objects[objIndex + 6];
                                        switchStates[objects[objIndex + 5]] = (byte) objects[objIndex + 6];
                                        runTriggers(2, objects[objIndex + 5]);
                                        midlet.playMusic(5);
                                        nextAnimState = 54 + (animState & 1);
                                        index4 = 1;
                                    }
                                } else if ((objectDefs[3 * objType + 2] & 16) == 16) {
                                    int objX = objects[objIndex + 2] + layers[objects[objIndex + 1]].originX;
                                    if (objects[objIndex + 3] + layers[objects[objIndex + 1]].originY == playerWorldY && (objX == playerWorldX || objX == playerWorldX + (128 - ((animState & 1) << 8)))) {
                                        selectedItem = -1;
                                        for (int slot = 0; slot < 32; slot++) {
                                            if (inventory[slot] != -1) {
                                                selectedItem = slot;
                                                slot = 100;
                                            }
                                        }
                                        if (selectedItem != -1) {
                                            itemUseObject = objectNumber;
                                            dialogOpen = true;
                                            activeDialog = new TextWidget(midlet);
                                            activeDialog.mode = 10;
                                            activeDialog.width = 176;
                                            activeDialog.height = 56 + midlet.font.getHeight() * 3;
                                            activeDialog.scroll = 16;
                                            headerDialog = null;
                                        } else {
                                            activeDialog = new TextWidget(midlet);
                                            activeDialog.setTextRange(50, 2, 208);
                                        }
                                        midlet.playMusic(5);
                                        nextAnimState = 0 + (animState & 1);
                                        index4 = 1;
                                        midlet.consumeKey();
                                    }
                                }
                            }
                            objIndex += 8;
                            objectNumber++;
                        }
                    }
                    // Otherwise, with room ahead, the player jumps forward (36), taking the snap
                    // to ground found 512 units ahead, or simply re-centring on layer 0.
                    if (index4 == 0 && probeTile(128, -128, 1, 2) == -1 && probeTileHigh(128, -128, 3) == -1) {
                        nextAnimState = 36 + (animState & 1);
                        if (probeTile(512, 0, 1, 7) != -1) {
                            currentLayer = hitLayer;
                            velocityX = hitX;
                            velocityY = hitY;
                        } else {
                            currentLayer = 0;
                            velocityX = 64 - (playerWorldX & 127);
                            velocityY = 64 - (playerWorldY & 127);
                        }
                        index4 = 1;
                    }
                }
            }
            // Up with bit 64 tiles in both body half cells searches triggerScript for an entry at
            // the player's cell whose condition holds. The first match fades out toward its
            // destination, or ends the level when its target layer is -1. With no match, a hint
            // shows once per level.
            if (index4 == 0 && upPressed && probeTile(0, -256, 0, 64) != -1 && probeTile(0, -128, 0, 64) != -1) {
                int triggerOffset = 0;
                while (triggerOffset < triggerScript.length - 1) {
                    if (currentLayer == triggerScript[triggerOffset] && playerOffsetX >> 8 == triggerScript[triggerOffset + 1] && (playerOffsetY - 128) >> 8 == triggerScript[triggerOffset + 2] && evaluateCondition(triggerScript, triggerOffset + 6)) {
                        fadeTimer = 20;
                        if (triggerScript[triggerOffset + 3] == -1)
                            warpTimer = 1;
                        else {
                            warpLayer = triggerScript[triggerOffset + 3];
                            // The destination keeps the player's position within the tile, and y
                            // lands one tile below the stored row.
                            warpX = (triggerScript[triggerOffset + 4] << 8) + (playerOffsetX & 255);
                            warpY = (triggerScript[triggerOffset + 5] + 1 << 8) + (playerOffsetY & 255);
                        }
                        nextAnimState = (crouching ? 8 : 0) + (animState & 1);
                        triggerOffset = triggerScript.length;
                        index4 = 1;
                        continue;
                    }
                    triggerOffset += 7 + triggerScript[triggerOffset + 6];
                }
                if (index4 == 0 && !helpShown) {
                    activeDialog = new TextWidget(midlet);
                    activeDialog.setTextRange(49, 2, 208);
                    helpShown = true;
                    nextAnimState = (crouching ? 8 : 0) + (animState & 1);
                    index4 = 1;
                }

            }
            // Up or forward, when not crouching, climbs onto ground one tile up ahead with room
            // above (22).
            if (index4 == 0 && !crouching && (upPressed || ((animState & 1) == 1 && leftPressed) || ((animState & 1) == 0 && rightPressed)) && probeTileHigh(128, -256, 4) == -1 && probeTile(0, -384, 2, 1) == -1 && probeTile(128, -256, 4, 1) != -1) {
                nextAnimState = 22 + (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                index4 = 1;
            }
            // Up with ground a tile and a half up ahead and clear space above it raises the player
            // half a cell into state 20.
            if (index4 == 0 && upPressed && !crouching && probeTile(128, -512, 0, 1) == -1 && probeTileHigh(0, -256, 0) == -1 && probeTile(128, -384, 0, 1) != -1) {
                playerOffsetY -= 128;
                nextAnimState = 20 + (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                index4 = 1;
            }
            // Up with ground two tiles up ahead and clear space above it starts state 18.
            if (index4 == 0 && upPressed && !crouching && probeTile(128, -640, 4, 1) == -1 && probeTileHigh(0, -256, 2) == -1 && probeTile(0, -640, 2, 1) == -1 && probeTile(128, -512, 4, 1) != -1) {
                nextAnimState = 18 + (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                midlet.playMusic(10);
                index4 = 1;
            }
            // Up with a bit 16 << facing tile ahead at head height raises the player half a cell
            // into state 60.
            if (index4 == 0 && upPressed && !crouching && probeTile(0, -384, 0, 1) == -1 && probeTile(128, -384, 0, 16 << (animState & 1)) != -1) {
                playerOffsetY -= 128;
                nextAnimState = 60 + (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                index4 = 1;
            }
            // Up with nothing in the two half cells overhead gives state 58.
            if (index4 == 0 && upPressed && probeTileHigh(0, -256, 2) == -1) {
                nextAnimState = 58 + (animState & 1);
                midlet.playMusic(10);
                index4 = 1;
            }

            // Down collects a pickup on the same layer and row, at the feet or 128 units ahead;
            // when several match, the last in the table wins.
            if (index4 == 0 && downPressed && pickups != null) {
                int useIndex = -1;
                for (int p = 0; p < pickups.length; p += 4) {
                    if (pickups[p] != -1 && pickups[p + 1] == currentLayer && pickups[p + 3] == playerOffsetY && (pickups[p + 2] == playerOffsetX || pickups[p + 2] == playerOffsetX + 128 - ((animState & 1) << 8)))
                        useIndex = p;
                }
                if (useIndex != -1) {
                    nextAnimState = 50 + (animState & 1);
                    index4 = 1;
                    index = pickups[useIndex];
                    // Type 0 adds a quarter of full health and type 1 fills it, both capped at
                    // 1024. Type 2 adds 6 shots only while counting, and type 3 starts counting at
                    // 6. Other types fill the first empty inventory slot, and are lost when all 32
                    // slots are full.
                    switch (index) {
                        case 0:
                            health += 256;
                            if (health > 1024) health = 1024;
                            break;
                        case 1:
                            health = 1024;
                            break;
                        case 2:
                            if (timerActive != -1) timerValue += 6;
                            break;
                        case 3:
                            timerActive = 3;
                            timerValue = 6;
                            break;
                        default:
                            for (int slot = 0; slot < 32; slot++) {
                                if (inventory[slot] == -1) {
                                    inventory[slot] = (byte) pickups[useIndex];
                                    slot = 100;
                                }
                            }
                            break;
                    }
                    collectedFlags[index >> 3] |= (byte) (1 << (index & 7));
                    pickups[useIndex] = -1;
                    // The slot is cleared before event 7 fires, so test 7 on it already holds.
                    runTriggers(7, useIndex / 4);
                    midlet.consumeKey();
                    midlet.playMusic(6);

                }
            }
            // Down or forward, with a drop ahead whose ground lies a tile lower, turns the player
            // round into a climb down (25 - facing flips the facing bit) and takes the snap.
            if (index4 == 0 && !crouching && (downPressed || ((animState & 1) == 1 && leftPressed) || ((animState & 1) == 0 && rightPressed)) && probeTile(128, -128, 4, 1) == -1 && probeTileHigh(128, 256, 4) == -1 && probeTile(128, 256, 4, 1) != -1) {
                nextAnimState = 25 - (animState & 1);
                currentLayer = hitLayer;
                velocityX = hitX;
                velocityY = hitY;
                index4 = 1;
            }
            // Down alone turns round for the drop ahead without snapping, or climbs down backward
            // (24) when the edge lies behind.
            if (index4 == 0 && downPressed && !crouching) {
                if (probeTile(128, -128, 4, 1) == -1 && probeTileHigh(128, 256, 4) == -1) {
                    nextAnimState = 25 - (animState & 1);
                    index4 = 1;
                } else if (probeTileHigh(-128, 0, 4) == -1 && probeTileHigh(-128, 256, 4) == -1) {
                    nextAnimState = 24 + (animState & 1);
                    index4 = 1;
                }
            }
            // Pressing against the facing turns the player (0 or 8). Otherwise the next step is
            // planned.
            if (index4 == 0 && (rightPressed || leftPressed)) {
                index4 = 1;
                if (leftPressed && (animState & 1) == 0)
                    nextAnimState = (crouching ? 8 : 0) + 1;
                else if (rightPressed && (animState & 1) == 1)
                    nextAnimState = crouching ? 8 : 0;
                else {
                    if (idleFlag && ((animState & -2) == 10 || (animState & -2) == 12))
                        climbStep = 1;

                    int stepY = 0;
                    int climbStart = climbStep;
                    int canClimb = 0;
                    // For each step up to climbStep, the cell s + 1 ahead is checked for ground
                    // one half cell up, level, or one half cell down. The last step checked sets
                    // canClimb, and a height change or a gap cuts climbStep to that step.
                    for (int s = 0; s <= climbStep; s++) {
                        if (probeTile((s + 1) * 128, -128, 5, 1) != -1) {
                            canClimb = 1;
                            stepY = -128;
                            climbStep = s;
                        } else if (probeTile((s + 1) * 128, 0, 5, 1) != -1) {
                            canClimb = 1;
                        } else if (probeTile((s + 1) * 128, 128, 5, 1) != -1) {
                            canClimb = 1;
                            stepY = 128;
                            climbStep = s;
                        } else {
                            canClimb = 0;
                            climbStep = s;
                        }
                    }


                    if (canClimb != 0 || (climbStart != 0 && !crouching)) {

                        int found = -1;

                        // A blockage at the very first step stops the move without a decision,
                        // while a later one shortens the move to end before it.
                        for (int s = 0; s <= climbStep; s++) {
                            if (probeTileHigh((s + 1) * 128, stepY, 5) != -1) {
                                found = s;
                                s = climbStep + 1;
                            }
                        }

                        if (found != 0) {
                            if (found != -1) {
                                climbStep = found - 1;
                                stepY = 0;
                            }

                            // One step uses 10 (or 12 when crouched), more steps 14 or 16, and the
                            // facing bit follows the pressed direction.
                            if (climbStep == 0)
                                nextAnimState = crouching ? 12 : 10;
                            else
                                nextAnimState = crouching ? 16 : 14;

                            nextAnimState += rightPressed ? 0 : 1;
                            pendingOffsetY = stepY;

                            // Snaps onto the ground at the final step when there is one.
                            if (probeTile((climbStep + 1) * 128, stepY, 5, 1) != -1) {
                                currentLayer = hitLayer;
                                velocityX = hitX;
                                velocityY = hitY;
                            }

                        } else {
                            index4 = 0;
                        }
                    } else
                        nextAnimState = (crouching ? 8 : 0) + (rightPressed ? 0 : 1);

                }
            }
            // Action switches crouching: from 2 or 48 to the other of the pair, otherwise to 4
            // (crouch) or 6 (stand).
            if (index4 == 0 && actionPressed) {
                if ((animState & -2) == 2 || (animState & -2) == 48)
                    nextAnimState = (crouching ? 2 : 48) + (animState & 1);
                else
                    nextAnimState = (crouching ? 6 : 4) + (animState & 1);
                midlet.consumeKey();
                index4 = 1;
            }
            if (index4 == 0 && downPressed) {
                nextAnimState = (crouching ? 48 : 2) + (animState & 1);
                index4 = 1;
            }
            // With no branch taken, the player stands or crouches still.
            if (index4 == 0)
                nextAnimState = (crouching ? 8 : 0) + (animState & 1);
            // Health at or below 0 overrides any decision with 52 and drops the pending snap.
            if (health <= 0) {
                nextAnimState = 52 + (animState & 1);
                velocityX = 0;
                velocityY = 0;
                midlet.playMusic(0);
            }
            // Changing layer converts the offset so the world position stays the same.
            if (currentLayer != startLayer) {
                playerOffsetX += layers[startLayer].originX - layers[currentLayer].originX;
                playerOffsetY += layers[startLayer].originY - layers[currentLayer].originY;
            }
            leftPressed = false;
            rightPressed = false;
            upPressed = false;
            downPressed = false;
            firePressed = false;
            actionPressed = false;
            idleFlag = false;
            if (nextAnimState != animState) {
                index = animState;
                // A fall entered with fallDistance below 4 uses 56 instead of 40.
                if ((nextAnimState & -2) == 40 && fallDistance < 4)
                    animState = 56 + (nextAnimState & 1);
                else
                    animState = nextAnimState;
                // Entering 24 moves the player one tile down and half a tile back, and entering 26
                // one tile down.
                if ((animState & -2) == 24) {
                    playerOffsetY += 256;
                    playerOffsetX -= 128 * (1 - ((animState & 1) << 1));
                } else if ((animState & -2) == 26) {
                    playerOffsetY += 256;
                }
                // Death snaps the position; with no ground below, it becomes a fall instead (40 if
                // already in 40, else 56).
                if ((animState & -2) == 52) {
                    int unsnappedX = playerOffsetX;
                    int unsnappedY = playerOffsetY;
                    playerOffsetX = ((playerOffsetX >> 4) + 1 >> 3 << 7) + 64;
                    playerOffsetY = ((playerOffsetY >> 4) + 1 >> 3 << 7);
                    playerWorldX += playerOffsetX - unsnappedX;
                    playerWorldY += playerOffsetY - unsnappedY;
                    if (probeTile(0, 0, 0, 1) == -1)
                        animState = ((index & -2) == 40 ? 40 : 56) + (nextAnimState & 1);
                }
                int climbTicks = 0;
                // Stepping states start at climbTicks: 1 or 3, plus a further 4 or 5 when the
                // previous stepping frame was past its middle, or by random choice when coming
                // from another state.
                if ((animState & -2) == 10 || (animState & -2) == 12 || (animState & -2) == 14 || (animState & -2) == 16) {
                    index4 = randomInt(2);
                    if ((index & -2) == 10 || (index & -2) == 12)
                        index4 = animFrame > 4 ? 1 : 0;
                    else if ((index & -2) == 14 || (index & -2) == 16)
                        index4 = animFrame > 5 ? 1 : 0;
                    climbTicks = ((animState & -2) == 10 || (animState & -2) == 12 ? 1 : 3) + index4 * ((animState & -2) == 10 || (animState & -2) == 12 ? 4 : 5);
                }
                int animBase2 = (animState >> 1) * 6;
                animFrame = animTable[animBase2 + 2] + climbTicks % (animTable[animBase2 + 3] + 1 - animTable[animBase2 + 2]);
                if ((animState & -2) == 4 || (animState & -2) == 48) {
                    crouching = true;
                } else if ((animState & -2) == 6 || (animState & -2) == 2) {
                    crouching = false;
                }
            }


        }
        // Event 0 fires whenever the layer or the 128-unit cell changed during the tick.
        if (startLayer != currentLayer || startOffsetX >> 7 != playerOffsetX >> 7 || startOffsetY >> 7 != playerOffsetY >> 7)
            runTriggers(0, -1);
        viewLeft = playerWorldX - 63;
        viewRight = playerWorldX + 62;
        viewTop = playerWorldY - 255;
        viewBottom = playerWorldY - 2;
        switch (animState & -2) {
            case 2:
            case 48:
            case 52:
                viewTop += 128;
                break;
            case 18:
            case 58:
                viewTop -= 75 * animFrame;
                viewBottom -= 75 * animFrame;
                break;
            case 22:
            case 24:
                viewTop -= 128;
                viewBottom -= 128;
                break;
            case 38:
                viewTop -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
                viewBottom -= animFrame < 3 ? animFrame * 50 : (4 - animFrame) * 50;
                break;
        }
        if (objects != null) {
            // interactTarget is cleared every fourth tick, the same ticks on which objects below
            // may set it again.
            if ((midlet.stateTicks & 3) == 0) interactTarget = -1;

            for (int o = 0; o < objects.length; o += 8) {
                int objType = objects[o];
                if (objType == -1) continue;
                int objFlags = objectDefs[3 * objType + 2];
                if ((objFlags & 16125) == 0) continue;
                int objX = objects[o + 2] + layers[objects[o + 1]].originX;
                int objY = objects[o + 3] + layers[objects[o + 1]].originY;
                // Projectiles move 128 units per tick in their direction and, with flag 64, by
                // their vertical step as well. Hitting ground removes them. One whose old or new x
                // is within the view box (16 units of slack) and whose y is inside it deals 128
                // damage with flag 4, otherwise type 0's damage, and is removed.
                if ((objFlags & 68) != 0) {
                    int startObjX = objX;
                    objects[o + 2] += objects[o + 4] * 128;
                    int nextObjX = objX + objects[o + 4] * 128;
                    if ((objFlags & 64) != 0) {
                        objects[o + 3] += objects[o + 7];
                        objY += objects[o + 7];
                    }
                    if (tileAt(nextObjX, objY - 64, 0, 1) == -1) {
                        if ((nextObjX >= viewLeft - 16 && nextObjX <= viewRight + 16 || startObjX >= viewLeft - 16 && startObjX <= viewRight + 16) && objY >= viewTop && objY <= viewBottom) {
                            health -= (objFlags & 4) != 0 ? 128 : enemyDefs[1] & 255;
                            midlet.playMusic(0);
                            objects[o] = -1;
                            midlet.vibrateFlag = 0;
                        }
                    } else {
                        objects[o] = -1;
                    }
                } else if ((objFlags & 2080) != 0) {
                    // Flag 32 or 2048 objects count up every tick. While the state is 1, they deal
                    // 96 per tick inside a box whose lower reach grows by 32 per count, and the
                    // state returns to 0 at count 4.
                    objects[o + 4]++;
                    if (objects[o + 6] == 1) {
                        if (objX >= viewLeft - 32 && objX <= viewRight + 32 && objY >= viewTop && objY <= viewBottom + objects[o + 4] * 32)
                            health -= 96;
                        if (objects[o + 4] == 4)
                            objects[o + 6] = 0;
                    }
                } else if ((objFlags & 640) != 0) {
                    // Phase moves toward 4 or 12. While it is nonzero, the object deals 64 per
                    // tick within 92 units sideways and a lower reach of 25 units per phase.
                    if (objects[o + 4] < 4 || objects[o + 4] > 6 && objects[o + 4] < 12)
                        objects[o + 4]++;
                    int phase = objects[o + 4];
                    if (phase > 6) phase = 12 - phase;
                    if (phase != 0 && objX >= viewLeft - 92 && objX <= viewRight + 92 && objY >= viewTop && objY < viewBottom + phase * 25)
                        health -= 64;
                } else if ((objFlags & 8) != 0) {
                    // Every other tick, a flag 8 object counts as pressed when the player's feet
                    // are within 32 units of it or a flag 2 tile rests on it. When that changes
                    // and the condition allows, it toggles and fires event 2.
                    if ((midlet.stateTicks & 1) == 0) {
                        boolean near = false;
                        if (viewLeft < objX && viewRight > objX && viewBottom > objY - 32 && viewBottom < objY + 32)
                            near = true;
                        else if (tileAt(objX, objY - 128, 0, 2) != -1)
                            near = true;
                        if (objects[o + 6] == 0 && near || (objects[o + 6] == 1 && !near)) {
                            int objectNumber = o / 8;
                            if (objectScripts[(objectNumber << 1) + objects[o + 6]] == null || evaluateCondition(objectScripts[(objectNumber << 1) + objects[o + 6]], 0)) {
                                objects[o + 6] = 1 - objects[o + 6];
                                switchStates[objects[objectNumber * 8 + 5]] = (byte) objects[objectNumber * 8 + 6];
                                runTriggers(2, objects[objectNumber * 8 + 5]);
                                midlet.playMusic(5);
                            }
                        }
                    }
                } else if ((objFlags & 17) != 0) {
                    // Every fourth tick, an object in reach sets interactTarget: flag 16 at the
                    // feet or 128 units ahead, flag 1 at 64 units ahead when its condition allows
                    // a toggle.
                    if ((midlet.stateTicks & 3) == 0) {
                        if ((objFlags & 16) != 0) {
                            if (objY == playerWorldY && (objX == playerWorldX || objX == playerWorldX + 128 - ((animState & 1) << 8)))
                                interactTarget = 0;
                        } else if (objY == playerWorldY && objX == playerWorldX + (64 - ((animState & 1) << 7))) {
                            int objectNumber = o / 8;
                            if (objectScripts[(objectNumber << 1) + objects[o + 6]] == null || evaluateCondition(objectScripts[(objectNumber << 1) + objects[o + 6]], 0))
                                interactTarget = 0;
                        }
                    }
                }
            }
        }
        if (enemies != null) {
            for (int e = 0; e < enemies.length; e += 9) {
                int eType = enemies[e];
                if (eType == -1) continue;
                // Dying enemies advance until row 2's last frame and stay there, still drawn,
                // since their type slot is kept.
                if (enemies[e + 7] >= 32) {
                    if (enemies[e + 7] != 31 + enemyDefs[7 * eType + 6])
                        enemies[e + 7]++;
                } else if (enemies[e + 5] <= 0) {
                    // When hit points reach 0 or less, the enemy starts dying.
                    enemies[e + 7] = 32;
                    if (eType == 0) midlet.playMusic(12);
                } else {
                    int ex = enemies[e + 2];
                    int ey = enemies[e + 3] + layers[enemies[e + 1]].originY;
                    int ew = ex + layers[enemies[e + 1]].originX;
                    int dirStep = enemies[e + 4];
                    int skipMove = 0;
                    int stepRate = 1;
                    // An enemy engages only when its world y lies between 64 below viewTop and
                    // viewBottom plus 80 for type 0, or plus 16 for type 1.
                    boolean inRange = ey > viewTop + 64 && ey < viewBottom + ((1 - eType) * 64 + 16);

                    // Patrol bounds are rebuilt when unset or when the enemy is outside them. The
                    // scan extends in half-cell steps while the body-height space is free and, for
                    // type 1, ground lies below. Bounds pack as left >> 6 in the high byte and
                    // right >> 6 in the low byte, so 1280 and 1920 pack as 20 << 8 | 30.
                    if (enemies[e + 8] == 0 || ew < (enemies[e + 8] & 65280) >> 8 << 6 || ew > (enemies[e + 8] & 255) << 6) {
                        int leftEdge = ew & 65408;
                        int rightEdge = ew & 65408;
                        while (tileAt(leftEdge - 64, ey - (2 - eType) * 128, 0, 1) == -1 && (eType == 0 || tileAt(leftEdge - 64, ey, 0, 1) != -1))
                            leftEdge -= 128;
                        while (tileAt(rightEdge + 192, ey - (2 - eType) * 128, 0, 1) == -1 && (eType == 0 || tileAt(rightEdge + 192, ey, 0, 1) != -1))
                            rightEdge += 128;
                        enemies[e + 8] = ((leftEdge >> 6) << 8) | (rightEdge >> 6);
                    }
                    // Outside cooldown, a player beyond the patrol bounds is ignored.
                    if (inRange && enemies[e + 6] == 0 && ((playerWorldX & 65408) < (enemies[e + 8] & 65280) >> 8 << 6 || (playerWorldX & 65408) > (enemies[e + 8] & 255) << 6)) {
                        inRange = false;
                    }
                    if (inRange) {
                        // Enemies face the player: type 1 always, type 0 only when more than 256
                        // units away.
                        if (eType == 1 || ew < playerWorldX - 256 || ew > playerWorldX + 256)
                            enemies[e + 4] = ew > playerWorldX ? -1 : 1;
                        // During cooldown, type 1 faces away each tick and keeps moving, while
                        // type 0 stands and animates only while its row is 1 or more.
                        if (enemies[e + 6] != 0) {
                            enemies[e + 6]--;
                            if (eType == 1)
                                enemies[e + 4] = -enemies[e + 4];
                            else {
                                skipMove = 1;
                                stepRate = enemies[e + 7] >= 16 ? 1 : 0;
                            }
                        } else if (eType == 1) {
                            // Type 1 strikes within 192 units: damage from its definition,
                            // cooldown set, and attack row 1.
                            if (ew > playerWorldX - 192 && ew < playerWorldX + 192) {
                                enemies[e + 6] = enemyDefs[7 * eType + 3];
                                health -= enemyDefs[7 * eType + 1] & 255;
                                midlet.playMusic(0);
                                enemies[e + 7] = 16;
                                stepRate = 0;
                            }
                        } else if (ew < playerWorldX - 192 || ew > playerWorldX + 192) {
                            // Type 0 fires from beyond 192 units when its projectile slot is free,
                            // with a chance of 1 in cooldown / 2 per tick.
                            int slotIdx = objects.length - (e / 9 + 1) * 8;
                            if (objects[slotIdx] == -1 && randomInt(enemyDefs[7 * eType + 3] >> 1) == 1) {
                                enemies[e + 6] = enemyDefs[7 * eType + 3] >> 1;
                                enemies[e + 7] = 16;
                                stepRate = 0;
                                objects[slotIdx] = 7;
                                objects[slotIdx + 1] = 0;
                                objects[slotIdx + 2] = ew + 128 * enemies[e + 4];
                                objects[slotIdx + 3] = ey - 128;
                                objects[slotIdx + 4] = enemies[e + 4];
                                int dist = playerWorldX - ew >> 7;
                                // The vertical step aims at the view box centre: height difference
                                // over the distance in half cells, at least 1. Four half cells
                                // away and 512 lower gives 128 per tick.
                                objects[slotIdx + 7] = ((viewTop + viewBottom >> 1) - objects[slotIdx + 3]) / (dist == 0 ? 1 : dist > 0 ? dist : -dist);
                                midlet.playMusic(11);

                            }
                        }
                    } else
                        enemies[e + 6] = 0;
                    // An enemy moves only while the player is within 1500 units on at least one
                    // axis.
                    if (playerWorldX < ew + 1500 && playerWorldX > ew - 1500 || playerWorldY < ey + 1500 && playerWorldY > ey - 1500) {
                        if (skipMove == 0) {
                            ex += ((enemyDefs[7 * eType + 2] & 255) >> 2) * enemies[e + 4];
                            int probeX = ew + ((enemyDefs[7 * eType + 2] & 255) >> 2) * enemies[e + 4];
                            // On entering a new half cell, a wall ahead (two half cells high for
                            // type 0), no ground ahead, or a 1-in-48 chance while disengaged
                            // cancels the step. The enemy then turns if the way back is clear.
                            if ((ex & 65408) != (enemies[e + 2] & 65408))
                                if (tileAt(probeX + 128 * enemies[e + 4], ey - 128, 0, 1) != -1 || eType == 0 && tileAt(probeX + 128 * enemies[e + 4], ey - 256, 0, 1) != -1 || tileAt(probeX + 128 * enemies[e + 4], ey, 0, 1) == -1 || (!inRange && randomInt(48) == 16)) {
                                    if (tileAt(probeX - 256 * enemies[e + 4], ey - 128, 0, 1) == -1 && (eType == 1 || tileAt(probeX - 256 * enemies[e + 4], ey - 256, 0, 1) == -1) && tileAt(probeX - 256 * enemies[e + 4], ey, 0, 1) != -1)
                                        enemies[e + 4] = -enemies[e + 4];
                                    ex = enemies[e + 2];
                                    stepRate = 0;
                                }
                        }
                        if (stepRate != 0) {
                            enemies[e + 2] = ex;
                            // The frame advances within the current row by that row's frame count.
                            // When row 1 wraps to frame 0 (value 16), the animation switches to
                            // row 0's last frame, so the next step starts row 0.
                            enemies[e + 7] = (enemies[e + 7] & 240) + ((enemies[e + 7] & 15) + 1) % enemyDefs[7 * eType + 4 + (enemies[e + 7] >> 4)];
                            if (enemies[e + 7] == 16)
                                enemies[e + 7] = enemyDefs[7 * eType + 4] - 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns 0 to i - 1 from the low 24 bits of the next random int; i must be positive.
     */
    public static int randomInt(int i) {
        return (random.nextInt() & 16777215) % i;
    }

    public final void paint(Graphics graphics) {
        midlet.paintScreen(graphics);
    }

    /**
     * Copies the key flags into midlet.keyStates: a pending press sets the key down and is
     * consumed, so a press released before this call is still seen once. A release clears the key
     * only when no press is pending. Then a repaint is requested.
     */
    public final void processKeys() {
        for (int i = 0; i < 19; i++) {
            if (keyPressedFlags[i]) {
                keyPressedFlags[i] = false;
                midlet.keyStates[i] = true;
            } else if (keyReleasedFlags[i]) midlet.keyStates[i] = false;
        }
        repaint();
    }

    /**
     * Digits map to 0-9, pound to 10 and star to 11. Other keys go through game actions: up 12,
     * down 13, left 14, right 15, fire 16. Unmapped keys are ignored.
     */
    public final void setKeyState(int keyCode, boolean pressed) {
        int key = -1;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) key = keyCode - KEY_NUM0;
        else if (keyCode == KEY_STAR) key = 11;
        else if (keyCode == KEY_POUND) key = 10;
        else {
            int gameAction = getGameAction(keyCode);
            if (gameAction == UP) key = 12;
            else if (gameAction == LEFT) key = 14;
            else if (gameAction == RIGHT) key = 15;
            else if (gameAction == DOWN) key = 13;
            else if (gameAction == FIRE) key = 16;
        }
        if (key != -1) {
            keyReleasedFlags[key] = !pressed;
            if (pressed) keyPressedFlags[key] = true;
        }
    }

    public final void keyPressed(int keyCode) {
        setKeyState(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    public final void hideNotify() {
        midlet.pauseApp();
    }

    public final void showNotify() {
        midlet.startApp();
    }

    static {
        random = new Random();
    }
}
