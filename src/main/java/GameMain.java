import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/** 游戏主界面对象，完成所有运行逻辑 */
final class GameMain extends GameCanvas implements Runnable {

    //==========================================
    //以下为静态对象
    public static boolean userActive   = false;
    /**
     * Set on every key event and on show. The sliding menus (1, 21, 22, 40) repaint their whole
     * background only while this is true, and paintMenu clears it after drawing a menu's rows.
     */
    public static boolean redrawNeeded = false;
    /**
     * Cleared each time a race is built in updateFrame.
     */
    public static boolean transitionDone = false;
    /**
     * Loaded once in loadAssets and disposed in shutdown; a failed load leaves it null.
     */
    static Texture carTexture = null;
    /**
     * When set, the fonts get the colour lists below, the language menu is cut to two entries on
     * the first frame, and getMenuLabel swaps one label string.
     */
    static boolean advancedMode = false;
    /**
     * One colour list per font, in the order titleFont, headerFont, bodyFont, infoFont; each row's
     * length is passed to BitmapFont as the colour count.
     */
    static final int[][] tierColors = {
            { 16777215, 16247928, 16711680 },
            { 16777215, 16247928, 12040119, 16777215 },
            { 16777215 },
            { 16777215 }
    };

    //==========================================
    public boolean exitRequested = false;

    /**
     * Platform locale upper-cased, or empty when the property is missing; on a first run its first
     * two letters pick languageIndex.
     */
    public static String locale;
    public static int    languageIndex   = 0;
    /**
     * True when the locale matched none of the five prefixes. The language menu is then shown
     * before the sound prompt, and a release of code -11 there requests exit.
     */
    public static boolean unknownLocale  = false;
    public static int keyPressCount   = 0;
    public static int keyReleaseCount = 0;
    public static int keyRepeatCount  = 0;
    public static int spareCounter = 0;
    public static int spareValue   = 0;

    /**
     * 176x176 offscreen buffer handed to race.render; created on the first race frame and dropped
     * when a race ends.
     */
    private Image  frameImage = null;
    private int    frameCount = 0;
    /**
     * Current screen id. Menu screens share their id with the menu item that opens them; 7 is the
     * running race, 57 builds the race, 6 and 58 show race info first, 0 is loading, and -1 exists
     * only for the first frame, which paints nothing.
     */
    private short  screenState = -1;
    /**
     * On screen 0 it counts 20 frames down before first-run loading and is then 0, which lets the
     * progress bar show. Elsewhere it rises once a frame, and (blinkTick & 4) toggles blinking
     * text every 4 frames.
     */
    private short  blinkTick;

    public RaceScene race;

    private CarSelector carMenu;

    private Image[]  logoImages;
    private Image    flagImage;
    private Image    copImage;

    private Image[]        menuImages;
    private MenuBackdrop   menuSprite;
    private Image[]  splashImages;
    private Image[]  trackImages;

    private Image  lockImage;
    private int    carIndex;

    private int    trackIndex;

    private short  raceMode;
    public boolean careerRace;
    private Image  selectArrow;
    private Image  backArrow;
    private static boolean introPlayed     = false;
    private static boolean selectVisible   = true;
    private static int     cursorOffset;
    private static int     cursorStep;
    private static int     fpsFrames;
    private static long    fpsWindowStart;
    private static long    nowMillis;

    public static byte controlScheme;
    public static byte soundEnabled;
    public static int loadProgress;
    public static boolean musicAllowed    = true;
    static String              resourcePath;
    static int                 resourceCount;
    static int[]                resourceOffsets;
    static byte[][]             resourceCache;
    private BitmapFont        textFont;
    private int                normalColor;
    private int                selectedColor;
    private int                disabledColor;

    public static BitmapFont titleFont;
    public static BitmapFont headerFont;
    public static BitmapFont bodyFont;
    public static BitmapFont infoFont;

    /**
     * Text x for the four rows of main menu 1, right-aligned with anchor 24 (RIGHT | TOP), so each
     * row ends further left; the row's slide offset is added on top.
     */
    private static final int[] menuItemX = { 131, 117, 105, 96 };

    /**
     * Per row, [0] is the start x and [1] the current x of a sliding menu row. handleSelect and
     * goBack reset [1] to [0], and paintMenu subtracts 18 a frame down to 0: row 0 runs 176, 158,
     * ..., 14 and reaches 0 on frame 10, and row 5 from 213 takes 12 frames.
     */
    private static final int[][] slideOffsets = {
            { 176, 176 }, { 183, 183 }, { 191, 191 },
            { 198, 198 }, { 205, 205 }, { 213, 213 }
    };

    /**
     * Indexed by position in menuItems, not by item id: entry i is the string id for menuItems[i].
     * getMenuLabel uses the first row with a given id, so id 28, listed at positions 8 and 17,
     * always shows string 106.
     */
    private int[] stringIndexMap = {
            63, 86, 87, 85, 25, 26, 27, 28, 106, 88, 0, 89,
            91, 9, 9, 9, 9, 9, 9, 9, 9, 9, 29, 30, 31, 92,
            9, 93, 59, 9, 9, 9, 9, 94, 95, 96, 97, 98, 9,
            9, 9, 9, 9, 1, 2, 3, 4, 5
    };

    /**
     * One row per track offset 0..2. Screen 4 shows column 0 as a string id and column 2 plus 131
     * as a second string id.
     */
    private static final int[][] trackStats = {
            { 122, 100, 0, 0 },
            { 123, 200, 1, 1 },
            { 124, 300, 2, 2 }
    };

    /**
     * These counts bound the loops in syncMenuFlags and the clamping in setStage, so they must not
     * exceed the lengths of stageDone, modeOwned and trackOwned.
     */
    private static int stageCount      = 5;

    private static int modeCount       = 4;

    private static int trackCount      = 3;

    /**
     * Stage value meaning no career stage is chosen; setStage keeps it and sets stepIndex to -1.
     * resetSaveData and unlockAll both select it.
     */
    private static int noSelection     = 255;
    private static int firstStage      = 0;
    private static int secondStage     = 1;
    private static int thirdStage      = 2;
    private static int fourthStage     = 3;
    private static int lastStage       = 4;
    boolean alreadyCleared;

    /**
     * Rewards per stage, indexed by stage. Column 1 holds a track id from 41, column 2 a CarSelector
     * unlock index, column 3 a mode id from 24, and column 4 the stageDone entry set on clear. -1
     * means none. Column 0 is never read here.
     */
    private int[][] stageTable = {
            { 0, 42, CarSelector.secondCar, -1, GameMain.secondStage },
            { 0, 43, CarSelector.thirdCar, -1, GameMain.thirdStage },
            { 0, -1, CarSelector.fourthCar, 27, GameMain.fourthStage },
            { 0, -1, CarSelector.fifthCar, -1, GameMain.lastStage },
            { 0, -1, -1, -1, -1 }
    };

    private static int slotTrack  = 1;
    private static int slotUnlock = 2;
    private static int slotMode   = 3;
    private static int slotStage  = 4;
    /**
     * The lengths fix the record sizes: 5 unlocks, 4 modes, 3 tracks, 5 stages. At first only unlock
     * 1, modes 0..2, track 0 and stage 0 are available.
     */
    private boolean[] defaultUnlockFlags = { false, true, false, false, false };
    private boolean[] defaultModeFlags   = { true, true, true, false };
    private boolean[] defaultTrackFlags  = { true, false, false };
    private boolean[] defaultStageFlags  = { true, false, false, false, false };
    /**
     * Default records per track, indexed by track in updateRecord. Lower is better.
     */
    private int[] defaultTrialTimes = { 190000, 222000, 400000 };
    private int[] defaultBestTimes  = { 201000, 222000, 400000 };
    private int[] defaultChaseTimes = { 30000, 30000, 30000 };
    private boolean[] trackOwned;
    private boolean[] stageDone;
    private boolean[] modeOwned;
    private boolean[] unlockOwned;

    public int[] trialTimes;

    public int[] bestTimes;
    public int[] chaseTimes;
    private boolean allUnlocked;
    /**
     * Current career stage 0..4 or noSelection; stepIndex is the current row of stageInfo and is
     * meant to stay inside stageRanges[stageIndex].
     */
    private int stageIndex = GameMain.firstStage;
    private int stepIndex = 0;

    /**
     * One row per race step: unlock index used as carIndex, 0-based track index 0..2, and mode id
     * 25..27. stageRanges gives each stage its inclusive span of rows here, e.g. stage 2 covers
     * rows 3..5.
     */
    private int[][] stageInfo = {
            { CarSelector.starterCar, 0, 25 },
            { CarSelector.secondCar, 1, 25 },
            { CarSelector.secondCar, 0, 26 },
            { CarSelector.thirdCar, 2, 25 },
            { CarSelector.thirdCar, 1, 26 },
            { CarSelector.thirdCar, 0, 25 },
            { CarSelector.fourthCar, 1, 27 },
            { CarSelector.fourthCar, 0, 25 },
            { CarSelector.fourthCar, 2, 26 },
            { CarSelector.fifthCar, 0, 27 },
            { CarSelector.fifthCar, 1, 25 },
            { CarSelector.fifthCar, 2, 25 },
            { CarSelector.fifthCar, 1, 27 }
    };

    private int[][] stageRanges = {
            { 0, 0 }, { 1, 2 }, { 3, 5 }, { 6, 8 }, { 9, 12 }
    };

    /**
     * Action set by enterRaceSelect and run by handleMenuAction once the race reports confirmed: 0
     * races again, 1 moves to the next step, 2 handles a cleared stage, 3 starts the next step at
     * once, 4 returns to the menus.
     */
    int nextAction;
    /**
     * Each row is an item id and an enabled flag, 1 on and 0 off; -1 rows are placeholders.
     * syncMenuFlags rewrites the flags of the stage, mode and track rows; disabled rows are drawn
     * with disabledColor and skipped by the cursor.
     */
    private short[][] menuItems = {
            { 20, 1 }, { 21, 1 }, { 22, 1 }, { 23, 1 }, { 24, 1 },
            { 25, 1 }, { 26, 1 }, { 27, 1 }, { 28, 1 }, { 29, 1 },
            { 40, 1 }, { 30, 1 }, { 55, 1 }, { 32, 1 }, { 33, 1 },
            { 34, 1 }, { 35, 1 }, { 28, 1 }, { 31, 1 }, { -1, 1 },
            { -1, 1 }, { -1, 1 },

            { 41, 1 }, { 42, 1 }, { 43, 1 }, { 2, 1 }, { 3, 1 },
            { 4, 1 }, { 6, 1 }, { -1, 1 }, { -1, 1 }, { -1, 1 },
            { -1, 1 },

            { 49, 0 }, { 50, 0 }, { 51, 0 }, { 52, 0 }, { 53, 0 },

            { 66, 1 }, { -1, 1 }, { -1, 1 }, { -1, 1 }, { -1, 1 },

            { 44, 1 }, { 45, 1 }, { 46, 1 }, { 47, 1 }, { 48, 1 }
    };

    // 每个菜单三项：菜单编号、首项下标、末项下标
    private short[] menuLayout = {
            1, 0, 3, 20, 4, 7, 22, 8, 12, 5, 13, 18,
            8, 19, 21, 4, 22, 24, 21, 33, 37, 40, 43, 47
    };

    /**
     * Row offset within the current menu, kept in cursorMin..cursorMax by the move methods;
     * setCursorRange sets all three.
     */
    private short menuCursor;
    private short cursorMax;
    private short cursorMin;

    /**
     * Ten screen ids to return to, with backStackTop the index of the top; slot 0 holds -1 as a
     * floor.
     */
    private short[] backStack;

    private short backStackTop;
    /**
     * 0 stops the game loop, 1 pauses it while hidden or before the first show, 2 runs frames.
     * Painting, tickInput and pollKeys do nothing at 1, and the key callbacks drop their events.
     */
    private byte   loopState;
    private static Thread gameThread   = null;
    private static Thread watchdogThread = null;
    boolean   needsRepaint = false;
    /**
     * Busy flag that hideNotify and showNotify wait on in 100 ms sleeps before setting it for
     * their own work.
     */
    boolean   eventBusy    = false;
    int       eventDepth   = 2;
    /**
     * Set by showNotify; the game loop clears it after its next frame and restarts the screen's
     * music there, on the game thread.
     */
    public boolean showPending = false;

    /**
     * Stage chosen from list 21 while another stage is in progress; confirming row 0 on screen 66
     * switches to it.
     */
    int pendingStage = 0;
    /**
     * Name of the single RecordStore that holds all eight save records.
     */
    private static String saveStoreName = "AUGT3D";

    /**
     * Vertical shift added to the lower panels of the car, track and info screens; with 110 the
     * first car stat line sits at y 139.
     */
    public static int layoutOffsetY = 110;
    public static int menuOffsetY   = 55;
    public static int columnOffsetX = 41;

    /**
     * Masks built from keyTable column 1. The key callbacks fill pressedMask and releasedMask,
     * tickInput folds them into heldState, and consumeKey reads and clears heldState.
     * keyLockFrames counts frames during which input is dropped.
     */
    private static int heldState;
    private static int pressedMask;
    private static int releasedMask;
    private static int stickyMask;
    private static int keyLockFrames;
    // 作弊键序列，输入完成后解锁全部内容
    int[] cheatCode = { 4, 8, 2, 512 };

    int cheatIndex = 0;
    long cheatTime  = 0L;

    public static int releasedKeys = 0;
    /**
     * One row per key code: [0] code, [1] mask bit, [2] repeat count, [3] zeroed on each event,
     * [4] press pending, [5] release pending, [6] 1 when pollKeys takes that key's race input from
     * getKeyStates and drops these pending flags.
     */
    private static int[][] keyTable = {
            { -1, 4096,   0, 0, 0, 0, 1 },

            { -2, 8192,   0, 0, 0, 0, 1 },

            { -3, 16384,  0, 0, 0, 0, 1 },

            { -4, 32768,  0, 0, 0, 0, 1 },

            { -5, 262144, 0, 0, 0, 0, 1 },

            { -6, 65536,  0, 0, 0, 0, 0 },

            { -7, 131072, 0, 0, 0, 0, 0 },

            { '0', 1,    0, 0, 0, 0, 0 },
            { '1', 2,    0, 0, 0, 0, 0 },
            { '2', 4,    0, 0, 0, 0, 1 },
            { '3', 8,    0, 0, 0, 0, 0 },
            { '4', 16,   0, 0, 0, 0, 1 },
            { '5', 32,   0, 0, 0, 0, 1 },
            { '6', 64,   0, 0, 0, 0, 1 },
            { '7', 128,  0, 0, 0, 0, 1 },
            { '8', 256,  0, 0, 0, 0, 1 },
            { '9', 512,  0, 0, 0, 0, 1 },
            { '*', 1024, 0, 0, 0, 0, 0 },
            { '#', 2048, 0, 0, 0, 0, 0 },

            { -11, 524288, 0, 0, 0, 0, 0 }
    };

    /**
     * Canvas action state from getKeyStates at this poll and the one before; tryKeyAction compares
     * the two to find edges.
     */
    public static int keysDown      = 0;
    public static int keysPrev      = 0;
    /**
     * Action bits held when the canvas was hidden. They are masked out of keysDown until a key
     * event for that action clears its bit.
     */
    public static int ignoredKeys   = 0;

    /**
     * Twelve players, built lazily, and their source streams, both indexed by track id 0..11.
     */
    private static Player[] musicPlayers;
    static ByteArrayInputStream[] musicStreams;
    /**
     * Id of the last started track, or -1 after a stop; playSound stops it before starting
     * another.
     */
    public static int currentTrack = -1;
    static StringTable stringTable = null;
    /**
     * Scroll position shared by the credits and version screens; set to 10 on entry and raised by
     * scrollStep each frame.
     */
    int scrollY = 0;

    int scrollStep = 2;
    private int creditsEnd;

    String creditsText = null;
    String versionText = null;

    private int versionEnd;
    /**
     * Reward column 1..3 of stageTable shown on the rewards screen 68.
     */
    int menuSlot = 1;

    /**
     * Picks the font and the three palette indices paintMenu uses for normal, highlighted and
     * disabled menu rows; loadGameImages passes headerFont with 0, 1 and 2.
     */
    private void setTextColors(
            BitmapFont font, int normal, int selected, int disabled) {

        this.textFont      = font;
        this.normalColor   = normal;
        this.selectedColor = selected;
        this.disabledColor = disabled;
    }

    /**
     * Counts the reward columns 1..3 of a stageTable row that are not -1; paintRewards shows the
     * slot arrows only when this is above 1. Row 4 gives 0.
     */
    private int countSlots(int stage) {
        int count = 0;
        for (int i = 1; i < 4; i++) {

            if (stageTable[stage][i] != -1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Reads column 4 of the stage row, the stageDone index that clearing the stage sets, and
     * reports that flag. A row with -1 there, such as stage 4, is never done.
     */
    private boolean isStageDone(int stage) {
        if (stage < 0 || stage > stageCount) {

            return false;
        }
        else {

            int done;

            if ((done = stageTable[stage][slotStage]) != -1 && stageDone[done]) {

                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Mode ids 25..27 map to strings 26..28; any other id gives string 9.
     */
    private String getModeName(int index) {
        switch (index) {

            case 25:
                return StringTable.getString(0, 26);

            case 26:
                return StringTable.getString(0, 27);

            case 27:
                return StringTable.getString(0, 28);

            default:
                return StringTable.getString(0, 9);
        }
    }

    /**
     * Track ids 41..43 map to strings 29..31; any other id gives string 8.
     */
    private String getTrackName(int index) {
        switch (index) {

            case 41:
                return StringTable.getString(0, 29);

            case 42:
                return StringTable.getString(0, 30);

            case 43:
                return StringTable.getString(0, 31);

            default:
                return StringTable.getString(0, 8);
        }
    }

    /**
     * Mode ids 25..27 map to description strings 32..34; any other id gives string 8.
     */
    private String getModeDescription(int index) {
        switch (index) {

            case 25:
                return StringTable.getString(0, 32);

            case 26:
                return StringTable.getString(0, 33);

            case 27:
                return StringTable.getString(0, 34);

            default:
                return StringTable.getString(0, 8);
        }
    }

    /**
     * Clamps the index into 0..stageCount-1 and moves stepIndex to that stage's first row:
     * setStage(7) gives stage 4 at step 9, setStage(-2) stage 0 at step 0. noSelection is kept as
     * is with step -1.
     */
    final void setStage(int index) {
        if (index == noSelection) {

            this.stageIndex = noSelection;
            stepIndex = -1;
        }
        else {

            if (index < 0) {
                index = 0;
            }

            if (index >= stageCount) {
                index = stageCount - 1;
            }

            this.stageIndex = index;
            stepIndex  = stageRanges[this.stageIndex][0];
        }
    }

    /**
     * lastStage (4) is used here as a stage index. The result is true only on row 12, the
     * final step of stage 4.
     */
    public final boolean isLastStage() {
        if (stepIndex == stageRanges[stageIndex][1] &&
                stageIndex == lastStage) {

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True when the current step is the last row of its stage, e.g. step 5 in stage 2. A stage
     * must be selected, since noSelection is not a row of stageRanges.
     */
    public final boolean isStageEnd() {
        if (stepIndex == stageRanges[stageIndex][1]) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Ids are turned into indices by subtracting their base: track ids start at 41, mode ids at 24.
     * For example track 42 sets trackOwned[1] and mode 27 sets modeOwned[3]. alreadyCleared ends true when
     * the row has no stage flag. Otherwise it holds the flag's value before this call, so false
     * means the flag was newly set.
     */
    final void applyUnlocks(int stage) {
        int track;
        if ((track = stageTable[stage][slotTrack]) != -1) {
            trackOwned[track - 41] = true;
        }

        int unlock;
        if ((unlock = stageTable[stage][slotUnlock]) != -1) {

            unlockOwned[unlock] = true;
        }

        int mode;

        if ((mode = stageTable[stage][slotMode]) != -1) {

            modeOwned[mode - 24] = true;
        }

        int done = stageTable[stage][slotStage];
        alreadyCleared = true;

        if (done != -1) {

            alreadyCleared = stageDone[done];
            stageDone[done] = true;
        }
    }

    /**
     * menuLayout[19], [4] and [16] give the first item of menus 21, 20 and 4 (entries 33, 4 and
     * 22). The loaded arrays must be at least stageCount, modeCount and trackCount long.
     */
    final void syncMenuFlags() {

        for (int i = 0; i < stageCount; i++) {
            if (stageDone[i]) {
                menuItems[menuLayout[19] + i][1] = 1;
            }
            else {
                menuItems[menuLayout[19] + i][1] = 0;
            }
        }

        for (int i = 0; i < modeCount; i++) {
            if (modeOwned[i]) {
                menuItems[menuLayout[4] + i][1] = 1;
            }
            else {
                menuItems[menuLayout[4] + i][1] = 0;
            }
        }

        for (int i = 0; i < trackCount; i++) {
            if (trackOwned[i]) {
                menuItems[menuLayout[16] + i][1] = 1;
            }
            else {
                menuItems[menuLayout[16] + i][1] = 0;
            }
        }
    }

    /**
     * item picks the table: 25 bestTimes, 26 trialTimes, 27 chaseTimes, each indexed by kind. Lower
     * is better, and a value is stored only if it is strictly smaller, so an equal time reports no
     * change. Any other item returns false.
     */
    public final boolean updateRecord(int kind, int item, int value) {
        boolean changed = false;

        switch (item) {

            case 25:
                if (value < bestTimes[kind]) {
                    bestTimes[kind] = value;
                    changed = true;
                }

                break;

            case 26:
                if (value < trialTimes[kind]) {
                    trialTimes[kind] = value;
                    changed = true;
                }

                break;

            case 27:
                if (value < chaseTimes[kind]) {
                    chaseTimes[kind] = value;
                    changed = true;
                }

                break;

            default:
                break;
        }

        return changed;
    }

    /**
     * In a career race with flag set, finishing the final step of the last stage only sets
     * allUnlocked and returns without saving. The flag is stored by the next writeSaveData.
     */
    public final void recordResult(int kind, int item, int value, boolean flag) {
        int accepted = 0;

        if (flag && careerRace) {
            if (isLastStage()) {

                allUnlocked = true;

                return;
            }
            else {
                accepted = 1;
            }
        }

        // When the result was already accepted (career race with flag set), the short-circuit skips
        // updateRecord entirely. The records stay as they are, but the save is still written.
        // Otherwise the save is written only when a record improved.
        if (accepted != 0 || updateRecord(kind, item, value)) {

            writeSaveData();
        }
    }

    /**
     * Loads only what is missing of Menu0..Menu2, the backdrop and the two soft-key arrows, so
     * repeated calls are cheap. Menu2 only feeds MenuBackdrop and is dropped right after, so
     * menuImages[2] stays null once menuSprite exists. A failed load ends the method and leaves
     * the later images unloaded.
     */
    private void loadMenuImages() {
        try {

            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {

                    menuImages[i] = Image.createImage("/Res/Menu" + i + ".png");
                }
            }

            if (menuSprite == null) {

                menuSprite = new MenuBackdrop(menuImages[2]);
                menuSprite.init();
                menuImages[2] = null;

                System.gc();
            }

            if (selectArrow == null) {

                selectArrow = Image.createImage("/Res/select.png");
            }

            if (backArrow == null) {

                backArrow = Image.createImage("/Res/back.png");
            }

        }
        catch (Exception e) {
        }
    }

    /**
     * Mode 0 copies the current race's setup so that action 0 can run it again. trackNumber is
     * 1-based and trackIndex 0-based (RaceScene receives trackIndex + 1), so trackNumber 2 gives
     * trackIndex 1.
     */
    public final void enterRaceSelect(int mode) {
        // Input is dropped for two frames so the key that chose the action does not reach the next
        // screen.
        lockKeys(2);

        if (mode == 0) {
            trackIndex = race.trackNumber - 1;
            carIndex = RaceScene.carIndex;
            raceMode = (short)race.raceMode;
        }

        nextAction = mode;
    }

    /**
     * Runs the action queued by enterRaceSelect after the race has been released. The branches
     * lead either to a loading screen (58 or 6), to the rewards or final screen, or back to the
     * menus; an unknown action only flushes input.
     */
    private void handleMenuAction(int action) {
        switch (action) {

            // Next row of the same stage. The step is saved, and loadGameImages then puts the
            // screen on main menu 1 with a fresh back stack.
            case 1:
                stepIndex++;

                writeSaveData();
                loadGameImages();

                break;

            // Stage cleared: its rewards are unlocked, the menu flags refreshed and the progress
            // saved. After the final step of the last stage, screen 59 is shown.
            case 2:
                if (isLastStage()) {

                    applyUnlocks(stageIndex);
                    syncMenuFlags();

                    loadMenuImages();

                    screenState = 59;

                    stageIndex++;

                    writeSaveData();
                }
                else {

                    // The next stage starts at its first row. loadGameImages sets screen 1, which
                    // is then replaced: a first clear shows rewards screen 68 with 1 and 21 on the
                    // back stack, a repeat clear opens stage list 21 directly.
                    applyUnlocks(stageIndex);
                    syncMenuFlags();

                    setStage(++stageIndex);

                    writeSaveData();
                    loadGameImages();

                    if (!alreadyCleared) {

                        pushState((short)1);
                        pushState((short)21);

                        screenState = 68;

                        // nextSlot moves menuSlot to the next column of the cleared stage's row
                        // that is not -1; after the increment that row is stageIndex - 1.
                        nextSlot();
                    }
                    else {

                        pushState((short)1);
                        screenState = 21;

                        setCursorRange(0, -1, 0);
                    }
                }

                break;

            // Moves to the next row and loads its car, track and mode at once, going to loading
            // screen 58 without visiting the menus.
            case 3:
                stepIndex++;

                trackIndex = stageInfo[stepIndex][1];
                carIndex = stageInfo[stepIndex][0];
                raceMode = (short)stageInfo[stepIndex][2];

                careerRace = true;

                loadMenuImages();

                screenState = 58;

                writeSaveData();

                break;

            // Replays with the setup enterRaceSelect(0) copied, through info screen 58 for a
            // career race or 6 otherwise.
            case 0:
                loadMenuImages();
                pushState((short)-1);

                if (careerRace) {
                    screenState = 58;
                }
                else {

                    screenState = 6;
                }

                break;

            // Back to the menus: loadGameImages sets screen 1, then the stage list 21 (career) or
            // the mode menu 20 is opened over it with 1 pushed for back.
            case 4:
                loadGameImages();

                if (careerRace) {
                    pushState((short)1);
                    screenState = 21;

                    setCursorRange(0, -1, 0);
                }
                else {

                    pushState((short)1);
                    screenState = 20;
                }

                break;

            default:
                break;
        }

        // Drops keys still held from the race so they do not act on the new screen.
        flushInput();
    }

    /**
     * Clears the 176x220 canvas to black and shows it at once, then starts paused (loopState 1) so
     * the game thread idles until showNotify or resumeGame wakes it. Only the logo is loaded here;
     * the rest waits for screen 0 in updateFrame. A watchdog thread at minimum priority runs
     * beside the game thread.
     */
    GameMain() {
        super(false);

        super.getGraphics().setColor(0);
        super.getGraphics().fillRect(0, 0, 176, 220);

        super.repaint();
        super.serviceRepaints();
        super.setFullScreenMode(true);

        loopState   = 1;
        blinkTick = 20;
        splashImages = new Image[3];
        menuImages   = new Image[3];
        trackImages  = new Image[3];
        logoImages   = new Image[5];
        locale      = System.getProperty("microedition.locale");
        locale      = locale == null ? "" : locale.toUpperCase();

        for (int i = 0; i < 3; i++) {

            menuImages[i] = null;
            menuSprite = null;
        }

        for (int i = 0; i < 5; i++) {
            logoImages[i] = null;
        }

        flagImage = null;

        try {
            splashImages[0] = Image.createImage("/Res/Logo.png");
        }
        catch (Exception e) {
        }

        Display.getDisplay(RaceMIDlet.instance).setCurrent(this);

        gameThread = new Thread(this);
        gameThread.start();

        watchdogThread = new Thread(new GameWatchdog(this));
        watchdogThread.setPriority(Thread.MIN_PRIORITY);
        watchdogThread.start();
    }

    /**
     * Shows the canvas again if needed and wakes a paused loop; a stopped loop (0) stays stopped.
     */
    public final void resumeGame() {
        if (!isShown()) {
            Display.getDisplay(RaceMIDlet.instance).setCurrent(this);
        }

        if (loopState == 1) {

            loopState = 2;
        }
    }

    /**
     * Runs on the platform thread when the canvas is hidden. It stops all music, marks the held
     * action keys as ignored so their stale state is not read on return, pauses the loop and drops
     * three frames of input. A running race is switched to its in-race menu, and a race waiting on
     * prompt 67 goes back to 7 with that menu open.
     */
    protected final void hideNotify() {
        stopSound(32767);

        while (eventBusy) {
            try {
                Thread.sleep(100L);
                Thread.yield();
            }
            catch (Exception e) {
            }
        }

        eventBusy = true;
        showPending = false;
        ignoredKeys |= keysDown;
        loopState = 1;

        lockKeys(3);

        // Makes screen 57 repaint in full when shown again, instead of only its progress strip.
        needsRepaint = true;

        if (screenState == 7) {
            if (!race.inMenu) {
                race.menuIndex = 0;
            }

            race.inMenu = true;
        }

        if (screenState == 67) {

            race.inMenu = true;
            race.menuIndex = 0;
            screenState = 7;
        }

        eventDepth = 2;
        eventBusy  = false;
    }

    /**
     * Mirrors hideNotify: drops three frames of input, wakes the loop and forces a full redraw.
     * Music is not started here; showPending leaves that to the game thread's next frame.
     */
    protected final void showNotify() {
        while (eventBusy) {
            try {
                Thread.sleep(100L);
                Thread.yield();
            }
            catch (Exception e) {
            }
        }

        eventBusy = true;
        userActive  = true;
        redrawNeeded = true;

        lockKeys(3);

        if (loopState == 1) {
            loopState = 2;
        }

        eventDepth = 2;
        eventBusy  = false;
        showPending = true;
    }

    /**
     * Starts a new game thread only if the current one has died, after about a second of sleeps
     * and collections. The new thread runs the same loop over the existing state.
     */
    public final void restartThread() {
        if (!gameThread.isAlive()) {

            for (int i = 0; i < 10; i++) {
                try {
                    System.gc();

                    Thread.sleep(100L);

                    Thread.yield();
                }
                catch (Exception e) {
                }
            }

            gameThread = null;
            System.gc();

            gameThread = new Thread(this);
            gameThread.start();
        }

    }

    /**
     * Same mapping as the end of goBack: 1 and 21 play 9 once, 2 and 20 loop 7, 4 loops
     * 10, 56 plays 9 once.
     */
    public final void playStateMusic() {
        if (screenState != 1 && screenState != 21) {

            if (screenState == 2 || screenState == 20) {

                playSound(7, -1);
            }
            else if (screenState == 4) {

                playSound(10, -1);
            }
            else if (screenState == 56) {
                playSound(9, 1);
            }
        }
        else {

            playSound(9, 1);
        }
    }

    /**
     * The game loop. While paused it sleeps in 100 ms steps; otherwise each frame updates, paints
     * unless updateFrame paused the loop, and then waits until more than 55 ms have passed since
     * the frame began, which caps the rate near 18 frames a second. exitRequested stops music and
     * ends the loop, and leaving the loop calls shutdown; an exception ends the thread without it.
     */
    public final void run() {
        try {
            while (loopState != 0) {

                if (loopState == 1) {

                    Thread.yield();
                    Thread.sleep(100L);
                }
                else {

                    if (exitRequested) {

                        stopSound(32767);

                        loopState = 0;

                        break;
                    }

                    frameCount++;

                    long frameStart = System.currentTimeMillis();

                    updateFrame();

                    if (loopState != 1) {

                        paintFrame(super.getGraphics());
                        super.flushGraphics();
                    }

                    while (System.currentTimeMillis() - frameStart <= 55L) {
                        Thread.sleep(1L);
                    }

                    Thread.yield();

                    if (showPending) {

                        showPending = false;
                        playStateMusic();

                        if (carMenu != null) {

                            carMenu.onResume();
                        }

                        // Setting the shown canvas again would hide it on some phones.
                        if (!isShown()) {
                            Display.getDisplay(RaceMIDlet.instance).setCurrent(this);
                        }
                    }
                }
            }

            shutdown();
        }
        catch (Exception e) {

            System.out.println("exceptie in run" + e);
        }
    }

    /**
     * Frees the race, the car menu and the car texture, then asks the MIDlet to destroy itself.
     */
    private void shutdown() {

        if (race != null) {

            race.release();
        }

        if (carMenu != null) {

            carMenu.dispose();
        }

        if (carTexture != null) {

            carTexture.dispose();
        }

        carTexture = null;
        RaceMIDlet.instance.destroyApp(false);
    }

    /**
     * Fonts come from a cached archive. readArchiveEntry(i, false) hands out the cached array itself,
     * and the font keeps it after closeResourceArchive drops the cache. Only one archive is open
     * at a time, because opening one closes the previous.
     */
    public final void loadAssets() {

        try {
            carTexture = new Texture("/Cars/cars.bmp", true);
        }
        catch (Exception e) {
        }

        // Each showLoading call paints the bar at that percent before the next step starts, from 0
        // here up to 100 at the end.
        showLoading(0);
        loadStrings();

        openResourceArchive("/Res/fonts", true);

        BitmapFont.fontImage = readArchiveEntry(0, false);

        if (GameMain.advancedMode) {

            titleFont  = new BitmapFont(true, 32, 2, 8, tierColors[0].length, tierColors[0]);
            headerFont = new BitmapFont(true, 32, 0, 8, tierColors[1].length, tierColors[1]);
            bodyFont   = new BitmapFont(true, 32, 0, 8, tierColors[2].length, tierColors[2]);
            infoFont   = new BitmapFont(true, 32, 0, 8, tierColors[3].length, tierColors[3]);
        }
        else {

            titleFont  = new BitmapFont(true);
            headerFont = new BitmapFont(true);
            bodyFont   = new BitmapFont(true);
            infoFont   = new BitmapFont(true);
        }

        titleFont.setSheet(readArchiveEntry(1, false), 0);

        titleFont.reset();
        titleFont.setPalette(0);
        titleFont.setFrame(0, 0, -1, -1);
        titleFont.setFrame(1, 0, -1, -1);

        showLoading(10);
        headerFont.setSheet(readArchiveEntry(2, false), 0);

        headerFont.reset();
        headerFont.setPalette(0);

        showLoading(20);
        bodyFont.setSheet(readArchiveEntry(3, false), 0);

        bodyFont.reset();
        bodyFont.setPalette(0);
        showLoading(30);
        infoFont.setSheet(readArchiveEntry(4, false), 0);
        infoFont.reset();
        infoFont.setPalette(0);

        showLoading(40);
        headerFont.setFrame(0, 0, -1, -1);
        headerFont.setFrame(1, 0, -1, -1);
        headerFont.setFrame(2, 0, -1, -1);
        bodyFont.setFrame(0, 0, -1, -1);
        infoFont.setFrame(0, 0, -1, -1);

        closeResourceArchive();
        showLoading(60);
        loadSplashImages();
        showLoading(75);
        loadSounds();
        showLoading(90);

        controlScheme = 0;
        soundEnabled = 1;

        // Defaults are set first, so if loadSaveData stops part way, the records not yet read keep
        // these values.
        resetSaveData();

        // A first run writes the defaults, so hasSaveData is true on every later start and screen
        // 0 takes the saved path.
        if (hasSaveData()) {

            loadSaveData();
        }
        else {

            writeSaveData();
        }

        // Ten slots with -1 in slot 0 and the top at 0.
        backStack = new short[10];
        backStack[0] = -1;
        backStackTop = 0;

        // loadGameImages ends on main menu 1 with a fresh back stack; on a first run updateFrame
        // replaces that screen afterwards.
        loadGameImages();

        showLoading(100);
    }

    /**
     * Finds the first menuItems row with this id and returns its string, upper-cased, through
     * stringIndexMap by row position; null when no row has the id. Rows outside every menu span,
     * such as ids 2, 3, 4, 6 and 66, still give titles for those screens.
     */
    private final String getMenuLabel(int id) {
        for (int i = 0; i < menuItems.length; i++) {

            if (menuItems[i][0] == id) {

                // In advanced mode a row mapped to string 2 shows string 6 instead.
                if (advancedMode && stringIndexMap[i] == 2) {

                    return StringTable.getString(0, 6).toUpperCase();
                }
                else {

                    return StringTable.getString(0, stringIndexMap[i]).toUpperCase();
                }
            }
        }

        return null;
    }

    /**
     * Sets the cursor bounds and position. A negative max takes the span of the current screen's
     * menu, e.g. menu 22 with items 8..12 gives 4, so screenState must already be set; a screen
     * without a menu gets max = min - 1, an empty range.
     */
    private void setCursorRange(int min, int max, int start) {

        cursorMin  = (short)min;
        menuCursor = (short)start;

        if (max < 0) {

            int found;

            if ((found = findMenuIndex(screenState)) >= 0) {

                cursorMax = (short)(menuLayout[found + 2] - menuLayout[found + 1]);
            }
            else {

                cursorMax = (short)(cursorMin - 1);
            }
        }
        else {

            cursorMax = (short)max;
        }
    }

    /**
     * Pushes a screen id; once the top reaches index 9, further pushes are dropped.
     */
    private void pushState(short state) {

        if (backStackTop < 9) {

            backStack[++backStackTop] = state;
        }
    }

    /**
     * Pops the top down to and including slot 0; after that every pop returns -1.
     */
    private short popState() {
        short state;

        if (backStackTop >= 0) {

            state = backStack[backStackTop--];
        }
        else {

            state = -1;
        }

        return state;
    }

    /**
     * After this the stack is -1, -1 with top at 1. Two backs from the first screen both return
     * -1, which goBack treats as staying put.
     */
    private void resetStack() {

        backStackTop = 0;

        for (int i = 0; i < 9; i++) {

            backStack[i] = -1;
        }

        pushState((short)-1);
    }

    /**
     * Position of the id's triple in menuLayout, a multiple of 3, or -1 when the screen has no
     * menu; e.g. 20 gives 3.
     */
    private int findMenuIndex(short id) {

        int found = -1;

        for (int i = 0; i < menuLayout.length; i += 3) {
            if (menuLayout[i] == id) {

                found = i;

                break;
            }
        }

        return found;
    }

    /**
     * Size of the menu's span, e.g. menu 4 with items 22..24 has 3; 0 when the id has no menu.
     */
    private int countMenuItems(short id) {
        int count;
        int found;

        if ((found = findMenuIndex(id)) >= 0) {

            count = menuLayout[found + 2] - menuLayout[found + 1] + 1;
        }
        else {

            count = 0;
        }

        return count;
    }

    /**
     * Offset of the row with id item inside menu id, used by goBack to put the cursor on the row
     * just left; 0 when the menu or row is missing. Returning from 40 into menu 22 (ids 28, 29,
     * 40, 30, 55) gives 2.
     */
    private int findItemIndex(short id, short item) {
        int found;

        if ((found = findMenuIndex(id)) >= 0) {
            for (int i = menuLayout[found + 1]; i <= menuLayout[found + 2]; i++) {

                if (menuItems[i][0] == item) {

                    return i - menuLayout[found + 1];
                }
            }

            return 0;
        }

        return 0;
    }

    /**
     * Draws indices until an owned track comes up, so at least one of trackOwned[0..2] must be true or
     * this never returns. The same holds for the two methods below. nextInt(n) is already
     * non-negative.
     */
    private int pickRandomTrack() {
        Random random = new Random();
        int index;

        do {

            // countMenuItems(4) is 3, the size of the track menu, which matches the length of
            // trackOwned.
            index = Math.abs(random.nextInt(countMenuItems((short)4)));
        }
        while (!trackOwned[index]);

        return index;
    }

    private int pickRandomCar() {
        Random random = new Random();
        int index;

        do {

            index = Math.abs(random.nextInt(carMenu.getCount()));
        }
        while (!unlockOwned[index]);

        return index;
    }

    /**
     * Returns a mode id 25..27 from modeOwned[1..3], e.g. idx 1 checks modeOwned[2] and returns
     * 26.
     */
    private int pickRandomMode() {
        Random random = new Random();
        int idx;

        do {

            idx = Math.abs(random.nextInt(3));
        }
        while (!modeOwned[idx + 1]);

        return idx + 1 + 24;
    }

    /**
     * Takes track, car and mode from the current row, and pushes 21 so the stage list is on the
     * back stack.
     */
    final void startSelectedRace() {

        trackIndex = stageInfo[stepIndex][1];
        carIndex = stageInfo[stepIndex][0];
        raceMode = (short)stageInfo[stepIndex][2];

        pushState((short)21);
        screenState  = 58;
        careerRace = true;

        stopSound(32767);
    }

    /**
     * Handles the confirm key. On a menu screen it pushes the current screen and opens the
     * highlighted item's id as the new screen, then acts on ids that start something: random race
     * 24, tracks 41..43, modes 25..27, stages 49..53, settings and languages. On other screens it
     * answers their prompt. Unless a branch returns early, the cursor range is reset at the end
     * with cursorBack as max and cursorArg as the starting row.
     */
    private void handleSelect() {
        int cursorBack;

        int cursorArg;
        int menuIdx = findMenuIndex(screenState);
        cursorBack = -1;
        cursorArg = 0;

        // Restarts the slide-in of menu rows for the screen about to show.
        for (int i = 0; i < slideOffsets.length; i++) {

            slideOffsets[i][1] = slideOffsets[i][0];
        }

        // Drops three frames of input so the confirm key is not taken again by the new screen.
        lockKeys(3);

        if (menuIdx >= 0) {

            pushState(screenState);
            screenState = menuItems[menuLayout[menuIdx + 1] + menuCursor][0];

            // Screen 24 starts a random race. Track, car and mode are drawn only from entries
            // that are owned.
            if (screenState == 24) {

                trackIndex = pickRandomTrack();
                carIndex = pickRandomCar();
                raceMode = (short)pickRandomMode();

                pushState((short)-1);
                screenState = 6;

                careerRace = false;

                stopSound(32767);
            }
            else {

                // Track chosen: its offset from id 41 is the track index, and the car comes from
                // the car menu, which a free race passes through before the track menu.
                if (screenState >= 41 && screenState <= 43) {

                    trackIndex = screenState - 41;
                    carIndex = carMenu.selected;

                    pushState((short)-1);
                    screenState = 6;

                    stopSound(32767);
                }
                else if (screenState >= 25 && screenState <= 27) {

                    // Mode chosen: the id itself becomes raceMode, career mode ends and the car
                    // menu 2 opens.
                    raceMode  = screenState;
                    screenState = 2;
                    carMenu.reset();

                    careerRace = false;

                    playSound(7, -1);
                }
                else if (screenState != 21) {

                    // Stage chosen from list 21; ids 49..53 are stages 0..4. With no stage in
                    // progress the choice becomes current. Choosing the stage in progress resumes
                    // at its saved step, while any other stage asks first on screen 66 and keeps
                    // the choice in pendingStage.
                    if (screenState >= 49 && screenState <= 53) {

                        if (stageIndex == noSelection) {

                            setStage(screenState - 49);
                        }

                        if (stageIndex != screenState - 49) {

                            pendingStage = screenState - 49;
                            screenState = 66;
                            setCursorRange(0, -1, 0);

                            return;
                        }
                        else {

                            startSelectedRace();
                        }
                    }
                    else if (screenState == 29) {

                        // The controls screen opens with the cursor on the saved scheme, in the
                        // range 0..1.
                        cursorArg   = controlScheme;
                        cursorBack = 1;

                        writeSaveData();
                    }
                    else if (screenState == 40) {

                        // The language menu opens on the current language.
                        cursorArg = languageIndex;
                    }
                    else if (screenState >= 44 && screenState <= 48) {

                        // Ids 44..48 are languages 0..4. The string table is dropped so
                        // loadStrings reads the new language, and two goBack calls leave the
                        // language menu and screen 40; from menu 22 the final cursor 2 lands on
                        // the language row.
                        unknownLocale = false;

                        StringTable.selectLocale(0);

                        languageIndex = screenState - 44;
                        stringTable = null;

                        System.gc();

                        loadStrings();
                        writeSaveData();
                        goBack();
                        goBack();

                        cursorArg = 2;
                    }
                    else if (screenState == 23 || screenState == 30 || screenState == 66) {

                        // Two-row prompts: max 1 allows rows 0 and 1.
                        cursorBack = 1;
                    }
                    else if (screenState == 54 || screenState == 55) {

                        // Credits and version start their scroll just inside the bottom edge.
                        scrollY = 10;
                    }
                    else if (screenState == 28) {

                        // Sound toggles in place: 1 - soundEnabled flips between 0 and 1, the
                        // choice is saved and goBack returns to the menu, whose sound row then
                        // shows the new state.
                        soundEnabled = (byte)(1 - soundEnabled);

                        if (soundEnabled == 0) {

                            stopSound(32767);
                        }
                        else {

                            playSound(9, 1);
                        }

                        writeSaveData();
                        goBack();
                    }
                }
            }

            // The credits text is fetched again on each entry, so paintCreditsScroll measures it
            // anew.
            if (screenState == 55) {

                creditsText = null;

                System.gc();
            }
        }
        else {
            switch (screenState) {

                // Only an unlocked car can be chosen. In a career race the car goes straight to
                // the race info; otherwise the track menu 4 follows with its music.
                case 2:
                    if (carMenu.isUnlocked(carMenu.selected)) {

                        if (careerRace) {

                            carIndex = carMenu.selected;

                            pushState((short)-1);
                            screenState = 6;

                            stopSound(32767);
                        }
                        else {

                            pushState(screenState);
                            screenState = 4;

                            playSound(10, -1);
                        }
                    }

                    break;

                // Screen 3 opens the car menu from its first state.
                case 3:
                    pushState(screenState);
                    screenState = 2;
                    carMenu.reset();

                    break;

                // Quit prompt: row 0 stops the loop, any other row goes back.
                case 23:
                    if (menuCursor == 0) {

                        loopState = 0;
                    }
                    else {

                        goBack();
                    }

                    break;

                // Reset prompt: row 0 restores defaults and saves them, and the car menu gets the
                // new unlock array.
                case 30:
                    if (menuCursor == 0) {

                        resetSaveData();
                        writeSaveData();

                        if (carMenu != null) {

                            carMenu.setUnlocks(unlockOwned);
                        }
                    }

                    goBack();

                    break;

                // After the final-stage screen the menu art is reloaded and the stage list opens.
                case 59:
                    loadGameImages();
                    pushState((short)1);
                    screenState = 21;

                    break;

                // Row 0 switches to pendingStage at its first row and starts its race; the final
                // cursor reset is skipped.
                case 66:
                    if (menuCursor == 0) {

                        setStage(pendingStage);
                        startSelectedRace();

                        return;
                    }
                    else {

                        goBack();
                    }

                    break;

                // Rewards screen: confirm leaves through the back stack, where goBack pops 21, the
                // stage list.
                case 68:
                    goBack();

                    return;

                // First-run sound prompt: row 0 turns sound on, row 1 off. The splash images are
                // freed and the main menu opens as on a saved start.
                case 69:

                    if (menuCursor == 0) {

                        soundEnabled = 1;
                    }
                    else {

                        soundEnabled = 0;
                    }

                    writeSaveData();
                    playSound(9, 1);

                    splashImages[1] = null;
                    splashImages[2] = null;

                    System.gc();

                    screenState = 1;

                    setCursorRange(0, -1, 0);

                    syncMenuFlags();
                    resetStack();
                    consumeKey(-1, true);

                    lockKeys(3);

                    break;

                default:
                    break;
            }
        }

        setCursorRange(0, cursorBack, cursorArg);
    }

    /**
     * Returns to the screen on top of the back stack with the cursor on the item just left, then
     * restarts that screen's music. A popped -1 keeps the current screen, but the music step still
     * runs. Nothing happens once exit was requested.
     */
    private void goBack() {

        if (exitRequested) {

            return;
        }

        for (int i = 0; i < slideOffsets.length; i++) {

            slideOffsets[i][1] = slideOffsets[i][0];
        }

        // Leaving the controls screen stores the highlighted row as the scheme and saves it. The
        // setting is taken on back, not on confirm.
        if (screenState == 29) {

            controlScheme = (byte)menuCursor;
            writeSaveData();
        }
        else if (screenState == 21) {

            // Leaving the stage list ends career mode.
            careerRace = false;
        }

        short popped = popState();
        int popCount = findItemIndex(popped, screenState);

        if (popped >= 0) {

            screenState = popped;

            setCursorRange(0, -1, popCount);
        }

        if (screenState == 1 || screenState == 21) {

            playSound(9, 1);
        }

        if (screenState == 2 || screenState == 20) {

            playSound(7, -1);
        }

        if (screenState == 4) {

            playSound(10, -1);
        }

        if (screenState == 56) {

            playSound(9, 1);
        }
    }

    /**
     * Moves down with wrap-around and skips disabled rows. The current screen needs a menu with at
     * least one enabled row in range, or the loop does not end.
     */
    private void moveCursorNext() {
        do {
            menuCursor++;
            if (menuCursor > cursorMax) {
                menuCursor = cursorMin;
            }
        }
        while (menuItems[menuLayout[findMenuIndex(screenState) + 1] + menuCursor][1] == 0);
    }

    /**
     * Same as moveCursorNext, moving up.
     */
    private void moveCursorPrev() {
        do {
            menuCursor--;
            if (menuCursor < cursorMin) {
                menuCursor = cursorMax;
            }
        }
        while (menuItems[menuLayout[findMenuIndex(screenState) + 1] + menuCursor][1] == 0);
    }

    /**
     * Bytes of the record, or null when the id is missing or the read fails.
     */
    public final byte[] readRecord(RecordStore store, int id) {
        byte[] data = null;
        try {
            data = store.getRecord(id);
        }
        catch (Exception e) {
        }

        return data;
    }

    /**
     * Adds empty records until the store holds record id, then overwrites it; in a fresh store the
     * ids come out as 1, 2, 3 and so on. Any exception, including a null data array, gives false.
     */
    public final boolean writeRecord(RecordStore store, int id, byte[] data) {
        try {
            if (store.getNumRecords() < id) {

                while (store.addRecord(null, 0, 0) < id) {
                }
            }

            store.setRecord(id, data, 0, data.length);

            return true;
        }
        catch (Exception e) {

            return false;
        }
    }

    /**
     * One byte per flag, 1 or 0.
     */
    public final boolean writeBooleans(RecordStore store, int id, boolean[] flags) {
        byte[] data = new byte[flags.length];

        for (int i = 0; i < flags.length; i++) {

            data[i] = flags[i] ? (byte)1 : (byte)0;
        }

        return writeRecord(store, id, data);
    }

    /**
     * Four bytes per int, lowest byte first: 190000 (0x0002E630) is stored as 30 E6 02 00.
     */
    public final boolean writeInts(RecordStore store, int id, int[] values) {
        byte[] data = new byte[values.length * 4];
        int pos = 0;

        for (int i = 0; i < values.length; i++) {

            data[pos++] = (byte)(values[i] & 255);
            data[pos++] = (byte)(values[i] >> 8 & 255);
            data[pos++] = (byte)(values[i] >> 16 & 255);
            data[pos++] = (byte)(values[i] >> 24 & 255);
        }

        return writeRecord(store, id, data);
    }

    /**
     * Any byte other than 1 reads as false; null when the record is missing.
     */
    public final boolean[] readBooleans(RecordStore store, int id) {
        byte[] data;

        if ((data = readRecord(store, id)) == null) {

            return null;
        }
        else {

            boolean[] flags = new boolean[data.length];

            for (int i = 0; i < data.length; i++) {

                flags[i] = data[i] == 1;
            }

            return flags;
        }
    }

    /**
     * Rebuilds the little-endian ints; trailing bytes that do not fill an int are ignored. Each
     * byte is masked with 255, so 0xE6 adds 230 rather than a negative value.
     */
    public final int[] readInts(RecordStore store, int id) {
        byte[] data;

        if ((data = readRecord(store, id)) == null) {

            return null;
        }
        else {

            int[] values = new int[data.length / 4];
            int pos = 0;

            for (int i = 0; i < data.length / 4; i++) {

                values[i] = data[pos++] & 255 |
                        (data[pos++] & 255) << 8 |
                        (data[pos++] & 255) << 16 |
                        (data[pos++] & 255) << 24;
            }

            return values;
        }
    }

    /**
     * True only if the store opens without being created; it is closed again at once.
     */
    private boolean hasSaveData() {
        RecordStore store = null;

        try {

            (store = RecordStore.openRecordStore(saveStoreName, false))
                    .closeRecordStore();

            return true;
        }
        catch (RecordStoreNotFoundException e) {

            return false;
        }
        catch (Exception e) {

            return false;
        }
    }

    /**
     * Records: 1 unlockOwned, 2 trackOwned, 3 modeOwned, 4 stageDone, 5 six state ints, 6 trialTimes,
     * 7 chaseTimes, 8 bestTimes. A missing record gives null for its array. An exception keeps
     * whatever was read before it.
     */
    private void loadSaveData() {
        RecordStore store = null;

        try {

            store = RecordStore.openRecordStore(saveStoreName, false);
            unlockOwned = readBooleans(store, 1);
            trackOwned = readBooleans(store, 2);
            modeOwned = readBooleans(store, 3);
            stageDone = readBooleans(store, 4);

            // The six state ints come in the order writeSaveData uses: allUnlocked, controlScheme,
            // soundEnabled, stageIndex, stepIndex, languageIndex.
            int[] state = readInts(store, 5);
            allUnlocked = state[0] == 1;
            controlScheme = (byte)state[1];
            soundEnabled = (byte)state[2];
            stageIndex = state[3];
            stepIndex = state[4];
            languageIndex = state[5];
            trialTimes = readInts(store, 6);
            chaseTimes = readInts(store, 7);
            bestTimes = readInts(store, 8);

            store.closeRecordStore();
        }
        catch (Exception e) {
            try {
                store.closeRecordStore();
            }
            catch (Exception e2) {
            }
        }

        System.gc();
    }

    /**
     * Writes the eight records in the layout loadSaveData reads, creating the store if needed. A
     * failure is swallowed after the records written so far.
     */
    final void writeSaveData() {
        RecordStore store = null;

        try {

            store = RecordStore.openRecordStore(saveStoreName, true);

            writeBooleans(store, 1, unlockOwned);
            writeBooleans(store, 2, trackOwned);
            writeBooleans(store, 3, modeOwned);
            writeBooleans(store, 4, stageDone);

            int[] state = new int[6];

            state[0] = allUnlocked ? 1 : 0;
            state[1] = controlScheme;
            state[2] = soundEnabled;
            state[3] = stageIndex;
            state[4] = stepIndex;
            state[5] = languageIndex;

            writeInts(store, 5, state);
            writeInts(store, 6, trialTimes);
            writeInts(store, 7, chaseTimes);
            writeInts(store, 8, bestTimes);

            store.closeRecordStore();
        }
        catch (Exception e) {
        }

        System.gc();
    }

    /**
     * Replaces progress with fresh copies of the default arrays, so later changes never touch the
     * defaults; the time arrays are sized by trackCount. Menu flags are refreshed and no stage is
     * selected.
     */
    private void resetSaveData() {
        unlockOwned = new boolean[defaultUnlockFlags.length];
        trackOwned = new boolean[defaultTrackFlags.length];
        modeOwned = new boolean[defaultModeFlags.length];
        stageDone = new boolean[defaultStageFlags.length];
        allUnlocked = false;

        System.arraycopy(defaultUnlockFlags, 0, unlockOwned, 0, defaultUnlockFlags.length);
        System.arraycopy(defaultTrackFlags, 0, trackOwned, 0, defaultTrackFlags.length);
        System.arraycopy(defaultModeFlags, 0, modeOwned, 0, defaultModeFlags.length);
        System.arraycopy(defaultStageFlags, 0, stageDone, 0, defaultStageFlags.length);

        trialTimes = new int[trackCount];
        chaseTimes = new int[trackCount];
        bestTimes = new int[trackCount];

        System.arraycopy(defaultTrialTimes, 0, trialTimes, 0, defaultTrialTimes.length);
        System.arraycopy(defaultChaseTimes, 0, chaseTimes, 0, defaultChaseTimes.length);
        System.arraycopy(defaultBestTimes, 0, bestTimes, 0, defaultBestTimes.length);

        syncMenuFlags();
        setStage(noSelection);
    }

    /**
     * Marks every unlock, track, mode and stage as owned, clears the stage choice and saves at
     * once.
     */
    private void unlockAll() {
        for (int i = 0; i < unlockOwned.length; i++) {

            unlockOwned[i] = true;
        }

        for (int i = 0; i < trackOwned.length; i++) {

            trackOwned[i] = true;
        }

        for (int i = 0; i < modeOwned.length; i++) {

            modeOwned[i] = true;
        }

        for (int i = 0; i < stageDone.length; i++) {

            stageDone[i] = true;
        }

        allUnlocked = true;

        syncMenuFlags();
        setStage(noSelection);
        writeSaveData();
    }

    /**
     * Loads the logo if the constructor could not, then both splash images and the title image
     * Menu1; a failure skips the rest.
     */
    private void loadSplashImages() {

        try {
            if (splashImages[0] == null) {

                splashImages[0] = Image.createImage("/Res/Logo.png");
            }

            splashImages[1] = Image.createImage("/Res/splash.png");
            splashImages[2] = Image.createImage("/Res/splash2.png");
            menuImages[1]   = Image.createImage("/Res/Menu1.png");
        }
        catch (Exception e) {
        }

    }

    /**
     * Loads all menu art, then always rebuilds the car menu from unlockOwned and puts the screen
     * on main menu 1 with a new cursor, menu flags, header font and back stack. Callers wanting
     * another screen set it afterwards. A failed image stops the loading but not the reset.
     */
    private void loadGameImages() {

        try {
            loadMenuImages();

            for (int i = 0; i < 5; i++) {

                logoImages[i] = Image.createImage("/Res/logo_" + CarSelector.logoNames[i] + ".png");
            }

            flagImage = Image.createImage("/Res/flag_car.png");

            for (int i = 0; i < 3; i++) {

                trackImages[i] = Image.createImage("/Res/it0" + (i + 1) + ".png");
            }

            lockImage = Image.createImage("/Res/lock.png");
            copImage  = Image.createImage("/Res/copchase.png");
        }
        catch (Exception e) {
        }

        cursorOffset = 112;
        cursorStep   = -16;
        carMenu  = new CarSelector(unlockOwned);

        screenState   = 1;
        fpsFrames     = 0;
        fpsWindowStart = 0L;

        setCursorRange(0, -1, 0);
        syncMenuFlags();
        setTextColors(headerFont, 0, 1, 2);
        resetStack();
    }

    /**
     * Frees the background and title image while a race runs; loadMenuImages loads them again.
     */
    private void unloadMenuImages() {
        menuImages[0] = null;
        menuImages[1] = null;

        System.gc();
    }

    /**
     * Frees the menu-only images and the car menu before a race is built.
     */
    private void unloadGameImages() {

        for (int i = 0; i < 5; i++) {

            logoImages[i] = null;
        }

        for (int i = 0; i < 3; i++) {

            trackImages[i] = null;
        }

        flagImage  = null;
        copImage   = null;
        selectArrow = null;
        backArrow  = null;

        if (carMenu != null) {

            carMenu.dispose();
        }

        carMenu = null;

        System.gc();
    }

    /**
     * Paints one loading frame at the given percent from the calling thread. While the loop is
     * paused it waits in 100 ms steps, and if it had to wait it adds a 500 ms pause after
     * painting.
     */
    public final void showLoading(int progress) {
        int wasLoading = 0;

        if (loopState == 1) {

            wasLoading = 1;
        }

        while (loopState == 1) {

            try {
                Thread.sleep(100L);
            }
            catch (Exception e) {
            }
        }

        GameMain.loadProgress = progress;

        paintFrame(super.getGraphics());
        super.flushGraphics();

        if (wasLoading != 0) {
            try {
                Thread.sleep(500L);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * One frame of logic on the game thread: reads input, handles a race that asked to leave, then
     * runs the current screen. Race, loading, splash and prompt screens return early; menu screens
     * fall through to the shared cursor, confirm and back handling at the end. An exception is
     * printed and the rest of the frame is dropped.
     */
    public final void updateFrame() {
        try {

            tickInput();

            // A confirmed race is released and the track caches cleared before its queued action
            // runs.
            if (race != null && race.confirmed) {

                race.release();

                race = null;
                TrackCache.cachedTrack = null;
                TrackCache.cachedRoads = null;

                handleMenuAction(nextAction);
                System.gc();
            }

            if (screenState == 7) {

                nowMillis = System.currentTimeMillis();
                fpsFrames++;

                if (nowMillis - fpsWindowStart > 1000L) {
                    fpsWindowStart = nowMillis;
                    fpsFrames = 0;
                }

                // Race frame: race logic runs and the method returns, so the menu input below is
                // never read during a race.
                race.update();

                // menuIndex 4 returns to the menus and 5 quits. Any other value goes to the
                // loading screen for another race: 58 in a career race, else 6.
                if (race.finished) {
                    int raceResult = race.menuIndex;

                    race.release();
                    race = null;
                    TrackCache.cachedTrack = null;
                    TrackCache.cachedRoads = null;

                    frameImage = null;
                    System.gc();

                    if (raceResult == 4) {

                        loadGameImages();
                        // The key that quit is still held: the main menu must not take it.
                        flushInput();

                        return;
                    }

                    if (raceResult == 5) {

                        loopState = 0;

                        return;
                    }

                    loadMenuImages();

                    if (careerRace) {

                        screenState = 58;

                        return;
                    }

                    screenState = 6;
                }

                return;
            }

            // Screen 57 is set by paintMenu after the info screen was drawn once. Game images are
            // freed before the race is built. RaceScene takes a 1-based track number.
            if (screenState == 57) {

                unloadGameImages();

                needsRepaint = false;

                if (race != null) {

                    race.release();
                }

                race = null;
                TrackCache.cachedTrack = null;
                TrackCache.cachedRoads = null;

                System.gc();
                lockKeys(1);
                race = new RaceScene(this, trackIndex + 1, carIndex, raceMode, 3);
                race.start();

                transitionDone = false;
                screenState = 7;

                unloadMenuImages();

                return;
            }

            // paintMenu draws the info screen and switches to 57; here the menu art is only made
            // sure of.
            if (screenState == 6 || screenState == 58) {

                loadMenuImages();

                return;
            }

            // Frame -1 only moves to 0, so the first painted frame is the logo.
            if (screenState == -1) {

                screenState = 0;

                return;
            }

            if (screenState == 0) {

                // Advanced mode cuts the language menu 40 to its first two items, ids 44 and 45.
                if (GameMain.advancedMode) {
                    for (int i = 0; i < menuLayout.length; i += 3) {

                        if (menuLayout[i] == 40) {

                            menuLayout[i + 2] = (short)(menuLayout[i + 1] + 1);
                        }
                    }
                }

                // First run: the logo stays for 20 frames, then the language comes from the locale
                // prefix (EN 0, FR 1, DE 2, IT 3, SP 4). After loading, the sound prompt 69 shows,
                // or the language menu first for an unknown locale, with 69 pushed twice so the
                // two goBack calls after a choice both land on 69.
                if (!hasSaveData()) {

                    if (--blinkTick < 0) {

                        languageIndex = 0;

                        if (locale.startsWith("EN")) {

                            languageIndex = 0;
                        }
                        else if (locale.startsWith("FR")) {
                            languageIndex = 1;
                        }
                        else if (locale.startsWith("DE")) {
                            languageIndex = 2;
                        }
                        else if (locale.startsWith("IT")) {
                            languageIndex = 3;
                        }
                        else if (locale.startsWith("SP")) {
                            languageIndex = 4;
                        }
                        else {

                            unknownLocale = true;
                        }

                        blinkTick = 0;

                        loadAssets();

                        splashImages[0] = null;
                        System.gc();

                        screenState = 69;

                        if (unknownLocale) {

                            pushState((short)69);
                            pushState((short)69);

                            screenState = 40;

                            setCursorRange(0, -1, languageIndex);

                            return;
                        }
                    }

                    return;
                }

                // Saved start: reading the save here restores languageIndex before loadAssets
                // loads the strings; loadAssets then reads it again after resetting to defaults.
                loadSaveData();

                blinkTick = 0;

                loadAssets();
                playSound(9, 1);

                splashImages[1] = null;
                splashImages[2] = null;

                System.gc();

                screenState = 1;

                setCursorRange(0, -1, 0);

                syncMenuFlags();
                resetStack();
                consumeKey(-1, true);

                lockKeys(3);

                return;
            }

            // Splash: any held key opens main menu 1.
            if (screenState == 56) {

                blinkTick++;

                if (consumeKey(-1, true)) {

                    splashImages[1] = null;
                    splashImages[2] = null;

                    System.gc();

                    screenState = 1;

                    setCursorRange(0, -1, 0);

                    syncMenuFlags();
                    resetStack();
                    consumeKey(-1, true);
                    lockKeys(3);
                }

                return;
            }

            // Code -7 (mask 131072) picks row 1, sound off; code -6 (65536) or any other held key
            // picks row 0, sound on.
            if (screenState == 69) {

                if (consumeKey(131072, true)) {
                    menuCursor = 1;
                    handleSelect();

                    return;
                }

                if (!consumeKey(65536, true) && !consumeKey(-1, true)) {

                    return;
                }

                menuCursor = 0;
                handleSelect();

                return;
            }

            // Any held key returns from prompt 67 to the race.
            if (screenState == 67) {

                blinkTick++;

                if (consumeKey(-1, true)) {

                    screenState = 7;
                }

                if (consumeKey(32, true)) {

                    screenState = 7;
                }

                return;
            }

            // Masks come from keyTable: 16400 is codes -3 and '4', 32832 codes -4 and '6', 327712
            // codes -5, -6 and '5'. The first two cycle reward slots, the last confirms.
            if (screenState == 68) {

                blinkTick++;

                if (consumeKey(16400, true)) {

                    previousSlot();
                }
                else if (consumeKey(32832, true)) {

                    nextSlot();
                }

                if (consumeKey(327712, true)) {

                    handleSelect();
                }

                return;
            }

            // The car menu moves back on 16384 or 16 and forward on 32768 or 64; the track menu 4
            // moves its cursor on the same pairs. Other menus use 20484 (codes -3, -1, '2') and
            // 41216 (codes -4, -2, '8').
            if (screenState == 2) {
                if (!consumeKey(16384, true) &&
                        !consumeKey(16, true)) {
                    if (consumeKey(32768, true) ||
                            consumeKey(64, true)) {

                        carMenu.move(true);
                    }

                }
                else {

                    carMenu.move(false);
                }
            }
            else if (screenState == 4) {

                if (consumeKey(16400, true)) {

                    moveCursorPrev();
                }
                else if (consumeKey(32832, true)) {

                    moveCursorNext();
                }
            }
            else if (consumeKey(20484, true)) {

                moveCursorPrev();
            }
            else if (consumeKey(41216, true)) {

                moveCursorNext();
            }

            // Confirm. On list 21 the first confirm only closes the intro panel; on the controls
            // screen it cycles the scheme instead of leaving.
            if (consumeKey(327712, true)) {

                if (screenState == 21 && !introPlayed) {

                    redrawNeeded = true;
                    introPlayed   = true;
                    selectVisible = true;

                    return;
                }

                if (screenState == 29) {

                    moveCursorNext();

                    return;
                }

                handleSelect();

                return;
            }

            // Back is a press of code -7 or a release of code -11 seen through releasedKeys. Main
            // menu 1 ignores it unless exit was requested. On list 21 the -7 press does nothing
            // until the intro is closed, while the -11 release closes it and goes back at once.
            if (!consumeKey(131072, true)) {

                if (isReleased(524288)) {

                    if (!introPlayed && screenState == 21) {

                        redrawNeeded = true;
                        introPlayed   = true;
                        selectVisible = true;
                    }

                    if (screenState != 1 || screenState == 1 && exitRequested) {

                        goBack();
                    }
                }

                return;
            }

            if (introPlayed || screenState != 21) {

                if (screenState != 1 || screenState == 1 && exitRequested) {

                    goBack();
                }
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Screen 7 renders through race.render into the offscreen frame; every other screen except -1
     * goes to paintMenu. Nothing is drawn while paused.
     */
    public final void paintFrame(Graphics graphics) {
        try {
            switch (screenState) {

                case 7:
                    if (loopState != 1) {

                        if (frameImage == null) {

                            frameImage = Image.createImage(176, 176);
                        }

                        race.render(graphics, frameImage);

                    }
                    break;

                default:
                    if (screenState != -1 && loopState != 1) {

                        paintMenu(graphics);
                    }
                    break;
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Draws every non-race screen. Screens 6 and 58 are drawn once and switch to 57, which the
     * next updateFrame turns into race loading, so their info stays up while the race is built.
     * Menus 1, 21, 22 and 40 redraw in part: background and all rows only while redrawNeeded is
     * set, otherwise just the highlighted row.
     */
    public final void paintMenu(Graphics graphics) {
        int slideActive = 0;

        if (screenState == 1 || screenState == 22 ||
                screenState == 21 || screenState == 40) {

            slideActive = 1;
        }

        graphics.setClip(0, 0, 176, 220);

        if (screenState == 0) {

            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);

            if (splashImages[0] != null) {

                graphics.drawImage(splashImages[0], 88, 110, 3);
            }

            // The bar shows only after the first-run wait has set blinkTick to 0 and once progress
            // is above 0; at 50 percent it reaches x 88.
            if (blinkTick == 0 && loadProgress != 0) {

                graphics.setColor(12045259);
                graphics.drawLine(0, 208, 176, 208);
                graphics.setColor(16711680);
                graphics.drawLine(0, 208, loadProgress * 176 / 100, 208);
                titleFont.setPalette(0);
                titleFont.drawStringId(graphics, 59, 2, 214, 6);
            }
        }
        else if (screenState == 56 || screenState == 69) {

            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.drawImage(splashImages[1], 0, 0, 20);
            graphics.fillRect(0, 0, 176, 27);
            graphics.drawImage(menuImages[1], 88, 5, 17);

            if (screenState == 56) {

                graphics.drawImage(splashImages[2], 0, 220, 36);

                graphics.setColor(8663345);
                graphics.drawLine(0, 27, 176, 27);
                graphics.drawLine(0, 28, 176, 28);
                graphics.drawLine(0, 93 + layoutOffsetY, 176, 93 + layoutOffsetY);
                graphics.drawLine(0, 94 + layoutOffsetY, 176, 94 + layoutOffsetY);
                graphics.setColor(16743217);
                graphics.drawLine(0, 98 + layoutOffsetY, 176, 98 + layoutOffsetY);
                graphics.drawLine(0, 99 + layoutOffsetY, 176, 99 + layoutOffsetY);
                graphics.drawLine(0, 101 + layoutOffsetY, 176, 101 + layoutOffsetY);

                if ((blinkTick & 4) == 0) {

                    titleFont.drawStringId(graphics, 57, 88, 95 + layoutOffsetY, 17);
                }
            }
            else {

                RaceScene.drawMessageBox(graphics, StringTable.getString(0, 113));
            }
        }
        else if (screenState == 57) {

            // Full draw once after entering 57 or after being hidden; later frames only clear the
            // strip under the progress bar.
            if (needsRepaint) {

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                if (careerRace) {
                    paintStageInfo(graphics);
                }
                else {

                    paintRaceInfo(graphics);
                }

                needsRepaint = false;
            }
            else {

                graphics.setColor(0);
                graphics.fillRect(0, 209, 176, 11);
            }

            graphics.setColor(12045259);
            graphics.drawLine(0, 208, 176, 208);
            graphics.setColor(16711680);
            graphics.drawLine(0, 208, loadProgress * 176 / 100, 208);
            titleFont.setPalette(0);
            titleFont.drawStringId(graphics, 59, 2, 214, 6);
        }
        else if (screenState == 6) {

            paintRaceInfo(graphics);

            screenState = 57;
        }
        else if (screenState == 67) {

            paintBlinkPrompt(graphics);
        }
        else {
            int rowY;
            int menuIdx;

            // Any row still sliding keeps redrawNeeded set, forcing full repaints until every row
            // is in place.
            for (int i = 0; i < slideOffsets.length; i++) {

                if (slideOffsets[i][1] > 0) {

                    GameMain.redrawNeeded = true;
                }
            }

            if (slideActive == 0 || slideActive != 0 && GameMain.redrawNeeded) {

                graphics.drawImage(menuImages[0], 0, 0, 20);
            }

            if (screenState != 2 && screenState != 4 && screenState != 59 &&
                    screenState != 58 && screenState != 55 && screenState != 54 &&
                    (slideActive == 0 || slideActive != 0 && GameMain.redrawNeeded)) {

                graphics.drawImage(menuImages[1], 88, 5, 17);
            }

            if (screenState == 6 || screenState == 58 || screenState == 68) {

                MenuBackdrop.draw(graphics, menuSprite, 176, 67, 24);
            }

            if (screenState == 58) {

                paintStageInfo(graphics);

                screenState = 57;

                return;
            }
            if (screenState == 59) {

                if (menuImages[0] != null) {

                    graphics.drawImage(menuImages[0], 0, 0, 20);
                }

                titleFont.drawStringIdAligned(graphics, 37, 88, 110, 3);
                graphics.setColor(0);
                graphics.fillRect(0, 205, 176, 16);
                graphics.setColor(12045259);
                graphics.drawLine(0, 205, 176, 205);

                if (selectArrow != null) {

                    graphics.drawImage(selectArrow, 0, 220, 36);
                }
            }
            else {
                if (screenState == 68) {

                    paintRewards(graphics);

                    return;
                }

                for (int i = 0; i < slideOffsets.length; i++) {
                    if (slideOffsets[i][1] > 0) {

                        slideOffsets[i][1] -= 18;
                        GameMain.redrawNeeded = true;
                    }

                    if (slideOffsets[i][1] < 0) {

                        slideOffsets[i][1] = 0;
                    }
                }

                switch (screenState) {

                    case 1:
                        rowY = 102;

                        break;

                    case 20:
                        rowY = 112;

                        break;

                    case 21:
                        rowY = 98;

                        break;

                    case 22:
                        rowY = 98;

                        break;

                    case 40:
                        rowY = 98;

                        break;

                    default:
                        rowY = 0;
                }

                menuIdx = findMenuIndex(screenState);

                int rowIdx = 0;

                if (menuIdx >= 0 && screenState != 4) {

                    for (int i = menuLayout[menuIdx + 1]; i <= menuLayout[menuIdx + 2]; i++) {

                        int rowX = slideOffsets[i - menuLayout[menuIdx + 1]][1];

                        String label = getMenuLabel(menuItems[i][0]);

                        // In list 21 the row of the stage in progress shows string 60 once its
                        // first row is done.
                        if (screenState == 21 &&
                                stageIndex == i - menuLayout[menuIdx + 1] &&
                                stageRanges[stageIndex][0] < stepIndex) {

                            label = StringTable.getString(0, 60).toUpperCase();
                        }

                        if (menuItems[i][0] == 28) {

                            // The sound row adds string 118 or 119 for soundEnabled 0 or 1.
                            label = label + ": " + StringTable.getString(0, 118 + GameMain.soundEnabled).toUpperCase();
                        }

                        int textX;
                        int textAlign;

                        // Main menu rows are right-aligned at menuItemX; other menus centre at x
                        // 88 with anchor 17 (HCENTER | TOP).
                        if (screenState == 1) {

                            textX      = menuItemX[i - menuLayout[menuIdx + 1]];
                            textAlign = 24;
                        }
                        else {

                            textX      = 88;
                            textAlign = 17;
                        }

                        // Until the intro is closed the stage list draws no highlighted row.
                        if (screenState == 21 && !introPlayed) {

                            selectVisible = false;
                        }

                        if (i == menuLayout[menuIdx + 1] + menuCursor && selectVisible) {
                            if (slideActive != 0 && !GameMain.redrawNeeded) {

                                graphics.setClip(rowX, rowY - 2, 176, 20);
                                graphics.drawImage(menuImages[0], 0, 0, 20);
                                graphics.setClip(0, 0, 176, 220);
                            }

                            // The highlight pulses: cursorOffset steps by 16 between 0 and 112,
                            // reversing at each end, and is shifted into the top byte of the fill
                            // colour.
                            cursorOffset = cursorOffset + cursorStep;

                            if (cursorOffset <= 0) {

                                cursorStep = 16;
                            }
                            else if (cursorOffset >= 112) {

                                cursorStep = -16;
                            }

                            RaceScene.fillRectColor(graphics, cursorOffset << 24, rowX, rowY + 2, 176, 18);
                            graphics.setColor(0);
                            graphics.drawLine(rowX, rowY + 1, 176, rowY + 1);
                            graphics.setColor(13087385);
                            graphics.drawLine(rowX, rowY + 18, 176, rowY + 18);
                            textFont.setPalette(selectedColor);
                            textFont.drawString(graphics, label, rowX + textX, rowY + 4, textAlign);
                        }
                        else {
                            // In a partial redraw only the highlighted row is painted; the others
                            // are skipped but still move rowY down by 20.
                            if (slideActive != 0 && !GameMain.redrawNeeded) {
                                rowY += 20;

                                continue;
                            }

                            if (menuItems[i][1] == 0) {

                                textFont.setPalette(disabledColor);
                            }
                            else {

                                graphics.setColor(13087385);
                                graphics.drawLine(rowX, rowY + 1, 176, rowY + 1);
                                graphics.setColor(0);
                                graphics.drawLine(rowX, rowY + 18, 176, rowY + 18);
                                textFont.setPalette(normalColor);
                            }

                            RaceScene.fillRectColor(graphics, 1879048192, rowX, rowY + 2, 176, 18);
                            textFont.drawString(graphics, label, rowX + textX, rowY + 4, textAlign);
                        }

                        rowY += 20;
                    }

                    GameMain.redrawNeeded = false;

                    if (screenState == 1) {

                        MenuBackdrop.draw(graphics, menuSprite, 176, 67, 24);
                        graphics.setColor(0);
                        graphics.fillRect(0, 205, 176, 16);
                        graphics.setColor(12045259);
                        graphics.drawLine(0, 205, 176, 205);
                        graphics.drawImage(selectArrow, 0, 220, 36);

                        return;
                    }
                }
                else if (screenState == 2) {

                    // Car screen: the car menu draws the car, a locked car gets a shade and the
                    // lock icon, and the stat lines come from CarSelector.carStats for the
                    // selected car.
                    graphics.setColor(16777215);
                    carMenu.paint(graphics);
                    if (!carMenu.isUnlocked(carMenu.selected)) {

                        RaceScene.fillRectColor(graphics, -1610597830, 0, 49, 176, 91);
                        graphics.drawImage(lockImage, 88, 93, 3);
                    }

                    RaceScene.fillRectColor(graphics, -1610597830, 0, 0, 176, 49);
                    RaceScene.fillRectColor(graphics, -1610597830, 0, 29 + layoutOffsetY, 176, 66);
                    RaceScene.fillRectColor(graphics, -2130706433, 0, 26, 176, 1);
                    RaceScene.fillRectColor(graphics, -2130706433, 0, 49, 176, 1);
                    RaceScene.fillRectColor(graphics, -2130706433, 0, 29 + layoutOffsetY, 176, 1);
                    graphics.fillTriangle(3, 18, 6, 15, 6, 21);
                    graphics.fillTriangle(174, 18, 172, 15, 172, 21);

                    titleFont.setStyle(0);

                    if (advancedMode && isAdvancedMode()) {
                        titleFont.setStyle(-4);
                    }

                    titleFont.drawStringId(graphics, carMenu.getCarValue(), 88, 25, 33);
                    titleFont.reset();
                    bodyFont.drawString(graphics, CarSelector.carNames[CarSelector.carIndexMap[carMenu.selected]], 153, 31, 24);
                    bodyFont.drawStringId(graphics, 35, 2, 29 + layoutOffsetY, 20);
                    bodyFont.drawStringId(graphics, 36, 2, 46 + layoutOffsetY, 20);
                    bodyFont.drawStringId(graphics, 37, 2, 62 + layoutOffsetY, 20);
                    bodyFont.drawStringId(graphics, 38, 2, 79 + layoutOffsetY, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, 29 + layoutOffsetY, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, 46 + layoutOffsetY, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, 62 + layoutOffsetY, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, 79 + layoutOffsetY, 20);

                    bodyFont.drawString(
                            graphics,
                            new StringBuffer()
                                    .append("V")
                                    .append(CarSelector.carStats[carMenu.selected][0])
                                    .append(".")
                                    .append(CarSelector.carStats[carMenu.selected][1])
                                    .append(StringTable.getString(0, 39))
                                    .toString(),
                            175, 29 + layoutOffsetY, 24);

                    bodyFont.drawString(
                            graphics,
                            new StringBuffer()
                                    .append("")
                                    .append(CarSelector.carStats[carMenu.selected][2])
                                    .append(StringTable.getString(0, 41))
                                    .toString(),
                            175, 46 + layoutOffsetY, 24);
                    // Column 3 is in hundredths: 734 shows as 7"34.
                    int seconds = CarSelector.carStats[carMenu.selected][3] / 100;

                    bodyFont.drawString(
                            graphics,
                            new StringBuffer()
                                    .append("")
                                    .append(seconds)
                                    .append("\"")
                                    .append(CarSelector.carStats[carMenu.selected][3] - seconds * 100)
                                    .toString(),
                            175, 62 + layoutOffsetY, 24);

                    bodyFont.drawString(
                            graphics,
                            new StringBuffer()
                                    .append("")
                                    .append(CarSelector.carStats[carMenu.selected][4])
                                    .append(StringTable.getString(0, 40))
                                    .toString(),
                            175, 79 + layoutOffsetY, 24);

                    graphics.drawImage(logoImages[carMenu.selected], 2, 33, 20);
                    // Flags are 14x10 cells in one strip picked by carIndexMap, so index 2 starts
                    // at x 28.
                    graphics.drawRegion(flagImage,
                            CarSelector.carIndexMap[carMenu.selected] * 14, 0, 14, 10, 0, 175, 33, 24);
                }
                else if (screenState == 29) {

                    graphics.setColor(16777215);
                    bodyFont.setStyle(-1);
                    // Describes the highlighted scheme with string 116 plus the cursor row.
                    bodyFont.drawStringAligned(graphics, StringTable.getString(0, 116 + menuCursor), 88, LayoutConstants.promptY, 17);
                    bodyFont.reset();
                }
                else if (screenState == 23) {

                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 110));
                }
                else if (screenState == 30) {

                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 114));
                }
                else if (screenState == 66) {

                    RaceScene.drawMessageBox(graphics, StringTable.getString(0, 115));
                }

                if (screenState == 4) {
                    RaceScene.fillRectColor(graphics, -1610597830, 0, 0, 176, 17);
                    RaceScene.fillRectColor(graphics, -2130706433, 0, 18, 176, 1);
                    RaceScene.fillRectColor(graphics, -1610597830, 0, 51 + layoutOffsetY, 176, 51);
                    RaceScene.fillRectColor(graphics, -2130706433, 0, 50 + layoutOffsetY, 176, 1);

                    graphics.setColor(16777215);
                    graphics.fillTriangle(3, 9, 6, 7, 7, 11);
                    graphics.fillTriangle(174, 9, 172, 7, 172, 11);

                    short trackId = menuItems[menuLayout[menuIdx + 1] + menuCursor][0];

                    headerFont.drawString(graphics, getMenuLabel(trackId), 88, 3, 17);
                    // Offset of the row from the menu's first item (0..2). It selects the
                    // trackStats row and the swatch to highlight.
                    int statIdx = trackId - menuItems[menuLayout[menuIdx + 1]][0];
                    int statY = 55 + layoutOffsetY;

                    bodyFont.drawString(graphics, StringTable.getString(0, 128), 2, statY, 20);
                    bodyFont.drawString(graphics, StringTable.getString(0, 130), 2, statY + 20, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, statY, 20);
                    bodyFont.drawString(graphics, ":", 47 + columnOffsetX, statY + 20, 20);
                    bodyFont.drawString(graphics, StringTable.getString(0, trackStats[statIdx][0]), 175, statY, 24);
                    bodyFont.drawString(graphics, StringTable.getString(0, trackStats[statIdx][2] + 131), 175, statY + 20, 24);
                    // Three previews 43 px apart with frames at x 10, 53 and 96. The selected one
                    // gets a plain frame; the others are shaded, with a different shade and frame
                    // colour when the track is not owned.
                    int swatchX = 10;

                    for (int i = 0; i < 3; i++) {

                        graphics.drawImage(trackImages[i], swatchX + 1, 47, 20);
                        if (i != statIdx) {
                            if (!trackOwned[i]) {

                                RaceScene.fillRectColor(graphics, -1610597830, swatchX + 1, 48, 40, 38);
                                graphics.setColor(14906);
                            }
                            else {

                                RaceScene.fillRectColor(graphics, Integer.MIN_VALUE, swatchX + 1, 48, 40, 38);
                                graphics.setColor(12303291);
                            }
                        }
                        else {

                            graphics.setColor(16777215);
                        }

                        graphics.drawRect(swatchX, 47, 41, 39);
                        swatchX += 43;
                    }
                }

                if (screenState == 54) {

                    paintVersion(graphics);
                }

                if (screenState == 55) {

                    paintCreditsScroll(graphics);
                }

                graphics.setColor(0);
                graphics.fillRect(0, 205, 176, 16);
                graphics.setColor(12045259);
                graphics.drawLine(0, 205, 176, 205);

                // Select arrow on the bottom bar: on the car screen only for unlocked cars, and
                // none on the credits or version screens.
                switch (screenState) {

                    case 2:
                        if (carMenu.isUnlocked(carMenu.selected)) {

                            graphics.drawImage(selectArrow, 0, 220, 36);
                        }

                        break;

                    case 54:
                    case 55:
                        break;

                    default:
                        graphics.drawImage(selectArrow, 0, 220, 36);
                }

                graphics.drawImage(backArrow, 176, 220, 40);

                // Intro panel over the stage list until the first confirm.
                if (screenState == 21 && !introPlayed) {
                    if (menuImages[0] != null && menuImages[1] != null) {

                        graphics.drawImage(menuImages[0], 0, 0, 20);
                        graphics.drawImage(menuImages[1], 88, 3, 17);
                    }

                    RaceScene.drawPanel(graphics, -1608507360, 2, 26, 173, 176);
                    bodyFont.setPalette(0);
                    bodyFont.setStyle(0);
                    bodyFont.drawStringIdAligned(graphics, 7, 88, 114, 3);

                    graphics.setColor(0);
                    graphics.fillRect(0, 205, 176, 16);
                    graphics.setColor(12045259);
                    graphics.drawLine(0, 205, 176, 205);
                    graphics.drawImage(selectArrow, 0, 220, 36);
                }

                // Screen title at the bottom bar, taken from the menu item whose id is this
                // screen.
                if (screenState != 55) {

                    headerFont.setPalette(0);
                    headerFont.drawString(graphics, getMenuLabel(screenState), 88, 208, 17);
                }
            }
        }
    }

    /**
     * Drops input for the given number of frames and clears every latched state: the masks, the
     * poll state and the counters and pending flags of each keyTable row. The getKeyStates call
     * also clears the canvas's own latched presses.
     */
    public final void lockKeys(int frames) {
        try {

            super.getKeyStates();
        }
        catch (Exception e) {
        }

        keyLockFrames = frames;
        heldState = 0;
        pressedMask = 0;
        keysPrev = 0;
        keysDown = 0;

        for (int i = 0; i < keyTable.length; i++) {

            keyTable[i][2] = 0;
            keyTable[i][3] = 0;
            keyTable[i][4] = 0;
            keyTable[i][5] = 0;
        }
    }

    /**
     * Matches presses outside the race against cheatCode by keyTable mask. Each correct key must
     * come within 2 seconds of the previous one or the sequence starts over, and a wrong key
     * starts it over too. The whole sequence calls unlockAll.
     */
    final void trackCheat(int keyCode) {
        if (screenState == 7) {
            return;
        }

        if (System.currentTimeMillis() - cheatTime > 2000L && cheatTime != 0L) {

            cheatIndex = 0;
            cheatTime = 0L;
        }

        if ((keyToMaskLookup(keyCode) & cheatCode[cheatIndex]) != 0) {

            cheatIndex++;

            cheatTime = System.currentTimeMillis();

            if (cheatIndex == cheatCode.length) {

                unlockAll();

                cheatIndex = 0;
                cheatTime = 0L;
            }
        }
        else {

            cheatIndex = 0;
        }

    }

    /**
     * Maps the negative key codes and the number keys onto GameCanvas action bits, e.g. -3 and
     * KEY_NUM4 both give LEFT_PRESSED; other codes give 0. Here it is used only to clear
     * ignoredKeys bits.
     */
    public final int keyToMask(int keyCode) {
        int mask;

        switch (keyCode) {

            case -5:

            case KEY_NUM5:
                mask = FIRE_PRESSED;

                break;

            case -4:

            case KEY_NUM6:
                mask = RIGHT_PRESSED;

                break;

            case -3:

            case KEY_NUM4:
                mask = LEFT_PRESSED;

                break;

            case -2:

            case KEY_NUM8:
                mask = DOWN_PRESSED;

                break;

            case -1:

            case KEY_NUM2:
                mask = UP_PRESSED;

                break;

            case KEY_POUND:
                mask = GAME_D_PRESSED;

                break;

            case KEY_STAR:
                mask = GAME_C_PRESSED;

                break;

            case KEY_NUM7:
                mask = GAME_A_PRESSED;

                break;

            case KEY_NUM9:
                mask = GAME_B_PRESSED;

                break;

            default:
                mask = 0;
        }

        return mask;
    }

    /**
     * Runs on the platform thread. After waking ignored keys it does nothing more while input is
     * locked, the loop is paused or a race is loading (6, 57, 58); otherwise it marks the key's
     * row as press-pending and adds its mask for tickInput. Codes missing from keyTable only set
     * the activity flags.
     */
    protected final void keyPressed(int keyCode) {
        userActive = true;
        redrawNeeded = true;

        if (ignoredKeys != 0) {

            // A new event for an action lifts it from the ignore set; the second mask then clears
            // every bit outside 0x1f66.
            ignoredKeys &= ~keyToMask(keyCode);
            ignoredKeys &= 0x1f66;
        }

        if (keyLockFrames > 0) {

            return;
        }

        if (screenState != 57 && screenState != 6 && screenState != 58 &&
                loopState != 1) {

            int keyIndex;

            if ((keyIndex = findKeyIndex(keyCode)) >= 0) {

                keyTable[keyIndex][2] = 0;
                keyTable[keyIndex][3] = 0;
                keyTable[keyIndex][4] = 1;

                // The game thread reads and clears the masks in tickInput under the same lock.
                synchronized (keyTable) {
                    pressedMask = pressedMask | keyTable[keyIndex][1];
                }

                trackCheat(keyCode);

                keyPressCount++;
            }
        }
    }

    /**
     * Counts repeats in column 2 of the key's row and zeroes column 3; no mask is set.
     */
    protected final void keyRepeated(int keyCode) {
        userActive = true;
        redrawNeeded = true;

        if (loopState == 1) {

            return;
        }

        if (ignoredKeys != 0) {

            ignoredKeys &= ~keyToMask(keyCode);
            ignoredKeys &= 0x1f66;
        }

        if (keyLockFrames > 0) {

            return;
        }

        keyRepeatCount++;

        int keyIndex;

        if ((keyIndex = findKeyIndex(keyCode)) >= 0) {

            keyTable[keyIndex][2]++;
            keyTable[keyIndex][3] = 0;
        }

    }

    /**
     * A release of code -11 on the main menu, the sound prompt, the first-run language menu or the
     * loading screen requests exit. Otherwise the row gets a pending release and its mask goes to
     * releasedMask for tickInput.
     */
    protected final void keyReleased(int keyCode) {
        userActive = true;
        redrawNeeded = true;

        if (loopState == 1) {

            return;
        }

        if (ignoredKeys != 0) {

            ignoredKeys &= ~keyToMask(keyCode);
            ignoredKeys &= 0x1f66;
        }

        if (keyLockFrames > 0) {

            return;
        }

        if (keyCode == -11 && (screenState == 1 || screenState == 69 ||
                screenState == 40 && unknownLocale ||
                screenState == 0)) {

            exitRequested = true;
        }

        int keyIndex;

        if ((keyIndex = findKeyIndex(keyCode)) >= 0) {

            keyTable[keyIndex][2] = 0;
            keyTable[keyIndex][3] = 0;
            keyTable[keyIndex][5] = 1;

            synchronized (keyTable) {
                releasedMask = releasedMask | keyTable[keyIndex][1];
            }

            keyReleaseCount++;
        }

    }

    /**
     * releasedKeys has a bit only for keys whose release was processed in the latest poll. So this is
     * true for one frame after a release, not while the key is down.
     */
    public static final boolean isReleased(int mask) {
        return (mask & releasedKeys) != 0;
    }

    /**
     * Folds the masks latched by the key callbacks into heldState once a frame under the keyTable
     * lock. A held key stays set until its release is folded in or consumeKey clears it. A key
     * pressed and released within one frame is kept for this frame and carried in releasedMask, so
     * the next tick clears it: a quick tap on '5' (32) is seen for exactly one frame. pollKeys
     * then reads the canvas state.
     */
    public final void tickInput() {
        if (loopState == 1) {

            return;
        }

        if (keyLockFrames > 0) {

            keyLockFrames--;
        }

        synchronized (keyTable) {
            int pressedNow = pressedMask & releasedMask;

            heldState |= pressedMask | stickyMask;
            heldState &= ~releasedMask;
            heldState |= pressedNow;
            pressedMask = 0;
            releasedMask = pressedNow;
        }

        pollKeys();
    }

    /**
     * True if any key in mask is held. With consume the bits are cleared, so later checks see them
     * released until a new press. Mask -1 asks whether any key is held and never clears.
     */
    public static final boolean consumeKey(int mask, boolean consume) {
        boolean held;

        if (mask == -1) {

            held = heldState != 0;
        }
        else if ((held = (heldState & mask) != 0) && consume) {

            heldState &= ~mask;
        }

        return held;
    }

    /**
     * Linear search over keyTable; -1 for codes it does not list.
     */
    private static int findKeyIndex(int keyCode) {
        for (int i = 0; i < keyTable.length; i++) {

            if (keyCode == keyTable[i][0]) {

                return i;
            }
        }

        return -1;
    }

    /**
     * The keyTable mask bit of a code, or 0 for codes it does not list.
     */
    private static int keyToMaskLookup(int keyCode) {
        int index;

        if ((index = findKeyIndex(keyCode)) >= 0) {

            return keyTable[index][1];
        }
        else {

            return 0;
        }
    }

    /**
     * Edge detection between two polls of getKeyStates: a newly set bit sends a press of action to
     * the race and a newly cleared bit a release. Returns whether an edge was sent.
     */
    private boolean tryKeyAction(int mask, int action) {
        if ((keysDown & mask) != 0) {
            if ((keysPrev & mask) == 0) {

                race.onKeyPressed(action);

                return true;
            }
        }
        else if ((keysPrev & mask) != 0) {

            race.onKeyReleased(action);

            return true;
        }

        return false;
    }

    /**
     * Reads the canvas action state each frame, minus ignored bits. In a race outside its menu the
     * actions go to the race as number-key codes by edge, and rows flagged in column 6 drop their
     * pending events so those keys are not sent twice. Other rows pass pending presses and
     * releases to the race through mapKeyCode, and each processed release is recorded in
     * releasedKeys for isReleased.
     */
    private void pollKeys() {
        if (loopState == 1) {

            return;
        }

        if (keyLockFrames > 0) {

            return;
        }

        keysPrev = keysDown;
        keysDown = super.getKeyStates();
        keysDown &= ~ignoredKeys;

        int raceInput = 0;

        if (race != null && screenState == 7 && !race.inMenu) {
            raceInput = 1;

            // Scheme 0 also forwards UP as KEY_NUM2; scheme 1 sends no UP action at all.
            if (controlScheme == 0) {

                tryKeyAction(LEFT_PRESSED, KEY_NUM4);
                tryKeyAction(RIGHT_PRESSED, KEY_NUM6);
                tryKeyAction(FIRE_PRESSED, KEY_NUM5);
                tryKeyAction(UP_PRESSED, KEY_NUM2);
                tryKeyAction(DOWN_PRESSED, KEY_NUM8);
                tryKeyAction(GAME_A_PRESSED, KEY_NUM7);
                tryKeyAction(GAME_B_PRESSED, KEY_NUM9);
            }
            else {

                tryKeyAction(LEFT_PRESSED, KEY_NUM4);
                tryKeyAction(RIGHT_PRESSED, KEY_NUM6);
                tryKeyAction(FIRE_PRESSED, KEY_NUM5);
                tryKeyAction(GAME_A_PRESSED, KEY_NUM7);
                tryKeyAction(DOWN_PRESSED, KEY_NUM8);
                tryKeyAction(GAME_B_PRESSED, KEY_NUM9);
            }
        }

        releasedKeys = 0;

        for (int i = 0; i < keyTable.length; i++) {

            if (raceInput != 0 && keyTable[i][6] > 0) {

                keyTable[i][5] = 0;
                keyTable[i][4] = 0;
            }
            else {

                int pressFlag = 1;

                if (keyTable[i][4] > 0) {
                    if (race != null && screenState == 7) {

                        race.onKeyPressed(race.mapKeyCode(keyTable[i][0]));
                    }

                    keyTable[i][4] = 0;

                    pressFlag = 0;
                }

                // When a press and a release of code 51 ('3') are both pending, the release waits
                // for the next poll so the race sees them on separate frames; other keys pass both
                // at once.
                if (keyTable[i][5] > 0 && (pressFlag != 0 || keyTable[i][0] != 51)) {
                    if (race != null && screenState == 7) {

                        race.onKeyReleased(race.mapKeyCode(keyTable[i][0]));
                    }

                    keyTable[i][5] = 0;
                    keyTable[i][4] = 0;
                    releasedKeys |= keyTable[i][1];
                }
            }
        }
    }

    /**
     * Copies the twelve music entries out of the archive and wraps each in a stream; players are
     * built later by playSound. An entry that fails is left null and playSound skips it.
     */
    public static final void loadSounds() {
        openResourceArchive("/Res/sounds", false);

        musicPlayers = new Player[12];
        musicStreams = new ByteArrayInputStream[12];

        for (int i = 0; i < 12; i++) {
            try {
                byte[] data = readArchiveEntry(i, true);
                musicStreams[i] = new ByteArrayInputStream(data);
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }

        closeResourceArchive();
    }

    /**
     * With 32767 it stops, closes and frees each existing player and rewinds its stream, so the
     * next playSound builds a new player from the start. A single id only stops its player, which
     * a later start resumes.
     */
    public static final void stopSound(int id) {

        if (id != 32767) {
            if (!isInvalidTrack(id) && musicPlayers != null && musicPlayers[id] != null) {
                try {

                    musicPlayers[id].stop();
                    currentTrack = -1;
                }
                catch (Exception e) {
                }
            }
        }
        else {

            for (int i = 0; i < 12; i++) {
                try {

                    musicPlayers[i].stop();

                    musicPlayers[i].close();
                    musicPlayers[i] = null;

                    musicStreams[i].reset();
                    currentTrack = -1;
                }
                catch (Exception e) {
                }
            }
        }
    }

    private static boolean isInvalidTrack(int id) {
        return id < 0 || id >= 12;
    }

    /**
     * Does nothing while sound is off. Stops the current track, builds the player on first use
     * from the rewound stream as MIDI and prefetches it, then sets the loop count, where -1
     * repeats without end, and starts it.
     */
    public static final void playSound(int id, int loops) {
        if (soundEnabled == 0) {

            return;
        }

        if (!isInvalidTrack(id) && musicPlayers != null && musicStreams[id] != null) {
            try {
                stopSound(currentTrack);

                if (musicPlayers[id] == null) {

                    musicStreams[id].reset();
                    musicPlayers[id] = Manager.createPlayer(musicStreams[id], "audio/midi");

                    musicPlayers[id].prefetch();
                }

                musicPlayers[id].setLoopCount(loops);
                musicPlayers[id].start();

                currentTrack = id;
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Player state of a track, or -1 when sound is off, the id is out of range or no player
     * exists.
     */
    public static final int getSoundState(int id) {
        return soundEnabled == 0 ? -1 : (!isInvalidTrack(id) && musicPlayers != null && musicPlayers[id] != null
                ? musicPlayers[id].getState() : -1);
    }

    /**
     * Entry i spans offsets[i]..offsets[i+1], so with resourceCount offsets only entries
     * 0..resourceCount-2 exist, and an empty span gives null. Without a cache the file is opened
     * again and skipped past the 2-byte count and the offset table: with 13 offsets entry i starts
     * at byte 54 plus offsets[i].
     */
    private static byte[] readArchiveEntry(int index, boolean copy) {

        if (index >= 0 && index < resourceCount - 1) {
            int size;

            if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {

                return null;
            }
            else if (resourceCache != null) {
                if (copy) {
                    byte[] copied = new byte[size];
                    System.arraycopy(resourceCache[index], 0, copied, 0, size);

                    return copied;
                }
                else {

                    return resourceCache[index];
                }
            }
            else {
                byte[] data = null;
                try {

                    InputStream stream;

                    (stream = "a".getClass().getResourceAsStream(resourcePath))
                            .skip(2 + 4 * resourceCount + resourceOffsets[index]);

                    data = new byte[size];

                    stream.read(data);
                    stream.close();
                }
                catch (Exception e) {
                }

                System.gc();

                return data;
            }
        }
        else {

            return null;
        }
    }

    // 资源包格式：2字节条目数，随后每条4字节偏移，再接数据
    private static boolean openResourceArchive(String path, boolean cache) {
        // Opening clears any previous archive's path, table and cache first.
        closeResourceArchive();
        GameMain.resourcePath = path;

        try {

            System.gc();

            InputStream stream = "a".getClass().getResourceAsStream(path);

            System.gc();

            // The count and the offsets are little-endian.
            resourceCount = stream.read() & 255;
            resourceCount += (stream.read() & 255) << 8;
            resourceOffsets = new int[resourceCount];

            for (int i = 0; i < resourceCount; i++) {

                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }

            // Caching reads the entries back to back right after the table, so entry 0's offset
            // must be 0 and the spans must follow each other without gaps; an empty entry stays
            // null.
            if (cache) {

                resourceCache = new byte[resourceCount][];

                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;

                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {

                        resourceCache[i] = new byte[size];

                        stream.read(resourceCache[i]);
                    }
                }
            }

            stream.close();
            System.gc();

            return true;
        }
        catch (Exception e) {

            ErrorLog.log(e, "Lib_Open(" + path + ")");

            return false;
        }
    }

    /**
     * Drops the path, table and cache and sets the count to 0, after which readArchiveEntry
     * returns null for any index.
     */
    private static void closeResourceArchive() {
        resourcePath    = null;
        resourceOffsets = null;
        resourceCache   = null;
        resourceCount   = 0;

        System.gc();

    }

    /**
     * Loads the current language once: entries 2 * languageIndex and the next, e.g. language 3
     * reads 6 and 7. It does nothing while stringTable is set, so a language change must clear it
     * first, as handleSelect does.
     */
    private static void loadStrings() {
        try {
            if (stringTable != null) {

                return;
            }

            stringTable = new StringTable();

            System.gc();
            openResourceArchive("/Res/str_all", true);
            StringTable.loadTable(0,
                    readArchiveEntry(languageIndex << 1, false),
                    readArchiveEntry((languageIndex << 1) + 1, false));
            closeResourceArchive();

            System.gc();
        }
        catch (Exception e) {
        }

    }

    private void paintCreditsScroll(Graphics graphics) {
        if (creditsText == null) {

            creditsText = StringTable.getString(0, 134);

            bodyFont.setStyle(0);
            bodyFont.setText(creditsText);

            // creditsEnd is fixed on first draw from BitmapFont.blockHeight, read right after
            // setText. scrollY starts at 10 on entry and grows by 2 a frame. Once it passes
            // creditsEnd the screen goes back by itself.
            creditsEnd = BitmapFont.blockHeight + 220;
        }

        bodyFont.setStyle(0);
        // The text starts at the bottom edge and rises 2 px a frame; with scrollY 10 the first
        // frame is drawn at y 210.
        bodyFont.drawStringAligned(graphics, creditsText, 88, 220 - scrollY, 17);
        bodyFont.reset();

        scrollY += scrollStep;

        if (scrollY > creditsEnd) {

            goBack();
        }

    }

    /**
     * Works like the credits, with %v in string 135 replaced by the MIDlet-Version property. The
     * text is built once and kept between visits.
     */
    private void paintVersion(Graphics graphics) {
        if (versionText == null) {

            versionText = StringTable.getString(0, 135);

            int markIndex = versionText.indexOf("%v");

            versionText = versionText.substring(0, markIndex) +
                    RaceMIDlet.instance.getAppProperty("MIDlet-Version") +
                    versionText.substring(markIndex + 2);

            bodyFont.setStyle(-2);
            bodyFont.setText(versionText);

            versionEnd = BitmapFont.blockHeight + 220;
        }

        bodyFont.setStyle(-2);
        bodyFont.drawStringAligned(graphics, versionText, 88, 220 - scrollY, 17);

        bodyFont.reset();

        scrollY += scrollStep;

        if (scrollY > versionEnd) {

            goBack();
        }

    }

    /**
     * Career race info before loading: the preview of the current row's track, the stage name
     * (string 99 plus the stage), the step within the stage, the mode text, and the stage's car
     * reward while the stage is not done. Stage 2 at step 4 shows 2/3, since its rows are 3..5.
     */
    private void paintStageInfo(Graphics graphics) {
        if (menuImages[0] != null && menuSprite != null) {

            graphics.drawImage(menuImages[0], 0, 0, 20);
            MenuBackdrop.draw(graphics, menuSprite, 176, 67, 24);
        }

        RaceScene.drawPanel(graphics, -1608507360, 2, 34, 173, 61 + layoutOffsetY);

        int rangeStart = stageRanges[stageIndex][0];
        int rangeEnd = stageRanges[stageIndex][1];
        int doneCount = stepIndex - rangeStart + 1;
        int totalCount = rangeEnd - rangeStart + 1;

        Image image = null;

        try {

            image = Image.createImage("/Res/it0" + (stageInfo[stepIndex][1] + 1) + ".png");
        }
        catch (Exception e) {
        }

        if (image != null) {

            graphics.drawImage(image, 2, 4, 20);
        }

        graphics.setColor(16777215);
        graphics.drawRect(2, 4, image.getWidth(), image.getHeight());
        headerFont.setPalette(1);

        headerFont.setStyle(1);
        headerFont.drawStringAligned(graphics, StringTable.getString(0, 99 + stageIndex), 103, 4 + image.getHeight() / 2, 3);
        titleFont.setPalette(1);
        titleFont.drawString(graphics, new StringBuffer()
                .append(StringTable.getString(0, 61))
                .append(doneCount)
                .append("/")
                .append(totalCount)
                .toString(), 88, 24 + menuOffsetY, 17);

        String label = getModeDescription(stageInfo[stepIndex][2]);

        bodyFont.setPalette(0);
        bodyFont.setStyle(4);
        bodyFont.setText(label);

        // With layoutOffsetY 110 the description is centred at y 34 + 187 / 2 = 127.
        int labelY = 34 + (61 + layoutOffsetY + 16) / 2;
        int blockH = BitmapFont.blockHeight;

        bodyFont.drawStringAligned(graphics, label, 88, labelY, 3);

        int hintId;

        if ((hintId = stageTable[stageIndex][slotUnlock]) != -1 && !isStageDone(stageIndex)) {

            String hint = StringTable.getString(0, 62) + ":\r\n" +
                    StringTable.getString(0, 15 + hintId);

            titleFont.setPalette(1);
            titleFont.drawStringAligned(graphics, hint, 88, labelY + blockH / 2 + 4, 17);
        }
    }

    /**
     * Free race info: the preview for trackIndex, header string 63, the mode name, and its
     * description centred at y 31 + 182 / 2 = 122 with layoutOffsetY 110.
     */
    private void paintRaceInfo(Graphics graphics) {
        if (menuImages[0] != null && menuSprite != null) {

            graphics.drawImage(menuImages[0], 0, 0, 20);
            MenuBackdrop.draw(graphics, menuSprite, 176, 67, 24);

        }

        RaceScene.drawPanel(graphics, -1608507360, 2, 45, 173, 49 + layoutOffsetY);

        Image image = null;

        try {

            image = Image.createImage("/Res/it0" + (trackIndex + 1) + ".png");
        }
        catch (Exception e) {
        }

        if (image != null) {

            graphics.drawImage(image, 2, 2, 20);
        }

        graphics.setColor(16777215);
        graphics.drawRect(2, 2, image.getWidth(), image.getHeight());
        headerFont.setPalette(1);
        headerFont.drawStringAligned(graphics, StringTable.getString(0, 63).toUpperCase(), 103, 2 + image.getHeight() / 2, 3);

        titleFont.setPalette(1);
        titleFont.drawString(graphics, getModeName(raceMode), 88, 20 + menuOffsetY, 17);

        String label = getModeDescription(raceMode);

        bodyFont.setPalette(0);
        bodyFont.setStyle(4);

        int labelY = 31 + (49 + layoutOffsetY + 23) / 2;

        bodyFont.drawStringAligned(graphics, label, 88, labelY, 3);
    }

    /**
     * Clears the bottom strip and shows string 58 on every other 4-frame span of blinkTick.
     */
    private void paintBlinkPrompt(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 209, 176, 16);

        if ((blinkTick & 4) == 0) {

            titleFont.setPalette(0);
            titleFont.drawStringId(graphics, 58, 88, 215, 3);
        }
    }

    /**
     * Cycles menuSlot through 1, 2, 3 and stops on the next reward column of the cleared stage
     * (stageIndex - 1) that is not -1. Stage 2's row has -1 in column 1, so that slot is always
     * skipped. The row needs at least one set column or the loop does not end.
     */
    final void nextSlot() {
        do {
            menuSlot++;
            if (menuSlot > 3) {
                menuSlot = 1;
            }
        }
        while (stageTable[stageIndex - 1][menuSlot] == -1);
    }

    /**
     * The same cycle as nextSlot, going down.
     */
    final void previousSlot() {
        do {
            menuSlot--;
            if (menuSlot < 1) {
                menuSlot = 3;
            }
        }
        while (stageTable[stageIndex - 1][menuSlot] == -1);
    }

    /**
     * Name of the reward in the current slot: a track name, car string 20 plus the unlock index,
     * or a mode name.
     */
    final String getSlotLabel() {
        switch (menuSlot) {

            case 1:
                return getTrackName(stageTable[stageIndex - 1][menuSlot]);

            case 2:
                return StringTable.getString(0, 20 + stageTable[stageIndex - 1][menuSlot]);

            case 3:
                return getModeName(stageTable[stageIndex - 1][menuSlot]);

            default:
                return StringTable.getString(0, 8);
        }
    }

    /**
     * Picture for the current slot: the track preview at track id minus 41, the car logo, or the
     * chase image for a mode reward.
     */
    final Image getSlotImage() {
        switch (menuSlot) {

            case 1:
                return trackImages[stageTable[stageIndex - 1][menuSlot] - 41];

            case 2:
                return logoImages[stageTable[stageIndex - 1][menuSlot]];

            case 3:
                return copImage;
        }

        return null;
    }

    /**
     * Rewards screen laid out below the title image's height h: a header band from h + 8 with
     * string 94 + stageIndex - 1, then the current reward's picture and name in a second band from
     * h + 49. With a 20 px title the header band starts at y 28.
     */
    private void paintRewards(Graphics graphics) {
        RaceScene.fillRectColor(graphics, -1610597830, 0, menuImages[1].getHeight() + 8, 176, 24);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + 8, 176, menuImages[1].getHeight() + 8);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + 8 + 21, 176, menuImages[1].getHeight() + 8 + 21);
        titleFont.setPalette(0);
        titleFont.drawStringId(graphics, 94 + stageIndex - 1, 88, menuImages[1].getHeight() + 8 + 11, 3);
        RaceScene.fillRectColor(graphics, -1610597830, 0, menuImages[1].getHeight() + 8 + 20 + 21, 176, 83);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + 8 + 20 + 21, 176, menuImages[1].getHeight() + 8 + 20 + 21);
        graphics.setColor(12045259);
        graphics.drawLine(0, menuImages[1].getHeight() + 8 + 20 + 21 + 83, 176, menuImages[1].getHeight() + 8 + 20 + 21 + 83);
        titleFont.setPalette(0);
        titleFont.drawString(graphics, new StringBuffer()
                .append(StringTable.getString(0, 64))
                .append(":")
                .toString(), 88, menuImages[1].getHeight() + 8 + 20 + 21 + 5, 17);

        int labelY = menuImages[1].getHeight() + 8 + 20 + 21 + 5;

        // Side arrows blink only when the cleared row has more than one reward.
        if ((blinkTick & 4) != 0 && countSlots(stageIndex - 1) > 1) {

            graphics.setColor(16777215);

            int arrowY = labelY + 28;

            graphics.fillTriangle(59, arrowY, 62, arrowY + 5, 62, arrowY - 5);
            graphics.fillTriangle(117, arrowY, 114, arrowY + 5, 114, arrowY - 5);
        }

        Image slotImage;

        if ((slotImage = getSlotImage()) != null) {

            graphics.drawImage(slotImage, 88, labelY + 28, 3);
        }

        if (slotImage != null) {

            // The name goes 7 px below the picture, or 49 px below the label when there is no
            // picture.
            labelY += 28 + slotImage.getHeight() / 2 + 7;
        }
        else {

            labelY += 49;
        }

        titleFont.setPalette(0);
        titleFont.drawStringAligned(graphics, getSlotLabel(), 88, labelY, 17);
        graphics.setColor(0);
        graphics.fillRect(0, 205, 176, 16);
        graphics.setColor(12045259);
        graphics.drawLine(0, 205, 176, 205);
        graphics.drawImage(selectArrow, 0, 220, 36);
        bodyFont.setPalette(0);
        bodyFont.drawStringId(graphics, 65, 0, 207, 24);
    }

    /**
     * Returns value unchanged for magnitudes up to 2147483; beyond that 1000 * value overflows int
     * and the result differs.
     */
    public static final int identityScale(int value) {
        return 1000 * value / 1000;
    }

    /**
     * True in advanced mode for every language except index 0.
     */
    public static final boolean isAdvancedMode() {
        return advancedMode && languageIndex != 0;
    }

    /**
     * Reads and discards the canvas key state five times, then drops three frames of input.
     */
    public final void flushInput() {
        try {

            Thread.yield();
            super.getKeyStates();
            super.getKeyStates();
            super.getKeyStates();
            super.getKeyStates();
            super.getKeyStates();
            Thread.yield();
        }
        catch (Exception e) {
        }

        lockKeys(3);
    }

    /**
     * Lets code outside this class read an instance's loop state.
     */
    static final byte getLoopState(GameMain game) {

        return game.loopState;
    }

    /**
     * Lets code outside this class reach the current game thread.
     */
    static final Thread getGameThread() {

        return gameThread;
    }
}
