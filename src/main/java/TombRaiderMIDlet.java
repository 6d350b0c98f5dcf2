/*
 * Runs the game's application lifecycle and its screen state machine: the constructor fills one
 * large byte buffer from the /r0 resource, reads the first text string and schedules a timer task
 * every 100 ms, and readBytes, loadImage, readShorts and readInts cut images, tables and menu
 * layouts out of that buffer by offset. updateGame advances the screen chosen by gameState each
 * tick and paintScreen draws it, while setScreen drops and rebuilds the widgets in scrWidgets from
 * the row triples in sceneDescs whenever the screen changes. Menu screens share scrollPos,
 * scrollTarget, selectedItem and the slideIn and slideOut counters between pollInput, which moves
 * them, and paintScreen, which draws and selects from them. Options, key mappings and level
 * progress go to a record store in saveRecord and come back in the first loading tick of
 * updateGame; the buffer must be filled and loadText(0) run before setScreen(0).
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TombRaiderMIDlet extends MIDlet {
	public GameView gameCanvas;
	public GameTickTask frameTask;
	public Timer gameTimer;
	public Display display;
	/**
	 * Starts true, so the first startApp sets the canvas current; while it is set, paintScreen and
	 * updateGame return at once.
	 */
	public boolean isPaused = true;
	/**
	 * Nineteen pressed flags: indices 0 to 11 are the keys whose characters keyStr lists and the
	 * only ones keyMappings points at, while pollInput reads 12 and 13 to step the menu up and
	 * down, 14 and 15 to pick the menu column and 16 and 18 to select.
	 */
	public boolean[] keyStates;
	/**
	 * Stays -1 until the constructor's setScreen(0); each value picks a branch in updateGame and
	 * paintScreen, and 19 runs the level through gameCanvas.
	 */
	public byte gameState = -1;
	public Font font;
	public int stateTicks;
	/**
	 * On tall menus slots 0 and 1 hold the scroll bar track and thumb, on the map screens the
	 * frame and the map image, and slot j+2 belongs to the j-th row triple of sceneDescs.
	 */
	public TextWidget[] scrWidgets = new TextWidget[16];
	/**
	 * Three bytes per menu row: a text index or -1, the screen to switch to when the row is chosen
	 * or -1, and a type byte whose low nibble is 4, 5 or 6 (only 5 can be selected) and whose high
	 * nibble 0x10 or 0x20 puts the row in the left or right half of a shared line.
	 */
	public byte[] sceneDescs;
	public int contentHeight;
	/**
	 * 1 while the key-mapping screen waits for the new key of selectedItem, 0 otherwise.
	 */
	public int awaitingKey;
	/**
	 * Entry animation counter: layoutMenu sets it to 16 and pollInput lowers it by 2 a tick, so
	 * rows slide in over eight ticks.
	 */
	public int slideIn;
	/**
	 * Exit animation counter: set to 2 on a choice and raised by 2 each tick in pollInput until it
	 * reaches 16, which opens the chosen row's target screen.
	 */
	public int slideOut;
	/**
	 * 0 or 1; decides which half of a shared line may be selected, set by the column keys in
	 * pollInput.
	 */
	public int menuColumn;
	/**
	 * On menus, the pixels scrolled into the list; on the map screens, the shown level times 256
	 * plus a fraction, stepped 64 at a time toward scrollTarget.
	 */
	public int scrollPos;
	public int selectedItem;
	public int scrollTarget;
	public int selectedItemY;
	public int animTicks;
	/**
	 * Background grid of 5 rows by 6 columns: the high nibble of a byte picks an entry of
	 * gameCanvas.tileImages, the low two bits the 48-pixel column and the next two bits the
	 * 48-pixel row inside that image.
	 */
	public byte[] tilesL0;
	/**
	 * Overlay tiles in the same layout as tilesL0; -1 leaves a cell without overlay.
	 */
	public byte[] tilesL1;
	/**
	 * Ticks since the menu runner appeared; runnerKind holds its kind 0 to 3, or -1 while none is
	 * shown.
	 */
	public int runnerTick;
	public int runnerKind;
	/**
	 * -1 when idle; setting it to 0 starts a 400 ms vibration on the next paint and stops it on
	 * the fifth.
	 */
	public int vibrateFlag = -1;
	public Image logoImage;
	public Image frameImage;
	/**
	 * One 104012-byte buffer read from /r0; every offset passed to readBytes and the loaders built
	 * on it indexes into this array.
	 */
	public byte[][] resourceData = new byte[1][];
	public byte[] allText;
	/**
	 * String i occupies allText from textOffsets[i] up to textOffsets[i+1], one byte per
	 * character, so only the low 8 bits of each character are kept.
	 */
	public short[] textOffsets;
	public byte[] levelData;
	public boolean renderReady;
	public boolean rendering;
	public boolean keysChanged;
	/**
	 * Bit 1 mutes playMusic, bit 2 stops playBgm, bit 4 blocks vibration, and bit 8, set after the
	 * tutorial, makes the second row of screen 6 selectable.
	 */
	public byte userOptions;
	/**
	 * Action i fires on keyStates[keyMappings[i]]; each entry is an index 0 to 11 into keyStr, and
	 * the mapping screen swaps entries so no two share a key.
	 */
	public byte[] keyMappings = new byte[7];
	/**
	 * Finished levels, 0 to 15; the map lets the player enter any level up to levelsCompleted + 1.
	 */
	public byte levelsCompleted;
	/**
	 * Per-level state stored when level n is finished, at index n-1, and copied back when level
	 * n+1 starts.
	 */
	public short[] levelHealth = new short[14];
	public byte[] levelTimerActive = new byte[14];
	public byte[] levelTimerValue = new byte[14];
	/**
	 * Fourteen blocks of 32 inventory slots, one block per stored level.
	 */
	public byte[] levelInventory = new byte[448];
	/**
	 * Best elapsed ticks for level 0, with 0 meaning none yet; only its low 16 bits are saved.
	 */
	public int bestTime;
	public Player bgm;
	public Player[] sfx;
	public int loadingPercent;
	/**
	 * playBgm only tests it against null, so its content is never read.
	 */
	public int[] menuTune = {0};
	public String keyStr = "0123456789#*";
	/**
	 * Time of the last backlight refresh, used by keepLightsOn to limit calls to one per 200 ms.
	 */
	public static long lastLightsTime = 0L;

	/**
	 * Loads the resource buffer, builds the canvas and tick task, reads the first string for the
	 * loading screen, shows state 0 and starts the timer.
	 */
	public TombRaiderMIDlet() {
		System.gc();

		keyStates = new boolean[19];
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// Fixed size; every table and image offset in this class assumes this buffer.
		resourceData[0] = new byte[104012];
		try {
			System.gc();
			InputStream inputstream = getClass().getResourceAsStream("/r0");
			// One read may return fewer bytes than asked, so reads go on until the array is full or the data ends.
			for (int n = 0, r; n < resourceData[0].length && (r = inputstream.read(resourceData[0], n, resourceData[0].length - n)) > 0; n += r) ;
			inputstream.close();
			System.gc();
		} catch (Exception exception) {
		}

		gameCanvas = new GameView(this);
		display = Display.getDisplay(this);
		frameTask = new GameTickTask(this);
		// Only string 0 is read here; the other 153 follow in loadText(1) during the first loading
		// tick.
		loadText(0);
		setScreen(0);
		gameTimer = new Timer();
		// First run at once, then every 100 ms.
		gameTimer.schedule(frameTask, 0L, 100L);
	}

	/**
	 * Mode 0 allocates the text tables and reads string 0; any other mode rereads all 154 strings
	 * from the start of /text into the same tables while drawing progress from 80 to 95 percent.
	 * Offsets chain, so string i+1 starts where string i ended, with textOffsets[0] left at 0.
	 */
	public final void loadText(int mode) {
		System.gc();
		if (mode == 0) {
			allText = new byte[10240];
			textOffsets = new short[155];
		}
		int totalStrings = mode != 0 ? 154 : 1;
		try {
			InputStream inputstream = getClass().getResourceAsStream("/text");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			for (int i = 0; i < totalStrings; i++) {
				char[] chars = datainputstream.readUTF().toCharArray();
				for (int j = 0; j < chars.length; j++) {
					allText[textOffsets[i] + j] = (byte) chars[j];
				}

				textOffsets[i + 1] = (short) (textOffsets[i] + chars.length);
				if (mode > 0) {
					// Progress is drawn on strings 1, 17, 33 and so on; for i = 145 it is 80 +
					// 2175 / 154 = 94 percent.
					if ((i & 0xf) == 1) {
						showLoading(80 + (15 * i) / totalStrings);
					}
				}
			}

			inputstream.close();
		} catch (Exception exception) {
			// On an error the strings read so far stay, and later offsets keep their previous
			// values.
			exception.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Switches to state 0 with string 0 as caption, asks the canvas to repaint, blocks until
	 * paintScreen has drawn that frame, then restores the previous state. Load code calls it
	 * between slow steps, such as 2, 75 and 100 percent around loadStage, so the bar moves.
	 */
	public final void showLoading(int progress) {
		byte oldState = gameState;

		gameState = 0;
		scrWidgets[0] = new TextWidget(this);
		scrWidgets[0].setTextRange(0, 0, 240);
		scrWidgets[0].color = 0xffffff;
		renderReady = false;
		loadingPercent = progress;
		keepLightsOn();
		gameCanvas.processKeys();
		gameCanvas.serviceRepaints();
		try {
			// the loading screen clears widget 0 once it has been drawn
			while (scrWidgets[0] != null) {
				Thread.sleep(5L);
			}
		} catch (InterruptedException interruptedexception) {
		}

		renderReady = true;
		gameState = oldState;
	}

	/**
	 * Shifts each tile row one column left and fills the new right column with tile 28 and, one
	 * time in 16, overlay 9. It runs six times at load to fill the grid, then once each time the
	 * menu background has moved a full 48-pixel tile.
	 */
	public final void scrollTiles() {
		int width = 6;
		int rows = 5;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < width - 1; j++) {
				tilesL0[(i * width) + j] = tilesL0[(i * width) + j + 1];
				tilesL1[(i * width) + j] = tilesL1[(i * width) + j + 1];
			}

		}

		for (int i = 0; i < rows; i++) {
			tilesL0[((i + 1) * width) - 1] = 28;
			tilesL1[((i + 1) * width) - 1] = -1;
			if (GameView.randomInt(16) == 0) {
				tilesL1[((i + 1) * width) - 1] = 9;
			}
		}

	}

	/**
	 * Builds effect players once: the 104-byte table at 75968 is read as 26 big-endian ints
	 * forming 13 (offset, length) pairs, and only indices with a nonzero length get a player,
	 * streamed from /rm1 to /rm13. A player that fails to build stays null and is skipped by
	 * playMusic.
	 */
	public final void loadMusic() {
		if (sfx != null) {
			return;
		}
		byte[][] effects = new byte[13][];
		int[] effectTable = readInts(75968, 104);
		for (int i = 0; i < 13; i++) {
			if (effectTable[(i << 1) + 1] != 0) {
				effects[i] = readBytes(effectTable[i << 1], effectTable[(i << 1) + 1]);
			}
		}

		sfx = new Player[13];
		for (int i = 0; i < 13; i++) {
			if (effects[i] != null) {
				try {
					sfx[i] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/rm").append(i + 1).toString()), "audio/midi");
					sfx[i].realize();
				} catch (Exception exception) {
				}
			}
		}

	}

	/**
	 * Plays effect i once at full volume, or with -1 stops every effect player; it does nothing
	 * before loadMusic, while bit 1 of userOptions is set or when slot i has no player, and all
	 * player errors are ignored.
	 */
	public final void playMusic(int i) {
		if (sfx == null) {
			return;
		}
		if ((userOptions & 1) != 0) {
			return;
		}
		if (i != -1 && sfx[i] == null) {
			return;
		}
		try {
			int state = 0;
			if (i != -1) {
				state = sfx[i].getState();
			}
			// Any player holding the device is stopped before a new track starts, unless the
			// requested one is already playing.
			if (i == -1 || (state != Player.PREFETCHED && state != Player.STARTED)) {
				for (int k = 0; k < 13; k++) {
					if (sfx[k] != null) {
						int playerState = sfx[k].getState();
						if (playerState == Player.PREFETCHED || playerState == Player.STARTED) {
							sfx[k].stop();
							// deallocate returns the player to REALIZED, releasing what
							// prefetching acquired, so the next start prefetches again.
							sfx[k].deallocate();
						}
					}
				}

			}
			if (i != -1) {
				((VolumeControl) sfx[i].getControl("VolumeControl")).setLevel(100);
				sfx[i].setLoopCount(1);
				sfx[i].start();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * A null tune or bit 2 of userOptions stops and deallocates the background player; otherwise
	 * the effect players are stopped, the looping player for /tune.mid is created on first use,
	 * and it is started unless already running.
	 */
	public final void playBgm(int[] tune) {
		if (tune == null || (userOptions & 2) != 0) {
			try {
				if (bgm != null) {
					bgm.stop();
					bgm.deallocate();
				}
			} catch (Exception exception) {
			}
			return;
		}
		// Every effect player is stopped before the tune starts.
		playMusic(-1);
		try {
			if (bgm == null) {
				bgm = Manager.createPlayer(getClass().getResourceAsStream("/tune.mid"), "audio/midi");
				bgm.realize();
				bgm.setLoopCount(-1);
			}
			if (bgm.getState() != Player.STARTED) {
				bgm.start();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Rewrites the save as one record: the store is deleted and recreated, so the new record gets
	 * ID 1, which the load in updateGame reads. Layout: version 1, options, 7 mappings,
	 * levelsCompleted, 14 big-endian health shorts, 14 timer flags, 14 timer values, 448 inventory
	 * bytes, 2 bytes of bestTime, then collectedFlags, 516 bytes before the flags.
	 */
	public final void saveRecord() {
		if (gameCanvas == null) {
			return;
		}
		// keyMappings starts as all zeros, so until the first load fills it this returns without
		// writing.
		if (keyMappings[0] == keyMappings[1]) {
			return;
		}
		try {
			RecordStore.deleteRecordStore("TombRaider1");
		} catch (Exception exception) {
		}
		System.gc();

		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();

			output.write(1);
			output.write(userOptions);
			output.write(keyMappings, 0, 7);
			output.write(levelsCompleted);
			for (int j = 0; j < 14; j++) {
				// write keeps only the low 8 bits of its argument, so each health value goes out
				// high byte first.
				output.write(levelHealth[j] >> 8);
				output.write(levelHealth[j]);
			}
			output.write(levelTimerActive, 0, 14);
			output.write(levelTimerValue, 0, 14);
			output.write(levelInventory, 0, 448);
			// Only the low 16 bits of bestTime are kept.
			output.write(bestTime >> 8);
			output.write(bestTime);
			output.write(gameCanvas.collectedFlags);
			output.close();
			byte[] record = output.toByteArray();
			RecordStore recordstore = RecordStore.openRecordStore("TombRaider1", true);

			try {
				recordstore.addRecord(record, 0, record.length);
			} finally {
				recordstore.closeRecordStore();
			}
		} catch (Exception exception) {
		}
		frameTask.startTime = 0;
	}

	/**
	 * Returns the highest pressed index, or -1, and clears every flag; with 3 and 16 held it
	 * returns 16.
	 */
	public final int consumeKey() {
		int i = -1;
		for (int j = 0; j < 19; j++) {
			if (keyStates[j]) {
				i = j;
			}
			keyStates[j] = false;
		}

		return i;
	}

	public final void startApp() {
		// The host hides and shows a canvas that is set current again, and showNotify calls
		// startApp, so the canvas is set current only by a start from pause while it is not
		// shown, and the game is marked running before the host can call back.
		boolean wasPaused = isPaused;
		isPaused = false;
		if (wasPaused && display.getCurrent() != gameCanvas) {
			display.setCurrent(gameCanvas);
		}
		// Keys held across the pause are dropped so none fires on resume.
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = false;
		}

		// Menu screens resume their tune; the running level, the pause screen and screen 27 stay
		// silent.
		if (gameState >= 5 && gameState != 19 && gameState != 20 && gameState != 27) {
			playBgm(menuTune);
		}
	}

	public final void pauseApp() {
		isPaused = true;
		for (int i = 0; i < keyStates.length; i++) {
			keyStates[i] = false;
		}

		// A running level is switched to screen 20, whose choice 0 resumes it in updateGame
		// without reloading.
		if (gameState == 19) {
			setScreen(20);
		}
		if (bgm != null) {
			playBgm(null);
		}
	}

	public final void destroyApp(boolean flag) {
		// Saves before sound and the timer stop, then tells the host the MIDlet is done.
		saveRecord();
		pauseApp();
		gameTimer.cancel();
		notifyDestroyed();
	}

	/**
	 * Drops every widget, clears keys, builds the widgets and row table for newState, then stores
	 * it as gameState and starts or stops the tune. gameState still holds the old screen during
	 * the build, which the check for leaving the mapping screen needs.
	 */
	public final void setScreen(int newState) {
		for (int j = 0; j < 16; j++) {
			scrWidgets[j] = null;
		}

		System.gc();
		consumeKey();
		// Changed mappings are saved once, on leaving screen 14; re-entering 14 itself keeps them
		// pending.
		if (keysChanged && newState != 14 && gameState == 14) {
			saveRecord();
			keysChanged = false;
		}
		stateTicks = 0;
		frameTask.startTime = 0;
		int k = 0;
		switch (newState) {
			case 0:
				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].setTextRange(0, 0, 240);
				scrWidgets[0].color = 0xffffff;
				break;

			case 2:
				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].setImage(loadImage(24291, 952));
				break;

			case 3:
				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].setImage(loadImage(25243, 1781));
				break;

			case 4:
				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].setImage(loadImage(27024, 3939));
				break;

			case 5:
				scrWidgets[0] = new TextWidget(this);
				try {
					scrWidgets[0].setImage(Image.createImage("/start1"));
				} catch (Exception exception) {
				}
				break;

			case 6:
				sceneDescs = readBytes(75737, 18);
				if ((userOptions & 8) != 0) {
					// Index 5 is the type byte of the second row: 5 makes it selectable, 6 plain
					// text, so that row can be chosen only once bit 8 is set.
					sceneDescs[5] = 5;
				} else {
					sceneDescs[5] = 6;
				}
				layoutMenu();
				break;

			case 7:
				gameCanvas.levelIndex = 0;
				sceneDescs = readBytes(75755, 9);
				layoutMenu();
				// Without a scroll bar the list is drawn centred and unscrolled, so raising
				// scrollPos by the first row's height only shifts which row starts selected.
				if (scrWidgets[0] == null) {
					scrollPos += scrWidgets[2].getContentHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 8:
				sceneDescs = readBytes(75848, 12);
				layoutMenu();
				break;

			case 9:
			case 10: {
				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].mode = 10;
				scrWidgets[0].width = 224;
				scrWidgets[0].height = 288;
				scrWidgets[0].scroll = 16;
				scrollPos = 0;
				// The map scrolls from level 1 to the furthest reachable level, capped at index 14
				// when all 15 are done; with 3 finished the target is 768.
				scrollTarget = ((levelsCompleted != 15 ? levelsCompleted : 14) << 8);
				slideIn = 1;
				Image image = createImage(208, 416);
				Graphics g = image.getGraphics();
				g.setColor(0xeecc88);
				g.fillRect(0, 0, 208, 416);
				int boxW = font.stringWidth("18") + 4;
				int boxH = font.getHeight() + 4;
				g.setFont(font);
				int level;
				// ragged border around every level marker
				for (level = 0; level < 15; level++) {
					// Level positions are stored as 0 to 255 and scaled to the map image: x byte
					// 128 gives 200 * 128 / 256 + 4 = 104.
					int cx = ((200 * (levelData[level * 6] & 0xff)) >> 8) + 4;
					int cy = ((392 * (levelData[level * 6 + 1] & 0xff)) >> 8) + 12;
					// Four rings of random specks around each marker, sparser further out, since
					// ring r draws with a chance of 1 in r + 2.
					for (int ring = 0; ring < 4; ring++) {
						for (int dx = -(boxW >> 1) - ring - 2; dx <= (boxW >> 1) + ring + 2; dx++) {
							if (GameView.randomInt(ring + 2) == 1) {
								g.setColor(GameView.randomInt(2) != 1 ? 0xddbb77 : 0xbbaa66);
								g.drawLine(cx + dx, (cy - (boxH >> 1)) - ring - 2, cx + dx, (cy - (boxH >> 1)) - ring - 2);
							}
							if (GameView.randomInt(ring + 2) == 1) {
								g.setColor(GameView.randomInt(5) != 1 ? 0xddbb77 : 0xbbaa66);
								g.drawLine(cx + dx, cy + (boxH >> 1) + ring + 2, cx + dx, cy + (boxH >> 1) + ring + 2);
							}
						}

						for (int dy = -(boxH >> 1) - ring - 2; dy <= (boxH >> 1) + ring + 2; dy++) {
							if (GameView.randomInt(ring + 2) == 1) {
								g.setColor(GameView.randomInt(3) != 1 ? 0xddbb77 : 0xbbaa66);
								g.drawLine((cx - (boxW >> 1)) - ring - 2, cy + dy, (cx - (boxW >> 1)) - ring - 2, cy + dy);
							}
							if (GameView.randomInt(ring + 2) == 1) {
								g.setColor(GameView.randomInt(4) != 1 ? 0xddbb77 : 0xbbaa66);
								g.drawLine(cx + (boxW >> 1) + ring + 2, cy + dy, cx + (boxW >> 1) + ring + 2, cy + dy);
							}
						}

					}

				}
				// dashed paths between consecutive levels
				for (level = 0; level < 14; level++) {
					// Each level record is six bytes: x, y, arrival direction x and y, departure
					// direction x and y; a path leaves level n along its departure direction and
					// reaches level n+1 along that level's arrival direction, each scaled by half
					// a box.
					int fromX = ((200 * (levelData[level * 6] & 0xff)) >> 8) + 4 + ((boxW >> 1) * levelData[(level * 6) + 4]);
					int fromY = ((392 * (levelData[(level * 6) + 1] & 0xff)) >> 8) + 12 + ((boxW >> 1) * levelData[(level * 6) + 5]);
					int toX = ((200 * (levelData[(level * 6) + 6] & 0xff)) >> 8) + 4 + ((boxH >> 1) * levelData[(level * 6) + 8]);
					int toY = ((392 * (levelData[(level * 6) + 7] & 0xff)) >> 8) + 12 + ((boxH >> 1) * levelData[(level * 6) + 9]);
					int distX = fromX > toX ? fromX - toX : toX - fromX;
					int distY = fromY > toY ? fromY - toY : toY - fromY;
					// The step count is about half the path length: for distances 40 and 10 it is
					// (40 + 5) / 2 = 22 steps.
					int steps = distX > distY ? (distX + (distY >> 1)) >> 1 : (distY + (distX >> 1)) >> 1;
					// Paths before the last finished level are drawn red.
					g.setColor(level < levelsCompleted ? 0xff0000 : 0xee9955);
					int lastX = -1, lastY = -1;
					for (int step = 0; step < steps; step++) {
						// progress stays 0 for the first quarter, grows twice as fast through the
						// middle and holds at steps for the last quarter, so the path runs
						// straight out and in along the direction bytes and bends only between.
						int progress = step < (steps >> 2) ? 0 : (step > (3 * steps) >> 2 ? steps : (step - (steps >> 2)) << 1);
						int px = fromX + ((step * levelData[(level * 6) + 4]) << 1) + ((toX - fromX + (((steps - 1 - step) * levelData[(level * 6) + 8]) - (step * levelData[(level * 6) + 4]) << 1)) * progress) / steps;
						int py = fromY + ((step * levelData[(level * 6) + 5]) << 1) + ((toY - fromY + (((steps - 1 - step) * levelData[(level * 6) + 9]) - (step * levelData[(level * 6) + 5]) << 1)) * progress) / steps;
						// Odd steps draw from the previous even point, giving a dashed line.
						if ((step & 1) == 1) {
							g.drawLine(lastX, lastY, px, py);
						} else {
							lastX = px;
							lastY = py;
						}
					}

					g.drawLine(lastX, lastY, lastX, lastY);
				}

				for (level = 0; level < 15; level++) {
					int cx = ((200 * (levelData[level * 6] & 0xff)) >> 8) + 4;
					int cy = ((392 * (levelData[level * 6 + 1] & 0xff)) >> 8) + 12;
					g.setColor(0xeecc88);
					g.fillRect((cx - (boxW >> 1)) - 1, (cy - (boxH >> 1)) - 1, boxW + 2, boxH + 2);
					// Reachable levels get a raised two-pixel bevel, the rest a thin sunken one;
					// only finished levels get a dark label.
					if (level <= levelsCompleted) {
						for (int ring = 0; ring < 2; ring++) {
							g.setColor(0xffeeaa);
							g.drawLine((cx - (boxW >> 1)) - ring, (cy - (boxH >> 1)) - ring, cx + (boxW >> 1) + ring, (cy - (boxH >> 1)) - ring);
							g.drawLine((cx - (boxW >> 1)) - ring, (cy - (boxH >> 1)) - ring, (cx - (boxW >> 1)) - ring, cy + (boxH >> 1) + ring);
							g.setColor(0xbbaa66);
							g.drawLine((cx - (boxW >> 1)) - ring, cy + (boxH >> 1) + ring, cx + (boxW >> 1) + ring, cy + (boxH >> 1) + ring);
							g.drawLine(cx + (boxW >> 1) + ring, (cy - (boxH >> 1)) - ring, cx + (boxW >> 1) + ring, cy + (boxH >> 1) + ring);
						}

					} else {
						g.setColor(0xffeeaa);
						g.drawLine((cx - (boxW >> 1)) + 1, cy + (boxH >> 1), (cx + (boxW >> 1)) - 1, cy + (boxH >> 1));
						g.drawLine(cx + (boxW >> 1), (cy - (boxH >> 1)) + 1, cx + (boxW >> 1), (cy + (boxH >> 1)) - 1);
						g.setColor(0xbbaa66);
						g.drawLine((cx - (boxW >> 1)) + 1, cy - (boxH >> 1), (cx + (boxW >> 1)) - 1, cy - (boxH >> 1));
						g.drawLine(cx - (boxW >> 1), (cy - (boxH >> 1)) + 1, cx - (boxW >> 1), (cy + (boxH >> 1)) - 1);
					}
					g.setColor(level < levelsCompleted ? 0 : 0xbbaa66);
					g.drawString(String.valueOf(level + 1), cx, cy - (boxH >> 1) + 2, Graphics.TOP | Graphics.HCENTER);
				}

				scrWidgets[1] = new TextWidget(this);
				scrWidgets[1].setImage(image);
				scrWidgets[3] = new TextWidget(this);
				scrWidgets[3].setTextRange(61, 0, 224);
				scrWidgets[3].color = 0xffffff;
				// The frame shrinks so the footer text fits below it: 288 + 16 minus the footer
				// height minus 4.
				scrWidgets[0].height = (scrWidgets[0].height + 16 - scrWidgets[3].getContentHeight()) - 4;
				break;
			}
			case 11:
				sceneDescs = readBytes(75866, 12);
				scrWidgets[3] = new TextWidget(this);
				// 0 means no best time yet, so a fixed string stands in for the time.
				if (bestTime == 0) {
					scrWidgets[3].setTextRange(42, 4, 224);
				} else {
					gameCanvas.formatTime(bestTime);
					scrWidgets[3].setText(new String(gameCanvas.timeText), 4, 224);
				}
				layoutMenu();
				if (scrWidgets[0] == null) {
					scrollPos += scrWidgets[2].getContentHeight() + scrWidgets[3].getContentHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 12:
				sceneDescs = readBytes(75956, 12);
				layoutMenu();
				break;

			case 13: {
				sceneDescs = readBytes(75764, 12);
				k = 0;
				// Each option row puts string 22 or 23, chosen by one bit of userOptions, into its
				// own %N template among strings 9 to 11.
				int textIndex = (userOptions & 1) != 0 ? 23 : 22;
				byte[] value = new byte[textOffsets[textIndex + 1] - textOffsets[textIndex]];
				System.arraycopy(allText, textOffsets[textIndex], value, 0, value.length);
				byte[] label = substitutePlaceholder(allText, textOffsets[9], textOffsets[10], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 5, 220);
				k++;
				textIndex = (userOptions & 2) != 0 ? 23 : 22;
				value = new byte[textOffsets[textIndex + 1] - textOffsets[textIndex]];
				System.arraycopy(allText, textOffsets[textIndex], value, 0, value.length);
				label = substitutePlaceholder(allText, textOffsets[10], textOffsets[11], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 5, 220);
				k++;
				textIndex = (userOptions & 4) != 0 ? 23 : 22;
				value = new byte[textOffsets[textIndex + 1] - textOffsets[textIndex]];
				System.arraycopy(allText, textOffsets[textIndex], value, 0, value.length);
				label = substitutePlaceholder(allText, textOffsets[11], textOffsets[12], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 5, 220);
				k++;
				layoutMenu();
				break;
			}

			case 14:
				sceneDescs = readBytes(75818, 30);
				// Rows get their key labels before layoutMenu, which only overwrites rows whose
				// triple has a text index other than -1.
				for (int key = 0; key < 7; key++) {
					scrWidgets[key + 2] = new TextWidget(this);
					setMenuLabel(key, false);
				}
				layoutMenu();
				break;

			case 15: {
				sceneDescs = readBytes(75776, 15);
				k = 0;
				// Name, vendor and version come from the application descriptor attributes.
				byte[] value = getAppProperty("MIDlet-Name").getBytes();
				byte[] label = substitutePlaceholder(allText, textOffsets[55], textOffsets[56], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 4, 220);
				k++;
				value = getAppProperty("MIDlet-Vendor").getBytes();
				label = substitutePlaceholder(allText, textOffsets[56], textOffsets[57], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 4, 220);
				k++;
				value = getAppProperty("MIDlet-Version").getBytes();
				label = substitutePlaceholder(allText, textOffsets[57], textOffsets[58], value);
				scrWidgets[k + 2] = new TextWidget(this);
				scrWidgets[k + 2].setText(new String(label, 0, label.length), 4, 220);
				k++;
				layoutMenu();
				break;
			}

			case 16:
				sceneDescs = readBytes(75791, 9);
				layoutMenu();
				break;

			case 17:
				sceneDescs = readBytes(75800, 9);
				layoutMenu();
				break;

			case 18:
				sceneDescs = readBytes(75809, 9);
				layoutMenu();
				break;

			case 19:
				// Level load: stage data, then effect players, each step followed by a progress
				// frame; the tune is stopped before loadMusic.
				showLoading(2);
				gameCanvas.loadStage(2);
				showLoading(75);
				playBgm(null);
				loadMusic();
				showLoading(100);
				// No runner is shown while a level loads.
				runnerKind = -1;
				gameCanvas.loadLevel();
				gameCanvas.updateCamera();
				break;

			case 20:
				sceneDescs = readBytes(75860, 6);
				layoutMenu();
				// The pause screen appears without the slide-in.
				slideIn = 0;
				break;

			case 21:
				sceneDescs = readBytes(75935, 12);
				layoutMenu();
				break;

			case 22:
				sceneDescs = readBytes(75947, 9);
				layoutMenu();
				break;

			case 23:
				gameCanvas.selectedItem = 0;
				gameCanvas.headerDialog = null;
				gameCanvas.activeDialog = new TextWidget(this);
				gameCanvas.activeDialog.mode = 10;
				gameCanvas.activeDialog.width = 176;
				gameCanvas.activeDialog.height = 56 + (font.getHeight() * 3);
				gameCanvas.activeDialog.scroll = 16;
				k = 0;
				for (int item = 0; item < 16; item++) {
					// Bits 0 to 15 of collectedFlags become item numbers packed at the front of
					// inventory and the rest up to 32 are set to -1; flags 3 give items 0 and 1 in
					// slots 0 and 1.
					if ((gameCanvas.collectedFlags[item >> 3] & (1 << (item & 7))) != 0) {
						gameCanvas.inventory[k++] = (byte) item;
					}
				}

				for (; k < 32; k++) {
					gameCanvas.inventory[k] = -1;
				}

				scrWidgets[0] = new TextWidget(this);
				scrWidgets[0].setTextRange(54, 0, 224);
				scrWidgets[0].color = 0xffffff;
				break;

			case 24:
			case 25:
				if (newState == 24) {
					// Screen 24 follows a new best time, 25 a run that did not beat it; both show
					// the run's elapsed ticks.
					sceneDescs = readBytes(75890, 12);
				} else {
					sceneDescs = readBytes(75878, 12);
				}
				scrWidgets[3] = new TextWidget(this);
				gameCanvas.formatTime(gameCanvas.elapsedTicks);
				scrWidgets[3].setText(new String(gameCanvas.timeText), 4, 224);
				layoutMenu();
				break;

			case 26:
				sceneDescs = readBytes(75902, 9);
				layoutMenu();
				if (scrWidgets[0] == null) {
					scrollPos += scrWidgets[2].getContentHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 27:
				sceneDescs = readBytes(75911, 9);
				layoutMenu();
				if (scrWidgets[0] == null) {
					scrollPos += scrWidgets[2].getContentHeight();
					scrollTarget = scrollPos;
				}
				break;

			case 28:
				sceneDescs = readBytes(75926, 9);
				scrWidgets[2] = new TextWidget(this);
				scrWidgets[2].setImage(loadImage(63063, 11595));
				scrWidgets[3] = new TextWidget(this);
				scrWidgets[3].setTextRange(84, 4, 220);
				layoutMenu();
				break;

			case 29:
				sceneDescs = readBytes(75920, 6);
				layoutMenu();
				break;

			default:
				break;
		}
		gameState = (byte) newState;
		// Screens below 5 stop the tune, as do 19, 20 and 27.
		if (gameState >= 5 && gameState != 19 && gameState != 20 && gameState != 27) {
			playBgm(menuTune);
		} else {
			playBgm(null);
		}
	}

	/**
	 * Puts the key for action index into its row template, string 13 + index, or a placeholder
	 * while waiting for a press; mapping 10 shows keyStr character 10, '#'.
	 */
	public final void setMenuLabel(int index, boolean waiting) {
		byte[] key = new byte[1];
		if (waiting) {
			key[0] = 95;
		} else {
			key[0] = (byte) keyStr.charAt(keyMappings[index]);
		}
		byte[] label = substitutePlaceholder(allText, textOffsets[13 + index], textOffsets[13 + index + 1], key);
		scrWidgets[index + 2].setText(new String(label, 0, label.length), 5, 224);
	}

	/**
	 * A first pass makes one widget per triple and sets its text by type: 4 at width 224, 5 at 220
	 * or 106 in a shared line, 6 at 220. A second pass adds row heights plus 4-pixel gaps to a
	 * 4-pixel top margin, skipping left-half rows whose right partner supplies the height. Scroll,
	 * selection and animation state are then reset for the new menu.
	 */
	public final void layoutMenu() {
		int j = 0;
		for (int i = 0; i < sceneDescs.length; i += 3) {
			if (scrWidgets[j + 2] == null) {
				scrWidgets[j + 2] = new TextWidget(this);
			}
			switch (sceneDescs[i + 2] & 0xf) {
				case 4:
					if (sceneDescs[i] != -1) {
						scrWidgets[j + 2].setTextRange(sceneDescs[i], sceneDescs[i + 2] & 0xf, 224);
					}
					break;

				case 5:
					if (sceneDescs[i] != -1) {
						scrWidgets[j + 2].setTextRange(sceneDescs[i], sceneDescs[i + 2] & 0xf, ((sceneDescs[i + 2] & 0xf0) != 0 ? 110 : 224) - 4);
					}
					break;

				case 6:
					if (sceneDescs[i] != -1) {
						scrWidgets[j + 2].setTextRange(sceneDescs[i], sceneDescs[i + 2] & 0xf, 220);
					}
					break;

				default:
					break;
			}
			j++;
		}

		contentHeight = 4;
		j = 0;
		for (int i = 0; i < sceneDescs.length; i += 3) {
			if ((sceneDescs[i + 2] & 0xf0) != 0x10) {
				contentHeight += scrWidgets[j + 2].getContentHeight() + 4;
			}
			j++;
		}

		// content taller than the visible area gets a scroll bar
		if (contentHeight > 222) {
			scrWidgets[0] = new TextWidget(this);
			scrWidgets[0].mode = 7;
			scrWidgets[0].height = 222;
			scrWidgets[1] = new TextWidget(this);
			scrWidgets[1].mode = 8;
			// The thumb shrinks as content grows: contentHeight 300 gives 46398 / 300 = 154, times
			// 3 over 4 = 115, plus 5 = 120 pixels.
			scrWidgets[1].height = (46398 / contentHeight * 3 >> 2) + 5;
		}
		scrollPos = 0;
		scrollTarget = 0;
		selectedItem = -1;
		menuColumn = 0;
		awaitingKey = 0;
		slideIn = 16;
		slideOut = 0;
	}

	/**
	 * Draws the current screen into the 240x320 canvas, one branch per gameState, then runs the
	 * vibration timer. The default branch draws every menu and also chooses selectedItem from
	 * scrollPos, so selection depends on painting.
	 */
	public final void paintScreen(Graphics g) {
		if (isPaused) {
			return;
		}
		// Waits until no other paint is running and showLoading is not holding the screen;
		// showLoading clears renderReady only while it waits for its own loading frame.
		while (renderReady || rendering) {
			try {
				Thread.sleep(5L);
			} catch (Exception exception) {
			}
		}
		rendering = true;
		g.setClip(0, 0, 240, 320);
		GameView.randomInt(2);
		switch (gameState) {
			case 0:
				if (scrWidgets[0] != null) {
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					scrWidgets[0].paint(g, (240 - scrWidgets[0].width) >> 1, (320 - scrWidgets[0].getContentHeight() - 20) >> 1);
					// The bar is an 80-pixel outline filled 77 * percent / 100 wide: 75 percent
					// fills 57 pixels.
					g.drawRect(80, ((320 + scrWidgets[0].getContentHeight()) - 16) >> 1, 80, 16);
					g.fillRect(82, (((320 + scrWidgets[0].getContentHeight()) - 16) >> 1) + 2, (77 * loadingPercent) / 100, 13);
					// Clearing widget 0 tells showLoading that this loading frame has been drawn,
					// so it can go on.
					scrWidgets[0] = null;
				}
				break;

			case 1:
			case 2:
			case 3:
			case 4:
				// State 4 is drawn on white, state 2 on its own colour, the others on black.
				g.setColor(gameState != 4 ? gameState != 2 ? 0 : 0x663388 : 0xffffff);
				g.fillRect(0, 0, 240, 320);
				scrWidgets[0].paint(g, (240 - scrWidgets[0].width) >> 1, (320 - scrWidgets[0].getContentHeight()) >> 1);
				break;

			case 5:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// Logo and widget 0 are centred together as one block.
				g.drawImage(logoImage, 240 - logoImage.getWidth() >> 1, (320 - logoImage.getHeight() - scrWidgets[0].getContentHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				scrWidgets[0].paint(g, 240 - scrWidgets[0].width >> 1, (320 + logoImage.getHeight() - scrWidgets[0].getContentHeight()) >> 1);
				break;

			case 9:
			case 10: {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				scrWidgets[0].paint(g, 0, 16);
				int footerHeight = scrWidgets[3].getContentHeight() + 4;
				int infoHeight = font.getHeight() << 1;
				// scrollPos holds the map position as level*256 plus a fraction, and adding 128
				// rounds it to the nearest level.
				int level = scrollPos + 128 >> 8;
				int levelX = ((200 * (levelData[level * 6] & 0xff)) >> 8) + 4;
				int levelY = ((392 * (levelData[(level * 6) + 1] & 0xff)) >> 8) + 12;
				// The map window gets what is left of 320 after the 16-pixel top, the footer, two
				// 4-pixel margins and two font lines for the level label.
				int mapHeight = (320 - (16 + footerHeight)) - 4 - 4 - infoHeight;
				int mapScroll;
				if (scrollPos == scrollTarget) {
					mapScroll = levelY - (mapHeight >> 1);
				} else {
					// interpolate between the current and the next level
					int from = scrollPos >> 8;
					int fromY = ((392 * (levelData[(from * 6) + 1] & 0xff)) >> 8) + 12;
					int toY = ((392 * (levelData[(from * 6) + 7] & 0xff)) >> 8) + 12;
					mapScroll = fromY + (((toY - fromY) * (scrollPos & 0xff)) >> 8) - (mapHeight >> 1);
				}
				// Clamped so the window never shows past the 416-pixel map image.
				if (mapScroll < 0) {
					mapScroll = 0;
				} else if (mapScroll > 416 - mapHeight) {
					mapScroll = 416 - mapHeight;
				}
				g.setClip(16, 18, 208, mapHeight);
				scrWidgets[1].paint(g, 16, 18 - mapScroll);
				int boxW = font.stringWidth("18") + 4;
				int boxH = font.getHeight() + 4;
				// stateTicks & 7 folds to 0, 1, 2, 3, 4, 3, 2, 1, so the marker frame brightens
				// and dims in grey steps of 0x3f3f3f over eight ticks.
				int pulse = stateTicks & 7;
				if (pulse > 4) {
					pulse = 8 - pulse;
				}
				g.setColor(0x3f3f3f * pulse);
				g.drawRect((16 + levelX) - (boxW >> 1) - 1, ((17 - mapScroll) + levelY) - (boxH >> 1), boxW + 2, boxH + 2);
				if (scrWidgets[2] == null) {
					scrWidgets[2] = new TextWidget(this);
					int shown = level;
					// For finished levels the label alternates every 20 animTicks between the
					// level name, string 85 + level, and a code from the level number: level 0
					// gives 1 * 29 * 4944 / 100 = 1433, shown as (MP4331).
					if (animTicks % 40 >= 20 && level < levelsCompleted) {
						int code = ((shown + 1) * (shown + 29) * 4944) / 100;
						scrWidgets[2].setText(new StringBuffer().append("(MP").append((code / 100) % 10).append(code % 10).append((code / 10) % 10).append((code / 1000) % 10).append(")").toString(), 0, 208);
					} else {
						scrWidgets[2].setTextRange(85 + shown, 0, 208);
					}
					scrWidgets[2].color = level > levelsCompleted ? 0xbbaa66 : 0;
				}
				g.setClip(0, 0, 240, 320);
				g.setColor(0xddbb77);
				g.drawLine(12, 22 + mapHeight, 228, 22 + mapHeight);
				scrWidgets[2].paint(g, 16, 22 + mapHeight + ((((320 - (16 + footerHeight)) - 4 - 4 - mapHeight) - scrWidgets[2].getContentHeight()) >> 1));
				g.setColor(0);
				g.fillRect(0, 320 - scrWidgets[3].getContentHeight(), 240, scrWidgets[3].getContentHeight());
				scrWidgets[3].paint(g, 240 - scrWidgets[3].width >> 1, 320 - scrWidgets[3].getContentHeight());
				break;
			}

			case 19:
				gameCanvas.drawWorld(g);
				break;

			case 23:
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				gameCanvas.drawMenu(g, false);
				scrWidgets[0].paint(g, 240 - scrWidgets[0].width >> 1, 320 - scrWidgets[0].getContentHeight());
				break;

			case 31:
				break;

			default: {
				int visibleHeight = 222;
				// The left margin is 8 without a scroll bar and 4 with one.
				int left = 4 + (scrWidgets[0] == null ? 4 : 0);
				int top = 74;
				if (scrollPos < 0) {
					scrollPos = 0;
				} else if (scrollPos >= contentHeight) {
					scrollPos = contentHeight - 1;
				}
				int baseY;
				if (contentHeight > visibleHeight) {
					int maxScroll = contentHeight - visibleHeight;
					// The scroll is proportional: scrollPos runs over the content height less
					// the last widget and some margin, and is mapped onto 0..maxScroll, then
					// clamped.
					int scroll = (scrollPos * maxScroll) / (contentHeight - scrWidgets[(sceneDescs.length / 3) + 1].getContentHeight() - 11);
					if (scroll > maxScroll) {
						scroll = maxScroll;
					}
					baseY = top - scroll;
				} else {
					// A short list is centred: contentHeight 150 gives 74 + 36 = 110.
					baseY = top + (visibleHeight - contentHeight >> 1);
				}
				// scrolling tile background
				int tile = 0;
				int y = 56;
				for (int row = 0; row < 5; row++) {
					// The grid moves left by animTicks mod 48, and scrollTiles shifts the data one
					// column as this wraps to 0, so the tiles seem to scroll without a jump.
					int x = -(animTicks % 48);
					for (int col = 0; col < 6; col++) {
						g.setClip(x, y, 48, 48);
						g.drawImage(gameCanvas.tileImages[tilesL0[tile] >> 4], x - ((tilesL0[tile] & 3) * 48), y - (((tilesL0[tile] & 0xc) >> 2) * 48), Graphics.TOP | Graphics.LEFT);
						if (tilesL1[tile] != -1) {
							g.drawImage(gameCanvas.tileImages[tilesL1[tile] >> 4], x - ((tilesL1[tile] & 3) * 48), y - (((tilesL1[tile] & 0xc) >> 2) * 48), Graphics.TOP | Graphics.LEFT);
						}
						tile++;
						x += 48;
					}
					y += 48;
				}

				// A strip of tile image 1 along the bottom, 24 pixels high, scrolls with the grid.
				for (int x = -(animTicks % 48); x < 240; x += 48) {
					g.setClip(x, 296, 48, 24);
					g.drawImage(gameCanvas.tileImages[1], x - 48, 296, Graphics.TOP | Graphics.LEFT);
				}

				g.setClip(0, 74, 240, visibleHeight);
				int direction = -1;
				selectedItem = -1;
				int index = 0;
				int itemY = 4;
				for (int pos = 0; pos < sceneDescs.length; pos += 3) {
					// items slide in and out from alternating sides
					int slide = 0;
					if (slideIn != 0) {
						// While slideIn counts down from 16, each item is offset by its height on
						// screen minus a share that shrinks with slideIn, so items lower down arrive
						// later; slideOut does the same the other way, for leaving.
						slide = (itemY + baseY - 74) * 240 / 222 - (((8 - slideIn) * 240) >> 3);
					} else if (slideOut != 0) {
						slide = (296 - itemY - baseY) * 240 / 222 - (((8 - slideOut) * 240) >> 3);
					}
					// At slideIn 16 every row is at least 240 pixels off screen; at slideIn 8 a
					// row at the top of the window is already in place.
					if (slide < 0) {
						slide = 0;
					}
					// Direction flips per line, so lines arrive from alternating sides; a
					// left-half row does not flip it, so both halves of a line come from the same
					// side.
					int offsetX = slide * direction;
					if ((sceneDescs[pos + 2] & 0xf0) != 0x10) {
						direction = -direction;
					}
					if ((sceneDescs[pos + 2] & 0xf0) == 0x20) {
						offsetX += 118;
					}
					// Mode 1 widgets are centred in the 220-pixel column.
					scrWidgets[index + 2].paint(g, left + offsetX + (scrWidgets[index + 2].mode == 1 ? (220 - scrWidgets[index + 2].width) >> 1 : 0), itemY + baseY);
					// Only type-5 rows can be chosen; the last such row whose top is at or above
					// the scroll position wins, and if none has been chosen yet the first one seen
					// is taken. menuColumn decides which column of a pair may be selected.
					if ((scrollPos >= itemY || selectedItem == -1) && (sceneDescs[pos + 2] & 0xf) == 5) {
						int column = sceneDescs[pos + 2] & 0xf0;
						if (menuColumn == 1 && column != 32 || menuColumn == 0 && column != 16) {
							selectedItem = index;
							selectedItemY = itemY;
						}
					}
					if ((sceneDescs[pos + 2] & 0xf0) != 0x10) {
						itemY += scrWidgets[index + 2].getContentHeight() + 4;
					}
					index++;
				}

				index = 0;
				for (int pos = 0; pos < sceneDescs.length; pos += 3) {
					// Only the selected row is animated.
					scrWidgets[index + 2].animated = selectedItem == index;
					index++;
				}

				if (scrWidgets[0] != null) {
					// The scroll bar slides in or out with the same slideIn and slideOut counters as the
					// menu rows.
					int barOffset = ((slideIn + slideOut) * 8) >> 4;
					scrWidgets[0].paint(g, 232 + barOffset, 74);
					// The thumb travels the track height less 8 pixels of margin and its own
					// length.
					int track = visibleHeight - 4 - 4 - scrWidgets[1].getContentHeight();
					int thumbY = (scrollPos * track) / (contentHeight - scrWidgets[(sceneDescs.length / 3) + 1].getContentHeight() - 8 - 3);
					if (thumbY > track) {
						thumbY = track;
					}
					scrWidgets[1].paint(g, 232 + barOffset, 78 + thumbY);
				}
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, logoImage.getHeight());
				g.drawImage(logoImage, (240 - logoImage.getWidth()) >> 1, 3, Graphics.TOP | Graphics.LEFT);
				if (runnerKind != -1) {
					int frame;
					int speed;
					if ((runnerKind & 1) == 0) {
						frame = (runnerKind > 1 ? 12 : 10) + 1;
						speed = 128;
					} else {
						frame = (runnerKind > 1 ? 16 : 14) + 1;
						speed = 256;
					}
					// The runner enters from the right edge and moves left by 2 px per tick plus
					// speed*48/256/5 px per tick; with speed 256 and runnerTick 10 that is 240 - 20
					// - 96 = 124.
					int runnerX = 240 - (runnerTick << 1) - ((runnerTick * speed * 48) >> 8) / 5;
					byte frameW = gameCanvas.animTable[(frame >> 1) * 6 + 4];
					byte frameH = gameCanvas.animTable[(frame >> 1) * 6 + 5];
					g.setClip(runnerX, 296 - frameH, frameW, frameH);
					gameCanvas.drawPlayer(g, g, frame, runnerTick, runnerX, 296 - frameH, frameW, frameH);
					// The runner is removed once it is fully past the left edge.
					if (runnerX < -frameW) {
						runnerKind = -1;
					}
				}
				break;
			}
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0xffff00);
		// Cleared before the vibration step so the next paint can start.
		rendering = false;
		// After vibrateFlag is set to 0, the first paint starts 400 ms of vibration and the fifth
		// stops it.
		if ((userOptions & 4) == 0 && vibrateFlag != -1) {
			if (vibrateFlag++ == 0) {
				display.vibrate(400);
			} else if (vibrateFlag > 4) {
				display.vibrate(0);
				vibrateFlag = -1;
			}
		}
	}


	/**
	 * Sets display light 0 to level 100 at most once every 200 ms, however often loading and ticks
	 * call it.
	 */
	private final void keepLightsOn() {
		long now = System.currentTimeMillis();
		if (now - lastLightsTime > 200L) {
			DeviceControl.setLights(0, 100);
			lastLightsTime = now;
		}
	}

	/**
	 * One tick: skipped while paused, it keeps the backlight on, counts stateTicks and runs the
	 * branch for gameState; menu branches go through pollInput, and screen changes through
	 * setScreen.
	 */
	public final void updateGame() {
		if (isPaused) {
			return;
		}
		keepLightsOn();
		stateTicks++;
		switch (gameState) {
			case 0:
				// Loading runs once, on the second tick in state 0; its closing setScreen(2)
				// leaves this state.
				if (stateTicks >= 2) {
					showLoading(2);
					gameCanvas.loadStage(1);
					showLoading(75);
					boolean loaded = false;
					try {
						// Record ID 1 holds the save from saveRecord, read back in the same order;
						// a missing or unreadable store, or a first byte other than 1, leaves
						// loaded false.
						RecordStore recordstore = RecordStore.openRecordStore("TombRaider1", false);
						ByteArrayInputStream input;
						try {
							input = new ByteArrayInputStream(recordstore.getRecord(1));
						} finally {
							recordstore.closeRecordStore();
						}
						if (input.read() == 1) {
							userOptions = (byte) input.read();
							// Each array read takes what remains of the record, so a shorter
							// record leaves the tail of later arrays unchanged.
							input.read(keyMappings);
							levelsCompleted = (byte) input.read();
							for (int level = 0; level < 14; level++) {
								levelHealth[level] = (short) (((input.read() & 0xff) << 8) | (input.read() & 0xff));
							}

							input.read(levelTimerActive);
							input.read(levelTimerValue);
							input.read(levelInventory);
							bestTime = ((input.read() & 0xff) << 8) | (input.read() & 0xff);
							input.read(gameCanvas.collectedFlags);
							loaded = true;
						}
						input.close();
					} catch (Exception exception) {
					}
					frameTask.startTime = 0;
					// Without a save the default mappings come from the resource buffer and flag
					// bits 0 and 1 are set, so items 0 and 1 start collected.
					if (!loaded) {
						keyMappings = readBytes(75568, 7);
						gameCanvas.collectedFlags[0] = 3;
					}
					loadText(1);
					logoImage = loadImage(30963, 2137);

					tilesL0 = new byte[30];
					tilesL1 = new byte[30];
					// Six shifts fill all six columns of the fresh background grid.
					for (int col = 0; col < 6; col++) {
						scrollTiles();
					}

					frameImage = loadImage(62703, 360);
					// 90 bytes are 15 level records of 6 bytes.
					levelData = readBytes(75575, 90);

					showLoading(100);
					setScreen(2);
				}
				break;

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Intro screens last 30 ticks or until any key, then step to the next one; screen
				// 5 leads to 6.
				if (stateTicks <= 30 && consumeKey() == -1) {
					break;
				}
				setScreen(gameState + 1);
				break;

			case 7: {
				int selection;
				// Choosing row 1 plays the tutorial: its target is rewritten to 19 so the
				// slide-out that follows opens the level.
				if ((selection = pollInput()) == 1) {
					gameCanvas.levelIndex = 0;
					gameCanvas.tutorial = true;
					sceneDescs[selection * 3 + 1] = 19;
					slideOut = 2;
				}
				break;
			}

			case 9:
			case 10:
				if (slideIn == 0 && scrollTarget == scrollPos) {
					// Keys 14 and 12 and mappings 2 and 0 move back one level, keys 15 and 13 and
					// mappings 3 and 1 forward; 0xe00 is 14 * 256, the last map position.
					if (scrollPos != 0 && (keyStates[14] || keyStates[12] || keyStates[keyMappings[2]] || keyStates[keyMappings[0]])) {
						scrollTarget -= 256;
					} else if (scrollPos != 0xe00 && (keyStates[15] || keyStates[13] || keyStates[keyMappings[3]] || keyStates[keyMappings[1]])) {
						scrollTarget += 256;
					} else if (scrollPos <= levelsCompleted << 8 && (keyStates[16] || keyStates[keyMappings[4]])) {
						gameCanvas.levelIndex = (scrollPos >> 8) + 1;
						// Level n above 1 starts from the state stored when level n-1 was
						// finished; level 1 copies nothing.
						if (gameCanvas.levelIndex != 1) {
							System.arraycopy(levelInventory, (gameCanvas.levelIndex - 2) * 32, gameCanvas.inventory, 0, 32);
							gameCanvas.health = levelHealth[gameCanvas.levelIndex - 2];
							gameCanvas.timerValue = levelTimerValue[gameCanvas.levelIndex - 2];
							gameCanvas.timerActive = levelTimerActive[gameCanvas.levelIndex - 2];
						}
						gameCanvas.tutorial = false;
						gameCanvas.replay = gameState == 10;
						// In normal play picking a level before the next unfinished one goes to
						// confirmation screen 26; replays and the next level start at once.
						setScreen(!gameCanvas.replay && gameCanvas.levelIndex != levelsCompleted + 1 ? 26 : 19);
					}
				} else if (slideIn != 0 && consumeKey() != -1) {
					scrollPos = scrollTarget;
					scrWidgets[2] = null;
				}
				if (gameState != 9 && gameState != 10) {
					break;
				}
				if (scrollTarget != scrollPos) {
					int previous = scrollPos;
					// At 64 per tick a level takes four ticks; the label is dropped when the
					// rounded level changes so paintScreen rebuilds it.
					scrollPos += scrollTarget > scrollPos ? 64 : -64;
					if (((scrollPos + 128) >> 8) != ((previous + 128) >> 8)) {
						scrWidgets[2] = null;
						animTicks = 0;
					}
				} else {
					slideIn = 0;
					// Once settled, the label is rebuilt every 20 ticks, which flips it between
					// name and code.
					if (++animTicks % 20 == 0) {
						scrWidgets[2] = null;
					}
				}
				// Mapping 6 leaves the map for screen 8.
				if (keyStates[keyMappings[6]]) {
					setScreen(8);
				}
				break;

			case 11:
				// Any selection on screen 11 starts level 0 without the tutorial flag.
				if (pollInput() != -1) {
					gameCanvas.levelIndex = 0;
					gameCanvas.tutorial = false;
					setScreen(19);
				}
				break;

			case 13: {
				int selection;
				if ((selection = pollInput()) != -1) {
					int option = 0;
					// Each of the three rows toggles one option bit, rewrites its own target to 13
					// so the slide-out rebuilds this screen with new labels, and saves.
					if (selection == option) {
						if ((userOptions & 1) != 0) {
							userOptions = (byte) (userOptions & ~1);
						} else {
							userOptions = (byte) (userOptions | 1);
						}
						sceneDescs[selection * 3 + 1] = 13;
						slideOut = 2;
						saveRecord();
					}
					if (selection == ++option) {
						if ((userOptions & 2) != 0) {
							userOptions = (byte) (userOptions & ~2);
						} else {
							userOptions = (byte) (userOptions | 2);
						}
						sceneDescs[selection * 3 + 1] = 13;
						slideOut = 2;
						saveRecord();
					}
					if (selection == ++option) {
						if ((userOptions & 4) != 0) {
							userOptions = (byte) (userOptions & ~4);
						} else {
							userOptions = (byte) (userOptions | 4);
						}
						sceneDescs[selection * 3 + 1] = 13;
						slideOut = 2;
						saveRecord();
					}
				}
				break;
			}

			case 14: {
				if (awaitingKey == 1) {
					int pressed = -1;
					// Takes the highest key 0 to 11 held this tick.
					for (int key = 0; key < 12; key++) {
						if (keyStates[key]) {
							pressed = key;
						}
					}

					if (pressed != -1) {
						// Mappings stay distinct by swapping: if action 0 had key 2 and action 3
						// key 5, binding 5 to action 0 gives action 3 key 2.
						for (int action = 0; action < 7; action++) {
							if (action != selectedItem && keyMappings[action] == pressed) {
								keyMappings[action] = keyMappings[selectedItem];
								setMenuLabel(action, false);
							}
						}

						keyMappings[selectedItem] = (byte) pressed;
						setMenuLabel(selectedItem, false);
						awaitingKey = 0;
						consumeKey();
						keysChanged = true;
					}
					break;
				}
				int selection;
				if ((selection = pollInput()) != -1) {
					// Row 8 restores the default mappings and rebuilds the screen, keeping the
					// scroll position so the selection stays put.
					if (selection == 8) {
						int savedScroll = scrollPos;
						int savedTarget = scrollTarget;
						keyMappings = readBytes(75568, 7);
						keysChanged = true;
						setScreen(gameState);
						scrollPos = savedScroll;
						scrollTarget = savedTarget;
						break;
					}
					// Any other row shows the placeholder and waits for a key.
					setMenuLabel(selectedItem, true);
					awaitingKey = 1;
					consumeKey();
				}
				break;
			}

			case 19:
				gameCanvas.updateGame();
				// While warpTimer is below 20 the level runs and mapping 6 pauses it; from 20 on,
				// this tick settles the outcome and leaves the level screen.
				if (gameCanvas.warpTimer < 20) {
					if (keyStates[keyMappings[6]]) {
						setScreen(20);
					}
					break;
				}
				boolean alive = gameCanvas.health > 0;
				if (alive) {
					// Level 0 ends the tutorial, setting option bit 8, or a timed run, which
					// becomes bestTime when there was none or it is faster.
					if (gameCanvas.levelIndex == 0) {
						if (gameCanvas.tutorial) {
							userOptions |= 8;
							setScreen(8);
						} else if (bestTime != 0 && gameCanvas.elapsedTicks >= bestTime) {
							setScreen(25);
						} else {
							bestTime = gameCanvas.elapsedTicks;
							saveRecord();
							setScreen(24);
						}
						playMusic(7);
					} else {
						// A level with a required item counts as completed only when
						// that item is in the inventory.
						boolean completed;
						if (gameCanvas.requiredItem != -1) {
							completed = false;
							for (int slot = 0; slot < 32; slot++) {
								if (gameCanvas.inventory[slot] == gameCanvas.requiredItem) {
									completed = true;
								}
							}
						} else {
							completed = true;
						}
						playMusic(completed ? 7 : 8);
						if (completed) {
							// A replay returns to the map at that level and stores nothing; the
							// fifteenth finish goes to screen 28; otherwise the inventory, health
							// and timer are stored at index levelIndex - 1 for the next level.
							if (gameCanvas.replay) {
								setScreen(10);
								// Level 3 puts the map at 2 * 256 = 512.
								scrollPos = gameCanvas.levelIndex - 1 << 8;
								scrollTarget = scrollPos;
							} else if (++levelsCompleted == 15) {
								setScreen(28);
							} else {
								System.arraycopy(gameCanvas.inventory, 0, levelInventory, (gameCanvas.levelIndex - 1) * 32, 32);
								levelHealth[gameCanvas.levelIndex - 1] = (short) gameCanvas.health;
								levelTimerValue[gameCanvas.levelIndex - 1] = (byte) gameCanvas.timerValue;
								levelTimerActive[gameCanvas.levelIndex - 1] = (byte) gameCanvas.timerActive;
								setScreen(9);
								scrollPos = levelsCompleted - 1 << 8;
							}
						} else {
							// Ending without the required item leads to screen 27.
							setScreen(27);
						}
					}
				} else {
					// Death in the tutorial goes back to screen 6, elsewhere to 29.
					setScreen(gameCanvas.tutorial && gameCanvas.levelIndex == 0 ? 6 : 29);
					playMusic(8);
				}
				// Every outcome is saved.
				saveRecord();
				break;

			case 20:
				if (pollInput() == 0) {
					// Resuming sets gameState directly, since setScreen(19) would load the level
					// anew.
					gameState = 19;
					consumeKey();
				}
				break;

			case 23:
				if (gameCanvas.handleMenuInput()) {
					gameCanvas.activeDialog = null;
					setScreen(6);
				}
				break;

			case 26: {
				int selection;
				if ((selection = pollInput()) == 2) {
					// Restarting from an earlier level lowers levelsCompleted to the level before
					// it, so finishing that level counts on from there.
					levelsCompleted = (byte) (gameCanvas.levelIndex - 1);
					saveRecord();
					setScreen(19);
					break;
				}
				if (selection == 1) {
					setScreen(9);
					scrollPos = gameCanvas.levelIndex - 1 << 8;
					scrollTarget = scrollPos;
				}
				break;
			}

			case 27:
			case 29: {
				int selection = pollInput();
				if (gameState == 27 && selection == 1) {
					// Choice 1 on screen 27 retries at once by resetting warpTimer and fadeTimer
					// without reloading.
					gameCanvas.warpTimer = 0;
					gameCanvas.fadeTimer = 0;
					gameState = 19;
					break;
				}
				if (selection != -1) {
					// Any other choice restores the state stored at the end of the previous level
					// and slides out to 19, where setScreen loads the level again.
					if (gameCanvas.levelIndex > 1) {
						System.arraycopy(levelInventory, (gameCanvas.levelIndex - 2) * 32, gameCanvas.inventory, 0, 32);
						gameCanvas.health = levelHealth[gameCanvas.levelIndex - 2];
						gameCanvas.timerValue = levelTimerValue[gameCanvas.levelIndex - 2];
						gameCanvas.timerActive = levelTimerActive[gameCanvas.levelIndex - 2];
					}
					sceneDescs[selection * 3 + 1] = 19;
					slideOut = 2;
				}
				break;
			}

			case 31:
				destroyApp(true);
				break;

			default:
				// Other screens are plain menus driven by pollInput alone.
				pollInput();
				break;
		}
	}

	/**
	 * Advances menu animations one tick and handles menu keys; it returns the index of a chosen
	 * row whose target is -1, for the caller to act on, and -1 otherwise. A chosen row with a
	 * target starts the slide-out instead, after which setScreen opens that target.
	 */
	public final int pollInput() {
		int i = -1;
		if (runnerKind != -1) {
			runnerTick++;
		} else if (GameView.randomInt(64) == 32) {
			runnerTick = 0;
			runnerKind = GameView.randomInt(4);
		}
		animTicks += 2;
		// animTicks rises by 2, so this holds once every 24 ticks, when the background offset
		// wraps.
		if (animTicks % 48 < 2) {
			scrollTiles();
		}
		if (slideIn != 0) {
			// 16 to 0 in eight ticks.
			slideIn -= 2;
		} else if (slideOut != 0) {
			// The exit animation advances slideOut by 2 each tick from 2 up to 16, then switches to
			// the target screen of the selected row.
			if ((slideOut += 2) == 16) {
				setScreen(sceneDescs[selectedItem * 3 + 1]);
			}
		} else {
			// Mapping 4 and keys 16 and 18 select.
			if ((keyStates[keyMappings[4]] || keyStates[16] || keyStates[18]) && selectedItem != -1) {
				if (sceneDescs[(selectedItem * 3) + 1] != -1) {
					slideOut = 2;
				} else {
					i = selectedItem;
				}
				return i;
			}
			// j is -1 for up, 1 for down and 0 when both or neither are held.
			int j = ((keyStates[keyMappings[0]] || keyStates[12]) ? -1 : 0) + ((keyStates[keyMappings[1]] || keyStates[13]) ? 1 : 0);
			if (j != 0) {
				boolean found = false;
				// jump to the next selectable item if the current one is on screen
				if (selectedItem != -1 && scrollPos >= selectedItemY - 16 && scrollPos <= selectedItemY + scrWidgets[selectedItem + 2].getContentHeight() + 20) {
					int y = selectedItemY;
					int item = selectedItem;
					while (item >= 0 && item < sceneDescs.length / 3 && !found && y > selectedItemY - 160 && y < selectedItemY + 160) {
						if (j == -1) {
							if ((sceneDescs[item * 3 + 2] & 0xf0) != 0x20) {
								y -= scrWidgets[item + 2].getContentHeight() + 4;
							}
						} else if ((sceneDescs[item * 3 + 2] & 0xf0) != 0x10) {
							y += scrWidgets[item + 2].getContentHeight() + 4;
						}
						item += j;
						if (item >= 0 && item < sceneDescs.length / 3 && !found && y > selectedItemY - 160 && y < selectedItemY + 160) {
							found = (sceneDescs[item * 3 + 2] & 0xf) == 5 && y != selectedItemY;
						}
					}

					if (found) {
						scrollTarget = y;
					}
				}
				// With no row to jump to, the scroll moves 12 pixels.
				if (!found) {
					scrollTarget = scrollPos + (j * 12);
				}
			}
			// Tall menus scroll toward scrollTarget by at most 12 px per tick; short ones jump to it
			// at once.
			if (contentHeight > 222) {
				if (scrollTarget > scrollPos) {
					if (scrollTarget > scrollPos + 12) {
						scrollPos += 12;
					} else {
						scrollPos = scrollTarget;
					}
				} else if (scrollTarget < scrollPos) {
					if (scrollTarget < scrollPos - 12) {
						scrollPos -= 12;
					} else {
						scrollPos = scrollTarget;
					}
				}
			} else if (scrollTarget != scrollPos) {
				scrollPos = scrollTarget;
				// Keys are cleared after a jump on short menus so the same press does not move
				// again next tick.
				consumeKey();
			}
			if (keyStates[keyMappings[2]] || keyStates[14]) {
				menuColumn = 1;
			}
			if (keyStates[keyMappings[3]] || keyStates[15]) {
				menuColumn = 0;
			}
		}
		return i;
	}

	public final Image loadImage(int i, int j) {
		return Image.createImage(readBytes(i, j), 0, j);
	}

	/**
	 * Copies j bytes from offset i of the resource buffer; arraycopy throws if the range runs past
	 * its end.
	 */
	public final byte[] readBytes(int i, int j) {
		byte[] buf = new byte[j];
		System.arraycopy(resourceData[0], i, buf, 0, j);
		return buf;
	}

	/**
	 * Big-endian pairs into j / 2 shorts: bytes 01 02 give 258.
	 */
	public final short[] readShorts(int i, int j) {
		byte[] data = readBytes(i, j);
		short[] s = new short[j >> 1];
		for (int pos = 0; pos < j; pos += 2) {
			s[pos >> 1] = (short) (((data[pos] & 0xff) << 8) + (data[pos + 1] & 0xff));
		}

		return s;
	}

	/**
	 * Big-endian groups of four into j / 4 ints: bytes 00 00 01 02 give 258.
	 */
	public final int[] readInts(int i, int j) {
		byte[] data = readBytes(i, j);
		int[] values = new int[j >> 2];
		for (int pos = 0; pos < j; pos += 4) {
			values[pos >> 2] = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16) + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
		}

		return values;
	}

	/**
	 * Returns a blank mutable image of the given size, then asks for garbage collection.
	 */
	public final Image createImage(int i, int j) {
		Image image = Image.createImage(i, j);
		System.gc();
		return image;
	}

	/**
	 * Copies the text range from offset up to offset2 with "%N" replaced by replacement; the
	 * result is sized for exactly one "%N", so a 6-byte template "Key %N" with a 1-byte value
	 * gives 5 bytes.
	 */
	public final byte[] substitutePlaceholder(byte[] base, int offset, int offset2, byte[] replacement) {
		int length = offset2 - offset;
		byte[] result = new byte[(length - 2) + replacement.length];
		int pos = 0;
		for (int i = 0; i < length; i++) {
			// The i != length - 1 test keeps the look-ahead inside the range.
			if (i != length - 1 && base[offset + i] == '%' && base[offset + i + 1] == 'N') {
				System.arraycopy(replacement, 0, result, pos, replacement.length);
				pos += replacement.length;
				i++;
			} else {
				result[pos++] = base[offset + i];
			}
		}

		return result;
	}

	/**
	 * Replaces each "%K" plus a digit d with the key character of action d, shrinking the array by
	 * two each time: "%K4" with keyMappings[4] = 5 becomes "5". A "%K" in the last two characters
	 * stays as it is.
	 */
	public final char[] expandKeyCodes(char[] text) {
		char[] expanded = text;
		for (int i = 0; i < expanded.length; i++) {
			if (i < expanded.length - 2 && expanded[i] == '%' && expanded[i + 1] == 'K') {
				char[] temp = new char[expanded.length - 2];
				if (i != 0) {
					System.arraycopy(expanded, 0, temp, 0, i);
				}
				// The digit minus '0' is the action number.
				temp[i] = keyStr.charAt(keyMappings[expanded[i + 2] - 48]);
				if (i != expanded.length - 3) {
					System.arraycopy(expanded, i + 3, temp, i + 1, (expanded.length - i) - 3);
				}
				expanded = temp;
			}
		}

		return expanded;
	}
}
