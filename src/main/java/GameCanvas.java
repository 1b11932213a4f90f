/*
 * Runs a mobile game's whole front end on one canvas. A thread loop calls updateState, repaint and
 * serviceRepaints every 80 ms, and both updateState and paint switch on the shared static screen
 * number. Key events are folded into bit masks that updateState consumes, and menu screens draw
 * once into backBuffer whenever setHintsForState raises redraw, then copy it to the display each
 * frame. Levels load in small steps through advanceLoading, one step per frame, with loadProgress
 * serving as both the step selector and the progress-bar percentage. Packed images are rebuilt
 * into in-memory PNG files before Image.createImage decodes them, and scores and unlock progress
 * persist in record stores.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The single instance is both the Displayable shown by startGame and the Runnable of the game
 * thread. Nearly all state is static, so helpers such as exitLevel, setPopup, playSound and
 * consumeKey need no instance reference.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Ten score rows per level. A level's rows start at (levels in earlier stages + subIndex) * 10
     * in scores and scoreNames. With stages of 3 and 4 levels, stage 1 level 2 starts at (3 + 2) *
     * 10 = 50.
     */
    private static final byte SCORE_ARRAY_SIZE = 10;

    /**
     * Fixed 240x320 layout. Every coordinate below assumes it and does not use the canvas size.
     */
    private static final int APP_WIDTH = 240;
    private static final int APP_HEIGHT = 320;
    /**
     * Height of the scrolling play area. The 22 rows below it (298 to 319) hold the HUD image,
     * drawn while activeFlags[7] is set.
     */
    private static final int GAME_HEIGHT = 298;

    /**
     * Text ids of the main-menu entries, indexed by selection. On screen 35 the chosen index also
     * becomes the new screen number, so index 3 opens screen 3 and index 7 opens screen 7. The
     * menu navigation steps over indices 5 and 6.
     */
    short[] menuIds = {
        11, 12, 13, 14, 15, 121, 122, 16, 17
    };

    /**
     * State number that both updateState and paint switch on. Set it together with
     * setHintsForState so the hints and the redraw flag follow.
     */
    static byte screen;
    /**
     * Multipurpose: frames left on the timed splash screens, first visible line on scrolling text
     * screens, and briefly a text index on screen 35.
     */
    static int counter;
    static Image splashImage;
    static int[] scores;
    static byte[][] scoreNames;
    public static Display display;
    /**
     * Cursor of whichever list is active: main-menu entry, pause-menu entry (0-4), or initial
     * being edited (0-2).
     */
    static int selection;
    /**
     * Selected stage, and selected level within it. Together they index stageGroups, levelCodes,
     * levelFlags and levelFiles.
     */
    static byte stage;
    static byte subIndex;
    /**
     * Score-table state. -2 means browsing tables, -1 means the last result did not place, and 0-9
     * is the row just filled.
     */
    static byte rank;
    /**
     * Initials edited on screen 19. Each byte stays within 'A'..'Z' and is copied into scoreNames
     * when confirmed.
     */
    static byte[] initials = {
            (byte) 'A', (byte) 'A', (byte) 'A'
    };
    static int levelCount;
    /**
     * True while the same level is reloaded after a restart. It reaches advanceLoading and
     * GameState.startLevel as the restarted argument.
     */
    static boolean pendingReset;
    static boolean levelAccomplished;
    /**
     * Global frame count used for blinking: tests such as (frameTick & 4) toggle every four
     * frames. It goes back to 0 after passing 10000.
     */
    static int frameTick = 0;
    /**
     * While set, the main or pause menu shows the quit confirmation, and SELECT and code -6 act on
     * the prompt instead of the list.
     */
    static boolean exitPromptOpen;
    /**
     * Makes the pause menu reload its objective lines and reset its cursor on its first update
     * after opening.
     */
    static boolean firstEnter = true;
    static Image hudImage;
    static Graphics hudGraphics;
    /**
     * Baseline for single-line captions on splash-based screens: 298 - 44 = 254.
     */
    public static int textY = GAME_HEIGHT - 44;

    /**
     * Number of briefing lines shown per page on screens 15 and 16.
     */
    public static int pageSize = 13;
    String[] credits = {
            "\u00A9 Acme Mobile 2004",
            "All Rights Reserved. Acme Mobile ",
            "and the Acme Mobile logo are",
            "trademarks of Acme Mobile in the",
            "US and/or other countries.",
            "Under license by Sample",
            "Interactive. Rainbow Six",
            "is a trademark of Blue Harbor",
            "Studios Inc. in the",
            "US and/or other countries.",
            "Blue Harbor Studios Inc. is",
            "a Sample Interactive company."
    };
    /**
     * Full-screen off-screen image used by menu screens. It is rebuilt only while redraw is true
     * and is copied to the display every frame.
     */
    static Image backBuffer = null;
    static Graphics backGraphics;
    /**
     * Raised by setHintsForState and cleared by paint once a screen's back buffer has been
     * rebuilt.
     */
    static boolean redraw = true;
    /**
     * Top-left corner of the view in map pixels, copied from activeFlags[0] and [1] at the start
     * of drawGame. Every world-space draw subtracts these values.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Per-frame snapshot of the GameState flags. Entries 0 and 1 carry the camera, and the other
     * entries switch parts of drawOverlays on.
     */
    static int[] activeFlags;
    static short[] buffer = new short[40];
    /**
     * Text colours, selected by drawText's color argument, which must be 0 to 4.
     */
    private static int[] colors = {
            16777215,
            64767,
            11908533,
            16777215,
            65280
    };
    /**
     * Reads smallFont, which static initialization has already set before any instance field
     * initializer runs.
     */
    private int fontHeight = smallFont.getHeight();
    /**
     * Frames counted since the last one-second mark in updateFps. drawOverlays also uses its low
     * bits to stagger per-NPC streaks and to pulse radar markers.
     */
    static int frameCounter = 0;
    long lastFpsTime = System.currentTimeMillis();
    int fps = 0;
    long lastMemoryCheck = 0;
    long memoryUsage = 0;
    long totalMemoryKb = Runtime.getRuntime().totalMemory() / 1024;
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Alternates between 2 and 5 on each overlay pass, which moves the drawn fire streaks between
     * about 40 and 100 pixels from the shooter.
     */
    byte blinkPhase;
    static String[] menuLines = null;
    /**
     * Key sequences matched by checkCheatCodes. Element 0 of each row is the index of the next
     * step to match and starts at 1. The remaining elements are key bits from mapKeyCode.
     */
    int[][] cheatSequences = {
            {
                    1,
                    256, 1024, 128, 1024,
                    1024, 128, 128
            }, {
            1, 2048, 2048, 1024,
            4096, 128, 64, 4096
    }, {
            1, 64, 64, 256,
            2048, 2048, 1024, 1024
    }, {
            1, 1, 1, 2,
            2, 4, 8, 4
    }, {
            1,
            1, 1, 2, 2, 1, 1, 1
    }
    };
    /**
     * Maps popup type numbers to entries of texts; drawOverlays reads texts[textIds[id]].
     */
    short[] textIds = {
            62,
            63, 64, 65, 66,
            67,
            69, 70, 71,
            73, 74, 75,
            77, 78, 79,
            80,
            82, 81, 83, 84,
            85, 87, 88,
            89,
            100,
            105,
            106,
            116,
            117
    };
    /**
     * Frames left for each popup slot. Slots 0-3 are stacked text lines, and slot 4 is the item
     * panel tied to activeFlags[4].
     */
    static byte[] popupTimers = new byte[5];
    static short[] popupIds = new short[5];
    /**
     * Colours of popup slots 0-3. Slot 4 draws its text through drawText instead.
     */
    static int[] popupColors = {
            0x00ff00,
            0xffffff,
            0x00ff00,
            0xffff00
    };
    /**
     * True while any of popup slots 0-3 still counts down. It is recomputed on every overlay pass.
     */
    static boolean popupActive = false;
    /**
     * Persisted progress: the level reached within the furthest stage, the furthest stage, and
     * whether the sequence in checkCheatCodes unlocked everything.
     */
    static byte unlockedSub;
    static byte unlockedStage;
    static boolean allUnlocked;
    /**
     * Highest stage the stage selector allows. It is unlockedStage in normal play and
     * stageGroups.length in practice mode.
     */
    static byte maxStageIndex;
    /**
     * The 4-byte record written by saveFlags and read by loadFlags: unlockedSub, unlockedStage,
     * allUnlocked, soundOn.
     */
    static byte[] flagBytes = new byte[4];
    /**
     * Tile columns and rows already present in tileBuffer. drawMap compares them with the camera's
     * tile range so it draws only newly exposed strips.
     */
    int visibleLeft;
    int visibleRight;
    int visibleTop;
    int visibleBottom;
    /**
     * Forces drawMap to repaint the whole tile buffer. It is set after a level load, when the
     * buffer's content is stale.
     */
    static boolean needFullRedraw;
    /**
     * Wrap-around tile cache of viewBufWidth x viewBufHeight pixels. Map tile (tx, ty) lives at
     * (tx * tileSize mod width, ty * tileSize mod height).
     */
    static Image tileBuffer = null;
    static Graphics tileBufferGraphics;
    /**
     * Set by hideNotify. While it is true, run only yields and paint returns at once.
     */
    boolean paused = false;
    /**
     * Cleared by the quit confirmation. The thread loop then ends and calls shutdown.
     */
    private boolean running = true;
    private static long lastFrameTime;
    /**
     * Target frame time in milliseconds, about 12.5 updates per second.
     */
    private static final long frameDuration = 80;
    private static long frameStartTime = 0;
    /**
     * Key bits waiting to be consumed by the current update.
     */
    static int pendingKeys = 0;
    /**
     * Bits pressed or repeated since the last updateKeys, written on the event thread.
     */
    static int keysDown = 0;
    /**
     * Bits released since the last updateKeys. A tap's bits are kept here for one more update, so
     * that update can clear them.
     */
    static int keysReleased = 0;
    /**
     * OR'ed into pendingKeys on every updateKeys.
     */
    static int keysHeld = 0;
    static byte modeFlags = 0;
    /**
     * Persisted by saveFlags. playSound does nothing while this is false.
     */
    static boolean soundOn;
    static boolean firstPaint = true;
    static byte totalLevels;
    /**
     * Per-stage tables read from /config. levelCodes, levelFlags and levelFiles hold one row per
     * stage, with one entry per level.
     */
    static short[] stageGroups;
    static short[][] levelCodes;
    static String[][] levelFiles;
    static short[] stageNameIds;
    static short[] briefingIds;
    static short[][] levelFlags;
    /**
     * Strings read from /config and split on '~'. texts holds interface text; names holds stage
     * names, briefings and objectives.
     */
    static String[] texts;
    static String[] names;
    /**
     * Object prototypes read from /proto. Entry 0 is the renderer flags, 1 the sprite set, 2 the
     * pose, 3-6 the bounding box, and the rest are default parameters copied by readSprite.
     */
    static short[][] protos;
    /**
     * Decoded sprite images. Sprite.imageIds maps each sprite set to an entry here.
     */
    static Image[] frameImages;
    static Image tileSheet;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    /**
     * log2 of tileSize, used to convert between pixels and tiles with shifts.
     */
    public static int tileShift;
    public static int tilesPerRow;
    /**
     * Size of tileBuffer: the view plus two tiles, rounded down to whole tiles (see
     * advanceLoading).
     */
    public static int viewBufWidth;
    public static int viewBufHeight;
    /**
     * One byte per map cell in row-major order. -1 marks an empty cell, which is drawn black.
     */
    public static byte[] tileIndex;
    /**
     * The level or common file open during loading. The same stream feeds reader, so both are
     * nulled together.
     */
    public static InputStream stream;

    public static ByteReader reader;

    /**
     * Loader state and progress percentage in one value. Each range selects one loading step, and
     * 100 means done.
     */
    public static int loadProgress = 0;

    /**
     * Index of the sprite set or image being loaded by the stepwise loops.
     */
    public static int loadIndex = 0;
    static int loadedStage = -1;
    static byte keepTileSheet = 0;
    static Image uiSprites;
    static Image scopeImage;
    /**
     * Length of the particle arrays. Rain uses all of them; the streak effect uses only the first
     * snowCount.
     */
    static int particleCount = 120;

    private int[] particleX = new int[particleCount];

    private int[] particleY = new int[particleCount];

    private int[] particleSpeed = new int[particleCount];

    private int[] particleDir = new int[particleCount];

    private byte[] particleType = new byte[particleCount];

    /**
     * Shared by both weather effects: the current drift, and the frames until it is picked again.
     */
    private int windDir;

    private int windTimer;

    private boolean rainInit = false;

    private boolean snowInit = false;

    static boolean weatherOn = true;

    static int zoomLevel = 1;

    int idleTicks = 0;

    int snowBaseSpeed = 10;

    int snowDrift = 3;

    int weatherPeriod = 20;
    static int snowCount = 20;
    /**
     * Fields of the packed image header set by parseHeader, plus the sizes derived by
     * computeLayout. They are static, so only one image can be decoded at a time.
     */
    static int packedWidth = 0, packedHeight = 0, packedBitDepth = 0, paletteSize = 0;
    static int packedTransparent = 0, packedLen = 0, trnsChunkSize = 0, pngSize = 0, dataOffset = 0;
    static boolean oddWidth = true;
    /**
     * Next write position in outBuffer.
     */
    static int writePos = 0;
    /**
     * CRC-32 lookup table, filled on first use by buildCrcTable.
     */
    static int[] crcTable = new int[256];
    static boolean crcReady = false;
    /**
     * The PNG file being assembled. It is sized to pngSize and released after Image.createImage
     * has read it.
     */
    static byte[] outBuffer = null;
    /**
     * Text ids of the soft-key hints. 2000 shows nothing, and 120 on the right shows a small
     * triangle instead of text.
     */
    private static short hintLeft;
    private static short hintRight;
    static String hintLeftText;
    static String hintRightText;
    /**
     * Scratch bytes for readStreamInt and readStreamUShort. Because they are static, every reader
     * shares them.
     */
    static byte[] readBuf = new byte[4];
    static int soundCount;
    /**
     * Index of the player started last, or -1.
     */
    static int currentSound = -1;
    /**
     * One prefetched player per sound file from loadSounds, indexed by sound id.
     */
    static Player[] players;
    static boolean soundDisabled = false;
    /**
     * Dialog frame geometry for drawDialog: footer height when a footer is shown, outer margin,
     * and top of the panel.
     */
    static int dialogHeight = 38;
    static int dialogMargin = 5;
    static int dialogTop = 10;

    /**
     * Starts on screen 30 with a 20-frame countdown. Flags load before the menus need them, and
     * the back buffer exists before anything paints. The first exception inside the try block
     * skips every load after it, leaving those fields null.
     */
    public GameCanvas() {
        screen = 30;
        setHintsForState(screen);
        counter = 20;
        loadFlags();
        backBuffer = Image.createImage(APP_WIDTH, APP_HEIGHT);
        backGraphics = backBuffer.getGraphics();
        try {
            // loadConfig also sizes and reads the score tables, because their size depends on the
            // level count it reads.
            loadConfig();
            loadProto();
            splashImage = Image.createImage("/logo.png");
            loadSounds();
            scopeImage = Image.createImage("/sniper1x.png");
        } catch (Exception err) {
        }
    }
    /**
     * Releases the level's images and map data, reloads the splash, and chooses the next screen.
     * Tile data is kept only when retrying the same level (reset, not accomplished), so the next
     * load can skip reading it.
     */
    public static void exitLevel(boolean accomplished, boolean reset) {
        levelAccomplished = accomplished;
        pendingReset = reset;
        // The level is unloaded first. Its images are then dropped before the splash loads, so
        // both are not held in memory at once.
        GameState.unloadLevel();
        tileSheet = null;
        tileBuffer = null;
        tileBufferGraphics = null;
        // Releases the UI atlas and the HUD image, loads /splash.png, and clears menuLines.
        loadImages(false);
        if (accomplished || !reset) {
            tileIndex = null;
            stream = null;
            reader = null;
        }
        // frameImages is dropped in every case, and the following loadImages call loads the splash
        // with that memory already free.
        frameImages = null;
        loadImages(false);
        System.gc();
        if (accomplished) {
            GameState.finishMission();
            selection = 0;
            // After the last level of the last stage, a full run ends on screen 21 with the
            // texts[98] lines, while practice mode goes straight to the results screen 18.
            if (subIndex == levelCodes[stage].length - 1 && stage == stageGroups.length - 1) {
                if (!GameState.practiceMode) {
                    screen = 21;
                    menuLines = split(texts[98], "#");
                } else {
                    screen = 18;
                }
            } else {
                screen = 18;
            }
            setHintsForState(screen);
        } else if (reset) {
            screen = 16;
            setHintsForState(screen);
        } else {
            // Abandoned level: back to the briefing of the current stage.
            openLevelList();
        }
    }
    /**
     * Shows screen 15 for the current stage from its first briefing line. The briefing uses '#' as
     * a line break, and split drops any text after the last '#'.
     */
    static void openLevelList() {
        screen = 15;
        setHintsForState(screen);
        counter = 0;
        menuLines = split(names[briefingIds[stage]], "#");
    }
    /**
     * Builds the about text by replacing the first "0.0.1" in texts[129] with the MIDlet-Version
     * manifest property. Any failure returns null; this includes a texts[129] without that marker,
     * since a missing marker makes substring throw.
     */
    public String getVersionString() {
        try {
            String manifestVersion = CMIDlet.instance.getAppProperty("MIDlet-Version");
            int pos = texts[129].indexOf("0.0.1");
            String before = texts[129].substring(0, pos);
            String withVersion = before + manifestVersion;
            return withVersion + texts[129].substring(pos + 5);
        } catch (Exception err) {
            return null;
        }
    }
    /**
     * Runs one logic step for the current screen. Key events are folded in first, so every
     * consumeKey in the step sees the same pending bits. Masks combine mapKeyCode bits: 260 is the
     * 4 key or code -3, 1032 the 6 key or code -4, 65 the 2 key or code -1, 4098 the 8 key or code
     * -2, and 65536 is code -6. An exception from any branch is swallowed, and the next frame runs
     * normally.
     */
    public void updateState() {
        // The counter is only used for bit tests, so restarting it at 0 only keeps it small.
        if (++frameTick > 10000) {
            frameTick = 0;
        }

        try {
            updateKeys();
            switch (screen) {
                // Stage selector over the splash. SELECT opens the first level's briefing, code -6
                // returns to the main menu, and the 4/2 and 6/8 keys step the stage within
                // 0..maxStageIndex, wrapping at both ends.
                case 0:
                    if (consumeKey(GameState.SELECT, true)) {
                        subIndex = 0;
                        playSound(9, 1);
                        openLevelList();
                        setHintsForState(screen);
                    } else if (consumeKey(65536, true)) {
                        playSound(9, 1);
                        screen = 35;
                        setHintsForState(screen);
                    } else if (consumeKey(260, true) || consumeKey(65, true)) {
                        byte prevStage = stage;
                        // Going below 0 wraps to the highest reachable stage: unlockedStage while
                        // maxStageIndex is below the last index, otherwise the last stage.
                        if (--stage < 0) {
                            stage = maxStageIndex < stageNameIds.length - 1 ? unlockedStage : (byte) (stageNameIds.length - 1);
                        }
                        if (prevStage != stage) {
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    } else if (consumeKey(1032, true) || consumeKey(4098, true)) {
                        byte prevStage = stage;
                        // Stepping up wraps to 0 after maxStageIndex or after the last stage,
                        // whichever comes first.
                        if (stage != maxStageIndex && stage < stageNameIds.length - 1) {
                            stage++;
                        } else {
                            stage = 0;
                        }
                        if (prevStage != stage) {
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    }
                    break;
                // SELECT acts only once everything is unlocked. It then starts practice mode with
                // rank -2 and maxStageIndex one past the last index; practiceMode also keeps
                // results out of the score tables in case 18.
                case 1:
                    if (consumeKey(GameState.SELECT, true)) {
                        if (allUnlocked) {
                            screen = 0;
                            playSound(9, 1);
                            GameState.practiceMode = true;
                            maxStageIndex = (byte) stageGroups.length;
                            stage = 0;
                            rank = -2;
                        }
                        setHintsForState(screen);
                    } else if (consumeKey(65536, true)) {
                        playSound(9, 1);
                        screen = 35;
                        setHintsForState(screen);
                    }
                    break;
                // Both text screens return to the main menu on code -6. Screen 7 also pages 14
                // lines at a time, matching the 14 lines paint draws.
                case 3:
                case 7:
                    if (consumeKey(65536, true)) {
                        playSound(9, 1);
                        screen = 35;
                        setHintsForState(screen);
                    }
                    if (screen == 7) {
                        if (consumeKey(4098, true)) {
                            // Pages forward only while a line exists past the current page. With
                            // 20 lines, counter 0 moves to 14, but 14 stays because 28 is not
                            // below 20.
                            if (counter + 14 < menuLines.length) {
                                counter += 14;
                                playSound(8, 1);
                            }
                        } else if (consumeKey(65, true) && counter - 14 >= 0) {
                            counter -= 14;
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    }
                    break;
                // With rank -2 this screen browses every level's table, stepping through levels
                // and across stages with wraparound. Otherwise it follows a finished mission, and
                // SELECT moves on to the next level.
                case 4:
                    if (rank == -2) {
                        if (consumeKey(65536, true)) {
                            playSound(9, 1);
                            screen = 35;
                            setHintsForState(screen);
                        } else if (consumeKey(260, true)) {
                            if (subIndex > 0) {
                                subIndex--;
                            } else if (stage > 0) {
                                stage--;
                                subIndex = (byte) (levelCodes[stage].length - 1);
                            } else {
                                stage = (byte) (stageGroups.length - 1);
                                subIndex = (byte) (levelCodes[stage].length - 1);
                            }
                            playSound(8, 1);
                            setHintsForState(screen);
                        } else if (consumeKey(1032, true)) {
                            playSound(8, 1);
                            if (subIndex < (levelCodes[stage].length - 1)) {
                                subIndex++;
                            } else if (stage < (stageGroups.length - 1)) {
                                stage++;
                                subIndex = 0;
                            } else {
                                stage = 0;
                                subIndex = 0;
                            }
                            setHintsForState(screen);
                        }
                    } else {
                        // Advancing past the last level of the last stage leaves stage at
                        // stageGroups.length. The check below turns that into a return to the main
                        // menu with the title music.
                        if (consumeKey(GameState.SELECT, true)) {
                            rank = -2;
                            if (subIndex < levelCodes[stage].length - 1) {
                                subIndex++;
                            } else {
                                stage++;
                                subIndex = 0;
                            }
                            if (stage >= stageGroups.length) {
                                screen = 35;
                                playSound(2, 1);
                                stage = 0;
                            } else {
                                openLevelList();
                                // Progress is recorded only in normal play. Reaching a new stage
                                // resets unlockedSub to 0, a later level in the furthest stage
                                // raises unlockedSub, and either change is saved at once.
                                if (!GameState.practiceMode) {
                                    if (unlockedStage < stage) {
                                        unlockedStage = stage;
                                        maxStageIndex = unlockedStage;
                                        unlockedSub = 0;
                                    } else if (unlockedStage == stage && unlockedSub < subIndex) {
                                        unlockedSub = subIndex;
                                    }
                                    saveFlags();
                                }
                                playSound(8, 1);
                            }
                            setHintsForState(screen);
                        }
                    }
                    break;
                // Briefing and level picker. SELECT starts a fresh load (pendingReset false). The
                // 4/6 keys pick a level, limited to unlockedSub in the furthest stage, and the 2/8
                // keys page the briefing.
                case 15:
                    if (consumeKey(GameState.SELECT, true)) {
                        screen = 16;
                        counter = 0;
                        pendingReset = false;
                        playSound(9, 1);
                        setHintsForState(screen);
                        System.gc();
                    } else if (consumeKey(65536, true)) {
                        playSound(9, 1);
                        screen = 0;
                        setHintsForState(screen);
                    } else if (consumeKey(260, true)) {
                        byte prevSub = subIndex;
                        // Wrapping below 0 lands on the highest allowed level: unlockedSub in the
                        // furthest stage, otherwise the stage's last level.
                        if (--subIndex < 0) {
                            if (stage == maxStageIndex) {
                                subIndex = unlockedSub;
                            } else {
                                subIndex = (byte) (levelFlags[stage].length - 1);
                            }
                        }
                        if (prevSub != subIndex) {
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    } else if (consumeKey(1032, true)) {
                        byte prevSub = subIndex;
                        if (stage != maxStageIndex) {
                            if (++subIndex > levelFlags[stage].length - 1) {
                                subIndex = 0;
                            }
                        } else {
                            if (++subIndex > unlockedSub) {
                                subIndex = 0;
                            }
                        }
                        if (prevSub != subIndex) {
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    } else if (consumeKey(4098, true)) {
                        // Pages forward while another line exists. With 20 lines, counter 0 goes
                        // to 13 because 13 <= 19, and 13 stays because 26 > 19.
                        if (counter + pageSize <= menuLines.length - 1) {
                            counter += pageSize;
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    } else if (consumeKey(65, true)) {
                        if (counter >= pageSize) {
                            counter -= pageSize;
                            playSound(8, 1);
                        }
                        setHintsForState(screen);
                    }
                    break;
                // Runs one loading step per frame, so the progress bar repaints between steps. At
                // 100 the first GameState.update runs before the switch, the tile buffer is marked
                // stale, and every popup slot is cleared.
                case 16:
                    advanceLoading(stage, subIndex, pendingReset);
                    if (loadProgress == 100) {
                        loadProgress = 0;
                        GameState.update();
                        needFullRedraw = true;
                        popupActive = false;
                        for (int i = 0; i < 5; i++) {
                            popupTimers[i] = 0;
                        }
                        screen = 17;
                        setHintsForState(screen);
                    }
                    break;
                // Gameplay. The game logic runs every frame, the hints are refreshed because they
                // follow the dialog state, and updateFps advances the mission clock. Code -7 opens
                // the pause menu.
                case 17:
                    GameState.update();
                    setHintsForState(screen);
                    updateFps();
                    if (consumeKey(131072, true)) {
                        selection = 0;
                        firstEnter = true;
                        screen = 20;
                    }
                    break;
                // Results screen. SELECT inserts the score into this level's table unless practice
                // mode is on, and a placed score goes on to initials entry on screen 19.
                case 18:
                    if (consumeKey(GameState.SELECT, true)) {
                        playSound(9, 1);
                        rank = GameState.practiceMode ? -1 : insertScore(GameState.missionStats[0], stage, subIndex);
                        selection = 0;
                        if (rank != -1 && !GameState.practiceMode) {
                            screen = 19;
                        } else {
                            // Unplaced or practice results skip the table. A faked SELECT press
                            // and an immediate recursive updateState run case 4 with rank -1,
                            // which advances to the next level within the same frame.
                            screen = 4;
                            keysDown = GameState.SELECT;
                            updateState();
                        }
                        setHintsForState(screen);
                    }
                    break;
                // Initials entry. The 4/6 keys move the cursor over the three letters, the 2/8
                // keys step the letter through 'A'..'Z' with wraparound, and SELECT stores the
                // letters in row rank and saves every score.
                case 19:
                    if (consumeKey(GameState.SELECT, true)) {
                        playSound(9, 1);
                        setScoreInitials(stage, subIndex, rank, initials);
                        saveScores();
                        screen = 4;
                        setHintsForState(screen);
                        selection = 0;
                    } else {
                        if (consumeKey(260, true)) {
                            playSound(8, 1);
                            if (selection > 0) {
                                selection--;
                            }
                            setHintsForState(screen);
                        } else if (consumeKey(1032, true)) {
                            playSound(8, 1);
                            if (selection < 2) {
                                selection++;
                            }
                            setHintsForState(screen);
                        } else if (consumeKey(65, true)) {
                            playSound(8, 1);
                            char letter = (char) initials[selection];
                            --letter;
                            // Stepping down from 'A' wraps to 'Z'; stepping up from 'Z' below
                            // wraps to 'A'.
                            if (letter < 'A') {
                                letter = 'Z';
                            }
                            initials[selection] = (byte) letter;
                            setHintsForState(screen);
                        } else if (consumeKey(4098, true)) {
                            playSound(8, 1);
                            char letter = (char) initials[selection];
                            ++letter;
                            if (letter > 'Z') {
                                letter = 'A';
                            }
                            initials[selection] = (byte) letter;
                            setHintsForState(screen);
                        }
                    }
                    break;
                // Pause menu with five entries: resume, restart level, quit to main menu, sound
                // toggle, and quit application.
                case 20:
                    if (firstEnter) {
                        // The objectives come from the names entry given by
                        // GameState.levelInfo.params[10].
                        menuLines = split(names[GameState.levelInfo.params[10]], "#");
                        selection = 0;
                        exitPromptOpen = false;
                        GameState.setFlag(0, 2);
                        setHintsForState(screen);
                        redraw = true;
                        firstEnter = false;
                    }
                    if (exitPromptOpen) {
                        if (consumeKey(GameState.SELECT, true)) {
                            exitPromptOpen = false;
                            setHintsForState(screen);
                            playSound(9, 1);
                        } else if (consumeKey(65536, true)) {
                            // Confirming the quit stops the thread loop, which then calls
                            // shutdown.
                            running = false;
                            setHintsForState(screen);
                        }
                    } else {
                        // The cheat sequences see this frame's raw pending keys before any are
                        // consumed.
                        checkCheatCodes(pendingKeys);
                        if (consumeKey(GameState.SELECT, true)) {
                            switch (selection) {
                                case 0:
                                    screen = 17;
                                    setHintsForState(screen);
                                    GameState.setFlag(1, 7);
                                    break;
                                case 1:
                                    GameState.endMission(null, 0);
                                    // Restart: exitLevel(false, true) keeps the map cells and
                                    // switches to loading screen 16.
                                    exitLevel(false, true);
                                    break;
                                case 2:
                                    GameState.endMission(null, 0);
                                    // Quit: exitLevel(false, false) sets up the briefing screen,
                                    // and the lines below replace it with the main menu.
                                    exitLevel(false, false);
                                    selection = 0;
                                    screen = 35;
                                    setHintsForState(screen);
                                    break;
                                case 3:
                                    soundOn = !soundOn;
                                    saveFlags();
                                    break;
                                case 4:
                                    exitPromptOpen = true;
                                    setHintsForState(screen);
                                    break;
                            }
                            playSound(9, 1);
                        } else if (consumeKey(260, true) || consumeKey(65, true)) {
                            playSound(8, 1);
                            if (--selection < 0) {
                                selection = 4;
                            }
                        } else if (consumeKey(1032, true) || consumeKey(4098, true)) {
                            playSound(8, 1);
                            if (++selection > 4) {
                                selection = 0;
                            }
                        }
                        // Keys left unconsumed are dropped, so they cannot carry over into the
                        // next frame's menu handling.
                        pendingKeys = 0;
                    }
                    break;
                case 21:
                    if (consumeKey(GameState.SELECT, true)) {
                        playSound(9, 1);
                        screen = 18;
                        setHintsForState(screen);
                    }
                    break;
                // Logo splash: it counts down 20 frames or ends at SELECT. exitLevel(false, false)
                // is reused here to reset level state and load the splash, and screen 32 replaces
                // its briefing setup at once.
                case 30:
                    if (--counter > 0 && !consumeKey(GameState.SELECT, true)) {
                        break;
                    }
                    counter = 0;
                    exitLevel(false, false);
                    try {
                        splashImage = Image.createImage("/splash.png");
                    } catch (Exception err) {
                    }
                    // 80 frames at 80 ms give about 6.4 seconds of credits.
                    counter = 80;
                    screen = 32;
                    setHintsForState(screen);
                    System.gc();
                    break;
                // Credits. After the countdown, or on SELECT, the title music (sound 2,
                // /m_title.mid) starts and the press-any-key title follows.
                case 32:
                    if (--counter > 0 && !consumeKey(GameState.SELECT, true)) {
                        break;
                    }
                    counter = 0;
                    screen = 34;
                    playSound(2, 1);
                    setHintsForState(screen);
                    break;
                case 33:
                    loadProgress = 0;
                    screen = 34;
                    setHintsForState(screen);
                    break;
                // Any key at all opens the main menu.
                case 34:
                    if (consumeAnyKey()) {
                        playSound(9, 1);
                        exitPromptOpen = false;
                        selection = 0;
                        screen = 35;
                        setHintsForState(screen);
                    }
                    break;
                // Main menu. While the quit prompt is open, only SELECT (cancel) and code -6
                // (confirm) act.
                case 35:
                    if (exitPromptOpen) {
                        if (consumeKey(GameState.SELECT, true)) {
                            exitPromptOpen = false;
                            setHintsForState(screen);
                            playSound(9, 1);
                        } else if (consumeKey(65536, true)) {
                            running = false;
                            setHintsForState(screen);
                        }
                    } else {
                        checkCheatCodes(pendingKeys);
                        if (consumeKey(GameState.SELECT, true)) {
                            // The menu index becomes the screen number. Entry 2 toggles and saves
                            // sound, and entry 8 opens the quit prompt; both switch back to 35.
                            // Entries 0 and 4 start a normal run from stage 0, as the stage
                            // selector or score browsing. Entry 1 loads texts[127] or texts[126],
                            // depending on allUnlocked, and entry 7 loads the version text.
                            screen = (byte) selection;
                            if (screen == 2) {
                                soundOn = !soundOn;
                                saveFlags();
                                stopSound();
                                screen = 35;
                            } else if (screen == 8) {
                                exitPromptOpen = true;
                                screen = 35;
                            } else if (screen != 4 && screen != 0) {
                                if (screen == 1) {
                                    if (allUnlocked) {
                                        counter = 127;
                                    } else {
                                        counter = 126;
                                    }
                                    menuLines = split(texts[counter], "#");
                                } else if (screen == 7) {
                                    counter = 0;
                                    menuLines = split(getVersionString(), "#");
                                }
                            } else {
                                stage = 0;
                                subIndex = 0;
                                rank = -2;
                                GameState.practiceMode = false;
                                maxStageIndex = unlockedStage;
                            }
                            playSound(9, 1);
                            setHintsForState(screen);
                        } else if (consumeKey(260, true) || consumeKey(65, true)) {
                            playSound(8, 1);
                            // Moving up skips entry 1 unless everything is unlocked, and jumps
                            // from 6 to 4, so entries 5 and 6 are never selected. Below 0 it wraps
                            // to the last entry.
                            selection--;
                            if (selection == 1 && !allUnlocked) {
                                selection--;
                            }
                            if (selection == 6) {
                                selection = 4;
                            }
                            if (selection < 0) {
                                selection = menuIds.length - 1;
                            }
                            setHintsForState(screen);
                        } else if (consumeKey(1032, true) || consumeKey(4098, true)) {
                            playSound(8, 1);
                            selection++;
                            if (selection == 1 && !allUnlocked) {
                                selection++;
                            }
                            // Moving down mirrors this: 1 is skipped while locked, 5 jumps to 7,
                            // and the end wraps to 0.
                            if (selection == 5) {
                                selection = 7;
                            }
                            if (selection >= menuIds.length) {
                                selection = 0;
                            }
                            setHintsForState(screen);
                        }
                        pendingKeys = 0;
                    }
                    break;
            }
        } catch (Exception err) {
        }
    }
    /**
     * Draws a panel of any height by slicing uiSprites. The top 3 rows come from atlas rows 0-2, a
     * 2-row strip from rows 3-4 repeats (height - 6) / 2 times, and the bottom 3 rows come from
     * rows 5-7. The image is always placed at x 0, so the clip width picks atlas columns
     * x..x+width. A height of 22 gives 3 + 8 * 2 + 3 = 22 rows.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, 3);
        g.drawImage(uiSprites, 0, y, 20);
        y += 3;
        int i = height - 6 >> 1;
        for (int j = 0; j < i; j++) {
            g.setClip(x, y, width, 2);
            g.drawImage(uiSprites, 0, y - 3, 20);
            y += 2;
        }
        g.setClip(x, y, width, 3);
        g.drawImage(uiSprites, 0, y - 5, 20);
    }

    /**
     * Draws one element into hudImage: 0 the background panel, 1 a charge meter, 2 one of two
     * counters chosen by index, 3 a weapon icon with its meter. value packs the current amount in
     * the upper 16 bits and the maximum in the lower 16. GameState.setFlag(1, 7) runs after every
     * element, and drawOverlays copies hudImage only while activeFlags[7] is positive.
     */
    public static void drawHudElement(int elemType, int index, int value) {
        switch (elemType) {
            case 0:
                drawPanel(hudGraphics, 34, 0, 286, 22);
                hudGraphics.setClip(0, 0, APP_WIDTH, 22);
                break;
            case 1:
                drawChargeMeter(hudGraphics, 110 + index * 37, 2, value >> 16, value & 0xffff);
                break;
            case 2:
                if (index == 2) {
                    drawPanel(hudGraphics, 38, 0, 20, 22);
                    hudGraphics.setClip(38, 5, 12, 13);
                    hudGraphics.drawImage(uiSprites, 38, -38, 20);
                    hudGraphics.setClip(50, 13, 7, 5);
                    // Each unit of value shifts the atlas 7 pixels left, selecting the next 7x5
                    // cell.
                    hudGraphics.drawImage(uiSprites, 50 - value * 7 - 34, 5, 20);
                    break;
                }
                drawPanel(hudGraphics, 64, 0, 20, 22);
                hudGraphics.setClip(64, 5, 10, 13);
                hudGraphics.drawImage(uiSprites, 52, -38, 20);
                hudGraphics.setClip(76, 13, 7, 5);
                hudGraphics.drawImage(uiSprites, 76 - value * 7 - 70 - 34, 5, 20);
                break;
            case 3:
                // A positive current amount shows atlas column 34 + index * 15; zero or less shows
                // column 94.
                int wpnX = 92 + index * 37;
                hudGraphics.setClip(wpnX, 1, 15, 18);
                if (value >> 16 > 0) {
                    hudGraphics.drawImage(uiSprites, wpnX - 34 - index * 15, -12, 20);
                    drawChargeMeter(hudGraphics, 110 + index * 37, 2, value >> 16, value & 0xffff);
                } else {
                    hudGraphics.drawImage(uiSprites, wpnX - 94, -12, 20);
                    drawChargeMeter(hudGraphics, 110 + index * 37, 2, value >> 16, value & 0xffff);
                }
                break;
            default:
                break;
        }
        GameState.setFlag(1, 7);
    }
    /**
     * Draws the current screen. Most menu screens rebuild backBuffer only while redraw is set and
     * copy it every frame; blinking parts such as arrows are drawn straight onto g afterwards.
     * Nothing is drawn while paused.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        if (paused) {
            return;
        }
        switch (screen) {
            case 0:
                if (redraw) {
                    redraw = false;
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.drawImage(splashImage, 0, 0, 20);
                    drawText(backGraphics, names[stageNameIds[stage]],
                            122, textY, 17, (byte) 1, 0);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                // The arrow spacing alternates by 4 pixels each frame, so the arrows pulse.
                if (unlockedStage > 1 || maxStageIndex > stageNameIds.length) {
                    drawSideArrows(g, 120, textY + fontHeight / 2 - 2,
                            150 + (frameTick & 1) * 4, 16777215);
                }
                drawHints(g, 3, 1, 16777215);
                break;
            case 1:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[menuIds[1]], false);
                    int ty = 90;
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setColor(16777215);
                    backGraphics.setFont(smallFont);
                    // The info lines are spaced 30 pixels apart from y 90.
                    for (int i = 0; i < menuLines.length; i++) {
                        backGraphics.drawString(menuLines[i],
                                120, ty, 17);
                        ty += 30;
                    }
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawHints(g, 9, 5, 16777215);
                break;
            case 3:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[39], false);
                    drawText(backGraphics, texts[40], 120, 50, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[41], 120, 70, 17, (byte) 0, 0);
                    drawText(backGraphics, texts[42], 120, 90, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[43], 120, 110, 17, (byte) 0, 0);
                    drawText(backGraphics, texts[44], 120, 130, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[45], 120, 150, 17, (byte) 0, 0);
                    drawText(backGraphics, texts[46], 120, 170, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[47], 120, 190, 17, (byte) 0, 0);
                    drawText(backGraphics, texts[48], 120, 210, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[49], 120, 230, 17, (byte) 0, 0);
                    drawText(backGraphics, texts[113], 120, 250, 17, (byte) 0, 1);
                    drawText(backGraphics, texts[114], 120, 270, 17, (byte) 0, 0);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawHints(g, 9, 5, 16777215);
                break;
            case 4:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[menuIds[4]], false);
                    // Row offset of this level's table, computed the same way as in insertScore.
                    int tableStart = subIndex;
                    for (int i = 0; i < stage; i++) {
                        tableStart += levelCodes[i].length;
                    }
                    tableStart *= SCORE_ARRAY_SIZE;
                    int ty = 100;
                    for (int i = 0; i < SCORE_ARRAY_SIZE; i++) {
                        int color;
                        // The just-placed row uses colour 1 while bit 2 of frameTick is clear.
                        if (rank == i && (frameTick & 4) == 0) {
                            color = 1;
                        } else {
                            color = 0;
                        }
                        if (i > 8) {
                            drawText(backGraphics, ((i + 1) / 10) + ""
                                    + ((i + 1) % 10), 45, ty, 24, (byte) 1, color);
                        } else {
                            drawText(backGraphics, (i + 1) + "", 45, ty, 24, (byte) 1, color);
                        }
                        drawText(backGraphics, new String(scoreNames[i + tableStart]),
                                95, ty, 20, (byte) 1, color);
                        drawText(backGraphics, scores[i + tableStart] + "",
                                195, ty, 24, (byte) 1, color);
                        ty += 20;
                    }
                    if (rank != -2) {
                        drawHints(backGraphics, 9, 5, 16777215);
                    } else {
                        drawHints(backGraphics, 9, 5, 16777215);
                        drawSideArrows(backGraphics, 120, 30 + largeFont.getHeight() / 2 - 1,
                                largeFont.stringWidth(names[stageNameIds[stage]]) + 18, 16777215);
                        drawSideArrows(backGraphics, 120, 60 + mediumFont.getHeight() / 2,
                                mediumFont.stringWidth(texts[26] + " " + (subIndex + 1)) + 20, 16777215);
                    }
                    backGraphics.setFont(largeFont);
                    backGraphics.setColor(64767);
                    backGraphics.drawString(names[stageNameIds[stage]],
                            122, 30, 17);
                    backGraphics.setFont(mediumFont);
                    backGraphics.drawString(texts[26] + " " + (subIndex + 1),
                            122, 60, 17);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                break;
            case 7:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[menuIds[7]], false);
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setFont(mediumFont);
                    // Shows lines counter..counter+13, 20 pixels apart. The up arrow appears when
                    // earlier lines exist, and the down arrow when more lines follow.
                    int ty = 30;
                    int length = menuLines.length;
                    for (int i = counter; i < counter + 14 && i < length; i++) {
                        int offset;
                        // lines starting with '%' are headings
                        if (menuLines[i].charAt(0) == '%') {
                            backGraphics.setColor(64767);
                            offset = 1;
                        } else {
                            backGraphics.setColor(16777215);
                            offset = 0;
                        }
                        backGraphics.drawSubstring(menuLines[i], offset,
                                menuLines[i].length() - offset, 120, ty, 17);
                        ty += 20;
                    }
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setColor(16777215);
                    if (counter + 14 < length) {
                        drawArrow(backGraphics, 116, 310, 2, 16777215);
                    }
                    if (counter > 0) {
                        drawArrow(backGraphics, 116, 24, 0, 16777215);
                    }
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawHints(g, 9, 5, 16777215);
                break;
            case 15:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, names[stageNameIds[stage]], true);
                    // Shows up to pageSize lines from counter, 18 pixels apart from y 30, with
                    // arrows when lines exist above or below the page.
                    int bottom = counter + pageSize;
                    if (bottom > menuLines.length) {
                        bottom = menuLines.length;
                    }
                    for (int i = counter; i < bottom; i++) {
                        drawText(backGraphics, menuLines[i],
                                15, (i - counter) * 18 + 30, 20, (byte) 0, 0);
                    }
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setColor(16777215);
                    if (counter > 0) {
                        drawArrow(backGraphics, 116, 24, 0, 16777215);
                    }
                    if (bottom != menuLines.length) {
                        drawArrow(backGraphics, 116, 274, 2, 16777215);
                    }
                    drawText(backGraphics, texts[26] + " " + (subIndex + 1),
                            120, 294, 17, (byte) 0, 0);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                // The level arrows pulse the same way as the stage arrows.
                if (unlockedSub > 1 || stage < maxStageIndex) {
                    drawSideArrows(g, 120, 293 + fontHeight / 2 - 2,
                            80 + (frameTick & 1) * 4, 16777215);
                }
                drawHints(g, 9, 5, 16777215);
                break;
            case 16:
                // Built once: the first briefing page under the texts[27] title. counter and
                // menuLines are reset here in paint, and levelCount is taken from the stage's
                // level list.
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[27], true);
                    counter = pageSize;
                    levelCount = levelFlags[stage].length;
                    menuLines = split(names[briefingIds[stage]], "#");
                    for (int i = counter - pageSize; i < counter && i < menuLines.length; i++) {
                        drawText(backGraphics, menuLines[i],
                                15, (i - counter + pageSize) * 18 + 30, 20, (byte) 0, 0);
                    }
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.setColor(16777215);
                g.setFont(smallFont);
                g.setColor(6783386);
                g.drawRect(80, 294, 81, 15);
                // loadProgress / 2 maps 0-100 onto a bar of up to 50 pixels starting at x 108.
                g.fillRect(108, 299, loadProgress / 2, 6);
                g.setFont(smallFont);
                g.drawString(loadProgress + "%", 82, 294, 20);
                break;
            case 17:
                drawGame(g);
                break;
            // Results table. Labels sit at x 32-35 and values are right-aligned at x 204; the
            // first counted row shows missionStats[2] minus [3] and [4].
            case 18:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[29], false);
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    drawText(backGraphics, texts[30].toUpperCase(), 32, 40, 20,
                            (byte) 0, 1);
                    drawText(backGraphics, formatTime(GameState.missionStats[1]),
                            204, 40, 24, (byte) 0, 2);
                    drawText(backGraphics, texts[31].toUpperCase(), 32, 60, 20,
                            (byte) 0, 1);
                    drawText(backGraphics, "" + GameState.missionStats[2], 204, 60,
                            24, (byte) 0, 2);
                    backGraphics.setColor(16777215);
                    backGraphics.drawLine(32, 90, APP_WIDTH - 35, 90);
                    drawText(backGraphics, texts[33], 35, 100, 20, (byte) 0, 2);
                    drawText(backGraphics, ""
                                    + (GameState.missionStats[2] - GameState.missionStats[3] - GameState.missionStats[4]), 204, 100,
                            24, (byte) 0, 2);
                    drawText(backGraphics, texts[34], 35, 120, 20, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[3], 204, 120,
                            24, (byte) 0, 2);
                    drawText(backGraphics, texts[35], 35, 140, 20, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[4], 204, 140,
                            24, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[8], 204, 160,
                            24, (byte) 0, 2);
                    drawText(backGraphics, texts[77].toUpperCase(), 32, 160, 20,
                            (byte) 0, 1);
                    drawText(backGraphics, texts[32].toUpperCase(), 32, 186, 20,
                            (byte) 0, 1);
                    backGraphics.setColor(16777215);
                    backGraphics.drawLine(32, 212, APP_WIDTH - 35, 212);
                    drawText(backGraphics, texts[36], 35, 232, 20, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[9], 204, 232,
                            24, (byte) 0, 2);
                    drawText(backGraphics, texts[37], 35, 252, 20, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[10], 204, 252,
                            24, (byte) 0, 2);
                    drawText(backGraphics, "" + GameState.missionStats[0], 204, 272,
                            24, (byte) 0, 2);
                    drawText(backGraphics,
                            texts[91].toUpperCase() + ": ",
                            32, 272, 20, (byte) 0, 1);
                    drawHints(backGraphics, 9, 5, 16777215);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                break;
            case 19:
                if (redraw) {
                    redraw = false;
                    drawDialog(backGraphics, texts[92], false);
                    drawText(backGraphics, texts[93],
                            120, 70, 17, (byte) 1, 0);
                    drawText(backGraphics, texts[94] + " " + (rank + 1),
                            120, 90, 17, (byte) 1, 0);
                    drawText(backGraphics, texts[95] + ":",
                            120, 140, 17, (byte) 1, 0);
                    drawText(backGraphics, "" + (char) initials[0],
                            110, 160, 17,
                            (byte) 1, 0);
                    drawText(backGraphics, "" + (char) initials[1],
                            120, 160, 17,
                            (byte) 1, 0);
                    drawText(backGraphics, "" + (char) initials[2],
                            130, 160, 17,
                            (byte) 1, 0);
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setColor(16777215);
                    int offsetX = 105 + selection * 10;
                    backGraphics.drawLine(offsetX, 174, offsetX + 8, 174);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawHints(g, 9, 5, 16777215);
                break;
            // Pause menu over the still game frame: five entries 25 pixels apart from y 96, with
            // the sound state appended to entry 3.
            case 20:
                drawGame(g);
                g.setFont(largeFont);
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                for (int i = 0; i < 5; i++) {
                    String label = texts[i + 18];
                    if (i == 3) {
                        if (soundOn) {
                            label += ": " + texts[24];
                        } else {
                            label += ": " + texts[25];
                        }
                    }
                    if (i == selection) {
                        g.setColor(64767);
                    } else {
                        g.setColor(16777215);
                    }
                    g.drawString(label, 120, 96 + i * 25, 17);
                }
                if (exitPromptOpen) {
                    drawExitPrompt(g);
                } else if (menuLines != null) {
                    // The objectives are read by the pause menu's first update, which can come
                    // after its first paint.
                    drawFrameBars(g);
                    // Centres the lines in the bottom band. With 2 lines, (44 - 28) / 2 + 280 =
                    // 288.
                    int ty = (44 - menuLines.length * 14 >> 1) + APP_HEIGHT - 40;
                    for (int i = 0; i < menuLines.length; i++) {
                        drawText(g, menuLines[i],
                                120, ty, 17, (byte) 0, 0);
                        ty += 14;
                    }
                    drawHints(g, 3, 1, 16777215);
                }
                break;
            // Drawn into backBuffer every frame without checking redraw, because the headline
            // blinks.
            case 21:
                drawDialog(backGraphics, texts[97], false);
                if ((frameTick & 4) == 0) {
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.setColor(64767);
                    backGraphics.setFont(largeFont);
                    backGraphics.drawString(texts[93],
                            120, 70, 17);
                }
                backGraphics.setFont(mediumFont);
                backGraphics.setColor(16777215);
                for (int i = 0; i < menuLines.length; i++) {
                    backGraphics.drawString(menuLines[i],
                            120, 130 + i * 25, 17);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawHints(g, 9, 5, 16777215);
                break;
            case 30:
                fillScreen(g, 0, false);
                g.drawImage(splashImage,
                        120, 160, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 31:
            case 32:
                if (redraw) {
                    redraw = false;
                    fillScreen(backGraphics, 0, false);
                    backGraphics.setColor(16777215);
                    backGraphics.setFont(mediumFont);
                    int ty = 30 + 12;
                    // Credit lines are spaced 20 pixels apart from y 42.
                    for (int i = 0; i < credits.length; i++) {
                        backGraphics.drawString(credits[i],
                                120, ty, 17);
                        ty += 20;
                    }
                }
                g.drawImage(backBuffer, 0, 0, 20);
                break;
            case 34:
                g.drawImage(splashImage, 0, 0, 20);
                // The prompt is shown while bit 2 of frameTick is clear, so it is on for four
                // frames and off for four.
                if ((frameTick & 4) == 0) {
                    drawText(g, texts[23],
                            120, textY, 17,
                            (byte) 1, 0);
                }
                break;
            case 35:
                if (redraw) {
                    redraw = false;
                    backGraphics.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                    backGraphics.drawImage(splashImage, 0, 0, 20);
                    backGraphics.setColor(16777215);
                    // Label of the selected entry; entry 2 gets the sound state appended.
                    String label = texts[menuIds[selection]];
                    if (selection == 2) {
                        if (soundOn) {
                            label += " : " + texts[24];
                        } else {
                            label += " : " + texts[25];
                        }
                    }
                    drawText(backGraphics, label,
                            122, textY, 17,
                            (byte) 1, 0);
                }
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                g.drawImage(backBuffer, 0, 0, 20);
                drawSideArrows(g, 122, textY + fontHeight / 2 - 2,
                        120 + (frameTick & 1) * 4, 16777215);
                if (exitPromptOpen) {
                    drawExitPrompt(g);
                } else {
                    drawHints(g, 3, 1, 16777215);
                }
                break;
        }
    }
    /**
     * Draws one game frame. The camera comes from the first two GameState flags and the map from
     * the tile cache. Objects follow in draw-list order, then black rectangles over dark areas,
     * the sniper sprites, and the overlays. GameState.afterDraw runs last.
     */
    public void drawGame(Graphics g) {
        activeFlags = GameState.getFlags();
        cameraX = activeFlags[0];
        cameraY = activeFlags[1];
        drawMap(g);
        // The draw list is linked through GameState.drawNext and ends at a negative index.
        for (short index = GameState.drawHead; index >= 0; index = GameState.drawNext[index]) {
            GameState.drawList[index].draw(g);
        }
        g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
        g.setColor(0);
        for (int i = 0; i < GameState.darkCount; i++) {
            short rect[] = GameState.objects[GameState.darkIds[i]].getBounds();
            // Bounds are inclusive corner pairs, so the width is right - left + 1.
            g.fillRect(rect[0] - cameraX, rect[1] - cameraY,
                    rect[2] - rect[0] + 1, rect[3] - rect[1] + 1);
        }
        // The sniper sprites are hidden while the pause menu is drawn over the frame.
        if (Npc.sniperActive && screen != 20) {
            if (Npc.sniperTarget != null) {
                drawSprite(g, Npc.sniperTarget);
            }
            drawSprite(g, Npc.sniper);
        }
        drawOverlays(g);
        GameState.afterDraw();
    }
    /**
     * Black bands of 40 rows at the top and 44 at the bottom, each edged by a line two rows
     * inside.
     */
    void drawFrameBars(Graphics g) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(0);
        g.fillRect(0, 0, APP_WIDTH, 40);
        g.fillRect(0, 276, APP_WIDTH, 44);
        g.setColor(6783386);
        g.drawLine(0, 38, APP_WIDTH, 38);
        g.drawLine(0, 278, APP_WIDTH, 278);
    }
    /**
     * Formats seconds as mm:ss with zero padding. Minutes are not capped, so 125 gives "02:05" and
     * 6000 gives "100:00".
     */
    String formatTime(int seconds) {
        String out = "";
        int minutes = seconds / 60;
        if (minutes <= 9) {
            out += "0";
        }
        out += minutes + ":";
        seconds %= 60;
        if (seconds <= 9) {
            out += "0";
        }
        out += seconds;
        return out;
    }
    /**
     * Places a left-pointing arrow at x - width/2 and a right-pointing arrow at x + width/2, both
     * centred vertically on y.
     */
    void drawSideArrows(Graphics g, int x, int y, int width, int color) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(color);
        x -= width >> 1;
        drawArrow(g, x, y, 3, color);
        drawArrow(g, x + width, y, 1, color);
    }
    /**
     * Draws the hints set by setHints in the bottom corners, x pixels in from each side and y
     * pixels above the bottom. The right text ends at x 242 - x.
     */
    void drawHints(Graphics g, int x, int y, int color) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(color);
        g.setFont(smallFont);
        if (hintLeft != 2000) {
            g.drawString(hintLeftText, x,
                    APP_HEIGHT - y - smallFont.getHeight(), 0);
        }
        if (hintRight != 2000) {
            // Hint id 120 draws a downward triangle in the bottom-right corner: rows narrow from 9
            // pixels wide at y 314 to one pixel at y 318.
            if (hintRight == 120) {
                x = 234;
                for (int i = 4; i >= 0; i--) {
                    g.drawLine(x - i, APP_HEIGHT - 2 - i, x + i, APP_HEIGHT - 2 - i);
                }
            } else {
                g.drawString(hintRightText,
                        242 - smallFont.stringWidth(hintRightText) - x,
                        APP_HEIGHT - y - smallFont.getHeight(), 0);
            }
        }
    }
    /**
     * Draws text in smallFont and colors[color], raised by 2 pixels, with the clip reset to the
     * full screen. anchor takes Graphics anchor bits: 17 is TOP|HCENTER, 20 is TOP|LEFT, 24 is
     * TOP|RIGHT.
     */
    static void drawText(Graphics g, String text, int x, int y, int anchor, byte font, int color) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setFont(smallFont);
        text.toUpperCase();
        g.setColor(colors[color]);
        g.drawString(text, x, y - 2, anchor);
    }
    /**
     * Fills either the 240x298 play area or the full screen, and leaves the clip set to that area.
     */
    void fillScreen(Graphics g, int color, boolean game) {
        g.setColor(color);
        if (game) {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            g.fillRect(0, 0, APP_WIDTH, GAME_HEIGHT);
        } else {
            g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
            g.fillRect(0, 0, APP_WIDTH, APP_HEIGHT);
        }
    }
    /**
     * Quit confirmation: a black band across y 130-159 holding texts[54], and a cleared band at
     * the bottom so the prompt's hints stay readable.
     */
    void drawExitPrompt(Graphics g) {
        g.setClip(0, 130, APP_WIDTH, 30);
        g.setColor(0);
        g.fillRect(0, 130, APP_WIDTH, 30);
        g.setColor(6783386);
        g.drawLine(0, 132, APP_WIDTH, 132);
        g.drawLine(0, 158, APP_WIDTH, 158);
        g.setColor(16777215);
        g.setFont(smallFont);
        drawText(g, texts[54],
                120, 140, 17, (byte) 1, 0);
        g.setColor(0);
        g.fillRect(0, 290, APP_WIDTH, 30);
        g.setColor(6783386);
        g.drawLine(0, 292, APP_WIDTH, 292);
        drawHints(g, 3, 1, 16777215);
    }
    /**
     * Green fill of filled pixels over a grey outline. drawRect covers one extra pixel, so the
     * outline spans width + 1 by 5 pixels.
     */
    static void drawProgressBar(Graphics g, int x, int y, int width, int filled) {
        g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
        g.setColor(65280);
        g.fillRect(x, y, filled, 4);
        g.setColor(8947848);
        g.drawRect(x, y, width, 4);
    }
    /**
     * Draws a 5x17 meter frame, in its full or empty variant, and fills up to 14 rows from the
     * bottom.
     */
    static void drawChargeMeter(Graphics g, int x, int y, int currentAmmo, int maxAmmo) {
        g.setClip(x, y, 5, 17);
        if (currentAmmo <= 0) {
            g.drawImage(uiSprites, x - 22, y - 43, 20);
        } else {
            g.drawImage(uiSprites, x - 27, y - 43, 20);
        }
        // Rows are rounded up. With maxAmmo 28 and currentAmmo 15, unit is 2 and steps is (15 + 1)
        // / 2 = 8. maxAmmo must be at least 14, or unit is 0 and the division throws.
        int unit = maxAmmo / 14;
        int steps = (currentAmmo + unit - 1) / unit;
        x++;
        y += 16 - steps;
        g.setClip(x, y, 3, steps);
        g.drawImage(uiSprites, x - 32, y - 44, 20);
    }
    /**
     * Counts frames and stores the count in fps once per wall-clock second. Each such second also
     * advances the mission time in missionStats[1] and the countdown, unless GameState.freezeTimer
     * is positive; reaching 0 clears flag 17 and ends the mission. At most one second is counted
     * per call, so a long stall adds only one.
     */
    void updateFps() {
        frameCounter++;
        if (System.currentTimeMillis() - lastFpsTime > 1000) {
            fps = frameCounter;
            frameCounter = 0;
            lastFpsTime = System.currentTimeMillis();
            if (GameState.freezeTimer <= 0) {
                GameState.missionStats[1]++;
                if (GameState.countdown > 0) {
                    GameState.countdown--;
                    if (GameState.countdown == 0) {
                        GameState.setFlag(0, 17);
                        GameState.endMission(Npc.head, -1);
                    }
                }
            }
        }
    }
    /**
     * Draws everything above the map and objects, each part switched by an entry of activeFlags.
     * Later parts cover earlier ones, so the order of the blocks decides what is drawn on top.
     */
    public void drawOverlays(Graphics g) {
        if (activeFlags[14] > 0) {
            // All explosions share one sprite. It is moved to each position and drawn, then
            // animated once per frame, so every explosion animates in step, and all of them are
            // cleared together when the animation ends.
            for (int i = 0; i < GameState.explosionCount; i++) {
                GameState.explosionSprite.x = GameState.explosionX[i];
                GameState.explosionSprite.y = GameState.explosionY[i];
                drawSprite(g, GameState.explosionSprite);
            }
            GameState.explosionSprite.animate();
            if (GameState.explosionSprite.animationDone) {
                GameState.explosionCount = 0;
                GameState.explosionSprite.setAnimation((byte) 0);
                GameState.setFlag(0, 14);
            }
        }
        int weather = activeFlags[13];
        // Weather draws only while GameState.queryArea reports 1 at the player's position. Type 1
        // is the dot effect, and type 2 is the slanted streaks.
        if (weather > 0 && GameState.queryArea(Npc.head.x, Npc.head.y, true, 55) == 1) {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            if (weather == 1) {
                drawRain(g);
            } else if (weather == 2) {
                drawWind(g);
            }
        }
        g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
        short radius;
        int y;
        int x;
        // Projectiles with a radius above 12 get a green ring with a cross through its full
        // diameter. Smaller ones get a red ring and a fixed 24-pixel cross around the centre.
        for (int i = 0; i < Projectile.count; i++) {
            radius = Projectile.radius[i];
            if (radius > 0) {
                x = Projectile.posX[i] - cameraX - radius;
                y = Projectile.posY[i] - cameraY - radius;
                if (radius > 12) {
                    g.setColor(65280);
                    g.drawArc(x, y, radius + radius, radius + radius, 0, 360);
                    g.drawLine(x, y + radius, x + radius + radius, y + radius);
                    g.drawLine(x + radius, y, x + radius, y + radius + radius);
                } else {
                    g.setColor(16711680);
                    g.drawArc(x, y, radius + radius, radius + radius, 0, 360);
                    radius = 12;
                    x = Projectile.posX[i] - cameraX - radius;
                    y = Projectile.posY[i] - cameraY - radius;
                    g.drawLine(x, y + radius, x + radius + radius, y + radius);
                    g.drawLine(x + radius, y, x + radius, y + radius + radius);
                }
            }
        }
        g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
        g.setColor(11193548);
        if (blinkPhase == 2) {
            blinkPhase = 5;
        } else {
            blinkPhase = 2;
        }
        // Each NPC in state 16 draws a short streak toward Npc.target, but only on frames where
        // frameCounter & 3 equals its tickSlot, which spreads the work over four frames.
        for (Npc critter = Npc.head; critter != null; critter = critter.next) {
            if (critter.state == 16 && (frameCounter & 3) == critter.tickSlot && Npc.target != null) {
                x = Npc.target.x - critter.x;
                y = Npc.target.y - critter.y;
                int distX = Math.abs(x);
                int distY = Math.abs(y);
                int minDist = Math.min(distX, distY);
                // approximate distance without a square root
                int divisor = distX + distY - (minDist >> 1) - (minDist >> 2) + (minDist >> 4);
                // The estimate is max + min - min/2 - min/4 + min/16. For x 30 and y 40 it gives
                // 70 - 15 - 7 + 1 = 49, against a true length of 50. Multiplying by 20 before
                // dividing makes each step about 20 pixels, so the streak starts 40 or 100 pixels
                // out, is about 20 pixels long, and sits 35 pixels above the NPC.
                if (divisor != 0) {
                    distX = x * 20;
                    distY = y * 20;
                    int x1 = critter.x + distX * blinkPhase / divisor - cameraX;
                    int x2 = x1 + distX / divisor;
                    y = critter.y + distY * blinkPhase / divisor - cameraY - 35;
                    g.drawLine(x1, y, x2, y + distY / divisor);
                }
            }
        }
        // Scope view: four transformed copies of one 52x52 region of scopeImage meet at the
        // sniper's screen position. Four black rectangles then cover the rest of the play area
        // above, left of, right of and below that 104x104 square.
        if (activeFlags[6] > 0 && GameState.freezeTimer <= 0) {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            g.setColor(0);
            int scopeWidth = 52;
            int scopeHeight = 52;
            int spx = Npc.sniper.x - cameraX + 1;
            int spy = Npc.sniper.y - cameraY;
            g.drawRegion(scopeImage, 0, 0,
                    scopeWidth, scopeHeight, 0,
                    spx - scopeWidth, spy - scopeHeight, 20);
            g.drawRegion(scopeImage, 0, 0,
                    scopeWidth, scopeHeight, 2,
                    spx, spy - scopeHeight, 20);
            g.drawRegion(scopeImage, 0, 0,
                    scopeWidth, scopeHeight, 6,
                    spx - scopeWidth, spy, 20);
            g.drawRegion(scopeImage, 0, 0,
                    scopeWidth, scopeHeight, 3,
                    spx, spy, 20);
            g.fillRect(0, 0, APP_WIDTH, spy - scopeHeight);
            g.fillRect(0, spy - scopeHeight, spx - scopeWidth, scopeHeight << 1);
            g.fillRect(spx + scopeWidth, spy - scopeHeight, APP_WIDTH - spx - scopeWidth, scopeHeight << 1);
            g.fillRect(0, spy + scopeHeight, APP_WIDTH, GAME_HEIGHT - spy - scopeHeight);
        }
        if (activeFlags[8] > 0) {
            // The timer sprite's frame follows Projectile.timer, and the bar fills as the timer
            // counts down from 60; at 15 the bar is 25 * 45 / 60 = 18 pixels. At
            // Projectile.expiredValue, texts[102] blinks instead. Projectile.nextTimer is copied
            // in on every frame the flag is set.
            if (Projectile.timer >= 0) {
                Projectile.placeSprite(GameState.timerSprite, 0, (byte) Projectile.timer,
                        cameraX - 10, 4 + cameraY);
                GameState.timerSprite.draw(g);
                drawProgressBar(g, 12, 16, 25,
                        25 * (60 - Projectile.timer) / 60);
            } else if (Projectile.timer == Projectile.expiredValue && (frameTick & 4) == 0) {
                g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
                g.setColor(16711680);
                g.drawString(texts[102], 6, 4, 20);
            }
            Projectile.timer = Projectile.nextTimer;
        }
        // Uses plural texts[101] for more than one target and singular texts[130] for exactly one.
        if (activeFlags[18] > 0 && Sprite.remainingTargets > 0) {
            String text;
            if (Sprite.remainingTargets > 1) {
                text = Sprite.remainingTargets + " " + texts[101];
            } else {
                text = Sprite.remainingTargets + " " + texts[130];
            }
            drawText(g, text,
                    120, 4, 17,
                    (byte) 0, 1);
        }
        // Draws one icon and health bar per squad member, right to left from x 215 in 25-pixel
        // steps. The bar height is 24 * params[8] / 100, so 50 gives 12 pixels.
        if (activeFlags[9] > 0) {
            int c = Sprite.squad.size();
            if (c > 0) {
                int memberX = 215;
                for (int i = 0; i < c; i++) {
                    g.setClip(memberX, 2, 14, 6);
                    g.drawImage(uiSprites, memberX - 109, -11, 20);
                    g.setClip(memberX, 10, 14, 17);
                    g.drawImage(uiSprites, memberX - 109, -9, 20);
                    Sprite member = (Sprite) Sprite.squad.elementAt(i);
                    g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
                    g.setColor(65280);
                    int h = 24 * member.params[8] / 100;
                    g.fillRect(memberX + 16, 26 - h, 4, h);
                    g.setColor(8947848);
                    g.drawRect(memberX + 16, 2, 4, 24);
                    memberX -= 25;
                }
            }
        }
        // A missing progress NPC clears the flag instead of drawing. Otherwise the 40-pixel bar
        // sits 35 pixels above the NPC.
        if (activeFlags[10] > 0) {
            if (Npc.progressNpc == null) {
                GameState.setFlag(0, 10);
            } else {
                drawProgressBar(g, Npc.progressNpc.x - cameraX - 20,
                        Npc.progressNpc.y - cameraY - 35, 40, 40 * Npc.progress / Npc.progressMax);
            }
        }
        if (activeFlags[17] > 0) {
            drawText(g, formatTime(GameState.countdown),
                    110, 10, 20,
                    (byte) 1, 0);
        }
        if (activeFlags[12] > 0 && screen != 20) {
            // The crosshair stays at the centre of the play area: 120 is half of 240, and 149 is
            // half of 298.
            GameState.crosshairSprite.x = (short) (GameState.viewX + 120);
            GameState.crosshairSprite.y = (short) (GameState.viewY + 149);
            drawSprite(g, GameState.crosshairSprite);
        }
        if (activeFlags[3] > 0) {
            fillScreen(g, 0xff0000, true);
        }
        // Item panel (popup slot 4). Ids 16 and 17 show a count with plural or singular text, and
        // other ids show their own text; the switch below picks an icon region of uiSprites to
        // draw at x 180.
        if (activeFlags[4] > 0 && screen != 20) {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            drawPanel(g, 0, 138, APP_WIDTH, 23);

            String type;
            if (popupIds[4] == 16) {
                int count = Sprite.itemCount;
                type = count + " ";
                if (count > 1) {
                    type += texts[textIds[16]];
                } else {
                    type += texts[textIds[26]];
                }
            } else if (popupIds[4] == 17) {
                int count = Sprite.ammoCount;
                type = count + " ";
                if (count > 1) {
                    type += texts[textIds[17]];
                } else {
                    type += texts[textIds[25]];
                }
            } else {
                type = texts[textIds[popupIds[4]]];
            }
            drawText(g, type, 120, 143, 17, (byte) 1, 0);
            int srcX;
            int srcY;
            int w;
            int h;
            switch (popupIds[4]) {
                case 12:
                case 16:
                case 28:
                    srcX = 73;
                    srcY = 31;
                    w = 25;
                    h = 23;
                    break;
                case 13:
                case 17:
                case 27:
                    srcX = 35;
                    srcY = 31;
                    w = 15;
                    h = 30;
                    break;
                case 14:
                    srcX = 98;
                    srcY = 36;
                    w = 26;
                    h = 23;
                    break;
                case 15:
                    srcX = 50;
                    srcY = 31;
                    w = 23;
                    h = 30;
                    break;
                case 18:
                    srcX = 49;
                    srcY = 13;
                    w = 15;
                    h = 18;
                    break;
                case 19:
                    srcX = 64;
                    srcY = 13;
                    w = 15;
                    h = 18;
                    break;
                default:
                    srcX = 79;
                    srcY = 13;
                    w = 15;
                    h = 18;
                    break;
            }
            // Ids 13 and 17 are drawn 5 pixels higher than the other icons.
            if (popupIds[4] != 17 && popupIds[4] != 13) {
                g.setClip(180, 119, w, h);
                g.drawImage(uiSprites, 180 - srcX, 119 - srcY, 20);
            } else {
                g.setClip(180, 114, w, h);
                g.drawImage(uiSprites, 180 - srcX, 114 - srcY, 20);
            }
        }
        // Popup slots 0-3 stack 16 pixels apart from y 30. Each pass decrements a timer, shows the
        // text once the timer is below 20, and slides it right by 2 pixels per pass up to 8. With
        // a timer of 30, the text first appears on the 11th pass at offset 2. popupActive ends
        // false once all four timers reach 0.
        if (popupActive) {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            y = 30;
            popupActive = false;
            for (int i = 0; i < 5; i++) {
                if (popupTimers[i] > 0 && i != 4) {
                    x = 10;
                    popupActive = true;
                    --popupTimers[i];
                    if (popupTimers[i] < 20) {
                        int variableX = 20 - popupTimers[i];
                        if (variableX > 4) {
                            variableX = 4;
                        }
                        g.setColor(popupColors[i]);
                        g.setFont(smallFont);
                        g.drawString(texts[textIds[popupIds[i]]],
                                x + (variableX << 1), y, 20);
                    }
                    y += 16;
                }
            }
        }
        // HUD strip: the 22 rows below the play area are copied from hudImage, which
        // drawHudElement fills.
        if (activeFlags[7] > 0) {
            g.setClip(0, GAME_HEIGHT, APP_WIDTH, 22);
            g.drawImage(hudImage, 0, GAME_HEIGHT, 20);
        }
        // Radar in the bottom-left corner. Positions are taken relative to the view centre (120,
        // 149) and shifted by tileShift, so one radar pixel is one tile, and then centred on (17,
        // 303). Points in the upper-right area outside the radar's stepped outline are skipped.
        if (activeFlags[11] > 0) {
            g.setClip(0, 288, 34, 35);
            g.setColor(0);
            g.fillRect(2, 289, 23, 29);
            g.fillRect(22, 292, 9, 25);
            // Holds up to 10 markers as x, y pairs.
            int markers[] = new int[20];
            byte markerCount = 0;
            for (int i = 0; i < GameState.radarCount; i++) {
                x = (GameState.radarEntries[i][0] - cameraX - 120 >> tileShift) + 17;
                y = (GameState.radarEntries[i][1] - cameraY - 149 >> tileShift) + APP_HEIGHT - 17;
                if ((x <= 21 || y >= 291) && (x <= 29 || y >= 296)) {
                    // The low byte is the entry type: 0 a green dot, 1 a yellow dot, 2 a red
                    // heading line with a short crossbar, 3 the same line plus a pulsing ring. The
                    // heading index comes from bits 8 and up, looked up in Sprite.dirX and
                    // Sprite.dirY and doubled.
                    switch (GameState.radarEntries[i][2] & 0xff) {
                        case 0:
                            g.setColor(65280);
                            g.fillRect(x, y, 3, 3);
                            continue;
                        case 1:
                            g.setColor(16776960);
                            g.fillRect(x, y, 3, 3);
                            continue;
                        case 2:
                            break;
                        case 3:
                            markers[markerCount << 1] = x;
                            markers[(markerCount << 1) + 1] = y;
                            markerCount++;
                            break;
                        default:
                            continue;
                    }
                    g.setColor(16711680);
                    int index = GameState.radarEntries[i][2] >> 8;
                    int dx = Sprite.dirX[index] << 1;
                    int dy = Sprite.dirY[index] << 1;
                    g.drawLine(x, y, x + dx, y + dy);
                    int crossX = dy >> 1;
                    int crossY = -(dx >> 1);
                    g.drawLine(x + crossX, y + crossY, x - crossX, y - crossY);
                }
            }
            if (markerCount > 0) {
                g.setClip(2, 291, 25, 29);
                g.setColor(16711680);
                GameState.setFlag(1, 7);
                for (int i = 0; i < markerCount; i++) {
                    // Ring size is ((frameCounter / 2) + 1) * 2, for example 6 at frameCounter 4,
                    // and restarts when updateFps resets the counter.
                    int size = frameCounter / 2 + 1 << 1;
                    int half = size >> 1;
                    g.drawArc(markers[i << 1] - half,
                            markers[(i << 1) + 1] - half, size, size, 0, 360);
                }
            }
            // The radar frame from uiSprites is drawn last, over the dots.
            g.setClip(0, 286, 34, 35);
            g.drawImage(uiSprites, 0, 278, 20);
        }

        if (activeFlags[2] > 0) {
            fillScreen(g, 0xffffff, false);
        }
        // Dialog box. activeFlags[15] equal to 1 shows the one-line texts[59]; other values show
        // texts[58] and texts[60]. While GameState.dialogAnim counts down from 20, stripes grow 15
        // pixels per step from both sides and the title slides down from the top, reaching y when
        // dialogAnim hits 0.
        if (activeFlags[15] > 0 && screen != 20) {
            String text;
            int height;
            if (activeFlags[15] == 1) {
                text = texts[59];
                y = 137;
                height = 21;
            } else {
                text = texts[58];
                y = 127;
                height = 43;
            }
            if (GameState.dialogAnim <= 0) {
                drawPanel(g, 0, y, APP_WIDTH, height);
                drawText(g, text,
                        120, y + 2 + 2,
                        17, (byte) 1, 0);
                if (y < 137) {
                    drawText(g, texts[60],
                            120, y + 22,
                            17, (byte) 1, 0);
                    g.setColor(0);
                    g.fillRect(0, 290, APP_WIDTH, 30);
                    g.setColor(6783386);
                    g.drawLine(0, 292, APP_WIDTH, 292);
                }
                drawHints(g, 2, 1, 16777215);
            } else if (GameState.dialogAnim < 20) {
                g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
                int a = (20 - GameState.dialogAnim) * 15;
                for (int i = 0; i < height; i += 2) {
                    g.setColor(55, 52, 73);
                    g.drawLine(0, y + i, a + i, y + i);
                    g.setColor(31, 31, 54);
                    g.drawLine(APP_WIDTH - a - 18 + i,
                            y + i + 1, APP_WIDTH, y + i + 1);
                }
                drawText(g, text, 120,
                        y - GameState.dialogAnim * y / 20, 17, (byte) 1, 0);
            }
        } else {
            // With no dialog, the default hints are drawn in the highlight colour.
            drawHints(g, 1, 1, 64767);
        }
        if (activeFlags[5] > 0 || activeFlags[16] > 0) {
            drawFrameBars(g);
            if (GameState.messageLines != null) {
                // Centres the message lines in the bottom band. With 2 lines, (48 - 34) / 2 + 276
                // = 283.
                y = (48 - GameState.messageLines.length * 17 >> 1) + APP_HEIGHT - 40 - 4;
                for (int i = 0; i < GameState.messageLines.length; i++) {
                    drawText(g, GameState.messageLines[i],
                            120, y, 17, (byte) 0, 0);
                    y += 18;
                }
            }
            drawText(g, texts[107],
                    120, 15, 17, (byte) 0, 1);
        }
    }
    /**
     * Advances each sequence by one step when the frame's keys contain the expected bit, and
     * resets it to step 1 otherwise; frames with no keys leave progress unchanged. Completing
     * sequence 3 (key codes -1, -1, -2, -2, -3, -4, -3 through mapKeyCode) unlocks every stage and
     * saves nothing by itself. Any completed sequence restarts at step 1.
     */
    public void checkCheatCodes(int keys) {
        if (keys == 0) {
            return;
        }
        for (int i = 0; i < cheatSequences.length; i++) {
            int hits = cheatSequences[i][0];
            if ((keys & cheatSequences[i][hits]) != 0) {
                if (++hits == cheatSequences[i].length) {
                    if (i == 3) {
                        unlockedStage = (byte) stageGroups.length;
                        allUnlocked = true;
                        playSound(9, 1);
                    }
                    hits = 1;
                }
            } else {
                hits = 1;
            }
            cheatSequences[i][0] = hits;
        }
    }
    /**
     * Shows textId in popup slot type for 20 + pad frames; a call is ignored while that slot is
     * still counting down. Slot 4 is the item panel: it also calls GameState.setFlag(1, 4) and
     * setFlagTimer and plays sound 10 (/sfx_message.mid). popupTimers holds bytes, so 20 + pad
     * must stay below 128.
     */
    public static void setPopup(short textId, byte type, int pad) {
        if (type == 4) {
            activeFlags = GameState.getFlags();
            if (activeFlags[4] > 0 && popupTimers[type] > 0) {
                return;
            }
            GameState.setFlag(1, 4);
            GameState.setFlagTimer((byte) 2, 20);
            playSound(10, 1);
        } else {
            if (popupActive && popupTimers[type] > 0) {
                return;
            }
            popupActive = true;
        }
        popupTimers[type] = (byte) (20 + pad);
        popupIds[type] = textId;
    }
    /**
     * Reads scores from record 1 (4-byte little-endian values) and initials from record 2 (3 bytes
     * each) of store SCORE. If either record is missing or shorter than entries needs, every row
     * starts as 1000 with initials AAA.
     */
    void loadScores(int entries) {
        byte[] scoreData = readRecord("SCORE", 1);
        byte[] scoreNameData = readRecord("SCORE", 2);
        scores = new int[entries];
        scoreNames = new byte[entries][3];
        int scoreOffset = 0;
        int nameOffset = 0;
        boolean generate = scoreData == null || scoreNameData == null || scoreData.length < entries * 4
                || scoreNameData.length < entries * 3;
        for (int i = 0; i < scores.length; i++) {
            if (generate) {
                scores[i] = 1000;
                scoreNames[i][2] = scoreNames[i][1] = (scoreNames[i][0] = 'A');
            } else {
                scores[i] = readIntLE(scoreData, scoreOffset);
                scoreOffset += 4;
                System.arraycopy(scoreNameData, nameOffset, scoreNames[i], 0, 3);
                nameOffset += 3;
            }
        }
    }
    /**
     * Writes both records back in the layout loadScores reads; for example, 1000 is stored as E8
     * 03 00 00.
     */
    void saveScores() {
        if (scores == null || scoreNames == null
                || scores.length != scoreNames.length) {
            return;
        }
        byte[] scoreData = new byte[scores.length << 2];
        byte[] scoreNameData = new byte[scoreNames.length * 3];
        for (int i = 0; i < scores.length; i++) {
            scoreData[i << 2] = (byte) (scores[i] & 0xff);
            scoreData[(i << 2) + 1] = (byte) ((scores[i] & 65280) >> 8);
            scoreData[(i << 2) + 2] = (byte) ((scores[i] & 16711680) >> 16);
            scoreData[(i << 2) + 3] = (byte) ((scores[i] & -16777216) >> 24);
            System.arraycopy(scoreNames[i], 0, scoreNameData, i * 3, 3);
        }
        writeRecord("SCORE", 1, scoreData, 0, scoreData.length);
        writeRecord("SCORE", 2, scoreNameData, 0, scoreNameData.length);
    }
    /**
     * Inserts score into its level's 10-row table, shifting lower rows down, and returns the
     * 0-based row. It returns -1 only when the 10th score is higher. Ties go above the equal
     * score: in a table starting 5000, 3000, inserting 3000 returns 1 and moves the old 3000 to
     * row 2. The new row keeps the initials that were in it until setScoreInitials writes them.
     */
    byte insertScore(int score, int stage, int subIndex) {
        for (byte i = 0; i < stage; i++) {
            subIndex += levelCodes[i].length;
        }
        int tableStart = subIndex * SCORE_ARRAY_SIZE;
        int i = 9;
        for (; i > -1; i--) {
            if (scores[tableStart + i] > score) {
                break;
            }
            if (i > 0) {
                scores[tableStart + i] = scores[(tableStart + i) - 1];
                System.arraycopy(scoreNames[(tableStart + i) - 1], 0,
                        scoreNames[tableStart + i], 0, 3);
            }
        }
        if (i == 9) {
            i = -1;
        } else if (i < 9) {
            i++;
            scores[tableStart + i] = score;
        }
        return (byte) i;
    }
    /**
     * Copies the three initials into row rank of the level's table. rank must be 0-9, as returned
     * by insertScore.
     */
    void setScoreInitials(int stage, int subIndex, int rank,
                          byte initials[]) {
        for (int i = 0; i < stage; i++) {
            subIndex += levelCodes[i].length;
        }
        System.arraycopy(initials, 0, scoreNames[
                subIndex * SCORE_ARRAY_SIZE + rank], 0, 3);
    }
    /**
     * A missing record gives the defaults: nothing unlocked, sound on.
     */
    static void loadFlags() {
        byte[] data = readRecord("FLAG", 1);
        if (data == null) {
            unlockedSub = 0;
            unlockedStage = 0;
            allUnlocked = false;
            soundOn = true;
        } else {
            unlockedSub = data[0];
            unlockedStage = data[1];
            allUnlocked = data[2] > 0;
            soundOn = data[3] > 0;
        }
    }
    static void saveFlags() {
        flagBytes[0] = unlockedSub;
        flagBytes[1] = unlockedStage;
        flagBytes[2] = allUnlocked ? (byte) 1 : (byte) 0;
        flagBytes[3] = soundOn ? (byte) 1 : (byte) 0;
        writeRecord("FLAG", 1, flagBytes, 0, 4);
    }
    /**
     * Opens or creates the store. If it has fewer records than recordId, empty records are
     * appended until addRecord returns recordId; for a new store and id 2, ids 1 and 2 are added.
     * The record is then overwritten, and failures are ignored.
     */
    static void writeRecord(String storeName, int recordId, byte[] data, int offset,
                            int size) {
        if (storeName == null || recordId <= 0) {
            return;
        }
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < recordId) {
                while (recordStore.addRecord(null, 0, 0) < recordId) {
                }
            }
            recordStore.setRecord(recordId, data, offset, size);
        } catch (Exception err) {
        } finally {
            closeRecord(recordStore);
        }
    }
    /**
     * Checks the list of stores first, so a missing store returns null without being opened. A
     * failed read also returns null.
     */
    static byte[] readRecord(String storeName, int recordId) {
        if (storeName == null || recordId <= 0) {
            return null;
        }
        String allStores[] = RecordStore.listRecordStores();
        boolean storeFound = false;
        if (allStores != null) {
            for (int i = 0; i < allStores.length; i++) {
                if (allStores[i].compareTo(storeName) == 0) {
                    storeFound = true;
                    break;
                }
            }
        }
        if (!storeFound) {
            return null;
        }
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            data = recordStore.getRecord(recordId);
        } catch (Exception err) {
        } finally {
            closeRecord(recordStore);
        }
        return data;
    }
    /** Closes a store that was opened, even when reading or writing it failed. */
    static void closeRecord(RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception err) {
        }
    }
    /**
     * Draws the sprite's current frame piece by piece. A frame holds 4 bytes per piece (module
     * index, transform, x offset, y offset), and a module holds 4 bytes (x, y, width, height in
     * the sprite set's image). Sprite flag bits 0x01 and 0x02 mirror the whole sprite by negating
     * the offsets and toggling the matching transform bit.
     */
    public static void drawSprite(Graphics g, Sprite sprite) {
        Image image;
        int x = sprite.x - cameraX;
        int y = sprite.y - cameraY;
        byte data[] = Sprite.frames[sprite.spriteSet][sprite.frame];
        byte rect[] = Sprite.modules[sprite.spriteSet];
        image = frameImages[Sprite.imageIds[sprite.spriteSet]];
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int d = 0; d < data.length; d += 4) {
            int rectIndex = (data[d] & 0xff) << 2;
            int trans = data[d + 1] & 0xff;
            int rx = rect[rectIndex] & 0xff;
            int ry = rect[rectIndex + 1] & 0xff;
            int rw = rect[rectIndex + 2] & 0xff;
            int rh = rect[rectIndex + 3] & 0xff;
            int drawX = x, drawY = y;
            if ((sprite.flags & 0x01) != 0) {
                drawX -= data[d + 2];
                trans ^= 0x01;
            } else {
                drawX += data[d + 2];
            }
            if ((sprite.flags & 0x02) != 0) {
                drawY -= data[d + 3];
                trans ^= 0x02;
            } else {
                drawY += data[d + 3];
            }
            int drawW = rw;
            int drawH = rh;
            // Bit 4 swaps width and height for placement. Bits 1 and 2 move the anchor, so a
            // flipped piece extends left or up from its offset.
            if ((trans & 4) != 0) {
                if ((trans & 1) == 0) {
                    drawX -= rh;
                }
                if ((trans & 2) != 0) {
                    drawY -= rw;
                }
                drawW = rh;
                drawH = rw;
            } else {
                if ((trans & 1) != 0) {
                    drawX -= rw;
                }
                if ((trans & 0x02) != 0) {
                    drawY -= rh;
                }
            }
            // Converts to MIDP transforms. Bit 1 (horizontal flip) becomes TRANS_MIRROR (2), bit 2
            // (vertical flip) becomes TRANS_MIRROR_ROT180 (1), and both together become
            // TRANS_ROT180 (3). Every other value, including any with bit 4 set, draws
            // untransformed.
            switch (trans) {
                case 1:
                    trans = 2;
                    break;
                case 2:
                    trans = 1;
                    break;
                case 3:
                    trans = 3;
                    break;
                default:
                    trans = 0;
                    break;
            }
            // Modules that reach past the image edge are trimmed. Empty modules and pieces wholly
            // outside the play area are skipped, and the bottom is clipped at GAME_HEIGHT.
            if (rx + rw > imageWidth) {
                rw = imageWidth - rx;
            }
            if (ry + rh > imageHeight) {
                rh = imageHeight - ry;
            }
            if (rw <= 0 || rh <= 0) {
                continue;
            }
            if ((drawY + drawH < 0) || (drawY >= GAME_HEIGHT) || (drawX + drawW < 0) || (drawX >= APP_WIDTH)) {
                continue;
            }
            if (drawY + drawH > GAME_HEIGHT) {
                drawH = GAME_HEIGHT - drawY;
            }
            g.setClip(drawX, drawY, drawW, drawH);
            g.drawRegion(image, rx, ry, rw, rh, trans, drawX, drawY, 20);
        }
    }
    /**
     * Keeps tileBuffer in step with the camera and copies the visible 240x298 part to g. The
     * buffer holds the tiles from the first visible column and row through one extra, so scrolling
     * only needs the newly exposed strips drawn.
     */
    void drawMap(Graphics g) {
        int from;
        int to;

        // With 16-pixel tiles, 240 / 16 + 1 gives 17 columns (272 pixels) and 298 / 16 + 1 gives
        // 20 rows (320 pixels), exactly viewBufWidth and viewBufHeight.
        int firstTileX = cameraX / tileSize;
        int lastTileX = firstTileX + APP_WIDTH / tileSize + 1;
        int firstTileY = cameraY / tileSize;
        int lastTileY = firstTileY + GAME_HEIGHT / tileSize + 1;
        if (needFullRedraw) {
            needFullRedraw = false;
            drawTiles(tileBufferGraphics, firstTileX, firstTileY, lastTileX, lastTileY);
            visibleLeft = firstTileX;
            visibleTop = firstTileY;
            visibleRight = lastTileX;
            visibleBottom = lastTileY;
        }
        // Horizontal scroll. Moving right draws the columns after the old right edge up to the new
        // one; moving left draws from the new left edge to just before the old one. Both cover the
        // new row range.
        if (visibleLeft != firstTileX) {
            if (visibleLeft < firstTileX) {
                from = visibleRight + 1;
                to = lastTileX;
            } else {
                from = firstTileX;
                to = visibleLeft - 1;
            }
            drawTiles(tileBufferGraphics, from, firstTileY, to, lastTileY);
            visibleLeft = firstTileX;
            visibleRight = lastTileX;
        }
        // Vertical scroll does the same for rows over the new column range, so a diagonal move
        // fills both strips and their corner.
        if (visibleTop != firstTileY) {
            if (visibleTop < firstTileY) {
                from = visibleBottom + 1;
                to = lastTileY;
            } else {
                from = firstTileY;
                to = visibleTop - 1;
            }
            drawTiles(tileBufferGraphics, firstTileX, from, lastTileX, to);
            visibleTop = firstTileY;
            visibleBottom = lastTileY;
        }
        // the tile buffer wraps around, so the view may need up to four parts
        int x = cameraX % viewBufWidth;
        // x and y locate the view's corner in the buffer, and x2 and y2 its far edge; a far edge
        // at or before the near one means the view wraps. With viewBufWidth 272 and cameraX 100, x
        // is 100 and x2 is 68, so buffer columns 100-271 fill screen columns 0-171 and buffer
        // columns 0-67 fill 172-239.
        int y = cameraY % viewBufHeight;
        int x2 = (cameraX + APP_WIDTH) % viewBufWidth;
        int y2 = (cameraY + GAME_HEIGHT) % viewBufHeight;
        if (x2 > x) {
            if (y2 > y) {
                drawTileBufferPart(g, x, y, APP_WIDTH, GAME_HEIGHT,
                        0, 0);
            } else {
                drawTileBufferPart(g, x, y, APP_WIDTH, GAME_HEIGHT - y2, 0, 0);
                drawTileBufferPart(g, x, 0, APP_WIDTH, y2, 0, GAME_HEIGHT - y2);
            }
        } else {
            if (y2 > y) {
                drawTileBufferPart(g, x, y, APP_WIDTH - x2, GAME_HEIGHT, 0, 0);
                drawTileBufferPart(g, 0, y, x2, GAME_HEIGHT, APP_WIDTH
                        - x2, 0);
            } else {
                drawTileBufferPart(g, x, y, APP_WIDTH - x2, GAME_HEIGHT - y2, 0, 0);
                drawTileBufferPart(g, x, 0, APP_WIDTH - x2, y2, 0, GAME_HEIGHT - y2);
                drawTileBufferPart(g, 0, y, x2, GAME_HEIGHT - y2, APP_WIDTH - x2, 0);
                drawTileBufferPart(g, 0, 0, x2, y2, APP_WIDTH - x2, GAME_HEIGHT - y2);
            }
        }
    }
    /**
     * Draws map tiles firstTileX..lastTileX by firstTileY..lastTileY, inclusive, into the
     * wrap-around buffer at each tile's wrapped position. Cells outside the map or holding -1 are
     * filled black. Tile flag 0x40 mirrors horizontally (transform 2) and 0x80 flips vertically
     * (transform 1); both together turn the tile 180 degrees (3).
     */
    void drawTiles(Graphics g, int firstTileX, int firstTileY, int lastTileX, int lastTileY) {
        int startX = firstTileX * tileSize % viewBufWidth;
        int drawY = firstTileY * tileSize % viewBufHeight;
        byte tileFlags[] = GameState.tileFlags;
        for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
            int x = startX;
            for (int tileX = firstTileX; tileX <= lastTileX; tileX++) {
                int tileId;
                if (tileX >= 0 && tileX < mapWidth && tileY >= 0
                        && tileY < mapHeight) {
                    tileId = tileY * mapWidth + tileX;
                } else {
                    tileId = -1;
                }
                g.setClip(x, drawY, tileSize, tileSize);
                byte tile;
                if (tileId >= 0 && (tile = tileIndex[tileId]) != -1) {
                    byte flip = tileFlags[tileId];
                    int tileNumber = tile & 0xff;
                    // Tile numbers are read unsigned, so a sheet can supply tiles 0-254, since 255
                    // is the -1 empty marker. With 8 tiles per row, tile 19 comes from row 2,
                    // column 3.
                    int sy = tileNumber / tilesPerRow * tileSize;
                    int sx = tileNumber % tilesPerRow * tileSize;
                    int transform = 0;
                    if ((flip & 0x40) != 0) {
                        transform |= 2;
                    }
                    if ((flip & 0x80) != 0) {
                        transform |= 1;
                    }
                    g.setClip(x, drawY, tileSize, tileSize);
                    g.drawRegion(tileSheet, sx, sy, tileSize, tileSize, transform, x, drawY, 20);
                } else {
                    g.setColor(0);
                    g.fillRect(x, drawY, tileSize, tileSize);
                }
                x += tileSize;
                if (x >= viewBufWidth) {
                    x -= viewBufWidth;
                }
            }
            drawY += tileSize;
            if (drawY >= viewBufHeight) {
                drawY -= viewBufHeight;
            }
        }
    }
    /**
     * Copies the width x height block at (x, y) of tileBuffer to (dx, dy) by clipping to the
     * target and offsetting the whole image.
     */
    void drawTileBufferPart(Graphics g, int x, int y, int width, int height, int dx, int dy) {
        g.setClip(dx, dy, width, height);
        g.drawImage(tileBuffer, dx - x, dy - y, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Pauses the loop when the canvas is hidden. During play it also switches to the pause menu,
     * so play does not resume by itself.
     */
    protected void hideNotify() {
        paused = true;
        if (screen == 17) {
            selection = 0;
            firstEnter = true;
            screen = 20;
        }
    }
    protected void showNotify() {
        paused = false;
    }
    /**
     * Shows this canvas full screen and starts the update thread; each call starts another thread.
     */
    void startGame() {
        System.gc();
        display = Display.getDisplay(CMIDlet.instance);
        display.setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }
    /**
     * Saves scores and flags before destroying the MIDlet.
     */
    void shutdown() {
        saveScores();
        saveFlags();
        CMIDlet.instance.destroyApp(true);
    }
    /**
     * Game loop: one updateState, a repaint request, then serviceRepaints, which waits until paint
     * has finished, and finally a sleep for the rest of the 80 ms frame. The pause checks between
     * steps stop a frame part-way once hideNotify runs. An exception ends the loop without calling
     * shutdown.
     */
    public void run() {
        try {
            while (running) {
                // While paused, the thread yields in a tight loop instead of sleeping.
                if (paused) {
                    Thread.yield();
                    continue;
                }
                if (!paused) {
                    updateState();
                }
                if (!paused) {
                    repaint();
                }
                if (!paused) {
                    serviceRepaints();
                }
                if (!paused) {
                    // lastFrameTime is taken after the sleep, so elapsed covers update and paint
                    // only. The first frame never sleeps, because lastFrameTime starts at 0.
                    long elapsed = System.currentTimeMillis() - lastFrameTime;
                    if (elapsed < frameDuration) {
                        Thread.sleep(frameDuration - elapsed);
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            shutdown();
        } catch (Exception err) {
        }
    }
    /**
     * Key callbacks run on the event thread and only OR bits in. They are synchronized with
     * updateKeys so no bit is lost between the two threads.
     */
    protected synchronized void keyPressed(int code) {
        keysDown |= mapKeyCode(code);
    }
    protected synchronized void keyRepeated(int code) {
        keysDown |= mapKeyCode(code);
    }
    protected synchronized void keyReleased(int code) {
        keysReleased |= mapKeyCode(code);
    }
    /**
     * Folds the event bits into pendingKeys. mask holds keys both pressed and released since the
     * last update; they stay pending for this update even though they are already up. keysReleased
     * keeps mask so the next update clears those taps if they went unused. A quick tap of 5 sets
     * keysDown and keysReleased to 512: this update sees 512, and the next removes it. A held key
     * stays pending until consumed or released, and key repeats set it again.
     */
    synchronized void updateKeys() {
        int mask = keysDown & keysReleased;
        pendingKeys |= keysDown | keysHeld;
        pendingKeys &= ~keysReleased;
        pendingKeys |= mask;
        keysDown = 0;
        keysReleased = mask;
    }
    /**
     * Tests whether any key in mask is pending. When remove is true it also clears those keys so
     * one press triggers only one action. Masks are ORs of mapKeyCode bits. For example,
     * GameState.SELECT is 393728 = 262144|131072|512: the fire key, the right soft key and the 5 key.
     */
    public static boolean consumeKey(int mask, boolean remove) {
        boolean result = (pendingKeys & mask) != 0;
        if (result && remove) {
            pendingKeys &= ~mask;
        }
        return result;
    }
    /**
     * Clears every pending key and reports whether there was any.
     */
    public static boolean consumeAnyKey() {
        if (pendingKeys != 0) {
            pendingKeys = 0;
            return true;
        }
        return false;
    }
    /**
     * Maps each key code to one bit. Device codes -1 to -7 map to 1, 2, 4, 8, 262144, 65536 and
     * 131072, number keys 0-9 map to 16 through 8192, star maps to 16384 and pound to 32768. Any
     * other code maps to 0 and is ignored.
     */
    int mapKeyCode(int code) {
        switch (code) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 262144;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case KEY_POUND:
                return 32768;
            case KEY_STAR:
                return 16384;
            case KEY_NUM0:
                return 16;
            case KEY_NUM1:
                return 32;
            case KEY_NUM2:
                return 64;
            case KEY_NUM3:
                return 128;
            case KEY_NUM4:
                return 256;
            case KEY_NUM5:
                return 512;
            case KEY_NUM6:
                return 1024;
            case KEY_NUM7:
                return 2048;
            case KEY_NUM8:
                return 4096;
            case KEY_NUM9:
                return 8192;
        }
        return 0;
    }
    /**
     * Little-endian 32-bit read; bytes 01 00 00 00 give 1.
     */
    static int readIntLE(byte buffer[], int offset) {
        return (buffer[offset + 3] & 0xff) << 24
                | (buffer[offset + 2] & 0xff) << 16
                | (buffer[offset + 1] & 0xff) << 8
                | buffer[offset] & 0xff;
    }
    /**
     * Reads a value whose width is given by a type code: 0 is one byte through
     * ByteReader.readByte, 1 an unsigned big-endian 16-bit value, 2 a big-endian 32-bit value, and
     * 3 ByteReader.readWord. Any other code reads like 1.
     */
    public static int readTyped(ByteReader reader, int type) throws Exception {
        switch (type) {
            case 0:
                return reader.readByte();
            case 1:
                return readStreamUShort(reader);
            case 2:
                return readStreamInt(reader);
            case 3:
                return reader.readWord();
            default:
                return readStreamUShort(reader);
        }
    }
    /**
     * Reads a length with the given type code, then that many bytes.
     */
    public static byte[] readSizedBytes(ByteReader reader, int type) throws Exception {
        return readFixedBytes(reader, readTyped(reader, type));
    }
    /**
     * readStream reads byte by byte and does not detect the end of the stream, so a short stream
     * fills the tail with 0xff bytes instead of failing.
     */
    public static byte[] readFixedBytes(ByteReader reader, int size) throws Exception {
        byte[] data = new byte[size];
        readStream(reader, data, 0, size);
        return data;
    }
    /**
     * Reads length-prefixed bytes and skips the first two. The remaining bytes become characters
     * through the platform's default encoding, and data shorter than two bytes throws.
     */
    public static String readString(ByteReader reader, int type) throws Exception {
        byte[] data = readSizedBytes(reader, type);
        return new String(data, 2, data.length - 2);
    }
    /**
     * Returns only the pieces that are followed by delim. Text after the last delimiter is
     * dropped. For example, "a#b#" gives {"a","b"}, while "a#b" gives {"a"}.
     */
    static String[] split(String source, String delim) {
        if (source == null || delim == null) {
            return null;
        }
        // The first pass counts delimiters to size the array, and the second cuts the pieces.
        // Empty pieces are kept: "#a#" gives {"", "a"}.
        int count = 0;
        // When no further delimiter is found, the rest is dropped and the loop ends. The same
        // holds for the second loop.
        for (int start = 0, length = source.length(), delimLength = delim.length(); start < length;) {
            start = source.indexOf(delim, start);
            if (start != -1) {
                count++;
                start += delimLength;
            } else {
                start = length;
            }
        }
        String subStrings[] = new String[count];
        int pos = 0;
        for (int start = 0, length = source.length(), index = 0,
             delimLength = delim.length(); pos < length;) {
            pos = source.indexOf(delim, pos);
            if (pos != -1) {
                subStrings[index] = source.substring(start, pos);
                index++;
                pos += delimLength;
                start = pos;
            } else {
                pos = length;
            }
        }
        return subStrings;
    }
    /**
     * Parses /config: a skipped 16-bit value and the stage count. Each stage then gives its group
     * id, name id, briefing id and level count, and each level its code, flags and file name, to
     * which "/" is prepended. Two length-prefixed text blobs follow, each after a skipped 16-bit
     * value, and are split on '~' into texts and names. Numbers here are unsigned big-endian
     * 16-bit values.
     */
    public void loadConfig() throws Exception {
        InputStream stream = "/config".getClass().getResourceAsStream("/config");
        ByteReader reader = new ByteReader(stream);
        readTyped(reader, 1);
        int count = readTyped(reader, 1);
        stageGroups = new short[count];
        stageNameIds = new short[count];
        briefingIds = new short[count];
        levelCodes = new short[count][];
        levelFlags = new short[count][];
        levelFiles = new String[count][];
        totalLevels = 0;
        for (int i = 0; i < count; i++) {
            System.gc();
            stageGroups[i] = (short) readTyped(reader, 1);
            stageNameIds[i] = (short) readTyped(reader, 1);
            briefingIds[i] = (short) readTyped(reader, 1);
            int num = readTyped(reader, 1);
            totalLevels += num;
            levelCodes[i] = new short[num];
            levelFlags[i] = new short[num];
            levelFiles[i] = new String[num];
            for (int j = 0; j < num; j++) {
                levelCodes[i][j] = (short) readTyped(reader, 1);
                levelFlags[i][j] = (short) readTyped(reader, 1);
                levelFiles[i][j] = "/" + readString(reader, 1);
            }
        }
        // The score tables need the total level count, so they load here, between the level table
        // and the text.
        loadScores(totalLevels * SCORE_ARRAY_SIZE);
        readTyped(reader, 1);
        byte textBuffer[] = readSizedBytes(reader, 1);
        int textOffset = textBuffer.length;
        readTyped(reader, 1);
        byte[] nameBuffer = readSizedBytes(reader, 1);
        // Both blobs are widened byte by byte into one char array, so byte 0xE9 becomes character
        // U+00E9 without any charset decoding.
        char[] charBuffer = new char[textOffset + nameBuffer.length];
        for (int i = 0; i < charBuffer.length; i++) {
            if (i < textOffset) {
                charBuffer[i] = (char) (textBuffer[i] & 0xff);
            } else {
                charBuffer[i] = (char) (nameBuffer[i - textOffset] & 0xff);
            }
        }
        textBuffer = null;
        nameBuffer = null;
        texts = split(new String(charBuffer, 0, textOffset), "~");
        names = split(new String(charBuffer, textOffset,
                charBuffer.length - textOffset), "~");
        charBuffer = null;
        stream.close();
        System.gc();
    }
    /**
     * Parses /proto: a count byte, then for each prototype a byte count followed by that many
     * 16-bit entries in the layout described at protos.
     */
    public static void loadProto() throws Exception {
        InputStream stream = "/proto".getClass().getResourceAsStream("/proto");
        ByteReader reader = new ByteReader(stream);
        int count = readTyped(reader, 0);
        protos = new short[count][];
        for (int i = 0; i < count; i++) {
            System.gc();
            int num = readTyped(reader, 0);
            protos[i] = new short[num];
            for (int j = 0; j < num; j++) {
                protos[i][j] = (short) readTyped(reader, 1);
            }
        }
        stream.close();
    }
    /**
     * Loads a level in small steps, one per call, so each frame can repaint the progress bar.
     * Steps run in order: 1-7 count up, 8-9 open the level file, 10-14 tile sheet, 15-21 map
     * header, 22-29 cells and flags, 30-40 objects, 41-45 level strings, 46-57 open /common, 58-62
     * shared sprites, 63-82 sprite sets, 83-98 images, 99 start. Each step keeps reading the
     * stream where the previous one stopped.
     */
    public static void advanceLoading(int levelGroup, int levelIndex, boolean restarted)
            throws Exception {
        // First step: the splash image is released so its memory is free for the level.
        if (loadProgress < 1) {
            splashImage = null;
            keepTileSheet = 0;
            loadedStage = levelGroup;
            loadProgress = 1;
        } else if (loadProgress < 8) {
            loadProgress++;
        } else if (loadProgress < 10) {
            System.gc();

            stream = levelFiles[levelGroup][levelIndex].getClass().getResourceAsStream(levelFiles[levelGroup][levelIndex]);
            reader = new ByteReader(stream);

            loadProgress = 10;
        } else if (loadProgress < 15) {
            System.gc();
            // Byte 1 means the tile sheet is embedded in the level file. Any other value means a
            // file name follows.
            if ((readTyped(reader, 0) == 1)) {
                // The record's first 8 bytes are dropped before decoding; the rest is a packed
                // image for decodeImage.
                byte[] imageRecord = readSizedBytes(reader, 2);
                byte[] imageData = new byte[imageRecord.length - 8];
                System.arraycopy(imageRecord, 8, imageData, 0, imageData.length);
                tileSheet = decodeImage(imageData);
                imageRecord = null;
                imageData = null;
            } else {
                // The external sheet is read the same way, but from its own resource.
                String file = "/" + readString(reader, 1);
                if (keepTileSheet == 0) {
                    tileSheet = null;
                    InputStream stream = file.getClass().getResourceAsStream(file);
                    byte[] imageRecord = readSizedBytes(new ByteReader(stream), 2);
                    stream.close();
                    byte[] imageData = new byte[imageRecord.length - 8];
                    System.arraycopy(imageRecord, 8, imageData, 0, imageData.length);
                    tileSheet = decodeImage(imageData);
                    imageRecord = null;
                    imageData = null;
                }
            }
            loadProgress = 15;
        } else if (loadProgress < 22) {
            System.gc();
            mapWidth = readTyped(reader, 1);
            mapHeight = readTyped(reader, 1);
            int size = readTyped(reader, 1);
            readTyped(reader, 1);
            tileSize = size;
            int shift = 0;
            // Computes log2(tileSize); 16 gives 4. tileSize must be a power of two, or i never
            // equals it and the loop never ends.
            for (int i = 1; i != tileSize; i <<= 1) {
                shift++;
            }
            tileShift = shift;
            System.gc();
            // Buffer sizes are the view plus two tiles, rounded down to a multiple of tileSize.
            // With 16-pixel tiles, (240 + 32) & ~15 = 272 and (298 + 32) & ~15 = 320.
            viewBufWidth = (APP_WIDTH + (tileSize << 1))
                    & ~(tileSize - 1);
            viewBufHeight = (GAME_HEIGHT + (tileSize << 1))
                    & ~(tileSize - 1);
            // exitLevel releases tileBuffer, so a new one is created for each load.
            if (tileBuffer == null) {
                tileBuffer = Image.createImage(viewBufWidth, viewBufHeight);
                tileBufferGraphics = tileBuffer.getGraphics();
            }
            System.gc();
            tilesPerRow = tileSheet.getWidth() >> tileShift;
            // Scroll limits are the map's pixel size minus the view; a 40-tile-wide map of
            // 16-pixel tiles gives 640 - 240 = 400.
            GameState.maxScrollX = (short) ((mapWidth << tileShift) - APP_WIDTH);
            GameState.maxScrollY = (short) ((mapHeight << tileShift) - GAME_HEIGHT);
            GameState.mapWidth = mapWidth;
            GameState.mapHeight = mapHeight;
            GameState.tileSize = tileSize;
            GameState.tileShift = tileShift;
            loadProgress = 22;
        } else if (loadProgress < 30) {
            System.gc();
            int mapSize = mapWidth * mapHeight;
            // A kept tileIndex, left after a retry, is reused and its bytes are skipped in
            // the stream so the reader stays aligned.
            if (tileIndex == null) {
                tileIndex = readFixedBytes(reader, mapSize);
            } else {
                reader.skip(mapSize);
            }
            // Bit 0 of the next byte picks the flag format: either a per-tile-number table
            // expanded over the map, where empty cells get 7, or one flag byte per cell.
            boolean flagsPerTileNumber = (readTyped(reader, 0) & 1) == 1;
            if (flagsPerTileNumber) {
                GameState.tileFlags = new byte[mapSize];
                byte tileNumberFlags[] = readSizedBytes(reader, 1);
                for (int i = 0; i < tileIndex.length; i++) {
                    if (tileIndex[i] == -1) {
                        GameState.tileFlags[i] = 7;
                    } else {
                        GameState.tileFlags[i] = tileNumberFlags[tileIndex[i] & 0xff];
                    }
                }
                tileNumberFlags = null;
            } else {
                GameState.tileFlags = readFixedBytes(reader, mapSize);
            }
            loadProgress = 30;
            System.gc();
        } else if (loadProgress < 41) {
            System.gc();
            System.gc();
            // Object table: the entry count, zone count, door count, a skipped value and the
            // highest record index size GameState's arrays. Each entry starts with a code byte.
            // -128 is a zone, other negative codes are doors (-127 locked), and a non-negative
            // code is a sprite record of that many bytes.
            int count = readTyped(reader, 1);
            GameState.objects = new Sprite[count];
            int zones = readTyped(reader, 1);
            int doors = readTyped(reader, 1);
            readTyped(reader, 1);
            int lastRecord = readTyped(reader, 1);
            GameState.zoneBounds = new short[zones][4];
            GameState.zoneDoorCount = new byte[zones];
            GameState.zoneDoors = new byte[zones][];
            GameState.doorLocked = new boolean[doors];
            GameState.doorX = new short[doors];
            GameState.doorY = new short[doors];
            GameState.doorZoneA = new byte[doors];
            GameState.doorZoneB = new byte[doors];
            GameState.objectDoor = new byte[lastRecord + 1];
            byte zoneIndex = 0;
            byte doorIndex = 0;
            for (int i = 0; i < count; i++) {
                int code = readTyped(reader, 0);
                if (code < 0) {
                    if (code != -128) {
                        GameState.doorX[doorIndex] = (short) readTyped(reader, 1);
                        GameState.doorY[doorIndex] = (short) readTyped(reader, 1);
                        GameState.doorZoneA[doorIndex] = (byte) readTyped(reader, 0);
                        GameState.doorZoneB[doorIndex] = (byte) readTyped(reader, 0);
                        if (code == -127) {
                            GameState.doorLocked[doorIndex] = true;
                        }
                        GameState.objectDoor[i] = doorIndex;
                        doorIndex++;
                    } else {
                        // A zone record gives the size of its door list, then its four 16-bit
                        // bounds.
                        int num = readTyped(reader, 0);
                        GameState.zoneDoors[zoneIndex] = new byte[num];
                        GameState.zoneBounds[zoneIndex][0] = (short) readTyped(reader, 1);
                        GameState.zoneBounds[zoneIndex][1] = (short) readTyped(reader, 1);
                        GameState.zoneBounds[zoneIndex][2] = (short) readTyped(reader, 1);
                        GameState.zoneBounds[zoneIndex][3] = (short) readTyped(reader, 1);
                        zoneIndex++;
                    }
                    // Zone and door entries leave null in GameState.objects at their index.
                    GameState.objects[i] = null;
                } else {
                    GameState.objects[i] = readSprite(i, reader, code);
                }
            }
            // Lists each door under both of its zones. The door count in each zone record must
            // match the number of doors naming that zone, or zoneDoors overflows.
            for (byte i = 0; i < doors; i++) {
                byte zone = GameState.doorZoneA[i];
                GameState.zoneDoors[zone][GameState.zoneDoorCount[zone]] = i;
                GameState.zoneDoorCount[zone]++;
                zone = GameState.doorZoneB[i];
                GameState.zoneDoors[zone][GameState.zoneDoorCount[zone]] = i;
                GameState.zoneDoorCount[zone]++;
            }
            loadProgress = 41;
        } else if (loadProgress < 46) {
            int count = readTyped(reader, 1);
            GameState.levelStrings = new String[count];
            for (int i = 0; i < count; i++) {
                GameState.levelStrings[i] = readString(reader, 1);
            }
            loadProgress = 46;
            // The level file ends here, and its stream is closed and released.
            stream.close();
            stream = null;
            reader = null;
            System.gc();
            GameState.levelStrings = null;
        } else if (loadProgress < 55) {
            loadProgress = 55;
        } else if (loadProgress < 58) {
            stream = "/common".getClass().getResourceAsStream("/common");
            reader = new ByteReader(stream);
            loadProgress = 58;
        } else if (loadProgress < 63) {
            // Shared sprites from /common are assigned to fixed roles by their protoId. Prototype
            // 15 fills the teammate slot given by params[1] when that slot is below 4.
            GameState.teammates = new Sprite[4];
            int count = readTyped(reader, 1);
            for (int i = 0; i < count; i++) {
                System.gc();
                int code = readTyped(reader, 0);
                Sprite sprite = readSprite(-1, reader, code);
                short protoId = sprite.protoId;
                if (protoId == 14) {
                    GameState.explosionSprite = sprite;
                } else if (protoId == 16) {
                    Npc.sniper = sprite;
                } else if (protoId == 17) {
                    GameState.itemSprite = sprite;
                } else if (protoId == 19) {
                    GameState.crosshairSprite = sprite;
                } else if (protoId == 18) {
                    GameState.timerSprite = sprite;
                } else if (protoId == 20) {
                    GameState.clockSprite = sprite;
                } else if (protoId == 21) {
                    GameState.mapIconSet = sprite.spriteSet;
                } else if (protoId == 15) {
                    short slot = sprite.params[1];
                    if (slot < 4) {
                        GameState.teammates[slot] = sprite;
                    }
                }
            }
            System.gc();
            loadProgress = 63;
        } else if (loadProgress < 64) {
            // The sprite set count sizes the per-set tables that the following steps fill.
            int count = readTyped(reader, 1);
            Sprite.imageIds = new int[count];
            Sprite.modules = new byte[count][];
            Sprite.frames = new byte[count][][];
            Sprite.animations = new byte[count][][];
            loadIndex = 0;
            loadProgress = 64;
        } else if (loadProgress < 83) {
            readTyped(reader, 1);
            Sprite.imageIds[loadIndex] = readTyped(reader, 1);
            int num = readTyped(reader, 0);
            Sprite.modules[loadIndex] = readFixedBytes(reader, num * 4);
            num = readTyped(reader, 0);
            Sprite.frames[loadIndex] = new byte[num][];
            for (int i = 0; i < num; i++) {
                int frameSize = readTyped(reader, 0);
                Sprite.frames[loadIndex][i] = readFixedBytes(reader, frameSize * 4);
            }

            System.gc();
            num = readTyped(reader, 0);
            Sprite.animations[loadIndex] = new byte[num][];
            for (int i = 0; i < num; i++) {
                Sprite.animations[loadIndex][i] = readSizedBytes(reader, 0);
            }
            System.gc();
            loadIndex++;
            loadProgress = 64 + (19 * loadIndex) / Sprite.imageIds.length;
            if (loadIndex == Sprite.imageIds.length) {
                loadIndex = 0;
                loadProgress = 83;
            }
        } else if (loadProgress < 85) {
            System.gc();
            // The image count sizes frameImages.
            int count = readTyped(reader, 1);
            frameImages = new Image[count];
            loadProgress = 85;
        } else if (loadProgress < 99) {
            byte[] imageRecord = readSizedBytes(reader, 2);
            System.gc();
            byte[] imageData = new byte[imageRecord.length - 8];
            System.arraycopy(imageRecord, 8, imageData, 0, imageData.length);
            frameImages[loadIndex] = decodeImage(imageData);
            imageRecord = null;
            imageData = null;
            System.gc();
            loadIndex++;
            // Progress is 85 + 14 * loaded / total. The common file is closed after the last
            // image.
            loadProgress = 85 + (14 * loadIndex) / frameImages.length;
            if (loadIndex == frameImages.length) {
                loadIndex = 0;
                loadProgress = 99;
                stream.close();
                stream = null;
                reader = null;
            }
        } else {
            stream = null;
            reader = null;
            // Final step: the UI atlas and HUD image load, then GameState.startLevel receives the
            // restart flag; 100 tells updateState that loading is done.
            loadImages(true);
            GameState.startLevel(restarted);
            loadProgress = 100;
        }
        System.gc();
        // Logs free memory after each step.
        System.out.println("1> : " + Runtime.getRuntime().freeMemory());
    }
    /**
     * Builds a sprite from a record of size bytes. Every field present in the record subtracts
     * its byte count from size, and whatever remains is read as 2-byte parameter
     * overrides.
     */
    public static Sprite readSprite(int index, ByteReader reader, int size) throws Exception {
        Sprite sprite;
        int proto = readTyped(reader, 0);
        int mode = readTyped(reader, 0);
        size -= 2;
        short renderer;
        // Mode bit 0x80, or any negative mode byte, means an explicit 16-bit renderer word
        // follows; otherwise the prototype's word is used. Renderer bit 0x1000 makes an Npc and
        // bit 0x100 a Projectile.
        if ((mode & ~0x7f) != 0) {
            renderer = (short) readTyped(reader, 1);
            size -= 2;
        } else {
            renderer = protos[proto][0];
        }
        if ((renderer & 0x1000) != 0) {
            sprite = new Npc();
        } else if ((renderer & 0x100) != 0) {
            sprite = new Projectile();
        } else {
            sprite = new Sprite();
        }
        sprite.index = (short) index;
        // The renderer word doubles as the sprite's flags, whose bits 0x01 and 0x02 mirror it in
        // drawSprite.
        sprite.flags = renderer;
        sprite.spriteSet = (byte) protos[proto][1];
        // Bit 0x40 means a pose byte follows, and bit 0x20 means four 16-bit bounding-box values
        // follow. Absent fields come from the prototype.
        if ((mode & 0x40) != 0) {
            sprite.pose = (byte) readTyped(reader, 0);
            size--;
        } else {
            sprite.pose = (byte) protos[proto][2];
        }
        sprite.bbox = new short[4];
        if ((mode & 0x20) != 0) {
            sprite.bbox[0] = (short) readTyped(reader, 1);
            sprite.bbox[1] = (short) readTyped(reader, 1);
            sprite.bbox[2] = (short) readTyped(reader, 1);
            sprite.bbox[3] = (short) readTyped(reader, 1);
            size -= 8;
        } else {
            sprite.bbox[0] = protos[proto][3];
            sprite.bbox[1] = protos[proto][4];
            sprite.bbox[2] = protos[proto][5];
            sprite.bbox[3] = protos[proto][6];
        }
        sprite.x = (short) readTyped(reader, 1);
        sprite.y = (short) readTyped(reader, 1);
        size -= 4;
        // Parameters start as the prototype's defaults from entry 7 on, and each remaining 2-byte
        // pair in size overrides one. Size 10 with no optional fields leaves 10 - 2 - 4 = 4 bytes,
        // which is two overrides.
        int length = protos[proto].length - 7;
        sprite.params = new short[length];
        System.arraycopy(protos[proto], 7, sprite.params, 0, length);
        length = size >> 1;
        // each override holds a parameter index, an 11-bit value and a sign bit
        for (int j = 0; j < length; j++) {
            // For 0x9805, the index bits give 0x1800 >> 11 = 3, the value is 5 and the sign bit is
            // set, so params[3] becomes -5.
            short param = (short) readTyped(reader, 1);
            int which = (param & (0xf << 11)) >> 11;
            sprite.params[which] = (short) (param & 0x7ff);
            if ((param & ~0x7fff) != 0) {
                sprite.params[which] = (short) -sprite.params[which];
            }
        }
        // params[0] serves as the prototype id that advanceLoading uses to assign shared sprites.
        sprite.protoId = sprite.params[0];
        return sprite;
    }
    /**
     * Switches between the two image sets so only one is in memory. true loads the UI atlas and a
     * 240x22 HUD image and drops the splash; false drops those and loads /splash.png. menuLines is
     * cleared either way, and load errors are ignored.
     */
    public static void loadImages(boolean ui) {
        try {
            menuLines = null;
            if (ui) {
                splashImage = null;
                uiSprites = Image.createImage("/interface.png");
                hudImage = Image.createImage(APP_WIDTH, 22);
                hudGraphics = hudImage.getGraphics();
            } else {
                uiSprites = null;
                hudImage = null;
                hudGraphics = null;
                splashImage = Image.createImage("/splash.png");
            }
            System.gc();
        } catch (Exception err) {
        }
    }
    /**
     * Dot effect over the play area. Particles are kept in map coordinates within a 240x298 window
     * anchored at GameState.viewX and viewY, and wrapping keeps them on screen while the view
     * scrolls. Each time the wind timer runs out, a new direction of -1 or +1 is chosen after 13
     * to 27 frames, and most particles adopt it.
     */
    private void drawRain(Graphics g) {
        Random random = new Random();
        if (!rainInit) {
            for (int i = 0; i < particleCount; i++) {
                // nextInt() % 100 lies in -99..99, so the starting offsets reach at most 237
                // pixels to either side. After adding 240 in the wrap below, the value stays
                // non-negative.
                particleX[i] = ((random.nextInt() % 100) * APP_WIDTH /
                        100) + GameState.viewX;
                particleY[i] = ((random.nextInt() % 100) * GAME_HEIGHT /
                        100) + GameState.viewY;
                particleDir[i] = random.nextInt() % 2;
                particleType[i] = (byte) ((random.nextInt() % 2));
            }
            rainInit = true;
        }
        g.setColor(255, 255, 255);
        if (weatherOn) {
            if (windTimer <= 1) {
                windTimer = weatherPeriod + random.nextInt() % 8;
                windDir = random.nextInt() % 2;
                while (windDir == 0) {
                    windDir = random.nextInt() % 2;
                }
            } else {
                windTimer--;
            }
        }
        for (int i = 0; i < particleCount; i++) {
            if (weatherOn) {
                particleX[i] += particleDir[i];
                particleY[i] += 1;
                particleX[i] = (particleX[i] - GameState.viewX +
                        APP_WIDTH) % APP_WIDTH + GameState.viewX;
                particleY[i] = (particleY[i] - GameState.viewY +
                        GAME_HEIGHT) % GAME_HEIGHT + GameState.viewY;
                if (windTimer <= 1) {
                    // nextInt() % 10 is below -6 only for -9, -8 and -7, so a few particles get
                    // their own random direction whenever the wind changes.
                    if (random.nextInt() % 10 < -6) {
                        particleDir[i] = random.nextInt() % 2;
                        while (particleDir[i] == 0) {
                            particleDir[i] = random.nextInt() % 2;
                        }
                    } else {
                        particleDir[i] = windDir;
                    }
                }
            }
            // A nonzero type draws a single pixel; type 0 draws a 2x2 outline.
            if (particleType[i] != 0) {
                g.drawLine(particleX[i] - GameState.viewX,
                        particleY[i] - GameState.viewY,
                        particleX[i] - GameState.viewX,
                        particleY[i] - GameState.viewY);
            } else {
                g.drawRect(particleX[i] - GameState.viewX,
                        particleY[i] - GameState.viewY, 1, 1);
            }
        }
    }
    /**
     * Streak effect using the first snowCount particles, spaced 8 pixels apart at first. Type 0
     * moves 3 pixels left and 5 down per frame and draws a short diagonal; other types move 5 left
     * and 7 down and draw a 7 by 13 pixel streak. Positions wrap within the view window as in
     * drawRain.
     */
    private void drawWind(Graphics g) {
        Random random = new Random();
        if (!snowInit) {
            for (int i = 0; i < snowCount; i++) {
                particleX[i] = i * 8;
                particleY[i] = ((random.nextInt() % 100) * GAME_HEIGHT /
                        100) + GameState.viewY;
                particleSpeed[i] = snowBaseSpeed + (random.nextInt() % 6);
                particleDir[i] = Math.abs((snowDrift + (
                        random.nextInt() %
                                5)));
                particleType[i] = (byte) ((random.nextInt() % 6));
            }
            snowInit = true;
        }
        g.setColor(167, 167, 167);
        if (weatherOn) {
            if (windTimer <= 1) {
                windTimer = weatherPeriod + (random.nextInt() % 80);
                windDir = Math.abs(random.nextInt() % 5);
            }
        }
        for (int i = 0; i < snowCount; i++) {
            if (weatherOn) {
                if (particleType[i] == 0) {
                    particleY[i] += 5;
                    particleX[i] -= 3;
                } else {
                    particleY[i] += 7;
                    particleX[i] -= 5;
                }
                particleY[i] = (particleY[i] - GameState.viewY +
                        GAME_HEIGHT) % GAME_HEIGHT + GameState.viewY;
                particleX[i] = (particleX[i] - GameState.viewX +
                        APP_WIDTH) % APP_WIDTH + GameState.viewX;
                // particleDir random-walks within 0-5, and a value past 5 is set back to 4.
                int rand = random.nextInt() % 10;
                if (rand > 8) {
                    particleDir[i]++;
                }
                if (rand < 2) {
                    particleDir[i]--;
                }
                if (particleDir[i] < 0) {
                    particleDir[i] = 0;
                }
                if (particleDir[i] > 5) {
                    particleDir[i] = 4;
                }
            }
            if (particleType[i] == 0) {
                g.drawLine(particleX[i] - GameState.viewX,
                        particleY[i] - GameState.viewY,
                        particleX[i] - GameState.viewX - 1,
                        particleY[i] - GameState.viewY + 1);
            } else {
                g.drawLine(particleX[i] - GameState.viewX,
                        particleY[i] - GameState.viewY,
                        particleX[i] - GameState.viewX - 7,
                        particleY[i] - GameState.viewY + 13);
            }
        }
    }
    /**
     * kind 0 draws names[index] at a map position converted to screen coordinates. Any other kind
     * draws a red circle of diameter index at (x, y) as given, without subtracting the camera.
     */
    public static void drawTargetMark(Graphics g, int x, int y, int index, int kind) {
        if (kind == 0) {
            drawText(g, names[index],
                    x - cameraX, y - cameraY, 17,
                    (byte) 16, 0);
        } else {
            g.setClip(0, 0, APP_WIDTH, GAME_HEIGHT);
            g.setColor(16711680);
            g.drawArc(x, y, index, index, 0, 360);
        }
    }
    /**
     * Rebuilds a packed image into a complete PNG file in outBuffer, lets Image.createImage decode
     * it, and releases the buffer right after.
     */
    public static Image decodeImage(byte packed[]) {
        System.gc();
        encodePng(packed, 1);
        System.gc();
        Image img = Image.createImage(outBuffer, 0, outBuffer.length);
        outBuffer = null;
        System.gc();
        return img;
    }
    /**
     * Appends the low bytes of value, most significant first, and advances writePos. A byte count
     * outside 1-4 writes nothing.
     */
    private static void writeInt(int value, int bytes) {
        switch (bytes) {
            case 1:
                outBuffer[writePos++] = (byte) (value);
                break;
            case 2:
                outBuffer[writePos++] = (byte) (value >> 8);
                outBuffer[writePos++] = (byte) (value);
                break;
            case 3:
                outBuffer[writePos++] = (byte) (value >> 16);
                outBuffer[writePos++] = (byte) (value >> 8);
                outBuffer[writePos++] = (byte) (value);
                break;
            case 4:
                outBuffer[writePos++] = (byte) (value >> 24);
                outBuffer[writePos++] = (byte) (value >> 16);
                outBuffer[writePos++] = (byte) (value >> 8);
                outBuffer[writePos++] = (byte) (value);
                break;
        }
    }
    /**
     * Big-endian 32-bit read.
     */
    private static int readBigEndianInt(byte buffer[], int offset) {
        return (buffer[offset++] & 0xff) << 24 | (buffer[offset++] & 0xff) << 16
                | (buffer[offset++] & 0xff) << 8
                | buffer[offset++] & 0xff;
    }
    /**
     * Fills the standard CRC-32 table for the reflected polynomial 0xEDB88320. The conditional
     * expressions emulate an unsigned right shift: for a negative c, c >> 1 copies the sign bit,
     * and the XOR clears it again.
     */
    private static void buildCrcTable() {
        crcReady = true;
        int c;
        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000);
                } else {
                    c = c >> 1 >= 0 ? c >> 1 : c >> 1 ^ 0x80000000;
                }
            }
            crcTable[n] = c;
        }
    }
    /**
     * Table-driven CRC-32 as PNG chunks use it. Callers pass -1 as the start value and the result
     * is inverted at the end, so each call checks one complete span. The shifted branch gives c
     * >>> 8 for a negative c: for 0x80000000, clearing the top bit, shifting and setting bit 23
     * yields 0x00800000.
     */
    private static int crc32(int crc, byte[] bytes, int off, int len) {
        int c = crc;
        if (!crcReady) {
            buildCrcTable();
        }
        for (int n = 0; n < len; n++) {
            int shifted;
            if (c >= 0) {
                shifted = c >> 8;
            } else {
                shifted = (c ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (c ^ bytes[off + n]) & 0xff;
            c = crcTable[index] ^ shifted;
        }
        return ~c;
    }
    /**
     * Adler-32 as zlib requires after the data: a sums the bytes plus 1, and b sums the running a,
     * both modulo 65521. For bytes 1, 2, a is 4 and b is 2 + 4 = 6, giving 0x00060004.
     */
    private static int adler32(byte[] buf, int off, int len) {
        int a = 1;
        int b = 0;
        int index = 0;
        while (index < len) {
            int val = buf[index + off];
            if (val < 0) {
                val += 256;
            }
            a = (a + val) % 65521;
            b = (b + a) % 65521;
            index++;
        }
        return (b << 16) + a;
    }
    /**
     * Writes the tRNS chunk that a set packedTransparent asks for. Its bytes are all 0xff except a
     * final 0, so palette entry len-1 is transparent, and its CRC covers the type plus data.
     */
    private static void writeTrnsChunk(int len) {
        writeInt(len, 4);
        int index = writePos;
        writeInt(1951551059, 4);
        // With len 1, as writePngHeader passes, the data is the single byte 0, so palette entry 0
        // is transparent.
        for (int i = 0; i < len - 1; i++) {
            writeInt(0xff, 1);
        }
        writeInt(0, 1);
        writeInt(crc32(-1, outBuffer, index, len + 4), 4);
    }
    /**
     * Header word layout: bit 31 is the flag that adds a tRNS chunk, bit 30 picks the bit depth
     * (0 gives 4, 1 gives 8), bits 19-29 hold the width and bits 8-18 the height. The low byte is
     * the palette entry count minus one, so 3 bytes are allowed per RGB entry. For example, a low
     * byte of 15 gives (15+1)*3 = 48 palette bytes.
     */
    private static void parseHeader(byte header[], int index) {
        int v = readBigEndianInt(header, index);
        packedTransparent = (v >> 31) & 1;
        if (((v >> 30) & 1) == 0) {
            packedBitDepth = 4;
        } else {
            packedBitDepth = 8;
        }
        // For example, the word 0x40500A0F gives bit depth 8, width 10, height 10 and 48 palette
        // bytes.
        paletteSize = ((v & 0xff) + 1) * 3;
        packedHeight = (v >> 8) & 0x7ff;
        packedWidth = (v >> 19) & 0x7ff;
    }
    /**
     * Computes the row size and the total PNG size before the buffer is allocated. Writes past
     * pngSize would overflow outBuffer, so these sums have to match what writePngHeader
     * and writeChunkEnd emit.
     */
    private static int computeLayout(int width, int height, int bitDepth,
                                     int paletteSize, int transparent) {
        int byteWidth = width;
        if (width % 2 == 0) {
            oddWidth = false;
        } else {
            oddWidth = true;
        }
        // At 4 bits per pixel two pixels share a byte, rounded up, so width 7 needs 4 bytes per
        // row.
        if (bitDepth == 4) {
            if (oddWidth) {
                byteWidth = (width >> 1) + 1;
            } else {
                byteWidth = (width >> 1);
            }
        }
        trnsChunkSize = transparent == 0 ? 0 : 13;
        // Each scanline carries one extra leading byte for the PNG filter type, so width 10 at 8
        // bits and height 10 give 11 * 10 = 110 bytes. With 48 palette bytes and no tRNS, pngSize
        // is then 33 + 60 + 0 + 133 + 12 = 238.
        packedLen = (byteWidth + 1) * height;
        // sizes of the PNG signature and chunks around the raw image data
        pngSize = 33 + (paletteSize + 12) + trnsChunkSize + (packedLen + 11 + 12) + 12;
        // Position of the first raw scanline byte. It lies past the signature and IHDR (33 bytes),
        // the PLTE chunk (paletteSize+12), the optional tRNS chunk, and then 4 bytes into IDAT: the
        // length and type words come first in the chunk, but the 7 header bytes written after them
        // are not counted. Adler-32 in writeChunkEnd starts at writePos, not at this value.
        dataOffset = 33 + paletteSize + 12 + trnsChunkSize + 4;
        return byteWidth;
    }
    /**
     * Allocates outBuffer at pngSize and writes, in order: the PNG signature; the IHDR chunk with
     * its CRC over bytes 12-28; the PLTE chunk copied from the packed record, with its CRC from
     * byte 37; an optional tRNS chunk; and the start of the IDAT chunk up to the stored-block
     * header. encodePng and writeChunkEnd write the data and trailers.
     */
    private static void writePngHeader(byte buffer[], int width, int height,
                                       int bitDepth, int paletteSize, int offset, int transparent, int len) {
        outBuffer = new byte[pngSize];
        writePos = 0;
        writeInt(-1991225785, 4);
        writeInt(218765834, 4);
        writeInt(13, 4);
        writeInt(1229472850, 4);
        writeInt(width, 4);
        writeInt(height, 4);
        switch (bitDepth) {
            case 4:
                writeInt(4, 1);
                break;
            case 8:
                writeInt(8, 1);
                break;
        }
        writeInt(50331648, 4);
        writeInt(crc32(-1, outBuffer, 12, 17), 4);
        writeInt(paletteSize, 4);
        writeInt(1347179589, 4);
        System.arraycopy(buffer, offset, outBuffer, writePos, paletteSize);
        writePos += paletteSize;
        writeInt(crc32(-1, outBuffer, 37, paletteSize + 4), 4);
        if (transparent != 0) {
            writeTrnsChunk(1);
        }
        writeInt(11 + len, 4);
        writeInt(1229209940, 4);
        writeInt(7904257, 3);
        // Stored-block lengths are little-endian while writeInt writes big-endian, so the low 16
        // bits of len are byte-swapped: 300 (0x012C) becomes 0x2C01 and is written as 2C 01,
        // followed by its complement. len must fit in 16 bits, the limit of one stored block.
        int lenLE = ((len << 8 | len >> 8 & 0xFF) & 0xFFFF);
        writeInt(lenLE, 2);
        writeInt(~lenLE, 2);
    }
    /**
     * Finishes the file after encodePng has copied len data bytes at writePos. It writes the
     * Adler-32 of those bytes, the IDAT CRC over everything from start, then a complete IEND
     * chunk, and writePos must end exactly at pngSize.
     */
    private static void writeChunkEnd(int start, int len) {
        int checksum = adler32(outBuffer, writePos, len);
        writePos += len;
        writeInt(checksum, 4);
        int span = writePos - start;
        writeInt(crc32(-1, outBuffer, start, span), 4);
        writeInt(0, 4);
        writeInt(1229278788, 4);
        writeInt(-1371381630, 4);
    }
    /**
     * The first 4 bytes of a packed record are a big-endian header word. The palette of
     * paletteSize bytes follows it, and after that come packedLen bytes of raw filtered
     * scanlines, which are copied directly into a stored (uncompressed) zlib block.
     */
    private static void encodePng(byte[] packed, int flag) {
        int i = 0;
        parseHeader(packed, i);
        int width = packedWidth;
        int height = packedHeight;
        computeLayout(width, height, packedBitDepth, paletteSize, packedTransparent);
        i += 4;
        writePngHeader(packed, width, height, packedBitDepth, paletteSize, i, packedTransparent, packedLen);
        // The scanlines are copied straight into the stored block from just after the palette in
        // the packed record.
        System.arraycopy(packed, i + paletteSize, outBuffer, writePos, packedLen);
        writeChunkEnd(dataOffset, packedLen);
    }
    /**
     * Stores the hint ids and looks up their texts. An id of 2000 keeps the previous text, which
     * drawHints then does not draw.
     */
    public static void setHints(short left, short right) {
        if (left != 2000) {
            hintLeftText = texts[left];
        }
        if (right != 2000) {
            hintRightText = texts[right];
        }
        hintLeft = left;
        hintRight = right;
    }
    /**
     * Chooses the soft-key hints for each screen and always raises redraw, so menu code calls it
     * after any change that should rebuild the back buffer. On screen 17 the hints follow the
     * dialog state in activeFlags[15] and GameState.dialogMode.
     */
    public static void setHintsForState(int screen) {
        switch (screen) {
            case 0:
            case 1:
            case 15:
                setHints((short) 51, (short) 52);
                break;
            case 3:
            case 7:
                setHints((short) 51, (short) 2000);
                break;
            case 4:
                if (rank == -2) {
                    setHints((short) 51, (short) 2000);
                } else {
                    setHints((short) 2000, (short) 52);
                }
                break;
            case 17:
                if (activeFlags[15] > 0 && GameState.dialogAnim <= 0) {
                    if (GameState.dialogMode == 1) {
                        setHints((short) 2000, (short) 120);
                    } else {
                        setHints((short) 56, (short) 55);
                    }
                } else {
                    setHints((short) 2000, (short) 120);
                }
                break;
            case 18:
                setHints((short) 2000, (short) 128);
                break;
            case 19:
                setHints((short) 2000, (short) 52);
                break;
            case 20:
            case 35:
                if (exitPromptOpen) {
                    setHints((short) 55, (short) 56);
                } else {
                    setHints((short) 2000, (short) 52);
                }
                break;
            case 21:
                setHints((short) 2000, (short) 128);
                break;
            default:
                setHints((short) 2000, (short) 2000);
                break;
        }
        redraw = true;
    }
    /**
     * Small arrows for scroll and selection cues. 0 points up and 2 down, as 5-pixel-wide
     * triangles centred on x; 1 points right and 3 left, as 9-pixel-tall triangles whose tip lies
     * 4 pixels from x.
     */
    public static void drawArrow(Graphics g, int x, int y, int direction, int color) {
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(color);
        switch (direction) {
            case 0:
                g.drawLine(x, y - 2, x, y - 2);
                g.drawLine(x - 1, y - 1, x + 1, y - 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            case 1:
                int lx = x + 5 - 1;
                for (int i = 4; i >= 0; i--) {
                    g.drawLine(lx - i, y - i, lx - i, y + i);
                }
                break;
            case 2:
                g.drawLine(x, y + 2, x, y + 2);
                g.drawLine(x - 1, y + 1, x + 1, y + 1);
                g.drawLine(x - 2, y, x + 2, y);
                break;
            case 3:
                lx = x - 5 + 1;
                for (int i = 4; i >= 0; i--) {
                    g.drawLine(lx + i, y - i, lx + i, y + i);
                }
                break;
        }
    }
    /**
     * Reads length bytes one call at a time and returns length, or -1 if read throws. The end of
     * the stream is not detected, so -1 reads are stored as 0xff.
     */
    static int readStream(InputStream in, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset + i] = (byte) in.read();
            }
            return length;
        } catch (Exception err) {
            return -1;
        }
    }
    /**
     * Reads 4 or 2 bytes in either byte order. Any other length returns the single signed byte at
     * offset.
     */
    static int readNumber(byte bytes[], int offset, int length, boolean bigEndian) {
        if (length == 4) {
            if (bigEndian) {
                return (bytes[offset] & 0xff) << 24
                        | (bytes[offset + 1] & 0xff) << 16
                        | (bytes[offset + 2] & 0xff) << 8
                        | bytes[offset + 3] & 0xff;
            }
            return (bytes[offset + 3] & 0xff) << 24
                    | (bytes[offset + 2] & 0xff) << 16
                    | (bytes[offset + 1] & 0xff) << 8
                    | bytes[offset] & 0xff;

        } else if (length == 2) {
            if (bigEndian) {
                return (bytes[offset] & 0xff) << 8
                        | bytes[offset + 1] & 0xff;
            }
            return (bytes[offset + 1] & 0xff) << 8
                    | bytes[offset] & 0xff;
        }
        return bytes[offset];
    }
    /**
     * Big-endian unsigned 16-bit read: bytes 01 F0 give 1 * 256 - 16 + 256 = 496 (0x01F0).
     */
    static final int readUnsignedShort(byte bytes[], int offset) {
        int v = bytes[offset++];
        if (v < 0) {
            v += 256;
        }
        v = (v << 8) + bytes[offset];
        if (bytes[offset] < 0) {
            v += 256;
        }
        return v;
    }
    /**
     * Both stream readers fill the shared static readBuf, so they must not run on two threads at
     * once.
     */
    static int readStreamInt(InputStream in) {
        try {
            for (int i = 0; i < 4; i++) {
                readBuf[i] = (byte) in.read();
            }
            return readNumber(readBuf, 0, 4, true);
        } catch (Exception err) {
            return -1;
        }
    }
    static int readStreamUShort(InputStream in) {
        try {
            for (int i = 0; i < 2; i++) {
                readBuf[i] = (byte) in.read();
            }
            return readUnsignedShort(readBuf, 0);
        } catch (Exception err) {
            return -1;
        }
    }
    /**
     * Creates and prefetches one player per file, and the index in files is the sound id for
     * playSound; for example 8 is /sfx_menu_browse.mid and 9 is /sfx_menu_valid.mid. Indices 4 and
     * 6 are WAV and the rest MIDI. An exception stops the loop, leaving later entries null.
     */
    void loadSounds() {
        if (soundDisabled) {
            return;
        }
        try {
            String files[] = {
                    "/m_mission_failed.mid", "/m_mission_success.mid",
                    "/m_title.mid", "/sfx_door.mid", "/sfx_enemy_killed.wav",
                    "/sfx_explosion.mid", "/sfx_grenade_trigger.wav",
                    "/sfx_gunshot.mid", "/sfx_menu_browse.mid",
                    "/sfx_menu_valid.mid", "/sfx_message.mid"
            };
            int count = 11;
            soundCount = count;
            players = new Player[count];
            String type = "audio/midi";
            for (int i = 0; i < count; i++) {
                InputStream in = files[i].getClass().getResourceAsStream(files[i]);
                if (i == 4 || i == 6) {
                    type = "audio/x-wav";
                } else {
                    type = "audio/midi";
                }
                players[i] = Manager.createPlayer(in, type);
                players[i].prefetch();
                in = null;
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
    /**
     * Plays sound id, first stopping the previously started player if it is still running, so at
     * most one sound plays at a time. Nothing happens while sound is off or when id is out of
     * range.
     */
    public static void playSound(int id, int repeat) {
        try {
            if (soundDisabled) {
                return;
            }
            if (!soundOn) {
                return;
            }
            if (id < 0 || id >= soundCount) {
                return;
            }
            if (currentSound > -1 && players[currentSound].getState() == Player.STARTED) {
                players[currentSound].stop();
            }
            currentSound = id;
            players[currentSound].start();
        } catch (Exception err) {
        }
    }
    /**
     * Stops the last started player and forgets it; errors are ignored.
     */
    public static void stopSound() {
        try {
            if (currentSound >= 0) {
                players[currentSound].stop();
                currentSound = -1;
            }
        } catch (Exception err) {
        }
    }
    /**
     * Full-screen dialog frame: a striped background, a bordered panel from y 10 down to the
     * footer, an optional 38-pixel footer box, and a title tab centred at the top holding text.
     */
    public void drawDialog(Graphics g, String text, boolean withFooter) {
        int footerHeight = dialogMargin;
        if (withFooter) {
            footerHeight = dialogHeight;
        }
        g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(743021);
        g.fillRect(0, 0, APP_WIDTH, APP_HEIGHT);
        g.setColor(0x003e52);
        for (int y = 0; y < APP_HEIGHT; y += 2) {
            g.drawLine(0, y, APP_WIDTH, y);
        }
        g.setColor(31, 32, 54);
        g.fillRect(dialogMargin, dialogTop, APP_WIDTH - (2 * dialogMargin),
                APP_HEIGHT - footerHeight - dialogTop);
        g.setColor(88, 89, 115);
        g.drawRect(dialogMargin, dialogTop, APP_WIDTH - (2 * dialogMargin),
                APP_HEIGHT - footerHeight - dialogTop);
        for (int y = dialogTop + 1; y < APP_HEIGHT - footerHeight - 1;
             y += 2) {
            g.drawLine(dialogMargin + 1, y, APP_WIDTH - (
                    dialogMargin + 1), y);
        }
        g.setColor(0);
        g.drawRect(dialogMargin + 1, dialogTop + 1,
                APP_WIDTH - ((dialogMargin + 1) << 1),
                APP_HEIGHT - footerHeight - ((dialogMargin + 1) << 1));
        if (withFooter) {
            g.setColor(31, 32, 54);
            g.fillRect(dialogMargin, APP_HEIGHT - footerHeight + dialogMargin,
                    230, footerHeight - 2 * dialogMargin);
            g.setColor(88, 89, 115);
            g.drawRect(dialogMargin, APP_HEIGHT - footerHeight + dialogMargin,
                    (APP_WIDTH - dialogMargin * 2),
                    footerHeight - (dialogMargin * 2));
            for (int y = APP_HEIGHT - footerHeight + (
                    dialogMargin + 1); y <= APP_HEIGHT - dialogMargin; y += 2) {
                g.drawLine(dialogMargin + 1, y,
                        APP_WIDTH - (dialogMargin + 1), y);
            }
            g.setColor(0);
            g.drawRect(dialogMargin + 1, APP_HEIGHT
                            - footerHeight + (dialogMargin + 1),
                    APP_WIDTH - ((dialogMargin + 1) << 1),
                    footerHeight - (((dialogMargin + 1) << 1)));
        }
        // The padding keeps the tab width even (odd widths get 7, even widths get 6), so half is
        // exact and the tab stays centred.
        int titleWidth = smallFont.stringWidth(text);
        if (titleWidth % 2 != 0) {
            titleWidth += 7;
        } else {
            titleWidth += 6;
        }
        int half = titleWidth / 2;
        g.setColor(31, 32, 54);
        // The title tab is (10 - 2) * 2 = 16 rows tall, starting at y 2.
        int bgHeight = (dialogTop - 2) * 2;
        g.fillRect(APP_WIDTH / 2 - half, 2, titleWidth, bgHeight);
        g.setColor(88, 89, 115);
        for (int y = 3; y < bgHeight + 2; y += 2) {
            g.drawLine(APP_WIDTH / 2 - half, y, APP_WIDTH / 2 + half, y);
        }
        g.drawRect(APP_WIDTH / 2 - half - 1, 1, titleWidth + 2,
                bgHeight + 1);
        g.setColor(0);
        g.drawRect(APP_WIDTH / 2 - half, 2,
                titleWidth, bgHeight - 1);
        g.setColor(16777215);
        if (text != null) {
            g.setClip(0, 0, APP_WIDTH, APP_HEIGHT);
            g.setColor(16777215);
            g.setFont(smallFont);
            drawText(g, text,
                    121, 3, 17,
                    (byte) 0, 0);
        }
    }
}
