/*
 * Runs a whole MIDP game on one full-screen canvas: a worker thread loads resource packs, plays an
 * intro, then drives a screen state machine at roughly twelve frames per second until screenState
 * becomes 0. Every frame goes gameLoop → repaintNow → paint → render, which turns the key bitmask
 * filled by the key callbacks into newlyPressed and dispatches on screenState to the intro, menus,
 * loading, level title, gameplay, pause, dialog or promo screen. Gameplay draws a tile map through
 * a scrolling camera in 8.8 fixed point, updates and draws entities kept in shared static arrays,
 * runs per-level cinematic scripts and draws a HUD that repaints only its dirty parts. Packs are
 * read through openPack, readPackEntry and closePack, which share one open pack at a time, and
 * progress and a hint setting persist in record stores. Almost all state is static, so screens
 * hand work to each other by setting fields such as screenState, stateTick and dirtyFlags that the
 * next frame reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
 * Nearly every field and method is static and reached through the single instance stored by the
 * constructor, so a second GameScreen would redirect repaints and start a second game thread over
 * the same state.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * One Player is kept at a time; playSound closes it and builds a new one only when a different
     * sound id is requested, and restarts the existing one for a repeat of the same id.
     */
    private static Player player;
    /**
     * Indexed by the byte soundIndex[id], so each of the 22 clips names its own MIME type.
     */
    private final static String[] soundTypes = {
        "audio/x-tone-seq", // tone
        "audio/midi", //midi
        "audio/x-wav", //wav
        "audio/amr", //amr
        "audio/mmf", //mmf
    };
    /**
     * Raw clip bytes for sound ids 0 to 21, read from entries 1 to 22 of the "/m" pack; an entry
     * that fails to load stays null.
     */
    private static byte[][] soundData = null;
    private static byte[] soundIndex = null;
    /**
     * Id last started by playSound, or -1 before any sound; while one of ids 0 to 4 is still
     * playing, playSound ignores every new request, so those clips are never cut off by other
     * sounds.
     */
    private static int currentSound = -1;
    /**
     * Persisted as one byte by saveSettings and loaded by loadSettings; it is switched off and
     * saved as soon as the promo screen is entered.
     */
    private static boolean showHint = false;
    /**
     * drawHint flips blinkOn whenever more than blinkPeriod milliseconds have passed since
     * blinkTime, which gives 500 ms on and 500 ms off with the default period.
     */
    public static long blinkTime = 0;
    public static boolean blinkOn = false;
    public static long blinkPeriod = 500;
    public static Image hintImage = null;
    /**
     * Set when a finished game opens the promo screen, so that updatePromoScreen calls startGame
     * instead of returning to the main menu once the promo finishes.
     */
    public static boolean restartPending = false;

    // screen shake
    public static int shakeTime;
    /**
     * drawWorld offsets the camera by shakeTime << 7 with alternating sign and counts shakeTime
     * down each frame; shakeVertical picks the axis and comes from the sign of the amount passed
     * to startShake.
     */
    public static boolean shakeVertical;
    /**
     * Time stamp taken at load step 0 of a level load; updateLoadingScreen holds the final step
     * until four seconds have passed since it.
     */
    private static long loadStartTime = 0;
    /**
     * The sole canvas, needed by repaintNow to request frames from the static game code.
     */
    private static GameScreen instance;
    /**
     * Shared generator for star offsets and particles.
     */
    public static Random random = new Random();
    /**
     * Read from the MIDlet-Version property in initGame and put into the first page of dialog 30
     * in place of '*'.
     */
    public static String appVersion;

    /**
     *
     * Intro
     *
     */
    private static String[] texts
        = new String[]{
            "© 2005 BRIGHTFIELD.\nALL RIGHTS RESERVED.\nBRIGHTFIELD AND THE BRIGHTFIELD LOGO ARE TRADEMARKS OF BRIGHTFIELD IN THE U.S. AND/OR OTHER COUNTRIES.\n\nSILVERSCREEN PICTURES' KING KONG MOVIE © SILVERSCREEN PICTURES.\nLICENSED BY SILVERSCREEN PICTURES LICENSING LLLP.\nALL RIGHTS RESERVED.",
            "THE EMPIRE STATE BUILDING DESIGN IS A TRADEMARK OF EMPIRE STATE BUILDING COMPANY L.L.C AND IS USED WITH PERMISSION.",
            "ALSO AVAILABLE ON CONSOLES AND PC",
            "WWW.APEADVENTURE.EXAMPLE",};
    /**
     * Selects what render does each frame: 1 star animation, 2 intro pages, 4 start screen, 5 main
     * menu, 6 loading, 7 level title, 8 gameplay, 9 pause menu, 11 dialog, 13 promo; 0 makes
     * gameLoop exit and close the application.
     */
    public static int screenState;
    /**
     * Per-screen frame counter reset on screen changes; most screens treat a value of 0 or less as
     * a request to repaint their static background once, then set it to 1 or more.
     */
    public static int stateTick;
    /**
     * Set by hideNotify and cleared by showNotify; while true, gameLoop and waitFrames skip
     * repainting.
     */
    public static boolean hidden = false;
    /**
     * Guards paint against re-entry so render never runs twice at once over the shared static
     * state.
     */
    public static boolean painting = false;
    /**
     * introSprite and backdropSprite serve only the intro and are dropped at the end of runIntro;
     * loadingSprite is dropped when the start screen load finishes.
     */
    public static Sprite introSprite;
    public static Sprite backdropSprite;
    public static Sprite loadingSprite;
    public static Sprite textSprite;
    /**
     * Filled five at a time by loadResource steps 0 to 5; some slots have fixed uses in this
     * class, such as 13 for effect markers, 27 for label icons, 28 for the start screen frames and
     * 29 for HUD frames.
     */
    public static Sprite[] sprites = new Sprite[30];
    /**
     * Slots 0 to 2 hold the tile sets of worlds 0 to 2 and slot 3 the set from "/ts"; loadImages
     * and drawTileGroup cut tile images from them.
     */
    public static Sprite[] tileSprites = new Sprite[4];
    /**
     * The entity the camera and HUD follow; loadLevelObjects rebuilds it and clearLevel drops it.
     */
    public static Entity hero;
    /**
     * 0 while the level runs, 1 when an end was requested, and 2 once the end transition has
     * started; updateGameplay turns 1 into 2 after drawing.
     */
    public static int levelEndState;
    /**
     * Only read by updateLoadingScreen; nothing in this class changes it.
     */
    public static boolean introFinished = true;
    /**
     * Each entry is one keyToMask bit; updateMainMenu advances cheatIndex when the next bit in the
     * list is newly pressed on menu 0, resets it on any other press, and after all nine sets
     * maxLevel to 10.
     */
    private static int[] cheatKeys = new int[]{262144, 524288, 2, 512, 256, 8, 4, 128, 524288};
    private static int cheatIndex;
    private static boolean cheatUnlocked;
    /**
     * Set by showNotify and onPause; the next paint then forces a full redraw and turns running
     * gameplay into the pause menu.
     */
    private boolean resumed;

    /**
     *
     * Level
     *
     */
    public static int levelIndex = 0;
    /**
     * Valid only while render runs; it is set from paint's Graphics and nulled afterwards, so
     * drawing helpers only work when called from render.
     */
    public static javax.microedition.lcdui.Graphics screen;
    /**
     * Eight effect slots; drawWorld paints sprites[13] frame 0 at each filled slot whose
     * nextAnimId is 0.
     */
    public static Entity[] effects = new Entity[8];
    /**
     * Layer 0 entities, at most 64, with registerObject dropping any beyond; drawWorld refreshes
     * their screen positions only when the camera moves.
     */
    public static Entity[] staticObjects;
    public static int staticCount;
    /**
     * All other registered entities in draw and update order, at most 200; enemies and pickups are
     * subsets that point to the same objects.
     */
    public static Entity[] objects;
    public static int objectCount;
    public static Entity[] enemies;
    public static int enemyCount;
    public static Entity[] pickups;
    public static int pickupCount;
    /**
     * Raw entity records per level, parsed by loadLevelObjects.
     */
    public static byte[][] entityData;
    /**
     * Non-negative only while loadLevelObjects runs, so objects registered from level data get
     * sequential uids in record order and anything registered later gets uid -1; checkpoint
     * restore matches objects by these uids across reloads.
     */
    public static int entityIdCounter;
    /**
     * Byte 0 of each level's back tile reference entry; a level whose value is below mapWidth
     * draws a background baked once into bufferImage, any other scrolls the tile ring buffer.
     */
    private static int[] revealLimit;
    public static int[] levelWidths;
    public static int[] levelHeights;
    /**
     * Map size in tiles of the current level; every tile array is indexed col + row * mapWidth.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Per level, the back and front index arrays map each cell to a slot of the refs arrays, whose
     * values are the module ids loadImages turns into backImages and frontImages.
     */
    public static short[][] backTileRefs;
    public static byte[][] backTileIdx;
    public static short[][] frontTileRefs;
    public static byte[][] frontTileIdx;
    /**
     * Per-cell flags: bit 0 moves the front tile out of the ring buffer so drawBackTiles paints it
     * over the world each frame, and bits 1 to 3 hold the tile type read by getTileType.
     */
    public static byte[][] tileFlags;
    public static Image[] frontImages;
    public static Image[] backImages;
    /**
     * -1 when no level is prepared; load step 26 sets it through prepareLevelStep.
     */
    public static int currentLevel;
    public static int worldId;
    /**
     * targetLevel is the level being loaded, loadedLevel the level whose checkpoint is held (-1
     * for none), maxLevel the furthest level reached, and continueLevel the level the continue
     * item loads, -1 when none and -2 after the last level.
     */
    public static int targetLevel;
    public static int loadedLevel;
    public static int maxLevel;
    public static int continueLevel;
    public static byte[] worldData;
    public static byte[] entityTable;
    public static byte[] spriteTable;
    /**
     * False until the first start screen opens; after that updateLoadingScreen no longer reloads
     * sprites, tile sets or level maps.
     */
    private static boolean assetsLoaded = false;
    /**
     * Pairs pushed by setTileFlagUndoable, old flag first and cell index second, and popped in
     * reverse by undoTiles; 32 entries hold 16 changes.
     */
    public static short[] undoStack;
    public static int undoTop;
    /**
     * pendingCinematic is the cinematic to play once all targets are gone, and pendingTimer counts
     * frames down to it, -1 when idle.
     */
    public static int pendingCinematic;
    public static int pendingTimer;
    /**
     * Frames spent running left or right, used by centerCameraOnHero to ease the camera lead in
     * over six frames.
     */
    public static int runLeftCount;
    public static int runRightCount;
    /**
     * Set by event 254; while true, centerCameraOnHero leaves the target alone on smooth-scrolling
     * worlds.
     */
    public static boolean cameraLocked;
    /**
     * True for every world but 1; those worlds ease the camera toward its target, world 1 jumps a
     * screen at a time.
     */
    public static boolean smoothCamera;
    /**
     * Camera values are negative world offsets in 8.8 fixed point, 0 at the top-left of the map
     * and never below the maximum drawWorld computes.
     */
    public static int camTargetX;
    public static int camTargetY;
    /**
     * Letterbox sizes in pixels and their per-frame velocities; drawWorld clamps barLeft to 0..32
     * and barTop to 0..8 and zeroes the velocity at either end.
     */
    public static int barLeft;
    public static int barLeftVel;
    public static int barTop;
    public static int barTopVel;
    /**
     * World view rectangle set by setClipRegion and used by each world drawing step.
     */
    public static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    public static int camX;
    public static int camY;
    /**
     * Particle state for world 2, 80 entries, allocated by initParticles and dropped when the
     * level changes.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVx;
    private static byte[] particleBig;
    private static boolean particlesActive;

    /**
     *
     * HUD
     *
     */
    public static int dirtyFlags;
    /**
     * Last drawn bar length, -1 to force a redraw without a flash, and a flash countdown whose odd
     * values draw the highlighted bar.
     */
    public static int bar1Last;
    public static int bar1Anim;
    public static int bar2Last;
    public static int bar2Anim;
    public static int bar3Last;
    public static int bar3Anim;
    /**
     * Text id from table 3 for the bottom info panel, -1 for the normal HUD; labelIcon is a
     * sprites[27] frame or -1.
     */
    public static int labelId;
    public static int labelIcon;
    /**
     * Ring buffer origin in tiles and the last camera position in world units; -1 in lastTileX and
     * lastTileY forces a full buffer redraw on the next scroll.
     */
    public static int lastTileY;
    public static int lastTileX;
    public static int lastPixY;
    public static int lastPixX;
    /**
     * 264 pixels is twelve 22-pixel tiles, one more than the eleven visible, so the ring buffer
     * always has a spare row and column to refill while scrolling.
     */
    public static Image tileImage = Image.createImage(264, 264);
    public static Graphics tileGraphics = tileImage.getGraphics();
    /**
     * Aliases the same image, so a baked background and the ring buffer share one buffer and a
     * level uses only one of them.
     */
    private static Image bufferImage = tileImage;
    private static Graphics bufferGraphics = tileGraphics;
    /**
     * Frame of sprites[29] shown over the HUD, -1 for none; announceTicks above 1 counts a timed
     * display down, while 0 or 1 alternates two animation frames.
     */
    public static int announceId;
    public static int announceTicks;
    /**
     * -1 when no meter runs; the meter modes count it down, and its low bit makes the meter blink.
     */
    public static int hudTimer;
    /**
     * State of the meter chosen by meterMode: 1 a needle, 2 a bar filled by tapping, 3 a countdown
     * clock; see updateMeter and drawHud.
     */
    public static int meterValue;
    public static int meterVel;
    public static int meterAccel;
    public static int meterMode;

    // transition
    public static int mode;
    /**
     * -1 when no transition runs; otherwise the text id shown and the signal that updateGameplay
     * and updateMainMenu must draw the transition instead of their normal content.
     */
    public static int transitionParam;
    /**
     * Chooses the text source and the exit: 1 offers two soft key choices, 3 and 4 lead to the
     * promo screen or startGame, 5 to the loading screen, and other types just close.
     */
    public static int transitionType;
    /**
     * Grows from 2 to 6 while black bars close over the screen, 22 pixels per frame; from 6 the
     * text page is shown.
     */
    public static int transitionFrame;

    // cinematic
    public static byte[][] scriptData;
    /**
     * True between startCinematic and endCinematic; gameplay then draws and runs the script
     * instead of updating entities.
     */
    public static boolean inCinematic;
    /**
     * Bar animation counter: startCinematic sets 25 and drawTopBars lowers it by 2 per frame;
     * while it is 12 or more no script runs, and 0 means the bars have settled.
     */
    public static int cinematicTimer;
    /**
     * scriptStart and scriptEnd bound the running script body, scriptPc is the next opcode,
     * scriptSkipTarget the offset a skip jumps to, and scriptWait the calls left before the next
     * opcode.
     */
    public static int scriptIndex;
    public static int scriptStart;
    public static int scriptSkipTarget;
    public static int scriptEnd;
    public static int scriptPc;
    public static int scriptSteps;
    public static int scriptWait;
    public static boolean cinematicRepeat;
    /**
     * Cinematic camera and its target, in the same negative 8.8 units as camX; scrollSteps frames
     * remain to reach the target.
     */
    public static int scrollX;
    public static int scrollY;
    public static int scrollTargetX;
    public static int scrollTargetY;
    public static int scrollSteps;
    /**
     * 256 slots addressed by a script byte, created in startScript and dropped in endCinematic.
     */
    public static Entity[] scriptObjects;
    /**
     * Bottom bar content during a cinematic: indicatorId is a table 3 text or -1, indicatorIcon a
     * sprites[27] frame or 255 for none, and indicatorTimer the frames until the text clears.
     */
    public static int indicatorIcon;
    public static int indicatorTimer;
    public static int indicatorId;
    /**
     * Checkpoint copies: savedCount is the number of saved object states and savedMode the saved
     * mode value.
     */
    public static int savedCount;
    public static int savedMode;
    /**
     * Checkpoint spawn point in 8.8 fixed point, -1 and -1 when unset; spawnEvent is an event
     * fired on a fresh level start when not 0.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean spawnLeft;
    public static int spawnEvent;
    public static boolean checkpointSaved;
    /**
     * uids of objects removed since the level started, copied into savedTrackedIds at each
     * checkpoint.
     */
    public static int trackedCount;
    public static int[] trackedIds;
    public static int savedTrackedCount;
    public static int[] savedTrackedIds;
    /**
     * Index of the menuTable row shown; menuSel is the selected position in that row, 1 or more.
     */
    public static int menuId;
    public static int menuSel;
    public static int menuPrevItem;
    /**
     * Row of menuTable: element 0 is a title text (40 for none), the last two are soft key items
     * and the rest are selectable rows; bit 0x20000 hides a row and the low 16 bits are the action
     * passed to handleMenuAction.
     */
    public static int[] menuItems;
    public static int menuRows;
    /**
     * Above 0, frames left before menuPending runs; from -7 up to -1, the frame of the selector
     * closing and reopening around a menu change.
     */
    public static int menuAnim;
    public static int menuPending;
    /**
     * menuSlideTicks counts the six frames of a slide between items and menuSlideDir gives its
     * direction, 1 or -1.
     */
    public static int menuSlideTicks;
    public static int menuSlideDir;
    /**
     * Left and right edges of the single-row selector; 48 and 192 when fully open.
     */
    public static int menuLeftX;
    public static int menuRightX;
    public static int menuBlink;
    /**
     * Rows of text ids; 40 marks an empty title or soft key, and the last two entries of each row
     * are the soft key actions. Row 0 is the top menu with the promo item 3 and row 1 the same
     * without it, and row 2 lists levels 0 to 10 as actions 9 to 19.
     */
    private static int[][] menuTable = new int[][]{
        new int[]{40, 1, 2, 3, 4, 6, 7, 8, 40, 37},
        new int[]{40, 1, 2, 4, 6, 7, 8, 40, 37},
        new int[]{40, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 36, 37},
        new int[]{4, 20, 22, 36, 37},
        new int[]{40, 24, 4, 6, 25, 26, 8, 36, 37},
        new int[]{40, 27, 29, 28},
        new int[]{40, 33, 35, 34},
        new int[]{40, 30, 32, 31}
    };
    /**
     * Persisted with level progress by saveState.
     */
    public static boolean vibrationOn;
    public static boolean soundEnabled;
    /**
     * Screen stack eight deep holding screen, menu and selection; stackDepth is -1 when empty.
     */
    private static int[] stackScreen = new int[8];
    private static int[] stackMenu = new int[8];
    private static int[] stackSel = new int[8];
    private static int stackDepth;
    /**
     * loadStep runs from 0 to 31 through updateLoadingScreen and drives its progress bar;
     * loadingMode is true for a level load and false for the start screen load.
     */
    public static int loadStep;
    public static boolean loadingMode;
    public static boolean loadNeedsHint = false;
    /**
     * Page index in the intro and in dialogs.
     */
    public static int introIndex;
    /**
     * dialogFirst is the table 1 text id of the first page and dialogCount the number of pages.
     */
    public static int dialogFirst;
    public static int dialogCount;
    /**
     * Start screen animation phase and its frame counter, see updateStartScreen.
     */
    public static int transitionPhase;
    public static int transitionTick;
    /**
     * Edges of the start screen panel; setClipRegion uses them as the world view on screens 4 and
     * 5.
     */
    public static int panelTop;
    public static int panelBottom;
    /**
     * Counted by waitFrames and read by updateIntroAnimation as the star animation frame.
     */
    public static int waitTicks;

    /**
     *
     * Input
     *
     */
    public static int prevHeld;
    public static int newlyPressed;
    public static int heldKeys;
    public static int releasedKeys;
    /**
     * Frames during which the key callbacks ignore presses; gameLoop counts it down.
     */
    public static int keyLockTicks;
    /**
     * 3 or 5 after a first tap on either key pair, 4 or 6 after a second tap within 500 ms.
     */
    public static int tapState;
    public static long lastTapTime;

    /**
     *
     * Pack/IO
     *
     */
    public static String packName;
    public static int packCount;
    public static int packRead;
    /**
     * Entry i spans offsets i to i + 1, so a pack with packCount offsets holds packCount - 1
     * entries.
     */
    public static int[] packOffsets;
    /**
     * Every entry's bytes when the pack was opened with cacheAll, otherwise null and entries are
     * streamed forward from packStream, with packRead the next entry the stream will reach.
     */
    public static byte[][] packCache;
    public static InputStream packStream;

    /**
     * Resource cleanup and Lifecycle
     *
     */
    private static boolean isPlaying() {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stop errors are ignored; the player is kept so a repeat of the same id can start it again.
     */
    private static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Must run while "/m" is open: entry 0 holds one type byte per clip and entries 1 to 22 hold
     * the clips.
     */
    private static void loadSounds() {
        soundData = new byte[22][];
        soundIndex = readPackEntry(0, false);
        for (int i = 0; i < 22; i++) {
            try {
                soundData[i] = readPackEntry(1 + i, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Example: with sound 7 playing, playSound(9) stops it, closes the player, builds one for clip
     * 9, starts it at level 100 and sets currentSound to 9; with sound 3 still playing the same
     * call does nothing. Ids outside 0 to 21, such as the -1 passed on menu key presses, do
     * nothing.
     */
    public static void playSound(int id) {
        if (soundEnabled) {
            if (id >= 0 && id < 22) {
                // While one of sounds 0 to 4 is still playing, no other request gets through.
                if (!(currentSound >= 0 && currentSound <= 4
                        && isPlaying())) {
                    stopSound();
                    // A repeat of the current id skips building a player and restarts the existing
                    // one.
                    if (id != currentSound) {
                        if (player != null) {
                            player.close();
                            player = null;
                        }
                        try {
                            // A missing clip or unsupported type throws here and leaves player
                            // null, so nothing plays.
                            player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[soundIndex[id]]);
                        } catch (Exception e) {
                        }
                    }
                    if (player != null) {
                        try {
                            player.start();
                            // Sound 0 keeps the player's default volume; every other sound is set
                            // to level 100.
                            if (id != 0) {
                                ((VolumeControl) player.getControl("VolumeControl"))
                                    .setLevel(100);
                            }
                            currentSound = id;
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Promo.init runs first because Promo.enabled decides whether the hint is shown at all, and
     * loadSettings must run before showHint is checked; the hint image is loaded only when it will
     * be shown.
     */
    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        Promo.init();
        loadSettings();
        if (!Promo.enabled) {
            showHint = false;
        }
        if (showHint && hintImage == null) {
            try {
                hintImage = Image.createImage("/ig_new");
            } catch (Exception e) {
            }
        }
        // The canvas is made current before the thread starts, whose first act is loading the
        // first pack.
        Display.getDisplay(GloftKIKO.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Page 2 places texts 2 and 3 around the backdrop frame and adds table 1 text 20 below; the
     * other pages show one text centred.
     */
    private static void drawIntro() {
        screen.setColor(0x000000);
        screen.fillRect(0, 0, 240, 304);
        textSprite.palette = 0;
        if (introIndex == 2) {
            if (backdropSprite != null) {
                backdropSprite.paintFrame(screen, 0, 120, 152, 0, 0, 0);
            }
            textSprite.drawWrapped(screen, texts[introIndex + 0], 120, 106, Graphics.BOTTOM | Graphics.HCENTER);
            textSprite.drawWrapped(screen, texts[introIndex + 1], 120, 184, Graphics.TOP | Graphics.HCENTER);
            textSprite.drawString(screen, getText(1, 20), 120, 198, Graphics.HCENTER);
        } else {
            textSprite.drawWrapped(screen, texts[introIndex], 120, 152, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Stops sound and hides the canvas; it does not end the game thread.
     */
    public static void release() {
        stopSound();
        System.gc();
        Display.getDisplay(GloftKIKO.instance).setCurrent(null);
    }

    /**
     * Clearing all key state means a key held across the lock does not register as a fresh press
     * when the lock ends.
     */
    public static void setKeyLock(int ticks) {
        keyLockTicks = ticks;
        newlyPressed = 0;
        releasedKeys = 0;
        heldKeys = 0;
    }

    /**
     * serviceRepaints blocks until paint has run, so the caller's timing covers the whole frame.
     */
    private static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Loads "/d1" fully cached: entries 3 to 6 are shared tables and entries 0, 1, 9 and 2 the
     * intro, backdrop, loading and text sprites. Any failure stops loading silently and leaves the
     * later fields null.
     */
    private static void loadAssets1() {
        try {
            // pack 1
            Sprite.cacheState[0] = 0;
            Entity.grabbed = null;
            System.gc();
            openPack("/d1", true);
            Sprite.sharedTable = readPackEntry(3, false);
            worldData = readPackEntry(4, false);
            entityTable = readPackEntry(5, false);
            spriteTable = readPackEntry(6, false);
            introSprite = new Sprite();
            introSprite.load(readPackEntry(0, false), 0);
            backdropSprite = new Sprite();
            backdropSprite.load(readPackEntry(1, false), 0);
            loadingSprite = new Sprite();
            loadingSprite.load(readPackEntry(9, false), 0);
            textSprite = new Sprite();
            textSprite.load(readPackEntry(2, false), 0);
            textSprite.initFont();
            closePack();
        } catch (Exception e) {
        }
    }

    /**
     * Reads "/d2" for the trig table and text tables 0 and 1, then "/m" for the sounds.
     */
    private static void loadAssets2() {
        openPack("/d2", true);
        Entity.trigTable = new short[181];
        byte[] data = readPackEntry(0, false);
        // 181 little-endian shorts at two bytes each.
        for (int i = 0; i < 181; i++) {
            Entity.trigTable[i] = readShort(data, i << 1);
        }
        setTextTable(0, readPackEntry(1, false), readPackEntry(2, false));
        // textBytes keeps its own reference to the raw array, so clearing the cache slot does not
        // lose the text.
        closePackEntry(1);
        closePackEntry(2);
        setTextTable(1, readPackEntry(3, false), readPackEntry(4, false));
        closePackEntry(3);
        closePackEntry(4);
        closePack();
        openPack("/m", true);
        loadSounds();
        closePack();
        System.gc();
    }

    /**
     * Spread over load steps 14 to 25: step 0 allocates the per-level arrays and opens "/l"
     * streamed, steps 1 to 11 read levels 0 to 10 in order, and step 11 also closes the pack. The
     * order matters because a streamed pack can only be read forward.
     */
    private static void loadLevelStep(int step) {
        if (step == 0) {
            levelIndex = 0;
            backTileIdx = new byte[11][];
            frontTileIdx = new byte[11][];
            tileFlags = new byte[11][];
            backTileRefs = new short[11][];
            frontTileRefs = new short[11][];
            levelWidths = new int[11];
            levelHeights = new int[11];
            revealLimit = new int[11];
            entityData = new byte[11][];
            scriptData = new byte[11][];
            openPack("/l", false);
        }
        if (step > 0 && step <= 11) {
            levelIndex = step - 1;
            loadLevelMaps();
        }
        if (step == 11) {
            closePack();
            System.gc();
        }
    }

    /**
     * Loads saved progress first, then allocates the entity arrays and resets level state; undoTop
     * -1 means no tile changes to undo.
     */
    private static void initGame() {
        saveState(false);
        appVersion = GloftKIKO.instance.getAppProperty("MIDlet-Version");
        staticObjects = new Entity[64];
        objects = new Entity[200];
        enemies = new Entity[200];
        pickups = new Entity[200];
        trackedIds = new int[200];
        savedTrackedIds = new int[200];
        undoStack = new short[32];
        undoTop = -1;
        currentLevel = -1;
        clearStack();
        levelIndex = 0;
        unloadLevel();
        System.gc();
    }

    /**
     * Example: a key pressed before this frame sets heldKeys; with prevHeld 0 its bit appears in
     * newlyPressed, and next frame, with prevHeld equal to heldKeys, it does not. A key released
     * before any frame saw it is still reported for one frame through releasedKeys.
     */
    private static void render(Graphics g) {
        newlyPressed = ~prevHeld & heldKeys;
        prevHeld = heldKeys;
        screen = g;
        setScreenClip(0, 0, 240, 304);
        switch (screenState) {
            case 1:
                updateIntroAnimation();
                break;
            case 2:
                drawIntro();
                break;
            case 4:
                updateStartScreen();
                break;
            case 5:
                updateMainMenu();
                break;
            case 6:
                updateLoadingScreen();
                break;
            case 7:
                updateLevelTitle();
                break;
            case 8:
                updateGameplay();
                break;
            case 9:
                updatePauseMenu();
                break;
            case 11:
                updateDialog();
                break;
            case 13:
                updatePromoScreen();
                break;
        }
        // A release that came before any frame saw the key is applied only now, so a quick tap is
        // still reported once.
        if (releasedKeys != 0) {
            heldKeys = 0;
        }
        releasedKeys = 0;
        screen = null;
    }

    /**
     * Each pass sleeps 10 ms, repaints, then sleeps until 83 ms have passed since the repaint
     * began, about twelve frames per second. When screenState turns 0 it saves progress, tries to
     * open Promo.linkUrl and destroys the MIDlet.
     */
    private static void gameLoop() {
        while (screenState != 0) {
            Thread.yield();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                Thread.yield();
            }
            if (!hidden) {
                if (keyLockTicks > 0) {
                    keyLockTicks--;
                }
                long start = System.currentTimeMillis();
                repaintNow();
                if (!instance.resumed) {
                    long elapsed;
                    elapsed = System.currentTimeMillis() - start;
                    if (elapsed < 83L) {
                        try {
                            Thread.sleep(83L - elapsed);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        saveState(true);
        try {
            GloftKIKO.instance.platformRequest(Promo.linkUrl);
        } catch (Exception e) {
        }
        GloftKIKO.instance.destroyApp(true);
    }

    /**
     * waitTicks drives the star animation in updateIntroAnimation. The intro pages then show for 4,
     * 3 and 3 seconds while assets load.
     */
    private static void runIntro() {
        screenState = 1;
        initStars();
        // 168 frames of 20 ms, about 3.4 seconds; updateIntroAnimation draws stars on frames 11 to
        // 18 and the logo from frame 19.
        waitFrames(168, 20);
        screenState = 2;
        introIndex = 0;
        waitFrames(1, 4000);
        introIndex = 1;
        waitFrames(1, 3000);
        // Page 1 stays on screen while the second pack and the sounds load.
        loadAssets2();
        introIndex = 2;
        waitFrames(1, 3000);
        initGame();
        stateTick = 0;
        screenState = 5;
        transitionPhase = 0;
        // The first menu shown is row 6 of menuTable.
        setMenu(6, 1);
        // The intro sprites and star tables are not used again and are released before level data
        // loads.
        backdropSprite = null;
        introSprite = null;
        starColors = null;
        starOffsets = null;
    }

    /**
     * Frame k is due at k * msPerFrame after start, so a slow frame shortens the next sleep
     * instead of shifting the whole schedule. Example: waitFrames(1, 4000) repaints once and
     * sleeps the rest of four seconds. While hidden the loop only yields and counts nothing.
     */
    private static void waitFrames(int frames, int msPerFrame) {
        long elapsed;
        long start = System.currentTimeMillis();
        waitTicks = 0;
        while (waitTicks < frames) {
            Thread.yield();
            if (!hidden) {
                repaintNow();
                elapsed = System.currentTimeMillis() - start;
                waitTicks++;
                if (elapsed < waitTicks * msPerFrame) {
                    try {
                        Thread.sleep(waitTicks * msPerFrame - elapsed);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * base input
     *
     */
    private static int keyToMask(int keyCode) {
        // Each key code maps to one bit; unknown codes map to 0.
        switch (keyCode) {
            default:
                return 0;
            case KEY_NUM0:
                return 0x1;
            case KEY_NUM1:
                return 0x2;
            case KEY_NUM2:
                return 0x4;
            case KEY_NUM3:
                return 0x8;
            case KEY_NUM4:
                return 0x10;
            case KEY_NUM5:
                return 0x20;
            case KEY_NUM6:
                return 0x40;
            case KEY_NUM7:
                return 0x80;
            case KEY_NUM8:
                return 0x100;
            case KEY_NUM9:
                return 0x200;
            // The negative codes get the bits from 0x400 to 0x10000 plus 0x100000 and 0x200000;
            // masks used elsewhere, such as 0x1010, pair one of them with a number key bit.
            case -11:
                return 0x200000;
            case -10:
                return 0x100000;
            case -1:
                return 0x400;
            case -2:
                return 0x800;
            case -3:
                return 0x1000;
            case -4:
                return 0x2000;
            case -5:
                return 0x4000;
            case -6:
                return 0x8000;
            case -7:
                return 0x10000;
            case KEY_STAR:
                return 0x40000;
            case KEY_POUND:
                return 0x80000;
        }
    }

    /**
     *
     * Strings / Dialogs
     *
     */
    private static int[] starColors = new int[]{
        0x333300,
        0x663300,
        0xcc6600,
        0xff6633,
        0xffffff,
        0xffffff,
        0xffffff,
        0xffffff
    };
    /**
     * Two offsets, left and right, for each of 20 rows in 8 bands.
     */
    private static int[] starOffsets = new int[320];
    /**
     * Tables 0 and 1 come from "/d2", 4 to 14 hold the texts of levels 0 to 10, and table 3 is an
     * alias for the current level's table set by prepareLevelStep.
     */
    private static byte[][] textBytes = new byte[15][];
    private static short[][] textOffsets = new short[15][];

    /**
     * textOffsets hold the end of each string one byte past its terminator, so string id runs from
     * the previous end to its own end minus one. Example: offsets 6 and 10 give id 0 bytes 0 to 4
     * and id 1 bytes 6 to 8. Ids out of range and empty strings give "".
     */
    private static String getText(int set, int id) {
        if (id >= 0 && id < textOffsets[set].length) {
            int start;
            if (id == 0) {
                start = 0;
            } else {
                start = textOffsets[set][id - 1] & 0xffff;
            }
            int length = (textOffsets[set][id] & 0xffff) - start - 1;
            if (length == 0) {
                return "";
            }
            try {
                // ISO 8859-1 turns each byte into one character.
                return new String(textBytes[set], start, length, "ISO8859_1");
            } catch (Exception e) {
                return "";
            }
        } else {
            return "";
        }
    }

    private static void enterDialog(int first, int count) {
        pushScreen();
        dialogFirst = first;
        dialogCount = count;
        introIndex = 0;
        screenState = 11;
    }

    /**
     * stateTick 0 or below redraws the page once. Back on the first page, or forward past
     * dialogCount pages, closes the dialog.
     */
    private static void updateDialog() {
        if (stateTick <= 0) {
            setScreenClip(0, 0, 240, 304);
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 240, 304);
            textSprite.palette = 0;
            // Page n shows table 1 text dialogFirst + n; with dialogFirst 25, page 2 is text 27.
            String text = getText(1, dialogFirst + introIndex);
            if (dialogFirst == 30 && introIndex == 0) {
                // the first page shows the version in place of '*'
                int star = text.indexOf("*");
                text = text.substring(0, star) + appVersion + text.substring(star + 1);
            }
            textSprite.drawWrapped(screen, text, 120, 152, Graphics.HCENTER | Graphics.VCENTER);
            drawSoftKeys(screen, 38, 39);
            stateTick = 1;
        }
        // 0x1010 steps back and 0x12040 forward; each press sets stateTick 0 so the next frame
        // draws the new page.
        if ((newlyPressed & 0x1010) != 0) {
            playSound(-1);
            stateTick = 0;
            introIndex--;
            if (introIndex < 0) {
                popScreen();
                stateTick = -1;
                return;
            }
        } else if ((newlyPressed & 0x12040) != 0) {
            playSound(-1);
            introIndex++;
            stateTick = 0;
            if (introIndex >= dialogCount) {
                popScreen();
                stateTick = -1;
                return;
            }
        } else if ((newlyPressed & 0x8000) != 0) {
            stateTick = 0;
            introIndex = dialogFirst;
            popScreen();
            stateTick = -1;
        }
    }

    /**
     * Marks the canvas hidden so the loops stop repainting, and stops sound.
     */
    public final void hideNotify() {
        hidden = true;
        stopSound();
    }

    /**
     * Writes the single showHint byte, adding the record the first time and overwriting record id
     * 1 afterwards; errors are ignored.
     */
    private static void saveSettings() {
        byte data[] = new byte[1];
        try {
            RecordStore recordstore = RecordStore.openRecordStore("MM_MG", true);
            data[0] = (byte) (showHint ? 1 : 0);
            if (recordstore.getNumRecords() <= 0) {
                recordstore.addRecord(data, 0, 1);
            } else {
                recordstore.setRecord(1, data, 0, 1);
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * An empty or unreadable store defaults to showing the hint.
     */
    private static void loadSettings() {
        try {
            RecordStore recordstore = RecordStore.openRecordStore("MM_MG", true);
            if (recordstore.getNumRecords() <= 0) {
                showHint = true;
            } else {
                showHint = recordstore.getRecord(1)[0] == 1;
            }
            recordstore.closeRecordStore();
        } catch (Exception exception) {
            showHint = true;
        }
    }

    /**
     * Draws nothing unless showHint; the image is drawn only in the on half of the blink and
     * loaded on first need.
     */
    private static void drawHint(Graphics g, int x, int y, int anchor) {
        if (!showHint) {
            return;
        }
        if ((System.currentTimeMillis() - blinkTime) > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTime = System.currentTimeMillis();
        }
        if (blinkOn) {
            if (hintImage == null) {
                try {
                    hintImage = Image.createImage("/ig_new");
                } catch (Exception exception1) {
                }
            }
            g.drawImage(hintImage, x, y, anchor);
        }
    }

    /**
     * Clears a black box the size of the hint image, bottom-centred at y 254, so the blinking
     * image leaves no trace in its off half.
     */
    private static void drawHintBox(Graphics g) {
        if (!showHint) {
            return;
        }
        int width = hintImage.getWidth();
        int height = hintImage.getHeight();
        int color = g.getColor();
        g.setColor(0);
        g.fillRect((240 - width) >> 1, 254 - height, width, height);
        g.setColor(color);
        drawHint(g, 120, 254, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * The first matching newly pressed key picks the action code handed to Promo.update. If Promo
     * sets a link the app ends and gameLoop opens it; when Promo reports it is finished, a pending
     * restart runs or the top menu returns with sound 0.
     */
    private static void updatePromoScreen() {
        int action = 0;
        if ((newlyPressed & 0x400) != 0) {
            action = 21;
        } else if ((newlyPressed & 0x800) != 0) {
            action = 32;
        } else if ((newlyPressed & 0x1000) != 0) {
            action = 23;
        } else if ((newlyPressed & 0x2000) != 0) {
            action = 24;
        } else if ((newlyPressed & 0x10000) != 0) {
            action = 26;
        } else if ((newlyPressed & 0xC020) != 0) {
            action = 25;
        } else if ((newlyPressed & 0x4) != 0) {
            action = 3;
        } else if ((newlyPressed & 0x10) != 0) {
            action = 5;
        } else if ((newlyPressed & 0x20) != 0) {
            action = 6;
        } else if ((newlyPressed & 0x40) != 0) {
            action = 7;
        } else if ((newlyPressed & 0x100) != 0) {
            action = 9;
        }
        boolean finished = Promo.update(action);
        if (Promo.linkUrl != null) {
            screenState = 0;//finish the app
        }
        if (finished) {
            if (restartPending) {
                restartPending = false;
                startGame();
            } else {
                screenState = 5;
                setMenu(0, 3);
                playSound(0);
                stateTick = 0;
            }
        } else {
            Promo.paint(screen);
        }
    }

    /**
     *
     * Gameplay states
     *
     */
    private static void updateGameplay() {
        // With the unlock active, key bit 0x80 refills health and bit 0x200 ends the cinematic and
        // finishes the level, moving to the next or, from level 10, to the end.
        if (cheatUnlocked) {
            if ((newlyPressed & 0x80) != 0) {
                hero.health = 100;
                if (hero == Entity.mainHero) {
                    Entity.mainHero.params[14] = 50;
                }
            }
            if ((newlyPressed & 0x200) != 0) {
                endCinematic();
                pendingCinematic = -1;
                if (currentLevel < 10) {
                    handleEvent(255, currentLevel + 1);
                } else {
                    handleEvent(255, 255);
                }
            }
        }
        if (pendingTimer >= 0) {
            pendingTimer--;
            // A hero in state 1 delays the cinematic: pendingTimer 1 retries two frames later.
            if (pendingTimer < 0 && hero.health > 0 && levelEndState == 0) {
                if (hero.state != 1) {
                    startCinematic(pendingCinematic, false);
                    pendingCinematic = -1;
                } else {
                    pendingTimer = 1;
                }
            }
        }
        if (inCinematic) {
            updateCinematic();
            if (inCinematic) {
                // The cinematic may have ended inside updateCinematic, so drawing is checked
                // again.
                drawWorld();
                drawTopBars();
            }
        } else if (transitionParam >= 0) {
            drawWorld();
            drawHud();
            drawTransition();
        } else {
            if (levelEndState != 0 || (newlyPressed & 0x8000) == 0) {
                updateObjects();
                // An update can change screenState or start a cinematic, for example through an
                // event, and drawing is skipped in that case.
                if (screenState == 8 && !inCinematic) {
                    centerCameraOnHero();
                    drawWorld();
                    drawHud();
                    updateObjectsLate();
                    // The end request becomes the type 1 transition once, after the frame is
                    // drawn.
                    if (levelEndState == 1) {
                        levelEndState = 2;
                        startTransition(1, 0);
                    }
                }
            } else {
                playSound(-1);
                pushScreen();
                screenState = 9;
                setMenu(4, 1);
                stateTick = -1;
            }
        }
    }

    /**
     * On entry stateTick is -1; the first frame draws the frozen world under diagonal lines two
     * pixels apart, black bands above y 78 and below y 226, the dividers, soft keys and the list.
     * Later frames only redraw the blinking cursor and read input until an action runs and
     * stateTick returns to -1.
     */
    private static void updatePauseMenu() {
        stateTick++;
        if (stateTick == 0) {
            dirtyFlags = -1;
            drawWorld();
            if (inCinematic) {
                drawTopBars();
            } else {
                drawHud();
            }
            setScreenClip(0, 0, 240, 304);
            screen.setColor(0);
            // Lines start at x -304 so that, slanting 304 pixels right, they cover the whole
            // 240-pixel width.
            for (int i = -304; i < 240; i += 2) {
                screen.drawLine(i, 0, i + 304, 304);
            }
            screen.fillRect(0, 0, 240, 78);
            screen.fillRect(0, 226, 240, 78);
            drawDivider(78, 226);
            drawSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            stateTick++;
        }
        setScreenClip(0, 0, 240, 304);
        if (stateTick == 1) {
            drawMenuList(screen, 120, 152);
        }
        drawMenuCursor(screen, 120, 152);
        updateMenuInput();
        if (menuAnim > 0) {
            // A chosen item runs at once here, without the blink delay the main menu uses.
            handleMenuAction(menuPending);
            stateTick = -1;
            menuAnim = 0;
        }
    }

    /**
     * 39 and 38 are relabelled, and 40 draws nothing.
     */
    private static void drawSoftKeys(Graphics g, int rightKey, int leftKey) {
        textSprite.palette = 0;
        if (leftKey == 39) {
            leftKey = 38;
        }
        if (rightKey == 38 || rightKey == 36) {
            rightKey = 39;
        }
        // The right text is right-aligned at x 238 and the left text left-aligned at x 2, both on
        // the bottom edge.
        if (rightKey != 40) {
            textSprite.drawString(g, getText(0, rightKey), 238, 302, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (leftKey != 40) {
            textSprite.drawString(g, getText(0, leftKey), 2, 302, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * heldKeys is replaced, not combined, so only the last pressed key counts as held. Pressing
     * 0x1010 twice within 500 ms moves tapState from 3 to 4, and 0x2040 twice from 5 to 6; any
     * other timing restarts at 3 or 5.
     */
    public final void keyPressed(int keyCode) {
        if (keyLockTicks > 0) {
            return;
        }
        heldKeys = keyToMask(keyCode);
        // double taps on left or right
        if ((heldKeys & 0x1010) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - lastTapTime < 500L) {
                tapState = 4;
                lastTapTime = 0L;
            } else {
                tapState = 3;
                lastTapTime = now;
            }
        }
        if ((heldKeys & 0x2040) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - lastTapTime < 500L) {
                tapState = 6;
                lastTapTime = 0L;
                return;
            }
            tapState = 5;
            lastTapTime = now;
        }
    }

    /**
     * A key seen by at least one frame clears at once; one pressed and released between frames
     * stays in releasedKeys until render has reported it.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((prevHeld & mask) != 0) {
            heldKeys &= ~mask;
            return;
        }
        releasedKeys |= mask;
    }

    /**
     * Repeats keep the key held, but since prevHeld already has its bit they do not appear as new
     * presses.
     */
    public final void keyRepeated(int keyCode) {
        if (keyLockTicks > 0) {
            return;
        }
        heldKeys = keyToMask(keyCode);
    }

    /**
     * Types 3 and 4 end on the promo screen when Promo is enabled, switching the hint off for
     * good, or otherwise in startGame; type 5 starts the level load that handleLevelResult
     * prepared. Each type clears the transition and forces a HUD redraw.
     */
    private static void endTransition() {
        if (transitionType == 3 || transitionType == 4) {
            if (Promo.enabled) {
                restartPending = true;
                stopSound();
                screenState = 13;
                if (showHint) {
                    showHint = false;
                    saveSettings();
                    hintImage = null;
                    System.gc();
                }
                Promo.start(getText(1, 20));
            } else {
                startGame();
            }
        } else if (transitionType == 5) {
            screenState = 6;
            loadStep = 0;
            stateTick = 0;
            loadingMode = true;
        }
        transitionParam = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Frames below 6 grow black bars from top and bottom, 22 pixels per frame with a green edge;
     * frame 4 covers 88 pixels at each end. From frame 6 the text page stays until a key ends it.
     */
    private static void drawTransition() {
        setScreenClip(0, 0, 240, 304);
        if (transitionFrame < 6 || transitionFrame >= 46) {
            int transHeight;
            if (transitionFrame < 6) {
                transHeight = transitionFrame * 22;
            } else {
                transHeight = (52 - transitionFrame) * 22;
            }
            int transY = 304 - transHeight;
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 240, transHeight);
            screen.fillRect(0, transY, 240, transHeight);
            screen.setColor(0x84C300);
            screen.drawLine(0, transHeight - 1, 240, transHeight - 1);
            screen.drawLine(0, transY + 1, 240, transY + 1);
        } else {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 240, 304);
            textSprite.palette = 0;
            // Type 1 shows a table 1 text with two soft keys: 0xc020 rebuilds the level from its
            // checkpoint and resumes play, 0x10000 runs menu action 31.
            if (transitionType == 1) {
                textSprite.drawWrapped(screen, getText(1, 0 + transitionParam), 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                drawSoftKeys(screen, 32, 31);
                if ((newlyPressed & 0xc020) != 0) {
                    clearLevel();
                    loadLevelObjects(false);
                    applyFlags(8);
                } else if ((newlyPressed & 0x10000) != 0) {
                    handleMenuAction(31);
                }
            } else {
                if (transitionType == 3) {
                    textSprite.drawWrapped(screen, getText(1, 18), 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                } else if (transitionType == 4) {
                    textSprite.drawWrapped(screen, getText(1, transitionParam), 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                } else if (transitionType == 5) {
                    textSprite.drawWrapped(screen, getText(1, 19), 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    textSprite.drawWrapped(screen, getText(3, transitionParam), 120, 152, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawSoftKeys(screen, 40, 37);
                // prevHeld is any key held last frame; the 10-frame key lock from startTransition
                // keeps a key still down from closing the page at once.
                if (prevHeld != 0) {
                    endTransition();
                    return;
                }
            }
        }
        if (transitionFrame < 6) {
            transitionFrame++;
        }
        if (transitionFrame > 52) {
            endTransition();
        }
    }

    /**
     * Moves the camera, then draws back to front: background tiles, static objects, front overlay
     * tiles, layered or cinematic objects, effects, particles and letterbox bars. On the pause
     * screen the camera and bars are frozen.
     */
    private static void drawWorld() {
        int shake = 0;
        if (screenState != 9) {
            // Example: a 20-tile map is 440 pixels, 198 past the 242-pixel view, giving -(198 <<
            // 8) * 16 / 22 = -36864, which is 144 world units.
            int maxCamX = -((mapWidth * 22 - 242) << 8) * 16 / 22;
            int maxCamY = -((mapHeight * 22 - 242) << 8) * 16 / 22;
            if (inCinematic) {
                camX = scrollX;
                camY = scrollY;
            } else if (smoothCamera) {
                if (camTargetX > 0) {
                    camTargetX = 0;
                }
                if (camTargetX < maxCamX) {
                    camTargetX = maxCamX;
                }
                if (camTargetY > 0) {
                    camTargetY = 0;
                }
                if (camTargetY < maxCamY) {
                    camTargetY = maxCamY;
                }
                // Smooth mode halves the gap each frame: from 0 toward -1024 the camera goes -512,
                // -768, -896 and so on.
                camY = (camY + camTargetY) / 2;
                camX = (camX + camTargetX) / 2;
            } else {
                camX = camTargetX;
                camY = camTargetY;
            }
            if (shakeTime > 0) {
                // Example: shakeTime 5 gives -640 and 4 gives 512, so the view jolts back and
                // forth with shrinking size.
                shake = shakeTime << 7;
                if ((shakeTime & 1) != 0) {
                    shake = -shake;
                }
                if (shakeVertical) {
                    camY += shake;
                } else {
                    camX += shake;
                }
                shakeTime--;
            }
            // Clamping after the shake keeps the view inside the map even while shaking.
            if (camX > 0) {
                camX = 0;
            }
            if (camX < maxCamX) {
                camX = maxCamX;
            }
            if (camY > 0) {
                camY = 0;
            }
            if (camY < maxCamY) {
                camY = maxCamY;
            }
            barLeft += barLeftVel;
            barTop += barTopVel;
            if (barLeft < 0) {
                barLeft = 0;
                barLeftVel = 0;
            }
            if (barLeft > 32) {
                barLeft = 32;
                barLeftVel = 0;
            }
            if (barTop < 0) {
                barTop = 0;
                barTopVel = 0;
            }
            if (barTop > 8) {
                barTop = 8;
                barTopVel = 0;
            }
        }
        // tileX and tileY are the camera position in positive world units.
        int tileX = -(camX >> 8);
        int tileY = -(camY >> 8);
        // Static objects only change screen position when the camera moves, so theirs are
        // refreshed only then; other objects move themselves and are refreshed every frame.
        boolean cameraMoved = (tileX != lastPixX || tileY != lastPixY);
        if (cameraMoved) {
            for (int i = 0; i < staticCount; i++) {
                staticObjects[i].updateScreenPos();
            }
        }
        for (int i = 0; i < objectCount; i++) {
            objects[i].updateScreenPos();
        }
        setClipRegion();
        // A level wider than its reveal limit was baked once into the buffer by drawTileGroup
        // and is drawn whole. The others scroll the tile ring buffer instead.
        if (revealLimit[currentLevel] < mapWidth) {
            setScreenClip(clipX, clipY, clipW, clipH);
            drawTileCache(screen);
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].isOnScreen(2)) {
                    staticObjects[i].draw(screen);
                }
            }
            drawBackTiles(tileX, tileY);
        } else {
            scrollTiles(tileX, tileY);
            drawBackground();
            setScreenClip(clipX, clipY, clipW, clipH);
            for (int i = 0; i < staticCount; i++) {
                if (staticObjects[i].isOnScreen(2)) {
                    staticObjects[i].draw(screen);
                }
            }
            if (worldId == 0) {
                drawBackTiles(tileX, tileY);
            }
        }
        setScreenClip(clipX, clipY, clipW, clipH);
        // In a cinematic whose counter is below 12, only cinematic and script objects are drawn;
        // otherwise layers 2 to 4 are drawn in order, and flag 0x80000000 draws an object even off
        // screen.
        if (inCinematic && cinematicTimer < 12) {
            if (inCinematic) {
                drawCinematicObjects();
            }
        } else {
            for (int layer = 2; layer <= 4; layer++) {
                for (int i = 0; i < objectCount; i++) {
                    if (objects[i].layer == layer && ((objects[i].flags & 0x80000000) != 0 || objects[i].isOnScreen(2))) {
                        objects[i].draw(screen);
                    }
                }
            }
        }
        for (int i = 0; i < 8; i++) {
            if (effects[i] != null && effects[i].nextAnimId == 0) {
                // Effect positions are 8.8 world coordinates; adding camX >> 8 turns them into
                // screen coordinates.
                int rx = 0 + (effects[i].x >> 8) + (camX >> 8);
                int ry = 0 + (effects[i].y >> 8) + (camY >> 8);
                setScreenClip(clipX, clipY, clipW, clipH);
                sprites[13].paintFrame(screen, 0, rx, ry, 0, 0, 0);
            }
        }
        if (worldId == 2) {
            drawParticles();
        }
        // letterbox bars
        if (barLeft > 0) {
            // The side bars are black and span the world view height; the top and bottom bars are
            // dark red and at most 8 pixels.
            setScreenClip(0, 0, 242, 242);
            screen.setColor(0);
            screen.fillRect(0, clipY, barLeft, clipH);
            screen.fillRect(242 - barLeft, clipY, barLeft, clipH);
        }
        if (barTop > 0) {
            setScreenClip(0, 0, 242, 242);
            screen.setColor(0x440000);
            screen.fillRect(0, 0, 242, barTop);
            screen.fillRect(0, 242 - barTop, 242, barTop);
        }
        // Without smooth scrolling a shake also masks 3-pixel strips at the top and bottom of the
        // view.
        if (!smoothCamera && shake != 0) {
            setScreenClip(clipX, clipY, clipW, clipH);
            screen.setColor(0);
            screen.fillRect(0, 0, 242, 3);
            screen.fillRect(0, 239, 242, 3);
        }
    }

    /**
     *
     * Object registry
     *
     */
    public static void registerObject(Entity o) {
        if (entityIdCounter >= 0) {
            o.uid = ++entityIdCounter;
            // objects destroyed before the checkpoint stay gone
            for (int i = 0; i < savedTrackedCount; i++) {
                if (o.uid == savedTrackedIds[i]) {
                    return;
                }
            }
        } else {
            o.uid = -1;
        }
        if (o.layer == 0) {
            if (staticCount < 64) {
                staticObjects[staticCount] = o;
                staticCount++;
            }
            return;
        }
        if (objectCount < 200) {
            objects[objectCount] = o;
            objectCount++;
            if ((o.type & 0x80000) != 0) {
                enemies[enemyCount] = o;
                enemyCount++;
                return;
            }
            if (o.type == 0x800019) {
                pickups[pickupCount] = o;
                pickupCount++;
            }
        }
    }

    /**
     * Menus clip the world to the panel between panelTop and panelBottom, two pixels in on each
     * side; gameplay uses the 242-pixel square, or y 22 to 224 once cinematic bars have settled,
     * matching the 22-pixel top and 80-pixel bottom bars of drawTopBars.
     */
    private static void setClipRegion() {
        int topY = 0;
        int clipHeight = 0;
        if (screenState == 4 || screenState == 5) {
            topY = panelTop + 2;
            clipHeight = panelBottom - panelTop - 4;
        } else {
            topY = 0;
            clipHeight = 242;
            if (inCinematic && cinematicTimer == 0) {
                topY = 22;
                clipHeight = 202;
            }
            if (labelId >= 0 && clipHeight > 248) {
                clipHeight = 248;
            }
        }
        clipX = 0;
        clipY = topY;
        clipW = 242;
        clipH = clipHeight;
    }

    /**
     *
     * Tile rendering
     *
     */
    private static short[] toShortArray(byte data[]) {
        if (data == null) {
            return null;
        }
        int count = data[2] & 255;
        short[] result = new short[count];
        int idx = 3;
        for (int i = 0; i < count; i++) {
            result[i] = (short) ((data[idx++] & 255) + ((data[idx++] & 255) << 8));
        }
        return result;
    }

    /**
     * Intersects the source rectangle with the world clip and draws the whole buffer at dx, dy
     * through that clip, so only the chosen part lands on screen. Example: clip 0, 0, 242, 242 and
     * source 200, 0, 100, 50 give a clip of 200, 0, 42, 50.
     */
    private static void drawBufferClipped(int sx, int sy, int sw, int sh, int dx, int dy) {
        int cx = sx;
        int cy = sy;
        int cw = sw;
        int ch = sh;
        if (cx < clipX) {
            cw -= clipX - cx;
            cx = clipX;
        }
        if (cy < clipY) {
            ch -= clipY - cy;
            cy = clipY;
        }
        if (cx + cw > clipX + clipW) {
            cw = clipX + clipW - cx;
        }
        if (cy + ch > clipY + clipH) {
            ch = clipY + clipH - cy;
        }
        if (cw > 0 && ch > 0) {
            setScreenClip(cx, cy, cw, ch);
            screen.drawImage(tileImage, dx, dy, 0);
        }
    }

    /**
     * The ring buffer scrolls by wrapping: offX is the camera position in pixels modulo 264, and
     * the four calls place the buffer's tail parts first and its wrapped head parts after them.
     * Example: offX 100 puts buffer columns 100 to 263 at screen x 0 to 163 and columns 0 to 99
     * from x 164.
     */
    private static void drawBackground() {
        int offX = -(camX >> 8) * 22 / 16 % 264;
        int offY = -(camY >> 8) * 22 / 16 % 264;
        int w1 = 264 - offX;
        int w2 = 264 - w1;
        int h1 = 264 - offY;
        int h2 = 264 - h1;
        drawBufferClipped(0, 0, w1, h1, -offX, -offY);
        drawBufferClipped(w1, 0, w2, h1, w1, -offY);
        drawBufferClipped(0, h1, w1, h2, -offX, h1);
        drawBufferClipped(w1, h1, w2, h2, w1, h1);
    }

    /**
     * A map cell always lands in buffer slot col * 22 mod 264, so cells twelve apart share a slot
     * and scrolling only repaints the slots it reuses.
     */
    private static void drawCell(Graphics g, int row, int col) {
        int px = col * 22 % 264;
        int py = row * 22 % 264;
        if (backTileIdx[currentLevel] != null) {
            int back = backTileIdx[currentLevel][col + row * mapWidth] & 0xff;
            if (backImages[back] != null) {
                g.drawImage(backImages[back], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
        int idx = col + row * mapWidth;
        // Cells with flag bit 0 keep their front tile out of the buffer; drawBackTiles paints
        // those each frame.
        if ((tileFlags[currentLevel][idx] & 1) == 0) {
            int front = frontTileIdx[currentLevel][idx] & 0xff;
            if (frontImages[front] != null) {
                g.drawImage(frontImages[front], px, py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Columns and rows are half-open ranges clamped to the map; an empty range draws nothing.
     */
    private static void redrawTiles(int startX, int startY, int endX, int endY) {
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        if (startX == endX || startY == endY) {
            return;
        }
        setBufferClip(0, 0, 264, 264);
        for (int col = startX; col < endX; col++) {
            for (int row = startY; row < endY; row++) {
                drawCell(tileGraphics, row, col);
            }
        }
    }

    /**
     * Converts the camera to tile coordinates and repaints only buffer slots that came into view;
     * a first call, or a jump of twelve tiles or more, repaints the whole 12 by 12 window.
     */
    private static void scrollTiles(int px, int py) {
        int curStartX = px / 16;
        int curStartY = py / 16;
        int prevStartX = lastPixX / 16;
        int prevStartY = lastPixY / 16;
        // Same tile origin as last frame: only the pixel position is recorded.
        if (curStartX == lastTileX && curStartY == lastTileY) {
            lastTileX = curStartX;
            lastTileY = curStartY;
            lastPixX = px;
            lastPixY = py;
            return;
        }
        if (lastTileX == -1 && lastTileY == -1 || Math.abs(curStartX - prevStartX) >= 12 || Math.abs(curStartY - prevStartY) >= 12) {
            redrawTiles(curStartX, curStartY, curStartX + 12, curStartY + 12);
        } else {
            // redraw only the newly exposed column and row strips
            int overlapX = (px >= lastPixX) ? prevStartX : curStartX;
            int overlapY = (py >= lastPixY) ? prevStartY : curStartY;
            // Example: moving right from start column 5 to 6 gives overlapX 5 and otherX 6, so
            // colStart 17 and colEnd 18 repaint column 17, the new right edge of the 6 to 17
            // window.
            int otherX = curStartX + prevStartX - overlapX;
            int otherY = curStartY + prevStartY - overlapY;
            int colStart = (lastPixX < px) ? overlapX + 12 : overlapX;
            int colEnd = colStart - overlapX + otherX;
            // When the start column did not change the strip is empty; a pixel move then repaints
            // the window's last column, or its first when moving left.
            if (colStart == colEnd) {
                if (px > lastPixX) {
                    colStart--;
                } else if (px < lastPixX) {
                    colEnd++;
                }
            }
            // The column strip covers the current rows; the second call repaints the newly exposed
            // rows across the shared columns, and is empty when the row origin did not move.
            int rowStart = (lastPixY <= py) ? otherY : overlapY;
            redrawTiles(colStart, rowStart, colEnd, rowStart + 12);
            int rowFrom = (lastPixY < py) ? overlapY + 12 : overlapY;
            int rowTo = (lastPixY < py) ? otherY + 12 : otherY;
            if (rowFrom == rowTo) {
                if (py > lastPixY) {
                    rowFrom--;
                } else if (py < lastPixY) {
                    rowTo++;
                }
            }
            redrawTiles(otherX, rowFrom, overlapX + 12, rowTo);
        }
        lastTileX = curStartX;
        lastTileY = curStartY;
        lastPixX = px;
        lastPixY = py;
    }

    /**
     * Example: value 4 sets bits 1 to 3 to 2, the tile type getTileType reads; 241 clears the old
     * type but keeps bit 0 and the upper bits. Each call pushes two entries so undoTiles can
     * restore the byte.
     */
    public static void setTileFlagUndoable(int col, int row, int value) {
        int idx = col + row * mapWidth;
        undoStack[++undoTop] = tileFlags[currentLevel][idx];
        undoStack[++undoTop] = (short) idx;
        tileFlags[currentLevel][idx] &= 241;
        tileFlags[currentLevel][idx] |= value;
    }

    /**
     *
     * Level Load Objects
     *
     */
    private static void loadLevelObjects(boolean keepHeroState) {
        entityIdCounter = 0;
        int offset = 0;
        byte[] data = entityData[currentLevel];
        if (data == null) {
            return;
        }
        int[] fields = new int[17];
        int[] extra = new int[14];
        while (offset < data.length) {
            for (int i = 0; i < 17; i++) {
                fields[i] = 0;
            }
            int fieldCount = data[offset++] & 255;
            for (int i = 0; i < fieldCount; i++) {
                fields[i] = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8));
            }
            int type = fields[0];
            int ex = fields[1] * 16 / 22;
            int ey = fields[2] * 16 / 22;
            for (int i = 0; i < 14; i++) {
                extra[i] = fields[i + 3];
            }
            int idx;
            for (idx = 0; idx < 148; idx += 4) {
                if (type == (entityTable[idx] & 0xff)) {
                    break;
                }
            }
            if (idx < 148) {
                // readInt also takes the type byte, so after masking to three bytes the low byte
                // of flags is the type id itself; byte 3 is the subtype.
                int flags = readInt(entityTable, idx);
                byte subType = entityTable[idx + 3];
                flags &= 0xffffff;
                if (!keepHeroState || flags == 0x400015) {
                    if ((flags & 0x20000) != 0) {
                        // A checkpoint spawn wins over the level's hero record, which sets the
                        // spawn only when none is set.
                        if (spawnX == -1 && spawnY == -1) {
                            spawnX = ex << 8;
                            spawnY = ey << 8;
                            spawnLeft = extra[0] != 0;
                        }
                        hero = new Entity(flags, subType, 0, 0, null);
                        hero.spawn(spawnX, spawnY, spawnLeft);
                        // The camera is placed at once and the ring buffer marked for a full
                        // redraw.
                        centerCameraOnHero();
                        camX = camTargetX;
                        camY = camTargetY;
                        lastTileX = -1;
                        lastTileY = -1;
                    } else {
                        // This kind is placed 16 units beside the spawn point: left of it when
                        // spawnLeft is false, right when true.
                        if (flags == 0x50003) {
                            ex = (spawnX >> 8) - (spawnLeft ? -16 : 16);
                            ey = spawnY >> 8;
                        }
                        new Entity(flags, subType, ex, ey, extra);
                    }
                }
            }
        }
        // From here on new objects get uid -1 and are never tracked for the checkpoint.
        entityIdCounter = -1;
        Entity.setupLevel((worldId == 2) ? 256 : 5);
        restoreTracked();
        if (spawnEvent != 0 && !keepHeroState) {
            handleEvent(spawnEvent, 1);
        }
        System.gc();
    }

    /**
     *
     * Back tiles
     *
     */
    private static void drawBackTiles(int camTileX, int camTileY) {
        setScreenClip(clipX, clipY, clipW, clipH);
        // Example: camTileX 40 is column 2 plus 8 units, an offset of -11 pixels, so twelve
        // columns are needed to cover the view.
        int offX = -(camTileX * 22 / 16 % 22);
        int offY = -(camTileY * 22 / 16 % 22);
        int col0 = camTileX / 16;
        int row0 = camTileY / 16;
        int cols = 11;
        int rows = 11;
        if (camTileX % 16 != 0) {
            cols++;
        }
        if (camTileY % 16 != 0) {
            rows++;
        }
        for (int row = 0; row < rows; row++) {
            int tilePtr = col0 + (row0 + row) * mapWidth;
            int py = offY + row * 22;
            for (int col = 0; col < cols; col++) {
                int px = offX + col * 22;
                int front;
                if (revealLimit[currentLevel] >= mapWidth && (tileFlags[currentLevel][tilePtr] & 1) == 0) {
                    front = -1;
                } else {
                    front = frontTileIdx[currentLevel][tilePtr] & 0xff;
                }
                if (front >= 0 && frontImages[front] != null) {
                    screen.drawImage(frontImages[front], px, py, Graphics.TOP | Graphics.LEFT);
                }
                tilePtr++;
            }
        }
    }

    /**
     * The baked background is not drawn in world 2.
     */
    private static void drawTileCache(Graphics g) {
        if (worldId != 2) {
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     *
     * Level Flow, Pause
     *
     */
    private static void handleLevelResult(int result) {
        if (result == 255) {
            startTransition(3, 18);
            continueLevel = -2;
            playSound(4);
        } else {
            if (currentLevel != 2 && currentLevel != 4) {
                startTransition(5, currentLevel);
                playSound(3);
            } else {
                screenState = 6;
                loadStep = 0;
                stateTick = 0;
                loadingMode = true;
            }
            targetLevel = result;
            loadedLevel = -1;
            if (maxLevel < result) {
                maxLevel = result;
            }
        }
        saveState(true);
    }

    /**
     *
     * Letterbox/Bar Animation
     *
     */
    public static void startBarLeft() {
        barLeftVel = 4;
    }

    public static void startTopBar() {
        barTopVel = 4;
        announceId = -1;
    }

    public static void closeBars() {
        barLeftVel = -4;
        barTopVel = -4;
    }

    public static void closeTopBar() {
        barTopVel = -4;
    }

    /**
     * x and y are 8.8 world coordinates and w and h world units; each covered cell gets flag bit 0
     * so its front tile becomes an overlay. Example: w 32 and h 16 mark two cells in one row.
     */
    public static void markTiles(int x, int y, int w, int h) {
        int col0 = ((x >> 8) / 16);
        int row0 = ((y >> 8) / 16);
        int wCols = w / 16;
        int hRows = h / 16;
        for (int row = 0; row < hRows; row++) {
            int idx = col0 + (row0 + row) * mapWidth;
            for (int col = 0; col < wCols; col++) {
                tileFlags[currentLevel][idx] |= 1;
                idx++;
            }
        }
    }

    /**
     *
     * Utility
     *
     */
    public static int getTileType(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return -1;
        }
        int idx = x + y * mapWidth;
        return (tileFlags[currentLevel][idx] & 0xf) >> 1;
    }

    /**
     * First object carrying the tag, or null.
     */
    public static Entity findObject(int id) {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].tag == id) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Returns true when a meter finishes. Mode 1: 0x1010 presses push the needle one way and
     * 0x2040 the other, velocity is capped at 1024 and damped by an eighth, and meterAccel grows
     * by 1/24 of itself per frame so an unattended needle drifts ever faster; reaching ±60 clamps
     * it, uses one hudTimer count and returns true. Mode 2: 0x4020 presses add 6 up to 50, and
     * without presses the value drains by 1 until 0 ends it.
     */
    public static boolean updateMeter() {
        switch (meterMode) { 
            case 1: {
                if ((newlyPressed & 4112) != 0) {
                    meterVel -= 512;
                }
                if ((newlyPressed & 8256) != 0) {
                    meterVel += 512;
                }
                if (Math.abs(meterVel) > 1024) {
                    if (meterVel < 0) {
                        meterVel = -1024;
                    } else {
                        meterVel = 1024;
                    }
                }
                meterVel -= meterVel / 8;
                meterAccel = (meterAccel + meterAccel / 24) + meterVel / 4;
                if (meterAccel > 1024) {
                    meterAccel = 1024;
                } else if (meterAccel < -1024) {
                    meterAccel = -1024;
                } else if (meterAccel == 0) {
                    // An exact zero is nudged to 64 so the needle never stays still.
                    meterAccel = 64;
                }
                meterValue += meterAccel >> 8;
                if (Math.abs(meterValue) > 60) {
                    if (meterValue < 0) {
                        meterValue = -60;
                    } else {
                        meterValue = 60;
                    }
                    meterAccel = 0;
                    hudTimer--;
                    return true;
                }
                break;
            }
            case 2: {
                if (meterValue < 50) {
                    announce(1);
                }
                if ((newlyPressed & 16416) != 0) {
                    if (meterValue < 49) {
                        meterValue += 6;
                    }
                    if (meterValue > 50){ //cap at 50
                        meterValue = 50;
                    }
                } else {
                    if (meterValue < 50 && meterValue > 0) {
                        meterValue--;
                    }
                    if (meterValue == 0) {
                        hudTimer = -1;
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     *
     * HUD drawing
     *
     */
    private static void drawHud() {
        boolean isEscortHero = hero == Entity.escortHero;
        boolean hasCompanion = Entity.companion != null;
        boolean hasBoss = Entity.boss != null;
        boolean animate = (screenState != 9 && transitionParam < 0);
        int hudSprite1 = 0;
        int hudSprite2 = -1;
        if (isEscortHero) {
            hudSprite1 = 2;
            if (hasCompanion) {
                hudSprite2 = 3;
            }
        } else if (hasBoss) {
            hudSprite2 = 1;
        }
        int bar1 = barLength(hero.health, 100);
        if (bar1Last != bar1) {
            dirtyFlags |= 0x20000;
            if (bar1Last >= 0) {
                // 6 - (anim & 1) restarts the flash with the parity it already has, so the
                // highlight keeps alternating without a jump; the decrement below runs in the same
                // frame.
                bar1Anim = 6 - (bar1Anim & 1);
            }
        }
        if (bar1Anim > 0) {
            bar1Anim--;
            dirtyFlags |= 0x20000;
        }
        int bar2;
        if (isEscortHero) {
            if (hasCompanion) {
                bar2 = barLength(Entity.companion.health, 100);
            } else {
                bar2 = 0;
            }
        } else {
            bar2 = barLength(hero.params[14], 50);
        }
        if (bar2Last != bar2) {
            dirtyFlags |= 0x40000;
            if (bar2Last >= 0) {
                bar2Anim = 6 - (bar2Anim & 1);
            }
        }
        if (bar2Anim > 0) {
            bar2Anim--;
            dirtyFlags |= 0x40000;
        }
        int bar3 = 0;
        if (!isEscortHero && hasBoss) {
            // Boss health is scaled against 500 on level 5 and 700 elsewhere.
            bar3 = barLength(Entity.boss.health, (currentLevel == 5) ? 500 : 700);
        }
        if (bar3Last != bar3) {
            dirtyFlags |= 0x80000;
            if (bar3Last >= 0) {
                bar3Anim = 6 - (bar3Anim & 1);
            }
        }
        if (bar3Anim > 0) {
            bar3Anim--;
            dirtyFlags |= 0x80000;
        }
        setScreenClip(0, 0, 240, 304);
        Sprite hudSet = sprites[29];
        if (announceId >= 0) {
            // Above 1 the count runs down and the announcement clears when it reaches 1.
            if (announceTicks > 1) {
                if (hudTimer >= 0 && (announceId == 5 || announceId == 13)) {
                    hudSet.paintFrame(screen, announceId, 120, 240, 0, 0, 0);
                } else if (hudTimer >= 0 && (announceId == 7 || announceId == 15)) {
                    hudSet.paintFrame(screen, announceId, 120, 240, 0, 0, 0);
                } else {
                    hudSet.paintFrame(screen, announceId, 120, 240, 0, 0, 0);
                }
                if (animate) {
                    announceTicks--;
                    if (announceTicks == 1) {
                        announceId = -1;
                    }
                }
            } else {
                int id = announceId;
                // Frame 1 becomes 2 or 0 by whether the hero is left or right of the boss, while
                // hero params 23 is 1 to 3 and params 16 is not 1.
                if (hasBoss && id == 1 && hero.params[23] > 0 && hero.params[23] < 4 && hero.params[16] != 1) {
                    if (hero.x < Entity.boss.x) {
                        id = 2;
                    } else {
                        id = 0;
                    }
                }
                hudSet.paintAnimFrame(screen, id, announceTicks, 120, 240, 0, 0, 0);
                if (animate) {
                    // 1 - announceTicks flips between 0 and 1 each frame, alternating the
                    // animation frame.
                    announceTicks = 1 - announceTicks;
                }
            }
        }
        if (hudTimer >= 0) {
            switch (meterMode) { 
                case 1: {
                    // In its last six counts the needle blinks as hudTimer counts down each frame.
                    if (hudTimer < 6 && animate) {
                        hudTimer--;
                    }
                    if ((hudTimer & 1) == 0) {
                        hudSet.paintFrame(screen, 16, 120, 232, 0, 0, 0);
                        int p = 45;
                        // The color shifts from green toward red as the needle moves off centre;
                        // three lines one angle step apart draw a thicker needle 45 pixels long.
                        screen.setColor(128 + Math.abs(meterValue) * 127 / 90, 255 - Math.abs(meterValue) * 250 / 90, Math.abs(meterValue) * 64 / 90);
                        screen.drawLine(120, 232, 120 + (Entity.cos(meterValue - 90) * p >> 8), 232 + (Entity.sin(meterValue - 90) * p >> 8));
                        screen.drawLine(120, 232, 120 + (Entity.cos((meterValue - 90) - 1) * p >> 8), 232 + (Entity.sin((meterValue - 90) - 1) * p >> 8));
                        screen.drawLine(120, 232, 120 + (Entity.cos((meterValue - 90) + 1) * p >> 8), 232 + (Entity.sin((meterValue - 90) + 1) * p >> 8));
                    }
                    break;
                }
                case 2: {
                    hudSet.paintFrame(screen, 17, 120, 212, 0, 0, 0);
                    if (meterValue == 50 && animate) {
                        hudTimer--; //will be animating until timer = 0. exit after that.
                    }
                    if ((hudTimer & 1) == 0) {
                        screen.setColor(Sprite.blendColor(0xFF0000, 255, meterValue, 50));
                        // The bar is 6 pixels wide and meterValue pixels tall, growing up from y
                        // 213.
                        screen.fillRect(118, 213 - meterValue, 6, meterValue);
                    }
                    break;
                }
                case 3: {
                    screen.setColor(0x000000);
                    screen.fillRect(105, 0, 30, 12);
                    textSprite.palette = 0;
                    // Example: 300 shows "00:30" and 95 shows "00:09"; one is taken off each
                    // animated frame, and at 0 hudTimer blinks the clock down until 0 starts the
                    // type 1 transition with text 1.
                    String clock = "0" + meterValue / 600 + ":";
                    if (meterValue < 100) {
                        clock += "0";
                    }
                    clock += meterValue % 600 / 10;
                    if ((hudTimer & 1) == 0) {
                        textSprite.drawString(screen, clock, 120, 1, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (meterValue > 0) {
                        if (animate) {
                            meterValue--;
                        }
                    } else if (animate) {
                        hudTimer--;
                        if (hudTimer == 0) {
                            levelEndState = 2;
                            startTransition(1, 1);
                        }
                    }
                    break;
                }
            }
        }
        // The label panel replaces the HUD bars while labelId is set and is redrawn every frame
        // while a meter runs.
        if (labelId >= 0) {
            if ((dirtyFlags & 0x10000) != 0 || hudTimer >= 0) {
                screen.setColor(0x2B210F);
                screen.fillRect(0, 248, 240, 56);
                screen.setColor(0x5D461C);
                screen.drawLine(0, 249, 240, 249);
                screen.setColor(0x000000);
                screen.drawLine(0, 248, 240, 248);
                textSprite.palette = 0;
                if (labelIcon >= 0) {
                    screen.setColor(0x84C300);
                    screen.drawRect(11, 254, 34, 42);
                    setScreenClip(12, 255, 33, 41);
                    sprites[27].paintFrame(screen, labelIcon, 12, 255, 0, 0, 0);
                    setScreenClip(0, 0, 240, 304);
                    textSprite.drawWrapped(screen, getText(3, labelId), 142, 276, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    textSprite.drawWrapped(screen, getText(3, labelId), 120, 276, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawSoftKeys(screen, 40, 37);
            }
        } else {
            if ((dirtyFlags & 0x10000) != 0) {
                screen.setColor(0x000000);
                screen.fillRect(0, 242, 240, 62);
                hudSet.paintFrame(screen, hudSprite1, 120, 258, 0, 0, 0);
                if (hudSprite2 >= 0) {
                    hudSet.paintFrame(screen, hudSprite2, 120, 258, 0, 0, 0);
                }
                drawSoftKeys(screen, 40, 37);
            }
            if ((dirtyFlags & 0x20000) != 0) {
                if (isEscortHero) {
                    drawBar(29, 291, 0, bar1, bar1Anim);
                } else {
                    drawBar(37, 283, 0, bar1, bar1Anim);
                }
                bar1Last = bar1;
            }
            if ((dirtyFlags & 0x40000) != 0) {
                if (isEscortHero) {
                    if (hasCompanion) {
                        drawBar(111, 291, 0, bar2, bar2Anim);
                    }
                } else {
                    drawBar(37, 291, 1, bar2, bar2Anim);
                }
                bar2Last = bar2;
            }
            if ((dirtyFlags & 0x80000) != 0) {
                if (hasBoss) {
                    drawBar(191, 291, 2, bar3, bar3Anim);
                }
                bar3Last = bar3;
            }
        }
        // Keeps only the low cinematic bits; the HUD bits are one-frame requests.
        dirtyFlags &= 0xffff;
    }

    /**
     * Bars are 45 pixels wide and 3 tall with a brighter middle line; the part past value gets the
     * empty colors, and an odd anim count overlays a white highlight on the filled part.
     */
    private static void drawBar(int x, int y, int style, int value, int anim) {
        int fillEdgeColor, fillMidColor, emptyColor, emptyMidColor;
        switch (style) {
            case 1:
                fillEdgeColor = 0x6FB0;
                fillMidColor = 0xA0FF;
                emptyColor = 0x72E36;
                emptyMidColor = 0x83740;
                break;
            case 2:
                fillEdgeColor = 0x6C0101;
                fillMidColor = 0xB80000;
                emptyColor = 0x3D1204;
                emptyMidColor = 0x591606;
                break;
            default:
                fillEdgeColor = 0x940100;
                fillMidColor = 0xff0000;
                emptyColor = 0x591606;
                emptyMidColor = 0x661A07;
                break;
        }
        if (value > 0) {
            screen.setColor(fillEdgeColor);
            screen.drawLine(x, y, x + value, y);
            screen.drawLine(x, y + 2, x + value, y + 2);
            screen.setColor(fillMidColor);
            screen.drawLine(x, y + 1, x + value, y + 1);
        }
        if (value < 45) {
            screen.setColor(emptyColor);
            screen.fillRect(x + value, y, 45 - value + 1, 3);
            screen.setColor(emptyMidColor);
            screen.drawLine(x + value, y + 1, x + 45, y + 1);
        }
        if ((anim & 1) == 1) {
            screen.setColor(0xcccccc);
            screen.drawLine(x, y, x + value, y);
            screen.drawLine(x, y + 2, x + value, y + 2);
            screen.setColor(0xffffff);
            screen.drawLine(x, y + 1, x + value, y + 1);
        }
    }

    /**
     * A new id replaces the current one only when no timed announcement runs; ids above 4 start an
     * 8-frame timed display, while ids 0 to 4 use the two-frame animation.
     */
    public static void announce(int id) {
        if (announceTicks <= 1) {
            announceId = id;
        }
        if (id > 4) {
            announceTicks = 8;
        }
    }

    /**
     * Starting values: mode 1 needle at 0 with a drift of 256, mode 2 bar at 25 of 50, mode 3
     * clock at 300; time becomes hudTimer.
     */
    public static void setMeterMode(int mode, int time) {
        meterMode = mode;
        hudTimer = time;
        switch (meterMode) { 
            case 1: {
                meterValue = 0;
                meterVel = 0;
                meterAccel = 256;
                break;
            }
            case 2: {
                meterValue = 25;
                meterVel = 1;
                break;
            }
            case 3: {
                meterValue = 300;
                break;
            }
        }
    }

    /**
     * Both force a full HUD redraw because the panel layout changes.
     */
    public static void setLabel(int textId, int icon) {
        labelId = textId;
        labelIcon = icon;
        dirtyFlags |= 0xffff0000;
    }

    public static void clearLabel() {
        labelId = -1;
        labelIcon = -1;
        dirtyFlags |= 0xffff0000;
    }

    /**
     * Scales value to 0..45 with any nonzero value shown as at least 1 pixel. Example: 50 of 100
     * gives 22, 1 of 700 gives 0 which becomes 1, and a negative value also gives 1.
     */
    private static int barLength(int value, int max) {
        if (value == 0) {
            return 0;
        }
        int length = value * 45 / max;
        if (length <= 0) {
            length = 1;
        }
        if (length > 45) {
            length = 45;
        }
        return length;
    }

    /**
     *
     * Level preparation
     *
     */
    private static void prepareLevelStep(int level, int step) {
        switch (step) {
            case 26:
                currentLevel = level;
                textBytes[3] = textBytes[3 + currentLevel + 1];
                textOffsets[3] = textOffsets[3 + currentLevel + 1];
                camX = 0;
                camY = 0;
                mapWidth = levelWidths[currentLevel];
                mapHeight = levelHeights[currentLevel];
                break;
            case 27:
                readWorld();
                break;
            case 28:
                String name = "/t" + worldId;
                // Only world 1 moves the camera screen by screen.
                smoothCamera = worldId != 1;
                frontImages = loadImages(name, frontTileRefs[currentLevel], 0);
                break;
            case 29:
                if (revealLimit[currentLevel] < mapWidth) {
                    drawTileGroup(currentLevel == 2 ? 1 : 0);
                } else {
                    if (currentLevel < 9) {
                        backImages = loadImages("/ts", backTileRefs[currentLevel],
                                (currentLevel == 2) ? 1 : 0);
                    }
                }
                break;
        }
    }

    /**
     *
     * Loading
     *
     */
    private static void loadResource(int step) {
        try {
            if (step < 6) { // sprites
                if (step == 0) {
                    openPack("/s", true);
                }
                int fileIdx = step * 5;
                // Each sprite uses four spriteTable bytes: byte 1 is its pack entry and byte 2 its
                // palette count. Its extra palettes are the entries right after it.
                int tableOff = 20 * step; // 5 files * 4 bytes per file
                for (int i = step * 5; i < 5 * (step + 1); i++, fileIdx++) {
                    sprites[fileIdx] = new Sprite();
                    sprites[fileIdx].load(readPackEntry(spriteTable[tableOff + 1], false), 0);
                    if (spriteTable[tableOff + 2] > 0) {
                        sprites[i].setPalette(0, null);
                        for (int j = 1; j < spriteTable[tableOff + 2]; j++) {
                            sprites[fileIdx].setPalette(j, readPackEntry(spriteTable[tableOff + 1] + j, false));
                        }
                    }
                    closePackEntry(spriteTable[tableOff + 1]);
                    tableOff += 4; // skip 4 bytes per sprite
                }
                if (step == 5) {
                    closePack();
                }
            } else { // tileSets
                if (step == 6) {
                    // Step 6 also turns sprites 0 and 7 into prepared images and drops their raw
                    // data, and replaces the first animation value of sprites[13].
                    sprites[13].animTable[0][0] = 0x7FFF;
                    sprites[0].prepareImages(0, 0, -1, -1);
                    sprites[0].moduleData = null;
                    sprites[0].frameData = null;
                    sprites[0].animTable = null;
                    sprites[7].prepareImages(0, 0, -1, -1);
                    sprites[7].moduleData = null;
                    sprites[7].frameData = null;
                    sprites[7].animTable = null;
                }
                if (step == 6) {
                    openPack("/t0", true);
                    tileSprites[0] = new Sprite();
                    tileSprites[0].load(readPackEntry(0, false), 0);
                    closePack();
                }
                if (step == 7) {
                    openPack("/t1", true);
                    tileSprites[1] = new Sprite();
                    tileSprites[1].load(readPackEntry(0, false), 0);
                    closePack();
                }
                if (step == 7) {
                    openPack("/t2", true);
                    tileSprites[2] = new Sprite();
                    tileSprites[2].load(readPackEntry(0, false), 0);
                    closePack();
                }
                if (step == 8) {
                    openPack("/ts", true);
                    tileSprites[3] = new Sprite();
                    tileSprites[3].load(readPackEntry(0, false), 0);
                    closePack();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each level takes nine entries of "/l": 0 back tile refs, 1 size and front refs, 2 back
     * indices for levels below 9, 3 front indices, 4 flags, 5 entities, 6 scripts, 7 and 8 texts;
     * for levels 9 and 10 the forward reader passes over entry 2.
     */
    private static void loadLevelMaps() {
        int baseIdx = levelIndex * 9;
        byte[] tiles = readPackEntry(baseIdx, false);
        byte[] meta = readPackEntry(1 + baseIdx,false);
        if (levelIndex < 9) {
            backTileIdx[levelIndex] = readPackEntry(2 + baseIdx, true);
            revealLimit[levelIndex] = tiles[0] & 0xff;
        }
        frontTileIdx[levelIndex] = readPackEntry(3 + baseIdx, true);
        tileFlags[levelIndex] = readPackEntry(4 + baseIdx, true);
        // Bytes 0 and 1 of entry 1 are the map width and height in tiles.
        levelWidths[levelIndex] = meta[0] & 0xff;
        levelHeights[levelIndex] = meta[1] & 0xff;
        if (levelIndex < 9) {
            backTileRefs[levelIndex] = toShortArray(tiles);
        }
        frontTileRefs[levelIndex] = toShortArray(meta);
        System.gc();
        // entities
        entityData[levelIndex] = readPackEntry(5 + baseIdx, true);
        scriptData[levelIndex] = readPackEntry(6 + baseIdx, true);
        // Level texts go to table 4 + levelIndex; prepareLevelStep later aliases table 3 to the
        // current level's table.
        setTextTable(3 + levelIndex + 1, readPackEntry(7 + baseIdx, false), readPackEntry(8 + baseIdx, false));
        camX = 0;
        camY = 0;
    }

    /**
     * worldData holds one record per level: a world id byte, a length byte and that many more
     * bytes. Example: with records 0, 2, x, x and then 1, 0, level 1 starts at offset 4 and gets
     * world 1.
     */
    private static void readWorld() {
        int pos = 0;
        int world = 0;
        while (world++ < currentLevel) {
            pos += 2 + worldData[pos + 1];
        }
        worldId = worldData[pos];
    }

    /**
     * Builds one image per ref; negative refs are left null. "/ts" is compared by reference, which
     * works for the literal passed in prepareLevelStep.
     */
    private static Image[] loadImages(String prefix, short[] refs, int palType) {
        Image[] images = null;
        try {
            Sprite tileSet;
            if (prefix == "/ts") {
                tileSet = tileSprites[3];
            } else {
                tileSet = tileSprites[worldId];
            }
            images = new Image[refs.length];
            tileSet.palette = palType;
            for (int i = 0; i < refs.length; i++) {
                if (refs[i] >= 0) {
                    images[i] = tileSet.createImage(refs[i]);
                }
            }
        } catch (Exception ex) {
        }
        System.gc();
        return images;
    }

    /**
     * Bakes the 11 by 11 back tiles of a baked level into the buffer; the first loop variable is
     * the x cell and the second the y cell, so the index reads backTileIdx row by row for an
     * 11-wide grid.
     */
    private static void drawTileGroup(int palette) {
        if (worldId != 2) {
            Sprite tileSet = tileSprites[3];
            tileSet.palette = palette;
            setClip(bufferGraphics, 0, 0, 264, 264);
            for (int row = 0; row < 11; row++) {
                for (int col = 0; col < 11; col++) {
                    int idx = backTileIdx[currentLevel][row + col * 11] & 255;
                    tileSet.paintModule(bufferGraphics, backTileRefs[currentLevel][idx], row * 22, col * 22, 0);
                }
            }
            System.gc();
        }
    }

    /**
     *
     * Transition
     *
     */
    public static void startTransition(int type, int dialog) {
        transitionParam = dialog;
        transitionType = type;
        transitionFrame = 2;
        dirtyFlags |= 0xffff0000;
        if (inCinematic) {
            transitionFrame = 6;
        }
        barLeftVel = 0;
        barLeft = 0;
        announceId = -1;
        setKeyLock(10);
    }

    /**
     * Records the uid for the checkpoint unless it is -1, the hero or the companion, takes an
     * enemy out of its list by moving the last one into the gap, and counts down targets; when the
     * last target goes with a cinematic pending, that cinematic starts 14 frames later. The object
     * leaves objects at the next updateObjects compaction.
     */
    public static void removeObject(Entity o) {
        if (o == null) {
            return;
        }
        if (o.uid != -1 && trackedCount < trackedIds.length && o != hero && o != Entity.companion) {
            trackedIds[trackedCount++] = o.uid;
        }
        if ((o.type & 0x80000) != 0) {
            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i] == o) {
                    enemies[i] = enemies[enemyCount - 1];
                    enemies[enemyCount - 1] = null;
                    enemyCount--;
                    break;
                }
            }
            if ((o.flags & 0x8000) != 0) {
                Entity.remainingTargets--;
                if (Entity.remainingTargets <= 0 && pendingCinematic >= 0) {
                    pendingTimer = 13;
                }
            }
        }
        o.flags |= 0x1000;
    }

    /**
     * Returns per-level flow, camera, HUD and bar state to starting values and ends any cinematic;
     * bar lengths of -1 make the HUD repaint the bars without a flash.
     */
    private static void resetLevelState() {
        Entity.remainingTargets = 0;
        Entity.eventCount = 0;
        levelEndState = 0;
        lastTileX = -1;
        lastTileY = -1;
        lastPixX = -1;
        lastPixY = -1;
        dirtyFlags = -1;
        barLeft = 0;
        barLeftVel = 0;
        barTop = 0;
        barTopVel = 0;
        shakeTime = 0;
        mode = -1;
        pendingCinematic = -1;
        pendingTimer = -1;
        transitionParam = -1;
        announceId = -1;
        hudTimer = -1;
        labelId = -1;
        labelIcon = -1;
        cameraLocked = false;
        particlesActive = true;
        bar1Last = -1;
        bar1Anim = 0;
        bar2Last = -1;
        bar2Anim = 0;
        bar3Last = -1;
        bar3Anim = 0;
        endCinematic();
    }

    /**
     * Drops every entity reference, including the shared ones in Entity, so the garbage collector
     * can free the level.
     */
    private static void clearLevel() {
        hero = null;
        Entity.grabbed = null;
        Entity.mainHero = null;
        Entity.boss = null;
        Entity.pendingRemoval = null;
        Entity.companion = null;
        Entity.escortHero = null;
        Entity.carried = null;
        Entity.attacker = null;
        Entity.lastHit = null;
        Entity.trigger = null;
        for (int i = 0; i < 64; i++) {
            staticObjects[i] = null;
        }
        staticCount = 0;
        for (int i = 0; i < 200; i++) {
            objects[i] = null;
        }
        objectCount = 0;
        for (int i = 0; i < 200; i++) {
            enemies[i] = null;
        }
        enemyCount = 0;
        for (int i = 0; i < 200; i++) {
            pickups[i] = null;
        }
        pickupCount = 0;
        resetLevelState();
        System.gc();
    }

    /**
     * Frees the level's images and particles only when a different level is coming, and forgets
     * the checkpoint only when the target level is not the one it belongs to.
     */
    private static void unloadLevel() {
        camX = 0;
        camY = 0;
        camTargetX = 0;
        camTargetY = 0;
        if (assetsLoaded) {
            sprites[1].animFrame = 0;
        }
        if (currentLevel != targetLevel) {
            undoTop = -1;
            frontImages = null;
            particleX = null;
            particleY = null;
            particleVx = null;
            particleBig = null;
            System.gc();
            currentLevel = -1;
        }
        if (loadedLevel != targetLevel) {
            resetSaved();
        }
        if (sprites[28] != null) {
            sprites[28].imageCache = null;
        }
        clearLevel();
        System.gc();
    }

    /**
     * Bits run in order: 1 forgets the checkpoint and clears the level, 2 builds entities from
     * level data, 8 starts play, 0x10 builds only the start screen entities, 0x20 opens the start
     * screen. Example: menu action 25 passes 11, restarting the level from scratch.
     */
    private static void applyFlags(int flags) {
        if ((flags & 1) != 0) {
            resetSaved();
            clearLevel();
        }
        if ((flags & 2) != 0) {
            loadLevelObjects(false);
            Entity.standardLevel = currentLevel != 1;
        }
        if ((flags & 8) != 0) {
            lastTileY = -1;
            lastTileX = -1;
            screenState = 8;
            // Tile changes made during the previous attempt are undone before play starts.
            undoTiles();
            // Worlds 0 and 2 play sound 1 and world 1 sound 2.
            if (worldId != 0 && worldId != 2) {
                if (worldId == 1) {
                    playSound(2);
                }
            } else {
                playSound(1);
            }
            // The opening cinematic 1 runs only while no checkpoint has been reached.
            if (!checkpointSaved) {
                startCinematic(1, false);
            }
            setKeyLock(10);
        }
        if ((flags & 0x10) != 0) {
            loadLevelObjects(true);
            sprites[28].prepareImages(0, 0, -1, -1);
        }
        if ((flags & 0x20) != 0) {
            openStartScreen(assetsLoaded);
            assetsLoaded = true;
            playSound(0);
            setKeyLock(10);
        }
    }

    /**
     * x and y are world units, stored as 8.8.
     */
    public static void setCheckpoint(int x, int y, boolean left, int event) {
        spawnX = x << 8;
        spawnY = y << 8;
        spawnLeft = left;
        spawnEvent = event;
        saveCheckpoint();
    }

    /**
     * A positive amount shakes vertically and plays sound 10 above 12 or sound 15 above 4; a
     * negative amount shakes horizontally without sound.
     */
    public static void startShake(int amount) {
        if (amount > 0) {
            shakeTime = amount;
            shakeVertical = true;
            if (amount > 12) {
                playSound(10);
                return;
            }
            if (amount > 4) {
                playSound(15);
            }
        } else {
            shakeTime = -amount;
            shakeVertical = false;
        }
    }

    /**
     * Particles move even when off view and wrap around the 242-pixel play area. particleVx is
     * added to x each frame while y falls by 2.
     */
    private static void drawParticles() {
        for (int i = 0; i < 80; i++) {
            // On the pause screen, or after event 230 turns them off, particles stay still but are
            // still drawn.
            if (particlesActive && screenState != 9) {
                particleX[i] += particleVx[i];
                particleY[i] += 2;
            }
            int px = particleX[i];
            int py = particleY[i];
            // wrap around the 242 pixel view
            for (; px < 0; px += 242) {
            }
            for (; px >= 242; px -= 242) {
            }
            for (; py < 0; py += 242) {
            }
            for (; py >= 242; py -= 242) {
            }
            particleX[i] = px;
            particleY[i] = py;
            screen.setColor(0xffffff);
            if (particleBig[i] != 0) {
                screen.fillRect(px, py, 2, 2);
            } else {
                screen.fillRect(px, py, 1, 1);
            }
        }
    }

    /**
     * nextInt() % 100 is -99 to 99, so start positions can be negative until drawParticles wraps
     * them; speeds are -10 to -6, and any odd value makes a 2-pixel particle.
     */
    private static void initParticles() {
        particleX = new int[80];
        particleY = new int[80];
        particleVx = new int[80];
        particleBig = new byte[80];
        for (int i = 0; i < 80; i++) {
            particleX[i] = random.nextInt() % 100 * 242 / 100;
            particleY[i] = random.nextInt() % 100 * 242 / 100;
            particleVx[i] = -10 + Math.abs(random.nextInt() % 5);
            particleBig[i] = (byte) (random.nextInt() % 2);
        }
        particlesActive = true;
    }

    /**
     *
     * Cinematic script
     *
     */
    public static void runScript() {
        while (true) {
            // Example: opcode 42 with 3 idles the call that reads it and the two after; the fourth
            // call runs on.
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }
            if (scriptPc >= scriptEnd) {
                // Looping scripts restart from scriptStart; others end the cinematic.
                if (cinematicRepeat) {
                    scriptPc = scriptStart;
                    scriptSteps = 0;
                    scriptWait = 0;
                    return;
                }
                endCinematic();
                return;
            }
            byte op = scriptData[currentLevel][scriptPc++];
            scriptSteps++;
            switch (op) {
                // Opcode 11 scrolls the cinematic camera to x, y over a step count, or jumps there
                // when it is 0; world 0 positions are in 22-pixel units and are scaled to world
                // units.
                case 11: {
                    int sx = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    int sy = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    int steps = scriptData[currentLevel][scriptPc++] & 0xff;
                    if (worldId == 0) {
                        sx = sx * 16 / 22;
                        sy = sy * 16 / 22;
                    }
                    scrollTargetX = -(sx << 8);
                    scrollTargetY = -(sy << 8);
                    if (steps == 0) {
                        scrollX = scrollTargetX;
                        scrollY = scrollTargetY;
                    }
                    scrollSteps = steps;
                    continue;
                }
                // Opcode 21 creates an object in a slot from a kind and a position, skipping two
                // unused bytes; kind 6 uses another constructor and the others start in state -1.
                // Flag 0x8000000 marks it as script driven.
                case 21: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptPc++;
                    int kind = scriptData[currentLevel][scriptPc++] & 0xff;
                    int sx = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    int sy = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    scriptPc++;
                    if (worldId == 0) {
                        sx = sx * 16 / 22;
                        sy = sy * 16 / 22;
                    }
                    if (kind == 6) {
                        scriptObjects[slot] = new Entity(26, kind, sx, sy, null);
                    } else {
                        scriptObjects[slot] = new Entity(kind, sx, sy, 4);
                        scriptObjects[slot].state = -1;
                    }
                    scriptObjects[slot].flags |= 0x8000000;
                    continue;
                }
                case 22: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptObjects[slot] = null;
                    continue;
                }
                // Opcodes 23 and 24 set and clear flag bits of a slot's object.
                case 23: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int mask = readInt(scriptData[currentLevel], scriptPc);
                    scriptPc += 4;
                    scriptObjects[slot].flags |= mask;
                    continue;
                }
                case 24: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int mask = readInt(scriptData[currentLevel], scriptPc);
                    scriptPc += 4;
                    scriptObjects[slot].flags &= ~mask;
                    continue;
                }
                case 25: {
                    // Opcode 25 sets a slot's animation and next animation, with 255 standing for
                    // -1; two 255s stop looping instead.
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int first;
                    if ((first = scriptData[currentLevel][scriptPc++] & 0xff) == 255) {
                        first = -1;
                    }
                    int next;
                    if ((next = scriptData[currentLevel][scriptPc++] & 0xff) == 255) {
                        next = -1;
                    }
                    if (first < 0 && next < 0) {
                        scriptObjects[slot].animLoop = 0;
                        continue;
                    }
                    scriptObjects[slot].animId = first;
                    scriptObjects[slot].nextAnimId = next;
                    scriptObjects[slot].animLoop = -1;
                    continue;
                }
                case 26: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int anim = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptObjects[slot].setAnimation(anim);
                    continue;
                }
                // Opcode 27 is opcode 26 with one extra ignored byte.
                case 27: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int anim = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptPc++;
                    scriptObjects[slot].setAnimation(anim);
                    continue;
                }
                case 29: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptObjects[slot].advanceAnimation();
                    continue;
                }
                case 30: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int sx = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    int sy = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    if (worldId == 0) {
                        sx = sx * 16 / 22;
                        sy = sy * 16 / 22;
                    }
                    scriptObjects[slot].x = sx << 8;
                    scriptObjects[slot].y = sy << 8;
                    continue;
                }
                // Opcode 31 sets a target position in 8.8: objects of type 20 use params 0 and 1,
                // created if missing, others params 1 and 2.
                case 31: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    short px = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    short py = readShort(scriptData[currentLevel], scriptPc);
                    scriptPc += 2;
                    if (scriptObjects[slot].type == 20) {
                        if (scriptObjects[slot].params == null) {
                            scriptObjects[slot].params = new int[2];
                        }
                        scriptObjects[slot].params[0] = px << 8;
                        scriptObjects[slot].params[1] = py << 8;
                        continue;
                    }
                    scriptObjects[slot].params[1] = px << 8;
                    scriptObjects[slot].params[2] = py << 8;
                    continue;
                }
                case 33: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int value = scriptData[currentLevel][scriptPc++] & 0xff;
                    scriptObjects[slot].subState = value;
                    continue;
                }
                case 34: {
                    int slot = scriptData[currentLevel][scriptPc++] & 0xff;
                    int tag = scriptData[currentLevel][scriptPc++] & 0xff;
                    // findObject gives null for an unknown tag, which leaves the slot empty.
                    scriptObjects[slot] = findObject(tag);
                    continue;
                }
                case 42: {
                    scriptWait = scriptData[currentLevel][scriptPc++] & 0xff;
                    continue;
                }
                case 43:
                    // Java evaluates arguments left to right, so the first byte is the event id
                    // and the second its value.
                    handleEvent(scriptData[currentLevel][scriptPc++] & 0xff, scriptData[currentLevel][scriptPc++] & 0xff);
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Script data is a byte, then one block per script: a length short, and when the length is
     * above 0 a skip target short and the body. Example: script 0 with length 10 at offset 1 puts
     * script 1's length at 1 + 4 + 10 = 15. It then starts the scroll at the camera with its
     * fraction bits cleared and a fresh slot table.
     */
    public static void startScript(int index) {
        scriptIndex = 0;
        scriptStart = 1;
        scriptEnd = readShort(scriptData[currentLevel], 1);
        // skip the preceding scripts
        while (scriptIndex < index) {
            scriptIndex++;
            if (scriptEnd > 0) {
                scriptStart += 4 + scriptEnd;
            } else {
                scriptStart += 2;
            }
            scriptEnd = readShort(scriptData[currentLevel], scriptStart);
        }
        scriptStart += 2;
        if (scriptEnd > 0) {
            // scriptSkipTarget is relative to the body start; a negative value means the cinematic
            // cannot be skipped and is ended instead.
            scriptSkipTarget = readShort(scriptData[currentLevel], scriptStart);
            scriptStart += 2;
            if (scriptSkipTarget >= 0) {
                scriptSkipTarget += scriptStart;
            }
        }
        scriptEnd += scriptStart;
        scriptPc = scriptStart;
        scriptSteps = 0;
        scriptWait = 0;
        scrollX = camX & ~0xff;
        scrollY = camY & ~0xff;
        scrollTargetX = 0;
        scrollTargetY = 0;
        scrollSteps = 0;
        indicatorId = -1;
        indicatorIcon = 255;
        scriptObjects = new Entity[256];
    }

    /**
     * True when the last opcode has run and no wait is left.
     */
    public static boolean isScriptDone() {
        if (scriptPc == scriptEnd && scriptWait == 0) {
            return true;
        }
        return false;
    }

    /**
     * Animates and repaints the cinematic bars. From 25 the counter drops by 2: while 12 or more
     * both bars grow 20 pixels a frame from 10 to 110, and below 12 they shrink from 130 to the
     * resting 22 top and 80 bottom. Example: counter 7 gives 90 pixels each.
     */
    private static void drawTopBars() {
        setScreenClip(0, 0, 240, 304);
        int topHeight = 22;
        int bottomHeight = 80;
        if (cinematicTimer > 1) {
            if (screenState != 9) {
                cinematicTimer -= 2;
            }
            int stage = cinematicTimer >= 12 ? 24 - cinematicTimer : cinematicTimer + 2;
            int size = stage * 10;
            if (size > 152) {
                size = 152;
            }
            if (cinematicTimer >= 12) {
                topHeight = size;
                bottomHeight = size;
            } else {
                if (size > 22) {
                    topHeight = size;
                }
                if (size > 80) {
                    bottomHeight = size;
                }
            }
            dirtyFlags |= 0xf;
        } else if (cinematicTimer == 1) {
            dirtyFlags |= 0xf;
            cinematicTimer = 0;
        }
        if ((dirtyFlags & 1) != 0) {
            dirtyFlags &= ~1;
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 242, 0 + topHeight);
            screen.setColor(0x84C300);
            screen.drawLine(0, 0 + topHeight - 1, 241, 0 + topHeight - 1);
            // The resting top bar shows table 1 text 21.
            if (cinematicTimer == 0) {
                textSprite.palette = 0;
                textSprite.drawString(screen, getText(1, 21), 120, 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags &= ~2;
            screen.setColor(0x000000);
            screen.fillRect(0, 304 - bottomHeight, 242, bottomHeight);
            screen.setColor(0x84C300);
            screen.drawLine(0, 304 - bottomHeight, 241, 304 - bottomHeight);
            drawIndicator();
            drawSoftKeys(screen, 40, 37);
        }
    }

    /**
     * Draws nothing on the pause screen; with an icon the text wraps beside a framed icon,
     * otherwise it is centred.
     */
    private static void drawIndicator() {
        if (screenState == 9) {
            return;
        }
        if (indicatorId != -1) {
            textSprite.palette = 0;
            if (indicatorIcon < 255) {
                screen.setColor(0x84C300);
                screen.drawRect(11, 242, 34, 42);
                sprites[27].paintFrame(screen, indicatorIcon, 12, 243, 0, 0, 0);
                textSprite.drawWrappedInWidth(screen, getText(3, indicatorId), 57, 264, 177, 6);
                return;
            }
            textSprite.drawWrapped(screen, getText(3, indicatorId), 121, 264, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws nothing while the counter is 12 or more; otherwise on-screen objects with type bit
     * 0x800000 and all on-screen script objects.
     */
    private static void drawCinematicObjects() {
        if (cinematicTimer >= 12) {
            return;
        }
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].type & 0x800000) != 0 && objects[i].isOnScreen(2)) {
                objects[i].draw(screen);
            }
        }
        for (int i = 0; i < 256; i++) {
            if (scriptObjects[i] != null && scriptObjects[i].isOnScreen(2)) {
                scriptObjects[i].draw(screen);
            }
        }
    }

    /**
     * A repeating cinematic starts with settled bars and loops; a one-shot starts the 25-step bar
     * animation. Cinematic 1 begins at 11, skipping the closing half, and runs one update at once.
     */
    public static void startCinematic(int index, boolean repeat) {
        inCinematic = true;
        if (repeat) {
            cinematicRepeat = true;
            cinematicTimer = 0;
        } else {
            cinematicRepeat = false;
            cinematicTimer = 25;
        }
        barLeftVel = 0;
        barLeft = 0;
        barTop = 0;
        announceId = -1;
        startScript(index);
        dirtyFlags = -1;
        if (index == 1) {
            cinematicTimer = 11;
            updateCinematic();
        }
    }

    /**
     * Puts the hero back in state 4 unless it is in state 13 and is not the escort hero, snaps the
     * camera and marks the ring buffer for a full redraw, since the script camera may have moved
     * anywhere.
     */
    public static void endCinematic() {
        if (!inCinematic) {
            return;
        }
        inCinematic = false;
        cinematicRepeat = false;
        dirtyFlags |= 0xffff0000;
        if (hero != null && (hero == Entity.escortHero || hero.state != 13)) {
            hero.flags &= ~0xc00;
            hero.state = 4;
            hero.subState = 0;
            centerCameraOnHero();
            setKeyLock(5);
        }
        scriptObjects = null;
        Entity.resetAfterCinematic();
        camX = camTargetX;
        camY = camTargetY;
        lastTileX = -1;
        lastTileY = -1;
        shakeTime = 0;
    }

    /**
     * After the first opcode a held 0x4020 skips, jumping to scriptSkipTarget or ending the
     * cinematic when it is negative, and 0x8000 opens the pause menu. Then the scroll eases,
     * objects animate and update, and the script runs.
     */
    private static void updateCinematic() {
        if (cinematicTimer >= 12) {
            return;
        }
        if (cinematicTimer == 0 && indicatorTimer > 0) {
            indicatorTimer--;
            if (indicatorTimer == 0) {
                indicatorId = -1;
                dirtyFlags |= 2;
            }
        }
        if (!cinematicRepeat && scriptPc > scriptStart) {
            if ((prevHeld & 0x4020) != 0) {
                // skip the cinematic
                if (scriptSkipTarget < 0) {
                    endCinematic();
                    return;
                }
                // Skips only jump forward; once past the target further skips do nothing.
                if (scriptPc <= scriptSkipTarget) {
                    scriptPc = scriptSkipTarget;
                    scriptWait = 0;
                }
            } else if ((newlyPressed & 0x8000) != 0) {
                playSound(-1);
                pushScreen();
                screenState = 9;
                setMenu(4, 1);
                stateTick = -1;
                return;
            }
        }
        if (scrollSteps > 0) {
            // Moves 1/scrollSteps of the remaining gap, a straight line in time. Example: from 0
            // to -1200 in 3 steps gives -400, -800, -1200.
            scrollX = ((scrollSteps - 1) * scrollX + scrollTargetX) / scrollSteps;
            scrollY = ((scrollSteps - 1) * scrollY + scrollTargetY) / scrollSteps;
            scrollSteps--;
        }
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].type & 0x800000) != 0 && objects[i].isOnScreen(2)) {
                objects[i].animate();
            }
        }
        for (int i = 0; i < 256; i++) {
            Entity o;
            if ((o = scriptObjects[i]) != null) {
                // Script-driven objects whose animation finished move to their next animation.
                if ((o.flags & 0x8000000) != 0 && o.animLoop >= 0 && o.isAnimationDone()) {
                    o.advanceAnimation();
                    o.frameIndex = 0;
                    o.frameTimer = 0;
                }
                o.updateScreenPos();
                // Flag 0x20000000 freezes an object; the hero and the companion are animated but
                // not updated, and objects of type 0x88022 are always updated.
                if ((o.flags & 0x20000000) == 0) {
                    if (o.isOnScreen(2) && o != hero && o != Entity.companion || o.type == 0x88022) {
                        o.update();
                    }
                    o.animate();
                }
            }
        }
        runScript();
    }

    /**
     * Events 1 to 3 fill the cinematic bottom bar, 100 to 199 reach every object with that tag,
     * and the 200s drive sound, level end, cinematics, shakes, camera lock, modes, meters,
     * particles and removal.
     */
    public static void handleEvent(int id, int value) {
        if (id == 1) {
            indicatorIcon = value;
            dirtyFlags |= 2;
            return;
        }
        if (id == 2) {
            indicatorTimer = value;
            return;
        }
        if (id == 3) {
            indicatorId = value;
            dirtyFlags |= 2;
            return;
        }
        if (id >= 100 && id <= 199) {
            for (int i = 0; i < objectCount; i++) {
                if (objects[i].tag == id) {
                    objects[i].onEvent(value);
                }
            }
        } else if (id == 250) {
            playSound(value);
        } else if (id == 249) {
            // Event 249: 100 deals a 1000 hit to the hero, 0 asks for the end transition after the
            // frame, other values start a type 1 transition with that text at once.
            if (value == 100) {
                hero.hit(1000, 1);
            } else if (value == 0) {
                levelEndState = 1;
            } else {
                levelEndState = 2;
                startTransition(1, value);
            }
        } else if (id == 248) {
            if (levelEndState == 0 && hero != null && hero.health <= 0) {
                levelEndState = 1;
            }
        } else if (id == 251) {
            startCinematic(value, false);
        } else if (id == 255) {
            handleLevelResult(value);
        } else if (id == 253) {
            startShake(value);
        } else if (id == 254) {
            // Event 254 with 1 centres and locks the camera; any other value unlocks it.
            if (value == 1) {
                centerCameraOnHero();
            }
            cameraLocked = value == 1;
        } else if (id == 200) {
            mode = value;
            Entity.remainingTargets = 0;
            if (mode == 4) {
                setMeterMode(3, 4);
            }
        } else if (id == 201) {
            if (mode == 1 || mode == 2 || mode == 3) {
                Entity.companion.state = 4;
            }
            mode = -1;
            hudTimer = -1;
        } else if (id == 203) {
            startTransition(2, value);
        } else if (id == 204) {
            // Event 204 with 255 cancels a pending cinematic; any other value waits for all
            // targets to be removed.
            if (value == 255) {
                pendingTimer = -1;
                pendingCinematic = -1;
                return;
            }
            Entity.remainingTargets = 0;
            pendingCinematic = value;
        } else if (id == 205) {
            // Event 205 shows label 2, starts meter mode 1 and puts the hero in state 13.
            setLabel(2, -1);
            setMeterMode(1, 6);
            hero.state = 13;
            hero.subState = 4;
            hero.timer = 20;
            hero.setAnimation(56);
        } else if (id == 230) {
            particlesActive = value == 1;
        } else if (id == 232) {
            removeObject(Entity.pendingRemoval);
            Entity.pendingRemoval = null;
        }
    }

    /**
     * Pops the index then the old value, restoring changes in reverse so a cell changed twice ends
     * with its first value.
     */
    private static void undoTiles() {
        while (undoTop >= 0) {
            short idx = undoStack[undoTop--];
            tileFlags[currentLevel][idx] = (byte) undoStack[undoTop--];
        }
    }

    /**
     * Updates objects not marked 0x1000 that are always active through 0x40000000 or near the
     * screen, then removes marked objects and closes the gaps keeping order; objects removed
     * during the pass stay in place until the compaction.
     */
    private static void updateObjects() {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x1000) == 0 && ((objects[i].flags & 0x40000000) != 0 || objects[i].isOnScreen(1))) {
                objects[i].update();
            }
        }
        // drop removed objects and compact the list
        int count = 0;
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x1000) != 0) {
                objects[i] = null;
            } else {
                if (count != i) {
                    objects[count] = objects[i];
                    objects[i] = null;
                }
                count++;
            }
        }
        objectCount = count;
    }

    /**
     * Animation runs after drawing, with the same activity test as the update.
     */
    private static void updateObjectsLate() {
        for (int i = 0; i < objectCount; i++) {
            if ((objects[i].flags & 0x40000000) != 0 || objects[i].isOnScreen(1)) {
                objects[i].animate();
            }
        }
    }

    /**
     * On smooth worlds the target depends on the hero's state: state 16 follows the attached
     * object's bounds, normal play places the hero by facing, and other cases centre its bounds;
     * running adds a lead of up to 48 units. On world 1 the target snaps to whole screens instead.
     */
    private static void centerCameraOnHero() {
        Entity focus = hero;
        if (smoothCamera) {
            if (cameraLocked) {
                return;
            }
            boolean running = focus.animId == 17;
            if (focus.state == 16) {
                int[] bounds = focus.attached.getBounds();
                // 14848 and 29952 are 58 and 117 units in 8.8, placing the hero left or right of
                // centre by flag bit 0.
                camTargetX = -(bounds[0] + bounds[2]) / 2 + ((focus.flags & 1) == 0 ? 14848 : 29952);
                camTargetY = -(bounds[1] + bounds[3]) / 2 + 8960;
            } else if (barLeft <= 0 && focus.state != 13 && !running) {
                boolean facingRight = ((focus.flags & 1) == 0) ^ (focus.state == 10);
                if (running) {
                    camTargetX = -focus.x + (facingRight ? 8960 : 35840);
                } else if (focus.state != 15 && focus.animId != 77 && focus.animId != 76 && focus.animId != 80 && focus.animId != 79) {
                    camTargetX = -focus.x + (facingRight ? 14848 : 29952);
                } else {
                    int[] bounds = focus.getBounds();
                    camTargetX = -(bounds[0] + bounds[2]) / 2 + 22528;
                }
                // Vertical placement: 33792 is 132 units, 14848 is 58 and 22528 is 88, chosen by
                // flag bits 0x400 and 0x800 and states 9 and 10.
                camTargetY = -focus.y;
                if ((focus.flags & 0x400) != 0) {
                    camTargetY += 33792;
                } else if ((focus.flags & 0x800) != 0) {
                    camTargetY += 14848;
                } else if (focus.state != 10 && focus.state != 9) {
                    camTargetY = -focus.y + 33792;
                } else {
                    camTargetY += 22528;
                }
            } else {
                int[] bounds = focus.getBounds();
                camTargetX = -(bounds[0] + bounds[2]) / 2 + 22528;
                camTargetY = -(bounds[1] + bounds[3]) / 2 + (clipH / 2 << 8);
            }
            if ((focus.params[18] > 4 || running) && barLeft == 0) {
                // lead the camera in the running direction
                if (running && (focus.flags & 1) != 0) {
                    runLeftCount++;
                } else {
                    runLeftCount = 0;
                }
                if (running && (focus.flags & 1) == 0) {
                    runRightCount++;
                } else {
                    runRightCount = 0;
                }
                // The lead grows over 6 frames to 12288, which is 48 units, ahead of the running
                // direction. Example: runLeftCount 3 gives 6144.
                camTargetX += runLeftCount < 6 ? 12288 * runLeftCount / 6 : 12288;
                camTargetX -= runRightCount < 6 ? 12288 * runRightCount / 6 : 12288;
                return;
            }
        } else {
            int[] bounds = focus.getBounds();
            int centerY = bounds[1] + bounds[3] >> 1;
            camTargetX = -focus.x;
            // 45056 is 176 units, eleven 16-unit tiles; subtracting the remainder rounds toward
            // zero, so the camera moves a screen at a time. Example: x of 200 units gives -51200,
            // remainder -6144, target -45056.
            camTargetX -= camTargetX % 45056;
            camTargetY = -centerY;
            camTargetY -= camTargetY % 45056;
        }
    }

    /**
     *
     * Pack/IO
     *
     */
    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
                packStream = null;
            } catch (Exception e) {
            }
        }
        packName = null;
        packOffsets = null;
        packCache = null;
        packCount = 0;
        Sprite.tempBuffer = null;
        System.gc();
    }

    /**
     * Drops a cached entry once its contents have been taken, so its memory can be freed before
     * the pack closes.
     */
    private static void closePackEntry(int index) {
        if (index >= 0 && index < packCount - 1 && packCache != null) {
            packCache[index] = null;
        }
    }

    /**
     * Returns null for a bad index, an empty entry, or an entry behind the stream position of a
     * streamed pack; a streamed read skips the bytes between the last entry read and this one.
     * Compressed data is decompressed and, unless noCache, stored back in the cache.
     */
    private static byte[] readPackEntry(int index, boolean noCache) {
        byte[] data = null;
        if (index >= 0 && index < packCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packCache == null) {
                // streamed packs can only be read forward
                try {
                    if (index < packRead) {
                        return null;
                    }
                    int skip;
                    if ((skip = packOffsets[index] - packOffsets[packRead]) > 0) {
                        readFully(packStream, new byte[skip]);
                    }
                    data = new byte[size];
                    readFully(packStream, data);
                    packRead = index + 1;
                } catch (Exception e) {
                }
                System.gc();
            } else {
                data = packCache[index];
            }
            if (Sprite.isCompressed(data)) {
                data = Sprite.decompress(data);
                if (noCache) {
                    return data;
                }
                if (packCache != null) {
                    packCache[index] = data;
                    System.gc();
                }
            }
            return data;
        }
        return null;
    }

    /**
     * The first five bytes tell whether the file is compressed; the stream cannot rewind, so it is
     * reopened, and a compressed file is inflated into memory. The header is a little-endian count
     * and that many four-byte offsets, used only as differences, so entry data follows the table
     * directly. With cacheAll each entry is read now and the stream closed; otherwise entries are
     * streamed in order.
     */
    private static void openPack(String name, boolean cacheAll) {
        closePack();
        packName = name;
        try {
            // getResourceAsStream through String's class resolves the absolute resource name
            // inside the application's jar.
            packStream = "a".getClass().getResourceAsStream(name);
            byte[] header = new byte[5];
            readFully(packStream, header);
            packStream.close();
            packStream = "a".getClass().getResourceAsStream(name);
            if (Sprite.isCompressed(header)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = packStream.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
                byte[] unpacked = Sprite.decompress(out.toByteArray());
                packStream.close();
                packStream = new ByteArrayInputStream(unpacked);
            }
            packCount = packStream.read() & 0xff;
            packCount += (packStream.read() & 0xff) << 8;
            packOffsets = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packOffsets[i] = packStream.read() & 0xff;
                packOffsets[i] += (packStream.read() & 0xff) << 8;
                packOffsets[i] += (packStream.read() & 0xff) << 16;
                packOffsets[i] += (packStream.read() & 0xff) << 24;
            }
            if (cacheAll) {
                packCache = new byte[packCount][];
                for (int i = 0; i < packCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packCache[i] = new byte[size];
                        readFully(packStream, packCache[i]);
                    }
                }
                packStream.close();
                packStream = null;
                System.gc();
            } else {
                packRead = 0;
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     *
     * Loading screen
     *
     */
    private static void updateLoadingScreen() {
        if (loadingMode && loadStep == 0) {
            loadStartTime = System.currentTimeMillis();
        }
        if (stateTick <= 0) {
            setScreenClip(0, 0, 240, 304);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 304);
            if (loadingSprite != null) {
                screen.setColor(0);
                screen.fillRect(0, 0, 240, 304);
                loadingSprite.paintFrame(screen, 0, 120, 152, 0, 0, 0);
            } else if (loadingMode) {
                loadNeedsHint = true;
                textSprite.palette = 0;
                textSprite.drawWrapped(screen, getText(1, 40 + targetLevel), 120, 116, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                drawDivider(150, 154);
            }
            screen.setColor(0x422F0B);
            screen.drawRect(75, 284, 90, 6);
            screen.drawRect(77, 286, 86, 2);
            stateTick = 1;
        }
        textSprite.palette = 0;
        textSprite.drawString(screen, getText(1, 20), 120, 279, Graphics.BOTTOM | Graphics.HCENTER);
        int progress = 86 * loadStep / 31;
        screen.setColor(0x8C7432);
        screen.fillRect(77, 286, progress, 2);
        if (loadStep != 0) {
            if (loadStep == 1) {
                stopSound();
                if (loadingMode) {
                    if (introFinished && loadNeedsHint) {
                        loadNeedsHint = false;
                    }
                    continueLevel = targetLevel;
                    saveState(true);
                }
                System.gc();
            } else if (loadStep == 2) {
                System.gc();
                unloadLevel();
            } else if (loadStep >= 3 && loadStep <= 25) {
                // After the first full load, assetsLoaded keeps all assets in memory, so steps 3
                // to 25 do nothing.
                if (!assetsLoaded) {
                    if (loadStep >= 14) {
                        loadLevelStep(loadStep - 14);
                    } else {
                        loadResource(loadStep - 3);
                    }
                }
            } else if (loadStep >= 26 && loadStep <= 29) {
                System.gc();
                // Reloading the current level jumps to 29; the increment below then lands on 30,
                // skipping steps 27 to 29.
                if (loadStep == 26 && currentLevel != -1 && currentLevel == targetLevel) {
                    loadStep = 29;
                } else {
                    prepareLevelStep(targetLevel, loadStep);
                }
            } else {
                // Step 31 returns here without incrementing; level loads then show the title
                // screen and start screen loads open it.
                if (loadStep != 30) {
                    if (loadingMode) {
                        // keep the loading screen up for at least four seconds
                        if (loadStartTime + 4000L > System.currentTimeMillis()) {
                            return;
                        }
                        setKeyLock(5);
                        stateTick = 0;
                        screenState = 7;
                    } else {
                        loadingSprite = null;
                        applyFlags(32);
                    }
                    System.gc();
                    return;
                }
                if (worldId == 2) {
                    initParticles();
                }
                // Level loads build entities from level data; start screen loads build only the
                // backdrop entities.
                if (loadingMode) {
                    applyFlags(2);
                } else {
                    applyFlags(16);
                }
            }
        }
        loadStep++;
    }

    /**
     *
     * Rendering
     *
     */
    private static void initStars() {
        int idx = 0;
        for (int band = 0; band < 8; band++) {
            for (int row = 0; row < 20; row++) {
                int dist;
                if ((dist = row - 10) < 0) {
                    dist = -dist;
                }
                int curve = dist * dist;
                starOffsets[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                starOffsets[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            }
        }
    }

    /**
     * Draws count bands of 20 lines from y 142; spread moves both ends outward by 10 pixels per
     * unit, and lines whose ends cross are skipped.
     */
    private static void drawStars(int count, int spread) {
        int d = 0;
        for (int i = 0; i < count; i++) {
            screen.setColor(starColors[i]);
            for (int row = 0; row < 20; row++) {
                int left = starOffsets[d++] - spread * 10;
                int right = 240 - starOffsets[d++] + spread * 10;
                if (left < right) {
                    screen.drawLine(left, 142 + row, right, 142 + row);
                }
            }
        }
    }

    /**
     * Frames 11 to 14 draw 2 to 8 bands with spread falling from 14 to 2, frames 15 to 18 draw 2
     * to 8 bands with spread equal to the count, and from frame 19 the logo replaces them.
     */
    private static void updateIntroAnimation() {
        screen.setColor(0);
        screen.fillRect(0, 0, 240, 304);
        if (waitTicks >= 11 && waitTicks <= 14) {
            int count = (waitTicks - 10) * 2;
            drawStars(count, 2 * (9 - count));
        }
        if (waitTicks >= 15 && waitTicks <= 18) {
            int count = (waitTicks - 14) * 2;
            drawStars(count, count);
        }
        if (waitTicks >= 19 && introSprite != null) {
            introSprite.paintFrame(screen, 0, 120, 152, 0, 0, 0);
            for (byte i = 0; i < 10; i++) {
                Thread.yield();
            }
        }
    }

    /**
     * Little-endian int from four bytes.
     */
    public static int readInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    /**
     * Little-endian short; the cast keeps the sign, so bytes FF FF read as -1.
     */
    public static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Menu system and Game flow
     *
     */
    private static void setMenu(int id, int sel) {
        menuId = id;
        menuSel = sel;
        menuItems = menuTable[id];
        menuRows = 0;
        if (id == 2) {
            // only reached levels are selectable
            for (int i = 1; i <= menuItems.length - 3; i++) {
                if (i <= maxLevel + 1) {
                    menuItems[i] &= ~0x20000;
                } else {
                    menuItems[i] |= 0x20000;
                }
            }
        }
        for (int i = 1; i <= menuItems.length - 3; i++) {
            if ((menuItems[i] & 0x20000) == 0) {
                menuRows++;
            }
        }
        if (menuRows > 0) {
            while ((menuItems[menuSel] & 0x20000) != 0) {
                menuSel++;
                if (menuSel > menuItems.length - 3) {
                    menuSel = 1;
                }
            }
        }
        menuSlideTicks = 0;
        menuSlideDir = 0;
        menuAnim = 0;
        menuPending = -1;
        menuLeftX = 48;
        menuRightX = 192;
    }

    /**
     * Remembers the current item for the selector animation and pushes the screen, so popScreen
     * returns to the same selection.
     */
    private static void openSubMenu(int id) {
        menuPrevItem = menuItems[menuSel] & 0xffff;
        pushScreen();
        setMenu(id, 1);
        menuAnim = -7;
    }

    /**
     * Works on the low 16 bits. Some actions recurse with another item, such as 1 turning into the
     * level action for continueLevel; 9 to 19 load levels 0 to 10 over the pushed menu, and 37
     * runs the selected row.
     */
    private static void handleMenuAction(int item) {
        int action;
        switch (action = item & 0xffff) {
            case 1:
                // Example: continueLevel 4 gives action 13, which loads level 4.
                handleMenuAction(9 + continueLevel);
                return;
            case 2:
                // With only level 0 reached, the level list is skipped and level 0 starts.
                if (maxLevel == 0) {
                    handleMenuAction(9);
                    return;
                }
                openSubMenu(2);
                return;
            case 3:
                stopSound();
                screenState = 13;
                if (showHint) {
                    showHint = false;
                    saveSettings();
                    hintImage = null;
                    System.gc();
                }
                Promo.start(getText(1, 20));
                return;
            case 4:
                openSubMenu(3);
                return;
            case 5:
                pushScreen();
                screenState = 12;
                return;
            case 6:
                enterDialog(25, 5);
                return;
            case 7:
                enterDialog(30, 10);
                return;
            case 8:
                openSubMenu(5);
                return;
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
            case 19:
                pushScreen();
                targetLevel = action - 9;
                loadedLevel = -1;
                screenState = 6;
                loadStep = 0;
                stateTick = 0;
                loadingMode = true;
                break;
            case 20:
                // Turning sound on in the main menu restarts sound 0.
                soundEnabled = !soundEnabled;
                if (!soundEnabled) {
                    stopSound();
                } else if (screenState == 5) {
                    playSound(0);
                }
                stateTick = 0;
                return;
            case 22:
                vibrationOn = !vibrationOn;
                // Vibration is saved with progress at once.
                saveState(true);
                stateTick = 0;
                if (!vibrationOn) {
                    clearLabel();
                    return;
                }
                break;
            case 24:
                setKeyLock(2);
                popScreen();
                dirtyFlags = -1;
                return;
            case 25:
                popScreen();
                // 11 is 1 + 2 + 8: forget the checkpoint, rebuild entities and start play.
                applyFlags(11);
                return;
            case 26:
                openSubMenu(7);
                return;
            case 28:
                screenState = 0;
                return;
            case 36:
                // In the pause menu this resumes play; elsewhere it acts like 29 and 32, closing
                // the submenu with the selector animation.
                if (screenState == 9) {
                    handleMenuAction(24);
                    return;
                }
                // fall through
            case 29:
            case 32:
                menuPrevItem = menuItems[menuSel] & 0xffff;
                popScreen();
                stateTick = -1;
                menuAnim = -7;
                return;
            case 34:
            case 35:
                // 34 turns sound on and 35 off, then both start the game.
                soundEnabled = action == 34;
                // fall through
            case 31:
                startGame();
                return;
            case 37:
                if (menuRows > 0) {
                    handleMenuAction(menuItems[menuSel]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides or shows item 1 of the top menu row in use, by whether a continue level exists.
     */
    private static void updateContinueItem() {
        if (continueLevel < 0) {
            if (Promo.enabled) {
                menuTable[0][1] |= 0x20000;
                return;
            }
            menuTable[1][1] |= 0x20000;
            return;
        }
        if (Promo.enabled) {
            menuTable[0][1] &= ~0x20000;
            return;
        }
        menuTable[1][1] &= ~0x20000;
    }

    /**
     * On and off settings show text id or id + 1; item 2 shows text 2 while only level 0 is
     * reached and text 0 otherwise.
     */
    private static String getMenuText(int item) {
        if (item == 20) {
            return getText(0, soundEnabled ? item : item + 1);
        }
        if (item == 22) {
            return getText(0, vibrationOn ? item : item + 1);
        }
        if (item == 2) {
            return getText(0, maxLevel == 0 ? 2 : 0);
        }
        return getText(0, item);
    }

    /**
     * Rows are 18 pixels apart and centred on y; a title adds 10 and is drawn 20 pixels above with
     * a gradient line. Example: three rows without title at y 152 give top 125 - 15 = 110 and rows
     * at 128, 146 and 164.
     */
    private static void drawMenuList(Graphics g, int x, int y) {
        setClip(g, 0, 0, 240, 304);
        int top = y - menuRows * 18 / 2;
        if ((menuItems[0] & 0xffff) != 40) {
            top += 10;
            textSprite.palette = 0;
            textSprite.drawString(g, getMenuText(menuItems[0] & 0xffff), x, top - 20, Graphics.TOP | Graphics.HCENTER);
            drawGradientLine(g, 120, top - 4, 60);
        }
        top -= 15;
        textSprite.palette = 0;
        int row = 1;
        for (int i = 1; i <= menuItems.length - 3; i++) {
            int item;
            if (((item = menuItems[i]) & 0x20000) == 0) {
                textSprite.drawString(g, getMenuText(item & 0xffff), x, top + row * 18, Graphics.TOP | Graphics.HCENTER);
                row++;
            }
        }
    }

    /**
     * Uses the layout of drawMenuList and subtracts hidden rows before the selection to find its
     * line; the palette switches for four of every eight frames.
     */
    private static void drawMenuCursor(Graphics g, int x, int y) {
        if (menuRows <= 0) {
            return;
        }
        int top = y - menuRows * 18 / 2 - 15;
        if ((menuItems[0] & 0xffff) != 40) {
            top += 10;
        }
        int row = menuSel;
        for (int i = 1; i < menuSel; i++) {
            if ((menuItems[i] & 0x20000) != 0) {
                row--;
            }
        }
        textSprite.palette = menuBlink % 8 < 4 ? 1 : 0;
        textSprite.drawString(g, getMenuText(menuItems[menuSel] & 0xffff), x, top + row * 18, Graphics.TOP | Graphics.HCENTER);
        menuBlink++;
    }

    /**
     * Sixteen lines, each brighter and shorter than the last, so the line fades from a bright
     * middle to dark ends.
     */
    private static void drawGradientLine(Graphics g, int x, int y, int halfWidth) {
        for (int i = 0; i < 16; i++) {
            int shade = 15 + (i << 4);
            g.setColor(shade, shade, shade);
            int w = halfWidth - (i * halfWidth >> 4);
            g.drawLine(x - w, y, x + w - 1, y);
        }
    }

    /**
     * Rebuilds the stack with the top menu below the loading screen, so when the start screen
     * finishes and pops, the menu appears; the load runs with loadingMode false and ends on the
     * start screen.
     */
    private static void startGame() {
        setKeyLock(10);
        clearStack();
        screenState = 5;
        updateContinueItem();
        setMenu(Promo.enabled ? 0 : 1, 1);
        pushScreen();
        screenState = 6;
        loadStep = 0;
        stateTick = 0;
        loadingMode = false;
    }

    /**
     * Also tracks the unlock sequence on menu 0. The menu shows one row inside the selector, and
     * slides, the selector's close and open animation driven by negative menuAnim, and the blink
     * countdown before an action all run here.
     */
    private static void updateMainMenu() {
        if (menuId == 0 && newlyPressed != 0) {
            if ((newlyPressed & cheatKeys[cheatIndex]) != 0) {
                cheatIndex++;
                if (cheatIndex == cheatKeys.length) {
                    cheatIndex = 0;
                    cheatUnlocked = true;
                    maxLevel = 10;
                    startTransition(4, 23);
                }
            } else {
                cheatIndex = 0;
            }
        }
        if (loadingSprite != null) {
            if (stateTick == 0) {
                screen.setColor(0);
                screen.fillRect(0, 0, 240, 304);
                loadingSprite.paintFrame(screen, 0, 120, 152, 0, 0, 0);
                stateTick++;
            }
        } else {
            updateStartScreen();
        }
        if (stateTick == 1) {
            setScreenClip(0, 0, 240, 304);
            drawSoftKeys(screen, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
            if (menuRows > 1 || menuAnim != 0) {
                textSprite.palette = menuSlideDir > 0 ? 1 : 0;
                // "b" and "a" are drawn as font glyphs on either side of the selector; the side
                // matching the slide direction uses palette 1.
                textSprite.drawString(screen, "b", menuLeftX, 263, Graphics.RIGHT | Graphics.VCENTER);
                textSprite.palette = menuSlideDir < 0 ? 1 : 0;
                textSprite.drawString(screen, "a", menuRightX, 263, Graphics.LEFT | Graphics.VCENTER);
            }
            stateTick++;
        }
        // An open transition covers the menu and takes over the frame.
        if (transitionParam >= 0) {
            drawTransition();
            return;
        }
        if (menuSlideTicks == 0) {
            textSprite.palette = (menuAnim & 1) == 1 && menuAnim > 0 ? 1 : 0;
            setScreenClip(0, 0, 240, 304);
            if (menuSel == 3 && menuId == 0) {
                drawHintBox(screen);
                textSprite.palette = 2;
            }
            setScreenClip(menuLeftX + 2, 254, menuRightX - menuLeftX - 4, 18);
            if (menuAnim < -3) {
                textSprite.drawString(screen, getMenuText(menuPrevItem), 120, 263, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                textSprite.drawString(screen, getMenuText(menuItems[menuSel] & 0xffff), 120, 263, Graphics.HCENTER | Graphics.VCENTER);
            }
            // A soft key action differs from the selected row and runs at once; choosing the row
            // itself waits until menuAnim reaches 1. With nothing pending, -1 becomes action
            // 0xffff, which handleMenuAction ignores.
            if (menuAnim == 1 || menuPending != menuItems[menuSel]) {
                handleMenuAction(menuPending);
                menuPending = -1;
            }
            if (menuAnim > 0) {
                menuAnim--;
                return;
            }
            if (menuAnim >= 0) {
                updateMenuInput();
                return;
            }
            // open and close animation of the selector
            stateTick = 0;
            // From -7 to -4 the selector closes toward the centre showing the old item, and from
            // -3 to -1 it opens with the new one. Example: -4 gives edges 118 and 122.
            if (menuAnim < -3) {
                menuLeftX = 48 + 140 * (7 + menuAnim) / 6;
                menuRightX = 192 - 140 * (7 + menuAnim) / 6;
            } else {
                menuLeftX = 48 + 140 * -menuAnim / 6;
                menuRightX = 192 - 140 * -menuAnim / 6;
            }
            menuAnim++;
            if (menuAnim == 0) {
                menuLeftX = 48;
                menuRightX = 192;
            }
        } else {
            screen.setColor(0);
            setScreenClip(50, 254, 140, 18);
            screen.fillRect(50, 254, 140, 18);
            if (menuItems[menuSel] == 3) {
                textSprite.palette = 2;
            } else {
                textSprite.palette = 0;
            }
            // Example: direction -1 with 6 ticks puts the new item at 260, off the right edge, and
            // the old one at 120; each tick moves both about 23 pixels left.
            int curX = 120 - menuSlideDir * 140 * menuSlideTicks / 6;
            textSprite.drawString(screen, getMenuText(menuItems[menuSel] & 0xffff), curX, 263, Graphics.HCENTER | Graphics.VCENTER);
            if (menuPrevItem == 3) {
                textSprite.palette = 2;
            } else {
                textSprite.palette = 0;
            }
            int prevX = curX + 140 * menuSlideDir;
            textSprite.drawString(screen, getMenuText(menuPrevItem), prevX, 263, Graphics.HCENTER | Graphics.VCENTER);
            menuSlideTicks--;
            if (menuSlideTicks == 0) {
                stateTick = 0;
                menuSlideDir = 0;
            }
        }
    }

    /**
     * 0x1414 and 0x2940 move the selection back or forward over hidden rows, wrapping; 0x10000 and
     * 0x8000 queue the two soft key actions unless they are 40, and 0x4020 queues the selected
     * row. A one-row menu runs soft key actions at once.
     */
    private static void updateMenuInput() {
        if (menuRows > 1) {
            if ((newlyPressed & 0x1414) != 0) {
                playSound(-1);
                menuPrevItem = menuItems[menuSel] & 0xffff;
                do {
                    menuSel--;
                    if (menuSel <= 0) {
                        menuSel = menuItems.length - 3;
                    }
                } while ((menuItems[menuSel] & 0x20000) != 0);
                menuBlink = 0;
                stateTick = 0;
                menuSlideTicks = 6;
                menuSlideDir = 1;
            } else if ((newlyPressed & 0x2940) != 0) {
                playSound(-1);
                menuPrevItem = menuItems[menuSel] & 0xffff;
                do {
                    menuSel++;
                    if (menuSel > menuItems.length - 3) {
                        menuSel = 1;
                    }
                } while ((menuItems[menuSel] & 0x20000) != 0);
                menuBlink = 0;
                stateTick = 0;
                menuSlideTicks = 6;
                menuSlideDir = -1;
            }
        }
        if ((newlyPressed & 0x10000) != 0) {
            if (menuItems[menuItems.length - 2] != 40) {
                playSound(-1);
                menuPending = menuItems[menuItems.length - 2];
                menuAnim = 3;
                if (menuRows == 1) {
                    handleMenuAction(menuPending);
                }
            }
        } else if ((newlyPressed & 0x8000) != 0) {
            if (menuItems[menuItems.length - 1] != 40) {
                playSound(-1);
                menuPending = menuItems[menuItems.length - 1];
                menuAnim = 3;
                if (menuRows == 1) {
                    handleMenuAction(menuPending);
                }
            }
        } else if ((newlyPressed & 0x4020) != 0 && menuRows > 1) {
            playSound(-1);
            menuPending = menuItems[menuSel];
            menuAnim = 3;
        }
    }

    /**
     * Re-entry returns at once. After a resume the screen is fully redrawn, and gameplay that is
     * neither ending nor in a transition becomes the pause menu; if resumed is set again while
     * rendering, the frame is painted white.
     */
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        if (resumed) {
            stateTick = 0;
            dirtyFlags = -1;
            switch (screenState) {
                case 8:
                    if (levelEndState == 0 && transitionParam < 0) {
                        pushScreen();
                        screenState = 9;
                        setMenu(4, 1);
                        stateTick = -1;
                    }
                    break;
                case 9:
                    stateTick = -1;
                    break;
                default:
                    break;
            }
            resumed = false;
        }
        render(g);
        if (resumed) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 240, 304);
        }
        painting = false;
    }

    /**
     * Raises the same redraw request as showNotify and stops sound.
     */
    public final void onPause() {
        resumed = true;
        stopSound();
    }

    /**
     * Draws the level title once, then blinks a prompt every 16 frames, cleared at 0 and shown at
     * 8. Any newly pressed key except 0x100000 starts the level through applyFlags(8).
     */
    private static void updateLevelTitle() {
        if (stateTick == 0) {
            setScreenClip(0, 0, 240, 304);
            screen.setColor(0);
            screen.fillRect(0, 0, 240, 304);
            textSprite.palette = 0;
            textSprite.drawString(screen, getText(1, 7 + targetLevel), 120, 134, Graphics.TOP | Graphics.HCENTER);
            if (currentLevel != 2 && currentLevel != 4) {
                textSprite.drawString(screen, getText(0, 9 + targetLevel), 120, 152, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (stateTick % 16 == 0) {
            screen.setColor(0);
            screen.fillRect(0, 286, 240, 18);
        } else if (stateTick % 16 == 8) {
            textSprite.palette = 1;
            textSprite.drawWrapped(screen, getText(1, 22), 120, 302, Graphics.BOTTOM | Graphics.HCENTER);
        }
        stateTick++;
        if (newlyPressed != 0 && (newlyPressed & 0x100000) == 0) {
            applyFlags(8);
        }
    }

    /**
     * Save / load
     *
     */
    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int n = 0;
        int r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
    }

    /**
     * Keeps one 3-byte record: maxLevel, continueLevel and the vibration flag; saving overwrites
     * the first record or adds it, and loading with no record starts at level 0 with no continue
     * and vibration on. Bytes read back signed, so a continueLevel of -2 survives.
     */
    private static void saveState(boolean save) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("KK", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[3];
                data[0] = (byte) maxLevel;
                data[1] = (byte) continueLevel;
                data[2] = vibrationOn ? (byte) 1 : (byte) 0;
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } else {
                if (re.hasNextElement()) {
                    byte[] data = rs.getRecord(re.nextRecordId());
                    maxLevel = data[0];
                    continueLevel = data[1];
                    vibrationOn = data[2] != 0;
                } else {
                    maxLevel = 0;
                    continueLevel = -1;
                    vibrationOn = true;
                }
            }
            re.destroy();
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Save levelstate
     *
     */
    private static void resetSaved() {
        spawnX = -1;
        spawnY = -1;
        spawnLeft = false;
        spawnEvent = 0;
        savedMode = -1;
        savedObjectsStore = null;
        trackedCount = 0;
        savedCount = 0;
        savedTrackedCount = 0;
        checkpointSaved = false;
    }

    /**
     * Only for the level the checkpoint belongs to: puts back the removed uids, restores each
     * object whose uid matches element 0 of a saved state, and restores mode.
     */
    private static void restoreTracked() {
        if (loadedLevel != targetLevel) {
            return;
        }
        for (int i = 0; i < savedTrackedCount; i++) {
            trackedIds[i] = savedTrackedIds[i];
        }
        trackedCount = savedTrackedCount;
        for (int i = 0; i < objectCount; i++) {
            for (int j = 0; j < savedCount; j++) {
                if (savedObjectsStore[j][0] == objects[i].uid) {
                    objects[i].restoreState(savedObjectsStore[j]);
                }
            }
        }
        mode = savedMode;
    }

    /**
     * The thread's whole life: load the first pack, play the intro, which loads the rest, then
     * loop until the game ends.
     */
    public final void run() {
        Thread.yield();
        loadAssets1();
        runIntro();
        gameLoop();
    }

    /**
     * Saves the state of objects of type 37 or 65537 or with type bit 0x200000, plus the removed
     * uids and mode; loadedLevel records which level this checkpoint belongs to.
     */
    private static void saveCheckpoint() {
        checkpointSaved = true;
        loadedLevel = targetLevel;
        savedCount = 0;
        savedObjectsStore = new int[200][];
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].type == 37 || objects[i].type == 65537 || (objects[i].type & 0x200000) != 0) {
                savedObjectsStore[savedCount] = objects[i].saveState();
                savedCount++;
            }
        }
        for (int i = 0; i < trackedCount; i++) {
            savedTrackedIds[i] = trackedIds[i];
        }
        savedTrackedCount = trackedCount;
        savedMode = mode;
    }

    public static int[][] savedObjectsStore;

    /**
     * Clip wrappers for a given Graphics, the ring buffer and the current screen.
     */
    private static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    private static void setBufferClip(int x, int y, int w, int h) {
        tileGraphics.setClip(x, y, w, h);
    }

    private static void setScreenClip(int x, int y, int w, int h) {
        screen.setClip(x, y, w, h);
    }

    /**
     * Locks keys for 5 frames after the canvas returns so keys pressed around the switch are
     * ignored, and asks paint for a full redraw.
     */
    public final void showNotify() {
        setKeyLock(5);
        hidden = false;
        resumed = true;
    }

    /**
     *
     * Starting screen
     *
     */
    private static void drawDivider(int y1, int y2) {
        screen.setColor(0x28221D);
        screen.fillRect(0, y1 - 1, 240, 3);
        screen.fillRect(0, y2 - 1, 240, 3);
        screen.setColor(0x3B3028);
        screen.drawLine(0, y1, 240, y1);
        screen.drawLine(0, y2, 240, y2);
    }

    /**
     * Starts the looping cinematic 0 as the backdrop. A first opening runs phase 2, closing the
     * panel, before phase 1 opens it; later openings go straight to phase 1.
     */
    private static void openStartScreen(boolean fast) {
        screenState = 4;
        transitionTick = 0;
        if (fast) {
            transitionPhase = 1;
            stateTick = 0;
        } else {
            transitionPhase = 2;
            stateTick = 1;
        }
        startCinematic(0, true);
    }

    /**
     * Phase 2 closes the panel from 46 and 258 by 8 pixels a frame for 13 frames to 150 and 154;
     * phase 1 then opens it over ticks 11 to 19 to 78 and 226 with the live world inside, and
     * after tick 19 pops back to the menu in phase 3.
     */
    private static void updateStartScreen() {
        Sprite logo = sprites[28];
        boolean hasLogo = logo != null;
        if (stateTick <= 0) {
            screen.setColor(0x000000);
            screen.fillRect(0, 0, 240, 304);
            if (loadingSprite != null) {
                loadingSprite.paintFrame(screen, 0, 120, 152, 0, 0, 0);
            }
        }
        switch (transitionPhase) {
            case 0:
                stateTick = 1;
                drawDivider(150, 154);
                if (hasLogo) {
                    logo.paintFrame(screen, 0, 120, 154, 0, 0, 0);
                    logo.paintFrame(screen, 1, 120, 230, 0, 0, 0);
                }
                break;
            case 1:
            case 3:
                if (transitionTick == 0) {
                    panelTop = 150;
                    panelBottom = 154;
                } else if (transitionTick >= 11 && transitionTick <= 19) {
                    panelTop -= 8;
                    panelBottom += 8;
                }
                updateCinematic();
                drawWorld();
                if (stateTick <= 0) {
                    setScreenClip(0, 0, 240, 304);
                    drawDivider(panelTop, panelBottom);
                    if (hasLogo) {
                        logo.paintFrame(screen, 1, 120, panelBottom + 78, 0, 0, 0);
                    }
                    stateTick = 1;
                }
                if (hasLogo) {
                    logo.paintFrame(screen, 0, 120, panelTop + 2, 0, 0, 0);
                }
                break;
            case 2:
                stateTick = 1;
                if (transitionTick == 0) {
                    panelTop = 46;
                    panelBottom = 258;
                } else if (transitionTick >= 1 && transitionTick <= 13) {
                    panelTop += 8;
                    panelBottom -= 8;
                }
                setScreenClip(0, 0, 240, 304);
                screen.setColor(0x000000);
                screen.fillRect(0, 0, 240, panelTop - 1);
                screen.fillRect(0, panelBottom + 1, 240, 304 - panelBottom - 1);
                drawDivider(panelTop, panelBottom);
                if (hasLogo) {
                    logo.paintFrame(screen, 0, 120, panelTop + 2, 0, 0, 0);
                    logo.paintFrame(screen, 1, 120, panelBottom + 78, 0, 0, 0);
                }
                if (transitionTick >= 13) {
                    openStartScreen(true);
                } else {
                    transitionTick++;
                }
                break;
        }
        if (transitionPhase == 1) {
            stateTick = 0;
            transitionTick++;
            if (transitionTick > 19) {
                transitionPhase = 3;
                popScreen();
            }
        }
    }

    /**
     * Restores screen, menu and selection from the top of the stack; setMenu re-applies hidden
     * rows.
     */
    private static void popScreen() {
        screenState = stackScreen[stackDepth];
        setMenu(stackMenu[stackDepth], stackSel[stackDepth]);
        stackDepth--;
        stateTick = 0;
    }

    /**
     * The new screen starts with row 1 selected and a redraw.
     */
    private static void pushScreen() {
        stackDepth++;
        stackScreen[stackDepth] = screenState;
        stackMenu[stackDepth] = menuId;
        stackSel[stackDepth] = menuSel;
        menuSel = 1;
        stateTick = 0;
    }

    /**
     * -1 means empty.
     */
    private static void clearStack() {
        stackDepth = -1;
        stateTick = 0;
    }

    public final void refreshDisplay() {
        Display.getDisplay(GloftKIKO.instance).setCurrent(this);
    }

    /**
     * An index gives a little-endian count and that many end offsets; without one, each zero byte
     * ends a string and the offset one past it is stored, matching getText. Example: bytes A, B,
     * 0, C, 0 give offsets 3 and 5, so id 0 is "AB" and id 1 is "C".
     */
    private static void setTextTable(int idx, byte[] raw, byte[] index) {
        textBytes[idx] = raw;
        if (index != null) {
            int count = (index[0] & 0xff) | ((index[1] & 0xff) << 8);
            textOffsets[idx] = new short[count];
            int ptr = 2;
            for (int i = 0; i < count; i++) {
                textOffsets[idx][i] = (short) ((index[ptr++] & 0xff) + ((index[ptr++] & 0xff) << 8));
            }
        } else {
            // no index: strings are zero terminated
            int count = 0;
            for (int i = 0; i < textBytes[idx].length; i++) {
                if (textBytes[idx][i] == 0) {
                    count++;
                }
            }
            textOffsets[idx] = new short[count];
            int pos = 0;
            for (int i = 0; i < textBytes[idx].length; i++) {
                if (textBytes[idx][i] == 0) {
                    textOffsets[idx][pos++] = (short) (i + 1);
                }
            }
        }
    }
}
