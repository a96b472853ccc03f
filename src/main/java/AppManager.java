/*
 * Runs a 176 x 206 full-screen game on a MIDP Canvas. A thread started by the constructor loads
 * packed resources, plays the intro, then repaints about every 83 ms until state is 0; each
 * frame's work is done in paint through renderFrame, which dispatches on state. Nearly all data is
 * static and shared by that thread and the key callbacks. Menus lead into a loading state that
 * runs one step per frame before the map title or band sequence. In play, drawPlay either steps a
 * cutscene script or runs the objects, camera, tiles, objects and HUD, and hands over to
 * drawTransition when a level ends or the map changes.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is made. The constructor stores it in current and starts the loop thread;
 * every other member is static, so the draw and load helpers need no reference.
 */
public final class AppManager extends Canvas implements Runnable {
	/**
	 * Read by repaintCanvas and gameLoop on the loop thread to request paints and to check
	 * needsRedraw.
	 */
	private static AppManager current;

	/**
	 * Shared by snow and starfield setup. nextInt() % n lies in -(n-1)..n-1, so the starfield
	 * takes Math.abs, while drawSnow folds negative snow positions back onto the screen.
	 */
	public static Random random = new Random();

	/**
	 * MIDlet-Version property, spliced into the first page of text set 30 in place of its first
	 * asterisk.
	 */
	public static String appVersion;

	/**
	 * Selects the renderFrame branch: 1 intro animation, 2 intro pages, 4 band sequence, 5 menu, 6
	 * loading, 7 map title, 8 play, 9 pause menu, 11 text pages, 12 IGP screen; 0 ends gameLoop.
	 */
	public static int state;

	/**
	 * Per-state frame counter. Most draw routines repaint their static parts only when it is 0 or
	 * below, so setting it to 0 or -1 forces a full redraw.
	 */
	public static int stateTick;

	/**
	 * runFrames and gameLoop skip painting while this is true; showNotify clears it.
	 */
	public static boolean paused = false;

	/**
	 * Re-entry guard: a paint that arrives while renderFrame is running returns without drawing.
	 */
	public static boolean painting = false;

	/**
	 * Startup sprites. runIntro drops introSprite and menuSprite when the first menu opens,
	 * drawBandSequence drops logoSprite after its closing bands, and fontSprite stays for all
	 * text.
	 */
	public static Sprite introSprite;

	public static Sprite menuSprite;

	public static Sprite logoSprite;

	public static Sprite fontSprite;

	/**
	 * Thirty slots that follow the spriteTable entries. The HUD uses slot 29, hint and reward
	 * icons use slot 27, and the band sequence title uses slot 28.
	 */
	public static Sprite[] sprites = new Sprite[30];

	/**
	 * Tile sheets that live only from loading step 10 until steps 13 and 14 cut them into
	 * tileImages and backTileImages.
	 */
	public static Sprite tileSprite;

	public static Sprite backTileSprite;

	/**
	 * Hero object that loadLevel creates from the record whose type has bit 131072; the camera and
	 * HUD follow it.
	 */
	public static GameObject player;

	/**
	 * 0 while playing, 1 when the level has failed and drawPlay must start the end page, 2 once
	 * that page, a timer end or a script end is under way.
	 */
	public static int levelEnd;

	/**
	 * Through mapKey these masks are the keys *, #, 1, 9, 8, 3, 2, 7, # pressed in that order on
	 * the main menu.
	 */
	private static int[] keyMasks = { 262144, 524288, 2, 512, 256, 8, 4, 128, 524288 };

	/**
	 * Position in keyMasks; any press of a wrong key resets it to 0. Once set, keyComboDone stays
	 * true for the rest of the run and enables the key 7 and key 9 actions in drawPlay.
	 */
	private static int keyComboIndex;

	private static boolean keyComboDone;

	/**
	 * Normally -1. Any other value makes the next openScene keep menuIndex as given, even on an
	 * entry flagged hidden; the IGP exit uses it to land on main menu entry 3.
	 */
	public static int pendingSelect = -1;

	/**
	 * Index 0..5 into the six built-in labels in textFor; also passed to IGP.startLoading.
	 */
	public static int language = 0;
	/**
	 * Drawn blinking over main menu entry 3 while IGP.enabled is true and igpVisited is false.
	 */
	public static Image newBadgeImage;
	/**
	 * Record store IGP. Its record 1 holds a single byte, which is 1 once the IGP screen has been
	 * opened.
	 */
	public static RecordStore igpStore;
	public static boolean igpVisited = false;
	/**
	 * blinkTick counts main menu frames for the badge blink. badgeBlinking is set when a carousel
	 * scroll ends on entry 3 and cleared when the IGP screen opens.
	 */
	public static int blinkTick = 0;
	public static boolean badgeBlinking = false;
	/**
	 * Set by pause and showNotify. The next paint resets stateTick and dirtyFlags and may open the
	 * pause menu; gameLoop skips its frame wait while it is set.
	 */
	private boolean needsRedraw;

	private boolean firstShow;
	/**
	 * Graphics of the paint in progress, set and nulled by renderFrame; draw helpers that use it
	 * work only inside a paint.
	 */
	public static Graphics canvasGraphics;

	/**
	 * Timestamps of this frame and the previous one; a gap over 1500 ms counts as an interruption
	 * and calls onIdle.
	 */
	public static long now = 0L;
	public static long lastFrameTime = 0L;
	/**
	 * Layer-0 objects, at most 64. They are painted under the moving objects, and their screen
	 * positions are refreshed only when the camera has moved by at least a pixel.
	 */
	public static GameObject[] staticObjects;

	public static int staticCount;

	/**
	 * Objects on layers 2..4, at most 200, kept in creation order and compacted by cleanupObjects;
	 * slots past objectCount are null.
	 */
	public static GameObject[] objects;

	public static int objectCount;

	/**
	 * Objects whose type has bit 524288. removeObject swaps the last one into the freed slot, so
	 * this list is unordered.
	 */
	public static GameObject[] flaggedObjects;

	public static int flaggedCount;

	/**
	 * Objects whose type is exactly 8388633; only clearObjectLists empties this list.
	 */
	public static GameObject[] specialObjects;

	public static int specialCount;

	/**
	 * Packed object records of the current map, parsed by loadLevel on every start or restart.
	 */
	public static byte[] levelData;

	/**
	 * Counts uids while loadLevel runs and is -1 at other times, which gives objects made later
	 * uid -1.
	 */
	public static int levelIdCounter;

	/**
	 * Map size in 16 px cells, from bytes 0 and 1 of the map's second info file. All per-cell
	 * arrays are indexed x + y * mapWidth.
	 */
	public static int mapWidth;

	public static int mapHeight;

	/**
	 * Sprite frame id for each back-layer image; backTileIndex gives the image used by each cell.
	 */
	public static short[] backTileFrames;

	public static byte[] backTileIndex;

	/**
	 * Sprite frame id for each front-layer image; tileImageIndex gives the image used by each
	 * cell.
	 */
	public static short[] frontTileFrames;

	public static byte[] tileImageIndex;

	/**
	 * One byte per cell. Bit 0 puts the front tile over the objects: drawTiles draws it and the
	 * ring buffer leaves it out. Bits 1..3 hold the tile type that getTileType reads.
	 */
	public static byte[] tileData;

	/**
	 * Images cut from the tile sheets, indexed through tileImageIndex and backTileIndex; null
	 * slots are skipped when drawing.
	 */
	public static Image[] tileImages;

	public static Image[] backTileImages;

	/**
	 * Map whose assets are in memory; -1 after prepareLevel has freed them.
	 */
	public static int currentMapId;

	/**
	 * 0, 1 or 2 from levelBlob. It picks the /t sheet and the music; type 1 uses the flip-screen
	 * camera, type 2 has snow and no /ts back sheet, and only type 0 draws the front overlay.
	 */
	public static int mapType;

	/**
	 * Map requested by a menu item or a map event; the loading steps compare it with currentMapId
	 * and loadedMapId.
	 */
	public static int pendingMapId;

	/**
	 * Map whose object state is held in savedObjects; -1 when nothing is saved for the next map.
	 */
	public static int loadedMapId;

	/**
	 * maxMapReached is the highest map reached, saved to the KK store; scene 1 lists maps
	 * 0..maxMapReached+1. savedMapId is the map that Continue starts: -1 for none, -2 after the
	 * final map, which also hides Continue.
	 */
	public static int maxMapReached;
	public static int savedMapId;

	/**
	 * Per map, in order: a mapType byte, a sprite count byte, then that many sprite slot ids.
	 */
	public static byte[] levelBlob;

	/**
	 * 37 four-byte entries: a 24-bit little-endian type whose low byte is the id used in level
	 * records, then a variant byte.
	 */
	public static byte[] objectTypeTable;

	/**
	 * Four bytes per sprite slot: pack number (negative for the shared /s pack), file index within
	 * that pack, palette count, and a flag that, when positive, builds the cache and drops the raw
	 * data.
	 */
	public static byte[] spriteTable;

	/**
	 * False until the first band sequence starts. While it is false, loading steps 3..7 load the
	 * shared sprites and startBandSequence gets the closing variant.
	 */
	private static boolean introDone;

	/**
	 * Undo log for setTileBits: pairs of old byte and cell index, so 32 shorts hold 16 changes.
	 */
	public static short[] undoStack;

	public static int undoTop;

	/**
	 * Script id that drawPlay starts when sceneDelay runs out; -1 for none.
	 */
	public static int pendingScene;

	/**
	 * Frames left before pendingScene starts, counted down by drawPlay; -1 when idle.
	 */
	public static int sceneDelay;

	/**
	 * Consecutive running frames facing each way; each one scales the camera look-ahead in
	 * computeCamera.
	 */
	public static int runLeftCount;

	public static int runRightCount;

	/**
	 * While true the smooth camera keeps its current target. Event 254 with value 1 recomputes the
	 * target and then locks it.
	 */
	public static boolean cameraLocked;

	/**
	 * False on mapType 1, where the camera jumps a whole screen at a time instead of easing.
	 */
	public static boolean smoothCamera;

	/**
	 * Where the camera is heading, in the same fixed-point form as scrollX and scrollY.
	 */
	public static int targetScrollX;
	public static int targetScrollY;

	/**
	 * Frames of shake left. Each frame offsets the view by shakeAmount/2 px with alternating sign,
	 * then drops the amount by 1.
	 */
	public static int shakeAmount;

	/**
	 * True shakes up and down, false shakes side to side.
	 */
	public static boolean shakeVertical;

	/**
	 * barLeft is the width in px (0..32) of the black bars closing in from both sides; barTop is
	 * the height (0..8) of the top and bottom bars. updateCameraAndDraw adds the speeds each
	 * frame.
	 */
	public static int barLeft;

	public static int barLeftSpeed;

	public static int barTop;

	public static int barTopSpeed;

	/**
	 * Screen rectangle the scene is drawn into, set by computeView each frame.
	 */
	private static int viewX;

	private static int viewY;

	private static int viewW;

	private static int viewH;

	/**
	 * Negative camera position in 1/256 px: a world pixel p appears at p + (scrollX >> 8). Clamped
	 * to -(mapWidth*16-176)*256..0.
	 */
	public static int scrollX;

	public static int scrollY;
	/**
	 * Eighty snowflakes in screen coordinates, set up by initSnow; when snowing is false they stop
	 * moving.
	 */
	private static int[] snowX;
	private static int[] snowY;
	private static int[] snowSpeed;
	private static byte[] snowSize;
	private static boolean snowing;
	/**
	 * Redraw requests. Bits 0 and 1 ask for the top and bottom letterbox bars, bit 16 for the
	 * bottom panel or hint box, bits 17..19 for the three HUD bars. -65536 sets all upper bits,
	 * and drawHud clears them at its end.
	 */
	public static int dirtyFlags;
	/**
	 * Last drawn lengths of the health, second and boss bars, where -1 forces a draw without a
	 * blink, and the frames left in each bar's blink.
	 */
	public static int hpValue;
	public static int hpAnim;
	public static int bar2Value;
	public static int bar2Anim;
	public static int bar3Value;
	public static int bar3Anim;
	/**
	 * Hint text id in blob 3 and icon frame in sprites[27]. hintText -1 hides the box and lets the
	 * HUD bars show.
	 */
	public static int hintText;
	public static int hintIcon;
	/**
	 * HUD frame shown at bottom centre, -1 for none. While toolbarTimer is above 1 it counts down
	 * a fixed frame; at 0 or 1 it toggles and serves as the animation frame.
	 */
	public static int toolbarItem;
	public static int toolbarTimer;
	/**
	 * bannerType picks the banner: 1 an angle gauge steered with left and right, 2 a fill meter, 3
	 * a countdown timer. bannerState -1 hides it; other values count down the blink at its end.
	 */
	public static int bannerState;
	public static int bannerValue;
	public static int bannerSpeed;
	public static int bannerPower;
	public static int bannerType;
	/**
	 * Tile and pixel camera position the ring buffer was last brought up to date for; -1 forces a
	 * full rebuild.
	 */
	public static int lastTileY;
	public static int lastTileX;
	public static int lastPixelY;
	public static int lastPixelX;

	// 192x192 ring buffer holding the pre-rendered background tiles
	public static Image tileBuffer = Image.createImage(192, 192);

	/**
	 * All ring-buffer drawing goes through this Graphics; redrawTileRect resets its clip to the
	 * full 192 px square first.
	 */
	public static Graphics tileBufferGraphics = tileBuffer.getGraphics();

	/**
	 * Active power-up from event 200, -1 for none; saved and restored with the level state.
	 */
	public static int powerupType;

	/**
	 * String id for the transition page. -1 means no transition; drawPlay and drawHud hold game
	 * input while it is 0 or more.
	 */
	public static int transitionTarget;

	/**
	 * 1 is a level end with a restart choice, 2 a blob 3 text, 3 the fixed text 18 then the menu,
	 * 4 text target then the menu, 5 text 19 then loading the next map.
	 */
	public static int transitionType;

	/**
	 * Frame of the closing bars: 2..5 while they grow, 6 while the page waits for a key.
	 */
	public static int transitionFrame;

	/**
	 * Per-map script table. Byte 0 is skipped; then each script has a 16-bit length and, if the
	 * length is positive, a 16-bit skip offset followed by the body.
	 */
	public static byte[] scriptData;

	/**
	 * True while a script runs. scriptBarCounter drives the letterbox animation (see
	 * drawTitleBars) and stays at 0 once the bars have settled.
	 */
	public static boolean scriptActive;

	public static int scriptBarCounter;

	/**
	 * scriptStart and scriptEnd bound the running body and scriptPc is the next opcode.
	 * scriptSkipTarget is where FIRE jumps (negative means FIRE ends the script), and scriptWait
	 * counts the frames left in a wait.
	 */
	public static int scriptIndex;

	public static int scriptStart;

	public static int scriptSkipTarget;

	public static int scriptEnd;

	public static int scriptPc;

	public static int scriptOpCount;

	public static int scriptWait;

	/**
	 * Held scripts loop forever and cannot be skipped; the menu backdrop uses one.
	 */
	public static boolean scriptHold;

	/**
	 * Script camera: smoothX and smoothY ease toward targetX and targetY over smoothFrames frames,
	 * in scroll units.
	 */
	public static int smoothX;

	public static int smoothY;

	public static int targetX;

	public static int targetY;

	public static int smoothFrames;

	/**
	 * 256 slots of objects driven by the script opcodes; opcode 21 or 34 fills a slot.
	 */
	public static GameObject[] scriptObjects;

	/**
	 * Reward box shown in the bottom bar during scripts: icon frame (255 for none), frames until
	 * it clears, and text id in blob 3 (-1 hides it).
	 */
	public static int rewardIcon;

	public static int rewardTimer;

	public static int rewardText;

	/**
	 * Object states from saveState, one row each, matched back to objects by row[0] == uid;
	 * savedCount rows are valid.
	 */
	public static int[][] savedObjects;

	public static int savedCount;

	public static int savedPowerup;

	/**
	 * Where loadLevel places the player, in 1/256 px; both are -1 until the first start of the
	 * map. spawnEvent fires once the level has loaded.
	 */
	public static int spawnX;

	public static int spawnY;

	public static boolean spawnFacingLeft;

	public static int spawnEvent;

	/**
	 * True after setPlayerSpot, so applyFlags skips the opening scene on the next start.
	 */
	public static boolean levelRestored;

	/**
	 * uids removed during this run of the map. saveObjects copies them into savedRemovedIds, which
	 * addObject checks during loading.
	 */
	public static int removedCount;

	public static int[] removedIds;

	public static int savedRemovedCount;

	public static int[] savedRemovedIds;

	/**
	 * Menu state. sceneId selects a row of sceneItems and menuIndex the current entry; lastItem is
	 * the text being replaced during an animation, pendingItem the item waiting to run, and
	 * cursorAnim the blink (positive) or opening animation (negative) counter.
	 */
	public static int sceneId;
	public static int menuIndex;
	public static int lastItem;
	public static int[] currentSceneItems;
	public static int visibleItemCount;
	public static int cursorAnim;
	public static int pendingItem;
	/**
	 * scrollFrames counts down a 6-frame carousel slide; scrollDirection is its direction (1
	 * brings the new item in from the left, -1 from the right). listLeft and listRight are the
	 * arrow positions.
	 */
	public static int scrollFrames;
	public static int scrollDirection;
	public static int listLeft;
	public static int listRight;
	public static int cursorBlink;

	/**
	 * Each row is a scene. Entry 0 is the title (39 for none), the last two are the right and left
	 * soft key items, and the rest form the list. Bit 131072 hides an entry; the -1 in row 0 has
	 * every bit set, so it counts as hidden, yet with IGP the cursor stops on it.
	 */
	private static int[][] sceneItems = { { 39, 1, 2, -1, 3, 5, 6, 7, 39, 36 },
			{ 39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36 }, { 3, 19, 21, 35, 36 },
			{ 39, 23, 3, 5, 24, 25, 7, 35, 36 }, { 39, 26, 28, 27 }, { 39, 32, 34, 33 }, { 39, 29, 31, 30 } };
	/**
	 * soundOn is saved to the KK store; musicOn gates every playSound call.
	 */
	public static boolean soundOn;
	public static boolean musicOn;
	/**
	 * Up to 8 saved scenes, each as state, sceneId and menuIndex, pushed by pushScene and restored
	 * by popScene.
	 */
	private static int[] sceneStackState = new int[8];
	private static int[] sceneStackSceneId = new int[8];
	private static int[] sceneStackSelect = new int[8];
	private static int sceneStackTop;
	/**
	 * Current step of drawLoading, one per frame.
	 */
	public static int loadingStep;
	/**
	 * True when loading leads into play through the title screen; false when it leads back to the
	 * menus.
	 */
	public static boolean startingGame;
	/**
	 * Page number in drawIntroPages and drawTextPages; textBase and textCount give the blob 1
	 * range of the text pages.
	 */
	public static int pageIndex;
	public static int textBase;
	public static int textCount;
	/**
	 * Band sequence mode (0 static, 1 opening, 2 closing, 3 open) and its step. boardTop and
	 * boardBottom are the y positions of the two bands, and the menu backdrop is drawn between
	 * them.
	 */
	public static int transitionMode;
	public static int transitionStep;
	public static int boardTop;
	public static int boardBottom;
	/**
	 * Frame number within the current runFrames call, starting at -1.
	 */
	public static int introCounter;
	/**
	 * Colour of each of the eight starfield bands, darkest first.
	 */
	public static int[] starColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

	/**
	 * Left and right indents for 8 bands x 20 lines.
	 */
	public static int[] starPos = new int[320];

	/**
	 * inputState holds the keys down now (bits from mapKey), inputHeld the keys seen last frame,
	 * and inputPressed the keys new this frame.
	 */
	public static int inputHeld;

	public static int inputPressed;

	public static int inputState;

	/**
	 * Keys released before any frame saw them; renderFrame clears inputState after such a frame.
	 */
	public static int inputReleased;

	/**
	 * Frames left during which keyPressed and keyRepeated ignore keys.
	 */
	public static int inputLock;

	/**
	 * Double-tap state: 3 or 5 after a left or right press, 4 or 6 when the same direction follows
	 * within 500 ms.
	 */
	public static int tapCount;

	public static long lastTapTime;

	/**
	 * Up to five string blobs and their end offsets: 0 menu labels, 1 screen texts, 2 intro pages,
	 * 3 the current map's texts.
	 */
	private static byte[][] blobs = new byte[5][];

	private static short[][] blobIndices = new short[5][];

	/**
	 * State of the open pack: entry count, start offsets, and either all entries in resourceData
	 * (preloaded) or an open stream read forward from entry resourceNext.
	 */
	public static String resourcePath;

	public static int resourceCount;

	public static int resourceNext;

	public static int[] resourceOffsets;

	public static byte[][] resourceData;

	public static InputStream resourceStream;

	/**
	 * Two bytes per sound: the low 4 bits of the first byte index mimeTypes, and the second byte
	 * is a priority.
	 */
	public static byte[] soundInfo;

	/**
	 * Content types passed to Manager.createPlayer, indexed by the sound type.
	 */
	public static String[] mimeTypes = { "audio/x-tone-seq", "audio/midi", "audio/x-wav" };

	/**
	 * Id of the sound in mediaPlayer, -1 when stopped.
	 */
	public static int playingSound;

	/**
	 * One rewindable stream per sound id, filled by loadMusic; null where the file was missing.
	 */
	public static ByteArrayInputStream[] soundStreams;

	public static Player mediaPlayer;

	public AppManager() {
		// Every draw routine assumes a 176 x 206 full-screen canvas.
		setFullScreenMode(true);
		current = this;
		language = 0;
		// Opening without create throws when the store is missing. The handler then creates it
		// with a record holding 0, since igpVisited is still false.
		try {
			igpStore = RecordStore.openRecordStore("IGP", false);
			if (igpStore != null) {
				loadIgpFlag();
				igpStore.closeRecordStore();
			}
		} catch (Exception exception) {
			saveIgpFlag(true);
		}
		// A failure here only prints a message, and start-up carries on.
		try {
			newBadgeImage = Image.createImage("/new.png");
			IGP.initialize();
		} catch (Exception ex) {
			System.out.println(" Errror in IGP.initialize() 111 " + ex);
		}
		Display.getDisplay(GloftKIKO.instance).setCurrent(this);
		// All game work runs on this thread: its loop calls repaint and serviceRepaints, so paint
		// runs once per loop pass.
		new Thread(this).start();
	}

	public final void show() {
		Display.getDisplay(GloftKIKO.instance).setCurrent(this);
	}

	/**
	 * Start-up is strictly ordered: core assets, then the intro and game data, then the loop,
	 * which returns only when state becomes 0.
	 */
	public final void run() {
		Thread.yield();
		initCore();
		runIntro();
		gameLoop();
	}

	public final void paint(Graphics graphics) {
		// A nested paint call is dropped instead of drawing twice.
		if (painting)
			return;
		painting = true;
		// After pause or showNotify everything is redrawn. During plain play with no level end or
		// transition, the pause menu (scene 3) opens over the frozen scene.
		if (needsRedraw) {
			if (firstShow)
				firstShow = false;
			stateTick = 0;
			dirtyFlags = -1;
			switch (state) {
				case 8:
					if (levelEnd != 0)
						break;
					if (transitionTarget < 0) {
						pushScene();
						state = 9;
						openScene(3, 1);
						// -1 becomes 0 on drawPauseMenu's first tick, which repaints the scene
						// under the menu.
						stateTick = -1;
					}
					break;
				case 9:
					stateTick = -1;
					break;
			}
			needsRedraw = false;
		}
		renderFrame(graphics);
		// If needsRedraw was set again during rendering, the half-drawn frame is overwritten with
		// white and the next paint redraws it.
		if (needsRedraw) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 176, 206);
		}
		painting = false;
	}

	private static void loadIgpFlag() {
		// The enumeration only tests whether a record exists; record 1 is then read directly. A
		// byte other than 1 means not visited. Errors are printed and leave igpVisited as it was.
		try {
			igpStore = RecordStore.openRecordStore("IGP", true);
			RecordEnumeration enumeration;
			if ((enumeration = igpStore.enumerateRecords(null, null, false)).hasNextElement()) {
				enumeration.nextRecordId();
				byte[] record = igpStore.getRecord(1);
				System.out.println(("   reading IGP Value  ")
						+ igpStore.getNumRecords() + "  buf[0] "
						+ record[0]);
				if (record[0] == 1) {
					AppManager.igpVisited = true;
				} else
					AppManager.igpVisited = false;
			}
			igpStore.closeRecordStore();
		} catch (Exception ex) {
			System.out.println(("Error in igp reading ") + ex);
		}
	}

	private static void saveIgpFlag(boolean create) {
		// create true appends the record, which is record 1 in a new store; false overwrites
		// record 1. The byte is 1 when igpVisited is true.
		try {
			igpStore = RecordStore.openRecordStore("IGP", true);
			if (igpStore != null) {
				byte[] record;
				(record = new byte[1])[0] = (byte) (AppManager.igpVisited ? 1
						: 0);
				System.out.println(("   Writing  IGP Value  buf[0] ")
						+ record[0] + " isIGPVisited "
						+ AppManager.igpVisited);
				if (create)
					igpStore.addRecord(record, 0, record.length);
				else
					igpStore.setRecord(1, record, 0, record.length);
				igpStore.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println(("Error in igp reading ") + ex);
		}
	}

	public final void pause() {
		// The next paint rebuilds the screen and may open the pause menu.
		needsRedraw = true;
		stopPlayer();
	}

	public static void stopGame() {
		// Hides the canvas and stops audio; the loop thread ends only when state reaches 0.
		stopPlayer();
		Display.getDisplay(GloftKIKO.instance).setCurrent(null);
	}

	// called when the frame gap shows the game was interrupted
	private static void onIdle() {
		// Case 8 opens the pause menu and falls through, so stateTick becomes -1. During a level
		// end it stops at the break instead, and during a transition it returns.
		stateTick = 0;
		stopPlayer();
		switch (state) {
			case 8:
				if (levelEnd != 0)
					break;
				if (transitionTarget < 0) {
					pushScene();
					state = 9;
					openScene(3, 1);
				} else
					return;
			case 9:
				stateTick = -1;
				break;
		}
	}

	public final void hideNotify() {}

	public final void showNotify() {
		// Keys are ignored for 5 frames so that the key used to resume is not taken as a game
		// action.
		setInputLock(5);
		paused = false;
		needsRedraw = true;
		firstShow = true;
	}

	private static void initCore() {
		try {
			// The cache state and the tracked object are reset before any asset loads.
			Sprite.cacheState[0] = 0;
			GameObject.trackedObject = null;
			System.gc();
			// /d1 is preloaded, so its files can be read in any order. File 3 is the font glyph
			// table, and files 4..6 are the level, type and sprite tables.
			readResource("/d1", true);
			Sprite.fontChars = readFile(3, false);
			levelBlob = readFile(4, false);
			objectTypeTable = readFile(5, false);
			spriteTable = readFile(6, false);
			introSprite = new Sprite();
			introSprite.load(readFile(0, false), 0);
			introSprite.buildCache(0, 0, -1, -1);
			menuSprite = new Sprite();
			menuSprite.load(readFile(1, false), 0);
			menuSprite.buildCache(0, 0, -1, -1);
			// Blob 2 holds the intro page texts; runIntro frees it at its end.
			loadBlob(2, readFile(7, false), readFile(8, false));
			logoSprite = new Sprite();
			logoSprite.load(readFile(9, false), 0);
			logoSprite.buildCache(0, 0, -1, -1);
			fontSprite = new Sprite();
			fontSprite.load(readFile(2, false), 0);
			fontSprite.initFont();
			closeResource();
		} catch (Exception ex) {}
	}

	private static void runFrames(int frames, int frameTime) {
		// Each pass paints once, then yields until frameTime ms have passed; a negative elapsed
		// time (clock moved back) ends the wait. introCounter runs -1..frames-1 while painting, so
		// runFrames(168, 20) paints 169 frames, about 3.4 s.
		long start = System.currentTimeMillis();
		introCounter = -1;
		while (introCounter < frames) {
			Thread.yield();
			if (paused)
				continue;
			repaintCanvas();
			introCounter++;
			long elapsed;
			do {
				Thread.yield();
			} while ((elapsed = System.currentTimeMillis() - start) < frameTime
					&& elapsed >= 0L);
			start = System.currentTimeMillis();
		}
	}

	private static void runIntro() {
		// Intro animation for 168 frames at 20 ms, then three text pages shown for 1 s, 1.3 s and
		// 1.5 s.
		state = 1;
		runFrames(168, 20);
		state = 2;
		pageIndex = 0;
		runFrames(10, 100);
		pageIndex = 1;
		runFrames(13, 100);
		pageIndex = 2;
		runFrames(30, 50);
		try {
			// Game data loads while the last page is still on screen.
			loadGameData();
		} catch (Exception ex) {
			System.out.println(" Error in Game load " + ex);
		}
		// Without IGP the main menu row is rebuilt without the -1 entry, so the entries after
		// index 2 shift down by one.
		if (!IGP.enabled) {
			int[][] items = { { 39, 1, 2, 3, 5, 6, 7, 39, 36 },
					{ 39, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 35, 36 },
					{ 3, 19, 21, 35, 36 },
					{ 39, 23, 3, 5, 24, 25, 7, 35, 36 },
					{ 39, 26, 28, 27 },
					{ 39, 32, 34, 33 },
					{ 39, 29, 31, 30 } };
			sceneItems = null;
			sceneItems = new int[items.length][];
			System.arraycopy(items, 0, sceneItems, 0, items.length);
		}
		stateTick = 0;
		// The first menu is scene 5, whose items 33 and 34 set musicOn and then go to the main
		// menu through goToMenu.
		state = 5;
		transitionMode = 0;
		System.out.println("ajunge aici");
		openScene(5, 1);
		// Intro-only assets and blob 2 are released now that the intro is over.
		menuSprite = null;
		introSprite = null;
		starColors = null;
		starPos = null;
		freeBlob(2);
	}

	private static void loadGameData() {
		// /d2 is preloaded. File 0 holds 181 little-endian shorts for the sine table, files 1..4
		// hold two string blobs with their offset tables, and file 7 is the sound table.
		readResource("/d2", true);
		GameObject.sineTable = new short[181];
		byte[] table = readFile(0, false);
		for (int i = 0; i < 181; ++i)
			GameObject.sineTable[i] = readShort(table, i << 1);
		loadBlob(0, readFile(1, false), readFile(2, false));
		freeFile(1);
		freeFile(2);
		loadBlob(1, readFile(3, false), readFile(4, false));
		freeFile(3);
		freeFile(4);
		soundInfo = readFile(7, false);
		readFile(6, false);
		closeResource();
		// Reads maxMapReached, savedMapId and soundOn from the KK store.
		saveProgress(false);
		appVersion = GloftKIKO.instance
				.getAppProperty("MIDlet-Version");
		// Fixed capacities: 64 static objects and 200 in each other list; addObject drops objects
		// beyond them.
		staticObjects = new GameObject[64];
		objects = new GameObject[200];
		flaggedObjects = new GameObject[200];
		specialObjects = new GameObject[200];
		removedIds = new int[200];
		savedRemovedIds = new int[200];
		undoStack = new short[32];
		undoTop = -1;
		// -1 matches no map, so the first prepareLevel frees all per-map data.
		currentMapId = -1;
		resetStack();
		prepareLevel();
		System.gc();
	}

	private static void gameLoop() {
		// One frame about every 83 ms, near 12 per second. inputLock counts down once per pass,
		// and the wait is skipped while a full redraw is pending so that the redraw appears at
		// once.
		while (state != 0) {
			Thread.yield();
			if (paused)
				continue;
			if (inputLock > 0)
				--inputLock;
			long start = System.currentTimeMillis();
			repaintCanvas();
			if (!current.needsRedraw) {
				long elapsed;
				do {
					Thread.yield();
				} while ((elapsed = System.currentTimeMillis() - start) < 83L
						&& elapsed >= 0L);
			}
		}
		// State 0, set by menu item 27, saves progress and destroys the MIDlet.
		saveProgress(true);
		GloftKIKO.instance.destroyApp(true);
	}

	private static void repaintCanvas() {
		// serviceRepaints blocks until paint has returned, so frames never overlap with this loop.
		current.repaint();
		current.serviceRepaints();
	}

	private static void renderFrame(Graphics graphics) {
		// Edge detection: with inputHeld 0b0100 and inputState 0b0110, inputPressed is 0b0010.
		inputPressed = ~inputHeld & inputState;
		inputHeld = inputState;
		if (lastFrameTime == 0L)
			lastFrameTime = System.currentTimeMillis();
		now = System.currentTimeMillis();
		// A long gap means the app was suspended; onIdle stops audio and may pause the game.
		if (now - lastFrameTime > 1500L)
			onIdle();
		lastFrameTime = now;
		canvasGraphics = graphics;
		setClipMain(0, 0, 176, 206);
		switch (state) {
			case 1:
				drawIntroAnimation();
				break;
			case 2:
				drawIntroPages();
				break;
			case 4:
				drawBandSequence();
				break;
			case 5:
				drawMainMenu();
				// While the carousel rests on entry 3 and the IGP screen is unseen, the badge is
				// drawn on every sixth frame after the fourth and covered on the others, so it
				// blinks.
				if (IGP.enabled && sceneId == 0 && badgeBlinking
						&& menuIndex == 3 && !AppManager.igpVisited
						&& scrollDirection == 0 && scrollFrames == 0) {
					++blinkTick;
					if (blinkTick % 6 == 0 && blinkTick > 4) {
						canvasGraphics.setClip(79, 155, 18, 22);
						canvasGraphics
								.drawImage(newBadgeImage, 79, 156, 0);
					} else {
						canvasGraphics.setClip(0, 155, 176, 22);
						canvasGraphics.fillRect(79, 156, 19, 12);
					}
				}
				break;
			case 6:
				drawLoading();
				break;
			case 7:
				drawTitle();
				break;
			case 8:
				drawPlay();
				break;
			case 9:
				drawPauseMenu();
				break;
			case 11:
				drawTextPages();
				break;
			case 12:
				if (IGP.enabled) {
					IGP.paint(graphics);
					// Phase 0 loads one IGP step per frame. After loadTotal steps it finishes
					// loading, switches to phase 1 and restarts the menu music if music is on.
					if (IGP.phase == 0) {
						if (IGP.loadProgress++ >= IGP.loadTotal) {
							IGP.finishLoading();
							IGP.phase = 1;
							if (musicOn)
								playSound(0);
						} else
							IGP.loadStep(IGP.loadProgress);
					}
				}
				break;
			default:
				break;
		}
		// A key pressed and released between two frames stays in inputState for one frame so
		// inputPressed catches it; then all keys are cleared.
		if (inputReleased != 0)
			inputState = 0;
		inputReleased = 0;
		canvasGraphics = null;
	}

	private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
		// rightKey labels the bottom-right corner and leftKey the bottom-left; 39 means no label.
		// Labels come from blob 0.
		fontSprite.palette = 0;
		if (rightKey != 39)
			fontSprite.drawString(g, getString(0, rightKey), 174, 204, Graphics.RIGHT | Graphics.BOTTOM);
		if (leftKey != 39)
			fontSprite.drawString(g, getString(0, leftKey), 2, 204, Graphics.LEFT | Graphics.BOTTOM);
	}

	public static GameObject findObject(int id) {
		// Linear search of the moving objects only; returns the first match or null.
		for (int i = 0; i < objectCount; i++)
			if (objects[i].id == id)
				return objects[i];
		return null;
	}

	public static void addObject(GameObject obj) {
		// While loadLevel runs, uids count up from 1 in record order, so every load of a map gives
		// each record the same uid. An object whose uid is in savedRemovedIds is not added to any
		// list.
		if (levelIdCounter >= 0) {
			obj.uid = ++levelIdCounter;
			for (int i = 0; i < savedRemovedCount; i++) {
				if (obj.uid == savedRemovedIds[i])
					return;
			}
		} else {
			// Objects made after loading get uid -1 and are neither saved nor recorded as removed.
			obj.uid = -1;
		}
		if (obj.layer == 0) {
			// Layer-0 objects go only to the static list; objects beyond 64 are dropped.
			if (staticCount < 64) {
				staticObjects[staticCount] = obj;
				staticCount++;
			}
			return;
		}
		if (objectCount < 200) {
			objects[objectCount] = obj;
			objectCount++;
			if ((obj.type & 524288) != 0) {
				flaggedObjects[flaggedCount] = obj;
				flaggedCount++;
			} else if (obj.type == 8388633) {
				specialObjects[specialCount] = obj;
				specialCount++;
			}
		}
	}

	public static void removeObject(GameObject obj) {
		if (obj == null)
			return;
		// The uid is logged for saveObjects unless it is -1, the object is the player or the
		// companion, or 200 removals are already logged.
		if (obj.uid != -1 && removedCount < removedIds.length && obj != player && obj != GameObject.companionObject)
			removedIds[removedCount++] = obj.uid;
		// Swap-remove: the last flagged object takes the freed slot.
		if ((obj.type & 524288) != 0) {
			for (int i = 0; i < flaggedCount; i++) {
				if (flaggedObjects[i] == obj) {
					flaggedObjects[i] = flaggedObjects[flaggedCount - 1];
					flaggedObjects[flaggedCount - 1] = null;
					flaggedCount--;
					break;
				}
			}
			// Removing the last required object arms sceneDelay. drawPlay counts it
			// down and starts the pending scene 14 frames later.
			if ((obj.flags & 32768) != 0) {
				GameObject.requiredCount--;
				if (GameObject.requiredCount <= 0) {
					if (pendingScene >= 0)
						sceneDelay = 13;
				}
			}
		}
		// Bit 4096 marks the object dead; cleanupObjects drops it from objects at the start of the
		// next play frame.
		obj.flags |= 4096;
	}

	private static void applyFlags(int flags) {
		// Bit 1 forgets the saved spawn and objects and empties the lists, bit 2 loads the level,
		// bit 8 starts play, bit 16 loads only the menu backdrop objects, and bit 32 starts the
		// band sequence. The bits run in that order, so 11 (1|2|8) restarts a level from scratch.
		if ((flags & 1) != 0) {
			resetMapFlags();
			clearObjectLists();
		}
		if ((flags & 2) != 0) {
			loadLevel(false);
			GameObject.standardLevel = currentMapId != 1;
		}
		if ((flags & 8) != 0) {
			lastTileY = -1;
			lastTileX = -1;
			state = 8;
			// Tile changes logged by setTileBits are undone, so a restart sees the map as it was
			// loaded.
			restoreTileBits();
			// Map types 0 and 2 play sound 1; type 1 plays sound 2.
			if (mapType == 0 || mapType == 2)
				playSound(1);
			else if (mapType == 1)
				playSound(2);
			// Script 1 opens a fresh start; after setPlayerSpot has saved the level it is skipped.
			if (!levelRestored)
				startScene(1, false);
			setInputLock(10);
		}
		if ((flags & 16) != 0) {
			loadLevel(true);
			// Loads only type 4194325 objects and builds the cache of sprite 28, which the band
			// sequence draws.
			sprites[28].buildCache(0, 0, -1, -1);
		}
		if ((flags & 32) != 0) {
			startBandSequence(introDone);
			introDone = true;
			playSound(0);
			setInputLock(10);
		}
	}

	private static void prepareLevel() {
		// The camera is reset first so no old scroll value reaches the next map.
		scrollX = 0;
		scrollY = 0;
		targetScrollX = 0;
		targetScrollY = 0;
		// A different map frees every per-map sprite slot, tile array, script, object data and
		// blob 3, and empties the undo log.
		if (currentMapId != pendingMapId) {
			undoTop = -1;
			int slot = 0;
			// slot steps by 1 and entry by 4 through spriteTable; slots with a negative pack
			// number are shared and are kept.
			for (int entry = 0; slot < 30; entry += 4) {
				if (spriteTable[entry] >= 0)
					sprites[slot] = null;
				++slot;
			}
			backTileFrames = null;
			backTileIndex = null;
			frontTileFrames = null;
			tileImageIndex = null;
			tileImages = null;
			snowX = null;
			snowY = null;
			snowSpeed = null;
			snowSize = null;
			tileData = null;
			scriptData = null;
			levelData = null;
			freeBlob(3);
			currentMapId = -1;
		}
		// Saved object state survives only for the map it was saved on.
		if (loadedMapId != pendingMapId)
			resetMapFlags();
		// The band sequence title's cached images are dropped; applyFlags(16) rebuilds them.
		if (sprites[28] != null)
			sprites[28].cachedImages = null;
		clearObjectLists();
	}

	private static void clearObjectLists() {
		// Releases every object reference, including the named GameObject roles, so the old level
		// can be collected; resetLevelState then clears the HUD, camera and level-end state.
		player = null;
		GameObject.trackedObject = null;
		GameObject.heroObject = null;
		GameObject.bossObject = null;
		GameObject.removableObject = null;
		GameObject.companionObject = null;
		GameObject.altHeroObject = null;
		GameObject.linkedObject = null;
		GameObject.markerObject = null;
		GameObject.targetObject = null;
		GameObject.focusObject = null;
		int i;
		for (i = 0; i < 64; ++i)
			staticObjects[i] = null;
		staticCount = 0;
		for (i = 0; i < 200; ++i)
			objects[i] = null;
		objectCount = 0;
		for (i = 0; i < 200; ++i)
			flaggedObjects[i] = null;
		flaggedCount = 0;
		for (i = 0; i < 200; ++i)
			specialObjects[i] = null;
		specialCount = 0;
		resetLevelState();
		System.gc();
	}

	private static void resetLevelState() {
		// Resets everything drawPlay, drawHud and the transitions read: no level end, no
		// transition, no banner, hint or pending scene. The HUD bars go to -1 so they redraw
		// without blinking.
		GameObject.requiredCount = 0;
		GameObject.collectedCount = 0;
		levelEnd = 0;
		lastTileX = -1;
		lastTileY = -1;
		lastPixelX = -1;
		lastPixelY = -1;
		dirtyFlags = -1;
		barLeft = 0;
		barLeftSpeed = 0;
		barTop = 0;
		barTopSpeed = 0;
		shakeAmount = 0;
		powerupType = -1;
		pendingScene = -1;
		sceneDelay = -1;
		transitionTarget = -1;
		toolbarItem = -1;
		bannerState = -1;
		hintText = -1;
		hintIcon = -1;
		cameraLocked = false;
		snowing = true;
		hpValue = -1;
		hpAnim = 0;
		bar2Value = -1;
		bar2Anim = 0;
		bar3Value = -1;
		bar3Anim = 0;
		// A running script is stopped last, which also snaps the camera to its target.
		stopScript();
	}

	private static void loadLevel(boolean spawnOnly) {
		// Parses every record of levelData. A record is a count byte n followed by n sign-extended
		// little-endian 16-bit values: type id, x, y, then up to 14 parameters, with missing
		// values 0. The bytes 03 05 00 10 00 20 00 make type id 5 at (16, 32).
		levelIdCounter = 0;
		int pos = 0;
		byte[] data;
		if ((data = AppManager.levelData) == null)
			return;
		int[] values = new int[17];
		int[] params = new int[14];
		while (pos < data.length) {
			for (int i = 0; i < 17; ++i)
				values[i] = 0;
			int count = data[pos++] & 255;
			for (int i = 0; i < count; ++i) {
				values[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
			}
			int typeId = values[0];
			int px = values[1];
			int py = values[2];
			for (int i = 0; i < 14; ++i)
				params[i] = values[i + 3];
			int entry;
			// Linear scan of the 37 four-byte entries; entry 148 means the id is unknown, and the
			// record is skipped.
			for (entry = 0; entry < 148 && typeId != (AppManager.objectTypeTable[entry] & 255); entry += 4)
				;
			if (entry < 148) {
				int type = readInt(AppManager.objectTypeTable, entry) & 16777215;
				byte variant = AppManager.objectTypeTable[entry + 3];
				// The backdrop load keeps only type 4194325.
				if (spawnOnly && type != 4194325)
					continue;
				if ((type & 131072) != 0) {
					// The first start of a map takes the record's position and facing; after
					// setPlayerSpot the saved spot is used instead.
					if (AppManager.spawnX == -1 && AppManager.spawnY == -1) {
						AppManager.spawnX = px << 8;
						AppManager.spawnY = py << 8;
						AppManager.spawnFacingLeft = params[0] != 0;
					}
					AppManager.player = new GameObject(type, variant,
							0, 0, null);
					AppManager.player.setPosition(AppManager.spawnX, AppManager.spawnY,
							AppManager.spawnFacingLeft);
					// The camera starts on its target instead of easing in from the old map, and
					// lastTile -1 forces a full ring rebuild.
					computeCamera();
					AppManager.scrollX = AppManager.targetScrollX;
					AppManager.scrollY = AppManager.targetScrollY;
					lastTileX = -1;
					lastTileY = -1;
					continue;
				}
				if (type == 327683) {
					// Placed 16 px behind the player: with the spawn at x 100 facing right it
					// lands at 84, and facing left at 116.
					px = (AppManager.spawnX >> 8) - (AppManager.spawnFacingLeft ? -16 : 16);
					py = AppManager.spawnY >> 8;
				}
				new GameObject(type, variant, px, py,
						params);
			}
		}

		// uid numbering stops here; objects made later get -1.
		levelIdCounter = -1;
		GameObject.configure(AppManager.mapType == 2 ? 256 : 5);
		// Saved states are applied by uid, but only when this map's state was saved.
		restoreObjects();
		// The event saved by setPlayerSpot replays once the objects exist; the backdrop load skips
		// it.
		if (AppManager.spawnEvent != 0 && !spawnOnly)
			handleEvent(AppManager.spawnEvent, 1);
		System.gc();
	}

	private static short[] readShortArray(byte[] data) {
		// Bytes 0 and 1 are not values (in the second info file they are the map size). Byte 2 is
		// the count, and 16-bit little-endian values follow from byte 3. Null input gives null.
		if (data == null)
			return null;
		int count;
		short[] result = new short[count = data[2] & 255];
		int pos = 3;
		for (int i = 0; i < count; ++i)
			result[i] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
		return result;
	}

	private static void loadSprites(boolean all) {
		// all true loads the map's sprites; all false finishes them by building their caches.
		if (all) {
			int pos = 0;
			int i = 0;
			// Skips earlier maps; each entry is 2 header bytes plus its sprite count.
			while (i++ < AppManager.currentMapId)
				pos += 2 + AppManager.levelBlob[pos + 1];

			AppManager.mapType = AppManager.levelBlob[pos++];
			byte count = AppManager.levelBlob[pos++];
			// One pass per pack, /s0 to /s3. A pack is opened only if some sprite needs it, and
			// opening a pack closes the previous one. Packs are streamed, so within a pack the
			// levelBlob order must follow ascending file indexes, or readFile returns null.
			for (int pass = 0; pass < 4; pass++) {
				int opened = -1;
				int cursor = pos;
				for (int k = 0; k < count; k++) {
					byte spriteId;
					int entry = (spriteId = AppManager.levelBlob[cursor++]) << 2;
					if (pass != AppManager.spriteTable[entry])
						continue;
					if (opened == -1) {
						opened = 0;
						readResource("/s" + AppManager.spriteTable[entry], false);
					}
					++entry;
					AppManager.sprites[spriteId] = new Sprite();
					AppManager.sprites[spriteId].load(readFile(AppManager.spriteTable[entry], true), 0);
					++entry;
					// Palette 0 is the sprite's own; palettes 1..count-1 come from the files right
					// after the sprite file.
					if (AppManager.spriteTable[entry] > 0) {
						AppManager.sprites[spriteId].setPalette(0, null);
						for (int pal = 1; pal < AppManager.spriteTable[entry]; pal++) {
							byte[] paletteData = readFile(
									AppManager.spriteTable[entry - 1]
											+ pal, false);
							AppManager.sprites[spriteId].setPalette(pal, paletteData);
						}
					}
				}
			}
			closeResource();
			return;
		}

		for (int slot = 0, entry = 3; slot < 30; ++slot, entry += 4) {
			// Per-map sprites with the cache flag get one cache per palette, and their raw data is
			// then dropped.
			if (AppManager.spriteTable[entry - 3] >= 0 && AppManager.sprites[slot] != null
					&& AppManager.spriteTable[entry] > 0) {
				for (int pal = 0; pal < AppManager.sprites[slot].paletteCount; ++pal)
					AppManager.sprites[slot].buildCache(pal, 0, -1, -1);
				AppManager.sprites[slot].rawImageData = null;
				AppManager.sprites[slot].rawModuleData = null;
				AppManager.sprites[slot].rawOffsets = null;
				System.gc();
			}
		}
	}

	private static void loadMapAssets() {
		// Each map owns nine consecutive files of /l starting at currentMapId*9: two info files,
		// back indexes, front indexes, tile bits, object records, script data, and a string blob
		// with its offsets. They are read in ascending order, as the streamed pack requires.
		readResource("/l", false);
		int base = AppManager.currentMapId * 9;
		byte[] infoA = readFile(base, false);
		byte[] infoB = readFile(1 + base, false);
		AppManager.backTileIndex = readFile(2 + base, true);
		AppManager.tileImageIndex = readFile(3 + base, true);
		AppManager.tileData = readFile(4 + base, true);
		AppManager.levelData = readFile(5 + base, true);
		AppManager.scriptData = readFile(6 + base, true);
		loadBlob(3, readFile(7 + base, false), readFile(
				8 + base, false));
		closeResource();
		AppManager.mapWidth = infoB[0] & 255;
		AppManager.mapHeight = infoB[1] & 255;
		AppManager.backTileFrames = readShortArray(infoA);
		AppManager.frontTileFrames = readShortArray(infoB);
		System.gc();
		scrollX = 0;
		scrollY = 0;
	}

	private static void loadSection(int section) {
		// Runs on loading steps 3..7, as sections 0..4, only before the first band sequence.
		switch (section) {
		case 0:
			readResource("/s", true);
			break;
		case 1:
			// Decompressing in preload mode stores the result back in resourceData, where section
			// 3 picks it up on the next frame.
			if (spriteTable[0] < 0)
				readFile(spriteTable[1], true);
			break;
		case 3:
			if (spriteTable[0] < 0) {
				byte index = spriteTable[1];
				byte[] data = resourceData[index];
				sprites[0] = new Sprite();
				sprites[0].load(data, 0);
				freeFile(index);
				if (spriteTable[3] > 0) {
					sprites[0].buildCache(0, 0, -1, -1);
					sprites[0].rawImageData = null;
					sprites[0].rawModuleData = null;
					sprites[0].rawOffsets = null;
					System.gc();
				}
			}
			break;
		case 4:
			int slot = 1;
			int entry = 4;
			// Slots 1..29 with a negative pack number are shared sprites from the /s pack; entry
			// tracks slot*4.
			while (slot < 30) {
				if (spriteTable[entry] < 0) {
					sprites[slot] = new Sprite();
					sprites[slot].load(readFile(spriteTable[entry + 1], true), 0);
					freeFile(spriteTable[entry + 1]);
					if (spriteTable[entry + 3] > 0) {
						sprites[slot].buildCache(0, 0, -1, -1);
						sprites[slot].rawImageData = null;
						sprites[slot].rawModuleData = null;
						sprites[slot].rawOffsets = null;
						System.gc();
					}
				}
				++slot;
				entry += 4;
			}
			closeResource();
			break;
		default:
			break;
		}
	}

	private static void loadStep(int mapId, int step) {
		// Loading steps 8..14 for one map. Each runs on its own frame, so the loading bar advances
		// between them.
		switch (step) {
		case 8:
			currentMapId = mapId;
			loadMapAssets();
			break;
		case 9:
			loadSprites(true);
			break;
		case 10:
			smoothCamera = mapType != 1;
			// /t0 to /t2 hold the front tiles; map type 2 has no back sheet.
			tileSprite = loadSprite("/t" + mapType);
			if (mapType == 2)
				backTileSprite = null;
			else
				backTileSprite = loadSprite("/ts");
			Sprite.workBuffer = null;
			break;
		case 11:
			loadMusic();
			break;
		case 12:
			loadSprites(false);
			break;
		case 13:
			tileImages = buildImages(tileSprite, frontTileFrames, 0);
			tileSprite = null;
			System.gc();
			break;
		case 14:
			// Map 2 uses palette 1 for its back tiles.
			backTileImages = buildImages(backTileSprite, backTileFrames,
					currentMapId == 2 ? 1 : 0);
			backTileSprite = null;
			System.gc();
			break;
		default:
			break;
		}
	}

	public static void markTiles(int x, int y, int width, int height) {
		// Sets bit 0 on a width x height block of cells starting at (x, y), so drawTiles paints
		// those front tiles over the objects each frame. The block must lie inside the map.
		for (int row = 0; row < height; ++row) {
			int index = x + (y + row) * mapWidth;
			int col = 0;
			while (col < width) {
				tileData[index] |= 1;
				++col;
				++index;
			}
		}
	}

	private static Sprite loadSprite(String path) {
		// Reads file 0 of a preloaded pack as an uncompressed sprite. Any failure returns null,
		// which buildImages turns into null images.
		Sprite sprite = null;
		try {
			readResource(path, true);
			(sprite = new Sprite()).load(readFile(0, false), 0);
			closeResource();
		} catch (Exception ex) {
		}

		return sprite;
	}

	private static Image[] buildImages(Sprite sprite, short[] frames, int palette) {
		// One image per frame id in the given palette; a negative id leaves a null slot, which is
		// skipped when drawing. A null sprite or any exception returns null.
		Image[] images = null;
		try {
			if (sprite != null) {
				images = new Image[frames.length];
				sprite.palette = palette;
				for (int i = 0; i < frames.length; ++i)
					if (frames[i] >= 0)
						images[i] = sprite.getImage(frames[i]);
			}
		} catch (Exception ex) {
		}

		return images;
	}

	public static int getTileType(int x, int y) {
		// Returns bits 1..3 of the cell: byte 0x0B gives (11 & 15) >> 1 = 5. Cells outside the map
		// return -1.
		if (x >= 0 && x < mapWidth && y >= 0
				&& y < mapHeight) {
			int index = x + y * mapWidth;
			return (tileData[index] & 15) >> 1;
		} else {
			return -1;
		}
	}

	public static void setTileBits(int x, int y, int bits) {
		// Logs the old byte and the index, then replaces bits 1..3; 241 keeps bit 0 and the high
		// nibble. bits must stay within 0x0E. The 32 log slots hold 16 changes until
		// restoreTileBits or a map change empties them.
		int index = x + y * mapWidth;
		undoStack[++undoTop] = tileData[index];
		undoStack[++undoTop] = (short) index;
		tileData[index] &= 241;
		tileData[index] |= bits;
	}

	private static void restoreTileBits() {
		// Pops in reverse order of the pushes, so a cell changed twice ends at its first saved
		// value.
		while (undoTop >= 0) {
			short index = undoStack[undoTop--];
			tileData[index] = (byte) undoStack[undoTop--];
		}
	}

	public static void handleEvent(int event, int value) {
		// Events 1..3 fill the script reward box (icon, frames shown, text); 1 and 3 mark the
		// bottom bar for redraw.
		if (event == 1) {
			rewardIcon = value;
			dirtyFlags |= 2;
		} else if (event == 2) {
			rewardTimer = value;
		} else if (event == 3) {
			rewardText = value;
			dirtyFlags |= 2;
		} else if (event >= 100 && event <= 199) {
			// Events 100..199 go to every moving object whose id equals the event number.
			for (int i = 0; i < objectCount; ++i)
				if (objects[i].id == event)
					objects[i].onEvent(value);
		} else if (event == 250) {
			playSound(value);
		} else if (event == 249) {
			if (value == 100) {
				// For 249, value 100 kills the player and 0 fails the level, with
				// drawPlay starting the transition. Any other value ends the level
				// showing text value.
				player.damage(1000, 1);
			} else if (value == 0) {
				levelEnd = 1;
			} else {
				levelEnd = 2;
				startTransition(1, value);
			}
		} else if (event == 248) {
			// 248 fails the level only if the player is already dead and no end is under way.
			if (levelEnd == 0 && player != null && player.health <= 0)
				levelEnd = 1;
		} else if (event == 251) {
			startScene(value, false);
		} else if (event == 255) {
			enterMap(value);
		} else if (event == 253) {
			setShake(value);
		} else if (event == 254) {
			if (value == 1)
				computeCamera();
			cameraLocked = value == 1;
		} else if (event == 200) {
			// 200 starts a power-up and zeroes requiredCount, so the next removal of a required
			// object arms sceneDelay. Power-up 4 starts a countdown banner with state 4.
			powerupType = value;
			GameObject.requiredCount = 0;
			if (powerupType == 4)
				setBanner(3, 4);
		} else if (event == 201) {
			// 201 ends the power-up; for types 1..3 the companion gets state 4.
			if (powerupType == 1 || powerupType == 2
					|| powerupType == 3)
				GameObject.companionObject.state = 4;
			powerupType = -1;
			bannerState = -1;
		} else if (event == 203) {
			startTransition(2, value);
		} else if (event == 204) {
			if (value == 255) {
				sceneDelay = -1;
				pendingScene = -1;
			} else {
				GameObject.requiredCount = 0;
				pendingScene = value;
			}
		} else if (event == 205) {
			// 205 hides the hint, starts the angle gauge banner with state 6, and puts the player
			// in state 13 for 20 frames with animation 56.
			setHint(2, -1);
			setBanner(1, 6);
			player.state = 13;
			player.stateStep = 4;
			player.stateTimer = 20;
			player.setAnimation(56);
		} else if (event == 230) {
			// 230 with value 1 starts snow motion and any other value stops it; 232 removes the
			// object in GameObject.removableObject.
			snowing = value == 1;
		} else if (event == 232) {
			removeObject(GameObject.removableObject);
			GameObject.removableObject = null;
		}
	}

	private static void enterMap(int mapId) {
		// 255 ends the game: it shows text 18 and sets savedMapId to -2, which hides Continue.
		// Other maps show text 19 first, except when leaving maps 2 and 4, which go straight to
		// loading. maxMapReached only grows, and progress is saved in every case.
		if (mapId == 255) {
			startTransition(3, 18);
			savedMapId = -2;
			playSound(4);
		} else {
			if (currentMapId != 2 && currentMapId != 4) {
				startTransition(5, currentMapId);
				playSound(3);
			} else {
				state = 6;
				loadingStep = 0;
				stateTick = 0;
				AppManager.startingGame = true;
			}
			pendingMapId = mapId;
			loadedMapId = -1;
			if (maxMapReached < mapId)
				maxMapReached = mapId;
		}
		saveProgress(true);
	}

	private static void cleanupObjects() {
		// First pass: every live object that is active or within range 1 thinks.
		try {
			int i;
			for (i = 0; i < objectCount; ++i)
				if ((AppManager.objects[i].flags & 4096) == 0)
					if ((AppManager.objects[i].flags & GameObject.ACTIVE) != 0
							|| AppManager.objects[i].isInRange(1))
						AppManager.objects[i].think();
			// Second pass compacts the list in order, so [A, dead B, C] becomes [A, C] with count
			// 2. An exception while thinking skips this compaction for the frame.
			i = 0;
			for (int j = 0; j < AppManager.objectCount; ++j) {
				if ((AppManager.objects[j].flags & 4096) != 0)
					AppManager.objects[j] = null;
				else {
					if (i != j) {
						AppManager.objects[i] = AppManager.objects[j];
						AppManager.objects[j] = null;
					}
					++i;
				}
			}
			AppManager.objectCount = i;
		} catch (Exception ex) {
		}
	}

	private static void tickObjects() {
		// Animates active or nearby objects; in a play frame this runs after drawing.
		for (int i = 0; i < objectCount; ++i) {
			if ((objects[i].flags & GameObject.ACTIVE) != 0
					|| objects[i].isInRange(1))
				objects[i].animate();
		}
	}

	private static void computeCamera() {
		// Writes targetScrollX/Y, the negative of the camera's top-left corner in 1/256 px. With
		// the hero at x = 500 px facing right, targetScrollX = -128000 + 14848, which puts the
		// hero 58 px from the left edge; facing the other way the offset is 29952, or 117 px.
		GameObject hero = player;
		if (smoothCamera) {
			if (cameraLocked)
				return;
			boolean running = hero.animation == 17;
			int[] bounds;
			// State 16 centres on the attached object's bounds, placing that centre at 58 or 117
			// px by facing and 35 px down.
			if (hero.state == 16) {
				targetScrollX = -((bounds = hero.attachedObject.getBounds())[0] + bounds[2]) / 2
						+ ((hero.flags & 1) == 0 ? 14848 : 29952);
				targetScrollY = -(bounds[1] + bounds[3]) / 2 + 8960;
			} else if (barLeft <= 0 && hero.state != 13 && !running) {
				// The facing used for the camera is flipped in state 10.
				boolean facing = ((hero.flags & 1) == 0)
						^ hero.state == 10;
				if (running) {
					targetScrollX = -hero.x
							+ (facing ? 8960 : 35840);
				} else if (hero.state != 15 && hero.animation != 77
						&& hero.animation != 76 && hero.animation != 80
						&& hero.animation != 79) {
					targetScrollX = -hero.x + (facing ? 14848 : 29952);
				} else {
					targetScrollX = -((bounds = hero.getBounds())[0] + bounds[2])
							/ 2 + 22528;
				}

				// Vertically the hero sits 132 px down with flag 1024, 58 px with flag 2048, 132
				// px outside states 9 and 10, and 88 px in them.
				targetScrollY = -hero.y;
				if ((hero.flags & 1024) != 0)
					targetScrollY += 33792;
				else if ((hero.flags & 2048) != 0)
					targetScrollY += 14848;
				else if (hero.state != 10 && hero.state != 9)
					targetScrollY = -hero.y + 33792;
				else
					targetScrollY += 22528;
			} else {
				// Otherwise the camera centres the hero's bounds at x 88 and in the middle of the
				// view height.
				targetScrollX = -((bounds = hero.getBounds())[0] + bounds[2]) / 2 + 22528;
				targetScrollY = -(bounds[1] + bounds[3]) / 2 + (viewH / 2 << 8);
			}
			if ((hero.params[18] > 4 || running) && barLeft == 0) {
				if (running && (hero.flags & 1) != 0)
					++runLeftCount;
				else
					runLeftCount = 0;
				if (running && (hero.flags & 1) == 0)
					++runRightCount;
				else
					runRightCount = 0;
				// Running look-ahead ramps up to 48 px (12288) over 6 frames, so after 3 frames it
				// is 24 px.
				targetScrollX += runLeftCount < 6 ? 12288
						* runLeftCount / 6 : 12288;
				targetScrollX -= runRightCount < 6 ? 12288
						* runRightCount / 6 : 12288;
			}

		} else {
			// Flip-screen: the target is rounded toward zero to a multiple of 176 px (45056). A
			// hero at x = 200 px gives -51200 with remainder -6144, so the target is -45056, the
			// second screen.
			int[] bounds = hero.getBounds();
			int centerY = bounds[1] + bounds[3] >> 1;
			targetScrollX = -hero.x;
			targetScrollX -= targetScrollX % 45056;
			targetScrollY = -centerY;
			targetScrollY -= targetScrollY % 45056;
		}
	}

	public static void setShake(int amount) {
		// Positive amounts shake vertically and, from 10 up, also play sound 6; negative amounts
		// shake horizontally by their magnitude.
		if (amount > 0) {
			shakeAmount = amount;
			shakeVertical = true;
			if (amount >= 10)
				playSound(6);
		} else {
			shakeAmount = -amount;
			shakeVertical = false;
		}
	}

	public static void openBars() {
		// The speeds are applied in updateCameraAndDraw, which stops the side bars at 0..32 px and
		// the top bars at 0..8 px.
		barLeftSpeed = 4;
	}

	public static void closeBars() {
		barLeftSpeed = -4;
		barTopSpeed = -4;
	}

	public static void openTopBar() {
		barTopSpeed = 4;
		toolbarItem = -1;
	}

	public static void closeTopBar() {
		barTopSpeed = -4;
	}

	private static void computeView() {
		// In play the view is 176 px high from the top of the screen, 112 px from y 16 while a
		// script's letterbox is settled, and at most 158 px while the hint box is up. In the menu
		// states it is the area between the two bands.
		int top;
		int height;
		if (state != 4 && state != 5) {
			top = 0;
			height = 176;
			if (scriptActive && scriptBarCounter == 0) {
				top = 16;
				height = 112;
			}

			if (hintText >= 0 && height > 158)
				height = 158;
		} else {
			top = boardTop + 2;
			height = boardBottom - boardTop - 4;
		}

		viewX = 0;
		viewY = top;
		viewW = 176;
		viewH = height;
	}

	private static void updateCameraAndDraw() {
		int shake = 0;
		if (state != 9) {
			// Allowed scroll range; for a 40-cell-wide map minX = -(640 - 176) * 256 = -118784.
			int minX = -(mapWidth * 16 - 176 << 8);
			int minY = -(mapHeight * 16 - 176 << 8);
			// A running script drives the camera directly through smoothX and smoothY.
			if (scriptActive) {
				scrollX = smoothX;
				scrollY = smoothY;
			} else if (smoothCamera) {
				if (AppManager.targetScrollX > 0)
					AppManager.targetScrollX = 0;
				if (AppManager.targetScrollX < minX)
					AppManager.targetScrollX = minX;
				if (AppManager.targetScrollY > 0)
					AppManager.targetScrollY = 0;
				if (AppManager.targetScrollY < minY)
					AppManager.targetScrollY = minY;
				// The smooth camera halves the distance each frame: from 0 toward -25600 it goes
				// -12800, -19200, -22400.
				AppManager.scrollY = (AppManager.scrollY + AppManager.targetScrollY) / 2;
				AppManager.scrollX = (AppManager.scrollX + AppManager.targetScrollX) / 2;
			} else {
				AppManager.scrollX = AppManager.targetScrollX;
				AppManager.scrollY = AppManager.targetScrollY;
			}

			if (AppManager.shakeAmount > 0) {
				// The offset is half a pixel per unit, with the sign alternating by parity: 4
				// gives +2 px, then 3 gives -1.5 px.
				shake = AppManager.shakeAmount << 7;
				if ((AppManager.shakeAmount & 1) != 0)
					shake = -shake;
				if (AppManager.shakeVertical)
					AppManager.scrollY += shake;
				else
					AppManager.scrollX += shake;
				--AppManager.shakeAmount;
			}
			// The shake may not push the view past the map edges.
			if (AppManager.scrollX > 0)
				AppManager.scrollX = 0;
			if (AppManager.scrollX < minX)
				AppManager.scrollX = minX;
			if (AppManager.scrollY > 0)
				AppManager.scrollY = 0;
			if (AppManager.scrollY < minY)
				AppManager.scrollY = minY;
			AppManager.barLeft += AppManager.barLeftSpeed;
			barTop += AppManager.barTopSpeed;
			if (AppManager.barLeft < 0) {
				AppManager.barLeft = 0;
				AppManager.barLeftSpeed = 0;
			}
			if (AppManager.barLeft > 32) {
				AppManager.barLeft = 32;
				AppManager.barLeftSpeed = 0;
			}
			if (AppManager.barTop < 0) {
				AppManager.barTop = 0;
				AppManager.barTopSpeed = 0;
			}
			if (AppManager.barTop > 8) {
				AppManager.barTop = 8;
				AppManager.barTopSpeed = 0;
			}

		}
		// Pixel position of the view's top-left corner in the map.
		int mapX = -(AppManager.scrollX >> 8);
		int mapY = -(AppManager.scrollY >> 8);

		try {
			// Static objects move only with the camera, so their screen positions are refreshed
			// only after it moved.
			boolean moved = !(mapX == lastPixelX && mapY == lastPixelY);
			if (moved)
				for (int i = 0; i < AppManager.staticCount; ++i)
					AppManager.staticObjects[i].updateScreenPosition();

			for (int i = 0; i < AppManager.objectCount; ++i)
				AppManager.objects[i].updateScreenPosition();
		} catch (Exception ex) {
		}

		// The view must be known before the background is clipped to it.
		computeView();

		try {
			// Order: update the ring buffer, copy it to the view, then draw static objects, moving
			// objects and the front overlay.
			updateDirtyTiles(mapX, mapY);
			drawBackground();
			setClipMain(viewX, viewY, viewW, viewH);
			for (int i = 0; i < AppManager.staticCount; ++i)
				if (AppManager.staticObjects[i].isInRange(2))
					AppManager.staticObjects[i]
							.paint(AppManager.canvasGraphics);
		} catch (Exception ex) {
		}

		try {
			setClipMain(viewX, viewY, viewW, viewH);
			// While the letterbox is still closing, only script-flagged level objects and script
			// objects are drawn.
			if (scriptActive && AppManager.scriptBarCounter < 12) {
				if (scriptActive)
					drawScriptObjects();
			} else {
				// Layers 2, 3 and 4 in turn, so higher layers cover lower ones.
				for (int layer = 2; layer <= 4; ++layer)
					for (int i = 0; i < AppManager.objectCount; ++i)
						if (AppManager.objects[i].layer == layer
								&& ((AppManager.objects[i].flags & GameObject.SHOWN) != 0 || AppManager.objects[i].isInRange(2)))
							AppManager.objects[i].paint(canvasGraphics);
			}
			// On map type 0, front tiles with bit 0 cover the objects.
			if (AppManager.mapType == 0)
				drawTiles(mapX, mapY);
		} catch (Exception ex) {
		}
		if (mapType == 2)
			drawSnow();
		if (barLeft > 0) {
			setClipMain(0, 0, 176, 176);
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, viewY, AppManager.barLeft, AppManager.viewH);
			canvasGraphics.fillRect(176 - barLeft, viewY, AppManager.barLeft, AppManager.viewH);
		}
		if (barTop > 0) {
			setClipMain(0, 0, 176, 176);
			canvasGraphics.setColor(4456448);
			canvasGraphics.fillRect(0, 0, 176, AppManager.barTop);
			canvasGraphics.fillRect(0, 176 - AppManager.barTop, 176, AppManager.barTop);
		}
		// With the flip-screen camera, the 3 px rows at the top and bottom are blacked out during
		// a shake.
		if (!smoothCamera && shake != 0) {
			setClipMain(viewX, viewY, viewW, viewH);
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, 176, 3);
			canvasGraphics.fillRect(0, 173, 176, 3);
		}
	}

	private static void initSnow() {
		// x and y start within about -174..174, since nextInt() % 100 can be negative, and
		// drawSnow folds them into 0..175. Horizontal speed is -10..-6 px per frame; a non-zero
		// size (±1) draws a 2 x 2 flake.
		snowX = new int[80];
		snowY = new int[80];
		snowSpeed = new int[80];
		snowSize = new byte[80];
		for (int i = 0; i < 80; ++i) {
			snowX[i] = random.nextInt() % 100 * 176 / 100;
			snowY[i] = random.nextInt() % 100 * 176 / 100;
			snowSpeed[i] = -10 + Math.abs(random.nextInt() % 5);
			snowSize[i] = (byte) (random.nextInt() % 2);
		}
		snowing = true;
	}

	private static void drawSnow() {
		// Flakes move only while snowing and outside the pause menu, and they wrap within the 176
		// px screen square, so snow does not scroll with the map.
		for (int i = 0; i < 80; ++i) {
			if (snowing && state != 9) {
				snowX[i] += snowSpeed[i];
				snowY[i] += 2;
			}
			int x = snowX[i];
			int y = snowY[i];
			while (x < 0) {
				x += 176;
			}

			while (x >= 176) {
				x -= 176;
			}

			while (y < 0) {
				y += 176;
			}

			while (y >= 176) {
				y -= 176;
			}

			snowX[i] = x;
			snowY[i] = y;
			canvasGraphics.setColor(16777215);
			if (snowSize[i] != 0)
				canvasGraphics.fillRect(x, y, 2, 2);
			else
				canvasGraphics.fillRect(x, y, 1, 1);
		}
	}

	private static void drawTiles(int mapX, int mapY) {
		// Draws the front tile of every cell with bit 0 that touches the 176 px view. With mapX =
		// 8, tileCol is 0, startX is -8 and endCol is 11, so 12 columns are drawn starting at x
		// -8.
		setClipMain(viewX, viewY, viewW, viewH);
		int startX = -(mapX & 15);
		int startY = -(mapY & 15);
		int tileCol = mapX >> 4;
		int tileRow = mapY >> 4;
		int endCol = (mapX + 176 - 1 >> 4) - tileCol;
		int endRow = (mapY + 176 - 1 >> 4) - tileRow;
		for (int ty = 0; ty <= endRow; ++ty) {
			int tileIdx = tileCol + (tileRow + ty) * mapWidth;
			int screenY = startY + ty * 16;
			for (int tx = 0; tx <= endCol; ++tx) {
				int screenX = startX + tx * 16;
				int imgIdx;
				if ((AppManager.tileData[tileIdx] & 1) == 0)
					imgIdx = -1;
				else
					imgIdx = AppManager.tileImageIndex[tileIdx] & 255;

				if (imgIdx >= 0 && AppManager.tileImages[imgIdx] != null)
					canvasGraphics.drawImage(
							AppManager.tileImages[imgIdx], screenX,
							screenY, Graphics.LEFT | Graphics.TOP);
				++tileIdx;
			}
		}
	}

	public static void setHint(int text, int icon) {
		// -65536 marks every HUD region, so drawHud redraws the bottom panel.
		hintText = text;
		hintIcon = icon;
		dirtyFlags |= -65536;
	}

	public static void clearHint() {
		hintText = -1;
		hintIcon = -1;
		dirtyFlags |= -65536;
	}

	public static void setToolbar(int item) {
		// Items above 4 stay for 8 frames; while that countdown is above 1, a new item is ignored.
		if (toolbarTimer <= 1)
			toolbarItem = item;
		if (item > 4)
			AppManager.toolbarTimer = 8;
	}

	public static void setBanner(int type, int value) {
		// Type 1 starts the gauge upright with power 256, type 2 starts the meter at 19 with speed
		// 1, and type 3 sets a 300-tick timer, shown as 00:30. value becomes the blink countdown
		// once the banner ends.
		AppManager.bannerType = type;
		AppManager.bannerState = value;
		switch (AppManager.bannerType) {
		case 1:
			AppManager.bannerValue = 0;
			AppManager.bannerSpeed = 0;
			bannerPower = 256;
			break;
		case 2:
			AppManager.bannerValue = 19;
			AppManager.bannerSpeed = 1;
			break;
		case 3:
			AppManager.bannerValue = 300;
			break;
		default:
			break;
		}
	}

	public static boolean updateBanner() {
		// Returns true on the frame a banner ends: type 1 when |bannerValue| passes 60, type 2
		// when the meter drains to 0.
		switch (AppManager.bannerType) {
		case 1:
			if ((inputPressed & GameObject.LEFT) != 0)
				AppManager.bannerSpeed -= 512;
			if ((inputPressed & GameObject.RIGHT) != 0)
				AppManager.bannerSpeed += 512;
			if (Math.abs(AppManager.bannerSpeed) > 1024) {
				if (AppManager.bannerSpeed < 0)
					AppManager.bannerSpeed = -1024;
				else
					AppManager.bannerSpeed = 1024;
			}
			// The speed loses an eighth of itself each frame.
			AppManager.bannerSpeed -= AppManager.bannerSpeed / 8;
			AppManager.bannerPower = AppManager.bannerPower
					+ (AppManager.bannerPower / 24) + (AppManager.bannerSpeed / 4);
			if (AppManager.bannerPower > 1024)
				AppManager.bannerPower = 1024;
			else if (AppManager.bannerPower < -1024)
				AppManager.bannerPower = -1024;
			else if (AppManager.bannerPower == 0)
				AppManager.bannerPower = 64;
			AppManager.bannerValue += AppManager.bannerPower >> 8;
			if (Math.abs(AppManager.bannerValue) > 60) {
				if (AppManager.bannerValue < 0)
					AppManager.bannerValue = -60;
				else
					AppManager.bannerValue = 60;
				AppManager.bannerPower = 0;
				--AppManager.bannerState;
				return true;
			}
			break;
		case 2:
			if (AppManager.bannerValue < 38)
				setToolbar(1);
			if ((inputPressed & GameObject.FIRE) != 0) {
				if (AppManager.bannerValue < 38)
					AppManager.bannerValue += 6;
				if (AppManager.bannerValue > 38)
					AppManager.bannerValue = 38;
			} else {
				if (AppManager.bannerValue < 38 && AppManager.bannerValue > 0)
					--AppManager.bannerValue;
				if (AppManager.bannerValue == 0) {
					AppManager.bannerState = -1;
					return true;
				}
			}
			break;
		default:
			break;
		}

		return false;
	}

	private static void drawBar(int x, int y, int type, int fill, int flags) {
		int colorA;
		int colorB;
		int colorC;
		int colorD;
		switch (type) {
			case 1:
				colorA = 28592;
				colorB = 41215;
				colorC = 470582;
				colorD = 538432;
				break;
			case 2:
				colorA = 7078145;
				colorB = 12058624;
				colorC = 4002308;
				colorD = 5838342;
				break;
			default:
				colorA = 9699584;
				colorB = 16711680;
				colorC = 5838342;
				colorD = 6691335;
				break;
		}
		if (fill > 0) {
			canvasGraphics.setColor(colorA);
			canvasGraphics.drawLine(x, y, x + fill, y);
			canvasGraphics.drawLine(x, y + 2, x + fill, y + 2);
			canvasGraphics.setColor(colorB);
			canvasGraphics.drawLine(x, y + 1, x + fill, y + 1);
		}
		if (fill < 31) {
			canvasGraphics.setColor(colorC);
			canvasGraphics.fillRect(x + fill, y, 31 - fill + 1, 3);
			canvasGraphics.setColor(colorD);
			canvasGraphics.drawLine(x + fill, y + 1, x + 31, y + 1);
		}
		if ((flags & 1) == 1) {
			canvasGraphics.setColor(13421772);
			canvasGraphics.drawLine(x, y, x + fill, y);
			canvasGraphics.drawLine(x, y + 2, x + fill, y + 2);
			canvasGraphics.setColor(16777215);
			canvasGraphics.drawLine(x, y + 1, x + fill, y + 1);
		}
	}

	private static int barLength(int value, int max) {
		if (value == 0)
			return 0;
		int length;
		if ((length = value * 31 / max) <= 0)
			length = 1;
		if (length > 31)
			length = 31;
		return length;
	}

	private static void drawHud() {
		boolean isAltHero = player == GameObject.altHeroObject;
		boolean hasCompanion = GameObject.companionObject != null;
		boolean hasBoss = GameObject.bossObject != null;
		boolean canAct = state != 9 && transitionTarget < 0;
		int iconLeft = 0;
		int iconRight = -1;
		if (isAltHero) {
			iconLeft = 2;
			if (hasCompanion) {
				iconRight = 3;
			}
		} else if (hasBoss)
			iconRight = 1;
		int hpLen = barLength(player.health, 100);
		if (hpValue != hpLen) {
			dirtyFlags |= 131072;
			if (hpValue >= 0)
				hpAnim = 6 - (hpAnim & 1);
		}
		if (hpAnim > 0) {
			hpAnim--;
			dirtyFlags |= 131072;
		}
		int bar2Len;
		if (isAltHero) {
			if (hasCompanion) {
				bar2Len = barLength(GameObject.companionObject.health, 100);
			} else
				bar2Len = 0;
		} else {
			bar2Len = barLength(player.params[14], 50);
		}
		if (bar2Value != bar2Len) {
			dirtyFlags |= 262144;
			if (bar2Value >= 0)
				bar2Anim = 6 - (bar2Anim & 1);
		}
		if (bar2Anim > 0) {
			bar2Anim--;
			dirtyFlags |= 262144;
		}
		int bar3Len = bar3Value;
		if (!isAltHero && hasBoss) {
			bar3Len = barLength(GameObject.bossObject.health, currentMapId == 5 ? 500 : 700);
		}

		if (bar3Value != bar3Len) {
			dirtyFlags |= 524288;
			if (bar3Value >= 0)
				bar3Anim = 6 - (bar3Anim & 1);
		}
		if (bar3Anim > 0) {
			bar3Anim--;
			dirtyFlags |= 524288;
		}

		setClipMain(0, 0, 176, 206);
		Sprite hud = sprites[29];
		if (toolbarItem >= 0) {
			if (toolbarTimer > 1) {
				if (bannerState >= 0
						&& (toolbarItem == 5 || toolbarItem == 13))
					hud.paintFrame(AppManager.canvasGraphics, toolbarItem,
							88, 174, 0, 0, 0);
				else if (bannerState >= 0
						&& (toolbarItem == 7 || toolbarItem == 15))
					hud.paintFrame(AppManager.canvasGraphics, toolbarItem,
							88, 174, 0, 0, 0);
				else {
					hud.paintFrame(AppManager.canvasGraphics, toolbarItem,
							88, 174, 0, 0, 0);
				}
				if (canAct) {
					--toolbarTimer;
					if (toolbarTimer == 1)
						toolbarItem = -1;
				}
			} else {
				int frame = toolbarItem;
				if (hasBoss && frame == 1
						&& player.params[23] > 0
						&& player.params[23] < 4
						&& player.params[16] != 1) {
					if (player.x < GameObject.bossObject.x)
						frame = 2;
					else
						frame = 0;
				}
				hud.paintAnimFrame(AppManager.canvasGraphics, frame,
						toolbarTimer, 88, 174, 0, 0,
						0);
				if (canAct)
					toolbarTimer = 1 - toolbarTimer;
			}
		}

		if (AppManager.bannerState >= 0) {
			switch (AppManager.bannerType) {
			case 1:
				if (AppManager.bannerState < 6 && canAct)
					--AppManager.bannerState;
				if ((AppManager.bannerState & 1) == 0) {
					hud.paintFrame(AppManager.canvasGraphics, 16, 88, 166, 0, 0, 0);
					AppManager.canvasGraphics.setColor(
							128 + Math.abs(AppManager.bannerValue)
									* 127 / 90,
							255 - Math.abs(AppManager.bannerValue)
									* 250 / 90,
							Math.abs(AppManager.bannerValue) * 64
									/ 90);
					AppManager.canvasGraphics.drawLine(88, 166,
							88 + (GameObject.cos(AppManager.bannerValue
									- 90) * 45 >> 8),
							166 + (GameObject.sin(AppManager.bannerValue
									- 90) * 45 >> 8));
					AppManager.canvasGraphics
							.drawLine(88, 166,
									88 + (GameObject.cos(AppManager.bannerValue
											- 90 - 1) * 45 >> 8),
									166 + (GameObject.sin(AppManager.bannerValue
											- 90 - 1) * 45 >> 8));
					AppManager.canvasGraphics
							.drawLine(88, 166,
									88 + (GameObject.cos(AppManager.bannerValue
											- 90 + 1) * 45 >> 8),
									166 + (GameObject.sin(AppManager.bannerValue
											- 90 + 1) * 45 >> 8));
				}
				break;
			case 2:
				hud.paintFrame(AppManager.canvasGraphics, 17, 88, 146, 0, 0, 0);
				if (AppManager.bannerValue == 38 && canAct)
					--AppManager.bannerState;
				if ((AppManager.bannerState & 1) == 0) {
					AppManager.canvasGraphics.setColor(Sprite.blendColor(16711680,
							255, AppManager.bannerValue, 38));
					AppManager.canvasGraphics.fillRect(86,
							147 - AppManager.bannerValue, 4,
							AppManager.bannerValue);
				}
				break;
			case 3:
				AppManager.canvasGraphics.setColor(0);
				AppManager.canvasGraphics.fillRect(73, 0, 30, 12);
				fontSprite.palette = 0;
				String time = "0"
						+ (AppManager.bannerValue / 600) + ":";
				if (AppManager.bannerValue < 100)
					time = time + "0";
				String text = time
						+ (AppManager.bannerValue % 600 / 10);
				if ((AppManager.bannerState & 1) == 0)
					fontSprite.drawString(canvasGraphics, text, 88, 1, Graphics.HCENTER | Graphics.TOP);
				if (AppManager.bannerValue > 0) {
					if (canAct)
						--AppManager.bannerValue;
				} else if (canAct) {
					--AppManager.bannerState;
					if (AppManager.bannerState == 0) {
						AppManager.levelEnd = 2;
						startTransition(1, 1);
					}
				}
				break;
			default:
				break;
			}
		}

		if (hintText >= 0) {
			if ((dirtyFlags & 65536) != 0 || bannerState >= 0) {
				canvasGraphics.setColor(2826511);
				canvasGraphics.fillRect(0, 158, 176, 48);
				canvasGraphics.setColor(6112796);
				canvasGraphics.drawLine(0, 159, 176, 159);
				canvasGraphics.setColor(0);
				canvasGraphics.drawLine(0, 158, 176, 158);
				fontSprite.palette = 0;
				if (AppManager.hintIcon >= 0) {
					AppManager.canvasGraphics.setColor(-8076544);
					AppManager.canvasGraphics.drawRect(11, 166,
							25, 31);
					AppManager.sprites[27].paintFrame(
							AppManager.canvasGraphics, AppManager.hintIcon,
							12, 167, 0, 0, 0);
					fontSprite.drawPage(AppManager.canvasGraphics,
							getString(3, AppManager.hintText),
							106, 182, Graphics.HCENTER | Graphics.VCENTER);
				} else
					fontSprite.drawPage(AppManager.canvasGraphics,
							getString(3, AppManager.hintText),
							88, 182, Graphics.HCENTER | Graphics.VCENTER);
				drawSoftKeys(AppManager.canvasGraphics, 39, 36);
			}
		} else {
			if ((dirtyFlags & 65536) != 0) {
				AppManager.canvasGraphics.setColor(0);
				AppManager.canvasGraphics.fillRect(0, 176, 176, 30);
				hud.paintFrame(AppManager.canvasGraphics, iconLeft, 88,
						176, 0, 0, 0);
				if (iconRight >= 0)
					hud.paintFrame(AppManager.canvasGraphics, iconRight,
							88, 176, 0, 0, 0);
				drawSoftKeys(AppManager.canvasGraphics, 39, 36);
			}

			if ((dirtyFlags & 131072) != 0) {
				if (isAltHero)
					drawBar(22, 200, 0, hpLen, AppManager.hpAnim);
				else
					drawBar(28, 194, 0, hpLen, AppManager.hpAnim);

				AppManager.hpValue = hpLen;
			}

			if ((dirtyFlags & 262144) != 0) {
				if (isAltHero) {
					if (hasCompanion)
						drawBar(82, 200, 0, bar2Len, AppManager.bar2Anim);
				} else
					drawBar(28, 200, 1, bar2Len, AppManager.bar2Anim);

				AppManager.bar2Value = bar2Len;
			}

			if ((dirtyFlags & 524288) != 0) {
				if (hasBoss)
					drawBar(113, 194, 2, bar3Len, AppManager.bar3Anim);

				AppManager.bar3Value = bar3Len;
			}
		}

		AppManager.dirtyFlags &= 65535;
	}

	// redraws only the tile strips of the ring buffer that scrolled into view
	private static void updateDirtyTiles(int pixelX, int pixelY) {
		int tileX = pixelX >> 4;
		int tileY = pixelY >> 4;
		int oldTileX = AppManager.lastPixelX >> 4;
		int oldTileY = AppManager.lastPixelY >> 4;
		if (tileX == AppManager.lastTileX && tileY == AppManager.lastTileY) {
			AppManager.lastTileX = tileX;
			AppManager.lastTileY = tileY;
			AppManager.lastPixelX = pixelX;
			AppManager.lastPixelY = pixelY;
			return;
		}
		if (AppManager.lastTileX == -1 && AppManager.lastTileY == -1 || Math.abs(tileX - oldTileX) >= 12
				|| Math.abs(tileY - oldTileY) >= 12) {
			redrawTileRect(tileX, tileY, tileX + 12, tileY + 12);
		} else {
			int minTileX = pixelX >= AppManager.lastPixelX ? oldTileX : tileX;
			int minTileY = pixelY >= AppManager.lastPixelY ? oldTileY : tileY;
			int maxTileX = tileX + oldTileX - minTileX;
			int maxTileY = tileY + oldTileY - minTileY;
			int colStart;
			int colEnd = (colStart = AppManager.lastPixelX < pixelX ? minTileX + 12 : minTileX) - minTileX + maxTileX;
			if (colStart == colEnd) {
				if (pixelX > AppManager.lastPixelX)
					--colStart;
				else if (pixelX < AppManager.lastPixelX)
					++colEnd;
			}
			int rowStart = AppManager.lastPixelY <= pixelY ? maxTileY : minTileY;
			redrawTileRect(colStart, rowStart, colEnd, rowStart + 12);
			int stripLeft = maxTileX;
			int stripRight = minTileX + 12;
			int stripTop = AppManager.lastPixelY < pixelY ? minTileY + 12 : minTileY;
			int stripBottom = AppManager.lastPixelY < pixelY ? maxTileY + 12 : maxTileY;
			if (stripTop == stripBottom) {
				if (pixelY > AppManager.lastPixelY)
					--stripTop;
				else if (pixelY < AppManager.lastPixelY)
					++stripBottom;
			}
			redrawTileRect(stripLeft, stripTop, stripRight, stripBottom);
		}

		AppManager.lastTileX = tileX;
		AppManager.lastTileY = tileY;
		AppManager.lastPixelX = pixelX;
		AppManager.lastPixelY = pixelY;
	}

	/**
	 * Builds one ring cell. The back image comes from backTileImages when the map has a back layer.
	 * The front image is drawn only when bit 0 is clear; bit-0 tiles are drawn over the objects
	 * each frame by drawTiles instead.
	 */
	private static void drawTile(Graphics g, int index,
			int x, int y) {
		if (AppManager.backTileIndex != null) {
			int backIndex = AppManager.backTileIndex[index] & 255;
			if (AppManager.backTileImages[backIndex] != null)
				g.drawImage(AppManager.backTileImages[backIndex], x,
						y, Graphics.LEFT | Graphics.TOP);
		}
		if ((AppManager.tileData[index] & 1) == 0) {
			int frontIndex = AppManager.tileImageIndex[index] & 255;
			if (AppManager.tileImages[frontIndex] != null)
				g.drawImage(AppManager.tileImages[frontIndex], x,
						y, Graphics.LEFT | Graphics.TOP);
		}
	}

	private static void redrawTileRect(int left, int top,
			int right, int bottom) {
		if (right > AppManager.mapWidth)
			right = AppManager.mapWidth;
		if (bottom > AppManager.mapHeight)
			bottom = AppManager.mapHeight;
		if (left != right && top != bottom) {
			setClipBuffer(0, 0, 192, 192);
			for (int col = left; col < right; ++col)
				for (int row = top; row < bottom; ++row) {
					int index = col + row * AppManager.mapWidth;
					int x = (col << 4) % 192;
					int y = (row << 4) % 192;
					drawTile(tileBufferGraphics, index, x, y);
				}
		}
	}

	private static void drawBackground() {
		int offsetX = -(scrollX >> 8) * 16;
		int offsetY = -(scrollY >> 8) * 16;
		offsetX /= 16;
		offsetY /= 16;
		offsetX %= 192;
		offsetY %= 192;
		int leftWidth = 192 - offsetX;
		int rightWidth = 192 - leftWidth;
		int topHeight = 192 - offsetY;
		int bottomHeight = 192 - topHeight;
		drawBgTile(0, 0, leftWidth, topHeight, -offsetX,
				-offsetY);
		drawBgTile(leftWidth, 0, rightWidth, topHeight, leftWidth,
				-offsetY);
		drawBgTile(0, topHeight, leftWidth, bottomHeight, -offsetX,
				topHeight);
		drawBgTile(leftWidth, topHeight, rightWidth, bottomHeight,
				leftWidth, topHeight);
	}

	private static void drawBgTile(int x, int y, int width,
			int height, int imageX, int imageY) {
		if (x < viewX) {
			width = width - viewX + x;
			x = viewX;
		}
		if (y < viewY) {
			height = height - viewY + y;
			y = viewY;
		}
		if (x + width > viewX + viewW)
			width = viewX + viewW - x;
		if (y + height > viewY + viewH)
			height = viewY + viewH - y;
		if (width > 0 && height > 0) {
			setClipMain(x, y, width, height);
			AppManager.canvasGraphics.drawImage(AppManager.tileBuffer, imageX, imageY,
					0);
		}
	}

	public static void startTransition(int type, int target) {
		AppManager.transitionTarget = target;
		AppManager.transitionType = type;
		AppManager.transitionFrame = 2;
		AppManager.dirtyFlags |= -65536;
		if (AppManager.scriptActive)
			AppManager.transitionFrame = 6;
		AppManager.barLeftSpeed = 0;
		AppManager.barLeft = 0;
		AppManager.toolbarItem = -1;
		setInputLock(10);
	}

	private static void endTransition() {
		if (AppManager.transitionType == 3
				|| AppManager.transitionType == 4) {
			goToMenu();
		} else if (AppManager.transitionType == 5) {
			AppManager.state = 6;
			AppManager.loadingStep = 0;
			AppManager.stateTick = 0;
			AppManager.startingGame = true;
		}

		AppManager.transitionTarget = -1;
		AppManager.dirtyFlags |= -65536;
	}

	private static void drawTransition() {
		setClipMain(0, 0, 176, 206);
		if (AppManager.transitionFrame >= 6 && AppManager.transitionFrame < 46) {
			AppManager.canvasGraphics.setColor(-16777216);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			fontSprite.palette = 0;
			if (AppManager.transitionType == 1) {
				fontSprite.drawPage(AppManager.canvasGraphics, getString(1,
						AppManager.transitionTarget), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
				drawSoftKeys(AppManager.canvasGraphics, 31, 30);
				if ((AppManager.inputPressed & 82976) != 0) {
					clearObjectLists();
					loadLevel(false);
					applyFlags(8);
				} else if ((AppManager.inputPressed & 32768) != 0)
					activateItem(30);
			} else {
				if (AppManager.transitionType == 3)
					fontSprite.drawPage(AppManager.canvasGraphics,
							getString(1, 18), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
				else if (AppManager.transitionType == 4)
					fontSprite.drawPage(AppManager.canvasGraphics, getString(1,
							AppManager.transitionTarget), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
				else if (AppManager.transitionType == 5)
					fontSprite.drawPage(AppManager.canvasGraphics,
							getString(1, 19), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
				else
					fontSprite.drawPage(AppManager.canvasGraphics, getString(3,
							AppManager.transitionTarget), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
				drawSoftKeys(AppManager.canvasGraphics, 39, 36);
				if (AppManager.inputHeld != 0) {
					endTransition();
					return;
				}
			}
		} else {
			int barHeight;
			if (AppManager.transitionFrame < 6)
				barHeight = AppManager.transitionFrame * 16;
			else
				barHeight = (52 - AppManager.transitionFrame)
						* 16;
			int bottom = 206 - barHeight;
			AppManager.canvasGraphics.setColor(-16777216);
			AppManager.canvasGraphics.fillRect(0, 0, 176, barHeight);
			AppManager.canvasGraphics.fillRect(0, bottom, 176, barHeight);
			AppManager.canvasGraphics.setColor(-8076544);
			AppManager.canvasGraphics.drawLine(0, barHeight - 1, 176,
					barHeight - 1);
			AppManager.canvasGraphics.drawLine(0, bottom + 1, 176,
					bottom + 1);
		}

		if (AppManager.transitionFrame < 6)
			++AppManager.transitionFrame;
		if (AppManager.transitionFrame > 52)
			endTransition();
	}

	public static void startScene(int script, boolean hold) {
		AppManager.scriptActive = true;
		if (hold) {
			AppManager.scriptHold = true;
			AppManager.scriptBarCounter = 0;
		} else {
			AppManager.scriptHold = false;
			AppManager.scriptBarCounter = 25;
		}
		AppManager.barLeftSpeed = 0;
		AppManager.barLeft = 0;
		barTop = 0;
		AppManager.toolbarItem = -1;
		initScript(script);
		AppManager.dirtyFlags = -1;
		if (script == 1) {
			AppManager.scriptBarCounter = 11;
			stepScript();
		}
	}

	public static void initScript(int script) {
		scriptIndex = 0;
		scriptStart = 1;
		scriptEnd = readShort(scriptData, 1);

		while (scriptIndex < script) {
			++scriptIndex;
			if (scriptEnd > 0)
				scriptStart += 4 + scriptEnd;
			else
				scriptStart += 2;
			scriptEnd = readShort(scriptData, scriptStart);
		}

		scriptStart += 2;
		if (scriptEnd > 0) {
			scriptSkipTarget = readShort(scriptData, scriptStart);
			scriptStart += 2;
			if (scriptSkipTarget >= 0)
				scriptSkipTarget += scriptStart;
		}

		scriptEnd += scriptStart;
		scriptPc = scriptStart;
		scriptOpCount = 0;
		scriptWait = 0;
		smoothX = scrollX & -256;
		smoothY = scrollY & -256;
		targetX = 0;
		targetY = 0;
		smoothFrames = 0;
		rewardText = -1;
		rewardIcon = 255;
		scriptObjects = new GameObject[256];
	}

	public static void stopScript() {
		if (!scriptActive)
			return;
		AppManager.scriptActive = false;
		AppManager.scriptHold = false;
		AppManager.dirtyFlags |= -65536;
		if (player != null
				&& (player == GameObject.altHeroObject || player.state != 13)) {
			player.flags &= -3073;
			player.state = 4;
			player.stateStep = 0;
			computeCamera();
			setInputLock(5);
		}

		scriptObjects = null;
		GameObject.onCutsceneEnd();
		scrollX = targetScrollX;
		scrollY = targetScrollY;
		AppManager.lastTileX = -1;
		AppManager.lastTileY = -1;
		AppManager.shakeAmount = 0;
	}

	public static boolean scriptDone() {
		return scriptPc == scriptEnd && scriptWait == 0;
	}

	private static void stepScript() {
		if (AppManager.scriptBarCounter >= 12)
			return;
		if (AppManager.scriptBarCounter == 0 && rewardTimer > 0) {
			--rewardTimer;
			if (rewardTimer == 0) {
				rewardText = -1;
				dirtyFlags |= 2;
			}
		}
		if (!AppManager.scriptHold && AppManager.scriptPc > AppManager.scriptStart) {
			if ((AppManager.inputHeld & GameObject.FIRE) != 0) {
				if (AppManager.scriptSkipTarget < 0) {
					stopScript();
					return;
				}
				if (AppManager.scriptPc <= AppManager.scriptSkipTarget) {
					AppManager.scriptPc = AppManager.scriptSkipTarget;
					AppManager.scriptWait = 0;
				}
			} else if ((AppManager.inputPressed & 65536) != 0) {
				playSound(-2);
				pushScene();
				AppManager.state = 9;
				openScene(3, 1);
				AppManager.stateTick = -1;
				return;
			}
		}

		if (AppManager.smoothFrames > 0) {
			AppManager.smoothX = ((AppManager.smoothFrames - 1) * AppManager.smoothX + AppManager.targetX)
					/ AppManager.smoothFrames;
			AppManager.smoothY = ((AppManager.smoothFrames - 1) * AppManager.smoothY + AppManager.targetY)
					/ AppManager.smoothFrames;
			--AppManager.smoothFrames;
		}

		for (int i = 0; i < AppManager.objectCount; ++i)
			if ((AppManager.objects[i].type & 8388608) != 0
					&& AppManager.objects[i].isInRange(2))
				AppManager.objects[i].animate();

		for (int i = 0; i < 256; ++i) {
			GameObject obj;
			if ((obj = AppManager.scriptObjects[i]) != null) {
				if ((obj.flags & 134217728) != 0 && obj.animCounter >= 0 && obj.isAnimationDone()) {
					obj.nextAnimation();
					obj.vx = 0;
					obj.vy = 0;
				}

				obj.updateScreenPosition();
				if ((obj.flags & GameObject.FROZEN) == 0) {
					if (obj.isInRange(2) && obj != player
							&& obj != GameObject.companionObject || obj.type == 557090)
						obj.think();

					obj.animate();
				}
			}
		}

		runScriptOps();
	}

	public static void runScriptOps() {
		while (true) {
			if (scriptWait > 0) {
				--AppManager.scriptWait;
				return;
			}

			if (AppManager.scriptPc >= AppManager.scriptEnd) {
				if (AppManager.scriptHold) {
					AppManager.scriptPc = AppManager.scriptStart;
					AppManager.scriptOpCount = 0;
					AppManager.scriptWait = 0;
					return;
				}

				stopScript();
				return;
			}

			byte op = AppManager.scriptData[AppManager.scriptPc++];
			++AppManager.scriptOpCount;
			int slot;
			int value;
			short valueX;
			short valueY;
			switch (op) {
			case 11:
				valueX = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				valueY = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				int frames = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.targetX = -(valueX << 8);
				AppManager.targetY = -(valueY << 8);
				if (frames == 0) {
					AppManager.smoothX = AppManager.targetX;
					AppManager.smoothY = AppManager.targetY;
				}

				AppManager.smoothFrames = frames;
				break;
			case 21:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptPc++;
				int kind = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				valueX = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				valueY = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				AppManager.scriptPc++;
				if (kind == 6)
					AppManager.scriptObjects[slot] = new GameObject(26,
							kind, valueX, valueY, null);
				else {
					AppManager.scriptObjects[slot] = new GameObject(kind,
							valueX, valueY, 4);
					AppManager.scriptObjects[slot].state = -1;
				}

				AppManager.scriptObjects[slot].flags |= 134217728;
				break;
			case 22:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptObjects[slot] = null;
				break;
			case 23:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = readInt(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 4;
				AppManager.scriptObjects[slot].flags |= value;
				break;
			case 24:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = readInt(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 4;
				AppManager.scriptObjects[slot].flags &= ~value;
				break;
			case 25:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				int animation = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				if (animation == 255)
					animation = -1;
				int queued = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				if (queued == 255)
					queued = -1;
				if (animation < 0 && queued < 0) {
					AppManager.scriptObjects[slot].animCounter = 0;
				} else {
					AppManager.scriptObjects[slot].animation = animation;
					AppManager.scriptObjects[slot].queuedAnimation = queued;
					AppManager.scriptObjects[slot].animCounter = -1;
				}
				break;
			case 26:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptObjects[slot].setAnimation(value);
				break;
			case 27:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptPc++;
				AppManager.scriptObjects[slot].setAnimation(value);
				break;
			case 29:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptObjects[slot].nextAnimation();
				break;
			case 30:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				valueX = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				valueY = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				AppManager.scriptObjects[slot].x = valueX << 8;
				AppManager.scriptObjects[slot].y = valueY << 8;
				break;
			case 31:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				valueX = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				valueY = AppManager.readShort(AppManager.scriptData, AppManager.scriptPc);
				AppManager.scriptPc += 2;
				if (AppManager.scriptObjects[slot].type == 20) {
					if (AppManager.scriptObjects[slot].params == null)
						AppManager.scriptObjects[slot].params = new int[2];
					AppManager.scriptObjects[slot].params[0] = valueX << 8;
					AppManager.scriptObjects[slot].params[1] = valueY << 8;
				} else {
					AppManager.scriptObjects[slot].params[1] = valueX << 8;
					AppManager.scriptObjects[slot].params[2] = valueY << 8;
				}
				break;
			case 33:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptObjects[slot].stateStep = value;
				break;
			case 34:
				slot = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				value = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				AppManager.scriptObjects[slot] = findObject(value);
				break;
			case 42:
				scriptWait = (AppManager.scriptData[AppManager.scriptPc++]) & 255;
				break;
			case 43:
				handleEvent(AppManager.scriptData[AppManager.scriptPc++] & 255,
						AppManager.scriptData[AppManager.scriptPc++] & 255);
				break;
			default:
				break;
			}
		}
	}

	private static void drawScriptObjects() {
		if (scriptBarCounter >= 12)
			return;
		try {
			for (int i = 0; i < objectCount; ++i)
				if ((objects[i].type & 8388608) != 0
						&& objects[i].isInRange(2))
					objects[i].paint(canvasGraphics);
			for (int i = 0; i < 256; ++i)
				if (scriptObjects[i] != null
						&& scriptObjects[i].isInRange(2))
					scriptObjects[i].paint(canvasGraphics);

		} catch (Exception ex) {
		}
	}

	private static void drawRewardBanner() {
		if (state == 9)
			return;
		if (rewardText != -1) {
			fontSprite.palette = 0;
			if (rewardIcon < 255) {
				canvasGraphics.setColor(-8076544);
				canvasGraphics.drawRect(11, 151, 25, 31);
				sprites[27].paintFrame(canvasGraphics,
						rewardIcon, 12, 152, 0, 0, 0);
				fontSprite.drawPage(canvasGraphics, getString(3,
						rewardText), 48, 167, Graphics.LEFT | Graphics.VCENTER);
			} else
				fontSprite.drawPage(canvasGraphics, getString(3,
						rewardText), 88, 167, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * scriptBarCounter drops by 2 per frame and is frozen while paused. From 25 down to 13 both
	 * bars grow as (24-counter)*10 px, capped at 103, until they cover the 206 px screen. Below 12
	 * they shrink as (counter+2)*10 px but stop at the 16 px top and 78 px bottom letterbox. At 1
	 * the counter settles to 0.
	 */
	private static void drawTitleBars() {
		setClipMain(0, 0, 176, 206);
		int topHeight = 16;
		int bottomHeight = 78;
		int size;
		if (scriptBarCounter > 1) {
			if (state != 9)
				scriptBarCounter -= 2;
			if (scriptBarCounter >= 12)
				size = 24 - scriptBarCounter;
			else
				size = scriptBarCounter + 2;
			if ((size *= 10) > 103)
				size = 103;
			if (scriptBarCounter >= 12) {
				topHeight = bottomHeight = size;
			} else {
				if (size > 16)
					topHeight = size;

				if (size > 78)
					bottomHeight = size;
			}

			dirtyFlags |= 15;
		} else if (scriptBarCounter == 1) {
			dirtyFlags |= 15;
			scriptBarCounter = 0;
		}

		if ((dirtyFlags & 1) != 0) {
			dirtyFlags &= -2;
			canvasGraphics.setColor(-16777216);
			canvasGraphics.fillRect(0, 0, 176, topHeight);
			canvasGraphics.setColor(-8076544);
			canvasGraphics.drawLine(0, topHeight - 1, 175,
					topHeight - 1);
			if (scriptBarCounter == 0) {
				fontSprite.palette = 0;
				fontSprite.drawString(canvasGraphics,
						getString(1, 21), 88, 2, Graphics.HCENTER | Graphics.TOP);
			}
		}

		if ((dirtyFlags & 2) != 0) {
			dirtyFlags &= -3;
			canvasGraphics.setColor(-16777216);
			canvasGraphics.fillRect(0, 206 - bottomHeight, 176, bottomHeight);
			canvasGraphics.setColor(-8076544);
			canvasGraphics.drawLine(0, 206 - bottomHeight, 175,
					206 - bottomHeight);
			drawRewardBanner();
			drawSoftKeys(canvasGraphics, 39, 36);
		}
	}

	private static void resetMapFlags() {
		spawnX = -1;
		spawnY = -1;
		AppManager.spawnFacingLeft = false;
		AppManager.spawnEvent = 0;
		AppManager.savedPowerup = -1;
		AppManager.savedObjects = null;
		removedCount = 0;
		savedCount = 0;
		savedRemovedCount = 0;
		levelRestored = false;
	}

	private static void saveObjects() {
		levelRestored = true;
		loadedMapId = pendingMapId;
		savedCount = 0;
		savedObjects = new int[200][];

		for (int i = 0; i < objectCount; ++i)
			if (objects[i].type == 37
					|| objects[i].type == 65537
					|| (objects[i].type & 2097152) != 0) {
				savedObjects[savedCount] = objects[i].saveState();
				savedCount++;
			}

		for (int i = 0; i < removedCount; ++i)
			savedRemovedIds[i] = removedIds[i];

		savedRemovedCount = removedCount;
		savedPowerup = powerupType;
	}

	private static void restoreObjects() {
		if (loadedMapId != pendingMapId)
			return;
		for (int i = 0; i < savedRemovedCount; ++i)
			removedIds[i] = savedRemovedIds[i];

		removedCount = savedRemovedCount;
		for (int i = 0; i < AppManager.objectCount; ++i) {
			for (int j = 0; j < AppManager.savedCount; ++j)
				if (AppManager.savedObjects[j][0] == AppManager.objects[i].uid)
					AppManager.objects[i]
							.restoreState(AppManager.savedObjects[j]);
		}

		AppManager.powerupType = AppManager.savedPowerup;
	}

	public static void setPlayerSpot(int x, int y, boolean facingLeft, int event) {
		AppManager.spawnX = x << 8;
		AppManager.spawnY = y << 8;
		AppManager.spawnFacingLeft = facingLeft;
		AppManager.spawnEvent = event;
		saveObjects();
	}

	private static void drawPlay() {
		if (AppManager.keyComboDone) {
			if ((AppManager.inputPressed & 128) != 0) {
				AppManager.player.health = 100;

				if (AppManager.player == GameObject.heroObject)
					GameObject.heroObject.params[14] = 50;
			}

			if ((AppManager.inputPressed & 512) != 0) {
				stopScript();
				AppManager.pendingScene = -1;
				if (AppManager.currentMapId < 10)
					handleEvent(255, AppManager.currentMapId + 1);
				else
					handleEvent(255, 255);
			}
		}

		if (AppManager.sceneDelay >= 0) {
			--AppManager.sceneDelay;
			if (AppManager.sceneDelay < 0 && AppManager.player.health > 0
					&& AppManager.levelEnd == 0) {
				if (AppManager.player.state != 1) {
					startScene(AppManager.pendingScene, false);
					AppManager.pendingScene = -1;
				} else {
					AppManager.sceneDelay = 1;
				}
			}
		}

		if (AppManager.scriptActive) {
			stepScript();
			if (AppManager.scriptActive) {
				updateCameraAndDraw();
				drawTitleBars();
			}

		} else if (AppManager.transitionTarget >= 0) {
			updateCameraAndDraw();
			drawHud();
			drawTransition();
		} else {
			if (AppManager.levelEnd == 0
					&& (AppManager.inputPressed & 65536) != 0) {
				playSound(-2);
				pushScene();
				AppManager.state = 9;
				openScene(3, 1);
				AppManager.stateTick = -1;
			} else {
				cleanupObjects();
				if (AppManager.state == 8 && !AppManager.scriptActive) {
					computeCamera();
					updateCameraAndDraw();
					drawHud();
					tickObjects();
					if (AppManager.levelEnd == 1) {
						AppManager.levelEnd = 2;
						startTransition(1, 0);
					}
				}
			}
		}
	}

	private static void drawPauseMenu() {
		++AppManager.stateTick;
		if (AppManager.stateTick == 0) {
			AppManager.dirtyFlags = -1;
			updateCameraAndDraw();
			if (AppManager.scriptActive)
				drawTitleBars();
			else
				drawHud();
			setClipMain(0, 0, 176, 206);
			canvasGraphics.setColor(0);

			for (int x = -206; x < 176; x += 2) {
				canvasGraphics.drawLine(x, 0, x + 206, 206);
			}

			canvasGraphics.fillRect(0, 0, 176, 45);
			canvasGraphics.fillRect(0, 161, 176, 45);
			drawBands(45, 161);
			drawSoftKeys(canvasGraphics,
					AppManager.currentSceneItems[AppManager.currentSceneItems.length - 2],
					AppManager.currentSceneItems[AppManager.currentSceneItems.length - 1]);
			++AppManager.stateTick;
		}

		setClipMain(0, 0, 176, 206);
		if (AppManager.stateTick == 1)
			drawMenuList(AppManager.canvasGraphics, 88, 103);
		drawMenuCursor(AppManager.canvasGraphics, 88, 103);
		handleMenuInput();
		if (AppManager.cursorAnim > 0) {
			activateItem(AppManager.pendingItem);
			AppManager.stateTick = -1;
			AppManager.cursorAnim = 0;
		}
	}

	private static void openSubMenu(int scene) {
		lastItem = currentSceneItems[menuIndex] & 0xFFFF;
		pushScene();
		openScene(scene, 1);
		cursorAnim = -7;
	}

	private static void openScene(int scene, int item) {
		sceneId = scene;

		menuIndex = item;
		currentSceneItems = sceneItems[scene];
		visibleItemCount = 0;
		int i;
		if (scene == 1) {
			for (i = 1; i <= currentSceneItems.length - 3; ++i) {
				if (i <= maxMapReached + 1)
					currentSceneItems[i] &= -131073;
				else
					currentSceneItems[i] |= 131072;
			}
		}

		for (i = 1; i <= currentSceneItems.length - 3; ++i)
			if ((currentSceneItems[i] & 131072) == 0)
				++visibleItemCount;

		if (pendingSelect == -1 && visibleItemCount > 0) {
			while ((currentSceneItems[menuIndex] & 131072) != 0) {
				++menuIndex;
				if (menuIndex > currentSceneItems.length - 3)
					menuIndex = 1;
			}
		}

		scrollFrames = 0;
		scrollDirection = 0;
		cursorAnim = 0;
		pendingItem = -1;
		listLeft = 38;
		listRight = 138;
		pendingSelect = -1;
	}

	private static void drawMainMenu() {
		// secret key sequence on the main menu
		if (sceneId == 0 && inputPressed != 0) {
			if ((inputPressed & keyMasks[keyComboIndex]) != 0) {
				++keyComboIndex;

				if (keyComboIndex == keyMasks.length) {
					keyComboIndex = 0;
					keyComboDone = true;
					maxMapReached = 10;
					startTransition(4, 23);
				}
			} else {
				keyComboIndex = 0;
			}
		}
		if (logoSprite != null) {
			if (stateTick == 0) {
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(0, 0, 176, 206);
				logoSprite.paintFrame(canvasGraphics, 0, 88, 103, 0, 0, 0);
				stateTick++;
			}
		} else
			drawBandSequence();
		if (stateTick == 1) {
			setClipMain(0, 0, 176, 206);
			drawSoftKeys(canvasGraphics,
					currentSceneItems[currentSceneItems.length - 2],
					currentSceneItems[currentSceneItems.length - 1]);
			if (visibleItemCount > 1 || cursorAnim != 0) {
				fontSprite.palette = scrollDirection > 0 ? 1 : 0;
				fontSprite.drawString(canvasGraphics, "b", listLeft, 172,
						Graphics.RIGHT | Graphics.VCENTER);
				fontSprite.palette = scrollDirection < 0 ? 1 : 0;
				fontSprite.drawString(canvasGraphics, "a", listRight, 172,
						Graphics.LEFT | Graphics.VCENTER);
			}

			stateTick++;
		}

		if (transitionTarget >= 0) {
			drawTransition();
		} else if (scrollFrames == 0) {
			setClipMain(listLeft + 2, 166, listRight - listLeft - 4,
					13);
			fontSprite.palette = (cursorAnim & 1) == 1 && cursorAnim > 0 ? 1 : 0;
			if (IGP.enabled && menuIndex == 3)
				fontSprite.palette = 2;
			if (cursorAnim < -3)
				fontSprite.drawString(canvasGraphics,
						textFor(lastItem), 88, 172, Graphics.HCENTER | Graphics.VCENTER);
			else
				fontSprite.drawString(canvasGraphics,
						textFor(currentSceneItems[menuIndex] & 0xFFFF), 88,
						172, Graphics.HCENTER | Graphics.VCENTER);
			if (cursorAnim == 1 || pendingItem != currentSceneItems[menuIndex]) {
				activateItem(pendingItem);
				pendingItem = -1;
			}

			if (cursorAnim > 0) {
				--cursorAnim;
			} else if (cursorAnim >= 0) {
				handleMenuInput();
			} else {
				stateTick = 0;
				if (cursorAnim < -3) {
					listLeft = 38 + 96 * (7 + cursorAnim) / 6;
					listRight = 138 - 96 * (7 + cursorAnim) / 6;
				} else {
					listLeft = 38 + 96 * -cursorAnim / 6;
					listRight = 138 - 96 * -cursorAnim / 6;
				}

				++cursorAnim;
				if (cursorAnim == 0) {
					listLeft = 38;
					listRight = 138;
				}
			}
		} else {
			canvasGraphics.setColor(0);
			setClipMain(40, 166, 96, 13);
			canvasGraphics.fillRect(40, 166, 96, 13);
			fontSprite.palette = 0;
			int currentX = 88 - scrollDirection * 96 * scrollFrames / 6;
			fontSprite.drawString(canvasGraphics,
					textFor(currentSceneItems[menuIndex] & 0xFFFF), currentX, 172,
					Graphics.HCENTER | Graphics.VCENTER);
			int previousX = currentX + 96 * scrollDirection;
			fontSprite.drawString(canvasGraphics, textFor(lastItem), previousX,
					172, Graphics.HCENTER | Graphics.VCENTER);
			--scrollFrames;
			if (scrollFrames == 0) {
				stateTick = 0;
				scrollDirection = 0;
				if (sceneId == 0 && menuIndex == 3)
					badgeBlinking = true;
			}
		}
	}

	private static void drawGradient(Graphics g, int centerX,
			int y, int halfWidth) {
		for (int i = 0; i < 16; ++i) {
			int shade = 15 + (i << 4);
			g.setColor(shade, shade, shade);
			int width = halfWidth - (i * halfWidth >> 4);
			g.drawLine(centerX - width, y, centerX + width - 1,
					y);
		}
	}

	private static void drawMenuList(Graphics g, int x,
			int centerY) {
		setClip(g, 0, 0, 176, 206);
		int y = centerY - visibleItemCount * 16 / 2;
		if ((currentSceneItems[0] & 0xFFFF) != 39) {
			y += 10;
			fontSprite.palette = 0;
			fontSprite.drawString(g, textFor(currentSceneItems[0] & 0xFFFF),
					x, y - 20, Graphics.HCENTER | Graphics.TOP);
			drawGradient(g, 88, y - 4, 60);
		}

		y -= 13;
		fontSprite.palette = 0;
		int row = 1;

		for (int i = 1; i <= currentSceneItems.length - 3; ++i) {
			int item;
			if (((item = currentSceneItems[i]) & 131072) == 0) {
				fontSprite.drawString(g, textFor(item & 0xFFFF), x,
						y + row * 16, Graphics.HCENTER | Graphics.TOP);
				++row;
			}
		}
	}

	private static void drawMenuCursor(Graphics g, int x,
			int centerY) {
		if (visibleItemCount <= 0)
			return;
		int y = centerY - visibleItemCount * 16 / 2 - 13;
		if ((currentSceneItems[0] & 0xFFFF) != 39)
			y += 10;
		int row = menuIndex;

		for (int i = 1; i < menuIndex; ++i)
			if ((currentSceneItems[i] & 131072) != 0)
				--row;
		fontSprite.palette = cursorBlink % 8 < 4 ? 1 : 0;
		fontSprite.drawString(g, textFor(currentSceneItems[menuIndex] & 0xFFFF), x,
				y + row * 16, Graphics.HCENTER | Graphics.TOP);
		++cursorBlink;
	}

	private static String textFor(int item) {
		if (item == 19)
			return getString(0, musicOn ? item : item + 1);
		if (item == 21)
			return getString(0, soundOn ? item : item + 1);
		if (item == 2)
			return getString(0, maxMapReached == 0 ? 2 : 0);
		if (IGP.enabled && item == 0xFFFF && sceneId == 0) {
			if (language == 0)
				return "PLAY MORE GAMES!";
			else if (language == 1)
				return "MEHR SPIELE!";
			else if (language == 2)
				return "PLUS DE JEUX !";
			else if (language == 3)
				return "SCOPRI ALTRI GIOCHI!";
			else if (language == 4)
				return "\u00a1CONSIGUE M\u00c1S JUEGOS!";
			else if (language == 5)
				return "MAIS JOGOS!";
		}
		return getString(0, item);
	}

	private static void handleMenuInput() {
		if (AppManager.visibleItemCount > 1) {
			if ((AppManager.inputPressed & 5140) != 0) {
				playSound(-2);
				AppManager.lastItem = AppManager.currentSceneItems[AppManager.menuIndex] & 0xFFFF;
				do {
					--AppManager.menuIndex;
					if (IGP.enabled && AppManager.menuIndex == 3 && AppManager.sceneId == 0)
						break;
					if (AppManager.menuIndex <= 0)
						AppManager.menuIndex = AppManager.currentSceneItems.length - 3;

				} while ((AppManager.currentSceneItems[AppManager.menuIndex] & 131072) != 0);

				AppManager.cursorBlink = 0;
				AppManager.stateTick = 0;
				AppManager.scrollFrames = 6;
				AppManager.scrollDirection = 1;
			} else if ((AppManager.inputPressed & 10560) != 0) {
				playSound(-2);
				AppManager.lastItem = AppManager.currentSceneItems[AppManager.menuIndex] & 0xFFFF;
				do {
					++AppManager.menuIndex;
					if (IGP.enabled && AppManager.menuIndex == 3 && AppManager.sceneId == 0)
						break;
					if (AppManager.menuIndex > AppManager.currentSceneItems.length - 3)
						AppManager.menuIndex = 1;

				} while ((AppManager.currentSceneItems[AppManager.menuIndex] & 131072) != 0);

				AppManager.cursorBlink = 0;
				AppManager.stateTick = 0;
				AppManager.scrollFrames = 6;
				AppManager.scrollDirection = -1;
			}
		}

		if ((AppManager.inputPressed & 32768) != 0) {
			if (AppManager.currentSceneItems[AppManager.currentSceneItems.length - 2] != 39) {
				playSound(-2);
				AppManager.pendingItem = AppManager.currentSceneItems[AppManager.currentSceneItems.length - 2];
				AppManager.cursorAnim = 3;
				if (AppManager.visibleItemCount == 1)
					activateItem(AppManager.pendingItem);
			}
		} else if ((AppManager.inputPressed & 65536) != 0) {
			if (AppManager.currentSceneItems[AppManager.currentSceneItems.length - 1] != 39) {
				if (AppManager.menuIndex == 3 && AppManager.sceneId == 0) {
					if (IGP.enabled) {
						if (!igpVisited) {
							igpVisited = true;
							System.out.println(" Writinbg IGPPPPPPPPP ");
							AppManager.saveIgpFlag(false);
						}
						if (AppManager.isPlayingSound() & AppManager.musicOn)
							AppManager.stopPlayer();
						AppManager.state = 12;
						AppManager.blinkTick = 0;
						AppManager.badgeBlinking = false;
						IGP.startLoading("Loading ...", language);
						IGP.phase = 0;
					} else {
						playSound(-2);
						AppManager.pendingItem = AppManager.currentSceneItems[AppManager.currentSceneItems.length - 1];
						AppManager.cursorAnim = 3;
						if (AppManager.visibleItemCount == 1)
							activateItem(AppManager.pendingItem);
					}
				} else {
					playSound(-2);
					AppManager.pendingItem = AppManager.currentSceneItems[AppManager.currentSceneItems.length - 1];
					AppManager.cursorAnim = 3;
					if (AppManager.visibleItemCount == 1)
						activateItem(AppManager.pendingItem);
				}
			}
		} else if ((AppManager.inputPressed & GameObject.FIRE) != 0) {
			if (AppManager.menuIndex == 3 && AppManager.sceneId == 0) {
				if (IGP.enabled) {
					System.out.println(" Sound  " + AppManager.isPlayingSound());
					if (AppManager.isPlayingSound() & AppManager.musicOn)
						AppManager.stopPlayer();
					if (!igpVisited) {
						igpVisited = true;
						System.out.println(" Writinbg IGPPPPPPPPP ");
						AppManager.saveIgpFlag(false);
					}

					AppManager.state = 12;
					AppManager.blinkTick = 0;
					AppManager.badgeBlinking = false;
					IGP.startLoading("Loading ...", language);
					IGP.phase = 0;
					AppManager.igpVisited = true;
				} else {
					playSound(-2);
					AppManager.pendingItem = AppManager.currentSceneItems[AppManager.currentSceneItems.length - 1];
					AppManager.cursorAnim = 3;
					if (AppManager.visibleItemCount == 1)
						activateItem(AppManager.pendingItem);
				}
			} else if (AppManager.visibleItemCount > 1) {
				playSound(-2);
				AppManager.pendingItem = AppManager.currentSceneItems[AppManager.menuIndex];
				AppManager.cursorAnim = 3;
			}
		}
	}

	private static void activateItem(int item) {
		int masked;
		switch ((masked = item & 0xFFFF)) {
			case -1:
				return;
			// Continue maps to item 8 + savedMapId. updateContinueItem hides it while savedMapId < 0.
			case 1:
				activateItem(8 + AppManager.savedMapId);
				return;
			case 2:
				if (AppManager.maxMapReached == 0) {
					activateItem(8);
					return;
				}
				openSubMenu(1);
				return;
			case 3:
				openSubMenu(2);
				return;
			case 4:
				pushScene();
				AppManager.state = 12;
				return;
			case 5:
				openTextPages(25, 5);
				return;
			case 6:
				openTextPages(30, 9);
				return;
			case 7:
				openSubMenu(4);
				return;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				pushScene();
				pendingMapId = masked - 8;
				loadedMapId = -1;
				state = 6;
				loadingStep = 0;
				stateTick = 0;
				AppManager.startingGame = true;
				break;
			case 19:
				AppManager.musicOn = !AppManager.musicOn;
				if (!musicOn)
					stopPlayer();
				else if (state == 5)
					playSound(0);
				stateTick = 0;
				return;
			case 21:
				AppManager.soundOn = !AppManager.soundOn;
				saveProgress(true);
				stateTick = 0;
				if (!AppManager.soundOn) {
					clearHint();
					return;
				}
				break;
			case 23:
				setInputLock(2);
				popScene();
				dirtyFlags = -1;
				return;
			case 24:
				popScene();
				applyFlags(11);
				return;
			case 25:
				openSubMenu(6);
				return;
			case 27:
				state = 0;
				return;
			case 35:
				if (state == 9) {
					activateItem(23);
					return;
				}
			case 28:
			case 31:
				lastItem = currentSceneItems[AppManager.menuIndex] & 0xFFFF;
				popScene();
				stateTick = -1;
				cursorAnim = -7;
				return;
			case 33:
			case 34:
				musicOn = masked == 33;
			case 30:
				System.out.println(" Menuuuuuuuuu ");
				goToMenu();
				return;
			case 36:
				if (visibleItemCount > 0) {
					activateItem(currentSceneItems[AppManager.menuIndex]);
					return;
				}
				break;
			default:
				break;
		}
	}

	private static void goToMenu() {
		setInputLock(10);
		resetStack();
		state = 5;
		updateContinueItem();
		openScene(0, 1);
		pushScene();
		state = 6;
		loadingStep = 0;
		stateTick = 0;
		startingGame = false;
	}

	private static void updateContinueItem() {
		if (savedMapId < 0) {
			AppManager.sceneItems[0][1] |= 131072;
			return;
		}
		AppManager.sceneItems[0][1] &= -131073;
	}

	private static void pushScene() {
		AppManager.sceneStackTop++;
		AppManager.sceneStackState[AppManager.sceneStackTop] = AppManager.state;
		AppManager.sceneStackSceneId[AppManager.sceneStackTop] = AppManager.sceneId;
		AppManager.sceneStackSelect[AppManager.sceneStackTop] = AppManager.menuIndex;
		AppManager.menuIndex = 1;
		AppManager.stateTick = 0;
	}

	private static void popScene() {
		AppManager.state = AppManager.sceneStackState[AppManager.sceneStackTop];
		openScene(AppManager.sceneStackSceneId[AppManager.sceneStackTop], AppManager.sceneStackSelect[AppManager.sceneStackTop]);
		AppManager.sceneStackTop--;
		AppManager.stateTick = 0;
	}

	private static void resetStack() {
		AppManager.sceneStackTop = -1;
		AppManager.stateTick = 0;
	}

	/**
	 * Loading screen, one step per frame, with the bar at 60*loadingStep/16 px (step 8 gives 30 px).
	 * Steps: 1 stops audio and saves the chosen map, 2 frees old map data, 3..7 load shared
	 * sprites, 8..14 load map data, 15 does snow and objects, 16 leaves.
	 */
	private static void drawLoading() {
		if (AppManager.stateTick <= 0) {
			setClipMain(0, 0, 176, 206);
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			if (logoSprite != null) {
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(0, 0, 176, 206);
				logoSprite.paintFrame(canvasGraphics, 0, 88, 103, 0, 0, 0);
			} else if (AppManager.startingGame) {
				fontSprite.palette = 0;
				fontSprite.drawPage(canvasGraphics,
						getString(1, 39 + AppManager.pendingMapId), 88, 73, Graphics.HCENTER | Graphics.VCENTER);
			} else
				drawBands(101, 105);
			AppManager.canvasGraphics.setColor(4337419);
			AppManager.canvasGraphics.drawRect(56, 186, 64, 6);
			AppManager.canvasGraphics.drawRect(58, 188, 60, 2);
			AppManager.stateTick = 1;
		}

		fontSprite.palette = 0;
		fontSprite.drawString(AppManager.canvasGraphics, getString(1, 20), 88, 184, Graphics.HCENTER | Graphics.BOTTOM);
		int progress = 60 * AppManager.loadingStep / 16;
		AppManager.canvasGraphics.setColor(9204786);
		AppManager.canvasGraphics.fillRect(58, 188, progress, 2);
		if (AppManager.loadingStep != 0) {
			if (AppManager.loadingStep == 1) {
				AppManager.stopPlayer();
				if (AppManager.startingGame) {
					AppManager.savedMapId = AppManager.pendingMapId;
					AppManager.saveProgress(true);
				}

				System.gc();
			} else if (AppManager.loadingStep == 2) {
				prepareLevel();
			} else if (loadingStep >= 3 && loadingStep <= 7) {
				if (!AppManager.introDone)
					AppManager.loadSection(AppManager.loadingStep - 3);
			} else if (AppManager.loadingStep >= 8 && AppManager.loadingStep <= 14) {
				if (AppManager.loadingStep == 8 && AppManager.currentMapId != -1
						&& AppManager.currentMapId == AppManager.pendingMapId) {
					AppManager.loadingStep = 14;
				} else {
					AppManager.loadStep(AppManager.pendingMapId, AppManager.loadingStep);
				}
			} else {
				if (AppManager.loadingStep != 15) {
					if (AppManager.startingGame) {
						AppManager.setInputLock(5);
						AppManager.stateTick = 0;
						AppManager.state = 7;
					} else {
						AppManager.applyFlags(32);
					}

					System.gc();
					return;
				}

				if (AppManager.mapType == 2) {
					AppManager.initSnow();
				}

				if (AppManager.startingGame) {
					AppManager.applyFlags(2);
				} else {
					AppManager.applyFlags(16);
				}
			}
		}

		AppManager.loadingStep++;
	}

	private static void drawTitle() {
		if (AppManager.stateTick == 0) {
			setClipMain(0, 0, 176, 206);
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			fontSprite.palette = 0;
			fontSprite.drawString(AppManager.canvasGraphics,
					getString(1, 7 + AppManager.pendingMapId), 88, 93, Graphics.HCENTER | Graphics.BOTTOM);
			if (AppManager.currentMapId != 2 && AppManager.currentMapId != 4)
				fontSprite.drawString(AppManager.canvasGraphics,
						getString(0, 8 + AppManager.pendingMapId), 88, 105, Graphics.HCENTER | Graphics.BOTTOM);
		}

		if (AppManager.stateTick % 16 == 0) {
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 194, 176, 206);
		} else if (AppManager.stateTick % 16 == 8) {
			fontSprite.palette = 1;
			fontSprite.drawPage(AppManager.canvasGraphics, getString(1, 22), 88, 204, Graphics.HCENTER | Graphics.BOTTOM);
		}

		AppManager.stateTick++;
		if (AppManager.inputPressed != 0)
			applyFlags(8);
	}

	private static void openTextPages(int textBase,
			int textCount) {
		pushScene();
		AppManager.textBase = textBase;
		AppManager.textCount = textCount;
		AppManager.pageIndex = 0;
		AppManager.state = 11;
	}

	private static void drawTextPages() {
		if (AppManager.stateTick <= 0) {
			setClipMain(0, 0, 176, 206);
			AppManager.canvasGraphics.setColor(-16777216);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			fontSprite.palette = 0;
			String text = AppManager.getString(1, AppManager.textBase + AppManager.pageIndex);
			if (AppManager.textBase == 30 && AppManager.pageIndex == 0) {
				int marker = text.indexOf("*");
				text = text.substring(0, marker) + AppManager.appVersion
						+ text.substring(marker + 1);
			}

			fontSprite.drawPage(AppManager.canvasGraphics, text, 88, 103, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(AppManager.canvasGraphics, 37, 38);
			AppManager.stateTick = 1;
		}

		if ((AppManager.inputPressed & GameObject.LEFT) != 0) {
			AppManager.playSound(-2);
			AppManager.stateTick = 0;
			AppManager.pageIndex--;
			if (AppManager.pageIndex < 0) {
				AppManager.popScene();
				AppManager.stateTick = -1;
			}
		} else if ((AppManager.inputPressed & 73792) != 0) {
			AppManager.playSound(-2);
			AppManager.pageIndex++;
			AppManager.stateTick = 0;
			if (AppManager.pageIndex >= AppManager.textCount) {
				AppManager.popScene();
				AppManager.stateTick = -1;
			}
		} else if ((AppManager.inputPressed & 32768) != 0) {
			AppManager.stateTick = 0;
			AppManager.pageIndex = 0;
			AppManager.popScene();
			AppManager.stateTick = -1;
		}
	}

	private static void startBandSequence(boolean restart) {
		AppManager.state = 4;
		AppManager.transitionStep = 0;

		if (restart) {
			AppManager.transitionMode = 1;
			AppManager.stateTick = 0;
		} else {
			AppManager.transitionMode = 2;
			AppManager.stateTick = 1;
		}

		AppManager.startScene(0, true);
	}

	private static void drawBands(int top, int bottom) {
		AppManager.canvasGraphics.setColor(2630173);
		AppManager.canvasGraphics.fillRect(0, top - 1, 176, 3);
		AppManager.canvasGraphics.fillRect(0, bottom - 1, 176, 3);
		AppManager.canvasGraphics.setColor(3878952);
		AppManager.canvasGraphics.drawLine(0, top, 176, top);
		AppManager.canvasGraphics.drawLine(0, bottom, 176, bottom);
	}

	private static void drawBandSequence() {
		Sprite titleSprite;
		boolean hasTitle = (titleSprite = AppManager.sprites[28]) != null;
		if (AppManager.stateTick <= 0) {
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			if (AppManager.logoSprite != null)
				AppManager.logoSprite.paintFrame(AppManager.canvasGraphics, 0,
						88, 103, 0, 0, 0);
		}

		switch (AppManager.transitionMode) {
			case 0:
				AppManager.stateTick = 1;
				drawBands(101, 105);
				if (hasTitle) {
					titleSprite.paintFrame(AppManager.canvasGraphics, 0, 88, 105, 0,
							0, 0);
					titleSprite.paintFrame(AppManager.canvasGraphics, 1, 88, 156, 0,
							0, 0);
				}
				break;
			case 1:
			case 3:
				if (AppManager.transitionStep == 0) {
					AppManager.boardTop = 101;
					AppManager.boardBottom = 105;
				} else if (AppManager.transitionStep >= 11 && AppManager.transitionStep <= 16) {
					AppManager.boardTop -= 8;
					AppManager.boardBottom += 8;
				}

				stepScript();
				updateCameraAndDraw();
				if (AppManager.stateTick <= 0) {
					setClipMain(0, 0, 176, 206);
					drawBands(AppManager.boardTop, AppManager.boardBottom);
					if (hasTitle)
						titleSprite.paintFrame(AppManager.canvasGraphics, 1, 88,
								AppManager.boardBottom + 53, 0, 0, 0);
					AppManager.stateTick = 1;
				}

				if (hasTitle)
					titleSprite.paintFrame(AppManager.canvasGraphics, 0, 88,
							AppManager.boardTop + 2, 0, 0, 0);
				break;
			case 2:
				AppManager.stateTick = 1;
				if (AppManager.transitionStep == 0) {
					AppManager.boardTop = 21;
					AppManager.boardBottom = 185;
				} else if (AppManager.transitionStep >= 1 && AppManager.transitionStep <= 10) {
					AppManager.boardTop += 8;
					AppManager.boardBottom -= 8;
				}

				setClipMain(0, 0, 176, 206);
				AppManager.canvasGraphics.setColor(0);
				AppManager.canvasGraphics.fillRect(0, 0, 176,
						AppManager.boardTop - 1);
				AppManager.canvasGraphics.fillRect(0, AppManager.boardBottom + 1,
						176, 206 - AppManager.boardBottom - 1);
				drawBands(AppManager.boardTop, AppManager.boardBottom);
				if (hasTitle) {
					titleSprite.paintFrame(AppManager.canvasGraphics, 1, 88,
							AppManager.boardBottom + 53, 0, 0, 0);
					titleSprite.paintFrame(AppManager.canvasGraphics, 0, 88,
							AppManager.boardTop + 2, 0, 0, 0);
				}

				AppManager.transitionStep++;
				if (AppManager.transitionStep >= 11) {
					AppManager.logoSprite = null;
					AppManager.startBandSequence(true);
				}
				break;
			default:
				break;
		}

		if (AppManager.transitionMode == 1) {
			AppManager.stateTick = 0;
			AppManager.transitionStep++;
			if (AppManager.transitionStep >= 17) {
				AppManager.transitionMode = 3;
				AppManager.popScene();
			}
		}
	}

	private static void drawIntroPages() {
		AppManager.canvasGraphics.setColor(-16777216);
		AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
		fontSprite.palette = 0;
		if (AppManager.pageIndex == 2) {
			if (AppManager.menuSprite != null)
				AppManager.menuSprite.paintFrame(AppManager.canvasGraphics, 0, 88,
						103, 0, 0, 0);
			fontSprite.drawPage(AppManager.canvasGraphics, AppManager.getString(2,
					AppManager.pageIndex), 88, 57, Graphics.HCENTER | Graphics.BOTTOM);
			fontSprite.drawPage(AppManager.canvasGraphics, AppManager.getString(2,
					AppManager.pageIndex + 1), 88, 135, Graphics.HCENTER | Graphics.TOP);
		} else
			fontSprite.drawPage(AppManager.canvasGraphics, AppManager.getString(2,
					AppManager.pageIndex), 88, 103, Graphics.HCENTER | Graphics.VCENTER);
	}

	private static void initStarfield() {
		int pos = 0;

		for (int band = 0; band < 8; ++band)
			for (int line = 0; line < 20; ++line) {
				int distance;
				if ((distance = line - 10) < 0)
					distance = -distance;

				int curve = distance * distance;
				AppManager.starPos[pos++] = Math.abs(AppManager.random.nextInt() % 50)
						+ band * 20 + curve;
				AppManager.starPos[pos++] = Math.abs(AppManager.random.nextInt() % 50)
						+ band * 20 + curve;
			}
	}

	private static void drawStarfield(int bands, int spread) {
		int pos = 0;

		for (int band = 0; band < bands; ++band) {
			AppManager.canvasGraphics.setColor(AppManager.starColors[band]);

			for (int line = 0; line < 20; ++line) {
				int left = AppManager.starPos[pos++] - spread * 10;
				int right = 176 - AppManager.starPos[pos++] + spread * 10;
				if (left < right)
					AppManager.canvasGraphics.drawLine(left, 93 + line, right,
							93 + line);
			}
		}
	}

	private static void drawIntroAnimation() {
		if (AppManager.introCounter == 10 || AppManager.stateTick == 0) {
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 0, 176, 206);
			++AppManager.stateTick;
		}

		if (AppManager.introCounter == 10)
			AppManager.initStarfield();
		if (AppManager.introCounter >= 11 && AppManager.introCounter <= 19) {
			AppManager.canvasGraphics.setColor(0);
			AppManager.canvasGraphics.fillRect(0, 83, 176, 40);
		}

		int bands;
		if (AppManager.introCounter >= 11 && AppManager.introCounter <= 14)
			drawStarfield(bands = (AppManager.introCounter - 10) * 2,
					2 * (9 - bands));
		if (AppManager.introCounter >= 15 && AppManager.introCounter <= 18)
			drawStarfield(bands = (AppManager.introCounter - 14) * 2, bands);
		if (AppManager.introCounter >= 19 && AppManager.introSprite != null)
			AppManager.introSprite.paintFrame(AppManager.canvasGraphics, 0, 88, 103, 0, 0,
					0);
	}

	private static final void setClip(Graphics g, int x, int y,
			int width, int height) {
		g.setClip(x, y, width, height);
	}

	private static final void setClipMain(int x, int y,
			int width, int height) {
		canvasGraphics.setClip(x, y, width, height);
	}

	private static final void setClipBuffer(int x, int y,
			int width, int height) {
		tileBufferGraphics.setClip(x, y, width, height);
	}

	public static void setInputLock(int frames) {
		AppManager.inputLock = frames;
		AppManager.inputHeld = 0;
		AppManager.inputPressed = 0;
		AppManager.inputState = 0;
	}

	public final void keyPressed(int keyCode) {
		if (state == 12) {
			if (IGP.enabled) {
				int action = 0;
				switch (keyCode) {
					case -7:
						try {
							System.out.println("   RIGHT SOFT KEY SELECT  ************************* ");
							IGP.handleAction(26);
							pendingSelect = 1;
							stateTick = 0;
							state = 5;
							openScene(0, 3);
						} catch (Exception ex) {
							System.out.println(" Error in Back preesed " + ex);
						}
						return;
					case -6:
						action = 25;
						System.out.println("   LEFT SOFT KEY SELECT  ************************* ");
						break;
					case -5:
					case KEY_NUM5:
						action = 6;
						break;
					case -4:
					case KEY_NUM6:
						System.out.println("   RIGHT  ************************* ");
						action = 24;
						break;
					case -3:
					case KEY_NUM4:
						System.out.println("   LEFT  ************************* ");
						action = 23;
						break;
					case -2:
					case KEY_NUM8:
						action = 32;
						break;
					case -1:
					case KEY_NUM2:
						action = 21;
						break;
					default:
						break;
				}

				IGP.handleAction(action);
			}

		} else {
			if (inputLock <= 0) {
				inputState = mapKey(keyCode);
				long time;
				if ((inputState & GameObject.LEFT) != 0) {
					time = System.currentTimeMillis();
					if (tapCount == 3
							&& time - lastTapTime < 500L) {
						tapCount = 4;
						lastTapTime = 0L;
					} else {
						tapCount = 3;
						lastTapTime = time;
					}
				}

				if ((inputState & GameObject.RIGHT) != 0) {
					time = System.currentTimeMillis();
					if (tapCount == 5
							&& time - lastTapTime < 500L) {
						tapCount = 6;
						lastTapTime = 0L;
					} else {
						tapCount = 5;
						lastTapTime = time;
					}
				}
			}
		}
	}

	public final void keyRepeated(int keyCode) {
		if (inputLock > 0)
			return;
		inputState = mapKey(keyCode);
	}

	public final void keyReleased(int keyCode) {
		int bit = mapKey(keyCode);
		if ((inputHeld & bit) != 0)
			inputState &= ~bit;
		else
			inputReleased |= bit;
	}

	private static int mapKey(int keyCode) {
		switch (keyCode) {
		case -7:
			return 32768;
		case -6:
			return 65536;
		case -5:
			return 16384;
		case -4:
			return 8192;
		case -3:
			return 4096;
		case -2:
			return 2048;
		case -1:
			return 1024;
		case KEY_POUND:
			return 524288;
		case KEY_STAR:
			return 262144;
		case KEY_NUM0:
			return 1;
		case KEY_NUM1:
			return 2;
		case KEY_NUM2:
			return 4;
		case KEY_NUM3:
			return 8;
		case KEY_NUM4:
			return 16;
		case KEY_NUM5:
			return 32;
		case KEY_NUM6:
			return 64;
		case KEY_NUM7:
			return 128;
		case KEY_NUM8:
			return 256;
		case KEY_NUM9:
			return 512;
		default:
			return 0;
		}
	}

	private static void loadBlob(int index, byte[] data, byte[] offsets) {
		AppManager.blobs[index] = data;
		if (offsets != null) {
			int count = offsets[0] & 255 | (offsets[1] & 255) << 8;
			AppManager.blobIndices[index] = new short[count];
			int pos = 2;
			for (int i = 0; i < count; ++i) {
				AppManager.blobIndices[index][i] = (short) ((offsets[pos++] & 255) + ((offsets[pos++] & 255) << 8));
			}
		} else {
			// strings are zero-terminated; record the end of each one
			int count = 0;
			for (int i = 0; i < AppManager.blobs[index].length; ++i)
				if (AppManager.blobs[index][i] == 0)
					++count;

			AppManager.blobIndices[index] = new short[count];

			int pos = 0;
			for (int i = 0; i < AppManager.blobs[index].length; ++i)
				if (AppManager.blobs[index][i] == 0)
					AppManager.blobIndices[index][pos++] = (short) (i + 1);
		}
	}

	private static void freeBlob(int index) {
		AppManager.blobIndices[index] = null;
		AppManager.blobs[index] = null;
	}

	private static String getString(int blob, int id) {
		if (id >= 0 && id < AppManager.blobIndices[blob].length) {
			int start = id == 0 ? 0
					: AppManager.blobIndices[blob][id - 1] & 0xFFFF;
			int length;
			if ((length = (AppManager.blobIndices[blob][id] & 0xFFFF) - start - 1) == 0)
				return "";
			else
				return new String(AppManager.blobs[blob], start, length);
		} else {
			return "";
		}
	}

	private static void saveProgress(boolean save) {
		RecordStore store = null;

		try {
			RecordEnumeration enumeration = (store = RecordStore.openRecordStore("KK", true))
					.enumerateRecords(null, null, false);
			if (save) {
				byte[] record;
				(record = new byte[3])[0] = (byte) AppManager.maxMapReached;
				record[1] = (byte) AppManager.savedMapId;
				record[2] = AppManager.soundOn ? (byte) 1 : (byte) 0;
				if (enumeration.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), record, 0,
							record.length);
				else
					store.addRecord(record, 0, record.length);
			} else if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());
				AppManager.maxMapReached = record[0];
				AppManager.savedMapId = record[1];
				AppManager.soundOn = record[2] != 0;
			} else {
				AppManager.maxMapReached = 0;
				AppManager.savedMapId = -1;
				AppManager.soundOn = true;
			}

			enumeration.destroy();
		} catch (Exception ex) {
		}

		try {
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex) {
		}

		System.gc();
	}

	public static short readShort(byte[] data, int pos) {
		return (short) (data[pos++] & 255 | (data[pos] & 255) << 8);
	}

	public static int readInt(byte[] data, int pos) {
		return data[pos++] & 255 | (data[pos++] & 255) << 8
				| (data[pos++] & 255) << 16
				| (data[pos] & 255) << 24;
	}

	private static void readResource(String path, boolean preload) {
		closeResource();
		AppManager.resourcePath = path;

		try {
			AppManager.resourceStream = "a".getClass().getResourceAsStream(path);
			AppManager.resourceCount = AppManager.resourceStream.read() & 255;
			AppManager.resourceCount += (AppManager.resourceStream.read() & 255) << 8;
			AppManager.resourceOffsets = new int[AppManager.resourceCount];

			for (int i = 0; i < AppManager.resourceCount; ++i) {
				AppManager.resourceOffsets[i] = AppManager.resourceStream.read() & 255;
				AppManager.resourceOffsets[i] += (AppManager.resourceStream.read() & 255) << 8;
				AppManager.resourceOffsets[i] += (AppManager.resourceStream.read() & 255) << 16;
				AppManager.resourceOffsets[i] += (AppManager.resourceStream.read() & 255) << 24;
			}

			if (preload) {
				AppManager.resourceData = new byte[AppManager.resourceCount][];

				for (int i = 0; i < AppManager.resourceCount - 1; ++i) {
					int size;
					if ((size = AppManager.resourceOffsets[i + 1]
							- AppManager.resourceOffsets[i]) > 0) {
						AppManager.resourceData[i] = new byte[size];
						readFully(AppManager.resourceStream, AppManager.resourceData[i]);
					}
				}

				AppManager.resourceStream.close();
				AppManager.resourceStream = null;
				System.gc();
			} else {
				AppManager.resourceNext = 0;
			}
		} catch (Exception ex) {
		}

		System.gc();
	}

	/** Reads until buf is full or the stream ends: one read may return fewer bytes. */
	private static void readFully(InputStream in, byte[] buf) throws Exception {
		int n = 0;
		int r;
		while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0)
			n += r;
	}

	private static void closeResource() {
		if (AppManager.resourceStream != null) {
			try {
				AppManager.resourceStream.close();
				AppManager.resourceStream = null;
			} catch (Exception ex) {
			}
		}

		AppManager.resourcePath = null;
		AppManager.resourceOffsets = null;
		AppManager.resourceData = null;
		AppManager.resourceCount = 0;
		System.gc();
	}

	private static void freeFile(int index) {
		if (index >= 0 && index < AppManager.resourceCount - 1 && AppManager.resourceData != null) {
			AppManager.resourceData[index] = null;
		}
	}

	private static byte[] readFile(int index, boolean decompress) {
		byte[] result = null;
		if (index >= 0 && index < AppManager.resourceCount - 1) {
			int len;
			if ((len = AppManager.resourceOffsets[index + 1]
					- AppManager.resourceOffsets[index]) == 0) {
				return null;
			}

			if (AppManager.resourceData == null) {
				// streamed mode: entries can only be read in ascending order
				try {
					if (index < AppManager.resourceNext) {
						return null;
					}

					int skip;
					if ((skip = AppManager.resourceOffsets[index]
							- AppManager.resourceOffsets[AppManager.resourceNext]) > 0) {
						readFully(AppManager.resourceStream, new byte[skip]);
					}

					result = new byte[len];
					readFully(AppManager.resourceStream, result);
					AppManager.resourceNext = index + 1;
				} catch (Exception ex) {
				}
				System.gc();
			} else {
				result = AppManager.resourceData[index];
			}

			if (decompress) {
				result = Sprite.decompress(result);
				if (AppManager.resourceData != null) {
					AppManager.resourceData[index] = result;
					System.gc();
				}
			}

			return result;
		}
		return null;
	}

	private static void loadMusic() {
		byte[][] data = new byte[29][];
		readResource("/m", false);

		for (int i = 0; i < 29; ++i)
			data[i] = readFile(i, false);

		closeResource();
		AppManager.soundStreams = new ByteArrayInputStream[29];

		for (int i = 0; i < 29; ++i) {
			try {
				AppManager.soundStreams[i] = new ByteArrayInputStream(data[i]);
			} catch (Exception ex) {
				System.out.println("failed: ... " + i);
			}

			System.gc();
		}
	}

	public static boolean isPlayingSound() {
		if (AppManager.mediaPlayer != null)
			try {
				if (AppManager.mediaPlayer.getState() != Player.STARTED)
					return false;
				else
					return true;
			} catch (Exception ex) {
				return false;
			}
		else
			return false;
	}

	public static void playSound(int id) {
		System.out.println("sound...........................:");
		if (id == -1)
			return;
		if (AppManager.musicOn && id >= 0) {
			if (AppManager.soundStreams[id] == null)
				return;
			int type = AppManager.soundInfo[id << 1] & 15;
			byte priority = AppManager.soundInfo[(id << 1) + 1];
			System.out.println("sound: " + id + "type:  " + type);
			// keep the current sound if it outranks the new one
			if (isPlayingSound() && AppManager.playingSound >= 0
					&& priority > AppManager.soundInfo[(AppManager.playingSound << 1) + 1])
				return;
			stopPlayer();

			try {
				if (type > 0) {
					AppManager.soundStreams[id].reset();
					AppManager.mediaPlayer = Manager.createPlayer(AppManager.soundStreams[id],
							AppManager.mimeTypes[type]);
					AppManager.mediaPlayer.realize();
					AppManager.mediaPlayer.prefetch();
					((VolumeControl) AppManager.mediaPlayer
							.getControl("VolumeControl")).setLevel(60);

					AppManager.mediaPlayer.start();
					AppManager.playingSound = id;
				}
			} catch (Exception ex) {
			}
		}
	}

	public static void stopPlayer() {
		try {
			if (AppManager.mediaPlayer != null) {
				AppManager.mediaPlayer.close();
				AppManager.mediaPlayer = null;
			}
		} catch (Exception ex) {
		}

		AppManager.playingSound = -1;
	}
}
