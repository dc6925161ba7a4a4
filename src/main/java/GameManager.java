/*
 * Acts as the game's canvas and keeps nearly all shared game state in static fields, which the
 * static initializer sets once when the class loads. Sound goes through two paths chosen by
 * isStreamingSound: ids on that list keep one cached Player built on first load, and other ids
 * keep a byte stream and a content-type index from which a fresh Player is built on each play.
 * loadSoundSlot must run before playSoundSlot, and stopPlayer releases whatever musicPlayer holds.
 * A pending sound request is packed into pendingSoundRequest by queueSoundRequest and cleared by
 * releaseFinished. Dialog id lookups either scan dialogIndexes directly or first expand it through
 * a Sprite's frame lists.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameManager extends Canvas implements Layout, BarLayout, Runnable, Tickable {
	/**
	 * Packs a pending sound request: a low byte of 255 means none is pending. It starts at 255, so
	 * the first queueSoundRequest call is always accepted.
	 */
  /**
   * Packed sound request: the low byte is the id, bits 8–11 are compared with the same bits of
   * currentSoundId, bits 12–15 are passed as the second argument to playSoundSlot, and bit 16
   * forces clearInput first.
   */
	private static int pendingSoundRequest;
	/**
	 * Only its low byte is read. stopPlayer uses it to choose between closing the player and just
	 * stopping it.
	 */
  /**
   * only the low byte is used: phases 3 and 5 of the game screen copy currentSoundId & 0xff into
   * resumeTrackId.
   */
  /**
   * Last pendingSoundRequest value that was accepted and sent to playSoundSlot, used to compare bits 8–11
   * against later requests.
   */
	private static int currentSoundId;
	/**
	 * The one Player in use, shared by play, stop and isPlaying. It is null when nothing has been
	 * started or after stopPlayer.
	 */
	private static Player musicPlayer;
	private static boolean soundEnabled;

	public static int cameraX;
	public static int screenState;
	static int menuIndex;
	private static int scrollY;
	private static int cursorX;
	private static int cursorX2;
	private static int cursorY;
	private static int healthPoints;
	private static int frameTick;
	public static int elapsedTicks;
	public static int[] layerOrder;
	public static byte direction;
	public static byte difficulty;
	public static byte colorIndex;
	public static byte difficulty2;
	public static byte paddleSize;
	public static byte kind;
	public static int lastEvent;
	public static int enemyCount;
	public static int bulletCount;
	public static int  activeLayer;
	public static int coins;
    /**
     * Index into fonts of the layer sprite taken from layerSpriteIds[bonus * 5]; -1 means the current
     * bonus has no layer.
     */
	public static int currentLayer;
	public static int bonusTimer;
	public static int actionCode;
	public static byte cursorStep;
	public static int levelIndex;
	public static int height;
	public static int cellCount;
	public static boolean paused;

	public static int[] bestScores;
    /**
     * Colour index stored into a digit cell when the submitted digit is not in the code at all;
     * colorPartial marks a digit present at another position and colorMatch a digit in the right
     * place.
     */
	private static short colorDefault;
	private static short colorPartial;
	private static short colorMatch;
    /**
     * Set only by setSoftKeys; the values -1 and -2 make handleInput skip its first group of
     * drawing.
     */
	private static int leftSoftKey;
    /**
     * Set only by setSoftKeys; the values -1 and -2 make handleInput skip its second group of
     * drawing.
     */
	private static int rightSoftKey;
	private static boolean cursorVisible;
    /**
     * Holds ids that are pending.
     */
	private static int[] pendingIds;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] cellFlags;
	private static String[] labels;
	private static int[] allIds;
    /**
     * Unlike most fields here, this table and palette are final, so they are assigned once and the
     * array references never change.
     */
	static final int[] colorTable;

	private static byte[] layerPalettes;
	private static byte[] layerSpriteIds;
    /**
     * Speech bubble scripts, one row per bonus value and six ints per bubble.
     */
    /**
     * The draw helpers in this class never touch this field; they get positions from getCellValue
     * and getCellWidth.
     */
	private static int[][] speechBubbleScripts;
    /**
     * Parsed from the QPL application property. While it is non-negative the title, main menu and
     * loading states go on without waiting for a confirm key.
     */
	private static int quickPlayLevel;
    /**
     * Cache key of the layer sprite loaded by command 53, built as currentLayer + (shift << 8); -1
     * means nothing is cached, so the next command 53 reloads.
     */
	private static int cachedLayerSpriteKey;
	static int cursor3;
    /**
     * Scratch set filled by buildNeededFlags: 1 means the level uses the entry and it still has no
     * layer, 0 otherwise.
     */
	private static int[] neededFlags;
	private static int[] bonusTable;
	private static int[] armorIds;

	public static final int[] palette;
	public static final int[] cosTable;
	private static int[] pathX;

	private static int[] hudCoords;

	public static final int[] costTable;
	private static int[] enemyX;
	private static int[] enemyY;
    /**
     * Copy of the current list's codes. The sign bit marks an entry, which then no longer matches
     * a search for its plain code.
     */
    /**
     * Per-entry flag words read in the type 209 pass: bit 0x20000000 makes an entry be skipped,
     * and the sign bit selects the state in element 11. selectedIndex, entryCount2 and activeLayer
     * give that pass its selected entry, entry count and source layer.
     */
  /**
   * One code per menu row: its length sizes the layout arrays, and a set high bit marks a row so
   * updateSelection draws its marked variant.
   */
  /**
   * the low 28 bits of each entry are a text id; bit 31 and bit 28 are flags that pick palette 2
   * when the confirm menu draws its rows.
   */
	public static int[] itemCodes;
    /**
     * Doubles as the read cursor into saveData during a restore: each readShort moves it by 2,
     * each readInt by 4 and the hidden flag by 1.
     */
	private static int saveReadOffset;
    /**
     * Holds 6-byte records; the first byte of each is matched against an entity id and the int at
     * offset 2 of the record becomes that entity's state.
     */
	private static byte[] removedObjectRecords;
    /**
     * Element 0 is the highest entry index the slot page lets bonus reach, and is saved to record
     * byte 7 capped at 7.
     */
	public static int[] highScores;

	private static int particleCount;
	private static int lastTab;
	public static boolean bonusUnlocked;
	public static boolean hardMode;
	private static byte[] audioData;
	public static int comboCount;
	public static int missCount;
	public static int clockLock;
	public static int deathCount;
	public static boolean fireHeld;
    /**
     * Eight bytes from the common save record; command 42 indexes it by bonus to set defaultFlags,
     * so bonus must stay between 0 and 7.
     */
    /**
     * One byte per entry, indexed by bonus; its low three bits choose which of the three marker
     * icons draws in state 0.
     */
	private static byte[] flagBits;
    /**
     * Working copies of each layer's records, indexed [layer][record][element]. Element 0 is the
     * type code and elements 1-4 are the rest of the 8-byte header. They are rebuilt from
     * altSpriteTable by copyFrameData, so edits last only until the layer is loaded again.
     */
  /**
   * Records of shorts indexed [layer][record]; slot 0 holds a tag, slots 2 and 3 a position, slot
   * 5 a sprite index.
   */
    /**
     * Row 33 holds the puzzle layout: entries 10 onward are the digit cells, 19 the banner cell
     * and 9 the cell passed to hitTest; entry 6 of a digit cell is the frame drawn for it and
     * entries 2 and 3 go with it to draw.
     */
	static short[][][] mapLayers;
    /**
     * Records as decoded from the resource, kept unchanged so copyFrameData can rebuild mapLayers
     * from them without reading the data again.
     */
  /**
   * Its first slot at [layer][menu] picks the layout used by loadLayer, updateSelection and
   * moveCursor.
   */
	private static short[][][] altSpriteTable;
	static Sprite[] sprites;
    /**
     * Per-entry rows for the type 209 pass, where elements 2 and 3 give the actor's x and y; a
     * null row makes that entry be skipped.
     */
  /**
   * Records for the current menu, parallel to actorDefs: an entry record at an index has its actor
   * at the same index.
   */
	static short[][] menuEntryRecords;
  /**
   * Template cells of a grid menu; in updateSelection cell 0 is the plain row, cell 1 the selected
   * row and cell 2 the marked row.
   */
	private static short[][] activeCells;
    /**
     * Actors indexed by the same entry number as menuEntryRecords and itemCodes.
     */
	private static Sprite3[] actorDefs;
  /**
   * Row that has been activated by moveCursor, or -1; while it is set, scrolling and animation
   * resets are skipped.
   */
	private static int focusIndex;
	static int activeLayer2;
	private static int activeMenu;
	private static int activeStart;
	private static int activeOffset;
	private static int activeCount;
  /**
   * True for layouts built record by record, false for the three-cell grid; updateSelection and
   * moveCursor index actorDefs differently for each.
   */
	private static boolean dynamicMenu;

	private static int[] keptSprites;
	private static int[] colOffsets;
	private static String[] labelValues;
	private static int[] colOffsets2;
	private static int[] labelSlots;
	private static int activeVoices;

	private static int[] hitCounts;
	private static int focusSlot;
    /**
     * Read as triples; the first value of each triple is a sound slot index that command 39
     * checks.
     */
	private static int[] trackSoundTable;
    /**
     * Lowered by one on each accepted submission; when it is 0 during state 1 the puzzle calls
     * startStage(3).
     */
	public static int attemptsLeft;
    /**
     * Countdown base; the value shown and tested is puzzleTimeLeft - framesInPhase / 15, and a
     * repeated-digit guess or a state 3 call takes a further framesInPhase / 15 off it.
     */
	public static int puzzleTimeLeft;
	public static boolean codePuzzleSolved;
	private static boolean isCheatEnabled;
	public static boolean isNetworked;

	private static int[][] fadeTable;
	public static int[] counters;
    /**
     * Sixteen ints, 8 rows of 2, read from the common save record.
     */
    /**
     * Two values per entry, at (bonus << 1) + 0 and + 1.
     */
	private static int[] stageBestValues;

	public static boolean hasFocus;
    /**
     * Any value above -1 makes the main menu and game menu act on the current selection every
     * tick, whatever key was read.
     */
	private static int forcedConfirm;

	public static boolean fastMode;
	private static boolean introShown;
	public static boolean isPaused;
	public static boolean loaded;

	public static boolean introShown2;
	public static boolean dirty3;
	public static boolean dialogOpen;

	public static boolean helpShown;
	public static boolean inBattle;
	public static boolean inDialog;
	public static boolean controlsEnabled;

	public static boolean backFlag;
	public static boolean debugView;
	public static boolean inputLocked;
	public static boolean showVictory;
	public static boolean flagW;
	public static boolean flagX;
	public static boolean flagY;
	public static boolean flagZ;

	public static boolean exitRequested;
	public static boolean flagB;
	public static boolean doorOpen;

	public static boolean creditsShown;
	public static boolean achievementShown;
	public static boolean gateOpen;
	public static boolean bossAlive;
	public static boolean bossDefeated;
	public static boolean hasBonus;
	public static int pendingAction;
    /**
     * Cursor sprite that drawSelector moves onto each selector cell, with the state picked from
     * the button direction and the pressed or idle look.
     */
	static Sprite3 selectorCursor;
	public static int levelWidth;
	public static int levelHeight;
	public static int stateRun;
	public static int stateAttack;
	public static int stateHurt;
	public static int stateDie;

	public static boolean pointerOnUpArrow;
	public static boolean pointerOnDownArrow;
	public static boolean helpOn;

	private static int[][] defaultBuildTable;
	private static int[][] fontBuildTable;
	private static int[][] logoBuildTable;

	private static int[][] sheetBuildTable;
	private static int[][] guiBuildTable;
	private static int[][] tilesetBuildTable;
	private static int[] dialogIndexes;
	private static int[][] fontPoolTable;
	private static int[][] logoPoolTable;
	private static int[][] sheetPoolTable;
	private static int[][] guiPoolTable;
	private static int[][] tilesetPoolTable;
	private static int hoverIndex;
    /**
     * Set when the story state 19 is left for the pause menu, so the pause menu's back key and its
     * item 48 return to 19 rather than 18.
     */
	private static boolean pausedFromStory;
	public static boolean gameOver;
	private static int screenLeft;
	static int menuTop;
	private static int menuWidth;
	private static int screenBottom;
	private static int introTimer;
	private static int outroTimer;
	private static int screenDepth;

	private static String[] dialogueLines;

	private static int[] dialogueSpeakers;
    /**
     * Kind of each story entry, indexed like dialogueLines by dialogueIndex. It picks the wrap width and
     * lines per page, and where the cursor sprite sits.
     */
	private static int[] dialogueStyles;
    /**
     * Only element 0 is used: the index of the first line of the page being shown.
     */
  /**
   * only index 0 is read while paging; startDialogue clears indices 0 and 1.
   */
	private static int[] dialogueFirstLine;
    /**
     * Only element 0 is used: how much of the current page is revealed, compared against the page
     * length computed on each key press.
     */
  /**
   * reveal progress for the current page, checked against a value taken from the wrap layout; it
   * restarts at 0 on every new page or line.
   */
	private static int[] dialogueReveal;
	public static int lootCount;
	public static int gemCount;

	private static int dropChance;
	private static int dropTimer;
	public static int coinValue;
	public static int healValue;
    /**
     * While positive, items with a lower index that lie behind item frontIndex get flag 1024. The
     * value drops by one per alternate-mode frame and must stay below both lootCount and gemCount.
     */
	public static int frontIndex;
    /**
     * The row picked by coinValue or healValue lists the frames an item may show. Each item takes
     * a random entry from its row when built or recycled.
     */
	private static int[][] groupOffsets;
	private static boolean isDrawing;
	/**
	 * Zero means idle; any positive start value counts up to 16 and then drops back to 0.
	 */
	private static int trackPickTicks;
	public static boolean resetFlag;
	private static boolean canJump;
	private static boolean canLoad;
    /**
     * Twenty rows of nine ints as written by opcode 107: [0] target script id (-1 marks a free
     * row), [1] command kind, [2] type, [3] duration in ticks (-1 = no time limit), [4] mode, [5]
     * and [6] offsets or a sprite id, [7] the Sprite2.tick when queued, [8] owner id.
     */
	private static int[][] timedCommandSlots;
    /**
     * Owner id of a row queued with duration -1; while positive, releaseSlot returns at once.
     * runSlots sets it to -1 after a row completes.
     */
	private static int blockingSlot;

	private static int lifeCount;
    /**
     * Parallel to activeObjectIds; only the first activeObjectCount entries are in use, and
     * removeObject keeps them contiguous.
     */
	private static Sprite2[] activeObjects;

	private static int[] activeObjectIds;
    /**
     * Indexed by opcode - 100, so opcode 100 reads entry 0; executeOpcode returns this value
     * whether or not it runs the opcode.
     */
	private static int[] opcodeOffsets;

	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static String statusText;
	public static int highlightRow;
	public static int highlightColumn;
	public static int highlightCount;

    /**
     * The angle unit: a full turn is 256 steps, from which the static initialiser derives the
     * quarter, half and three-quarter turns.
     */
    private static final int ANGLE_UNITS_PER_TURN;
    private static int soundPriority;
    private static int recordId;
    private static boolean isStoreOpen;
    private static boolean isEmulator;
    private static Image iconImage;
    private static int hudScale;
    private static boolean isSpectating;
    private static String spectatorName;

    // --- Touch state for SoftKeyController (read and written only there) ---

    // gesture bookkeeping of the swipe routines; SoftKeyController.resetTouchState clears it
    static int touchStartX;
    static int touchStartY;
    static int touchEndX;
    static int touchEndY;
    static int swipeDistance;
    /**
     * 1 once a swipe has fired in the current gesture; a release sets it back to 0.
     */
    static int swipeConsumed;
    /**
     * Makes the first drag after a release the start point of the next swipe.
     */
    static boolean swipeRestart = true;
    /**
     * Minimum travel in pixels: swipeThreshold for the horizontal swipes of states 27 and 31 (and
     * the most vertical drift they allow), scrollThreshold for the vertical swipes of the list
     * screens, sliderThreshold for the slider of button 11 in state 18. swipeTolerance is the
     * most horizontal drift a vertical swipe allows.
     */
    static final int swipeThreshold = 15;
    static final int scrollThreshold = 15;
    static final int swipeTolerance = 25;
    static final int sliderThreshold = 25;
    /**
     * Press position in game space, set by pointerPressed after swapPointer.
     */
    static int pressX;
    static int pressY;

    // --- In-game (state 18) touch inputs: set by the game, read by SoftKeyController ---

    /**
     * A swipe is expected: swipeDirection names its kind, and the release after it disarms the
     * swipe and sets swipeDirection back to 0. The kinds are the game keys their swipes send.
     */
    static boolean swipeArmed;
    static int swipeDirection;
    static final int swipeUp = 1;
    static final int swipeDown = 2;
    static final int swipeRight = 4;
    static final int swipeFire = 5;
    /**
     * Plain play takes up and down swipes (sub-mode 9) instead of the pad.
     */
    static boolean verticalSwipe;
    /**
     * showAction puts button 2 on the selection, hideAction takes it away; actionMode 1 keeps
     * buttons 2, 5 and 10 off the selection. aimMode puts button 10 on it, lockMode or targetKind 1
     * button 5; lockMode also removes the facing buttons 7 and 9.
     */
    static boolean showAction;
    static boolean hideAction;
    static int actionMode;
    static boolean aimMode;
    static boolean lockMode;
    static int targetKind;
    /**
     * Screen position of the selected entity.
     */
    static int selectionX;
    static int selectionY;
    /**
     * canInteract without interactBlocked places button 10 at HUD slot 8 while nothing is
     * selected; overlayState 0 places it there outside aim and map mode whatever the selection.
     * showRightKey places button 13 at HUD slot 14.
     */
    static boolean canInteract;
    static boolean interactBlocked;
    static int overlayState;
    static boolean showRightKey;
    /**
     * {x, y, w, h}: sliderRect is the span of the slider (button 11), zoneRect the tap zone of
     * button 10 in map mode.
     */
    static int[] sliderRect = new int[4];
    static int[] zoneRect = new int[4];
    /**
     * Sub-mode 2: randomizeTarget draws a new target position in drag mode, and targetButton is
     * the button placed on the target.
     */
    static boolean randomizeTarget;
    static int targetButton;
    /**
     * Set by SoftKeyController when the tap marker (alertActive) is hit.
     */
    static boolean markerHit;
    /**
     * Set by SoftKeyController when a list slot is touched in a dialog: 1 for slot 0, else 0.
     */
    static int confirmChoice;
    /**
     * Part of SoftKeyController's layout key: a change rebuilds every touch button without a
     * change of phase or sub-mode.
     */
    static int layoutVersion;

    /**
     * Sub-mode 5: arrows at layout 32 elements 2 and 3, confirm on button 5. No present state
     * enters it.
     */
    static boolean isTargetMode() {
        return false;
    }

    /**
     * Sub-mode 9: swipes, button 13 at HUD slot 14. No present state enters it.
     */
    static boolean isDragMode() {
        return false;
    }

    /**
     * With inputLocked, shows only the tap target (sub-mode 2). No present state sets it.
     */
    static boolean isTargetLocked() {
        return false;
    }

	static {
		ANGLE_UNITS_PER_TURN = 256;
		// Multiplying before dividing keeps the integer result exact: 90 * 256 / 360 = 64. The
		// next three lines give 128, 192 and 256 the same way.
		QUARTER_TURN = 90 * ANGLE_UNITS_PER_TURN / 360;
		HALF_TURN = 180 * ANGLE_UNITS_PER_TURN / 360;
		THREE_QUARTER_TURN = 270 * ANGLE_UNITS_PER_TURN / 360;
		FULL_TURN = 360 * ANGLE_UNITS_PER_TURN / 360;
		soundPriority = 804;
		bytesRead = 0;
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		charsetName = "UTF-8";
		recordId = 200;
		isStoreOpen = false;
		isEmulator = true;
		inited = false;
		flags = 0;
		textColors = null;
		offscreenImage = null;
		offscreenGraphics = null;
		iconImage = null;
		iconX = 0;
		iconY = 0;
		pendingSoundRequest = 255;
		currentSoundId = 255;
		soundEnabled = false;
		cameraX = 15;
		screenState = 25;
		menuIndex = 0;
		scrollY = 0;
		cursorX = 0;
		cursorX2 = 0;
		cursorY = 0;
		healthPoints = 0;
		frameTick = 0;
		elapsedTicks = 0;
		layerOrder = new int[]{300, 0, 200, 100};
		direction = 0;
		difficulty = 0;
		colorIndex = 0;
		difficulty2 = 0;
		paddleSize = 0;
		kind = 0;
		lastEvent = 0;
		enemyCount = 0;
		bulletCount = 0;
		activeLayer = 0;
		coins = 0;
		currentLayer = 0;
		bonusTimer = 0;
		actionCode = 0;
		cursorStep = 0;
		levelIndex = 30;
		height = 150;
		cellCount = 0;
		paused = false;
		bestScores = new int[]{0, 185, 75, 75};
		colorDefault = 5;
		colorPartial = 6;
		colorMatch = 7;
		leftSoftKey = -1;
		rightSoftKey = -1;
		cursorVisible = false;
		pendingIds = null;
		cellX = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 57, 36, 40, 7, 41, 0, 39, 141, 34};
		cellY = new int[]{90, 52, 49, 50, 0, 2, 46, 42, 0, 45, 7, 92, 0, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48, 55};
		cellFlags = new int[]{93, 23, 22, 21, 20, 91, 7, 41, 0, 56, 59};
		labels = new String[]{"/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
		allIds = new int[]{23, 22, 21, 20, 90, 52, 7, 92, 0, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47,
				48, 55, 58};
		colorTable = new int[]{0, 1, 0, 3, 0, 0, 0, 0, 0};
		layerPalettes = new byte[]{0, 3, 3, 3, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1,
				1, 1, 1, 0, 1, 1, 1, 2, 0, 1, 1, 1, 1};
		layerSpriteIds = new byte[]{68, 0, -1, -1, -1, -1, -1, -1, -1, -1, 69, 1, -1, -1, -1, 67, 3, -1, -1, -1, 68, 2, -1, -1, -1,
				68, 2, -1, -1, -1, 70, 4, -1, -1, -1, 70, 4, -1, -1, -1};
		// Each row is a run of six-value groups: one group in most rows, two or three in the
		// longer ones. Code reading a row has to step through it in sixes.
		speechBubbleScripts = new int[][]{{15, 2120, 160, 70, 0, 30}, {15, 3085, Layout.halfScreenWidth, 75, 0, 30},
				{15, 4184, 100, 75, 0, 30, 30, 4185, 140, 75, 0, 45}, {15, 5133, 125, 80, 0, 30},
				{15, 6233, 95, 80, 0, 30}, {20, 7247, 5, 75, 2, 30}, {13, 8223, 80, 70, 2, 20, 26, 8224, 5, 75, 2, 40},
				{13, 9246, 15, 75, 1, 20, 21, 9247, 5, 75, 2, 30, 30, 9248, 65, 75, 2, 40}};
		quickPlayLevel = -1;
		cachedLayerSpriteKey = -1;
		cursor3 = -1;
		neededFlags = new int[71];
		bonusTable = new int[]{59, 84, 36, 38, 35};
		armorIds = new int[]{34, 25, 54};
		palette = new int[]{26, 27, 28, 29, 30, 31, 32, 33};
		cosTable = new int[]{88, 36, 1067, 1083, 38, 49, 24, 40};
		pathX = new int[]{67, 68};
		hudCoords = new int[]{7, 8};
		int[] idPair = {2, 3};
		costTable = new int[]{82, 6, 41, 39};
		enemyX = new int[]{1068, 1069, 1070, 1071};
		enemyY = new int[15];
		itemCodes = new int[20];
		saveReadOffset = 47;
		removedObjectRecords = null;
		highScores = new int[3];
		particleCount = 0;
		lastTab = 1;
		bonusUnlocked = false;
		hardMode = false;
		audioData = new byte[48];
		comboCount = 0;
		missCount = 0;
		clockLock = 0;
		deathCount = 0;
		fireHeld = false;
		flagBits = new byte[8];
		mapLayers = null;
		altSpriteTable = null;
		sprites = null;
		menuEntryRecords = null;
		activeCells = null;
		actorDefs = null;
		focusIndex = -1;
		activeLayer2 = -1;
		activeMenu = -1;
		activeStart = -1;
		activeOffset = -1;
		activeCount = -1;
		dynamicMenu = false;
		keptSprites = new int[]{3};
		colOffsets = new int[20];
		labelValues = new String[20];
		colOffsets2 = new int[20];
		labelSlots = new int[20];
		activeVoices = 0;
		hitCounts = new int[]{15, 15, 15};
		focusSlot = -1;
		trackSoundTable = new int[]{4, 0, 1, 3, 0, 1, 2, 0, 1, 1, 0, 1, 0, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1,
				11, 1, 2, 10, 1, 2, 9, 1, 5, 39, 1, 2, 38, 2, 5, 37, 1, 5, 36, 1, 5, 35, 2, 5, 34, 1, 3, 33, 1, 2, 32,
				1, 2, 31, 2, 3, 5, 2, 5, 30, 2, 2, 29, 2, 2, 28, 2, 2, 27, 1, 2, 26, 2, 2, 25, 2, 2, 15, 1, 5, 14, 1, 4,
				12, 1, 4, 13, 1, 2, 16, 1, 5, 24, 1, 4, 23, 1, 5, 22, 1, 5, 21, 1, 3, 20, 1, 2, 19, 1, 3, 18, 1, 3, 17,
				1, 2, 25, 1, 2, 30, 1, 2, 39, 2, 2, 28, 1, 2, 16, 2, 5, 27, 2, 2, 37, 2, 5, 35, 1, 5, 26, 1, 2, 6, 0, 1,
				7, 0, 1, 8, 0, 1, 5, 2, 5};
		attemptsLeft = 5;
		puzzleTimeLeft = 180;
		codePuzzleSolved = false;
		isCheatEnabled = false;
		isNetworked = false;
		String[] cheatLetters = {"D", "I", "E", "H", "A", "R", "D"};
		fadeTable = new int[][]{new int[0], {0}, {1}, {2}};
		counters = new int[6];
		stageBestValues = new int[16];
		hasFocus = true;
		forcedConfirm = -1;
		fastMode = false;
		introShown = false;
		isPaused = false;
		loaded = false;
		introShown2 = false;
		dirty3 = false;
		dialogOpen = false;
		helpShown = false;
		inBattle = false;
		inDialog = false;
		controlsEnabled = true;
		backFlag = false;
		debugView = false;
		inputLocked = false;
		showVictory = false;
		flagW = false;
		flagX = false;
		flagY = false;
		flagZ = false;
		exitRequested = false;
		flagB = false;
		doorOpen = false;
		creditsShown = false;
		achievementShown = false;
		gateOpen = false;
		bossAlive = false;
		bossDefeated = false;
		hasBonus = false;
		pendingAction = -1;
		selectorCursor = null;
		levelWidth = -1;
		levelHeight = 0;
		stateRun = 1;
		stateAttack = 2;
		stateHurt = 3;
		stateDie = 4;
		pointerOnUpArrow = false;
		pointerOnDownArrow = false;
		helpOn = false;
		defaultBuildTable = new int[0][];
		fontBuildTable = new int[0][];
		logoBuildTable = new int[0][];
		sheetBuildTable = new int[][]{{19, 1, 1, -1, 0, -1}, {26, 1, 0, 1, 0, -1}, {29, 1, 0, 1, 0, -1}, {33, 1, 0, 1, 0, -1},
				{34, 1, 0, 1, 0, -1}, {39, 1, 0, 1, 0, -1}, {46, 1, 0, 1, 0, -1}, {51, 1, 0, -1, 0, -1},
				{52, 1, 0, -1, 0, -1}, {61, 1, 0, 1, 0, -1}, {67, 1, 0, 1, 0, -1}, {68, 1, 0, 1, 0, -1},
				{69, 1, 0, 1, 0, -1}, {70, 1, 0, 1, 0, -1}, {66, 1, 0, 1, 0, -1}};
		guiBuildTable = new int[][]{{66, 1, 0, 1, 0, -1}, {3, 1, 0, 1, 0, -1}};
		tilesetBuildTable = new int[][]{{0, 1, 1, -1, 0, -1}, {1, 1, 1, 1, 0, -1}, {2, 1, 1, 1, 0, -1}, {3, 1, 1, 1, 0, -1},
				{4, 1, 1, 1, 0, -1}};
		// containsId scans these raw values, while indexOfId scans the frame ids they expand to.
		dialogIndexes = new int[]{0, 3, 6, 7, 11, 15, 16, 17, 18, 19, 33, 34, 35, 36, 37, 39, 71};
		fontPoolTable = new int[][]{{0, 30, -1}, {1, 30, -1}, {2, 30, -1}};
		logoPoolTable = new int[][]{{0, 50, -1}, {1, 50, -1}};
		sheetPoolTable = new int[][]{{0, 200, -1}, {1, 100, -1}, {2, 100, -1}, {3, 100, -1}, {4, 100, -1}, {5, 100, -1},
				{6, 100, -1}, {7, 100, -1}, {8, 100, -1}, {9, 100, -1}, {10, 100, -1}, {11, 100, -1}, {12, 100, -1},
				{13, 100, -1}, {14, 100, -1}, {15, 100, -1}, {16, 175, -1}, {17, 200, -1}, {18, 100, -1}, {19, 100, -1},
				{20, 100, -1}, {21, 100, -1}, {22, 100, -1}, {23, 100, -1}, {24, 100, -1}, {25, 100, -1}, {27, 50, -1},
				{28, 10, -1}, {30, 20, -1}, {31, 10, -1}, {32, 200, -1}, {37, 20, -1}, {38, 50, -1}, {40, 100, -1},
				{41, 100, -1}, {42, 100, -1}, {43, 100, -1}, {44, 100, -1}, {45, 100, -1}, {46, 100, -1}, {47, 100, -1},
				{48, 100, -1}, {49, 10, -1}, {50, 10, -1}, {60, 10, -1}, {53, 10, -1}, {54, 10, -1}, {56, 10, -1},
				{55, 10, -1}, {63, 20, -1}, {59, 20, -1}, {58, 30, -1}, {57, 10, -1}, {64, 20, -1}, {65, 10, -1},
				{66, 10, -1}};
		guiPoolTable = new int[][]{{0, 50, -1}, {2, 50, -1}};
		tilesetPoolTable = new int[0][];
		hoverIndex = 0;
		pausedFromStory = false;
		gameOver = false;
		screenLeft = 0;
		menuTop = 230;
		menuWidth = 160;
		screenBottom = 238;
		introTimer = 293;
		outroTimer = 80;
		screenDepth = 258;
		dialogueLines = new String[15];
		dialogueSpeakers = new int[15];
		dialogueStyles = new int[15];
		dialogueFirstLine = new int[2];
		dialogueReveal = new int[2];
		lootCount = 6;
		gemCount = 6;
		dropChance = 7680;
		dropTimer = 7680;
		coinValue = 0;
		healValue = 1;
		frontIndex = 0;
		groupOffsets = new int[][]{{0, 2, 4, 6}, {1, 3, 5, 7}, {8}, {9}};
		isDrawing = false;
		trackPickTicks = 0;
		resetFlag = false;
		canJump = true;
		canLoad = true;
		timedCommandSlots = new int[20][9];
		blockingSlot = -1;
		// This must be assigned before activeObjectIds below is sized from it. Static initializers
		// run in text order, so moving it later would make that array length 0.
		lifeCount = 32;
		activeObjects = new Sprite2[32];
		activeObjectIds = new int[lifeCount];
		opcodeOffsets = new int[]{6, 2, 4, 0, 5, 6, 8, 22, 26, 12, 9, 2, 5, 0, 4, 2, 2};
		bufferImage = null;
		bufferGraphics = null;
		statusText = "";
		highlightRow = -1;
		highlightColumn = -1;
		highlightCount = 0;
		hudAlpha = -1;
		hudScale = -1;
		inputEnabled = false;
		inputWasEnabled = false;
		inputPending = false;
		currentSprite = null;
		selectedSlot = 0;
		hasKey = false;
		hasMap = true;
		animTick = -1;
		flashTimer = -1;
		badgeTimer = -1;
		blinkTimer = -1;
		blinkOn = false;
		gameOver2 = true;
		isSpectating = false;
		spectatorName = null;
	}

	/**
	 * Returns true only after loadSoundSlot stored a byte stream for this index. Cached-player ids
	 * never get a stream, so this stays false for them even when loaded.
	 */
	private static boolean isStreamLoaded(int streamIndex){
		if(soundStreams[streamIndex] == null){
			return false;
		}
		return true;
	}

	/**
	 * Reads the entry's bytes once. A cached id gets a Player built from them, and any other id
	 * keeps a stream that is replayed later. Any exception is swallowed and leaves the slot empty,
	 * so a later playSoundSlot for it just returns.
	 */
	private static void loadSoundSlot(int i) {
		try {
			if (isStreamingSound(i)) {
				// The cached Player is built only on the first load, so loading the same slot
				// again neither rebuilds nor rereads it.
				if (players[i] == null) {
					players[i] = Manager.createPlayer(new ByteArrayInputStream(readEntryBytes(i)), getString(comboTimer));
				}
			} else {
				soundStreams[i] = new ByteArrayInputStream(readEntryBytes(i));
				// Stores the comboTimer value in effect now, so playSoundSlot later passes the
				// same value to getString when it builds the player.
				soundData[i] = (byte) comboTimer;
			}
		} catch (Exception ex) {
		}
	}

	// Low byte holds the sound id, bits 8-11 the value compared on replace, bits 12-15 the extra value
	private static void queueSoundRequest(int newVal, int loop_state, int soundPrio) {
		// With no request pending, the new one is taken whatever its values. newVal must fit in 8
		// bits and the other two arguments in 4 bits each, because they are OR-ed in unmasked and
		// larger values would spill into the next field.
		if ((pendingSoundRequest & 0xff) == 255) {
			// Only the low 16 bits are cleared, so any bits above them survive.
			pendingSoundRequest &= ~0xffff;
			pendingSoundRequest |= newVal;
			pendingSoundRequest |= loop_state << 8;
			pendingSoundRequest |= soundPrio << 12;
		} else {
			// A request already pending is replaced only by a strictly smaller bits-8-11 value.
			// For example, a stored 3 gives way to a new 2, but a new 3 keeps the older request.
			if ((pendingSoundRequest >> 8 & 0xf) > loop_state) {
				pendingSoundRequest &= ~0xffff;
				pendingSoundRequest |= newVal;
				pendingSoundRequest |= loop_state << 8;
				pendingSoundRequest |= soundPrio << 12;
			}
		}
	}

	/**
	 * Stops a player that is still running, then clears any pending request.
	 */
	private static void releaseFinished() {
		if (isPlaying()) {
			stopPlayer();
		}
		if ((pendingSoundRequest & 0xff) != 255) {
			pendingSoundRequest &= ~0xffff;
			// 0xfff sets the low byte to 255 (none pending), sets bits 8-11 to 15 and zeroes bits
			// 12-15.
			pendingSoundRequest |= 0xfff;
		}
	}

	/**
	 * loop_state1 picks the slot. A loop_state2 of 0 loops forever and any other value is handed
	 * to setLoopCount as is. Failures are swallowed, so a sound that cannot start plays silently.
	 */
	private static void playSoundSlot(int loop_state1, int loop_state2) {
		try {
			if (isStreamingSound(loop_state1)) {
				// The cached path returns without playing if loadSoundSlot never built the player
				// or failed.
				if (players[loop_state1] == null) {
					return;
				}
				musicPlayer = players[loop_state1];
				// Realizing and prefetching ahead of start is skipped when the cached player is
				// already prefetched. On this path any earlier musicPlayer is replaced without
				// being stopped.
				if (musicPlayer.getState() != Player.PREFETCHED) {
					musicPlayer.realize();
					musicPlayer.prefetch();
				}
			} else {
				// A non-cached sound always gets a new Player, so the previous one is stopped and
				// released first.
				if (musicPlayer != null) {
					stopPlayer();
				}
				if (soundStreams[loop_state1] == null) {
					return;
				}
				// Rewinding to the stream's start lets the same bytes be played again. Without it,
				// a second play would read from where the last one stopped.
				soundStreams[loop_state1].reset();
				musicPlayer = Manager.createPlayer(soundStreams[loop_state1], getString(soundData[loop_state1]));
			}
			if (loop_state2 == 0) {
				musicPlayer.setLoopCount(-1);
			} else {
				musicPlayer.setLoopCount(loop_state2);
			}
			musicPlayer.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Cached players are only stopped so they can be restarted later, while per-play players are
	 * also deallocated and closed. The choice follows currentSoundId, so that id has to match
	 * whatever musicPlayer holds.
	 */
	private static void stopPlayer() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				if (!isStreamingSound(currentSoundId & 0xff)) {
					musicPlayer.deallocate();
					musicPlayer.close();
				}
				// Clearing the reference makes isPlaying report false and keeps a closed player
				// from being stopped twice.
				musicPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * True only in the STARTED state. A player that is prefetched but not yet started, or was
	 * stopped, counts as not playing.
	 */
	public static boolean isPlaying() {
		if (musicPlayer == null) {
			return false; 
		} else if (musicPlayer.getState() == musicPlayer.STARTED) {
			return true;
		}
		return false;
	}

	/**
	 * Masks off the higher bits so only the stored sound id is returned.
	 */
	private static int getSoundId() {
		return currentSoundId & 0xff;
	}

	// Sounds kept as cached players instead of being re-created from their streams
	private static boolean isStreamingSound(int id) {
		boolean result = false;
		switch (id) {
			// -1 is also treated as a cached id. Every id not listed here goes through the stream
			// path.
			case -1:
			case 13:
			case 17:
			case 18:
			case 20:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 37:
			case 38:
			case 39:
				result = true;
				break;
		}
		return result;
	}

	/**
	 * A linear scan of the raw dialogIndexes values. An id that indexOfId finds in the expanded
	 * list may still be missing here.
	 */
	public static boolean containsId(int id){
		for(int i = 0; i < dialogIndexes.length; i++){
			if(id == dialogIndexes[i]){
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the expanded list from fonts[20] on every call and returns the first matching
	 * position, or -1 when the id is absent. The result indexes the expanded list, not
	 * dialogIndexes.
	 */
	public static int indexOfId(int id){
		Sprite sprite = fonts[20];
		int[] ids = expandIds(dialogIndexes, sprite);
		for(int i = 0; i < ids.length; i++){
			if(ids[i] == id){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Flattens each id's frames, in order, into one array. For example, ids {0, 3} with frame
	 * counts 2 and 1 give {frame(0,0), frame(0,1), frame(3,0)}.
	 */
	private static int[] expandIds(int[] ids, Sprite sprite){
		int total = 0, index = 0;
		// The first pass only counts frames to size the array. getFrameCount must return the same
		// values in the second pass, or the writes run past the array or leave trailing zeros.
		for(int i = 0; i < ids.length; i++){
			total += sprite.getFrameCount(ids[i]);
		}
		int[] result = new int[total];
		for(int i = 0; i < ids.length; i++){
			for(int j = 0; j < sprite.getFrameCount(ids[i]); j++){
				result[index] = sprite.getAnimationFrame(ids[i], j);
				index++;
			}
		}
		return result;
	}

	/**
	 * Sets the delay and raises stateChangePending together. The paused and isPaused fields are left as they
	 * are.
	 */
	public static void setPauseDelay(int delay){
		pauseDelay = delay;
		stateChangePending = true;
	}

    /*
     * Runs a menu-and-story game on a MIDP Canvas as a state machine. The static field phase selects
     * the current state, and handleEvent receives a numbered event for it: 0 sets the state up, 1
     * advances it one tick and reads keys, 2 paints it into the shared graphics, and 3 tears it down.
     * States change directly through setState, or through a timed transition that ends in changeState
     * with queuedCommand, cameraTarget and activeScores. Nearly all data is static, so menus, the
     * loading sequence, story pages and credits share counters, fonts and flags, and several fields
     * mean different things in different states. Any exception inside a state handler is caught and
     * that event is dropped.
     */
    private static ByteArrayInputStream[] soundStreams;
    private static byte[] soundData;
    private static Player[] players;
    public static int previousPhase;
    /**
     * Number of the active state. handleEvent switches on it, and a number with no case is only
     * logged.
     */
    public static int phase;
    private static int pauseDelay;
    /**
     * Read but never written here: the logo state shows its first image below 60, its second below
     * 120 and leaves above 120, and the loading bar is held at 5 while this is below 2.
     */
    /**
     * Used as a running count: divided by 15 it is taken off puzzleTimeLeft for the countdown, each
     * nonzero multiple of 8 flips blink, and confirm presses wait for it to exceed 10, reach 2 or
     * exceed 25 depending on the screen.
     */
    public static int framesInPhase;
    private static int cursorIndex;
  /**
   * -1 means no track; resumeMusic plays it only when it is at least 0 and level is non-zero.
   */
    public static int resumeTrackId;
    public static int level;
    private static int[] slotValues;
    /**
     * One script per actor in the story sequence, read in steps of five ints; index 1 of each
     * script also serves as that actor's palette.
     */
    private static int[][] layouts;
    /**
     * Backdrop offsets stored in pairs: x at bonus*2 and y at bonus*2+1.
     */
    private static int[] backdropOffsets;
    /**
     * Sequence handed to the loading state. Which array it refers to (cellX, cellY, allIds or
     * cellFlags) is tested by reference, not by contents, to decide whether the story plays and
     * whether a key is awaited.
     */
    /**
     * The command sequence that is running now; advanceStep compares it with allIds by identity,
     * not by content, to pick the paced rules for steps 15 and later.
     */
  /**
   * Per-menu stored selection row; loadLayer reads it by menu id to choose the starting selection.
   */
    private static int[] activeScores;
    /**
     * State entered when the loading sequence finishes or a menu transition completes. It is reset
     * to -1 when the loading state exits.
     */
    /**
     * Command 36 sets this to 5.
     */
    /**
     * Destination read together with queuedCommand; each page sets both at once so the change
     * happens as one request.
     */
    private static int cameraTarget;
    /**
     * Step index of the loading sequence in state 4, and the vertical text position of the credits
     * in state 20.
     */
    /**
     * Index into activeScores of the command that runs next; it only grows, and reaching
     * sequenceLength ends the sequence.
     */
    public static int sequenceStep;
    /**
     * Copied from activeScores.length on entering state 4 and used as the divisor for the loading
     * bar, so that array must not be empty.
     */
    private static int sequenceLength;
    private static boolean inStage;
    /**
     * Set once sequenceStep reaches sequenceLength; after that advanceStep runs the last command again
     * but never changes the counters.
     */
    private static boolean showCredits;
    /**
     * True while a multi-tick command (140 or 141) still has work queued; while it is set,
     * advanceStep repeats the same step instead of moving sequenceStep.
     */
    private static boolean showProgress;
    /**
     * Counts the ticks spent on the current step; it is reset to 0 each time sequenceStep moves on.
     */
    private static int fadeLevel;
    /**
     * Total entry count captured when command 140 or 141 starts.
     */
    private static int fadeSpeed;
    /**
     * Ticks since the loading state was entered. Actor keyframe times and bubble times are
     * compared against it.
     */
	/**
	 * Below zero the item reveal in updateIntro has not begun; once it is zero it grows each
	 * update until it reaches the combined count of items 414 and 73.
	 */
    private static int animFrame;
    /**
     * Gate counter from 0 to 3 used in the allIds sequence from step 15 on; the command at that
     * step runs only when it equals 3.
     */
    private static int menuCursor;
    /**
     * Per-entry request bits: 1 load, 2 release, 4 and 0x40 exempt from resetEntries, 8/16/32 the
     * createSpriteLayer options, 128 an extra option bit. Bits 8 and up survive a completed load.
     */
    private static byte[] entryFlags;
    /**
     * Per-entry 16-bit frame mask for the pending request. 65535 stored in a short reads back as
     * -1, which createSpriteLayer treats as "all frames".
     */
    private static short[] entryMasks;
    /**
     * One byte per sound slot; command 39 writes 1 for each slot whose entry is not enabled.
     */
    /**
     * Per-sound request bits: 1 or 4 request a load from pack "/15", 2 or 8 request a release.
     */
    private static byte[] listFlags;
  /**
   * Row index of the selected entry, or -1 when the stored selection is past entryCount2.
   */
    public static int selectedIndex;
    /**
     * Deferred event run by animateTransition when the fade-out reaches 0: 1, 2, 3 or 4, with 0
     * meaning none.
     */
    /**
     * Set to 4 alongside cameraTarget whenever a page wants to move to another page.
     */
    private static int queuedCommand;
  /**
   * while the message box is open, the options menu draws its frame but skips renderFrame.
   */
    public static boolean messageBoxOpen;
    private static boolean menuPending;
    static int gameMode;
    public static int actionId;
    private static String messageText;
    public static int actionFlag;
    private static int textWidth;
    /**
     * Byte buffer of saved progress, read with readShort and readInt: offset 0 holds the player
     * id, 2 the companion id, 18 the low byte of clockLock, and entity records begin at 47.
     */
    public static byte[] saveData;
  /**
   * 0 rising, 1 at full, 2 falling, 3 done; advanceTransition moves between these states.
   */
    /**
     * 2 means a menu transition is running with transitionTimer counting from 500; 3 means the
     * pending command is ready for applyCommand.
     */
    private static int transitionState;
    private static int transitionTimer;
    private static boolean soundEffectsEnabled;
    private static boolean isVisible;
    /**
     * Pool holding the values 1..length, shuffled in state 0; the code is read from it starting at
     * index 2.
     */
    private int[] cellsY;
    private static Sprite3 playerSprite;
    private static Sprite3[] enemies;
    /**
     * Per-actor index of the next keyframe in its script, or -1 once the script has run out.
     */
    private static int[] actorFlags;
    /**
     * Index of the current bubble within speechBubbleScripts[bonus]; it only grows, six at a time.
     */
    private static int hitTimer;
    /**
     * Vertical position of the scrolling story text in state 4.
     */
	/**
	 * Frames since updateIntro started; the first 16 drive the closing bars and block input.
	 */
    private static int deathTimer;
    /**
     * Story state mode: 0 plays the opening cursor animation, 2 shows text pages, 1 plays the
     * closing animation and then leaves.
     */
    private static int menuMode;
    private static int dialogueId;
    private static int dialogueIndex;
    private static int dialogueCount;
    public static Sprite3 cursorSprite;
    public static boolean isDemo;
    /**
     * Set on entering the pause menu so that the first paint renders the gradient into the
     * off-screen buffer once.
     */
    private static boolean isRendering;
    private static int frameDelay;
    private static Image[] images;
    /**
     * Holds 81 slots, of which 71 and 72 hold the logo images only during the logo state and 74 is
     * the font for all text drawn here.
     */
    /**
     * Sprite layer per entry index, null while not loaded. processEntry fills and clears it, and
     * setEntry and getEntryPoolMask read it.
     */
    public static Sprite[] fonts;
    private static String currentText;
    /**
     * Fade state: positive while opening, negative while closing, 0 when idle.
     */
    private static int animDirection;
    /**
     * Fade level, kept within 0..300 by animateTransition.
     */
    private static int animPhase;
    /**
     * Result of the last wrapText call for currentText. Element 0 holds the line count, which the
     * scroll limits multiply by line height.
     */
    private static short[] fontMetrics;
    /**
     * Update branches set this to ask for a repaint. Most paint branches draw only when it or
     * forceRedraw is set, then clear it.
     */
    /**
     * Stage 2 of most pages paints its body only when this or forceRedraw is true; several pages
     * set it back to true after painting, so they repaint every frame.
     */
    public static boolean redrawNeeded;
    public static boolean hasBlood;
    /**
     * Compared by reference against string literals, so a pack matches only when this field holds
     * the same interned literal.
     */
    private static String currentPath;
    /**
     * Used as the current entry index, 0 to 7, into levelSlots, flagBits and related tables.
     */
    public static int bonus;
    private static int hudAlpha;
    /**
     * Shared drawing surface for every paint branch; it must be assigned before any event 2
     * arrives.
     */
    /**
     * renderFrame calls setColor on this for types 201 to 203, so it has to be assigned before any
     * layer is rendered.
     */
    /**
     * Must be assigned before renderFrame runs, because every drawing and clipping call here uses
     * it.
     */
    /**
     * Target for every draw helper here, so it must be set before any of them runs.
     */
  /**
   * the target of every draw phase; the handlers draw through it and never null-check it.
   */
  /**
   * drawImageRegion draws through this field instead of taking a Graphics argument, so it must be
   * assigned before that method is called.
   */
    public static Graphics graphics = null;
    /**
     * Loop state: -1 means no loop thread, startThread sets 0 and starts one, and the loop ends as
     * soon as it goes negative again.
     */
    static int clipCount;
    static boolean forceRedraw;
    /**
     * Logical screen size of 320 by 240 used for clipping, fills and centring.
     */
  /**
   * Viewport size passed to Sprite3.setViewport by initMap.
   */
    static int screenWidth2 = 320;
 

  /**
   * fillRoundRect mirrors against this value, not Sprite.screenHeight.
   */
    static int screenHeight2 = 240;
    static MIDlet midlet;
    /**
     * When 0 or more it overrides the pacing in run: 0 yields, a positive value sleeps that many
     * ms.
     */
    private static int lastKey = -1;
  /**
   * the tick length added to comboCount and passed to selectorCursor.update.
   */
  /**
   * Milliseconds since the previous frame, clamped to 0..1000 in paint.
   */
    static int frameDeltaMs;
  /**
   * getString2 compares this name with "UTF-8" to choose between decodeUtf8 and the platform
   * String decoder, so it must be set before any string is read from raw bytes.
   */
    private static String charsetName;

    /**
     * Dispatches one event to the handler for the current phase. Several states are handled inline
     * and the rest are forwarded to handleStateN methods. A break inside the switch reaches the
     * same final return as a return would.
     */
    private void handleEvent(int event) {
        // The try covers the whole dispatch, so an InterruptedException from Thread.sleep, a bad
        // parse or an index error simply ends this event; the state stays as it was.
        try {
            switch (phase) {
                case 1:
                    if (event == 0) {
                        // Set on the very first event, before any text pack is loaded in state 2.
                        charsetName = "UTF-8";
                        images = new Image[1];
                        fonts = new Sprite[81];
                        entryFlags = new byte[81];
                        entryMasks = new short[81];
                        listFlags = new byte[40];
                        soundEffectsEnabled = true;
                        isVisible = true;
                        frameDelay = 0;
                        // Forty map and sprite table slots and eleven sprite slots start empty;
                        // only slots 3 and 10 are filled here.
                        mapLayers = new short[40][][];
                        altSpriteTable = new short[40][][];
                        for (int i = 0; i < 40; i++) {
                            mapLayers[i] = null;
                            altSpriteTable[i] = null;
                        }
                        sprites = new Sprite[11];
                        for (int i = 0; i < 11; i++) {
                            sprites[i] = null;
                        }
                        menuEntryRecords = null;
                        activeCells = null;
                        actorDefs = null;
                        dynamicMenu = false;
                        // Loads must happen between openPack and closePack on the same pack, so
                        // each group of loads here is bracketed by the pair.
                        openResource("/17");
                        sprites[3] = createSprite(61, 15, false, false);
                        // Slot 10 is later used to draw the loading bar frame and the runner that
                        // moves along it.
                        sprites[10] = createSprite(37, 1, true, true);
                        releaseResources();
                        // A value that is not a number makes parseInt throw, and the outer catch
                        // then drops the rest of this event.
                        String qpl = midlet.getAppProperty("QPL");
                        if (qpl != null) {
                            quickPlayLevel = Integer.parseInt(qpl);
                        }
                    }
                    // The first update tick moves straight on to the logo state.
                    if (event == 1) {
                        setPauseDelay(2);
                    }
                    return;

                case 2:
                    if (event == 0) {
                        currentPath = "/16";
                        openResource("/16");
                        fonts[71] = createSprite(0, 1, true, true);
                        fonts[72] = createSprite(1, 1, true, true);
                        releaseResources();
                        openResource("/1");
                        fonts[74] = createSprite(0, 63, false, false);
                        // The width table must be read before closePack, but it is only applied to
                        // the font after the pack is closed.
                        short[] widths = (short[]) readObject(3);
                        releaseResources();
                        fonts[74].setCharMap(widths);
                        // Texts must be loaded before getText is called below for the logo
                        // caption.
                        loadSection("/EN", 1);
                        openResource("/4");
                        byte[] table = readEntryBytes(1);
                        // Each byte is masked with 0xff so the table holds 0 to 255; a stored byte
                        // of -1 becomes 255.
                        Engine.valueTable = new int[table.length];
                        for (int i = 0; i < table.length; i++) {
                            Engine.valueTable[i] = table[i] & 0xff;
                        }
                        releaseResources();
                        currentText = getString2(109);
                        // Wrapped once on entry to a width of 220 pixels; the paint branch reuses
                        // the result on every frame.
                        fontMetrics = fonts[74].wrapText(currentText, 220, false);
                        redrawNeeded = true;
                    }
                    if (event == 1) {
                        // After more than 120 counts both logos have been shown, and the game
                        // moves to the loading state.
                        if (framesInPhase > 120) {
                            // cellX is neither cellY nor allIds, so in state 4 this sequence shows
                            // no story and finishes as soon as loading is complete.
                            activeScores = cellX;
                            setPauseDelay(4);
                        }
                        redrawNeeded = true;
                    }
                    // Drawn only when something asked for it; the update branch sets redrawNeeded
                    // on every tick.
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        graphics.setColor(-16777216);
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        // first logo on black, then second logo with its caption on white
                        if (framesInPhase < 60) {
                            fonts[71].drawFrame(graphics, 0, screenWidth2 >> 1, screenHeight2 >> 1, 0, 0, 0);
                        } else if (framesInPhase < 120) {
                            graphics.setColor(16777215);
                            fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            fonts[72].drawFrame(graphics, 0, screenWidth2 >> 1, (screenHeight2 >> 1) - 30, 0, 0, 0);
                            // The font is shared, so its style is switched back to 0 straight
                            // after the styled caption to keep other text unaffected.
                            fonts[74].setStyle(2);
                            fonts[74].drawTextLines(graphics, currentText, fontMetrics, Layout.halfScreenWidth, 180, 0, 999,
                                    17, -1);
                            fonts[74].setStyle(0);
                        }
                        redrawNeeded = false;
                    }
                    // Dropping the logo slots on exit lets their images be freed, since no later
                    // state draws them.
                    if (event == 3) {
                        fonts[71] = null;
                        fonts[72] = null;
                    }
                    return;

                case 3:
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        // Opens dialog 4, whose answer comes back later through menuPending and
                        // actionFlag.
                        showMessage(4, 1, true);
                        messageBoxOpen = true;
                        animDirection = 1;
                        animPhase = 0;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            // Answer 1 turns both sound effects and music on, answer 2 turns both
                            // off; any other answer leaves them unchanged.
                            if (actionFlag == 1) {
                                soundEffectsEnabled = true;
                                isVisible = true;
                            } else if (actionFlag == 2) {
                                soundEffectsEnabled = false;
                                isVisible = false;
                            }
                        }
                        // setPauseDelay(5) runs on every update tick, whether the dialog has been
                        // answered or not.
                        setPauseDelay(5);
                    }
                    if (event == 2) {
                        layoutCell(0, 0, 0, 0);
                        renderFrame(11, 2);
                        renderFrame(11, 1);
                    }
                    return;

                case 4:
                    if (event == 0) {
                        introShown = false;
                        setSoftKeys(-1, -1, false);
                        showCredits = false;
                        inStage = true;
                        sequenceStep = 0;
                        // The loading bar divides by this length, so the sequence assigned to
                        // activeScores must be non-empty.
                        sequenceLength = activeScores.length;
                        showProgress = false;
                        // Blocks the calling thread for half a second before stopping music.
                        Thread.sleep(500L);
                        stopMusic();
                        lastKey = 1;
                        // Only the story sequences (cellY or allIds) unlock the bonus, saving it
                        // once, and set up the scrolling text.
                        if (activeScores == cellY || activeScores == allIds) {
                            if (!bonusUnlocked) {
                                bonusUnlocked = true;
                                saveCommon();
                            }
                            // Starts the story text one line below the top of its clip area at y
                            // 40, so the first line scrolls in from there.
                            deathTimer = 40 + fonts[74].getLineHeight();
                        }
                        // The runner sprite starts 30 pixels above the bottom; its x is moved
                        // along the bar on every paint.
                        playerSprite = new Sprite3(sprites[10], 40, Layout.screenHeight - 30);
                        playerSprite.setAnimation(2, -1);
                        animFrame = 0;
                        hitTimer = 0;
                        menuCursor = 0;
                    }
                    // Exit clears the sequence, actors and target, so the next entry into state 4
                    // needs activeScores and cameraTarget set again first.
                    if (event == 3) {
                        lastKey = -1;
                        activeScores = null;
                        playerSprite = null;
                        enemies = null;
                        actorFlags = null;
                        inStage = false;
                        cameraTarget = -1;
                    }
                    if (event == 1) {
                        animFrame++;
                        // While loading is not finished, each update tick performs one loadNext
                        // step; the checks below only run once everything is loaded.
                        if (isDone()) {
                            boolean done = false;
                            // Sequences other than the story ones finish as soon as loading is
                            // complete.
                            if (activeScores != cellY && activeScores != allIds) {
                                done = true;
                            } else {
                                int key = getPressedKey();
                                if (key == 5 || key == 11 || quickPlayLevel >= 0) {
                                    playTrack(11);
                                    try {
                                        // Waits one second after the confirm sound before leaving
                                        // the state.
                                        Thread.sleep(1000L);
                                    } catch (Exception e) {}
                                    done = true;
                                }
                            }
                            if (done) {
                                setPauseDelay(cameraTarget);
                                // Clearing keys stops the confirm press from being read again by
                                // the next state.
                                resetKeyState();
                            }
                        } else {
                            advanceStep();
                        }
                    }
                    if (event == 2) {
                        setClipRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        graphics.setColor(0);
                        // The fill uses WIDTH and HEIGHT while the clip above uses screenWidth2
                        // and screenHeight2.
                        fillRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                        if (activeScores == cellY || activeScores == allIds) {
                            fonts[74].setStyle(2);
                            // Two captions chosen by bonus sit in the top corners, at 15 pixels
                            // from the left and 15 from the right edge.
                            fonts[74].drawString(graphics, getString2(26 + bonus), 15, 20, 6);
                            fonts[74].drawString(graphics, getString2(112 + bonus), Layout.screenWidth - 15, 20, 10);
                            fonts[74].setStyle(0);
                            // Bit 9 of the millisecond clock flips every 512 ms, so the prompt
                            // icon blinks once loading is done.
                            if (isDone() && (System.currentTimeMillis() & 0x200L) != 0L) {
                                drawMessage(58, 0, 1, 0, 0);
                            }
                            // Only bonus values 0 to 7 have scrolling story text, taken from texts
                            // 74 onwards.
                            if (bonus <= 7) {
                                // scrolling story text
                                currentText = getString2(74 + bonus);
                                fontMetrics = fonts[74].wrapText(currentText, 280, false);
                                // Clips the text to a band 160 pixels high starting at y 40, so
                                // lines outside the band are hidden while they scroll.
                                setClipRect(graphics, 20, 40, screenWidth2 - 40, 160, true);
                                // Reads as cursorIndex <= 3000 ? 0 : (odd framesInPhase ? 1 : 0): the
                                // text moves up one pixel on every other count, and only once
                                // cursorIndex exceeds 3000.
                                deathTimer -= cursorIndex <= 3000 ? 0 : framesInPhase % 2 == 0 ? 0 : 1;
                                fonts[74].drawTextLines(graphics, currentText, fontMetrics, 20, deathTimer, 0, 999, 20,
                                        -1);
                                // When the text has scrolled past its full height it restarts at y
                                // 200. Example: 10 lines with line height 15 and gap 3 make 180
                                // pixels, so the reset happens once deathTimer drops below -140.
                                if (40 - deathTimer > fontMetrics[0]
                                        * (fonts[74].getLineHeight() + fonts[74].getLineGap())) {
                                    deathTimer = 200;
                                }
                                setClipRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            }
                            if (enemies != null) {
                                // The backdrop appears only in the allIds sequence, after its step
                                // index passes 11, and never for bonus 1.
                                if (activeScores == allIds && sequenceStep > 11 && bonus != 1) {
                                    setClipRect(graphics, 0, 75, screenWidth2, 120, true);
                                    // Offsets come in pairs from backdropOffsets; bonus 3 reads
                                    // elements 6 and 7.
                                    Sprite3.setOffset(0, backdropOffsets[bonus << 1], backdropOffsets[(bonus << 1) + 1]);
                                    Sprite3.drawBackdrop(graphics, 0, 0, 0);
                                }
                                // each actor script holds keyframes of five values:
                                // time, animation, start x, end x, direction
                                for (int i = 0; i < enemies.length; i++) {
                                    if (bonus == 1) {
                                        // For bonus 1 every actor is placed at y 300, which is
                                        // below the 240-pixel screen.
                                        enemies[i].y = 300;
                                    }
                                    // An index past the end snaps the actor to the last keyframe:
                                    // with index k+5 past a keyframe at k, the animation comes
                                    // from k+1, the end x from k+3 and the direction from k+4,
                                    // after which the script is marked done.
                                    if (actorFlags[i] >= layouts[i].length) {
                                        enemies[i].setAnimation(layouts[i][actorFlags[i] - 5 + 1], -1);
                                        enemies[i].setDirection(layouts[i][actorFlags[i] - 1]);
                                        enemies[i].x = layouts[i][actorFlags[i] - 2];
                                        actorFlags[i] = -1;
                                    } else if (actorFlags[i] >= 0) {
                                        // Before a keyframe's time the actor moves toward the end
                                        // x of the previous keyframe by the remaining gap divided
                                        // by the ticks left. Example: x 40, target 100, keyframe
                                        // time 10 and animFrame 4 give 40 + 60/6 = 50.
                                        if (animFrame != layouts[i][actorFlags[i]]) {
                                            enemies[i].x += (layouts[i][actorFlags[i] - 2] - enemies[i].x)
                                                    / (layouts[i][actorFlags[i]] - animFrame);
                                        } else {
                                            // When the keyframe's time is reached the actor takes
                                            // its animation, direction and start x, and the index
                                            // moves to the next keyframe.
                                            enemies[i].setAnimation(layouts[i][actorFlags[i] + 1], -1);
                                            enemies[i].setDirection(layouts[i][actorFlags[i] + 4]);
                                            enemies[i].x = layouts[i][actorFlags[i] + 2];
                                            actorFlags[i] += 5;
                                            if (actorFlags[i] >= layouts[i].length) {
                                                actorFlags[i] = -1;
                                            }
                                        }
                                    }
                                    // The actor's palette is applied only for its own draw and
                                    // then reset to -1, so the sprite is not left tinted for later
                                    // draws.
                                    enemies[i].sprite.setPalette(layouts[i][1]);
                                    enemies[i].update();
                                    enemies[i].draw();
                                    enemies[i].sprite.setPalette(-1);
                                }
                                // speech bubbles: six values each, the fifth tells where the pointer goes
                                if (hitTimer < speechBubbleScripts[bonus].length
                                        && animFrame >= speechBubbleScripts[bonus][hitTimer]) {
                                    // Rounds hitTimer down to a multiple of six; since hitTimer
                                    // only moves in steps of six from 0, base equals hitTimer.
                                    int base = 6 * (hitTimer / 6);
                                    fonts[74].setStyle(8);
                                    String line = getText(2 + bonus, speechBubbleScripts[bonus][base + 1])
                                            .toUpperCase();
                                    short[] lines = fonts[74].wrapText(line, Layout.BUBBLE_WIDTH, false);
                                    // At most six lines are counted for the box height, and the
                                    // draw calls below also stop after six lines.
                                    short lineCount = lines[0] > 6 ? (short) 6 : lines[0];
                                    int textHeight = fonts[74].getLinesHeight(lineCount);
                                    graphics.setColor(-1);
                                    // measure stores the text width in Sprite.lastWidth; a line
                                    // narrower than BUBBLE_WIDTH gets a box 8 pixels wider than
                                    // the text, otherwise the box is BUBBLE_WIDTH plus 8.
                                    fonts[74].measure(line, null);
                                    int boxX = speechBubbleScripts[bonus][base + 2];
                                    int boxY = speechBubbleScripts[bonus][base + 3];
                                    if (Sprite.lastWidth < Layout.BUBBLE_WIDTH) {
                                        fillRoundRect(graphics, boxX, boxY, Sprite.lastWidth + 8, textHeight + 8, 8, 8,
                                                true);
                                        fonts[74].drawTextLines(graphics, line, lines, boxX + 4, boxY + 4, 0, 6, 20,
                                                -1);
                                    } else {
                                        fillRoundRect(graphics, boxX, boxY, Layout.BUBBLE_WIDTH + 8, textHeight + 8, 8,
                                                8, true);
                                        fonts[74].drawTextLines(graphics, line, lines, boxX + 4, boxY + 4, 0, 6, 20,
                                                -1);
                                    }
                                    fonts[74].setStyle(0);
                                    // Measuring again after the style is switched back to 0
                                    // replaces Sprite.lastWidth, and that value decides the
                                    // right-hand pointer position below.
                                    fonts[74].measure(line, null);
                                    // The pointer triangle hangs 10 pixels below the bottom edge
                                    // of the box.
                                    int pointerY = boxY + textHeight + 8;
                                    // Pointer side 0 puts the tip at the box's left edge, 1
                                    // centres it on BUBBLE_WIDTH, and any other value puts it near
                                    // the right edge of the text or of the full bubble width.
                                    if (speechBubbleScripts[bonus][hitTimer + 4] == 0) {
                                        Engine.fillTriangle(boxX + 5, boxX + 15, pointerY, boxX, pointerY + 10);
                                    } else if (speechBubbleScripts[bonus][hitTimer + 4] == 1) {
                                        int middle = boxX + ((Layout.BUBBLE_WIDTH >> 1) + 4);
                                        Engine.fillTriangle(middle - 5, middle + 5, pointerY, middle, pointerY + 10);
                                    } else if (Sprite.lastWidth < Layout.BUBBLE_WIDTH) {
                                        int right = boxX + Sprite.lastWidth + 4;
                                        Engine.fillTriangle(right - 15, right - 5, pointerY, right, pointerY + 10);
                                    } else {
                                        int right = boxX + Layout.BUBBLE_WIDTH + 4;
                                        Engine.fillTriangle(right - 15, right - 5, pointerY, right, pointerY + 10);
                                    }
                                    // The bubble is replaced by the next row only on the exact
                                    // tick that matches its end time.
                                    if (animFrame == speechBubbleScripts[bonus][hitTimer + 5]) {
                                        hitTimer += 6;
                                    }
                                }
                            }
                        }
                        // loading bar length, eased towards the next step while a step is in progress
                        int barLength;
                        // While a step is in progress the bar eases from step sequenceStep+1 toward
                        // sequenceStep+2. Example: bar width 200, length 4, sequenceStep 1, fadeLevel 2 and
                        // fadeSpeed 6 give start 100, end 150 and a length of 100 + 50*3/6 = 125.
                        if (showProgress && fadeSpeed > 0) {
                            int next = sequenceStep + 2 < sequenceLength ? sequenceStep + 2 : sequenceLength;
                            int start = Layout.BAR_WIDTH * (sequenceStep + 1) / sequenceLength;
                            int end = Layout.BAR_WIDTH * next / sequenceLength;
                            barLength = start + (end - start) * (fadeLevel + 1) / fadeSpeed;
                            if (barLength > end) {
                                barLength = end;
                            }
                        } else {
                            // With no step in progress the bar shows completed steps only; for
                            // example, with length 4 and sequenceStep 1, it shows half of the bar width.
                            barLength = Layout.BAR_WIDTH * (sequenceStep + 1) / sequenceLength;
                        }
                        // The next step index can reach the sequence length, so the bar is capped
                        // at its full width.
                        if (barLength > Layout.BAR_WIDTH) {
                            barLength = Layout.BAR_WIDTH;
                        }
                        // At the very start a 5-pixel stub is shown instead of a computed length.
                        if (framesInPhase < 2) {
                            barLength = 5;
                        }
                        // The bar and runner are drawn only while loading continues; once it is
                        // loaded, the prompt icon drawn above takes their place.
                        if (!isDone()) {
                            // Clipping to the bar length plus 42 pixels reveals only the filled
                            // part of the bar frame drawn from slot 10.
                            setClipRect(graphics, 0, playerSprite.y, barLength + 40 + 2, screenHeight2 - playerSprite.y,
                                    true);
                            sprites[10].drawAnimFrame(graphics, 1, 0, 10, playerSprite.y, 0, 0, 0);
                            setClipRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                            playerSprite.x = barLength + 40;
                            // The runner's animation advances only when hasBlood is set; otherwise
                            // it is drawn on a still frame.
                            if (hasBlood) {
                                playerSprite.update();
                            }
                            playerSprite.draw();
                            // The percentage is the bar length relative to the full bar width,
                            // drawn in the bottom-right corner.
                            fonts[74].drawString(graphics, barLength * 100 / Layout.BAR_WIDTH + "%",
                                    Layout.screenWidth - 5, Layout.screenHeight - 5, 40);
                            return;
                        }
                    }
                    return;

                case 5:
                    if (event == 0) {
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        setTrack(0, false);
                    }
                    if (event == 1) {
                        int key = getPressedKey();
                        // Either confirm key, or a non-negative quickPlayLevel, leaves the title screen
                        // for the main menu.
                        if (key == 5 || key == 11 || quickPlayLevel >= 0) {
                            playTrack(11);
                            setPauseDelay(6);
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2) {
                        renderLayer(0);
                        drawText(getString2(121), 0, 4, 0, 0);
                        // The prompt icon blinks on the 512 ms bit of the clock, as in the loading
                        // state.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            drawMessage(58, 0, 1, 0, 0);
                            return;
                        }
                    }
                    return;

                case 6:
                    if (event == 0) {
                        if (previousPhase == 4) {
                            setTrack(0, false);
                        }
                        // Builds the main menu from bonusTable; the layout and panels chosen below
                        // depend on whether the bonus is unlocked.
                        setItemList(0, bonusTable, 10);
                        setSoftKeys(40, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        bonus = loadCommon();
                        removedObjectRecords = null;
                        saveData = null;
                        if (bonusUnlocked) {
                            // Once the bonus is unlocked, item 59 in the menu is replaced by item
                            // 47.
                            replaceListItem(59, 47);
                        }
                        if (Extras.isAvailable()) {
                            replaceListItem(35, 35);
                        } else {
                            removeListItem(35, true);
                        }
                        resetKeyState();
                        // Layout 12 goes with panel 12 and layout 2 with panel 2 in the paint
                        // branch, so both choices follow bonusUnlocked.
                        if (bonusUnlocked) {
                            loadLayer(0, 12, 0, 5, 0, 3);
                        } else {
                            loadLayer(0, 2, 0, 5, 0, 3);
                        }
                        resetTransition();
                    }
                    if (event == 3) {
                        // On exit the main menu's selection is kept in enemyY[0]; the other menus
                        // use enemyY slots 1 and 4 the same way.
                        enemyY[0] = selectedIndex;
                    }
                    if (event == 1) {
                        redrawNeeded = true;
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 12 resets sounds and sets clipCount to -1 after a
                            // one-second pause; the break skips the transition check for this
                            // tick.
                            if (actionId == 12 && actionFlag == 1) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {}
                                stopAll();
                                clipCount = -1;
                                break;
                            }
                        } else {
                            updateSelection();
                            int key = getPressedKey();
                            // A non-negative quickPlayLevel queues a transition to state 8 on every
                            // tick, and the block further down forces it to complete.
                            if (quickPlayLevel >= 0) {
                                queuedCommand = 4;
                                cameraTarget = 8;
                            }
                            // Reads as (no transition running and key 5 or 11) or forcedConfirm above
                            // -1, so forcedConfirm acts even while a transition runs.
                            if (transitionState != 2 && (key == 5 || key == 11) || forcedConfirm > -1) {
                                playTrack(11);
                                // Only the low 28 bits of a menu code identify the item; the top
                                // four bits are masked off before comparing.
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 59 starts the allIds story from bonus 0 in demo mode and
                                // then plays state 18; a positive hudAlpha overrides the bonus
                                // chosen.
                                if (item == 59) {
                                    queuedCommand = 1;
                                    activeScores = allIds;
                                    bonusUnlocked = true;
                                    hardMode = false;
                                    clockLock = 0;
                                    bonus = 0;
                                    isDemo = true;
                                    cameraTarget = 18;
                                    loadLevelCounters();
                                    if (hudAlpha > 0) {
                                        bonus = hudAlpha;
                                    }
                                } else if (item == 47) {
                                    queuedCommand = 1;
                                    activeScores = allIds;
                                    hardMode = false;
                                    clockLock = 0;
                                    bonus = loadCommon();
                                    fireHeld = true;
                                    cameraTarget = 18;
                                    loadLevelCounters();
                                    comboCount = 0;
                                    clockLock = 0;
                                    if (hudAlpha > 0) {
                                        bonus = hudAlpha;
                                    }
                                } else if (item == 84) {
                                    queuedCommand = 4;
                                    cameraTarget = 7;
                                    enemyY[4] = 0;
                                    hardMode = false;
                                } else if (item == 35) {
                                    isDrawing = false;
                                    queuedCommand = 4;
                                    cameraTarget = 25;
                                } else if (item == 36) {
                                    queuedCommand = 4;
                                    cameraTarget = 10;
                                    enemyY[4] = 0;
                                } else if (item == 37) {
                                    queuedCommand = 4;
                                    cameraTarget = 35;
                                } else if (item == 38) {
                                    queuedCommand = 4;
                                    cameraTarget = 27;
                                } else {
                                    // Item 39 returns at once, skipping both the transition start
                                    // and the transition update for this tick.
                                    if (item == 39) {
                                        return;
                                    }
                                    if (item == 40) {
                                        queuedCommand = 2;
                                        showMessage(12, 0, true);
                                    }
                                }
                                // Choices that open a dialog (queuedCommand 2) go straight to
                                // transitionState 3; all others start a 500 ms transition, during
                                // which keys are ignored.
                                if (queuedCommand == 2) {
                                    transitionState = 3;
                                } else {
                                    moveCursor();
                                    transitionState = 2;
                                    transitionTimer = 500;
                                }
                            } else if (transitionState != 2 && key == 19) {
                                playTrack(11);
                                queuedCommand = 2;
                                showMessage(12, 0, true);
                                transitionState = 3;
                            }
                        }
                        // changeState runs only after updateTransition reports the end and
                        // transitionState is 3; quickPlayLevel forces both, completing the queued move
                        // immediately.
                        boolean finished = advanceTransition(frameDeltaMs);
                        if (quickPlayLevel >= 0) {
                            finished = true;
                            transitionState = 3;
                        }
                        if (finished) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                handleCommand(queuedCommand, cameraTarget, activeScores);
                            }
                        }
                    }
                    // The paint branch draws the backdrop panel, the menu panel that matches the
                    // layout chosen on entry, and the title text 121.
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        renderLayer(1);
                        if (bonusUnlocked) {
                            renderLayer(12);
                        } else {
                            renderLayer(2);
                        }
                        drawText(getString2(121), 0, 4, 0, 0);
                        redrawNeeded = false;
                    }
                    return;

                case 7:
                    if (event == 0) {
                        // Builds the game menu from armorIds with layout 13 and resets its
                        // selection.
                        setItemList(1, armorIds, 10);
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        bonus = loadCommon();
                        removedObjectRecords = null;
                        saveData = null;
                        loadLayer(1, 13, 0, 5, 0, 3);
                        resetTransition();
                    }
                    if (event == 3) {
                        enemyY[1] = selectedIndex;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 15 starts a new game and clears enemyY[2].
                            if (actionId == 15 && actionFlag == 1) {
                                resetLevelView();
                                enemyY[2] = 0;
                                break;
                            }
                        } else {
                            updateSelection();
                            int key = getPressedKey();
                            // This menu also accepts key 18 as confirm, unlike the main menu.
                            if (transitionState != 2 && (key == 18 || key == 5 || key == 11) || forcedConfirm > -1) {
                                playTrack(11);
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 34 asks for confirmation through dialog 15 only when the
                                // bonus is unlocked; otherwise a new game starts at once.
                                if (item == 34) {
                                    if (bonusUnlocked) {
                                        queuedCommand = 2;
                                        showMessage(15, 0, true);
                                    } else {
                                        resetLevelView();
                                    }
                                } else if (item == 25) {
                                    queuedCommand = 4;
                                    cameraTarget = 8;
                                    enemyY[4] = 0;
                                } else if (item == 54) {
                                    queuedCommand = 4;
                                    cameraTarget = 31;
                                    enemyY[4] = 0;
                                }
                                if (queuedCommand == 2) {
                                    transitionState = 3;
                                } else {
                                    moveCursor();
                                    transitionState = 2;
                                    transitionTimer = 500;
                                }
                            } else if (transitionState != 2 && key == 19) {
                                playTrack(12);
                                setPauseDelay(6);
                            }
                        }
                        if (advanceTransition(frameDeltaMs)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                handleCommand(queuedCommand, cameraTarget, activeScores);
                            }
                        }
                        // Set unconditionally, so the menu repaints on every frame.
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        renderLayer(3);
                        renderLayer(13);
                        if (!messageBoxOpen) {
                            renderFrame(11, 0);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 8:
                    onStateChange(event);
                    return;

                case 10:
                    if (event == 0) {
                        // Builds the options menu from costTable; item 41 is removed unless the
                        // bonus is unlocked.
                        setItemList(4, costTable, 10);
                        if (!bonusUnlocked) {
                            removeListItem(41, true);
                        }
                        setSoftKeys(-1, -1, false);
                        loadLayer(4, 4, 0, 5, 0, 3);
                        resetTransition();
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                    }
                    if (event == 3) {
                        enemyY[4] = selectedIndex;
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 42 clears saved progress and shows message 43,
                            // fitted to 20 pixels less than TEXT_WIDTH, with its measured height
                            // stored in textWidth; item 41 is removed because there is nothing
                            // left to clear.
                            if (actionId == 42 && actionFlag == 1) {
                                resetProgress();
                                saveCommon();
                                gameMode = 0;
                                actionId = 43;
                                messageText = getString2(43);
                                currentText = fonts[74].fitText(messageText, BarLayout.barRightX - 20);
                                fonts[74].measure(currentText, null);
                                textWidth = Sprite.lastHeight;
                                redrawNeeded = true;
                                messageBoxOpen = true;
                                enemyY[2] = 0;
                                removeListItem(41, true);
                            }
                        } else {
                            updateSelection();
                            int key = getPressedKey();
                            redrawNeeded = true;
                            // Confirm is key 18, key 5, or key 11 when something is selected; only
                            // key 11 checks selectedIndex.
                            if (key != 18 && key != 5 && (key != 11 || selectedIndex == -1)) {
                                if (key == 19) {
                                    playTrack(12);
                                    queuedCommand = 4;
                                    cameraTarget = 6;
                                }
                            } else {
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 82 toggles sound effects and plays a sample when they come
                                // back on; item 6 toggles music and starts or stops it. Both save
                                // settings at once.
                                if (item == 82) {
                                    soundEffectsEnabled = !soundEffectsEnabled;
                                    if (soundEffectsEnabled) {
                                        stopAll();
                                        playTrack(11);
                                    }
                                    saveCommon();
                                } else if (item == 6) {
                                    isVisible = !isVisible;
                                    if (!isVisible) {
                                        stopMusic();
                                    } else {
                                        setTrack(0, false);
                                    }
                                    saveCommon();
                                } else if (item == 39) {
                                    playTrack(11);
                                    queuedCommand = 4;
                                    cameraTarget = 20;
                                } else if (item == 41) {
                                    playTrack(11);
                                    queuedCommand = 2;
                                    showMessage(42, 0, true);
                                }
                            }
                        }
                        // Runs on every update tick, after any toggle above.
                        animateTransition(true);
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        renderFrame(3, 0);
                        renderLayer(4);
                        if (!messageBoxOpen) {
                            renderFrame(11, 0);
                        }
                        // Both extra soft keys are drawn only when the bonus is unlocked and no
                        // dialog is open.
                        if (bonusUnlocked && !messageBoxOpen) {
                            renderFrame(19, 1);
                            renderFrame(19, 2);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 12:
                    if (event == 0) {
                        setItemList(-1, hudCoords, 10);
                        // The selection starts on 0 when sound effects are on and on 1 when they
                        // are off.
                        selectedIndex = soundEffectsEnabled ? 0 : 1;
                        setSoftKeys(-1, -1, false);
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        loadLayer(-1, 6, 0, 5, 0, 3);
                        resetTransition();
                    }
                    if (event == 1) {
                        updateSelection();
                        int key = getPressedKey();
                        // Any confirm key starts a transition back to the options state; key 19
                        // queues the same target without calling startTransition.
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                transitionState = 2;
                                transitionTimer = 500;
                                queuedCommand = 4;
                                cameraTarget = 10;
                            }
                        } else {
                            queuedCommand = 4;
                            cameraTarget = 10;
                            moveCursor();
                            transitionState = 2;
                            transitionTimer = 500;
                        }
                        if (advanceTransition(frameDeltaMs)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                handleCommand(queuedCommand, cameraTarget, activeScores);
                            }
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        renderLayer(3);
                        if (!messageBoxOpen) {
                            renderLayer(11);
                        }
                        renderLayer(6);
                        setClipRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        redrawNeeded = false;
                    }
                    return;

                case 13:
                    if (event == 0) {
                        introShown = true;
                        // Builds the pause menu from cosTable; item 88 is removed unless the
                        // URL-SUPPORT property is present and not "0".
                        setItemList(5, cosTable, 10);
                        boolean urlSupported = true;
                        String urlSupport = midlet.getAppProperty("URL-SUPPORT");
                        if (urlSupport == null || urlSupport.equals("0")) {
                            urlSupported = false;
                        }
                        if (!urlSupported) {
                            removeListItem(88, true);
                        }
                        setSoftKeys(-1, -1, false);
                        loadLayer(5, 25, 0, 26, 0, 3);
                        resetTransition();
                        // The off-screen buffer is screen-sized, created on entry and released on
                        // exit, with height given before width.
                        createBuffer(screenHeight2, screenWidth2);
                        clearBuffer(0);
                        isRendering = true;
                        animDirection = 1;
                        animPhase = 0;
                        redrawNeeded = true;
                        actionFlag = 0;
                        Thread.sleep(500L);
                        stopMusic();
                        // From bonus 8 onwards, items 1067, 1083 and 49 are removed; below that,
                        // item 1067 is given menu state 2.
                        if (bonus >= 8) {
                            removeListItem(1067, true);
                            removeListItem(1083, true);
                            removeListItem(49, true);
                        } else {
                            markEntry(1067, 2);
                        }
                    }
                    if (event == 3) {
                        releaseBuffer();
                    }
                    if (event == 1) {
                        if (menuPending) {
                            menuPending = false;
                            animPhase = 0;
                            animDirection = 1;
                            // Answer 1 to dialog 50 runs the cellFlags sequence in the loading
                            // state, with the main menu as the target afterwards.
                            if (actionId == 50 && actionFlag == 1) {
                                isCheatEnabled = false;
                                activeScores = cellFlags;
                                cameraTarget = 6;
                                setPauseDelay(4);
                                break;
                            }
                            // Answer 1 to dialog 51 quits the game.
                            if (actionId == 51 && actionFlag == 1) {
                                quitGame(false);
                                break;
                            }
                            if (actionId == 12 && actionFlag == 1) {
                                try {
                                    Thread.sleep(1000L);
                                } catch (Exception e) {}
                                clipCount = -1;
                                break;
                            }
                        } else {
                            updateSelection();
                            int key = getPressedKey();
                            if (transitionState != 2 && (key == 5 || key == 11)) {
                                playTrack(11);
                                int item = itemCodes[selectedIndex] & 0xfffffff;
                                // Item 88 opens the link on its own thread, then this thread
                                // sleeps for a second.
                                if (item == 88) {
                                    new Thread(new UrlSupportRunner(this)).start();
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException e) {}
                                } else if (item == 48) {
                                    // Item 48 resumes play: back to the story state 19 if it was
                                    // left from there, otherwise to state 18.
                                    queuedCommand = 4;
                                    if (pausedFromStory) {
                                        cameraTarget = 19;
                                    } else {
                                        cameraTarget = 18;
                                    }
                                } else if (item == 36) {
                                    queuedCommand = 4;
                                    cameraTarget = 15;
                                } else if (item == 1067) {
                                    queuedCommand = 4;
                                    cameraTarget = 28;
                                } else if (item == 38) {
                                    queuedCommand = 4;
                                    cameraTarget = 27;
                                } else if (item == 24) {
                                    queuedCommand = 2;
                                    showMessage(50, 0, true);
                                    resetEntries();
                                } else if (item == 49) {
                                    queuedCommand = 4;
                                    cameraTarget = 16;
                                } else if (item == 40) {
                                    queuedCommand = 2;
                                    showMessage(12, 0, true);
                                } else if (item == 1083) {
                                    queuedCommand = 4;
                                    cameraTarget = 33;
                                }
                                // Unlike the other menus, every confirmed item here starts the 500
                                // ms transition, including those that open a dialog.
                                moveCursor();
                                transitionState = 2;
                                transitionTimer = 500;
                            } else if (transitionState != 2 && key == 19) {
                                playTrack(12);
                                // Back returns to the story state when it was interrupted;
                                // otherwise it goes to 18, unless previousPhase is 14 or isCheatEnabled
                                // is set, in which case it goes to 14.
                                if (pausedFromStory) {
                                    setPauseDelay(19);
                                } else if (previousPhase != 14 && !isCheatEnabled) {
                                    setPauseDelay(18);
                                } else {
                                    setPauseDelay(14);
                                }
                                resetKeyState();
                            }
                        }
                        if (advanceTransition(frameDeltaMs)) {
                            redrawNeeded = true;
                            if (transitionState == 3) {
                                // focusIndex is cleared before every state change made from the
                                // pause menu.
                                focusIndex = -1;
                                handleCommand(queuedCommand, cameraTarget, activeScores);
                            }
                        }
                        redrawNeeded = true;
                    }
                    if (event == 2 && (redrawNeeded || forceRedraw)) {
                        // A forced redraw clears the menu selection.
                        if (forceRedraw) {
                            selectedIndex = -1;
                        }
                        // the background gradient is drawn once into the off-screen buffer
                        if (isRendering) {
                            paintBuffer();
                            drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15448926, 14113306, 32);
                            paintToScreen();
                            isRendering = false;
                        }
                        drawBuffer(graphics);
                        // The menu panel and soft key are hidden while a dialog is busy or
                        // actionFlag is 1.
                        if (!messageBoxOpen && actionFlag != 1) {
                            renderLayer(23);
                            renderFrame(11, 0);
                        }
                        redrawNeeded = false;
                    }
                    return;

                case 14:
                    updateState(event);
                    return;
                case 15:
                    updateMenu(event);
                    return;
                case 16:
                    updateStage(event);
                    return;
                case 17:
                    updateConfirmMenu(event);
                    return;
                case 18:
                    handleGameScreen(event);
                    return;

                case 19:
                    if (event == 0) {
                        // The cursor sprite is created once, from slot 1, at menuTop, and is
                        // reused on later visits.
                        if (cursorSprite == null) {
                            cursorSprite = new Sprite3(fonts[1], 0, menuTop);
                        }
                        // Entering from any state other than 13 picks the opening animation when
                        // dialogueId is 1 and the text pages otherwise; from 13 the saved menu is
                        // restored.
                        if (previousPhase != 13) {
                            if (dialogueId == 1) {
                                menuMode = 0;
                            } else {
                                menuMode = 2;
                            }
                        }
                        if (previousPhase == 13) {
                            resumeMusic();
                        }
                        // When the current level's flags are exactly 65536 the story is skipped:
                        // all entries count as shown and the game moves to state 21.
                        if (Engine.current.flags == 65536) {
                            dialogueIndex = dialogueCount;
                            setPauseDelay(21);
                            break;
                        }
                        setSoftKeys(1, -2, false);
                        redrawNeeded = true;
                        Engine.turnCount = 0;
                        pausedFromStory = false;
                    }
                    if (event == 3) {
                        resumeTrackId = getSoundId();
                        hoverIndex = 0;
                        redrawNeeded = false;
                        resetKeyState();
                        // pausedFromStory survives the exit only when pauseDelay is 13.
                        if (pauseDelay != 13) {
                            pausedFromStory = false;
                        }
                    }
                    // Event 4 leaves for the pause menu and sets pausedFromStory, so that menu will return
                    // here.
                    if (event == 4) {
                        hoverIndex = 10;
                        pausedFromStory = true;
                        setPauseDelay(13);
                    }
                    if (event == 5) {
                        hoverIndex = 10;
                        resumeTrackId = getSoundId();
                    }
                    if (event == 1) {
                        // Key 18 pauses, using the same path as event 4.
                        if (isKeyPressed(18)) {
                            pausedFromStory = true;
                            playTrack(11);
                            setPauseDelay(13);
                        } else if (isKeyReleased(11) || isKeyReleased(5)) {
                            playTrack(13);
                            // A confirm press first reveals the rest of the current page; a second
                            // press turns the page, or moves to the next entry after its last
                            // page.
                            if (menuMode == 2) {
                                // advance the story text by one page, or to the next entry when it is done
                                String text = dialogueLines[dialogueIndex];
                                int kind = dialogueStyles[dialogueIndex];
                                int width = menuWidth;
                                int linesPerPage = 3;
                                // Kind 6 wraps at 220 pixels with eight lines per page, other
                                // kinds from 4 wrap at 220 with three lines, and lower kinds wrap
                                // at menuWidth with three.
                                if (kind == 6) {
                                    width = 220;
                                    linesPerPage = 8;
                                } else if (kind >= 4) {
                                    width = 220;
                                }
                                short[] lines = fonts[74].wrapText(text, width, false);
                                short lineCount = lines[0];
                                int pageEnd;
                                if (lineCount > dialogueFirstLine[0] + linesPerPage) {
                                    pageEnd = lines[(dialogueFirstLine[0] + linesPerPage - 1) * 3 + 1]
                                            - (dialogueFirstLine[0] < linesPerPage ? (short) 0
                                                    : lines[(dialogueFirstLine[0] - 1) * 3 + 1]);
                                } else if (lineCount <= linesPerPage) {
                                    pageEnd = lines[(lineCount - 1) * 3 + 1];
                                } else {
                                    pageEnd = lines[(lineCount - 1) * 3 + 1]
                                            - (lineCount % linesPerPage == 0
                                                    ? lines[(lineCount - linesPerPage - 1) * 3 + 1]
                                                    : lines[(lineCount / linesPerPage * linesPerPage - 1) * 3 + 1]);
                                }
                                // Pages advance while more than one page of lines remains after
                                // the current start; with 7 lines and 3 per page, starts 0 and 3
                                // advance, and start 6 moves to the next entry.
                                if (dialogueFirstLine[0] < lineCount - linesPerPage) {
                                    if (dialogueReveal[0] >= pageEnd) {
                                        dialogueFirstLine[0] = dialogueFirstLine[0] + linesPerPage;
                                        dialogueReveal[0] = 0;
                                    } else {
                                        dialogueReveal[0] = pageEnd;
                                    }
                                } else if (dialogueReveal[0] >= pageEnd) {
                                    dialogueIndex++;
                                    dialogueFirstLine[0] = 0;
                                    dialogueReveal[0] = 0;
                                } else {
                                    dialogueReveal[0] = pageEnd;
                                }
                            }
                        }
                        // Key 19 skips the rest of the story and goes to state 18 in demo mode.
                        if (isKeyReleased(19)) {
                            dialogueIndex = dialogueCount;
                            setPauseDelay(18);
                            isDemo = true;
                            resetKeyState();
                            playTrack(11);
                            break;
                        }
                        // Once dialogueIndex reaches dialogueCount every entry has been shown, and the
                        // story ends: with the closing animation when it opened with one. A state
                        // already queued (the skip to the results on entry) stands.
                        if (dialogueIndex == dialogueCount && !stateChangePending) {
                            if (dialogueId == 1) {
                                menuMode = 1;
                            } else {
                                setPauseDelay(18);
                            }
                        }
                    }
                    if (event == 2) {
                        // The flag is forced on, so the scene is repainted on every frame.
                        redrawNeeded = true;
                        if (redrawNeeded || forceRedraw) {
                            Engine.beginFrame();
                            Engine.drawLevel(0);
                            renderFrame();
                            if (menuMode == 2) {
                                // Kinds 1 and 5 place the cursor at y 45 and skip the filled box;
                                // every other kind gets a 260 by 70 box at (40, 10).
                                if (dialogueStyles[dialogueIndex] != 1 && dialogueStyles[dialogueIndex] != 5) {
                                    fillRect(graphics, 40, 10, 260, 70, true);
                                } else {
                                    cursorSprite.y = 45;
                                }
                                graphics.setColor(16777215);
                                // Two outlines, one pixel apart, give a two-pixel frame.
                                graphics.drawRoundRect(Layout.screenHeight - 10 - 70, 40, 70, 260, 10, 10);
                                graphics.drawRoundRect(Layout.screenHeight - 10 - 70 - 1, 39, 72, 262, 10, 10);
                                // Text is drawn only while an entry remains.
                                if (dialogueIndex != dialogueCount) {
                                    drawDialogue();
                                }
                            } else if (menuMode == 0) {
                                if (dialogueStyles[dialogueIndex] != 1 && dialogueStyles[dialogueIndex] != 5) {
                                    cursorSprite.y = menuTop;
                                } else {
                                    cursorSprite.y = 45;
                                }
                                // Animation 0 plays once, and when it finishes the mode switches
                                // to text pages.
                                cursorSprite.setAnimation(0, 1);
                                cursorSprite.update();
                                cursorSprite.draw();
                                if (cursorSprite.isAnimationDone()) {
                                    menuMode = 2;
                                }
                            } else if (menuMode == 1) {
                                if (dialogueStyles[dialogueIndex] != 1 && dialogueStyles[dialogueIndex] != 5) {
                                    cursorSprite.y = menuTop;
                                } else {
                                    cursorSprite.y = 45;
                                }
                                // Animation 15 plays once, and when it finishes the story state
                                // hands over to state 18.
                                cursorSprite.setAnimation(15, 1);
                                cursorSprite.update();
                                cursorSprite.draw();
                                if (cursorSprite.isAnimationDone()) {
                                    setPauseDelay(18);
                                }
                            }
                        }
                        drawItemIcon11();
                        drawItemIcon13();
                    }
                    return;

                case 20:
                    if (event == 0) {
                        Thread.sleep(500L);
                        setSoftKeys(-1, -1, false);
                        currentText = getString2(52);
                        // The credits text has the MIDlet-Version property inserted, and it is
                        // wrapped 70 pixels narrower than the screen.
                        currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));
                        fontMetrics = fonts[74].wrapText(currentText, screenWidth2 - 70, false);
                        // The credits start 32 pixels above the bottom edge, at y 208 for a
                        // 240-pixel screen.
                        sequenceStep = screenHeight2 - 32;
                    }
                    if (event == 1) {
                        // A forced redraw sends a pointer release at -1000, -1000, well off the
                        // screen.
                        if (forceRedraw) {
                            pointerReleased(-1000, -1000);
                        }
                        setTrack(0, true);
                        int key = getPressedKey();
                        int speed = 2;
                        // Key 18 leaves unless previousPhase is 10: to state 26 when the extras are
                        // available and previousPhase is 4, otherwise to the main menu. When previousPhase
                        // is 10, key 19 returns to the options state instead.
                        if (previousPhase != 10 && key == 18) {
                            playTrack(11);
                            if (Extras.isAvailable() && previousPhase == 4) {
                                setPauseDelay(26);
                            } else {
                                setPauseDelay(6);
                            }
                            resetKeyState();
                        } else if (previousPhase == 10 && key == 19) {
                            playTrack(12);
                            setPauseDelay(10);
                            resetKeyState();
                        } else if (isKeyHeld(5) || isKeyHeld(11)) {
                            speed = 4;
                        }
                        // scroll the credits upwards and wrap around once they have left the screen
                        int textHeight = fontMetrics[0] * (fonts[74].getLineHeight() + fonts[74].getLineGap());
                        // Once the whole text has scrolled above the top it restarts at the
                        // bottom. Example: 20 lines of height 12 with gap 2 make 280 pixels, so
                        // the reset happens once the position passes -280.
                        if (sequenceStep > -textHeight) {
                            sequenceStep -= speed;
                        } else {
                            sequenceStep = screenHeight2 - 32;
                        }
                        if (sequenceStep > screenHeight2) {
                            sequenceStep = screenHeight2;
                        }
                    }
                    if (event == 2) {
                        graphics.setColor(0);
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight2, true);
                        fonts[74].setStyle(1);
                        fonts[74].drawTextLines(graphics, currentText, fontMetrics, screenWidth2 >> 1, sequenceStep, 0, 999,
                                17, -1);
                        // Two gradient bands, over the lower half and the top quarter, soften the
                        // text near those edges before the heading is drawn on top.
                        fillGradient(0, screenHeight2 >> 1, screenWidth2, screenHeight2 >> 1, -16777216, 0, 16);
                        fillGradient(0, 0, screenWidth2, screenHeight2 >> 2, -16777216, 1711276032, 32);
                        fonts[74].drawString(graphics, getString2(39), Layout.halfScreenWidth, 10, 17);
                        // When previousPhase is 4 only soft key variant 2 is drawn; the break skips the
                        // default soft key.
                        if (previousPhase == 4) {
                            renderFrame(11, 2);
                            break;
                        }
                        renderFrame(11, 0);
                    }
                    return;

                case 21:
                    updateIntroScreen(event);
                    return;
                case 25:
                    handleState(event);
                    return;
                case 26:
                    handleTextState(event);
                    return;
                case 27:
                    updateTextPage(event);
                    return;
                case 28:
                    updateSettingsScreen(event);
                    return;
                case 29:
                    updateInfoScreen(event);
                    return;
                case 30:
                    updateIntro(event);
                    return;
                case 31:
                    updateSlotScreen(event);
                    return;
                case 32:
                    updateChoiceScreen(event);
                    return;
                case 33:
                    updateHistoryScreen(event);
                    return;
                default:
                    // An unregistered state only logs the state number and event; nothing else
                    // happens.
                    clearStatus("State [" + phase + "] is undefined. Message sent was: " + event);
                    clearStatus("Please make sure to register any state");
                    break;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /*
     * Runs the game's loading and setup work as a sequence of numbered commands, and draws frames 10
     * and 11 of sprite fonts[74] depending on phase and messageBoxOpen. advanceStep is called once per tick. It
     * passes activeScores[sequenceStep] to runCommand, then decides from showProgress, menuCursor and
     * animFrame whether sequenceStep moves on; when sequenceStep reaches sequenceLength it sets showCredits, which
     * isDone reports. The commands share static state: most open an archive with openResource, read
     * entries or objects from it, then call releaseResources. A command that reads must therefore come
     * after the one that opens the archive. setSoftKeys stores the values that handleInput later
     * tests.
     */

    private static boolean inGame;

    public static int cursorCol;
    /**
     * Chooses the screen handled in states 1 and 2: 0 the paged text, 1 the puzzle, 2 the text
     * page that sets helpOn, 3 the screen showing string 133 and 4 the screen showing string 134.
     */
    public static int cursorRow;

    private static int[] queuedIds;

    private static int[][] layoutExtras;

    private static int[] reservedIds;

    public static int[] levelScores;

    public static int loadCounter;

    public static byte defaultFlags;

    static short[][] shortTables;

    private static Sprite3[] animObjects;

    private static boolean commonLoaded;

    private int[] extraValues;

    /**
     * Built big-endian from bytes 15 to 18 of the common save record.
     */
	/**
	 * Goal bits in groups of eight; setFlagBit writes into it and isGroupFull, isSlotFilled and
	 * findGroup offsets read it.
	 */
    /**
     * Saved big-endian into record bytes 15 to 18, for example 0x01020304 gives 1, 2, 3, 4.
     */
    private static int checksum;
    /**
     * Each row is read only at even positions, index << 1, so a row of length 2n yields n slot
     * ids.
     */
    private static int[][] levelSlots;

    private static byte animationPhase;
    /**
     * Bits 0 to 3 mark which of the four settings entries are switched on; confirming an entry
     * whose mask bit is set flips its bit.
     */
    private static byte bonusIndex;

    public static int stageDepth;
  /**
   * Row-major collision cells: cell (x, y) is at index x + y * columns.
   */
    private static byte[] collisionMap;

    private static byte[] colorBytes;
  /**
   * Per script, per entry: the entry's raw bytes plus two trailing bytes that hold the offset of
   * its first op group.
   */
    private static byte[][][] chunkData;
  /**
   * The id each script index answers to; findScriptIndex maps an id to the index that the other
   * methods take.
   */
    private static short[] chunkIndex;
  /**
   * Per-script frame counter: -1 idle, -2 finished but not reset, and 0 or more while running,
   * incremented once per updateScripts call.
   */
    private static short[] chunkOffset;
  /**
   * Per-entry read position inside chunkData; a position of length - 2 or more means the entry has
   * no groups left.
   */
    private static int[][] sampleData;

    public static boolean copCensor;

    public static int selectedSlot;

    public static boolean exitRequested2;

    public static int animTick;

    public static Sprite3 leftMenu;
    /**
     * Repositioned every HUD frame according to the selected stat. It is lifted 4 pixels while
     * controller key 10 is pressed and drawn last.
     */
    private static Sprite3 lastTarget;

    static GameManager instance;
  /**
   * Quarter-wave table read by sin, indexed 0..QUARTER_TURN; FULL_TURN must be a power of two
   * because sin masks with FULL_TURN - 1.
   */
    private static int[] sineTable;

    private static boolean inited;

    static int flags;

    /**
     * Table of 18 rows, of which only row 13 is allocated (with 5 ints) by command 52; command 58
     * rewrites element 1 of that row.
     */
    /**
     * Entry [13][1] is set to 100 just before each HUD line is drawn in row 1.
     */
    /**
     * Row 13 is edited only between disableScaling(13) and enableScaling(13), so each change takes
     * effect when shading is re-enabled.
     */
    static int[][] textColors;

    private static int iconY;

    private static int iconX;

    private static int iconHeight;

    /**
     * Stores the two values and the visibility flag that handleInput reads on its next call;
     * passing -1 or -2 for a value suppresses the matching drawing group.
     */
    private static void setSoftKeys(int rightKey, int leftKey, boolean visible) {
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
        cursorVisible = visible;
    }

    /**
     * Draws nothing unless fonts[74] exists, which command 31 guarantees. The sprite's palette is
     * switched to 2 for the calls below and then restored, so other users of the sprite keep their
     * palette.
     */
    private static void handleInput() {
        if (fonts != null && fonts[74] != null) {
            int savedFlag = fonts[74].getPalette();
            fonts[74].setPalette(2);
            // First group: phase 6 draws frame 10 at 1 when messageBoxOpen is false; every other case draws
            // frame 11 at 2.
            if (leftSoftKey != -1 && leftSoftKey != -2)
                switch (phase) {
                    case 6:
                        if (!messageBoxOpen) {
                            renderFrame(10, 1);
                            break;
                        }
                        renderFrame(11, 2);
                        break;
                    default:
                        renderFrame(11, 2);
                        break;
                }

            // Second group. For example, phase 7 with messageBoxOpen false draws nothing, phase 7 with
            // messageBoxOpen true draws frame 11 at 1, and phase 18 never draws.
            if (rightSoftKey != -1 && rightSoftKey != -2)
                switch (phase) {
                    case 18:
                        break;

                    case 31:
                        renderFrame(11, 0);
                        break;

                    case 7:
                        if (messageBoxOpen)
                            renderFrame(11, 1);
                        break;

                    case 10:
                        if (messageBoxOpen)
                            renderFrame(11, 1);
                        break;

                    case 13:
                        if (messageBoxOpen)
                            renderFrame(11, 1);
                        break;

                    case 16:
                        if (messageBoxOpen)
                            renderFrame(11, 1);
                        break;

                    // Phase 6 is the only case here that draws in both states: frame 11 at 1 while
                    // messageBoxOpen is true, otherwise frame 10 at 0.
                    case 6:
                        if (messageBoxOpen) {
                            renderFrame(11, 1);
                            break;
                        }
                        renderFrame(10, 0);
                        break;

                    case 3:
                        if (messageBoxOpen)
                            renderFrame(11, 1);
                        break;

                    default:
                        renderFrame(11, 0);
                        break;
                }


            // Restores the palette saved above.
            fonts[74].setPalette(savedFlag);
        }
    }

    /**
     * True only when the stage flag is set and the command sequence has reached its end.
     */
    private static boolean isDone() {
        if (inStage && showCredits)
            return true;
        return false;
    }

    /**
     * Runs one setup command chosen by id; ids that match no case do nothing. Commands that read
     * entries assume an archive was opened by an earlier command in the same sequence, and many of
     * them release it again before returning.
     */
    private static void runCommand(int command) {
        switch (command) {
            // Reads entries 1 and 0 from the archive that is already open, takes defaultFlags from
            // flagBits[bonus], then loads the "/EN" section numbered bonus + 2; for example, bonus
            // 3 loads section 5.
            case 42: {
                int bonusLocal = bonus;
                byte[] colors = readEntryBytes(1);
                byte[] scripts = readEntryBytes(0);
                colorBytes = colors;
                defaultFlags = flagBits[bonusLocal];
                buildNeededFlags();
                loadScripts(scripts);
                String name = "/EN";
                loadSection("/EN", bonusLocal + 2);
                pickStageTrack();
                return;
            }
            case 30: {
                String name = "/EN";
                loadSection("/EN", 1);
                loadSection(name, 0);
                return;
            }
            // Gives fonts 73, 74 and 75 the same character map, so command 31 must have created
            // them first.
            case 32: {
                short[] shorts = (short[]) readObject(3);
                fonts[73].setCharMap(shorts);
                fonts[74].setCharMap(shorts);
                fonts[75].setCharMap(shorts);
                return;
            }
            // Creates two menu sprites from fonts[61] with animations 13 and 26; selectedSlot
            // starts at 40 on a world stage, otherwise at -58.
            case 51: {
                if (isWorldStage()) {
                    selectedSlot = 40;
                } else {
                    selectedSlot = -58;
                }
                exitRequested2 = false;
                (leftMenu = new Sprite3(fonts[61], 0, 0)).setAnimation(13, -1);
                (lastTarget = new Sprite3(fonts[61], 0, 0)).setAnimation(26, -1);
                animTick = -1;
                return;
            }
            case 45: {
                applyNeededFlags();
                return;
            }
            case 48: {
                return;
            }
            case 56: {
                return;
            }
            case 46: {
                resetTransition();
                return;
            }
            // Reads the application properties. hasBlood is true only for the exact value "1", and
            // copCensor only for the exact value "0"; a missing property gives false.
            case 35: {
                String hasBloodValue;
                if ((hasBloodValue = midlet.getAppProperty("HAS-BLOOD")) != null) {
                    hasBlood = hasBloodValue.equals("1");
                } else {
                    hasBlood = false;
                }
                String copCensorValue;
                if ((copCensorValue = midlet.getAppProperty("COP-CENSOR")) != null) {
                    copCensor = copCensorValue.equals("0");
                    return;
                }
                copCensor = false;
                return;
            }
            case 0: {
                releaseResources();
                return;
            }
            // Opens "/19" and reads object 0 into levelSlots and object 9 into backdropOffsets.
            case 57: {
                String name = "/19";
                openResource("/19");
                levelSlots = new int[8][6];
                levelSlots = (int[][]) readObject(0);
                backdropOffsets = (int[]) readObject(9);
                releaseResources();
                return;
            }
            case 33: {
                releaseResources();
                return;
            }
            case 59: {
                Sprite2.cachedImages = null;
                return;
            }
            // Reads the actor layout for the current bonus (object 1 + bonus of "/19"). Each row
            // holds the fonts index at [0], a palette variant or -1 at [1], the animation at [3],
            // the x position at [4] and the flags at [6].
            case 60: {
                String name = "/19";
                openResource("/19");
                layouts = (int[][]) readObject(1 + bonus);
                releaseResources();
                if (layouts.length > 0) {
                    // Queues the sprite of every layout row so that the "/17" pass below loads
                    // them all.
                    for (int i = 0; i < layouts.length; i++) {
                        int actor;
                        setEntry(actor = layouts[i][0], 1, 0, 128);
                    }
                    currentPath = "/17";
                    String name2 = "/17";
                    // Busy-waits until every queued entry in "/17" has been processed.
                    openResource("/17");
                    while (hasPendingEntries());
                    releaseResources();
                    int soundIndex = -1;
                    String name3 = "/6";
                    openResource("/6");
                    enemies = new Sprite3[layouts.length];
                    for (int i = 0; i < enemies.length; i++) {
                        // Every actor starts at y = 165 with x taken from its layout row.
                        enemies[i] = new Sprite3(fonts[layouts[i][0]], layouts[i][4], 165);
                        enemies[i].setFlags(layouts[i][6]);
                        enemies[i].setAnimation(layouts[i][3], -1);
                        // Only fonts 0, 13 and 11 get replacement palette data, at base entries 0,
                        // 3 and 4 plus the variant. For example, a row with [0] = 13 and [1] = 1
                        // reads entry 4 of "/6" into palette 1.
                        switch (layouts[i][0]) {
                            case 0:
                                if (layouts[i][1] != -1)
                                    soundIndex = 0 + layouts[i][1];
                                break;

                            case 13:
                                if (layouts[i][1] != -1)
                                    soundIndex = 3 + layouts[i][1];
                                break;

                            case 11:
                                if (layouts[i][1] != -1)
                                    soundIndex = 4 + layouts[i][1];
                                break;

                            default:
                                break;
                        }
                        if (soundIndex != -1) {
                            byte[] sound = readEntryBytes(soundIndex);
                            fonts[layouts[i][0]].setPaletteData(layouts[i][1], sound);
                        }
                        // Reset for each row so that a row with no variant does not reuse the
                        // previous row's entry.
                        soundIndex = -1;
                    }
                    releaseResources();
                    actorFlags = new int[layouts.length];
                    // Every actor starts with flags value 7.
                    for (int i = 0; i < actorFlags.length; i++)
                        actorFlags[i] = 7;
                }
                return;
            }
            // Loads the layer sprite given by the first of the 5 per-bonus table slots. It reuses
            // the cached one when cachedLayerSpriteKey matches; for example, layer 40 with shift 2 gives key
            // 552 and palette mask 1 << 2 = 4.
            case 53: {
                int unit = 1;
                byte shift = layerPalettes[bonus * 5];
                if ((currentLayer = layerSpriteIds[bonus * 5]) != -1) {
                    int loaded;
                    if ((loaded = cachedLayerSpriteKey != -1 && fonts[currentLayer] != null && cachedLayerSpriteKey == currentLayer + (shift << 8) ? 1 : 0) == 0) {
                        fonts[currentLayer] = createSprite(currentLayer, 1 << shift, true, true);
                        fonts[currentLayer].setPalette(shift);
                        cachedLayerSpriteKey = currentLayer + (shift << 8);
                    }
                    int[] bounds = new int[4];
                    // stageDepth is element 2 of the rectangle of frame 0 of the layer sprite.
                    fonts[currentLayer].getFrameBounds(bounds, 0, 0, 0, 0, false);
                    stageDepth = bounds[2];
                }
                return;
            }
            case 36: {
                cameraTarget = 5;
                return;
            }
            // Runs its body once per program run. It sets row 13 of textColors to -1, 100, -1,
            // 100, 100 and selects the game sprite pool; because the switch value is the constant
            // 13, only that branch runs.
            case 52: {
                if (!inited) {
                    flags = 0;
                    iconX = screenWidth2;
                    iconHeight = screenHeight2;
                    (textColors = new int[18][])[13] = new int[5];
                    int row = 13;
                    switch (13) {
                        case 13:
                            textColors[13][1] = 100;
                            textColors[13][2] = -1;
                            textColors[13][0] = -1;
                            textColors[13][3] = 100;
                            textColors[13][4] = 100;
                            break;

                        case 16:
                            textColors[16][0] = 0;
                            break;

                        default:
                            break;
                    }
                    iconY = 0;
                    inited = true;
                    Sprite.selectPool(Sprite.gamePool);
                    return;
                }
                return;
            }
            // Loads fonts[76] from the second per-bonus table slot, where layerPalettes supplies the
            // palette argument; -1 leaves the slot unchanged.
            case 50: {
                if (layerSpriteIds[bonus * 5 + 1] != -1)
                    fonts[76] = createSprite(layerSpriteIds[bonus * 5 + 1], layerPalettes[bonus * 5 + 1], true, true);
                return;
            }
            // Clears layers 0 and 2 and unloads fonts 76 to 80, setting them to null so that a
            // later command 50 recreates fonts[76].
            case 21: {
                Sprite3.clearLayer(0);
                Sprite3.clearLayer(2);
                if (fonts[76] != null)
                    fonts[76].release();
                if (fonts[77] != null)
                    fonts[77].release();
                if (fonts[78] != null)
                    fonts[78].release();
                if (fonts[79] != null)
                    fonts[79].release();
                if (fonts[80] != null)
                    fonts[80].release();
                fonts[76] = null;
                fonts[77] = null;
                fonts[78] = null;
                fonts[79] = null;
                fonts[80] = null;
                System.gc();
                collisionMap = null;
                return;
            }
            // Dropping the layer sprite also resets cachedLayerSpriteKey, so the next command 53 always
            // reloads it, and clears the loader's request on its entry: a release that
            // resetEntries queued would find no layer.
            case 23: {
                leftMenu = null;
                lastTarget = null;
                if (currentLayer != -1) {
                    fonts[currentLayer] = null;
                    entryFlags[currentLayer] = 0;
                    cachedLayerSpriteKey = -1;
                    System.gc();
                }
                return;
            }
            // Builds Sprite2.cachedImages only once while it is null, with one image per expanded
            // id and scale. For each image, row 13 of textColors gets that scale
            // between enableScaling and disableScaling. Command 59 clears the cache so that this runs
            // again.
            case 58: {
                if (isWorldStage()) {
                    Sprite sprite = fonts[20];
                    int[] ids = expandIds(dialogIndexes, sprite);
                    if (Sprite2.cachedImages == null) {
                        Sprite2.cachedImages = new Image[ids.length][Sprite2.cachedImageScales.length];
                        for (int row = 0; row < Sprite2.cachedImageScales.length; row++) {
                            for (int col = 0; col < ids.length; col++) {
                                enableScaling(13, false);
                                int value = Sprite2.cachedImageScales[row];
                                textColors[13][1] = value;
                                Sprite2.cachedImages[col][row] = sprite.renderFrameImage(ids[col], 0, 0);
                                disableScaling(13, false);
                            }
                        }
                    }
                }
                return;
            }
            // Frees cached pool entries. Pool ids are offsets into the pool tables laid end to
            // end, so an index found in sheetPoolTable is shifted by the lengths of fontPoolTable and
            // logoPoolTable. For example, lengths 10 and 2 with a found index 3 free entry 15.
            case 20: {
                String name = "--------------------------------------------------- reset all cache pool";
                for (int index = 0; index < 2; index++) {
                    int poolId;
                    if ((poolId = findIndex(logoPoolTable, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + fontPoolTable.length).toString();
                        Sprite.freePoolEntry(poolId + fontPoolTable.length);
                    }
                }
                for (int index = 0; index < 71; index++) {
                    int poolId;
                    if ((poolId = findIndex(sheetPoolTable, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + fontPoolTable.length + logoPoolTable.length).toString();
                        Sprite.freePoolEntry(poolId + fontPoolTable.length + logoPoolTable.length);
                    }
                }
                for (int index = 0; index < 5; index++) {
                    int poolId;
                    if ((poolId = findIndex(tilesetPoolTable, index)) != -1) {
                        new StringBuffer().append("++++ free game _poolID :").append(poolId + fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length + guiPoolTable.length).toString();
                        Sprite.freePoolEntry(poolId + fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length + guiPoolTable.length);
                    }
                }
                // Clears the counters and flushes the entries only after the pool entries are
                // freed.
                resetCounters();
                flushEntries();
                System.gc();
                return;
            }
            // Drops all stage effects and stage data, including the colour bytes and chunk tables
            // that commands 42 and 47 rely on.
            case 22: {
                Sprite2.resetEffects();
                Sprite2.clearSpawns();
                releaseActors();
                colorBytes = null;
                chunkData = null;
                chunkIndex = null;
                chunkOffset = null;
                sampleData = null;
                System.gc();
                return;
            }
            // Opens the archive named by labels[bonus]; currentPath is not updated here.
            case 2: {
                String label;
                openResource(label = labels[bonus]);
                return;
            }
            case 6: {
                currentPath = "/17";
                String name = "/17";
                openResource("/17");
                return;
            }
            case 7: {
                currentPath = "/2";
                String name = "/2";
                openResource("/2");
                return;
            }
            case 1: {
                currentPath = "/1";
                String name = "/1";
                openResource("/1");
                return;
            }
            case 49: {
                currentPath = "/18";
                String name = "/18";
                openResource("/18");
                return;
            }
            // Creates fonts 75, 73 and 74, the sprites that handleInput and command 32 use;
            // fonts[75] gets one extra unit of spacing.
            case 31: {
                fonts[75] = createSprite(2, 63, false, false);
                fonts[73] = createSprite(1, 7, false, false);
                fonts[74] = createSprite(0, 63, false, false);
                fonts[75].setSpacing(fonts[75].getSpacing() + 1);
                new StringBuffer().append("FONTS   =========================     ").append(frameDelay);
                return;
            }
            // Builds images[0] from entry 0 of "/3" before the device is set up with the screen
            // size.
            case 34: {
                String name = "/3";
                openResource("/3");
                byte[] data = readEntryBytes(0);
                images[0] = Image.createImage(data, 0, data.length);
                releaseResources();
                Device.init(GloftDIH5.instance, instance, screenWidth2, screenHeight2);
                return;
            }
            // Uses the common save record only when it has at least 93 bytes and its first byte is
            // 1; anything else resets the save data to defaults.
            case 38: {
                byte[] header;
                if ((header = loadRecord("DH5_COMMON")) != null && header.length >= 93 && header[0] == 1) {
                    frameDelay = header[1];
                    commonLoaded = true;
                    // The sound and music choices saved by the options menu (bytes 2 and 13).
                    soundEffectsEnabled = header[2] > 0;
                    isVisible = header[13] > 0;
                    bonusUnlocked = header[12] > 0;
                    frameDelay = 0;
                    particleCount = header[8];
                    highScores[0] = header[7];
                    highScores[1] = header[8];
                    highScores[2] = header[9];
                    lastTab = header[11];
                    checksum = (header[15] & 0xFF) << 24 | (header[16] & 0xFF) << 16 | (header[17] & 0xFF) << 8 | header[18] & 0xFF;
                    animationPhase = header[19];
                    bonusIndex = header[20];
                    byte[] headerCopy = header;
                    // Each of the 16 weights takes 4 big-endian bytes starting at 21 + index * 4;
                    // for example, row 2, column 1 is index 5 and reads bytes 41 to 44. Byte 85 +
                    // row fills flagBits.
                    for (int row = 0; row < 8; row++) {
                        for (int col = 0; col < 2; col++)
                            stageBestValues[(row << 1) + col] = (headerCopy[21 + ((row << 1) + col << 2)] & 0xFF) << 24 | (headerCopy[21 + ((row << 1) + col << 2) + 1] & 0xFF) << 16 | (headerCopy[21 + ((row << 1) + col << 2) + 2] & 0xFF) << 8 | headerCopy[21 + ((row << 1) + col << 2) + 3] & 0xFF;
                        flagBits[row] = headerCopy[row + 85];
                    }
                    // If applying the stored option fails, the data already loaded is kept and the
                    // command ends without an error.
                    try {
                        Sprite3.applyOption(header[3]);
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    createDefaultRecords();
                }
                return;
            }
            // Reads the sine table from "/4", then sets up and loads the effects.
            case 37: {
                int i = -1;
                int z = 0;
                String name = "/4";
                String name2 = "/4";
                openResource("/4");
                sineTable = (int[]) readObject(0);
                releaseResources();
                Sprite2.initEffects();
                return;
            }
            // All effects share one parameter array. Effects 506, 501 and 502 are added only
            // outside a world stage, and 504 only when the fourth per-bonus slot is not -1.
            case 47: {
                int[] values = {-10, 0, 0, -1, 768, 0};
                if (!isWorldStage()) {
                    Sprite2.marker = Sprite2.spawn(506, values);
                    Sprite2.spawn(501, values);
                    Sprite2.spawn(502, values);
                }
                if (layerSpriteIds[bonus * 5 + 3] != -1)
                    Sprite2.spawn(504, values);
                Sprite2.spawn(500, values);
                loadSprites(colorBytes);
                return;
            }
            // Loads frame sets 0 to 33, loading set 6 before set 5.
            case 40: {
                loadLayer(0, true);
                loadLayer(1, true);
                loadLayer(2, true);
                loadLayer(3, true);
                loadLayer(4, true);
                loadLayer(6, true);
                loadLayer(5, true);
                loadLayer(7, true);
                loadLayer(8, true);
                loadLayer(9, true);
                loadLayer(10, true);
                loadLayer(11, true);
                loadLayer(12, true);
                loadLayer(13, true);
                loadLayer(14, true);
                loadLayer(15, true);
                loadLayer(16, true);
                loadLayer(17, true);
                loadLayer(18, true);
                loadLayer(19, true);
                loadLayer(20, true);
                loadLayer(21, true);
                loadLayer(22, true);
                loadLayer(23, true);
                loadLayer(24, true);
                loadLayer(25, true);
                loadLayer(26, true);
                loadLayer(27, true);
                loadLayer(28, true);
                loadLayer(29, true);
                loadLayer(30, true);
                loadLayer(31, true);
                loadLayer(32, true);
                loadLayer(33, true);
                return;
            }
            // Creates each sprite only if its slot is empty, so repeating the command is cheap.
            // Slots 0 to 2 are created before "/17" is opened and the rest after it.
            case 41: {
                if (sprites[0] == null)
                    sprites[0] = createSprite(0, 1, true, true);
                if (sprites[1] == null)
                    sprites[1] = createSprite(1, 15, false, false);
                if (sprites[2] == null)
                    sprites[2] = createSprite(2, 15, false, false);
                String name = "/17";
                openResource("/17");
                if (sprites[3] == null)
                    sprites[3] = createSprite(61, 3, true, true);
                if (sprites[4] == null)
                    sprites[4] = createSprite(46, 15, false, false);
                if (sprites[7] == null)
                    sprites[7] = createSprite(66, 15, false, false);
                if (sprites[6] == null)
                    sprites[6] = createSprite(65, 15, false, false);
                if (sprites[5] == null)
                    sprites[5] = createSprite(1, 1, false, false);
                if (sprites[9] == null)
                    sprites[9] = createSprite(62, 15, false, false);
                if (sprites[10] == null)
                    sprites[10] = createSprite(37, 1, true, true);
                return;
            }
            // Allocates 40 sound slots and marks in listFlags every slot listed in trackSoundTable
            // whose entry is not enabled.
            case 39: {
                loadStringTable("/0");
                int i = 40;
                soundStreams = new ByteArrayInputStream[40];
                soundData = new byte[40];
                players = new Player[40];
                for (int j = 0; j < trackSoundTable.length / 3; j++) {
                    int keyValue = trackSoundTable[j * 3];
                    int copyValue = keyValue;
                    int zero = 0;
                    int slot = keyValue;
                    if (!isStreamLoaded(keyValue))
                        listFlags[slot] = 1;
                }
                return;
            }
            // Multi-tick command: the first call records the total entry count; every call then
            // leaves showProgress true while entries remain, so advanceStep repeats this step
            // until the loading is done.
            case 140: {
                if (!showProgress) {
                    showProgress = true;
                    fadeSpeed = countLoadedEntries();
                    new StringBuffer().append("[0/").append(fadeSpeed).append("] - EXECUTE SPRITE REQUESTS");
                }
                showProgress = hasPendingEntries();
                return;
            }
            // Works like command 140 but for the queued list items, with the total taken from the
            // selected item count.
            case 141: {
                if (!showProgress) {
                    showProgress = true;
                    fadeSpeed = countSelectedItems();
                    new StringBuffer().append("[0/").append(fadeSpeed).append("] - EXECUTE SOUND REQUESTS");
                }
                showProgress = hasPendingListItems();
                return;
            }
            // Outside a world stage, reads entries 0 to 2 into palettes 0 to 2 of fonts[0], and
            // entries 5, 3 and 4 into fonts 34, 13 and 11 when those exist.
            case 54: {
                if (!isWorldStage()) {
                    byte[] part1 = readEntryBytes(0);
                    fonts[0].setPaletteData(0, part1);
                    byte[] part2 = readEntryBytes(1);
                    fonts[0].setPaletteData(1, part2);
                    byte[] part3 = readEntryBytes(2);
                    fonts[0].setPaletteData(2, part3);
                    byte[] part4 = readEntryBytes(5);
                    if (fonts[34] != null)
                        fonts[34].setPaletteData(0, part4);
                    byte[] part5 = readEntryBytes(3);
                    if (fonts[13] != null)
                        fonts[13].setPaletteData(0, part5);
                    byte[] part6 = readEntryBytes(4);
                    if (fonts[11] != null)
                        fonts[11].setPaletteData(0, part6);
                }
                return;
            }
            // The tile layer and the collision map come from the stage's archive, which command 0
            // closed after command 42 read it.
            case 55: {
                openResource(labels[bonus]);
                initMap();
                return;
            }
            case 90: {
                releaseSprites();
                return;
            }
            case 91: {
                releaseBuffer();
                return;
            }
            case 8: {
                String name = "/6";
                openResource("/6");
                return;
            }
            // Creates sprites[8] only when the slot is empty; command 93 clears it together with
            // selectorCursor.
            case 92: {
                if (sprites[8] == null)
                    sprites[8] = createSprite(3, 1, true, false);
                return;
            }
            case 93: {
                selectorCursor = null;
                sprites[8] = null;
                return;
            }
        }
    }

    /**
     * Runs the command at the current step, then moves the counters. Any exception from the
     * command is swallowed, so a failing step still counts as done.
     */
    private static void advanceStep() {
        try {
            // In the allIds sequence, steps before 15 always run and reset menuCursor. From step
            // 15 on, a command runs only on the tick where menuCursor is 3.
            if (activeScores == allIds) {
                if (sequenceStep < 15) {
                    runCommand(activeScores[sequenceStep]);
                    menuCursor = 0;
                } else if (menuCursor == 3) {
                    runCommand(activeScores[sequenceStep]);
                }
            } else {
                runCommand(activeScores[sequenceStep]);
            }
        } catch (Exception ignored) {}
        if (!showCredits) {
            if (showProgress) {
                if (activeScores == allIds) {
                    if (sequenceStep < 15) {
                        fadeLevel++;
                    } else if (menuCursor < 3) {
                        menuCursor++;
                    } else {
                        // The pacing threshold is 200 when bonus is 7 and 120 otherwise. Once
                        // animFrame reaches it, menuCursor stays at 3 and later steps run on every
                        // tick; below it, menuCursor returns to 0 and the next step waits three
                        // ticks.
                        if (animFrame >= (bonus == 7 ? 200 : 120)) {
                            menuCursor = 3;
                        } else {
                            menuCursor = 0;
                        }
                        fadeLevel++;
                    }
                } else {
                    fadeLevel++;
                }
            } else {
                // For example, at step 15 with menuCursor 0 and nothing pending, three ticks raise
                // menuCursor to 3. The fourth tick runs the command and advances sequenceStep to 16.
                if (activeScores == allIds && sequenceStep >= 15) {
                    if (menuCursor < 3) {
                        menuCursor++;
                    } else {
                        if (animFrame >= (bonus == 7 ? 200 : 120)) {
                            menuCursor = 3;
                        } else {
                            menuCursor = 0;
                        }
                        sequenceStep++;
                        fadeLevel = 0;
                    }
                } else {
                    sequenceStep++;
                    fadeLevel = 0;
                }
                // Reaching sequenceLength ends the sequence; with showCredits set, later calls
                // only run the last command again.
                if (sequenceStep >= sequenceLength)
                    showCredits = true;
            }
        }
    }

    /**
     * Shorthand for createSpriteEx with both middle arguments 0 and the last flag false.
     */
    private static Sprite createSprite(int id, int palettes, boolean preload, boolean useCache) {
        return createSpriteLayer(id, palettes, 0, 0, preload, useCache, false);
    }

    /*
     * Keeps three kinds of state up to date: sprite layers for numbered entries, sound streams, and a
     * scrolling item list with a fade transition. A load or release is first recorded as bits in
     * entryFlags or listFlags. It is then carried out later, either one load per call
     * (hasPendingEntries, hasPendingListItems) or all at once (flushEntries). buildNeededFlags scans
     * the level command bytes in colorBytes to decide which entries the level uses, and
     * applyNeededFlags queues loads for them. The list methods share itemCodes, entryCount2,
     * selectedIndex, firstVisible and visibleCount. animateTransition runs the deferred event held in
     * queuedCommand once the fade-out ends.
     */
    private static Player currentPlayer;
    private static boolean playbackFlag;
    public static int currentSound;
    public static byte soundState;
    public static byte soundMode;
    public static int soundTimer;
    public static int frameCounter;
  /**
   * keyState is set and cleared live by key events; keyDownBits and failCount only accumulate
   * between frames and are zeroed when paint latches them, so a press and release inside one frame
   * still show up.
   */
    public static int keyState;
    public static int loadStep;
    public static int loadTotal;
    private static int[][] gridData;
    public static int tick;
    static int[] enemyState;
  /**
   * First row shown in a scrolling menu; updateSelection wraps it within
   * 0..entryCount2-visibleCount.
   */
    public static int firstVisible;
    public static int entryCount2;
    public static int visibleCount;
    public static int[] valueList;
    private static byte loadPhase;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean hintsOn;
    public static boolean tutorialDone;
    public static boolean levelStarted;
    public static boolean levelFailed;
    public static boolean levelDone;
    public static boolean fpsShown;
    public static boolean menuOpen;
    /**
     * Sixteen sprites in eight pairs. The even index is the upper row at baseY-33 and the odd
     * index is the lower row at baseY+33. Both members of a pair always share one worldX.
     */
    public static Sprite2[] scenerySprites;

    /**
     * Crée le calque de sprite d'une entrée, en appliquant la table de métadonnées
     * et le pool de cache du paquet courant (currentPath).
     *
     * @param entryIndex index de l'entrée ; aussi utilisé comme clé des tables
     * @param activeMask masque des frames à préparer, ou -1 pour toutes les frames
     * @param isActor    préparer les frames du calque
     * @param flipH      marquer le calque avec setCached une fois les frames préparées
     * @param useColorKey appeler setRetainData sur le calque avant la préparation
     */
    private static Sprite createSpriteLayer(
            int entryIndex,
            int activeMask,
            int mapHeight,
            int scanOffset,
            boolean isActor,
            boolean flipH,
            boolean useColorKey) {
        // premier chargement : ce calque n'est pas conservé
        Sprite sprite;
        (sprite = new Sprite()).load(readEntryBytes(entryIndex), 0);
        // The parameters are copied into locals because the metadata row or the pool slot can
        // override them below.
        boolean flag2 = useColorKey;
        boolean reverseToEnd0 = flipH;
        boolean shift1 = isActor;
        int offset = 0;
        int frameCount = 0;
        int mask = activeMask;
        int firstIndex = entryIndex;
        Sprite dst;
        (dst = new Sprite()).load(readEntryBytes(firstIndex), 0);

        // Picks the metadata table for the current pack. Rows are {entry, build flag, cache flag,
        // frame mask, build arg A, build arg B}, and an unknown pack falls back to defaultBuildTable.
        int[][] metaTable = defaultBuildTable;
        if (currentPath == "/1") {
            metaTable = fontBuildTable;
        }
        if (currentPath == "/16") {
            metaTable = logoBuildTable;
        }
        if (currentPath == "/17") {
            metaTable = sheetBuildTable;
        }
        if (currentPath == "/2") {
            metaTable = guiBuildTable;
        }
        if (currentPath == "/18") {
            metaTable = tilesetBuildTable;
        }
        // The key is compared as a byte, so only entry numbers up to 127 can match a row's first
        // column.
        byte index = (byte) firstIndex;
        int[][] table2 = defaultBuildTable;
        if (currentPath == "/1") {
            table2 = fontBuildTable;
        }
        if (currentPath == "/16") {
            table2 = logoBuildTable;
        }
        if (currentPath == "/17") {
            table2 = sheetBuildTable;
        }
        if (currentPath == "/2") {
            table2 = guiBuildTable;
        }
        if (currentPath == "/18") {
            table2 = tilesetBuildTable;
        }
        // Linear search for the row whose first column equals the entry. With no row, frames are
        // never built, which also keeps the table from being indexed with -1 further down.
        int row = 0;
        int found;
        while (true) {
            if (row >= table2.length) {
                found = -1;
                break;
            }
            if (table2[row][0] == index) {
                found = row;
                break;
            }
            row++;
        }
        if (found == -1) {
            shift1 = false;
        }

        // Turns the entry's position in its pack's pool list into one global pool slot. The
        // per-pack lists are stacked in the order font, logo, sheet, gui and
        // tileset. For example, with 3 font rows, an entry found at position 2 of
        // logoPoolTable gets slot 2+3=5. A findIndex result of -1 leaves the slot at -1.
        int slot;
        if (currentPath == "/1") {
            int entryIdx = findIndex(fontPoolTable, firstIndex);
            new StringBuffer().append("......................... cache pool pack font: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx : -1;
        } else if (currentPath == "/16") {
            int entryIdx = findIndex(logoPoolTable, firstIndex);
            new StringBuffer().append("......................... cache pool pack sprite: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPoolTable.length : -1;
        } else if (currentPath == "/17") {
            int entryIdx = findIndex(sheetPoolTable, firstIndex);
            new StringBuffer().append("......................... cache pool pack sprites: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPoolTable.length + logoPoolTable.length : -1;
        } else if (currentPath == "/2") {
            int entryIdx = findIndex(guiPoolTable, firstIndex);
            new StringBuffer().append("......................... cache pool pack gui sprites: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length : -1;
        } else if (currentPath == "/18") {
            int entryIdx = findIndex(tilesetPoolTable, firstIndex);
            new StringBuffer().append("......................... cache pool pack tileset: ").append(entryIdx).toString();
            slot = entryIdx != -1
                    ? entryIdx + fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length + guiPoolTable.length
                    : -1;
        } else {
            slot = -1;
        }

        // A pooled layer never builds or caches frames. Otherwise a metadata row, when present,
        // overrides both flags passed in.
        if (slot != -1) {
            shift1 = false;
            reverseToEnd0 = false;
        } else if (found != -1) {
            shift1 = metaTable[found][1] != 0;
            reverseToEnd0 = metaTable[found][2] != 0;
        }

        // A metadata row also overrides the caller's frame mask, including turning a partial mask
        // into -1 or the reverse.
        if (found != -1) {
            mask = metaTable[found][3];
        }
        if (flag2) {
            dst.setRetainData(true);
        }
        if (mask != -1) {
            // Visits set bits from bit 0 until no higher bit remains. Mask 0x1F visits frames 0–4,
            // and mask 2 visits only frame 1.
            for (int frame = 0; mask >> frame != 0; frame++) {
                if ((mask >> frame & 1) != 0) {
                    if (frameCount != 0) {
                        if (frameCount == 1) {
                            dst.remapFrame(frame, offset);
                        } else if (frameCount == 2) {
                            dst.restoreFrame(frame);
                        }
                    }
                    if (shift1) {
                        // With no metadata row the frame is built with zero arguments.
                        if (found == -1) {
                            dst.buildFrame(frame, 0, 0, -1);
                        } else {
                            dst.buildFrame(frame, metaTable[found][4], metaTable[found][5], -1);
                        }
                    }
                }
            }
        } else {
            // Mask -1 means every frame in the sprite. shift1 can only be true here when found is
            // not -1, so the metadata row exists.
            int nSprites = dst.frameTotal;
            for (int frame = 0; frame < nSprites; frame++) {
                if (shift1) {
                    dst.buildFrame(frame, metaTable[found][4], metaTable[found][5], -1);
                }
            }
        }
        if (shift1 && reverseToEnd0) {
            dst.setCached(true);
        }
        // Maps the global slot back to its pack list by subtracting the lengths of the lists
        // before it. Column 1 of that row gives the pool size, which is allocated before the layer
        // is bound to the slot. In the example above, slot 5 reads logoPoolTable[2][1].
        if (slot != -1) {
            int nSprites;
            if (slot < fontPoolTable.length) {
                nSprites = fontPoolTable[slot][1];
            } else if (slot < fontPoolTable.length + logoPoolTable.length) {
                nSprites = logoPoolTable[slot - fontPoolTable.length][1];
            } else if (slot < fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length) {
                nSprites = sheetPoolTable[slot - fontPoolTable.length - logoPoolTable.length][1];
            } else if (slot < fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length + guiPoolTable.length) {
                nSprites = guiPoolTable[slot - fontPoolTable.length - logoPoolTable.length - sheetPoolTable.length][1];
            } else {
                nSprites = tilesetPoolTable[slot - fontPoolTable.length - logoPoolTable.length - sheetPoolTable.length - guiPoolTable.length][1];
            }
            Sprite.allocatePool(slot, nSprites);
            dst.setPoolSlot(slot);
            new StringBuffer().append(".................... set pool sprite: ").append(slot).append(". poolSize: ").append(nSprites).toString();
        }

        return dst;
    }

    /**
     * Traite les entrées actives tant que chacune aboutit. Retourne true s'il
     * reste encore une entrée active à traiter.
     */
    private static boolean hasPendingEntries() {
        // Releases are applied back to back, but the loop stops right after the first load because
        // processEntry then returns false. That caps loading at one layer per call.
        int entry = findActiveEntry(0);
        boolean done = entry == -1;
        while (!done) {
            boolean stop = !processEntry(entry);
            // The next active entry is found before the stop test, so the return value says
            // whether work remains after the entry that stopped the loop.
            entry = findActiveEntry(entry + 1);
            done = stop || entry == -1;
        }
        return entry >= 0;
    }

    /**
     * Traite toutes les entrées actives de manière synchrone, sans limite.
     */
    private static void flushEntries() {
        // Runs every pending request. The search restarts at the same entry, which is skipped once
        // processEntry has cleared its bit 1 or 2.
        int entry = findActiveEntry(0);
        while (entry != -1) {
            processEntry(entry);
            entry = findActiveEntry(entry);
        }
    }

    /**
     * Traite une entrée active : crée son calque de sprite (bit 1) ou libère le
     * calque ou certaines de ses frames (bit 2).
     * Retourne true si une libération a eu lieu ou si le bit 4 est défini.
     */
    private static boolean processEntry(int entry) {
        boolean eventHandled = false;
        // A load request on an entry that already has a layer leaves the layer untouched and is
        // only cleared. Bits 8, 16 and 32 choose the createSpriteLayer options.
        if ((entryFlags[entry] & 1) != 0) {
            if (fonts[entry] == null) {
                boolean isActor = (entryFlags[entry] & 8) != 0;
                boolean flipH = (entryFlags[entry] & 16) != 0;
                boolean useColorKey = (entryFlags[entry] & 32) != 0;
                fonts[entry] = createSpriteLayer(entry, entryMasks[entry], 0, 0, isActor, flipH, useColorKey);
            }
            // &= -8 clears bits 1, 2 and 4 and keeps the option bits, which setEntry compares on
            // the next load request.
            entryFlags[entry] &= -8;
        } else if ((entryFlags[entry] & 2) != 0) {
            // 65535 requests a full release: the layer is dropped and all flags are reset. Any
            // other mask releases only the frames that are both requested and loaded, and only bit
            // 2 is cleared.
            if ((entryMasks[entry] & 65535) == 65535) {
                fonts[entry].release();
                fonts[entry] = null;
                entryFlags[entry] = 0;
            } else {
                int poolMask = getEntryPoolMask(entry);
                for (int bit = 0; bit < 16; bit++) {
                    if ((poolMask & entryMasks[entry] & 1 << bit) != 0) {
                        fonts[entry].releaseFrame(bit, -1);
                    }
                }
                entryFlags[entry] &= -3;
            }
            // The mask is cleared in both release paths, so it never carries over to a later
            // request.
            entryMasks[entry] = 0;
            eventHandled = true;
        } else if ((entryFlags[entry] & 4) != 0) {
            eventHandled = true;
        }

        return eventHandled;
    }

    /**
     * Demande la libération complète de toutes les entrées dont ni le bit 0x04
     * ni le bit 0x40 n'est défini.
     */
    private static void resetEntries() {
        for (int entry = 0; entry < 71; entry++) {
            // 0x44 covers request bit 4 and bit 0x40, so entries carrying either bit keep their
            // layers.
            if ((entryFlags[entry] & 0x44) == 0) {
                setEntry(entry, 65535, 1, 0);
            }
        }
    }

    /**
     * Enregistre une action de chargement (action 0) ou de libération (action 1)
     * pour l'entrée. Si rien ne changerait, l'appel est ignoré.
     */
    private static void setEntry(int entry, int mask, int action, int options) {
        if (action == 0) {
            // newFrames holds requested frames not yet loaded, and newOptions holds option bits
            // not already kept from the last load. For example, if frame 0 is loaded and the
            // request is mask 1 with options 32 that were already set, nothing is recorded.
            boolean newFrames = (mask & (~getEntryPoolMask(entry))) != 0;
            boolean newOptions = ((options & (~(entryFlags[entry] & -8))) != 0);
            if (fonts[entry] != null && !newFrames && !newOptions) {
                return;
            }
        } else if (action == 1) {
            // A release first cancels any pending load. If no layer exists, that is all there is
            // to do.
            if ((entryFlags[entry] & 1) != 0) {
                entryFlags[entry] = 0;
            }
            if (fonts[entry] == null) {
                return;
            }
        }
        // Replaces every bit with the new request: action 0 sets bit 1, action 1 sets bit 2, plus
        // the options. setEntry(5, 1, 0, 32) stores flags 0x21 and mask 1.
        entryFlags[entry] = (byte) ((1 << action) | options);
        entryMasks[entry] = (short) mask;
    }

    /**
     * Retourne l'index de la prochaine entrée à traiter à partir de l'index de départ,
     * ou -1 s'il ne reste aucun travail.
     */
    private static int findActiveEntry(int start) {
        int entry = start;
        // Scans 81 entries, while resetEntries and the needed-flag passes stop at 71.
        for (; entry < 81; entry++) {
            if ((entryFlags[entry] & 3) != 0) {
                return entry;
            }
        }
        return -1;
    }

    /**
     * Compte les entrées marquées pour le chargement.
     */
    private static int countLoadedEntries() {
        int count = 0;

        int entry = 0;

        for (; entry < 81; entry++) {
            if ((entryFlags[entry] & 1) != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Retourne un masque 16 bits des frames actuellement chargées du calque de
     * l'entrée, ou 0 si elle n'a pas de calque.
     */
    private static int getEntryPoolMask(int entry) {
        if (fonts[entry] == null) {
            return 0;
        }
        int mask = 0;

        int bit = 0;
        // Asks the layer about frames 0–15 only, matching the 16-bit entryMasks.
        for (; bit < 16; bit++) {
            if (!fonts[entry].isFrameLoaded(bit)) {
                continue;
            }
            mask |= 1 << bit;
        }

        return mask;
    }

    /**
     * Parcourt les commandes de colorBytes pour construire neededFlags[], libère
     * les entrées inutiles, ajoute les entrées toujours nécessaires, appelle
     * flushEntries() puis retire les entrées déjà chargées.
     */
    private static void buildNeededFlags() {
        // Starts from an empty needed set on every call.
        for (int entry = 0; entry < 71; entry++) {
            neededFlags[entry] = 0;
        }

        int pos = 0;

        // Each record is a 1-byte command, three 2-byte fields that are skipped, a 1-byte
        // parameter count, and then that many 2-byte parameters. The record is therefore 8 +
        // 2·count bytes.
        while (pos < colorBytes.length) {
            int command = colorBytes[pos] & 255;
            pos++;
            pos += 2;
            pos += 2;
            pos += 2;
            int paramCount = colorBytes[pos] & 255;
            pos++;

            short cmd25Value = -1;
            short cmd22Value = -1;
            short cmd28Value = -1;
            short cmd13Value = -1;
            short sharedValue = -1;
            short cmd30Value = -1;
            short cmd0Value = -1;
            short cmd50Value = -1;
            short cmd6Value = -1;
            short cmd35Value = -1;
            short cmd16Value = -1;
            short cmd10Value = -1;
            short cmd26Value = -1;
            short cmd9Value = -1;

            // Parameters are numbered from 3, following the three skipped fields. For command 28
            // with a count of 7, parameters 3..9 are read and parameter 9 is the last one.
            for (int param = 3; param < paramCount + 3; param++) {
                if (command == 0 && param == 7) {
                    cmd0Value = readShort(colorBytes, pos);
                } else if (command == 28 && param == 9) {
                    cmd28Value = readShort(colorBytes, pos);
                } else if (command == 13 && param == 7) {
                    cmd13Value = readShort(colorBytes, pos);
                } else if (command == 50 && param == 12) {
                    cmd50Value = readShort(colorBytes, pos);
                } else if (command == 35 && param == 8) {
                    cmd35Value = readShort(colorBytes, pos);
                } else if ((command == 17 && param == 11) || (command == 38 && param == 7)) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 30 && param == 9) {
                    cmd30Value = readShort(colorBytes, pos);
                } else if (command == 10 && param == 6) {
                    cmd10Value = readShort(colorBytes, pos);
                } else if (command == 26 && param == 7) {
                    cmd26Value = readShort(colorBytes, pos);
                } else if (command == 9 && param == 6) {
                    cmd9Value = readShort(colorBytes, pos);
                } else if (command == 25 && param == 15) {
                    cmd25Value = readShort(colorBytes, pos);
                } else if (command == 22 && param == 9) {
                    cmd22Value = readShort(colorBytes, pos);
                } else if (command == 19 && param == 6) {
                    cmd28Value = readShort(colorBytes, pos);
                } else if (command == 15 && param == 8) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 32 && param == 9) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 46 && param == 7) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 18 && param == 7) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 51 && param == 6) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 6 && param == 6) {
                    cmd6Value = readShort(colorBytes, pos);
                } else if (command == 16 && param == 8) {
                    cmd16Value = readShort(colorBytes, pos);
                }
                // The cursor advances past every parameter, read or not, so it always lands on the
                // next record's command byte.
                pos += 2;
            }

            // Each command turns its chosen parameter into an entry through a per-command lookup
            // table in Sprite2. Commands 0 and 18 choose between two fixed entries instead.
            if (command == 0) {
                if (cmd0Value == 0) {
                    neededFlags[0] = 1;
                } else {
                    neededFlags[13] = 1;
                }
            } else if (command == 18) {
                if (sharedValue == 0) {
                    neededFlags[7] = 1;
                } else {
                    neededFlags[47] = 1;
                }
            } else if (command == 28) {
                neededFlags[Tickable.cmd28Entries[cmd28Value]] = 1;
            } else if (command == 13) {
                neededFlags[Tickable.cmd13Entries[cmd13Value]] = 1;
            } else if (command == 17) {
                neededFlags[Tickable.cmd17Entries[sharedValue]] = 1;
            } else if (command == 50) {
                neededFlags[Tickable.cmd50Entries[cmd50Value]] = 1;
            } else if (command == 35) {
                neededFlags[Tickable.cmd35Entries[cmd35Value]] = 1;
            } else if (command == 30) {
                neededFlags[Tickable.cmd30Entries[cmd30Value]] = 1;
            } else if (command == 10) {
                neededFlags[Tickable.cmd10Entries[cmd10Value]] = 1;
            } else if (command == 26) {
                neededFlags[Tickable.cmd26Entries[cmd26Value]] = 1;
            } else if (command == 9) {
                neededFlags[Tickable.cmd9Entries[cmd9Value]] = 1;
            } else if (command == 19) {
                neededFlags[Tickable.cmd19Entries[cmd28Value]] = 1;
            } else if (command == 25) {
                // A value of 0 for command 25 needs no entry.
                if (cmd25Value != 0) {
                    neededFlags[Tickable.cmd25Entries[cmd25Value]] = 1;
                }
            } else if (command == 38) {
                neededFlags[Tickable.cmd38Entries[sharedValue]] = 1;
            } else if (command == 22) {
                neededFlags[Tickable.cmd22Entries[cmd22Value]] = 1;
            } else if (command == 15) {
                neededFlags[Tickable.cmd15Entries[sharedValue]] = 1;
            } else if (command == 32) {
                neededFlags[Tickable.cmd32Entries[sharedValue]] = 1;
            } else if (command == 46) {
                neededFlags[Tickable.cmd46Entries[sharedValue]] = 1;
            } else if (command == 44) {
                neededFlags[36] = 1;
                neededFlags[27] = 1;
            } else if (command == 51) {
                neededFlags[Tickable.cmd51Entries[sharedValue]] = 1;
            } else if (command == 6) {
                neededFlags[Tickable.cmd6Entries[cmd6Value]] = 1;
            } else if (command == 16) {
                neededFlags[Tickable.cmd16Entries[cmd16Value]] = 1;
            }

            // Some commands also pull in one fixed entry through entryByCommand, where -1 means
            // none. Commands past the table's end are skipped.
            if (command < Tickable.entryByCommand.length && Tickable.entryByCommand[command] != -1) {
                neededFlags[Tickable.entryByCommand[command]] = 1;
            }
        }

        int entry = 0;

        // Loaded layers that no command referenced are queued for full release.
        for (; entry < 71; entry++) {
            if (neededFlags[entry] == 0 && fonts[entry] != null) {
                setEntry(entry, 65535, 1, 0);
            }
        }
        // Entries marked from here on are added regardless of the level commands.
        neededFlags[61] = 1;
        neededFlags[3] = 1;
        neededFlags[5] = 1;
        neededFlags[1] = 1;
        neededFlags[4] = 1;
        neededFlags[10] = 1;
        neededFlags[12] = 1;
        neededFlags[43] = 1;
        neededFlags[29] = 1;
        neededFlags[30] = 1;
        neededFlags[26] = 1;
        // bonus values 5, 6 and 7 add entry 62, and then one of the branches below adds more. Any
        // other bonus value adds the world-stage set only when isWorldStage() is true.
        if (bonus >= 5) {
            neededFlags[62] = 1;
        }
        if (bonus == 4 || bonus == 6) {
            neededFlags[36] = 1;
        } else if (bonus == 5) {
            neededFlags[53] = 1;
        } else if (bonus == 7) {
            neededFlags[36] = 1;
            neededFlags[31] = 1;
            neededFlags[51] = 1;
        } else if (isWorldStage()) {
            neededFlags[19] = 1;
            neededFlags[20] = 1;
            neededFlags[21] = 1;
            neededFlags[22] = 1;
            neededFlags[18] = 1;
            neededFlags[36] = 1;
            neededFlags[27] = 1;
        }

        // Carries out the queued releases, plus any other pending requests, right away.
        flushEntries();

        int loaded = 0;

        // Clears entries that already have a layer, so the set keeps only the entries still to
        // load.
        for (; loaded < 71; loaded++) {
            if (neededFlags[loaded] == 1 && fonts[loaded] != null) {
                neededFlags[loaded] = 0;
            }
        }
    }

    /**
     * Enregistre une action de chargement pour chaque entrée marquée dans neededFlags[].
     * Le masque de frames et les options sont choisis par entrée : la plupart des
     * entrées chargent la première frame ; quelques-unes chargent les 5 premières.
     */
    private static void applyNeededFlags() {
        for (int entry = 0; entry < 71; entry++) {
            if (neededFlags[entry] != 0) {
                // Options 128 set bit 0x80. 152 is 128|16|8, which builds the frames and marks the
                // layer cached. 32 sets retain-data. Mask 1 loads frame 0, mask 2 loads only frame
                // 1, and 0x1F loads frames 0–4.
                switch (entry) {
                    case 0:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 32:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 12:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 31:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 16:
                    case 17:
                        setEntry(entry, 2, 0, 128);
                        break;
                    case 3:
                    case 61:
                        // Entries 3 and 61 take the build-and-cache options only on a world stage.
                        if (isWorldStage()) {
                            setEntry(entry, 1, 0, 152);
                        } else {
                            setEntry(entry, 1, 0, 32);
                        }
                        break;
                    case 19:
                        setEntry(entry, 1, 0, 152);
                        break;
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    case 27:
                    case 36:
                        setEntry(entry, 0x1F, 0, 32);
                        break;
                    default:
                        setEntry(entry, 1, 0, 32);
                        break;
                }

            }
        }
    }

    /**
     * Traite les éléments audio en attente tant que chacun aboutit. Retourne true
     * s'il reste encore un élément en attente.
     */
    private static boolean hasPendingListItems() {
        // As with hasPendingEntries, a load makes updateListItem return false and ends the loop,
        // so at most one sound is loaded per call.
        int item = findNextListItem(0);
        boolean done = item == -1;
        while (!done) {
            boolean stop = !updateListItem(item);
            item = findNextListItem(item + 1);
            done = stop || item == -1;
        }
        return item >= 0;
    }

    /**
     * Applique l'état en attente d'un élément audio : chargement depuis le paquet
     * "/15" (bits 1 et 4) ou libération du flux (bits 2 et 8).
     * Retourne true si rien n'était à faire ou si une libération a eu lieu.
     */
    private static boolean updateListItem(int item) {
        boolean dirty = false;
        // Nothing pending counts as done.
        if (listFlags[item] == 0) {
            return true;
        }
        if ((listFlags[item] & 5) != 0) {
            // An already loaded sound counts as done, which lets the caller move on.
            if (isStreamLoaded(item)) {
                return true;
            }
            try {
                // The pack is opened and released around the single load. A failure is swallowed
                // and leaves bit 1 set, so the load is tried again on the next pass.
                openResource("/15");
                loadSoundSlot(item);
                releaseResources();
                // Only bit 1 is cleared, so bit 4 stays set after the load.
                listFlags[item] &= -2;
            } catch (Exception exception) {
            }
        } else if ((listFlags[item] & 10) != 0) {
            // Releasing a sound that is not loaded counts as done.
            if (!isStreamLoaded(item)) {
                return true;
            }
            try {
                soundStreams[item] = null;
            } catch (Exception exception) {
            }
            dirty = true;
        }
        return dirty;
    }

    /**
     * Retourne l'index du prochain élément audio en attente à partir de l'index de départ,
     * ou -1 s'il n'y en a aucun.
     */
    private static int findNextListItem(int start) {
        int item = start;

        // Scans the 40 sound slots.
        for (; item < 40; item++) {
            if (listFlags[item] == 0) {
                continue;
            }
            return item;
        }

        return -1;
    }

    /**
     * Compte les éléments audio marqués pour le chargement.
     */
    private static int countSelectedItems() {
        int count = 0;

        int item = 0;

        for (; item < 40; item++) {
            // Counts only bit 1, not the bit 4 load request.
            if ((listFlags[item] & 1) == 0) {
                continue;
            }
            count++;
        }

        return count;
    }

    /**
     * Installe une nouvelle liste en copiant les codes des éléments et en
     * initialisant la sélection et la fenêtre visible.
     *
     * @param listId  liste dont la dernière sélection est reprise, ou négatif pour 0
     * @param items   tableau source
     * @param visible nombre d'éléments visibles
     */
    private static void setItemList(int listId, int[] items, int visible) {
        // enemyState keeps the caller's array, while itemCodes receives a copy that the removal
        // methods can change.
        enemyState = items;
        entryCount2 = items.length;
        for (int k = 0; k < entryCount2; k++) {
            itemCodes[k] = items[k];
        }

        if (visible > entryCount2) {
            visible = entryCount2;
        }
        firstVisible = 0;
        visibleCount = visible;
        // Restores the last selection remembered for this list in enemyY.
        selectedIndex = listId < 0 ? 0 : enemyY[listId];

        if (selectedIndex > entryCount2) {
            selectedIndex = 0;
        }
        // Scrolls so the selection is the last visible row. With 4 visible rows and selection 6,
        // firstVisible becomes 3 and rows 3..6 show.
        if (selectedIndex > visibleCount - 1) {
            firstVisible = selectedIndex - (visibleCount - 1);
        }
    }

    /**
     * Marque l'élément de code donné dans la liste et, si demandé, le retire en
     * décalant les éléments suivants.
     *
     * @param flag true pour retirer l'élément de la liste
     */
    private static void removeListItem(int code, boolean flag) {
        boolean found = false;

        for (int index = 0; index < entryCount2; index++) {
            if (itemCodes[index] == code) {
                // Setting the sign bit marks the entry, and later searches for the plain code then
                // skip it. When removal is requested, the shift below overwrites the marked slot.
                itemCodes[index] |= Integer.MIN_VALUE;
                if (flag) {
                    found = true;
                }
            }
            // From the match on, each slot takes the next one. Removing 7 from [5, 7, 9] gives [5,
            // 9] with entryCount2 = 2.
            if (found) {
                itemCodes[index] = itemCodes[index + 1];
            }
        }
        if (found) {
            entryCount2--;
            if (visibleCount > entryCount2) {
                visibleCount = entryCount2;
            }
            if (selectedIndex >= entryCount2) {
                selectedIndex = 0;
            }
            // Keeps the selection inside the shrunken window.
            if (selectedIndex >= visibleCount - 1) {
                firstVisible = selectedIndex - (visibleCount - 1);
            }
        }
    }

    private static void replaceListItem(int oldCode, int newCode) {
        int index = 0;
        // Replaces only the first unmarked match, and returns silently if there is none.
        for (; index < entryCount2; index++) {
            if (itemCodes[index] == oldCode) {
                itemCodes[index] = newCode;
                break;
            }
        }

    }

    /**
     * Fait défiler la fenêtre visible de la liste d'un cran vers le haut (touches 1, 8)
     * ou vers le bas (touches 2, 14), en bouclant aux extrémités.
     */
    private static boolean moveCursor2() {
        int key;
        // Scrolls the window, not the selection, by one row, with a click sound. Keys 1 and 8
        // scroll up, keys 2 and 14 scroll down. Going past the top wraps to the last full window:
        // with 10 entries and 4 visible, firstVisible becomes 6.
        if ((key = getReleasedKey()) == 1 || key == 8) {
            playTrack(13);
            if (--firstVisible < 0) {
                firstVisible = entryCount2 - visibleCount;
            }
            redrawNeeded = true;
            return true;
        } else if (key == 2 || key == 14) {
            playTrack(13);
            if (++firstVisible > entryCount2 - visibleCount) {
                firstVisible = 0;
            }
            redrawNeeded = true;
            return true;
        }
        return false;
    }

    /**
     * Fait avancer l'animation de transition ; à la fin de la phase de sortie,
     * exécute l'événement en attente. Retourne true quand une phase se termine.
     */
    private static boolean animateTransition(boolean flag) {
        // A pending event while idle starts the fade-out.
        if (queuedCommand != 0 && animDirection == 0) {
            animDirection = -1;
        }
        // Fading in moves by frameDeltaMs per call and stops at 300.
        if (animDirection > 0) {
            animPhase += frameDeltaMs;
            redrawNeeded = true;
            if (animPhase > 300) {
                animPhase = 300;
                animDirection = 0;
                return true;
            }
        } else if (animDirection < 0) {
            // Fading out moves down to 0. With frameDeltaMs = 40, starting from 300 takes 8 calls
            // (300, 260, …, 20, then 0).
            animPhase -= frameDeltaMs;
            redrawNeeded = true;
            if (animPhase <= 0) {
                animPhase = 0;
                animDirection = 0;
                // Events 4 and 1 switch screens, to cameraTarget or to screen 4, and leave the
                // fade idle. Events 2 and 3 set or clear messageBoxOpen and fade back in.
                if (queuedCommand == 4) {
                    setPauseDelay(cameraTarget);
                } else if (queuedCommand == 1) {
                    setPauseDelay(4);
                } else if (queuedCommand == 2) {
                    messageBoxOpen = true;
                    animDirection = 1;
                } else if (queuedCommand == 3) {
                    // For action 43, code 41 is marked but kept in the list, and the selection
                    // moves back to the top.
                    if (actionId == 43) {
                        removeListItem(41, false);
                        selectedIndex = 0;
                    }
                    messageBoxOpen = false;
                    animDirection = 1;
                }
                // The event is consumed, so it runs only once.
                queuedCommand = 0;
                return true;
            }
        }
        return false;
    }

    /*
     * Saves and loads game options, highScores and scores as fixed-layout byte records, and writes
     * per-object state into shared byte buffers. saveCommon packs settings, highScores, total score and
     * per-stage records into a 93-byte common record. loadCommon accepts that record only if its
     * length and leading version byte are right; otherwise it writes defaults through
     * createDefaultRecords. Object state goes into saveData after a 47-byte prefix, and removed
     * objects go into removedObjectRecords as 6-byte entries, so each buffer must be cleared before a new
     * pass. Queued commands, messages and sprite release also work through the shared static fields.
     */
    public static int volume;
    public static byte subState;
    public static int enterTick;
    public static int key;
    public static int keyMod;
    public static int menuSize;
    public static int repeatKeyCode;
    public static int repeatCount;
    private static int[] xBuf;
    private static int[] yBuf;
    private static int[] zBuf;
    private static int[] altBuf;
    private static boolean ghostMode;
    private static int messageLineCount;
    private static int stateOffset;
    private static int removedCount;
    private static Sprite3 focusObject;
	
	/**
	 * One bit per completed 8-bit group of checksum; any set bit makes checkLevelDone return true,
	 * and bit 0 changes the outcome of enterNextLevel.
	 */
    /**
     * Low four bits list pending choices; the choice page clears them one by one and zeroes the
     * whole mask when done.
     */
    private static byte collectedMask;
    private static Display display;

    /**
     * Runs a queued command. Command 4 changes to the state given by
     * {@code arg}, 1 changes to state 4, 2 and 3 switch the toggle on or off.
     * Returns whether the state was changed.
     */
    private static boolean handleCommand(int command, int arg, int[] params) {
        boolean changed = false;
        activeScores = params;
        cameraTarget = arg;
        queuedCommand = command;
        // Commands 2 and 3 always run, even with a negative arg. Other nonzero commands need a
        // non-negative arg, so command 4 with arg -1 does nothing and returns false.
        if (command != 0 && cameraTarget >= 0 || queuedCommand == 2 || queuedCommand == 3) {
            if (command == 4) {
                setPauseDelay(cameraTarget);
                // The consumed target state is reset to -1 so it is not applied a second time.
                cameraTarget = -1;
                changed = true;
            } else if (command == 1) {
                setPauseDelay(4);
                changed = true;
            } else if (queuedCommand == 2) {
                messageBoxOpen = true;
                animDirection = 1;
            } else if (queuedCommand == 3) {
                messageBoxOpen = false;
                animDirection = 1;
            }
        }
        // The pending command is always cleared, whether or not it ran.
        queuedCommand = 0;
        return changed;
    }

    /** Flags every entry with the given id. */
    private static void markEntry(int entryId, int unused) {
        for (int i = 0; i < entryCount2; i++) {
            if (itemCodes[i] == entryId) {
                // Sets bit 28 and keeps the low bits. A marked entry no longer equals entryId, so
                // calling again with the same id changes nothing, while duplicate entries are all
                // marked in one pass.
                itemCodes[i] |= 0x10000000;
            }
        }
    }

    private static void showMessage(int textId, int param, boolean flag) {
        gameMode = 1;
        ghostMode = true;
        actionId = textId;
        messageText = getString2(textId);
        actionFlag = param;
        currentText = messageText;
        Sprite font = fonts[74];
        // The text is wrapped with font 74 to the screen width minus 20 pixels, and the line count
        // is read from the static Sprite.lineCount straight after wrapping.
        fontMetrics = font.wrapText(currentText, BarLayout.barRightX - 20, false);
        messageLineCount = Sprite.lineCount;
        redrawNeeded = true;
    }

    /** Writes fresh common settings and an empty score table. */
    private static void createDefaultRecords() {
        saveCommon();
        audioData = null;
        // 48 bytes hold 24 short slots, each set to -1 (0xFFFF) before the table is written.
        audioData = new byte[48];
        for (int i = 0; i < audioData.length; i += 2) {
            writeShort(audioData, i, (short) -1);
        }
        saveScores();
    }

    /** Packs options and highScores into the 93-byte common record and stores it. */
    private static void saveCommon() {
        byte[] data;
        (data = new byte[93])[0] = 1;
        data[1] = (byte) frameDelay;
        data[13] = (byte) (isVisible ? 1 : 0);
        data[2] = (byte) (soundEffectsEnabled ? 1 : 0);
        data[3] = (byte) Sprite3.mode;
        data[8] = (byte) particleCount;
        data[7] = (byte) highScores[0];
        data[8] = (byte) highScores[1];
        data[9] = (byte) highScores[2];
        // Byte 7 is 0 when there is no highScores, otherwise highScores[0], then capped at 7:
        // highScores[0] = 9 is stored as 7.
        if (!bonusUnlocked) {
            data[7] = 0;
        } else {
            data[7] = (byte) highScores[0];
        }
        if (data[7] > 7) {
            data[7] = 7;
        }
        // The highest stage is capped at 7 the same way, and loadCommon returns this byte.
        data[6] = (byte) bonus;
        if (data[6] > 7) {
            data[6] = 7;
        }
        data[11] = (byte) lastTab;
        data[12] = bonusUnlocked ? (byte) 1 : (byte) 0;
        // The total score is stored big-endian in bytes 15 to 18, so 0x01020304 becomes 1, 2, 3,
        // 4.
        data[15] = (byte) (checksum >> 24);
        data[16] = (byte) (checksum >> 16);
        data[17] = (byte) (checksum >> 8);
        data[18] = (byte) checksum;
        data[19] = animationPhase;
        data[20] = bonusIndex;
        // Fills bytes 21 to 92, which is why the record is exactly 93 bytes.
        packStageRecords(data);
        saveRecord("DH5_COMMON", data);
    }

    /**
     * Reads the common record and returns its stored stage; writes default
     * records and returns 0 when the record is missing or invalid.
     */
    private static int loadCommon() {
        byte[] data;
        // The record must exist, be at least 93 bytes long and start with version 1. Byte 6 is a
        // signed byte, so the stage is returned as 0 to 7.
        if ((data = loadRecord("DH5_COMMON")) != null && data.length >= 93 && data[0] == 1) {
            return data[6];
        }
        // Defaults are written at once, so the next load finds a valid record.
        createDefaultRecords();
        return 0;
    }

    private static void resetProgress() {
        bonusUnlocked = false;
        highScores[0] = 0;
        highScores[1] = 0;
        highScores[2] = 0;
        // The level counter restarts at 1, not 0.
        lastTab = 1;
        for (int i = 0; i < audioData.length; i += 2) {
            writeShort(audioData, i, (short) -1);
        }
        bonus = 0;
        fillArray(counters, 0);
        fillArray(stageBestValues, 0);
        checksum = 0;
        animationPhase = 0;
        bonusIndex = 0;
        for (int i = 0; i < 8; i++) {
            flagBits[i] = 0;
        }
        // The score record is written before the common record, and both hold the cleared values.
        saveScores();
        saveCommon();
    }

    public static void saveLevelRecord() {
        saveRecord("DH5_RECORD", saveData);
    }

    private static void saveScores() {
        saveRecord("DH5_SCORE", audioData);
    }

    /** Stores two big-endian ints per stage from offset 21 and the stage marks from offset 85. */
    private static void packStageRecords(byte[] data) {
        for (int stage = 0; stage < 8; stage++) {
            for (int k = 0; k < 2; k++) {
                // Each int's offset is 21 + (stage*2 + k)*4. For example stage 3, k = 1 gives 21 +
                // 28 = 49, so bytes 49 to 52. The last int (stage 7, k = 1) ends at byte 84.
                data[21 + ((stage << 1) + k << 2)] = (byte) (stageBestValues[(stage << 1) + k] >> 24);
                data[21 + ((stage << 1) + k << 2) + 1] = (byte) (stageBestValues[(stage << 1) + k] >> 16);
                data[21 + ((stage << 1) + k << 2) + 2] = (byte) (stageBestValues[(stage << 1) + k] >> 8);
                data[21 + ((stage << 1) + k << 2) + 3] = (byte) stageBestValues[(stage << 1) + k];
            }
            // The eight stage marks fill bytes 85 to 92.
            data[stage + 85] = flagBits[stage];
        }
    }

    static void clearStateBuffer() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        // Writing restarts at offset 47, so writeObjectState never touches the first 47 bytes.
        stateOffset = 47;
    }

    /** Appends the parts of the object's state selected by its type's mask to the state buffer. */
    public static void writeObjectState(Sprite2 actor) {
        // Actors with flag 8192 or 2097152, the player and actors with a negative type are
        // skipped. The others are written in a fixed field order chosen by their type's mask, and
        // reading must follow the same order.
        if (!actor.hasFlag(8192) && !actor.hasFlag(2097152) && actor != Sprite2.anchor && actor.typeIndex >= 0) {
            short mask;
            // Bit 2 writes x, y and z as shorts (6 bytes). When useHighPrecision is true, z loses
            // its low 8 bits.
            if (((mask = Tickable.saveMasks[actor.typeIndex]) & 2) != 0) {
                writeShort(saveData, stateOffset, (short) actor.x);
                stateOffset += 2;
                writeShort(saveData, stateOffset, (short) actor.y);
                stateOffset += 2;
                if (isWorldStage()) {
                    writeShort(saveData, stateOffset, (short) (actor.z >> 8));
                } else {
                    writeShort(saveData, stateOffset, (short) actor.z);
                }
                stateOffset += 2;
            }
            // Bit 0x10 writes state and stateTimer as full ints (8 bytes).
            if ((mask & 0x10) != 0) {
                writeInt(saveData, stateOffset, actor.state);
                stateOffset += 4;
                writeInt(saveData, stateOffset, actor.extState);
                stateOffset += 4;
            }
            // Bit 4 writes velocity and acceleration with their low 8 bits dropped, as four shorts
            // (8 bytes).
            if ((mask & 4) != 0) {
                writeShort(saveData, stateOffset, (short) (actor.velX >> 8));
                stateOffset += 2;
                writeShort(saveData, stateOffset, (short) (actor.velY >> 8));
                stateOffset += 2;
                writeShort(saveData, stateOffset, (short) (actor.accelX >> 8));
                stateOffset += 2;
                writeShort(saveData, stateOffset, (short) (actor.accelY >> 8));
                stateOffset += 2;
            }
            // Bit 8 writes every param as an int. No count is stored, so the number of ints
            // depends on the params array length at write time.
            if ((mask & 8) != 0 && actor.params != null) {
                for (int i = 0; i < actor.params.length; i++) {
                    writeInt(saveData, stateOffset, actor.params[i]);
                    stateOffset += 4;
                }
            }
            // Bit 0x40 writes animation id and frame as shorts and animation time as an int (8
            // bytes).
            if ((mask & 0x40) != 0) {
                writeShort(saveData, stateOffset, (short) actor.getAnimationId());
                stateOffset += 2;
                Sprite3 animation;
                writeShort(saveData, stateOffset, (short) (animation = actor.animator).frame);
                stateOffset += 2;
                writeInt(saveData, stateOffset, actor.linkedAnim);
                stateOffset += 4;
            }
            if ((mask & 0x20) != 0) {
                // Bit 0x20 shifts moveX right by 16 but stores moveY unshifted. Speeds are cut to
                // 16 bits and then sign-extended to 4 bytes, so 70000 is stored as 4464.
                writeShort(saveData, stateOffset, (short) (actor.task >> 16));
                stateOffset += 2;
                writeShort(saveData, stateOffset, (short) actor.taskTarget);
                stateOffset += 2;
                writeInt(saveData, stateOffset, (short) actor.taskStart);
                stateOffset += 4;
                writeInt(saveData, stateOffset, (short) actor.taskEnd);
                stateOffset += 4;
            }
            if ((mask & 0x80) != 0) {
                // Bit 0x80 adds a single byte, 1 if active and 0 otherwise. With every bit set
                // except 8, an actor takes 43 bytes.
                saveData[stateOffset++] = actor.isActive() ? (byte) 1 : (byte) 0;
            }
        }
    }

    static void clearRemovedBuffer() {
        for (int i = 0; i < removedObjectRecords.length; i++) {
            removedObjectRecords[i] = 0;
        }
        // The next recordObject writes at offset 0 again.
        removedCount = 0;
    }

    /** Appends a 6-byte entry (id and state) to the removed-object buffer. */
    public static void recordObject(Sprite2 actor) {
        byte[] entry;
        writeShort(entry = new byte[6], 0, (short) actor.id);
        // The state is cut to a short and then written as a sign-extended 4-byte int, so -2
        // becomes FF FF FF FE.
        writeInt(entry, 2, (short) actor.state);
        // Entries are packed back to back at removedCount*6, so the third call fills bytes 12 to
        // 17.
        System.arraycopy(entry, 0, removedObjectRecords, removedCount++ * 6, 6);
    }

    /** Drops sprite sets 0, 4 and 6 unless they are listed as kept. */
    private static void releaseSprites() {
        actorDefs = null;
        // Indices 0 to 10 are checked, but only 0, 4 and 6 can be released, because i <= 0 only
        // matches 0. Any index in keptSprites is left loaded.
        for (int i = 0; i < 11; i++) {
            int release = 1;
            for (int k = 0; k < keptSprites.length; k++) {
                if (i == keptSprites[k]) {
                    release = 0;
                }
            }
            if (release != 0 && (i <= 0 || i == 4 || i == 6)) {
                sprites[i] = null;
            }
        }
        // actorDefs and focusObject are always cleared, whatever keptSprites holds.
        focusObject = null;
    }

    /*
     * Loads per-layer lists of typed records from the resource "/5", decodes each record into a short
     * array, and paints them. loadLayer decodes a layer once into altSpriteTable. It then hands out
     * fresh copies in mapLayers through copyFrameData, so loading the layer again restores the decoded
     * values. renderLayer walks a layer's records and renderFrame dispatches on the type code in
     * element 0: solid or alpha rectangles, gradients, a cell, item painting, or positioning and
     * updating actors for the entries in menuEntryRecords. graphics must be assigned before rendering, and the
     * drawText helpers reuse decoded records as layouts for drawMenuItem.
     */

    /**
     * Once a layer is decoded, a later call skips the resource read and only refreshes
     * mapLayers[layer] from the stored records. Two passes are used because the record count, and
     * so the array size, is only known after walking the data.
     */
    private static void loadLayer(int layer, boolean reload) {
        if (mapLayers[layer] != null) {
            copyFrameData(layer);
            return;
        }
        // The resource stays open while the layer's bytes are read and through both passes, and
        // closeResource runs at the very end.
        openResource("/5");
        byte[] data = readEntryBytes(layer);

        // First pass: count the records. Each record is an 8-byte header followed by a type-specific payload.
        int count = 0;
        for (int pos = 0; pos < data.length; ) {
            count++;
            int type = data[pos] & 0xff;
            pos += 8;
            int payload;
            // Payload lengths must match the bytes consumed by the matching decode case below, or
            // later records are read from the wrong offset. For example, a 201 record takes 8 + 9
            // = 17 bytes, so a second record starts at offset 17.
            switch (type) {
                case 201:
                    payload = 9;
                    break;
                case 202:
                    payload = 10;
                    break;
                case 203:
                    payload = 14;
                    break;
                case 204:
                    payload = 15;
                    break;
                case 205:
                    payload = 18;
                    break;
                case 206:
                    payload = 17;
                    break;
                case 207:
                    payload = 13;
                    break;
                case 208:
                    payload = 1;
                    break;
                case 209:
                    payload = 8;
                    break;
                default:
                    payload = 0;
                    break;
            }
            pos += payload;
        }

        // Second pass: decode every record into a short array.
        int pos = 0;
        // Both tables get one row per record; the mapLayers rows are filled by copyFrameData.
        altSpriteTable[layer] = new short[count][];
        mapLayers[layer] = new short[count][];
        for (int k = 0; k < count; k++) {
            int type = data[pos] & 0xff;
            // The size is 5 header elements plus frameSize(type). A 201 record gets 5 + 7 = 12
            // elements: header in 0-4, two shorts in 5-6 and five unsigned bytes in 7-11.
            altSpriteTable[layer][k] = new short[5 + frameSize(type)];
            short[] frame = altSpriteTable[layer][k];
            switch (type) {
                case 201:
                    pos = readHeader(data, pos, frame);
                    frame[5] = readShort(data, pos);
                    pos += 2;
                    frame[6] = readShort(data, pos);
                    pos += 2;
                    for (int n = 7; n <= 11; n++) {
                        // The & 0xff keeps each byte unsigned (0 to 255). Types 207 and 209 and
                        // element 7 of type 205 use a plain cast, so there a byte 0xFF becomes -1.
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    break;
                case 202:
                    pos = readHeader(data, pos, frame);
                    frame[5] = readShort(data, pos);
                    pos += 2;
                    frame[6] = readShort(data, pos);
                    pos += 2;
                    for (int n = 7; n <= 12; n++) {
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    break;
                case 203:
                    pos = readHeader(data, pos, frame);
                    frame[5] = readShort(data, pos);
                    pos += 2;
                    frame[6] = readShort(data, pos);
                    pos += 2;
                    for (int n = 7; n <= 16; n++) {
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    break;
                case 204:
                    pos = readHeader(data, pos, frame);
                    frame[5] = readShort(data, pos);
                    pos += 2;
                    frame[6] = readShort(data, pos);
                    pos += 2;
                    for (int n = 7; n <= 11; n++) {
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    frame[12] = readShort(data, pos);
                    pos += 2;
                    frame[13] = readShort(data, pos);
                    pos += 2;
                    frame[14] = readShort(data, pos);
                    pos += 2;
                    break;
                case 205:
                    pos = readHeader(data, pos, frame);
                    frame[5] = (short) (data[pos++] & 0xff);
                    frame[6] = (short) (data[pos++] & 0xff);
                    frame[7] = (short) data[pos++];
                    for (int n = 8; n <= 12; n++) {
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    frame[13] = readShort(data, pos);
                    pos += 2;
                    frame[14] = readShort(data, pos);
                    pos += 2;
                    frame[15] = readShort(data, pos);
                    pos += 2;
                    frame[16] = readShort(data, pos);
                    pos += 2;
                    // the last two bytes are skipped
                    frame[17] = -1;
                    pos += 2;
                    break;
                case 206:
                    pos = readHeader(data, pos, frame);
                    frame[5] = (short) (data[pos++] & 0xff);
                    frame[6] = readShort(data, pos);
                    pos += 2;
                    frame[7] = readShort(data, pos);
                    pos += 2;
                    for (int n = 8; n <= 19; n++) {
                        frame[n] = (short) (data[pos++] & 0xff);
                    }
                    break;
                case 207:
                    pos = readHeader(data, pos, frame);
                    for (int n = 5; n <= 17; n++) {
                        frame[n] = (short) data[pos++];
                    }
                    break;
                case 208:
                    pos = readHeader(data, pos, frame);
                    frame[5] = (short) (data[pos++] & 0xff);
                    break;
                case 209:
                    pos = readHeader(data, pos, frame);
                    for (int n = 5; n <= 12; n++) {
                        frame[n] = (short) data[pos++];
                    }
                    break;
                default:
                    pos = readHeader(data, pos, frame);
                    break;
            }
        }
        // mapLayers is filled from the fresh decode before the resource is closed.
        copyFrameData(layer);
        releaseResources();
    }

    /**
     * Allocates new arrays for every record of the layer and copies the decoded elements into
     * them. mapLayers therefore never shares arrays with altSpriteTable, and changes to it don't
     * reach the stored records. The length is recomputed from the type in element 0, matching the
     * size used when decoding.
     */
    private static void copyFrameData(int layer) {
        for(int frame = altSpriteTable[layer].length - 1; frame >= 0; --frame) {
            mapLayers[layer][frame] = new short[5 + frameSize(altSpriteTable[layer][frame][0])];

            for(int n = mapLayers[layer][frame].length - 1; n >= 0; --n) {
                mapLayers[layer][frame][n] = altSpriteTable[layer][frame][n];
            }
        }

    }

    /**
     * Reads the 8-byte header common to every record: an unsigned type byte into element 0, three
     * readShort values into elements 1-3 and one unsigned byte into element 4. It returns the
     * offset just past the header, pos + 8.
     */
    private static int readHeader(byte[] data, int pos, short[] frame) {
        frame[0] = (short)(data[pos] & 255);
        ++pos;
        frame[1] = readShort(data, pos);
        pos += 2;
        frame[2] = readShort(data, pos);
        pos += 2;
        frame[3] = readShort(data, pos);
        pos += 2;
        frame[4] = (short)(data[pos] & 255);
        ++pos;
        return pos;
    }

    /**
     * Number of payload elements per type after the 5 header elements. This differs from the byte
     * lengths in loadLayer's first pass because a two-byte value fills one element: type 204 has
     * 15 bytes but 10 elements. Unknown types get 0, leaving only the header.
     */
    private static int frameSize(int type) {
        switch(type) {
            case 201:
                return 7;
            case 202:
                return 8;
            case 203:
                return 12;
            case 204:
                return 10;
            case 205:
                return 13;
            case 206:
                return 15;
            case 207:
                return 13;
            case 208:
                return 1;
            case 209:
                return 8;
            default:
                return 0;
        }
    }

    private static void renderLayer(int layer) {
        // Layers 12 and 2 paint only their first record. Other layers paint every record from
        // index 0 upward, so later records are drawn over earlier ones.
        if(layer == 12 || layer == 2) {
            renderFrame(layer, 0);
            return;
        }

        for(int frame = 0; frame < mapLayers[layer].length; ++frame) {
            renderFrame(layer, frame);
        }

    }

    private static void renderFrame(int layer, int index) {
        // A null record draws nothing.
        if(mapLayers[layer][index] != null) {
            short[] frame = mapLayers[layer][index];
            switch(frame[0]) {
                case 201: {
                    short x = frame[2];
                    short y = frame[3];
                    short width = frame[5];
                    short height = frame[6];
                    // Packs elements 7-9 into 0xRRGGBB; the bytes 0x12, 0x34, 0x56 give 0x123456.
                    // Each mask keeps its part to 8 bits.
                    int color = (frame[7] & 255) << 16 | (frame[8] & 255) << 8 | frame[9] & 255;
                    graphics.setColor(color);
                    fillRect(graphics, x, y, width, height, true);
                    return;
                }
                case 202: {
                    short x = frame[2];
                    short y = frame[3];
                    short width = frame[5];
                    short height = frame[6];
                    // As for 201, but element 7 fills bits 24-31, so elements 7-10 give
                    // 0xAARRGGBB.
                    int color = (frame[7] & 255) << 24 | (frame[8] & 255) << 16 | (frame[9] & 255) << 8 | frame[10] & 255;
                    graphics.setColor(color);
                    selectCache(color);
                    drawTiledRect(graphics, x, y, width, height);
                    return;
                }
                case 203: {
                    short x = frame[2];
                    short y = frame[3];
                    short width = frame[5];
                    short height = frame[6];
                    // Elements 9-12 and 13-16 give the start and end colours as 0xAARRGGBB, and
                    // element 8 picks the direction.
                    int startAlpha = frame[9] & 255;
                    int startColor = startAlpha << 24 | (frame[10] & 255) << 16 | (frame[11] & 255) << 8 | frame[12] & 255;
                    int endAlpha = frame[13] & 255;
                    int endColor = endAlpha << 24 | (frame[14] & 255) << 16 | (frame[15] & 255) << 8 | frame[16] & 255;
                    int direction = 16;
                    // Codes 0-3 map to the MIDP Graphics constants TOP (16), BOTTOM (32), LEFT (4)
                    // and RIGHT (8). Any other code keeps the TOP default; for example, element 8
                    // = 2 passes 4.
                    switch(frame[8]) {
                        case 0:
                            direction = 16;
                            break;
                        case 1:
                            direction = 32;
                            break;
                        case 2:
                            direction = 4;
                            break;
                        case 3:
                            direction = 8;
                            break;
                        default:
                            break;
                    }
                    // fully opaque gradients take the plain path
                    if(startAlpha == 255 && endAlpha == 255) {
                        fillGradient(x, y, width, height, startColor, endColor, direction);
                    } else {
                        fillGradient(x, y, width, height, startColor, endColor, direction);
                    }
                    return;
                }
                // Types 204 and 207 are decoded but draw nothing in this method.
                case 204:
                    return;
                case 205:
                    drawCell(frame, 0, 0);
                    return;
                case 206:
                    paintItems();
                    return;
                case 207:
                    return;
                case 208:
                    paintItems();
                    return;
                case 209: {
                    // The statics are read into locals once before the loop.
                    int[] flags = itemCodes;
                    int layerIndex = activeLayer;
                    int selected = selectedIndex;
                    int total = entryCount2;

                    for(int k = 0; k < total; ++k) {
                        // An entry is handled only if it has a menuEntryRecords row and its flag bit
                        // 0x20000000 is clear.
                        if(menuEntryRecords[k] != null && (flags[k] & 0x20000000) != 0x20000000) {
                            short state = -1;
                            // The selected entry takes its state from element 10 of its record in
                            // activeLayer. It switches to the animation in element 8 when that
                            // element is non-negative and focusIndex is negative. Entries with the
                            // sign bit set take element 11, and all others switch to the animation
                            // in element 6. The layer's records are indexed by the same k as
                            // menuEntryRecords, so that layer needs at least entryCount2 records.
                            if(selected == k) {
                                state = mapLayers[layerIndex][k][10];
                                if(mapLayers[layerIndex][k][8] >= 0 && focusIndex < 0) {
                                    actorDefs[k].setAnimation(mapLayers[layerIndex][k][8], -1);
                                }
                            } else if((flags[k] & 0x80000000) == Integer.MIN_VALUE) {
                                state = mapLayers[layerIndex][k][11];
                            } else {
                                actorDefs[k].setAnimation(mapLayers[layerIndex][k][6], -1);
                            }

                            // The state goes into element 8 of a copy, so menuEntryRecords itself is never
                            // changed here.
                            short[] copy = new short[menuEntryRecords[k].length];

                            for(int n = 0; n < menuEntryRecords[k].length; ++n) {
                                copy[n] = menuEntryRecords[k][n];
                            }

                            if(state > -1) {
                                copy[8] = state;
                            }

                            Sprite3 actor = actorDefs[k];
                            // The actor is placed at elements 2 and 3 of the entry before update
                            // is called.
                            actor.x = copy[2];
                            actor.y = copy[3];
                            actorDefs[k].update();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Draws string 58 from getString2 with record 1 of layer 0 as the layout, at offsets 0, 0 and
     * anchor -1.
     */
    private static void drawMessage(int x, int y, int width, int height, int anchor) {
        drawMenuItem(getString2(58), mapLayers[0][1], 0, 0, -1, false);
    }

    /**
     * Each text helper passes record frame of layer as the layout with offsets 0, 0. They differ
     * only in the anchor argument (-1 unless given) and the final flag, which only
     * drawTextAnchored sets to true.
     */
    private static void drawText(String text, int layer, int frame, int x, int y) {
        drawMenuItem(text, mapLayers[layer][frame], 0, 0, -1, false);
    }

    private static void drawTextAnchored(String text, int layer, int frame, int x, int y, boolean centered) {
        drawMenuItem(text, mapLayers[layer][frame], 0, 0, -1, true);
    }

    /**
     * The given anchor replaces -1, and the final flag stays false.
     */
    private static void drawTextAligned(String text, int layer, int frame, int x, int y, int anchor) {
        drawMenuItem(text, mapLayers[layer][frame], 0, 0, anchor, false);
    }

    /*
     * Lays out, animates and draws menu screens built from records of short values, and moves their
     * selection and focus. loadLayer picks one of three layouts by the tag in a record's first slot
     * and fills the parallel arrays menuEntryRecords (records) and actorDefs (animated sprites), which share
     * indexes. updateSelection scrolls and animates those entries, and moveCursor then focuses the
     * selected one. All the draw methods read the shared transitionState and transitionTimer, which
     * advanceTransition steps, so items slide into place while a screen transition runs.
     */

  public static int mode;
  private static SoftKeyController controller;

  /**
   * Draws a text box described by a record: slots 2 and 3 give the offset, 5 and 6 the box size, 7
   * the font, 8 the default palette, 9 and 10 the alignment, and 12 to 14 the transition delay and
   * slide.
   */
  private static void drawMenuItem(String label, short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean)
  {
    short s1 = paramArrayOfShort[12];
    short s2 = paramArrayOfShort[13];
    short s3 = paramArrayOfShort[14];

    // Offset the position while the screen transition runs
    if ((transitionState == 0) || (transitionState == 2) || (transitionTimer == 0))
    {
      // Easing: i is (400 - timer - delay) / 20. For timer 100, delay 0 and slide 100: i = 15, j =
      // 210, k = 15+...+20 = 105, so the shift is 100*105/210 - 5 = 45.
      int m = 400 - transitionTimer;
      int i2 = m - s1;
      int i3 = -(s2 * 5) / 100;
      int i4 = -(s3 * 5) / 100;
      int i = i2 * 50 / 1000;
      int k;
      if (i >= 0)
      {
        int j = 0;
        k = 0;
        int n = 1;
        while (n <= 20)
        {
          j += n;
          if (n >= i)
            k += n;
          n++;
        }
        int i1 = j - k;
        paramInt1 += s2 * i1 / j + i3;
        paramInt2 += s3 * i1 / j + i4;
      }
      else
      {
        int j = 0;
        k = 0;
        int n = 1;
        while (n <= 5)
        {
          j += n;
          if (n >= -i)
            k += n;
          n++;
        }
        paramInt1 += i3 * k / j;
        paramInt2 += i4 * k / j;
      }
    }

    int iSpriteNum = paramArrayOfShort[9];
    int iPosPixX = paramArrayOfShort[2] + paramInt1;
    int iPosPixY = paramArrayOfShort[3] + paramInt2;
    int iTextWidth = paramArrayOfShort[5];
    int iTextHeight = paramArrayOfShort[6];
    int iAlign = paramArrayOfShort[10];
    int iFontNum = paramArrayOfShort[7];
    // A negative palette argument means the record's own palette in slot 8.
    if (paramInt3 < 0)
      paramInt3 = paramArrayOfShort[8];

    int iAnchor = 0;
    int iPosPixXT = 0;
    int iPosPixYT = 0;
    // Slot 7 is relative; the fonts used here start at index 73.
    iFontNum += 73;

    // Slot 10 picks the vertical anchor (TOP, VCENTER, BOTTOM) and the matching y edge of the box.
    switch (iAlign)
    {
    case 0:
      iAnchor |= 16;
      iPosPixYT = iPosPixY;
      break;
    case 1:
      iAnchor |= 2;
      iPosPixYT = iPosPixY + (iTextHeight >> 1);
      break;
    case 2:
      iAnchor |= 32;
      iPosPixYT = iPosPixY + iTextHeight;
    }

    // Slot 9 picks the horizontal anchor; for example centre with width 80 anchors HCENTER at x +
    // 40.
    switch (iSpriteNum)
    {
    case 0:
      iAnchor |= 4;
      iPosPixXT = iPosPixX;
      break;
    case 1:
      iAnchor |= 1;
      iPosPixXT = iPosPixX + (iTextWidth >> 1);
      break;
    case 2:
      iAnchor |= 8;
      iPosPixXT = iPosPixX + iTextWidth;
    }

    // The font's palette is saved so the colour change below does not carry over into later text
    // drawn with the same font.
    int iOldFont = fonts[iFontNum].getPalette();
    if (label == null)
    {
      graphics.setColor(16711680);
      drawRect(graphics, iPosPixXT, iPosPixYT, iTextWidth, iTextHeight, true);
    }
    else if (paramBoolean)
    {
      // Wrap mode breaks the label to the box width once, and the same line table is used for the
      // shadow and the main pass.
      short[] sBufferSize = fonts[iFontNum].wrapText(label, iTextWidth, false);

      // Font 75 gets a shadow pass in palette 3, offset 2 pixels right and down, drawn before the
      // main text so it sits underneath.
      if (iFontNum == 75)
      {
        fonts[iFontNum].setPalette(3);

        fonts[iFontNum].drawTextLines(graphics, label, sBufferSize, iPosPixXT + 2, iPosPixYT + 2, 0, -1, iAnchor, -1);
      }
      if (paramInt3 >= 0)
      {
        fonts[iFontNum].setPalette(paramInt3);
      }

      fonts[iFontNum].drawTextLines(graphics, label, sBufferSize, iPosPixXT, iPosPixYT, 0, -1, iAnchor, -1);
    }
    else
    {
      if (iFontNum == 75)
      {
        fonts[iFontNum].setPalette(3);

        fonts[iFontNum].drawString(graphics, label, iPosPixXT + 2, iPosPixYT + 2, iAnchor);
      }
      if (paramInt3 >= 0)
      {
        fonts[iFontNum].setPalette(paramInt3);
      }

      fonts[iFontNum].drawString(graphics, label, iPosPixXT, iPosPixYT, iAnchor);
    }

    fonts[iFontNum].setPalette(iOldFont);
  }

  /**
   * Moves the actor at the given index to a row position; in phases 8 and 10 the x argument is
   * used as is, otherwise slot 2 is added.
   */
  private static void placeItem(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = paramInt1;

    // With nothing focused the actor's animation is restarted from slot 6; a focused item keeps
    // the animation moveCursor gave it.
    if (focusIndex < 0)
      actorDefs[paramInt3].setAnimation(paramArrayOfShort[6], -1);
    if ((phase == 8) || (phase == 10))
    {
      actorDefs[paramInt3].x = i;
      actorDefs[paramInt3].y = (paramInt2 + paramArrayOfShort[3]);
    }
    else
    {
      actorDefs[paramInt3].x = (paramArrayOfShort[2] + i);
      actorDefs[paramInt3].y = (paramInt2 + paramArrayOfShort[3]);
    }

    actorDefs[paramInt3].refresh();
  }

  /**
   * Slot 10 is the show flag: drawCell returns without drawing when it is 0.
   */
  private static void setCellFlag(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    mapLayers[paramInt1][paramInt2][10] = (short)(paramBoolean ? 1 : 0);
  }

  /**
   * Draws the record at its stored position with no extra offset.
   */
  private static void layoutCell(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    drawCell(mapLayers[paramInt1][paramInt2], 0, 0);
  }

  /**
   * Draws one record: slot 5 picks the sprite, 6 the still frame, 7 the animation (a negative
   * value draws the frame instead), 14 the transition delay and 15 and 16 the slide.
   */
  private static void drawCell(short[] paramArrayOfShort, int paramInt1, int paramInt2)
  {
    int iSprite = paramArrayOfShort[5];
    int iFrame = paramArrayOfShort[6];
    int iAnim = paramArrayOfShort[7];
    Sprite sprImage = sprites[iSprite];

    int j = paramArrayOfShort[10];

    int k = paramArrayOfShort[14];
    int m = paramArrayOfShort[15];
    int n = paramArrayOfShort[16];

    if (j == 0)
    {
      return;
    }
    if (sprImage == null)
    {
      return;
    }

    // Offset the position while the screen transition runs
    if ((transitionState == 0) || (transitionState == 2) || (transitionTimer == 0))
    {
      // Same easing as drawMenuItem, with the delay in slot 14 and the slide in slots 15 and 16.
      int i1 = 400 - transitionTimer;
      int i2 = i1 - k;
      int i3 = -(m * 5) / 100;
      int i4 = -(n * 5) / 100;
      int i = i2 * 50 / 1000;
      int i5;
      if (i >= 0)
      {
        int i6 = 0;
        i5 = 0;
        int i7 = 1;
        while (i7 <= 20)
        {
          i6 += i7;
          if (i7 >= i)
            i5 += i7;
          i7++;
        }
        int i8 = i6 - i5;
        paramInt1 += m * i8 / i6 + i3;
        paramInt2 += n * i8 / i6 + i4;
      }
      else
      {
        int i6 = 0;
        i5 = 0;
        int i7 = 1;
        while (i7 <= 5)
        {
          i6 += i7;
          if (i7 >= -i)
            i5 += i7;
          i7++;
        }
        paramInt1 += i3 * i5 / i6;
        paramInt2 += i4 * i5 / i6;
      }
    }

    int iOldFrame = sprImage.getPalette();

    // Slot 9 set to 1 applies the palette in slot 8 for this draw only; the old palette is put
    // back at the end.
    if (paramArrayOfShort[9] == 1)
    {
      sprImage.setPalette(paramArrayOfShort[8]);
    }
    if (iAnim < 0)
    {
      sprImage.drawFrame(graphics, iFrame, paramArrayOfShort[2] + paramInt1, paramArrayOfShort[3] + paramInt2, 0, 0, 0);
    }
    else
    {
      // While controller key 13 is held animations 40 and 44 are swapped for 41 and 45; key 12
      // swaps 42 for 43; key 13 is tested first.
      if (controller.isButtonActive(13))
      {
        if (iAnim == 40)
          iAnim = 41;
        else
          if (iAnim == 44)
            iAnim = 45;
      }else if (controller.isButtonActive(12))
      {
        if (iAnim == 42) {
          iAnim = 43;
        }
      }
      Sprite2.drawIcon(sprImage, iAnim, paramArrayOfShort[2] + paramInt1, paramArrayOfShort[3] + paramInt2, 0, -1);
    }
    sprImage.setPalette(iOldFrame);
  }

  /**
   * Draws frame (paramInt2, paramInt3) of fonts[1] using record paramInt5 of layer 14 for the
   * palette, base position and transition slide.
   */
  private static void drawCellAt(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7)
  {
    short[] arrayOfShort = mapLayers[14][paramInt5];
    int k = arrayOfShort[14];
    int m = arrayOfShort[15];
    int n = arrayOfShort[16];
    Sprite fontAlt;
    if ((fontAlt = fonts[1]) == null) {
      return;
    }
    int spriteNum = fontAlt.getAnimationFrame(paramInt2, paramInt3);
    int x = paramInt6;
    int y = paramInt7;
    // During the screen transition the offset replaces the given position
    if ((transitionState == 0) || (transitionState == 2) || (transitionTimer == 0))
    {
      int i1 = 400 - transitionTimer;
      int i2 = i1 - k;
      int i3 = -(m * 5) / 100;
      int i4 = -(n * 5) / 100;
      int i = i2 * 50 / 1000;
      int i5;
      if (i >= 0)
      {
        int i6 = 0;
        i5 = 0;
        int i7 = 1;
        while (i7 <= 20)
        {
          i6 += i7;
          if (i7 >= i)
            i5 += i7;
          i7++;
        }
        int i8 = i6 - i5;
        x = m * i8 / i6 + i3;
        y = n * i8 / i6 + i4;
      }
      else
      {
        int i6 = 0;
        i5 = 0;
        int i7 = 1;
        while (i7 <= 5)
        {
          i6 += i7;
          if (i7 >= -i)
            i5 += i7;
          i7++;
        }
        x = i3 * i5 / i6;
        y = i4 * i5 / i6;
      }
    }

    int iOldFrame = fontAlt.getPalette();

    if (arrayOfShort[9] == 1)
    {
      fontAlt.setPalette(arrayOfShort[8]);
    }
    fontAlt.drawFrame(graphics, spriteNum, arrayOfShort[2] + x, arrayOfShort[3] + y, 0, 0, 0);

    fontAlt.setPalette(iOldFrame);
  }

  /**
   * Only records tagged 205 are changed; slot 7 is the animation id that drawCell plays.
   */
  private static void setCellSelection(int paramInt1, int paramInt2, int paramInt3)
  {
    if (mapLayers[paramInt1][paramInt2][0] != 205)
      return;
    mapLayers[paramInt1][paramInt2][7] = (short)paramInt3;
  }

  /**
   * Slot 2 of a record tagged 204, or -1 for any other tag; in records built by loadLayer slot 2
   * holds the x position.
   */
  private static int getCellLink(int paramInt1, int paramInt2)
  {
    if (mapLayers[paramInt1][paramInt2][0] != 204)
      return -1;
    return mapLayers[paramInt1][paramInt2][2];
  }

  /**
   * Builds the current menu from template record paramInt3 of layer paramInt2; tag 206 builds a
   * grid, 209 copies the layer's records, and any other tag goes to loadMenuLayout.
   */
  private static void loadLayer(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if (altSpriteTable[paramInt2][paramInt3][0] == 206)
    {
      int iVertOffset = 3;
      int iHorzOffset = 0;
      int i = paramInt4;
      int j = paramInt3;
      int k = paramInt2;
      int m = paramInt1;

      dynamicMenu = false;

      activeLayer = k;
      activeMenu = j;
      activeStart = i;
      activeOffset = iHorzOffset;
      activeCount = iVertOffset;

      short[] arrayOfShort = mapLayers[k][j];

      // The three template cells are records 0 to 2 of layer paramInt4.
      activeCells = new short[activeCount][];

      for (int n = 0; n < activeCount; n++)
        activeCells[n] = mapLayers[activeStart][(activeOffset + n)];
      resetLayerArrays(true);

      if ((phase == 8) || (phase == 10))
        visibleCount = 3;
      int i1 = visibleCount;
      int i2 = m;
      firstVisible = 0;
      visibleCount = i1;

      // Example: visibleCount 3 and stored selection 5 give firstVisible 3, so rows 3 to 5 are
      // shown with the selection at the bottom.
      selectedIndex = (i2 < 0) ? 0 : enemyY[i2];

      if (selectedIndex >= entryCount2)
        selectedIndex = -1;
      if (selectedIndex > visibleCount - 1)
        firstVisible = (selectedIndex - (visibleCount - 1));
      focusIndex = -1;
      int x = arrayOfShort[2];
      int y = arrayOfShort[3];
      int w = arrayOfShort[6];
      int h = arrayOfShort[7];
      int sph = arrayOfShort[9];
      int ivp = arrayOfShort[10];
      int itemHeight = sph + ivp;
      int splitHeight = 0;
      int iTop = 0;

      // Block height is visibleCount rows minus one gap: row 20, gap 4, 3 rows gives 72 - 4 = 68.
      for (int i4 = 0; i4 < visibleCount; i4++)
        splitHeight += itemHeight;
      splitHeight -= ivp;
      // Vertical alignment of the visible rows inside the menu box
      switch (arrayOfShort[11])
      {
      case 0:
        iTop = y;
        break;
      case 1:
        iTop = y + h / 2 - splitHeight / 2;
        break;
      case 2:
        iTop = y + h - splitHeight;
      }

      // Each row takes 2 * cellCount slots: entries first, then a 204 label per cell at iIndex +
      // cellCount. With 3 cells, row 2 cell 1 is slot 13 and its label slot 16. entryCount2 must
      // not exceed itemCodes.length, or the indexes run past the arrays.
      for (int iRow = 0; iRow < entryCount2; iRow++)
      {
        int iCellCount = activeCells.length;
        for (int iCell = 0; iCell < iCellCount; iCell++)
        {
          int iIndex = (iRow * iCellCount << 1) + iCell;
          int iItemX = x + arrayOfShort[14];
          int iItemY = iTop + itemHeight * iRow + arrayOfShort[15];
          short[] sTmpBuffer = createEntry(activeLayer, iItemX, iItemY, activeCells[iCell]);
          menuEntryRecords[iIndex] = sTmpBuffer;
          createItem(iIndex, sTmpBuffer);
          Sprite imgFont = actorDefs[iIndex].sprite;
          int iFontNum = actorDefs[iIndex].getFrame();
          // Alignment uses the size of the actor's current frame, so createItem has to run first;
          // centring in width 100 with a 40-pixel frame adds 30.
          int iTextWidth = imgFont.getFrameWidth(iFontNum);
          int iTextHeight = imgFont.getFrameHeight(iFontNum);
          int iAlignH = arrayOfShort[12];
          int iAlignV = arrayOfShort[13];
          switch (iAlignH)
          {
          case 1:
            iItemX += (w - iTextWidth) / 2;
            break;
          case 2:
            iItemX += w - iTextWidth;
            break;
          }
          switch (iAlignV)
          {
          case 1:
            iItemY += (sph - iTextHeight) / 2;
            break;
          case 2:
            iItemY += sph - iTextHeight;
          }

          sTmpBuffer[2] = ((short)iItemX);
          sTmpBuffer[3] = ((short)iItemY);
          iItemX = x + arrayOfShort[18];
          iItemY = iTop + itemHeight * iRow + arrayOfShort[19];

          sTmpBuffer = mapLayers[activeLayer][activeMenu];
          short[] src = activeCells[iCell];
          int iLayerNum = activeLayer;
          int n4;
          // Slots 0 to 14 are written, so frameSize(204) must be at least 10.
          short[] des = new short[(n4 = frameSize(204)) + 5];
          des[0] = 204;
          des[1] = ((short)iLayerNum);
          des[2] = ((short)iItemX);
          des[3] = ((short)iItemY);
          des[4] = ((short)n4);
          des[5] = sTmpBuffer[6];
          des[6] = sTmpBuffer[9];
          des[7] = src[13];
          des[8] = src[14];
          des[9] = sTmpBuffer[16];
          des[10] = sTmpBuffer[17];
          des[11] = 0;
          des[12] = 0;
          des[13] = 0;
          des[14] = 0;
          menuEntryRecords[(iIndex + iCellCount)] = des;
        }
      }
      return;
    }
    if (altSpriteTable[paramInt2][paramInt3][0] == 209)
    {
      int j = paramInt1;
      int k = paramInt2;
      int m = paramInt3;

      // The new menu starts with nothing focused, so scrolling in updateSelection is enabled.
      focusIndex = -1;

      new StringBuffer().append("\tmenu ID: ").append(j).toString();
      new StringBuffer().append("\tlayer ID: ").append(k).toString();
      new StringBuffer().append("\tmenu template index: ").append(m).toString();

      dynamicMenu = true;

      activeLayer = k;
      activeMenu = m;
      activeStart = -1;
      activeOffset = -1;
      activeCount = -1;

      int iEntryCount = mapLayers[k].length;

      // Entry i and its actor share index i; the layer must not hold more than itemCodes.length *
      // 3 records, and copying stops at the first null record.
      actorDefs = new Sprite3[itemCodes.length * 3];
      menuEntryRecords = new short[itemCodes.length * 3][];

      for (int i1 = 0; (i1 < iEntryCount) && (
        (i1 < mapLayers[k].length) && (mapLayers[k][i1] != null)); i1++)
      {
        short x = mapLayers[k][i1][2];
        short y = mapLayers[k][i1][3];
        short[] src = mapLayers[k][i1];
        int iLayerNum = k;
        int n4;
        short[] des = new short[(n4 = frameSize(209)) + 5];
        des[0] = 207;
        des[1] = ((short)iLayerNum);
        des[2] = x;
        des[3] = y;
        des[4] = ((short)n4);
        des[5] = src[5];
        des[6] = src[6];
        des[7] = src[8];
        des[8] = src[9];
        des[9] = src[10];
        des[10] = src[11];
        des[11] = src[12];

        short[] tmpBuffer = des;
        menuEntryRecords[i1] = tmpBuffer;
        createItem(i1, tmpBuffer);
      }

      return;
    }

    loadMenuLayout(paramInt2, paramInt3);
  }

  /**
   * Record 0 is skipped: odd records 1, 3, 5 become entries at even slots 0, 2, 4, and the record
   * after each is kept as is in the next odd slot, where moveCursor reads its slot 7.
   */
  private static void loadMenuLayout(int paramInt1, int paramInt2)
  {
    int j = paramInt1;
    int k = paramInt2;

    focusIndex = -1;
    dynamicMenu = true;
    activeLayer = j;
    activeMenu = k;
    activeStart = -1;
    activeOffset = -1;
    activeCount = -1;

    int iRowCount = mapLayers[j].length - 1;
    // Allocates itemCodes.length actors, so row r needs 2r < itemCodes.length.
    resetLayerArrays(false);

    for (int iRow = 0; iRow < iRowCount; iRow++)
    {
      int iIndex;

      if ((iIndex = (iRow << 1) + 1) >= mapLayers[j].length)
        break;
      if (mapLayers[j][iIndex] == null) {
        break;
      }
      short[] sTmpBuffer = createEntry(j, mapLayers[j][iIndex][2], mapLayers[j][iIndex][3], mapLayers[j][iIndex]);

      menuEntryRecords[(iRow * 2)] = sTmpBuffer;
      createItem(iRow * 2, sTmpBuffer);
      menuEntryRecords[((iRow << 1) + 1)] = mapLayers[j][(iIndex + 1)];
    }
  }

  /**
   * Replaces both arrays, dropping the old menu: the grid gets 3n actors and 6n records, other
   * layouts n and 2n, for n item codes.
   */
  private static void resetLayerArrays(boolean paramBoolean)
  {
    int itemCount = 0;
    if (paramBoolean)
    {
      itemCount = itemCodes.length * 3;
      itemCount += itemCodes.length * 3;
    }
    else
    {
      itemCount = itemCodes.length;
      itemCount += itemCodes.length;
    }

    actorDefs = new Sprite3[paramBoolean ? itemCodes.length * 3 : itemCodes.length];

    menuEntryRecords = new short[itemCount][];
  }

  /**
   * Builds a 207 entry: layer, position, size, then slots 5 to 17 copied from the source, so
   * frameSize(207) must be at least 13.
   */
  private static short[] createEntry(int paramInt1, int paramInt2, int paramInt3, short[] paramArrayOfShort)
  {
    int n;
    short[] des = new short[(n = frameSize(207)) + 5];
    des[0] = 207;
    des[1] = ((short)paramInt1);
    des[2] = ((short)paramInt2);
    des[3] = ((short)paramInt3);
    des[4] = ((short)n);
    des[5] = paramArrayOfShort[5];
    des[6] = paramArrayOfShort[6];
    des[7] = paramArrayOfShort[7];
    des[8] = paramArrayOfShort[8];
    des[9] = paramArrayOfShort[9];
    des[10] = paramArrayOfShort[10];
    des[11] = paramArrayOfShort[11];
    des[12] = paramArrayOfShort[12];
    des[13] = paramArrayOfShort[13];
    des[14] = paramArrayOfShort[14];
    des[15] = paramArrayOfShort[15];
    des[16] = paramArrayOfShort[16];
    des[17] = paramArrayOfShort[17];
    return des;
  }

  private static void resetTransition()
  {
    transitionTimer = 0;
    transitionState = 0;
  }

  /**
   * Returns true while rising or falling and once done, false at full. Example: timer 480, step 40
   * clamps to 500 and switches to state 1, yet this call still returns true.
   */
  private static boolean advanceTransition(int paramInt)
  {
    if (transitionState == 0)
    {
      transitionTimer += paramInt;
      if (transitionTimer >= 500)
      {
        transitionTimer = 500;
        transitionState = 1;
      }
      return true;
    }
    if (transitionState == 2)
    {
      transitionTimer -= paramInt;
      if (transitionTimer <= 0)
      {
        transitionTimer = 0;
        transitionState = 3;
      }
      return true;
    }if (transitionState == 3)
    {
      return true;
    }
    return false;
  }

  /**
   * Each call replaces the actor, so it also restarts its animation from the record's slot 6;
   * values below 0 or of 255 and above leave the sprite's default.
   */
  private static void createItem(int paramInt, short[] paramArrayOfShort)
  {
    actorDefs[paramInt] = new Sprite3(sprites[paramArrayOfShort[5]], 0, 0);
    if ((paramArrayOfShort[6] > -1) && (paramArrayOfShort[6] < 255))
    {
      actorDefs[paramInt].setAnimation(paramArrayOfShort[6], -1);
    }
  }

  private static boolean updateSelection()
  {
    if (forcedConfirm > -1)
      forcedConfirm = -1;
    int iOldSel = selectedIndex;
    boolean bRet = false;

    // Scrolling moves firstVisible, not the selection; with 5 rows and 3 shown, stepping forward
    // from 2 wraps to 0 and back from 0 to 2.
    if (focusIndex < 0)
    {
      int k = getPressedKey();
      if ((k == 2) || (k == 14))
      {
        playTrack(13);

        ++firstVisible;
        if (firstVisible > entryCount2 - visibleCount)
          firstVisible = 0;

        redrawNeeded = true;
        bRet = true;
      }
      else if ((k == 1) || (k == 8))
      {
        playTrack(13);

        --firstVisible;
        if (firstVisible < 0)
          firstVisible = (entryCount2 - visibleCount);
        redrawNeeded = true;
        bRet = true;
      }
    }

    int iLastSelIndex = iOldSel;

    // Built layouts keep entries at even slots, but the 209 layout stores them densely, so p is
    // used directly.
    if (dynamicMenu)
    {
      int iEnd = entryCount2;
      int iNewSel = selectedIndex;
      int iOldSel2 = iLastSelIndex;
      for (int p = 0; p < iEnd; p++)
      {
        int iIndex = p << 1;
        if (altSpriteTable[activeLayer][activeMenu][0] == 209)
          iIndex = p;

        if (actorDefs[iIndex] != null)
        {
          // When the selection changed, the old and new selected items are rebuilt so their
          // animations start over.
          if ((iOldSel2 != iNewSel) && ((p == iOldSel2) || (p == iNewSel)))
          {
            createItem(iIndex, menuEntryRecords[iIndex]);
          }

          actorDefs[iIndex].update(frameDeltaMs);
        }
      }
    }
    else
    {
      int[] src = itemCodes;
      int iEnd = entryCount2;
      int i2 = visibleCount;
      int i3 = firstVisible;
      int iNewSel = selectedIndex;
      int iOldSel2 = iLastSelIndex;
      int iCellCount = activeCells.length;
      // Only the shown rows are animated, wrapping past the last row to row 0 with the modulo.
      for (int i = 0;
        i < (iEnd < i2 ? iEnd : i2); i++)
      {
        int cellIndex = (i3 + i) % iEnd;

        // Selected row, marked row (high bit set) or plain row
        int iIndex = iNewSel == cellIndex ? (cellIndex * iCellCount << 1) + 1 : (src[cellIndex] & 0x80000000) == -2147483648 ? (cellIndex * iCellCount << 1) + 2 : cellIndex * iCellCount << 1;

        if (actorDefs[iIndex] != null)
        {
          if ((iOldSel2 != iNewSel) && ((cellIndex == iOldSel2) || (cellIndex == iNewSel)))
          {
            createItem(iIndex, menuEntryRecords[iIndex]);
          }

          // Grid animations play once and stop on their last frame.
          if (actorDefs[iIndex].frameIndex + 1 < actorDefs[iIndex].getFrameCount())
            actorDefs[iIndex].update(frameDeltaMs);
        }
      }
    }

    int iChanged = iLastSelIndex != selectedIndex ? 1 : 0;

    // True only when a scroll key was handled this call.
    return bRet;
  }

  /**
   * Activates the selected row: the animation id comes from slot 7 of its companion record (the
   * record itself in the 209 layout), or from the selected template cell in a grid. A value of -1
   * leaves nothing focused.
   */
  private static void moveCursor()
  {
    int j;
    int k;
    if (dynamicMenu)
    {
      int i = selectedIndex;
      j = i << 1;

      if (altSpriteTable[activeLayer][activeMenu][0] == 209)
      {
        j = i;
        k = mapLayers[activeLayer][i][7];
      }else
        k = mapLayers[activeLayer][(j + 2)][7];
      if (k > -1)
      {
        focusIndex = i;

        actorDefs[j].setAnimation(k, 1);

        // Zeroing slots 15 and 16 of the entry removes its slide offset, so drawCell no longer
        // shifts it during transitions.
        if (altSpriteTable[activeLayer][activeMenu][0] != 209)
        {
          menuEntryRecords[j][15] = 0;
          menuEntryRecords[j][16] = 0;
          menuEntryRecords[(j + 1)][13] = 0;
          menuEntryRecords[(j + 1)][14] = 0;
        }
      }

    }
    else
    {
      k = activeCells[1][7];
      // The grid also needs the selected variant's own slot 7 to be non-negative before it is
      // focused.
      if ((menuEntryRecords[(j = (selectedIndex * activeCells.length << 1) + 1)][7] > -1) && (k > -1))
      {
        focusIndex = selectedIndex;
        actorDefs[j].setAnimation(k, 1);
      }
    }
  }

    /*
     * Draws menu entries from cell and style tables and routes sound requests to clips, keeping all
     * state in static fields shared across the game. Menu painting reads style values from mapLayers
     * and cell arrays from menuEntryRecords, copying cells before patching them so the stored tables stay
     * unchanged. Labels live in a small ring of slots reused in order. Sound calls read a triple per
     * slot from trackSoundTable, whose middle entry is an id, and map slots 5 to 10 onto slot 54. Most
     * sound paths catch every exception. Stage setup wraps a text for display and records where it
     * starts.
     */
    /**
     * Compared with the clip height to choose centred or scrolled text, and added to messageY to
     * find when the scroll has run past its end.
     */
    private static int messageX;
    /**
     * Scroll offset, lowered on even framesInPhase values in rows 0 and 2 and reset to 0 once
     * messageY + messageX goes negative; with messageX 150 it runs from 0 down to -151, where the
     * sum is -1, and then restarts.
     */
    private static int messageY;

    // Item codes: the top bit selects the alternate style, the low 28 bits hold the text id.
    private static void paintItems() {
        // In dynamic mode menuEntryRecords holds two rows per item: the even row ic*2 is the background
        // cell and the odd row ic*2+1 the label cell. Items whose background row is null are
        // skipped entirely.
        if (dynamicMenu) {
            int[] ids = itemCodes;
            int lay = activeLayer;
            int sel = selectedIndex;
            int hi = entryCount2;
            for (int ic = 0; ic < hi; ic++) {
                int ie = ic << 1;
                int ia = (ic << 1) + 1;
                if (menuEntryRecords[ie] != null) {
                    short alt1 = -1;
                    int styleRow = (ic << 1) + 1;
                    short alt2;
                    // The selected item takes style slots 10 and 15 of its style row, and top-bit
                    // items take slots 11 and 16. Other items take only slot 14, and alt1 stays -1
                    // so their background keeps its stored style.
                    if (sel == ic) {
                        alt1 = mapLayers[lay][styleRow][10];
                        alt2 = mapLayers[lay][styleRow][15];
                    } else if ((ids[ic] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                        alt1 = mapLayers[lay][styleRow][11];
                        alt2 = mapLayers[lay][styleRow][16];
                    } else {
                        alt2 = mapLayers[lay][styleRow][14];
                    }
                    // The cell is copied so that overriding index 8 never alters the shared
                    // menuEntryRecords row. Cells must have at least 9 entries when a style is applied.
                    short[] str = new short[menuEntryRecords[ie].length];
                    for (int j = 0; j < menuEntryRecords[ie].length; j++) {
                        str[j] = menuEntryRecords[ie][j];
                    }

                    if (alt1 > -1) {
                        str[8] = alt1;
                    }
                    drawCell(str, 0, 0);
                    // The item at focusIndex draws only its background, without a label.
                    if (focusIndex != ic) {
                        short[] label = new short[menuEntryRecords[ia].length];
                        for (int j2 = 0; j2 < menuEntryRecords[ia].length; j2++) {
                            label[j2] = menuEntryRecords[ia][j2];
                        }

                        if (alt2 > -1) {
                            label[8] = alt2;
                        }
                        drawMenuItem(getString2(ids[ic] & 0xfffffff), label, 0, 0, -1, false);
                    }
                }
            }
            return;
        }

        int[] ids = itemCodes;
        int lay = activeLayer;
        int menu = activeMenu;
        int sel = selectedIndex;
        int count = entryCount2;
        int first = firstVisible;
        int visible = visibleCount;
        short itemHeight = mapLayers[lay][menu][9];
        short height = mapLayers[lay][menu][10];
        int rows = activeCells.length;
        // At most visibleCount rows are drawn. Starting from firstVisible, the index wraps modulo
        // count, so count 5, first 3 and visible 4 show rows 3, 4, 0 and 1. A count of 0 gives a
        // bound of 0, so the loop never reaches the modulo.
        for (int n = 0; n < (count < visible ? count : visible); ++n) {
            int sy = (first + n) % count;
            // offsetY does not depend on n: the whole list shifts up by first times the pitch
            // itemHeight plus height. For example, first 2 with 30 and 10 gives -80.
            int offsetY = -(first * (itemHeight + height));
            int cellIndex;
            int labelIndex;
            short fnt;
            if (sel == sy) {
                // Each item spans rows*2 cells. The selected item uses the odd cell after its
                // base, and the label sits three cells after the background. With rows 3 and sy 2,
                // the selected cells are 13 and 16, and the unselected cells are 12 and 15.
                labelIndex = (cellIndex = (sy * rows << 1) + 1) + 3;
                fnt = mapLayers[activeStart][activeOffset][15];
            } else {
                labelIndex = (cellIndex = sy * rows << 1) + 3;
                fnt = mapLayers[activeStart][activeOffset][14];
            }

            // The top-bit flag sets the font to slot 16 after the selection check, so it applies
            // to the selected entry as well.
            if ((ids[sy] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                labelIndex = cellIndex + 3;
                fnt = mapLayers[activeStart][activeOffset][16];
            }

            String text = getString2(ids[sy] & 0xfffffff);
            String s1 = getString2(7);
            String s2 = getString2(8);
            // Text ids 82 and 6 get a suffix that reflects soundEffectsEnabled and isVisible
            // respectively. The suffix is text 7 when the flag is true and text 8 otherwise.
            if ((ids[sy] & 0xfffffff) == 82) {
                text = new StringBuffer().append(text).append(": ").append(soundEffectsEnabled ? s1 : s2).toString();
            } else if ((ids[sy] & 0xfffffff) == 6) {
                text = new StringBuffer().append(text).append(": ").append(isVisible ? s1 : s2).toString();
            }

            short[] panel = mapLayers[4][0];
            // Phases 8 and 10 shift the cell right by panel[2] plus 110. Phase 13 places it only
            // when isActiveState(0) holds, moving it by 20 minus half of panel[9], so panel[9] of 60
            // gives offsetY-10. Other phases place it at offsetY.
            if (phase != 8 && phase != 10) {
                if (phase == 13) {
                    if (isActiveState(0)) {
                        placeItem(menuEntryRecords[cellIndex], 0, offsetY - (panel[9] >> 1) + 20, cellIndex);
                    }
                } else {
                    placeItem(menuEntryRecords[cellIndex], 0, offsetY, cellIndex);
                }
            } else {
                placeItem(menuEntryRecords[cellIndex], panel[2] + 110, offsetY, cellIndex);
            }

            // In phase 13 the selected row is drawn with font 6 instead of its style font.
            if (phase == 13) {
                if (sel == sy) {
                    drawMenuItem(text, menuEntryRecords[labelIndex], 0, offsetY, 6, false);
                } else {
                    drawMenuItem(text, menuEntryRecords[labelIndex], 0, offsetY, fnt, false);
                }
            } else {
                drawMenuItem(text, menuEntryRecords[labelIndex], 0, offsetY, fnt, false);
            }
        }
    }

    /**
     * An entry already holding this exact String object is updated in place. Otherwise the value
     * goes to the next ring position, which wraps to 0 once all labelSlots are used, so the oldest
     * entry is overwritten.
     */
    private static void storeLabel(String ref, int c) {
        if (indexOfLabel(ref) == -1) {
            if (activeVoices >= labelSlots.length) {
                activeVoices = 0;
            }

            labelSlots[activeVoices] = c;
            labelValues[activeVoices] = ref;
            ++activeVoices;
        } else {
            int i = indexOfLabel(ref);
            labelSlots[i] = c;
            labelValues[i] = ref;
        }

    }

    /**
     * Strings are compared by reference, so an equal string built separately is not found. The
     * scan stops at the first null or empty value and is bounded by colOffsets.length, which must
     * not exceed the length of labelValues.
     */
    private static int indexOfLabel(String label) {
        for (int i = 0; i < colOffsets.length && labelValues[i] != null && labelValues[i].length() > 0; ++i) {
            if (labelValues[i] == label) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The getRow helpers read layer 30. The getCell helpers return slots 2, 3, 5 and 6 of a
     * mapLayers row.
     */
    static int getRowFlag(int i) {
        return getCellValue(30, i);
    }

    static int getCellValue(int i, int val) {
        return mapLayers[i][val][2];
    }

    static int getRowWidth(int i) {
        return getCellWidth(30, i);
    }

    static int getCellWidth(int i, int val) {
        return mapLayers[i][val][3];
    }

    static int getRowHeight(int i) {
        return getCellHeight(30, i);
    }

    static int getCellHeight(int i, int val) {
        return mapLayers[i][val][5];
    }

    static int getRowOffset(int i) {
        return getCellOffset(30, i);
    }

    static int getCellOffset(int i, int val) {
        return mapLayers[i][val][6];
    }

    /**
     * An id of 0 in the slot's middle entry hands off to setTrack. A clip with the same id that is
     * still playing is left alone while the slot's third entry exceeds its recorded hitCounts
     * value.
     */
    public static void playTrack(int slot) {
        int id = trackSoundTable[slot * 3 + 1];

        try {
            if (id == 0) {
                setTrack(slot, false);
                return;
            }

            if (isPlaying() && getSoundId() == id && trackSoundTable[slot * 3 + 2] > hitCounts[id]) {
                return;
            }

            try {
                boolean flag = false;
                if (soundEffectsEnabled) {
                    if (id == 0) {
                        if (slot == 3) {
                            flag = false;
                        } else {
                            flag = true;
                        }
                    }

                    // tracks 5 to 10 share track 54
                    if (slot == 5 || slot == 6 || slot == 7 || slot == 8 || slot == 9 || slot == 10) {
                        slot = 54;
                    }

                    // Slots 5 to 10 are remapped to 54 before this lookup, so they play slot 54's
                    // clip, while hitCounts stays keyed by the original id.
                    queueSoundRequest(trackSoundTable[slot * 3], trackSoundTable[slot * 3 + 2], flag ? 0 : 1);
                    hitCounts[id] = trackSoundTable[slot * 3 + 2];
                }

                return;
            } catch (Exception e3) {
                // If playback throws, the resource is opened, played through playSound and
                // released. A second failure is dropped.
                try {
                    String resPath = "/15";
                    openResource("/15");
                    loadSoundSlot(slot);
                    releaseResources();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        } catch (Exception e2) {
            return;
        }
    }

    /**
     * The parameter shadows the field, so the check names GameManager.isVisible explicitly. Tracks
     * 0, 1 and 2 play without stopping the current sound.
     */
    public static void setTrack(int trackId, boolean isVisible) {

        if (GameManager.isVisible) {
            if (trackId != 0 && trackId != 1 && trackId != 2) {
                releaseFinished();
            }

            int keyIndex = 1;
            if (trackId == 3) {
                keyIndex = 0;
            } else {
                keyIndex = 1;
            }

            if (trackId == 5 || trackId == 6 || trackId == 7 || trackId == 8 || trackId == 9 || trackId == 10) {
                trackId = 54;
            }

            // keyIndex is 0 only for track 3, which makes the mode 1 for track 3 and 0 for every
            // other track.
            applyTrack(trackId, keyIndex != 0 ? 0 : 1);
        }

    }

    private static void applyTrack(int trackId, int mode) {
        try {
            if (GameManager.isVisible) {
                int sound = 1;
                if (trackId == 3) {
                    sound = 0;
                } else {
                    sound = 1;
                }

                if (trackId == 5 || trackId == 6 || trackId == 7 || trackId == 8 || trackId == 9 || trackId == 10) {
                    trackId = 54;
                }

                // Track 3 plays with a sound argument of 0 and all other tracks with 1. The check
                // runs before the remap, so track 54 gets 1.
                queueSoundRequest(trackSoundTable[trackId * 3], trackSoundTable[trackId * 3 + 2], sound);
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void stopAll() {
        try {
            releaseFinished();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * stopSound is tried three times, each in its own try, so a failure in one attempt does not
     * prevent the next.
     */
    public static void stopAllSafely() {
        try {
            releaseFinished();
        } catch (Exception e) {
        }

        try {
            releaseFinished();
        } catch (Exception e) {
        }

        try {
            releaseFinished();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The player is released only while isVisible is set. The result is false on every path.
     */
    private static boolean stopMusic() {
        try {
            if (isVisible) {
                stopPlayer();
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Resets framesInPhase and cursorIndex. For row 2 it wraps text 130 at width 200 and sets
     * messageX to padding plus line spacing plus getTextHeight of the first wrapped entry.
     */
    private void startStage(int i) {
        framesInPhase = 0;
        cursorIndex = 0;
        cursorRow = i;
        if (cursorRow == 2) {
            currentText = getString2(130);
            Sprite var = fonts[74];
            String param = currentText;
            boolean isFirst = false;
            fontMetrics = var.wrapText(param, 200, isFirst);
            messageX = fonts[74].getPadding() + fonts[74].getLineGap() + fonts[74].getLinesHeight(fontMetrics[0]);
            messageY = 0;
        }
    }

    /**
     * Only row 0 builds text. Columns 0 to 3 pick text ids 127, 128, 129 and 137, all at width
     * 200, and any other column leaves col1 at 0.
     */
    private void showStage(int val) {
        cursorCol = val;
        if (cursorRow == 0) {
            int col1 = 0;
            int width = 0;
            if (cursorCol == 0) {
                col1 = 127;
                width = 200;
            } else if (cursorCol == 1) {
                col1 = 128;
                width = 200;
            } else if (cursorCol == 2) {
                col1 = 129;
                width = 200;
            } else if (cursorCol == 3) {
                col1 = 137;
                width = 200;
            }

            fonts[74].setStyle(0);
            currentText = getString2(col1);
            if (cursorCol == 3) {
                // For column 3, text 130 is appended after a newline, so the wrap covers both
                // texts.
                currentText = new StringBuffer().append(currentText).append("\n").append(getString2(130)).toString();
            }

            Sprite var = fonts[74];
            boolean param = false;
            String text = currentText;
            fontMetrics = var.wrapText(text, width, param);
            // Unlike startStage, messageX here is only getTextHeight of the first wrapped entry,
            // without padding or line spacing.
            messageX = fonts[74].getLinesHeight(fontMetrics[0]);
            messageY = 0;
        }
    }

    /*
     * Runs a digit code-guessing puzzle on a Canvas, all through updateState: state 0 builds a new
     * secret code and resets the board, state 1 reads one key and advances whichever screen cursorRow
     * selects, state 2 draws that screen, and states 3, 4 and 5 adjust the countdown or the
     * isCheatEnabled flag. The secret is kept in answers, the digits being edited in keyPressCounts
     * and the last submitted guess in cellsX, and the draw pass colours each position by comparing
     * cellsX with answers. The countdown shown and tested is puzzleTimeLeft minus framesInPhase / 15, and
     * framesInPhase also gates confirm presses and blinking. Screen positions come from row 33 of the
     * shared mapLayers table, whose colour entries the draw pass overwrites.
     */

    private static short[][][] altLayers;

    private static int[] indexTable;

    /**
     * Secret code; each entry is copied from the shuffled pool cellsY, so entries are distinct and
     * at least 1.
     */
    private int[] answers;

    /**
     * Digits the player is editing, one per position, each kept in 1..9 by wrap-around.
     */
    private int[] keyPressCounts;

    /**
     * Last submitted guess; it stays 0 until the first submission, and since no code digit is 0,
     * cursor moves skip no position before then.
     */
    private int[] cellsX;

    public static int digitCursor;

    /**
     * Set by the first accepted submission and cleared only in state 0; until then the coloured
     * feedback cells and submitted digits are not drawn.
     */
    private boolean leftHeld;

    /**
     * Together with isReady, lets one confirm press submit only once: a submission clears isReady,
     * and any key other than -1 and 11 re-arms it.
     */
    private boolean checking;

    private boolean isReady;

    private boolean blink;

    private static int[][] regionTable;

    private static int[][] boundsTable;

    private static boolean leaveRequested;

    /**
     * Each state has its own block, so one call does one phase; state 2 draws through the static
     * graphics, which starts as null and must be assigned before a draw call.
     */
    private void updateState(int state) {
        int steps;
        if (state == 0) {
            try {
                // A failure to save is swallowed so the reset below always runs.
                saveLevelRecord();
            } catch (Exception e) {
            }
            setSoftKeys(-1, -2, false);

            // When previousPhase is 13 the board is left as it was and only the flags after this block
            // are reset.
            if (previousPhase != 13) {
                // Networked play goes through the paged text of row 0 first; otherwise the puzzle
                // row 1 starts at once.
                if (isNetworked) {
                    cursorRow = 0;
                    showStage(0);
                } else {
                    cursorRow = 1;
                }
                // Fills the pool with 1, 2, 3 and so on before shuffling.
                for (steps = 0; steps < cellsY.length; ++steps) {
                    cellsY[steps] = steps + 1;
                }

                for (steps = 0; steps < keyPressCounts.length; ++steps) {
                    keyPressCounts[steps] = 1;
                }

                // 0 marks that nothing has been submitted yet.
                for (steps = 0; steps < cellsX.length; ++steps) {
                    cellsX[steps] = 0;
                }

                // shuffle the digits, then take the code from them
                for (steps = 0; steps < cellsY.length; ++steps) {
                    int tmp = cellsY[steps];
                    int swapIndex;
                    // Each index is swapped with one from randomRange(0, 9), so the pool stays a
                    // permutation of its starting values and the code read below never repeats a
                    // digit.
                    cellsY[steps] = cellsY[swapIndex = randomRange(0, 9)];
                    cellsY[swapIndex] = tmp;
                }
                for (steps = 0; steps < answers.length; ++steps) {
                    // Offset 2 means the first two shuffled values never become part of the code.
                    answers[steps] = cellsY[steps + 2];
                }

                digitCursor = 0;
                leftHeld = false;
                checking = false;
                codePuzzleSolved = false;
                isReady = false;
                blink = true;
            }

            // These resets run even when previousPhase is 13.
            isCheatEnabled = false;
            animDirection = 1;
            animPhase = 0;
            forceRedraw = true;
            actionFlag = 0;

        }

        if (state == 4) {
            isCheatEnabled = false;
        }

        if (state == 5) {
            isCheatEnabled = true;
        }

        if (state == 3) {
            puzzleTimeLeft -= framesInPhase / 15;
        }

        if (state == 1) {
            int key;
            // key holds the single getPressedKey reading compared all through this call; because
            // isCheatEnabled stays set, track 11 and effect 13 play again on every later state 1
            // call until state 4 or state 0 clears it.
            if ((key = getPressedKey() ) == 18 || leaveRequested || isCheatEnabled == true) {
                playTrack(11);
                isCheatEnabled = true;
                setPauseDelay(13);
            }

            // Flips blink when framesInPhase is 8, 16, 24 and so on, which drives all the flashing
            // prompts.
            if (framesInPhase != 0 && framesInPhase % 8 == 0) {
                blink = !blink;
            }

            switch (cursorRow) {
                case 0:
                    if (framesInPhase % 2 == 0) {
                        if (messageY + messageX < 0) {
                            messageY = 0;
                        } else {
                            messageY--;
                        }
                    }

                    switch (cursorCol) {
                        case 0:
                            // Page 0 accepts confirm, key 11 or 5, only once framesInPhase exceeds
                            // 10; pages 1 to 3 accept it at once.
                            if ((key == 11 || key == 5) && framesInPhase > 10) {
                                playTrack(13);
                                showStage(1);
                            }
                            break;
                        case 1:
                            if (key == 11 || key == 5 ) {
                                playTrack(13);
                                showStage(2);
                            }
                            break;
                        case 2:
                            if ((key == 11 || key == 5) ) {
                                playTrack(13);
                                showStage(3);
                            }
                            break;
                        case 3:
                            if (key == 11 || key == 5) {
                                playTrack(13);
                                // The last page starts the puzzle with startStage(1).
                                startStage(1);
                            }
                    }
                    break;
                case 1:
                    // Ends the round when no attempts remain or the remaining value, puzzleTimeLeft -
                    // framesInPhase / 15, is 0 or below.
                    if (attemptsLeft == 0
                            || puzzleTimeLeft - framesInPhase / 15 <= 0) {
                        startStage(3);
                    }

                    // Any key except -1 and 11 re-arms submission; key 5 passes this test itself,
                    // so a 5 press can always submit, while 11 needs a different key first.
                    if (key != -1 && key != 11) {
                        checking = false;
                        isReady = true;
                    }

                    // Key pairs are tested in nesting order: 2/14 lower the digit at cursor, 1/8
                    // raise it, 3/10 move cursor left, 4/12 move it right, 11/5 submit, and 19
                    // ends the level.
                    if (key != 2 && key != 14) {
                        if (key != 1 && key != 8) {
                            if (key != 3 && key != 10) {
                                if (key != 4 && key != 12) {
                                    // Submission also needs framesInPhase of at least 2.
                                    if ((key == 11 || key == 5) && framesInPhase >= 2) {
                                        int[] counts = keyPressCounts;
                                        boolean hasDuplicate = false;

                                        int i;
                                        int j;
                                        // a guess may not repeat a digit
                                        label198:
                                        for (i = 0; i < counts.length - 1; ++i) {
                                            // Compares every pair i < j; running off the end
                                            // continues with the next i, and an equal pair breaks
                                            // only the inner scan, e.g. 3,5,3,7 is caught at i 0,
                                            // j 2.
                                            j = i + 1;

                                            while (true) {
                                                if (j >= counts.length) {
                                                    continue label198;
                                                }

                                                if (counts[i] == counts[j]) {
                                                    hasDuplicate = true;
                                                    break;
                                                }

                                                ++j;
                                            }
                                        }

                                        // A repeated digit costs framesInPhase / 15 from the
                                        // countdown and does not use an attempt.
                                        if (hasDuplicate) {
                                            puzzleTimeLeft -= framesInPhase / 15;
                                            playTrack(12);
                                            startStage(2);
                                        } else if (!checking && isReady) {
                                            // Only the first confirm after a re-arm counts, since
                                            // checking is set and isReady cleared here.
                                            leftHeld = true;
                                            checking = true;
                                            isReady = false;
                                            --attemptsLeft;

                                            // The copy keeps the shown feedback fixed while
                                            // keyPressCounts is edited again.
                                            for (i = 0; i < cellsX.length; ++i) {
                                                cellsX[i] = keyPressCounts[i];
                                            }

                                            boolean solved = true;
                                            // Solved only when every position matches; one
                                            // mismatch stops the scan.
                                            for (i = 0; i < answers.length; ++i) {
                                                if (answers[i] != keyPressCounts[i]) {
                                                    solved = false;
                                                    break;
                                                }
                                            }

                                            if (solved) {
                                                playTrack(31);
                                                startStage(4);
                                            } else {
                                                playTrack(11);
                                            }
                                        }

                                    } else if (key != 18 && key == 19) {
                                        finishLevel();
                                    }
                                } else {
                                    // Moves right, wrapping 3 to 0, and keeps moving past
                                    // positions whose submitted digit already matches the code.
                                    do {
                                        playTrack(13);
                                        ++digitCursor;
                                        if (digitCursor > 3) {
                                            digitCursor = 0;
                                        }
                                    } while (cellsX[digitCursor] == answers[digitCursor]);
                                }
                            } else {
                                // Moves left, wrapping 0 to 3, with the same skipping of matched
                                // positions.
                                do {
                                    playTrack(13);
                                    --digitCursor;
                                    if (digitCursor < 0) {
                                        digitCursor = 3;
                                    }
                                } while (cellsX[digitCursor] == answers[digitCursor]);

                            }
                        } else {
                            playTrack(13);
                            // Raises the digit, wrapping 9 back to 1.
                            ++keyPressCounts[digitCursor];
                            if (keyPressCounts[digitCursor] > 9) {
                                keyPressCounts[digitCursor] = 1;
                            }

                        }
                    } else {
                        playTrack(13);
                        // Lowers the digit, wrapping 1 up to 9.
                        --keyPressCounts[digitCursor];
                        if (keyPressCounts[digitCursor] < 1) {
                            keyPressCounts[digitCursor] = 9;
                        }

                    }
                    break;
                case 2:
                    // Confirm clears helpOn, which the draw pass of this row sets, and calls
                    // startStage(1).
                    if ((key == 11 || key == 5)) {
                        helpOn = false;
                        startStage(1);
                    }

                    if (framesInPhase % 2 == 0) {

                        if (messageY + messageX < 0) {
                            messageY = 0;
                        } else {
                            messageY--;
                        }

                    }
                    break;
                case 3:
                    // Once framesInPhase exceeds 25, confirm signals Sprite2 with 32768, plays
                    // effect 18 and calls finishLevel.
                    if ((key == 11 || key == 5) && framesInPhase > 25) {
                        playTrack(12);
                        Sprite2.instance.signal(32768);
                        setPauseDelay(18);
                        finishLevel();
                    }
                    break;
                case 4:
                    if ((key == 11 || key == 5) && framesInPhase > 25) {
                        // Same wait as row 3, but this row sets codePuzzleSolved instead of ending the
                        // level.
                        codePuzzleSolved = true;
                        Sprite2.instance.signal(32768);
                        setPauseDelay(18);
                    }
                    break;
                default:
            }
        }

        if (state == 2) {
            // These are set only by the row 0 pages and feed the shared text step after their
            // switch.
            int textX = 0;
            int textY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            switch (cursorRow) {
                case 0:
                    fonts[62].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    switch (cursorCol) {
                        case 0:
                            graphics.setColor(11206655);
                            fonts[62].drawAnimFrame(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            // 106 in all, the clip height also used for centring.
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setStyle(2);
                            fonts[74].drawString(graphics, getString2(123), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 1:
                            graphics.setColor(11206655);
                            fonts[62].drawAnimFrame(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setStyle(2);
                            fonts[74].drawString(graphics, getString2(123), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 2:
                            graphics.setColor(11206655);
                            fonts[62].drawAnimFrame(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setStyle(2);
                            fonts[74].drawString(graphics, getString2(124), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 3:
                            graphics.setColor(11206655);
                            // Page 3 uses frame 3, adds a heading from string 135 and starts its
                            // text 4 lower, at 64.
                            fonts[62].drawAnimFrame(graphics, 3, 0, 80, 60, 0, 0, 0 );
                            fonts[74].setStyle(0);
                            fonts[74].drawString(graphics, getString2(135), 72 + 12, 54, 54 * 2 / 3);
                            textX = 72 + 12;
                            textY = 60 + 4;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setStyle(2);
                            fonts[74].drawString(graphics, getString2(125), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    }

                    // short text is centred, longer text scrolls inside a clip
                    if (messageX <= clipHeight) {
                        // Centred at textY + clipHeight / 2, e.g. y 113 for textY 60 and clip
                        // height 106.
                        fonts[74].drawTextLines(graphics, currentText, fontMetrics, textX, textY + clipHeight / 2, 0, fontMetrics[0], 6, -1);
                    } else {
                        // The clip is 200 by 106 at the text origin and is put back to the full
                        // screen afterwards so later drawing is not cut.
                        setClipRect(graphics, textX, textY, clipWidth, clipHeight, true);
                        fonts[74].drawTextLines(graphics, currentText, fontMetrics, textX, textY + messageY,
                                0, fontMetrics[0], 6 * 3 + 2, -1);
                        setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                    }
                    break;
                case 1:
                    fonts[62].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    Sprite2.render(0);
                    // The HUD is skipped while messageBoxOpen is set or actionFlag is 1.
                    if (!messageBoxOpen && actionFlag != 1) {
                        graphics.setColor(11259375);
                        // remaining time as hh:mm:ss
                        StringBuffer buffer = new StringBuffer();
                        // With remaining 3725: 3725 / 3600 = 1 gives 01, 3725 / 60 % 60 = 2 gives
                        // 02 and 3725 % 60 = 5 gives 05, so 01:02:05; each part below 10 gets a
                        // leading 0.
                        if ((puzzleTimeLeft - framesInPhase / 15) / 3600 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((puzzleTimeLeft - framesInPhase / 15) / 3600).append(":");
                        if ((puzzleTimeLeft - framesInPhase / 15) / 60 % 60 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((puzzleTimeLeft - framesInPhase / 15) / 60 % 60).append(":");
                        if ((puzzleTimeLeft - framesInPhase / 15) % 60 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((puzzleTimeLeft - framesInPhase / 15) % 60);
                        // Shade 13 is on only while the two HUD lines are drawn.
                        enableScaling(13, false);
                        // The first test covers every value of 0 or more, so the time is drawn
                        // exactly when the remaining value is not negative.
                        if (puzzleTimeLeft - framesInPhase / 15 >= 0 || puzzleTimeLeft - framesInPhase / 15 <= 10
                                && blink && puzzleTimeLeft - framesInPhase / 15 >= 0) {
                            textColors[13][1] = 100;
                            drawText(buffer.toString(), 33, 18, 0, 0 );
                        }

                        if (attemptsLeft > 0) {
                            textColors[13][1] = 100;
                            drawText(
                                    attemptsLeft + " " + getString2(132) + " " + getString2(131),
                                    33, 19, 0, 0 );
                        }

                        disableScaling(13, false);
                        fonts[74].setStyle(2);
                        // Prompt 122 stays solid while a submission is checked and otherwise
                        // blinks.
                        if (checking) {
                            drawTextAligned(getString2(122), 33, 20, 0, 0, 2 );
                        } else if (blink) {
                            drawTextAligned(getString2(122), 33, 20, 0, 0, 2 );
                        }

                        graphics.setColor(16711680);

                        for (int i = 0; i < keyPressCounts.length; ++i) {
                            if (leftHeld) {
                                // The chosen colour is written into entry 6 of the shared layout
                                // cell and then used as frame, colour and palette.
                                short[] cell = mapLayers[33][i + 10];

                                // right digit in place, digit elsewhere in the code, or not in it
                                if (cellsX[i] == answers[i]) {
                                    cell[6] = colorMatch;
                                } else if (isInAnswer(cellsX[i])) {
                                    cell[6] = colorPartial;
                                } else {
                                    cell[6] = colorDefault;
                                }

                                fonts[62].setPalette(cell[6]);
                                fonts[62].drawFrame(graphics, cell[6], cell[2], cell[3], 0, 0, 0 );
                            }

                            graphics.setColor(0);
                            if (leftHeld) {
                                fonts[75].setStyle(0);
                                drawTextAligned(cellsX[i] + "", 33, i + 14, 0, 0, 0 );
                            }

                            // Cursor frame 1 is drawn at x i * 80; frames 2 and 3 go down before
                            // it when pointerOnUpArrow or pointerOnDownArrow is set and isStateOne(0) or
                            // isActiveState(0) holds.
                            if (digitCursor == i) {
                                if ((isStateOne(0) || isActiveState(0)) && pointerOnUpArrow) {
                                    fonts[62].drawFrame(graphics, 2, i * 80, 0, 0, 0, 0 );
                                }

                                if ((isStateOne(0) || isActiveState(0)) && pointerOnDownArrow) {
                                    fonts[62].drawFrame(graphics, 3, i * 80, 0, 0, 0, 0 );
                                }

                                fonts[62].drawFrame(graphics, 1, i * 80, 0, 0, 0, 0 );
                            }

                            fonts[75].setStyle(2);
                            // The digit being edited is drawn for every position, even before any
                            // submission.
                            drawTextAligned(keyPressCounts[i] + "", 33, i + 21, 0, 0, 2 );
                        }
                    }

                    break;
                case 2:
                    helpOn = true;
                    fonts[62].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    graphics.setColor(11206655);
                    fonts[62].drawAnimFrame(graphics, 3, 0, 80, 60, 0, 0, 0 );
                    fonts[74].setStyle(0);
                    fonts[74].drawString(graphics, getString2(136), Layout.halfScreenWidth, 55, 33);
                    setClipRect(graphics, 72 + 12, 60 + 6, 200, 44 * 2 + 18, true);
                    fonts[74].setStyle(4);
                    int textTop = 60 + 6 + messageY;
                    fonts[74].drawString(graphics, getString2(137), 72 + 12, textTop, 6 * 3 + 2);
                    fonts[74].setStyle(0);
                    fonts[74].drawTextLines(graphics, currentText, fontMetrics, 72 + 12,
                            textTop + (fonts[74].getLineHeight() + fonts[74].getLineGap()), 0, 999, 6 * 3 + 2, -1);
                    setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                    fonts[74].setStyle(2);
                    drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    break;
                case 3:
                    fonts[62].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    // Frame 4 is drawn here when the hit test on cell 9 fails or neither state
                    // check holds; the test after the switch covers the opposite case for the
                    // other rows.
                    if (!hitTest(new int[]{getCellValue(33, 9), getCellWidth(33, 9),
                            getCellHeight(33, 9), getCellOffset(33, 9)}) || !isStateOne(0) && !isActiveState(0)) {
                        fonts[62].drawFrame(graphics, 4, 0, 0, 0, 0, 0);
                    }

                    drawTextAligned(getString2(133), 33, 25, 0, 0, 6 );
                    for (int i = 0; i < keyPressCounts.length; ++i) {
                        short[] cell = mapLayers[33][i + 10];
                        // Frame 5 marks each digit cell on this screen.
                        fonts[62].drawFrame(graphics, 5, cell[2], cell[3], 0, 0, 0 );
                    }

                    if (framesInPhase > 25) {
                        if (blink) {
                            fonts[74].setStyle(2);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                        }
                    }
                    break;
                case 4:
                    fonts[62].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
                    // Entry 19 of row 33 places the string 134 banner.
                    short[] cell = mapLayers[33][19];
                    drawMenuItem(getString2(134), cell, 0, 0, 3, true);
                    short frame;
                    int i;
                    for (i = 0; i < keyPressCounts.length; ++i) {
                        (cell = mapLayers[33][i + 10])[6] = colorMatch;
                        frame = cell[6];
                        fonts[62].setPalette(frame);
                        fonts[62].drawFrame(graphics, frame, cell[2], cell[3], 0, 0, 0 );
                        drawTextAligned(cellsX[i] + "", 33, i + 14, 0, 0, 0 );
                        drawTextAligned(keyPressCounts[i] + "", 33, i + 14, 0, 0, 2 );
                    }

                    if (framesInPhase > 25 && blink) {
                        drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    }
            }

            // Skipped for row 3, which made the opposite test itself.
            if (hitTest(new int[]{getCellValue(33, 9), getCellWidth(33, 9),
                    getCellHeight(33, 9), getCellOffset(33, 9)}) && (isStateOne(0) || isActiveState(0)) && cursorRow != 3) {
                fonts[62].drawFrame(graphics, 4, 0, 0, 0, 0, 0);
                if (cursorRow == 4) {
                    if (framesInPhase > 25) {
                        if (blink) {
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                        }
                    }
                }
            }

            // Drawn last in every row, so it lies over everything else.
            drawItemIcon11();
        }
    }

    /**
     * Linear scan of the code, called only after the exact-match test, so true means the digit
     * belongs at another position; 0, the value cellsX holds before a submission, never matches.
     */
    private boolean isInAnswer(int digit) {
        for (int i = 0; i < this.answers.length; ++i) {
            if (this.answers[i] == digit) {
                return true;
            }
        }

        return false;
    }

    /*
     * Draws one frame of the game view onto the shared static Graphics. In alternate mode it first
     * draws a centred animation, then keeps two rows of paired scenery sprites and two bands of item
     * sprites wrapping around the horizontal scroll position. It then updates all Sprite2 objects,
     * paints any pending full-screen white or black flash, and draws the HUD: gauge frames, a
     * clip-revealed bar, counters for the selected stat, equipment markers, a warning label, a red
     * border and a countdown. All state is static: sprite arrays are built lazily on the first
     * alternate-mode frame and reused, and several counters are consumed one step per call, so
     * renderFrame must be called exactly once per frame.
     */
    private static byte[] byteData;
    private static short storedShort;
    private static int[][] valueTable;
    public static int[] anotherCostTable;
    private static byte phaseAnimSpeed;
    /**
     * Built from fonts[19] on the first alternate-mode frame with animation bonusScore. Later
     * frames only move it and draw it.
     */
    static Sprite3 centerAnim;
    public static int bonusScore;
    /**
     * Holds lootCount sprites placed above baseY. Together with itemsC, these are recycled ahead
     * of the scroll position rather than reallocated.
     */
    public static Sprite2[] itemsB;
    public static Sprite2[] itemsC;
    /**
     * World distance between consecutive itemsB entries. It is fixed when the array is built and
     * reused whenever an item is recycled behind its predecessor.
     */
    private static int itemsBSpacing;
    private static int itemsCSpacing;
    /**
     * Number of frames still to be covered by a full-screen white fill. One frame is used per
     * call.
     */
    private static int cursorPos;
    /**
     * Number of frames still to be covered by a full-screen black fill. It is painted after the
     * white fill, so black shows when both are pending.
     */
    private static int flashBlackTicks;
    private static boolean inputEnabled;
    private static boolean inputWasEnabled;
    /**
     * A one-shot sprite drawn after Sprite2.updateAll and then cleared, so it appears only on
     * frames where something sets it.
     */
    private static Sprite2 currentSprite;
    public static boolean hasKey;
    public static boolean hasMap;
    /**
     * Grows by 10 each frame until it reaches 300 (alternate mode) or 600, at which point hasMap
     * latches. Until then it drives the shrinking width of the left bar.
     */
    public static int mapX;
    public static int badgeTimer;
    public static boolean blinkOn;
    public static boolean gameOver2;
    static int canvasWidth = 320;
    static int canvasHeight = 240;
    private long lastFrameTime;

    /**
     * Order matters: scenery positions are settled before Sprite2.updateAll, and flashes and the
     * HUD are drawn afterwards so they sit on top. The first clip spans canvasWidth by
     * canvasHeight, and later sections narrow or reset it for their own regions.
     */
    private void renderFrame() {
        setClipRect(graphics, 0, 0, canvasWidth, canvasHeight, true);
        // Latches to true the first frame input is enabled. Nothing here ever clears it.
        if (inputEnabled && !inputWasEnabled) {
            inputWasEnabled = true;
        }
        if (isWorldStage()) {
            // The first frame places the animation at the exact screen centre. Later frames also
            // raise it by the player's heightOffset.
            if (centerAnim == null) {
                centerAnim = new Sprite3(fonts[19], Layout.halfScreenWidth, Layout.halfScreenHeight);
                centerAnim.setAnimation(bonusScore, -1);
            } else {
                centerAnim.x = Layout.halfScreenWidth;
                centerAnim.y = Layout.halfScreenHeight - Sprite2.heightOffset;
            }
            centerAnim.draw();
            // In phases 13, 15, 16, 28 and 29 the animation is drawn but not advanced, so it holds
            // its current frame.
            if (phase != 13 && phase != 15 && phase != 28 && phase != 16 && phase != 29) {
                centerAnim.update(frameDeltaMs);
            }
            // Pair k is placed at scrollX + k*3657, so the eighth pair starts at scrollX+25599.
            // Upper sprites take frames from randomRange(2,4) and lower ones from
            // randomRange(0,2).
            if (scenerySprites == null) {
                scenerySprites = new Sprite2[16];
                for (int i = 0; i < scenerySprites.length; i += 2) {
                    scenerySprites[i] = Sprite2.create(-16, Sprite2.baseY - 33, 0, randomRange(2, 4),
                        0, fonts[21]);
                    scenerySprites[i].setFlag(256);
                    scenerySprites[i + 1] = Sprite2.create(-16, Sprite2.baseY + 33, 0,
                        randomRange(0, 2), 0, fonts[21]);
                    scenerySprites[i + 1].setFlag(256);
                    scenerySprites[i].worldX = scenerySprites[i + 1].worldX = Sprite2.scrollX + i / 2 * 3657;
                }
            }
            setClipRect(graphics, 0, 150, Layout.screenWidth, Layout.screenHeight - 150, true);
            // Finds the span of the whole set so it can be moved as a block if the scroll position
            // jumped.
            int minPos = scenerySprites[0].worldX;
            int maxPos = scenerySprites[0].worldX;
            for (int i = 0; i < scenerySprites.length; i++) {
                if (scenerySprites[i].worldX < minPos) {
                    minPos = scenerySprites[i].worldX;
                }
                if (scenerySprites[i].worldX > maxPos) {
                    maxPos = scenerySprites[i].worldX;
                }
            }
            // If every sprite is more than 30720 ahead, the set is shifted so its leftmost member
            // lands on scrollX. If every sprite is behind, it is shifted so its rightmost member
            // lands on scrollX. Relative spacing is kept in both cases; for example, minPos =
            // scrollX+40000 moves everything back by 40000.
            if (minPos > Sprite2.scrollX + 30720) {
                for (int i = 0; i < scenerySprites.length; i++) {
                    scenerySprites[i].worldX -= minPos - Sprite2.scrollX;
                }
            } else if (maxPos < Sprite2.scrollX) {
                for (int i = 0; i < scenerySprites.length; i++) {
                    scenerySprites[i].worldX += Sprite2.scrollX - maxPos;
                }
            }
            // Sprites that scrolled past the view are moved behind the last pair
            for (int i = 0; i < scenerySprites.length; i++) {
                if (scenerySprites[i].worldX < Sprite2.scrollX) {
                    // (i/2+7)%8<<1 is the even index of the previous pair, wrapping so pair 0
                    // follows pair 7 (i=0 gives 14, i=5 gives 2). Odd members read the even
                    // neighbour, so both halves of a pair land at the same worldX.
                    scenerySprites[i].worldX = scenerySprites[(i / 2 + 8 - 1) % 8 << 1].worldX + 3657;
                    scenerySprites[i].setFrame(i % 2 == 0 ? randomRange(2, 4) : randomRange(0, 2));
                }
            }
            boolean bigGroup = coinValue >= 2;
            if (itemsB == null) {
                itemsB = new Sprite2[lootCount];
                // A big group spreads items over 25600/(lootCount+1); otherwise over
                // 38400/(lootCount-1). With lootCount 4 that is 5120 or 12800. When coinValue is
                // below 2, lootCount must not be 1, or the division is by zero.
                itemsBSpacing = (bigGroup ? 640 * 4 * 10 : 640 * 4 * 16 - 640 * 4) / (lootCount + (bigGroup ? 1 : -1));
                for (int i = 0; i < itemsB.length; i++) {
                    // Big groups sit 130 above baseY and others 180 above. The frame comes from
                    // the groupOffsets row for coinValue.
                    itemsB[i] = Sprite2.create(-17,
                        Sprite2.baseY - (bigGroup ? 130 : 180), -40,
                        groupOffsets[coinValue][randomRange(0,
                            groupOffsets[coinValue].length)], 0, fonts[22]);
                    itemsB[i].setFlag(256);
                    // The first item starts 2560 past scrollX, the same margin the recycling test
                    // uses.
                    itemsB[i].worldX = Sprite2.scrollX + i * itemsBSpacing + 640 * 4;
                }
            }
            if (itemsC == null) {
                itemsC = new Sprite2[gemCount];
                // Mirrors itemsB: spacing is chosen by healValue instead of coinValue, and items
                // are placed below baseY.
                itemsCSpacing = (healValue >= 2 ? 640 * 4 * 10 : 640 * 4 * 16 - 640
                    * 4) / (gemCount + ((healValue >= 2) ? 1 : -1));
                for (int i = 0; i < itemsC.length; i++) {
                    itemsC[i] = Sprite2.create(-17,
                        Sprite2.baseY
                            + ((healValue >= 2) ? 130 : 180),
                        -40, groupOffsets[healValue][randomRange(0,
                            groupOffsets[healValue].length)],
                        0, fonts[22]);
                    itemsC[i].setFlag(256);
                    itemsC[i].worldX = Sprite2.scrollX + i * itemsCSpacing + 640 * 4;
                }
            }
            setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            // Both bands are shifted by the extent of itemsB, so they move together. The loop runs
            // over itemsB.length, so itemsC must be at least as long.
            if (itemsB.length > 0) {
                int minB = itemsB[0].worldX;
                int maxB = itemsB[0].worldX;
                for (int i = 0; i < itemsB.length; i++) {
                    if (itemsB[i].worldX < minB) {
                        minB = itemsB[i].worldX;
                    }
                    if (itemsB[i].worldX > maxB) {
                        maxB = itemsB[i].worldX;
                    }
                }
                if (minB > Sprite2.scrollX + 30720) {
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].worldX -= minB - Sprite2.scrollX;
                        itemsC[i].worldX -= minB - Sprite2.scrollX;
                    }
                } else if (maxB < Sprite2.scrollX) {
                    for (int i = 0; i < itemsB.length; i++) {
                        itemsB[i].worldX += Sprite2.scrollX - maxB;
                        itemsC[i].worldX += Sprite2.scrollX - maxB;
                    }
                }
            }
            for (int i = 0; i < itemsB.length; i++) {
                // An item closer than 2560 to scrollX is moved one spacing past its predecessor,
                // (i+lootCount-1)%lootCount; with lootCount 4, item 0 follows item 3. Its frame is
                // then re-rolled.
                if (itemsB[i].worldX < Sprite2.scrollX + 640 * 4) {
                    itemsB[i].worldX = itemsB[(i + lootCount - 1)
                        % lootCount].worldX + itemsBSpacing;
                    itemsB[i].setFrame(groupOffsets[coinValue][randomRange(0,
                        groupOffsets[coinValue].length)]);
                }
                // Only items with a lower index that also lie behind the front item are flagged.
                // The flag is set here and never cleared in this method.
                if (frontIndex > 0 && itemsB[i].worldX < itemsB[frontIndex].worldX
                    && i < frontIndex) {
                    itemsB[i].setFlag(1024);
                }
            }
            for (int i = 0; i < itemsC.length; i++) {
                if (itemsC[i].worldX < Sprite2.scrollX + 640 * 4) {
                    itemsC[i].worldX = itemsC[(i + gemCount - 1)
                        % gemCount].worldX + itemsCSpacing;
                    itemsC[i].setFrame(groupOffsets[healValue][randomRange(0,
                        groupOffsets[healValue].length)]);
                }
                if (frontIndex > 0 && itemsC[i].worldX < itemsC[frontIndex].worldX
                    && i < frontIndex) {
                    itemsC[i].setFlag(1024);
                }
            }
            // Counting down once per frame limits the flagging pass to frontIndex frames.
            if (frontIndex > 0) {
                frontIndex--;
            }
        }
        Sprite2.updateAll();
        // After drawing, currentSprite is reset to null, so it is drawn only on frames where
        // something has set it again; one in state 32 or 4096 is dropped undrawn.
        if ((currentSprite) != null) {
            Sprite2 sprite2 = currentSprite;
            if (sprite2.hasState(32) || sprite2.hasState(4096)) {
                currentSprite = null;
            } else {
                currentSprite.render(14, -1, -1);
            }

            currentSprite = null;
        }

        // Each pending white frame fills the whole screen and uses one count.
        if (cursorPos > 0) {
            setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            graphics.setColor(16777215);
            fillRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            cursorPos--;
        }
        if (flashBlackTicks > 0) {
            setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            graphics.setColor(0);
            fillRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
            flashBlackTicks--;
        }
        // The labelled block lets the alternate-mode case with no matching stat leave early, which
        // skips the markers, warning, border and countdown.
        hud: {
            // When hasKey is true, the whole HUD is skipped for this frame.
            if (!hasKey) {
                // While shading is active, row 13 entries 1 and 2 follow player stats 72 (minus
                // 50) and 73. Otherwise those stats are reset to 200 and 255 for the next time
                // shading starts.
                if (Sprite2.shadeActive && Sprite2.shadeTicks > 0) {
                    disableScaling(13, false);
                    textColors[13][1] = Sprite2.player.stats[72] - 50;
                    textColors[13][2] = Sprite2.player.stats[73];
                } else {
                    Sprite2.player.stats[72] = 200;
                    Sprite2.player.stats[73] = 255;
                }
                // In non-release builds a pending gameOver2 raises exitRequested2 every frame.
                if (!isReleaseBuild() && gameOver2) {
                    exitRequested2 = true;
                }
                int y2;
                setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                // The HUD moves up by a negative selectedSlot but never down. For example,
                // selectedSlot -20 draws it 20 pixels higher, and any positive value leaves it at
                // 0.
                if (selectedSlot <= 0) {
                    y2 = selectedSlot;
                } else {
                    y2 = 0;
                }
                if (!isWorldStage() && bonus != 3) {
                    leftMenu.x = 73;
                    leftMenu.y = y2 + 22;
                }
                fonts[74].setPalette(0);
                // There are three base frame variants: alternate mode, slot 6 empty with stat 14
                // not 1, and everything else. The same test picks the gauge and blink frames
                // below. The term 5*240/240 evaluates to 5.
                if (isWorldStage()) {
                    fonts[61].drawAnimFrame(graphics, 62, 0, 48, y2
                        + 5 * 240 / 240, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1098), 110, y2 + 2, 20);
                } else if (Sprite2.player.equipment[6] == -1
                    && Sprite2.player.stats[14] != 1) {
                    fonts[61].drawAnimFrame(graphics, 0, 0, 48, y2 + 5, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1098), 72, y2 + 2, 20);
                } else {
                    fonts[61].drawAnimFrame(graphics, 74, 0, 48, y2 + 5 * 240
                        / 240, 0, 0, 0);
                    fonts[74].drawString(graphics, getString2(1097), 72, y2 + 2, 20);
                }
                if (!isWorldStage() && !hudHidden
                    && bonus != 3) {
                    fonts[61].drawAnimFrame(graphics, 2, 0, 73, y2 + 22, 0, 0, 0);
                }
                int gaugeLevel;
                // The gauge is shown in steps of 64 and only for values 0 to 511. Each level
                // counts down from the variant's base frame; for example, gauge 200 gives level 3
                // and frame 67 in alternate mode.
                if ((gaugeLevel = Sprite2.player.getEnergy() / 64) >= 0 && gaugeLevel < 8) {
                    if (isWorldStage()) {
                        fonts[61].drawAnimFrame(graphics, 70 - gaugeLevel, 0, 48, y2 + 5
                            * 240 / 240, 0, 0, 0);
                    } else if (Sprite2.player.equipment[6] == -1
                        && Sprite2.player.stats[14] != 1) {
                        fonts[61].drawAnimFrame(graphics, 22 - gaugeLevel, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else {
                        fonts[61].drawAnimFrame(graphics, 82 - gaugeLevel, 0, 48, y2 + 5
                            * 240 / 240, 0, 0, 0);
                    }
                }
                // Visible when animTick%5 is 3 or 4, which is two ticks out of every five.
                if (animTick % 5 > 2) {
                    if (isWorldStage()) {
                        fonts[61].drawAnimFrame(graphics, 72, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else if (Sprite2.player.equipment[6] == -1
                        && Sprite2.player.stats[14] != 1) {
                        fonts[61].drawAnimFrame(graphics, 57, 0, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    } else {
                        fonts[61].drawAnimFrame(graphics, 84, 1, 48, y2 + 5 * 240
                            / 240, 0, 0, 0);
                    }
                }
                // Once mapX hits its limit, hasMap latches true and mapX returns to 0, so this
                // ramp runs only once.
                if (!hasMap) {
                    if (mapX < (isWorldStage() ? 300 : 600)) {
                        mapX += 10;
                    } else {
                        hasMap = true;
                        mapX = 0;
                    }
                }
                if (!isWorldStage() && !hudHidden
                    && bonus != 3
                    ) {
                    // The clip width is the bar module width times a 0–600 fraction in 8.8 fixed
                    // point. Before hasMap the fraction is 600-mapX, so the bar drains over 60
                    // frames; for example, width 100 at mapX 300 gives 50. After that it follows
                    // stats[61], reaching full width at 600.
                    setClipRect(graphics, 73, 0,
                        ((leftMenu.sprite.getModuleWidth(leftMenu.sprite.getFrameModule(leftMenu.frame,
                            0))) * (hasMap ? Sprite2.player.stats[61] << 8
                            : (600 - mapX) << 8) / 600) >> 8,
                        Layout.screenHeight, true);
                    leftMenu.draw();
                    // Restores the full-screen clip so later HUD parts are not cut to the bar
                    // width.
                    setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                }
                Sprite2.player.render(14, -1, -1);
                // Shading is turned back on with entry 2 at 255 once the player has been drawn.
                if (Sprite2.shadeActive && Sprite2.shadeTicks > 0) {
                    textColors[13][2] = 255;
                    enableScaling(13, false);
                }
                fonts[74].setPalette(2);
                // The byte cast evaluates to 1 exactly when hudHidden is false.
                if (((byte) (!hudHidden ? 1 : 0)) == 1) {
                    if (Sprite2.player.stats[2] != 0
                        && !isReleaseBuild()) {
                        fonts[61].drawModule(graphics, 83, 280, y2 + 18, 0, 0, 0);
                    }
                    if (!Sprite2.player.hasFlag(4096)) {
                        // Stat 3 chooses what is shown. Value 2 shows stats 5/6, 8 shows 9/10, 4
                        // shows 7/8, 16 shows 11 alone and 32 shows 12 alone. Any other value
                        // shows six pips, or ends the HUD early in alternate mode.
                        if (Sprite2.player.stats[3] == 2) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[5], 10, 0, 265,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            // With lock bit 3 set, module 62 replaces the second number.
                            if (isLockBitSet(3)) {
                                fonts[74].drawModule(graphics, 62, 287, y2 + 32, 5, 0, 0);
                            } else {
                                fonts[74].drawNumber(graphics, Sprite2.player.stats[6], 10, 0, 287,
                                    y2 + 31, 0, true);
                            }
                            if (controller.isButtonActive(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 20 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 20;
                            }
                        } else if (Sprite2.player.stats[3] == 8) {
                            // Single-digit values start at 265 and wider ones at 260, so the
                            // number stays close to the slash at 280.
                            fonts[74].drawNumber(
                                graphics,
                                Sprite2.player.stats[9],
                                10,
                                0,
                                Sprite2.player.stats[9] < 10 ? 265
                                    : 260,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[10], 10, 0, 287,
                                y2 + 31, 0, true);
                            if (controller.isButtonActive(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18;
                            }
                        } else if (Sprite2.player.stats[3] == 4) {
                            fonts[74].drawNumber(
                                graphics,
                                Sprite2.player.stats[7],
                                10,
                                0,
                                Sprite2.player.stats[7] < 10 ? 265
                                    : 260,
                                y2 + 31, 0, true);
                            fonts[74].drawString(graphics, "/", 280, y2 + 31, 20);
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[8], 10, 0, 287,
                                y2 + 31, 0, true);
                            if (controller.isButtonActive(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 15 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 15;
                            }
                        } else if (Sprite2.player.stats[3] == 16) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[11], 10, 0, 277, y2
                                + 31, 0, true);
                            lastTarget.x = 280;
                            lastTarget.y = y2 + 18;
                        } else if (Sprite2.player.stats[3] == 32) {
                            fonts[74].drawNumber(graphics, Sprite2.player.stats[12], 10, 0, 277, y2
                                + 31, 0, true);
                            lastTarget.x = 280;
                            lastTarget.y = y2 + 18;
                        } else if (isWorldStage()) {
                            break hud;
                        } else {
                            // Pips sit at x = 256+6i, from 262 to 292. Pips up to stats[13] are
                            // filled, using module 54 or 55 by the same equipment test as the base
                            // frame; the rest use empty module 53. The *240/240 factors leave the
                            // values unchanged.
                            for (int i = 1; i <= 6; i++) {
                                if (i <= Sprite2.player.stats[13]) {
                                    if (Sprite2.player.equipment[6] == -1
                                            && Sprite2.player.stats[14] != 1) {
                                        fonts[61].drawModule(graphics,
                                            54,
                                            (256 + i * 6) * 240
                                                / 240,
                                            (y2 + 32) * 240 / 240,
                                            0, 0, 0);
                                    } else {
                                        fonts[61].drawModule(graphics,
                                            55,
                                            (256 + i * 6) * 240
                                                / 240,
                                            (y2 + 32) * 240 / 240,
                                            0, 0, 0);
                                    }
                                } else {
                                    fonts[61].drawModule(graphics, 53,
                                        (256 + i * 6) * 240 / 240,
                                        (y2 + 32) * 240 / 240, 0, 0, 0);
                                }
                            }
                            if (controller.isButtonActive(10)) {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18 - 4;
                            } else {
                                lastTarget.x = 280;
                                lastTarget.y = y2 + 18;
                            }
                        }
                        // When two or more parts are equipped, one 8-pixel marker is drawn per
                        // part, right-aligned. Marker i sits at screenWidth-(count-i+1)*8; with a
                        // count of 3, marker 1 is at width-24 and marker 3 at width-8.
                        if (countEquippedParts() >= 2) {
                            disableScaling(13, false);
                            textColors[13][1] = 50;
                            enableScaling(13, false);
                            // The active position counts parts in the order 2, 4, 8, 16, 32,
                            // including only those whose bit is set in stats[2] and whose paired
                            // counts are not both zero. The count stops at the part matching
                            // stats[3]. The result does not depend on i, so every iteration
                            // computes the same value.
                            int activeSecondary = 1;
                            for (int i = 1; i <= countEquippedParts(); i++) {
                                int equipIdx = 1;
                                if ((Sprite2.player.stats[2] & 2) != 0
                                    && (Sprite2.player.stats[6] > 0 || Sprite2.player.stats[5] > 0)) {
                                    equipIdx++;
                                }
                                if (Sprite2.player.stats[3] == 2) {
                                    activeSecondary = equipIdx;
                                } else {
                                    if ((Sprite2.player.stats[2] & 4) != 0
                                        && (Sprite2.player.stats[8] > 0 || Sprite2.player.stats[7] > 0)) {
                                        equipIdx++;
                                    }
                                    if (Sprite2.player.stats[3] == 4) {
                                        activeSecondary = equipIdx;
                                    } else {
                                        if ((Sprite2.player.stats[2] & 8) != 0
                                            && (Sprite2.player.stats[10] > 0 || Sprite2.player.stats[9] > 0)) {
                                            equipIdx++;
                                        }
                                        if (Sprite2.player.stats[3] == 8) {
                                            activeSecondary = equipIdx;
                                        } else {
                                            if ((Sprite2.player.stats[2] & 16) != 0
                                                && Sprite2.player.stats[11] > 0) {
                                                equipIdx++;
                                            }
                                            if (Sprite2.player.stats[3] == 16) {
                                                activeSecondary = equipIdx;
                                            } else {
                                                if ((Sprite2.player.stats[2] & 32) != 0
                                                    && Sprite2.player.stats[12] > 0) {
                                                    equipIdx++;
                                                }
                                                if (Sprite2.player.stats[3] == 32) {
                                                    activeSecondary = equipIdx;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (i == activeSecondary) {
                                    fonts[61].drawAnimFrame(
                                        graphics,
                                        105,
                                        0,
                                        Layout.screenWidth - (countEquippedParts() - i + 1 << 3),
                                        y2 + 3, 0, 0, 0);
                                } else {
                                    fonts[61].drawAnimFrame(
                                        graphics,
                                        104,
                                        0,
                                        Layout.screenWidth - (countEquippedParts() - i + 1 << 3),
                                        y2 + 3, 0, 0, 0);
                                }
                            }
                        }
                        // The label is placed 45 pixels above the player in screen space, found by
                        // subtracting the camera offset. It appears only in a debug build, with a
                        // visible target and a non-negative badgeTimer.
                        if (isDebugBuild() && Sprite2.target != null
                            && Sprite2.targetVisible && badgeTimer >= 0) {
                            fonts[74].drawString(
                                graphics,
                                "Bad !",
                                Sprite2.player.getX() - Sprite2.cameraX,
                                Sprite2.player.getY() - Sprite2.cameraY - 45,
                                18);
                        }
                        // Row 13 entry 1 is set to 122 before lastTarget is drawn, replacing the
                        // 50 used for the markers.
                        disableScaling(13, false);
                        textColors[13][1] = 122;
                        enableScaling(13, false);
                        if (((byte) (!hudHidden ? 1 : 0)) == 1) {
                            lastTarget.draw();
                        }
                    }
                }
                // A 3-pixel red frame around the edges uses Screen dimensions rather than Layout
                // ones.
                graphics.setColor(16711680);
                if (blinkOn) {
                    fillRect(graphics, 0, 0, 3, Screen.screenHeight, true);
                    fillRect(graphics, Screen.screenWidth - 3, 0, 3,
                        Screen.screenHeight, true);
                    fillRect(graphics, 0, 0, Screen.screenWidth, 3, true);
                    fillRect(graphics, 0, Screen.screenHeight - 3,
                        Screen.screenWidth, 3, true);
                }
                graphics.setColor(0);
                fonts[74].setPalette(2);
                // Remaining seconds equal stats[47] minus (framesInPhase-stats[46])/15, and the
                // timer shows only while this is non-negative. For example, stats[46]=1000,
                // framesInPhase=4000 and stats[47]=3725 leave 3525, which is drawn as 00:58:45.
                if (Sprite2.player.stats[46] != 0
                    && Sprite2.player.stats[47] >= (framesInPhase - Sprite2.player.stats[46])
                    / 15) {
                    final int mainQuestTime = Sprite2.player.stats[46];
                    final int mainQuestTimeLeft = Sprite2.player.stats[47];
                    // Remaining time as hh:mm:ss
                    StringBuffer stringBuffer = new StringBuffer("Time: ");
                    if ((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) / 3600 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) / 3600).append(":");
                    if ((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) / 60 % 60 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) / 60 % 60).append(":");
                    if ((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) % 60 < 10) {
                        stringBuffer.append("0");
                    }
                    stringBuffer.append((mainQuestTimeLeft - (framesInPhase - mainQuestTime) / 15) % 60);

                    fonts[74].drawString(graphics,
                        stringBuffer.toString(), 145, y2 + 30, 20);
                }
            }
        }
        // Outside release builds, Sprite2.tickCounter is reset every frame.
        if (!isReleaseBuild()) {
            Sprite2.tickCounter = 0;
        }
    }

    /*
     * Runs the game's shared frame logic and level-goal bookkeeping from one Canvas whose state is
     * almost all static, so every method reads and writes the same fields. tick advances scripts, a
     * one-shot demo pass, the two action bars and several frame countdowns. Level goals are tracked as
     * bits in checksum: each full 8-bit group sets a bit in collectedMask and animationPhase, and
     * checkLevelDone and enterNextLevel use that mask to decide what follows a level. counters and
     * stageBestValues store paired target and current values that the format and check helpers read.
     * updateIntro and updateStage are screens driven by a step number: 0 sets up, 1 handles input, 2
     * draws and 3 tears down.
     */
	private static boolean stateChangePending;

	private int[] primaryValues;
	private int[] secondaryValues;
	
	public static boolean hudHidden;
	/**
	 * Script id started once after the blocking slots run, then set to -1 so it never starts
	 * twice.
	 */
  /**
   * A script index queued to start when a running script finishes; -1 means none, and startScript
   * sets -2 to cancel a queued script that differs from the one it starts.
   */
	private static int demoTimer;
	private static boolean isDemoOver;
	/**
	 * -1 means idle; from 0 it counts to 16 and then returns to -1.
	 */
	private static int flashTimer;
	public static int blinkTimer;
	
	
	public static void setCursorPos(int pos) {
		cursorPos = pos;
	}

	
	/**
	 * Order matters: sprites are reset and the frame is counted before scripts run, and the action
	 * bars are fed before updateView so this frame's action is shown.
	 */
	private void tick() {
		Sprite2.reset();
		Sprite2.frameCount++;

		// While flag 62 is 1, flag 61 restarts from zero every tick before Sprite2.update can
		// raise it.
		if (Sprite2.player != null && Sprite2.player.stats[62] == 1) {
			Sprite2.player.stats[61] = 0;
		}

		if (hasActiveScripts()) {
			if (isWorldStage()) {
				exitRequested2 = false;
			}

			updateScripts();

		} else if (!isDemoOver && blockingSlot > 0) {
			// Set before runSlots so this branch runs at most once.
			isDemoOver = true;
			runSlots(blockingSlot);
			if (demoTimer >= 0) {
				startScript(demoTimer, false, false, true);
				demoTimer = -1;
			}
		}

		if (!isDemoOver) {
			Sprite2.update();

			// Flag 61 reaching 600 switches to the second action pair; slot 6 being -1 with flag
			// 14 not 1 picks the first action of the pair.
			if (Sprite2.player.stats[61] >= 600) {
				if (Sprite2.player.equipment[6] == -1 && Sprite2.player.stats[14] != 1) {
					leftMenu.setAnimation(32, -1);
				} else {
					leftMenu.setAnimation(88, -1);
				}
			} else {
				if (Sprite2.player.equipment[6] == -1 && Sprite2.player.stats[14] != 1) {
					leftMenu.setAnimation(13, -1);
				} else {
					leftMenu.setAnimation(99, -1);
				}
			}

			if (blinkTimer > 0) {
				// Blinks in 15-tick halves starting lit: ticks 1 to 15 give (15..29)/15 = 1, odd,
				// so on; ticks 16 to 30 give 2, so off.
				if (((blinkTimer + 14) / 15) % 2 == 1) {
					blinkOn = true;
				} else {
					blinkOn = false;
				}
			}

			// Flag 3 holds one of the values 1, 2, 4, 8, 16 or 32; for the first four a second
			// flag chooses between a pair of actions.
			if (Sprite2.player.stats[3] == 1) {
				if (Sprite2.player.stats[13] == 0) {
					lastTarget.setAnimation(27, -1);
				} else {
					lastTarget.setAnimation(26, -1);
				}
			} else if (Sprite2.player.stats[3] == 2) {
				if (Sprite2.player.stats[5] == 0) {
					lastTarget.setAnimation(48, -1);
				} else {
					lastTarget.setAnimation(47, -1);
				}
			} else if (Sprite2.player.stats[3] == 8) {
				if (Sprite2.player.stats[9] == 0) {
					lastTarget.setAnimation(46, -1);
				} else {
					lastTarget.setAnimation(45, -1);
				}
			} else if (Sprite2.player.stats[3] == 4) {
				if (Sprite2.player.stats[7] == 0) {
					lastTarget.setAnimation(34, -1);
				} else {
					lastTarget.setAnimation(33, -1);
				}
			} else if (Sprite2.player.stats[3] == 32) {
				lastTarget.setAnimation(51, -1);
			} else if (Sprite2.player.stats[3] == 16) {
				lastTarget.setAnimation(53, -1);
			}

			leftMenu.update(frameDeltaMs);
			lastTarget.update(frameDeltaMs);

			// From 0 it takes 17 ticks to pass 15 and return to -1, the idle value.
			if (animTick >= 0) {
				if (animTick > 15) {
					animTick = -1;
				} else {
					animTick++;
				}
			}

			if (trackPickTicks > 0) {
				if (trackPickTicks > 15) {
					trackPickTicks = 0;
				} else {
					trackPickTicks++;
				}
			}

			if (flashTimer >= 0) {
				if (flashTimer > 15) {
					flashTimer = -1;
				} else {
					flashTimer++;
				}
			}

			if (badgeTimer >= 0) {
				if (badgeTimer > 30) {
					badgeTimer = -1;
				} else {
					badgeTimer++;
				}
			}

			if (blinkTimer >= 0) {
				// Turning blinkOn off here keeps the blink from staying lit after the timer stops.
				if (blinkTimer > 135) {
					blinkTimer = -1;
					blinkOn = false;
				} else {
					blinkTimer++;
				}
			}

		} else {
			Sprite2.clearLayer(0);
		}

		if (isDemo) {
			// All pending scripts are drained within one tick; the loop also stops if a script
			// clears isDemo.
			while (hasActiveScripts() && isDemo) {
				updateScripts();
			}

			Sprite2 demo = Sprite2.lists[0];
			// Walks the linked list from roots[0] and runs onTick only on nodes whose code is -8.
			while (demo != null) {
				if (demo.id == -8) {
					demo.onTick();
				}
				demo = demo.next;
			}

			isDemo = false;
			Sprite2.update();
		}

	}
	
	/**
	 * Writes bit (bit + bonus) only while the group starting at bit is not full; the step that
	 * fills it records group bit / 8 in both masks. Example: bit 8, bonus 0, bits 9 to 15 already
	 * set gives group 1, so mask bit 1 is set.
	 */
	private static void setFlagBit(int bit) {
		if (!isGroupFull(bit)) {
			checksum |= 1 << (bit + bonus);
			if (isGroupFull(bit)) {
				collectedMask |= 1 << (bit / 8);
				int group = bit / 8;
				animationPhase |= 1 << group;
			}
		}
	}

	// True when the eight bits starting at the given bit are all set.
	private static boolean isGroupFull(int group) {
		// Masking with 0xFF removes the sign bits the arithmetic shift copies in when bit 31 is
		// set.
		if (((checksum >> group) & 0xFF) == 255) {
			return true;
		}
		return false;
	}

	private static boolean isMaskBitSet(int bit) {
		if ((animationPhase & (1 << bit)) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isLockBitSet(int bit) {
		if ((bonusIndex & (1 << bit)) != 0) {
			return true;
		}
		return false;
	}

	// counters holds pairs: [index * 2] is the target, [index * 2 + 1] the current value.
	public static void setValue(int index, int value) {
		// index << 1 is index * 2, so index 2 writes counters[5].
		counters[(index << 1) + 1] = value;
	}

	public static int getValue(int index) {
		return counters[(index << 1) + 1];
	}

	private static int getLimit(int index, int part) {
		// stageBestValues uses the same paired layout; part picks 0 or 1 within the pair.
		return stageBestValues[(index << 1) + part];
	}

	/**
	 * Only current values are cleared; targets stay as loaded.
	 */
	private static void resetCounters() {
		for (int i = 0; i < 3; i++) {
			setValue(i, 0);
		}
		clockLock = 0;
		comboCount = 0;
	}

	/**
	 * levelSlots[bonus] is a flat list of (slot, value) pairs; only slots 0 to 2 copy their value
	 * into the target counters[slot * 2]. Example: {0, 120, 2, 5} sets counters[0] = 120 and
	 * counters[4] = 5.
	 */
	private static void loadLevelCounters() {
		for (int i = 0; i < levelSlots[bonus].length; i += 2) {
			for (int j = 0; j < 3; j++) {
				if (levelSlots[bonus][i] == j) {
					int slot = levelSlots[bonus][i];
					int value = levelSlots[bonus][i + 1];
					counters[slot << 1] = value;
				}
			}
		}
	}
	
	private static boolean isSlotFilled(int index, int group) {
		int offset = findGroup(group);
		// Tests bit offset + index, where offset is the group listing the value.
		if ((checksum & (1 << (offset + index))) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isStepDone(int step) {
		// Step 0 is met when current does not exceed target; step 1 also needs clockLock at 0;
		// step 2 needs the low three bits of flagBits[bonus] set, and always passes when bonus is
		// 1 or 3. Any other step fails.
		switch (step) {
		case 0: {
			if (counters[(step << 1) + 1] <= counters[step << 1]) {
				return true;
			}
			return false;
		}
		case 1: {
			if (counters[(step << 1) + 1] <= counters[step << 1] && clockLock == 0) {
				return true;
			}
			return false;
		}
		case 2: {
			boolean ok = true;
			for (int j = 0; j < 3; j++) {
				if ((flagBits[bonus] & (1 << j)) == 0) {
					ok = false;
					break;
				}
			}
			if (bonus == 1 || bonus == 3) {
				ok = true;
			}
			return ok;
		}
		}
		return false;
	}

	private static boolean isLimitMet(int index, int part) {
		switch (part) {
		case 0: {
			// Compares stageBestValues against the value of pair part in levelSlots[index]; parts 0 and
			// 1 differ only in which pair is read.
			if (stageBestValues[(index << 1) + part] <= levelSlots[index][(part << 1) + 1]) {
				return true;
			}
			return false;
		}
		case 1: {
			if (stageBestValues[(index << 1) + part] <= levelSlots[index][(part << 1) + 1]) {
				return true;
			}
			return false;
		}
		case 2: {
			boolean ok = true;
			for (int j = 0; j < 3; j++) {
				if ((flagBits[bonus] & (1 << j)) == 0) {
					ok = false;
					break;
				}
			}
			if (bonus == 1 || bonus == 3) {
				ok = true;
			}
			return ok;
		}
		}
		return false;
	}

	// Returns the bit offset (0, 8, 16 or 24) of the group that lists the value, or -1.
	private static int findGroup(int value) {
		// Scans fadeTable rows 0 to 3 in order; the first row holding the value wins.
		for (int i = 0; i <= 24; i += 8) {
			for (int j = 0; j < fadeTable[i / 8].length; j++) {
				if (fadeTable[i / 8][j] == value) {
					return i;
				}
			}
		}
		return -1;
	}

	private static String formatValue(int index) {
		int value = getValue(index);
		String text;
		switch (index) {
		// Index 0 is seconds shown as mm:ss: 125 gives "02:05"; minutes are not capped, so 6000
		// gives "100:00".
		case 0: {
			int minutes = value / 60;
			int seconds = value % 60;
			text = "" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
			break;
		}
		default:
			text = value + "";
			break;
		}
		return text;
	}

	private static String formatLimit(int index) {
		// Same format as formatValue, but applied to the target half of the pair.
		int value = counters[index << 1];
		String text;
		switch (index) {
		case 0: {
			int minutes = value / 60;
			int seconds = value % 60;
			text = "" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
			break;
		}
		default:
			text = value + "";
			break;
		}
		return text;
	}

	/**
	 * Bonus 8 is checked with the goals of 7 and restored afterward. collectedMask is never
	 * cleared here, so a group filled by an earlier call still makes this return true.
	 */
	private static boolean checkLevelDone() {
		int restore = 0;
		if (bonus == 8) {
			bonus--;
			restore = 1;
		}

		loadLevelCounters();
		int group;
		int offset;

		// comboCount is in thousandths: 65000 stores 65, shown as "01:05".
		setValue(0, comboCount / 1000);

		if (phase == 33) {
			bonus += restore;
			return false;
		}

		setFlagBit(0);

		for (int i = 0; i < levelSlots[bonus].length / 2; i++) {
			group = levelSlots[bonus][i << 1];
			offset = findGroup(group);
			boolean done;

			// A slot whose id is in no fadeTable group (offset -1) sets no bit even when its step
			// is met.
			if ((done = isStepDone(group)) && offset != -1) {
				setFlagBit(offset);
			}
		}

		if (restore != 0) {
			bonus++;
		}

		if (collectedMask != 0) {
			return true;
		}
		return false;
	}

	public static boolean hasActiveEntity() {
		for (int i = 0; i < Sprite2.items.length; i++) {
			Sprite2 layer;
			// True on the first item that is non-null, active and ready.
			if ((layer = Sprite2.items[i]) != null && layer.isActive() && layer.isReady()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each step is tested with its own if, so a single call does only the work of the step passed.
	 */
	private static void updateIntro(int step) {
		if (step == 0) {
			// Failures while releasing audio are ignored so setup still finishes.
			try {
				stopAll();
			} catch (Exception e1) {
			}
			setTrack(2, false);
			setSoftKeys(-1, -1, false);
			animDirection = 0;
			disableInput();

			currentText = getString2(51);
			currentText = formatString(currentText, midlet.getAppProperty("MIDlet-Version"));

			Sprite font = fonts[74];
			String text = currentText;
			int width = screenWidth2 - 20;

			String s1 = text;
			Sprite font1 = font;

			// Wrapped to 20 pixels less than screenWidth2, 300 at the default 320.
			fontMetrics = font.wrapText(s1, width, false);

			if (isWorldStage()) {
				scenerySprites = null;

			}

			deathTimer = 0;
			animFrame = -1;
			Sprite2.player.stats[2] = 0;
		}

		if (step == 1) {
			deathTimer++;

			// The reveal runs one item per update; after the last of the 414 and 73 items,
			// gameLoop(true) is called.
			if (animFrame >= 0 && ++animFrame >= Sprite2.player.getInventory().countItems(414)
					+ Sprite2.player.getInventory().countItems(73)) {
				gameLoop(true);
			}

			// Keys are ignored until the bars have finished closing.
			if (deathTimer > 16) {
				int action;
				// Key 18 continues straight away on a world stage and otherwise starts the item
				// reveal; key 19 leaves through cameraTarget 6.
				if ((action = getPressedKey()) == 18) {
					if (isWorldStage()) {
						gameLoop(true);
					} else {
						animFrame = 0;
						framesInPhase = 0;
					}
					playTrack(11);
				} else if (action == 19) {
					activeScores = cellFlags;
					cameraTarget = 6;
					playTrack(12);
					setPauseDelay(4);
				}
			}
		}

		if (step == 2) {
			// Black bars close in from the top and bottom before the text is shown.
			if (deathTimer <= 16) {
				// Integer division comes first: if halfScreenHeight is 120, each bar grows 7
				// pixels per frame and reaches 112 at frame 16.
				int height = deathTimer * (halfScreenHeight / 16);
				graphics.setColor(0);
				int width1 = screenWidth;
				int top = height;
				fillRect(graphics, 0, 0, width1, height, true);
				int bottomY = screenHeight - height;
				int width2 = screenWidth;
				fillRect(graphics, 0, bottomY, width2, top, true);
			} else {
				graphics.setColor(0);
				int width1 = screenWidth;
				int height1 = screenHeight;
				fillRect(graphics, 0, 0, width1, height1, true);
				fonts[74].drawString(graphics, currentText, screenWidth2 >> 1, 30, 3);

				// animFrame picks what is shown: below zero item 177 (0 for player one on a world
				// stage), then 414 while the reveal is within its count, then 73 unless stateChangePending.
				// Flag 14 shows playerTwo's inventory instead.
				if (animFrame < 0) {
					if (Sprite2.player.stats[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.equipment[6]);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 177, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.player.getInventory().clearItems(0);
						if (!isWorldStage()) {
							Sprite2.player.getInventory().addItem(Sprite2.player.equipment[6]);
						}
						Sprite2.showItems(Sprite2.player.getInventory(), isWorldStage() ? 0 : 177, halfScreenWidth,
								halfScreenHeight, 0, -1);
					}
				} else if (animFrame < Sprite2.player.getInventory().countItems(414)) {
					if (Sprite2.player.stats[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.equipment[6]);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 414, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.player.getInventory().clearItems(0);
						Sprite2.player.getInventory().addItem(Sprite2.player.equipment[6]);
						Sprite2.showItems(Sprite2.player.getInventory(), 414, halfScreenWidth, halfScreenHeight, 0, -1);
					}
				} else if (!stateChangePending) {
					if (Sprite2.player.stats[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.equipment[6]);
						playTrack(26);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 73, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.player.getInventory().clearItems(0);
						Sprite2.player.getInventory().addItem(Sprite2.player.equipment[6]);
						playTrack(26);
						Sprite2.showItems(Sprite2.player.getInventory(), 73, halfScreenWidth, halfScreenHeight, 0, -1);
					}
				}

				Sprite2.frameCount++;
				renderFrame(11, 0);
				renderFrame(11, 2);
			}
		}

		if (step == 3) {
			stopAllSafely();
			Sprite2.layoutDirty = false;
			inputLocked = false;
			hudHidden = false;
			creditsShown = false;
			achievementShown = false;
			gateOpen = false;
			bossAlive = false;
			fastMode = false;
			bossDefeated = false;
			paused = false;
			Sprite2.busy = false;
			if (bonus != 3 && bonus != 1) {
				// Entries for bonus 1 and 3 are kept; every other level's entry is cleared.
				GameManager.colorTable[bonus] = 0;
			}
		}
	}

	private void updateStage(int step) {
		if (step == 0) {
			// Step 0 also sets isRendering so that the first step 2 paints the background into the
			// new buffer once.
			setItemList(7, pathX, 10);
			setSoftKeys(-1, -1, false);
			loadLayer(7, 27, 0, 26, 0, 3);
			resetTransition();
			createBuffer(screenHeight2, screenWidth2);
			clearBuffer(0);
			isRendering = true;
			animDirection = 1;
			animPhase = 0;
			redrawNeeded = true;
			actionFlag = 0;
		}

		if (step == 3) {
			// The chosen menu row is stored in enemyY[4] before teardown.
			enemyY[4] = selectedIndex;

			Sprite2.layoutDirty = false;
			inputLocked = false;
			hudHidden = false;
			creditsShown = false;
			achievementShown = false;
			gateOpen = false;
			bossAlive = false;
			fastMode = false;
			bossDefeated = false;
			paused = false;
			Sprite2.busy = false;

			if (bonus != 3 && bonus != 1) {
				GameManager.colorTable[bonus] = 0;
			}

			releaseBuffer();
		}

		if (step == 1) {
			// After a confirm, action 69 restarts with gameLoop(true), and action 70 clears every
			// item count first and calls gameLoop(false); both then run two ticks and return.
			if (menuPending) {
				menuPending = false;
				animPhase = 0;
				animDirection = 1;
				if (actionId == 69 && actionFlag == 1) {
					isCheatEnabled = false;
					gameLoop(true);
					pausedFromStory = false;
					tick();
					tick();
					return;
				} else if (actionId == 70 && actionFlag == 1) {
					isCheatEnabled = false;
					for (int i = 0; i < Sprite2.itemCounts.length; i++) {
						Sprite2.itemCounts[i] = 0;
					}
					gameLoop(false);
					pausedFromStory = false;
					tick();
					tick();
					return;
				}
			} else {
				moveCursor2();

				int action;
				// Keys 5 and 11 confirm; only the low 28 bits of the item code are compared with
				// 67 and 68.
				if ((action = getPressedKey()) == 5 || action == 11) {
					playTrack(11);
					if ((itemCodes[selectedIndex] & 0xFFFFFFF) == 67) {
						queuedCommand = 2;
						showMessage(69, 0, true);
					} else if ((itemCodes[selectedIndex] & 0xFFFFFFF) == 68) {
						// Flags are copied before the load starts so defaultFlags holds this
						// level's value.
						defaultFlags = flagBits[bonus];
						queuedCommand = 2;
						showMessage(70, 0, true);
					}
				} else if (action == 19) {
					playTrack(12);
					queuedCommand = 4;
					cameraTarget = 13;
				}
			}

			// Runs on every input step except when a confirmed action returned early above.
			animateTransition(true);
		}

		if (step == 2) {
			redrawNeeded = true;
			// The condition always holds, so the screen is redrawn on every call whatever
			// forceRedraw is.
			if (true != false || forceRedraw) {
				if (isRendering) {
					// The gradient is drawn into the buffer once, and the target is reset to null
					// after it.
					setTargetGraphics(bufferGraphics);
					drawRectToScreen(0, 0, screenWidth, screenHeight, 15448926, 14113306, 32);
					setTargetGraphics((Graphics) null);
					isRendering = false;
				}

				drawBuffer(graphics);

				// Title text and layer are left out while messageBoxOpen is set or actionFlag is 1.
				if (!messageBoxOpen && actionFlag != 1) {
					drawText(getString2(71), 9, 3, 0, 0);
					renderLayer(27);
					renderFrame(11, 0);
				}
				redrawNeeded = false;
			}

		}
	}

	/**
	 * Bit 0 of collectedMask leads to music state 32 on any level; without it, bonus 7 resets the
	 * device and does not advance, while other levels advance bonus and reload their targets.
	 * Combo, clock, offsets and labels are cleared in every case.
	 */
	private static void enterNextLevel() {
		if (bonus == 7) {
			if (collectedMask != 0 && (collectedMask & 1) != 0) {
				setPauseDelay(32);
			} else {
				activeScores = cellFlags;
				Device.reset();
				cameraTarget = 20;
				saveData = null;
				setPauseDelay(4);
			}
		} else if (collectedMask != 0 && (collectedMask & 1) != 0) {
			setPauseDelay(32);
		} else {
			activeScores = allIds;
			bonus++;
			cameraTarget = 18;
			saveData = null;
			loadLevelCounters();
			setPauseDelay(4);
		}
		comboCount = 0;
		clockLock = 0;
		resumeTrackId = -1;
		fillArray(colOffsets, 0);
		fillArray(colOffsets2, 0);
		for (int i = 0; i < labelValues.length; i++) {
			labelValues[i] = "";
		}
	}

    /*
     * Runs a set of full-screen menu and results pages on a Canvas, each driven by one method that
     * takes a stage number: 0 prepares the page, 1 reads keys and advances the transition, 2 paints,
     * and the intro page also takes 3. The pages share static state: bonus indexes the current entry
     * (0 to 7) in levelSlots, flagBits and stageBestValues, and highScores[0] caps how far it may move. A
     * page asks to leave by setting queuedCommand to 4 and cameraTarget to the destination, which
     * code outside these methods consumes. redrawNeeded and forceRedraw gate how much stage 2
     * repaints, and pointerReleased records touch coordinates and forwards them to the soft-key
     * controller.
     */
    private static Player player;
    public static int lastPhase;
    public static int menuRow;
    public static int menuColumn;
    private static byte[] limitTable;
    private static int[][] itemColors;
    public static int timer;
    private static boolean touchActive;
    static int uiMode;
    private static int[] levelOrder;
    public static int fallbackIndex;
    public static boolean dimmed;
    public static boolean inputBlocked;
    /**
     * Confirm presses counted on the choice page against choicesNeeded.
     */
    private int choicesMade;
    private int choicesNeeded;
    /**
     * True while a two-press choice is on its second page (layer 21).
     */
    private boolean choiceLocked;
    /**
     * Bit index 0 to 3 of collectedMask that the choice page is showing.
     */
    private int activeChoice;
    /**
     * Remembers the settings cursor when leaving for page 29 so stage 0 can restore it; cleared to
     * 0 on back.
     */
    private static int focusedSlot;
    private static long lastPointerTime;
    /**
     * Coordinates taken after swapPointer has run, not the raw event values.
     */
    private static int releaseX;
    private static int releaseY;
    public static boolean vibrateOn;
    static int pointerX;
    static int pointerY;
    private static boolean isMenuLocked;

    /**
     * Entry-browser page: stage 0 loads counters and the stored mode into bonus, stage 1 steps
     * bonus left or right with wrap and a cap of highScores[0], and stage 2 draws each slot row of
     * the chosen entry.
     */
    private void updateSlotScreen(int stage) {
        if (stage == 0) {
            setSoftKeys(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            loadLevelCounters();
            bonus = loadCommon();
            // Both arrow cells are enabled only when highScores[0] is nonzero; at zero the key
            // handling below always leaves bonus at 0.
            setCellFlag(17, 2, highScores[0] != 0);
            setCellFlag(17, 3, highScores[0] != 0);
        }
        if (stage == 1) {
            setSoftKeys(-1, -1, false);
            // Back key: asks to go to page 7 and clears held keys so the press is not seen again
            // on the next page.
            if (isKeyHeld(19)) {
                playTrack(12);
                queuedCommand = 4;
                cameraTarget = 7;
                resetKeyState();
            }
            int key = getPressedKey();
            if (key == 3 || key == 10) {
                if (highScores[0] > 0) {
                    playTrack(13);
                }
                // Wraps below 0 to 7, then walks down to the cap; with highScores[0] = 3 and bonus
                // 0 this gives 7, then 3, so stepping left from the first entry lands on the last
                // unlocked one.
                if (--bonus < 0) {
                    bonus = 7;
                }
                while (bonus > highScores[0]) {
                    bonus--;
                }
                // bonus only reaches -1 here when highScores[0] is negative, because the loop
                // above walks down to it.
                if (bonus != -1) {
                    loadLevelCounters();
                    // Refreshes the label cells 5 to 7 from every even entry of the new row.
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        storeLabel(getString2(index + 1080), getCellLink(17, 5));
                        storeLabel(getString2(1051 + (slot << 1)), getCellLink(17, 6));
                        storeLabel("" + (formatLimit(slot)), getCellLink(17, 7));
                    }
                }
            }
            if (key == 4 || key == 12) {
                if (highScores[0] > 0) {
                    playTrack(13);
                }
                // Stepping right past the cap returns to 0 rather than stopping; with
                // highScores[0] = 3, bonus 3 becomes 4 and then 0.
                if (++bonus > 7) {
                    bonus = 0;
                }
                if (bonus > highScores[0]) {
                    bonus = 0;
                }
                if (bonus != -1) {
                    loadLevelCounters();
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        storeLabel(getString2(index + 1080), getCellLink(17, 5));
                        storeLabel(getString2(1051 + (slot << 1)), getCellLink(17, 6));
                        storeLabel("" + (formatLimit(slot)), getCellLink(17, 7));
                    }
                }
            }
            animateTransition(true);
        }
        /**
         * Paint the screen with the data
         */
        if (stage == 2) {
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            if (redrawNeeded || forceRedraw) {
                for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                    int slot = levelSlots[bonus][index << 1];
                    boolean limitMet = isLimitMet(bonus, slot);
                    boolean filled = isSlotFilled(bonus, slot);
                    // Each row uses six cells starting at 4: index 0 covers 4 to 9, index 1 covers
                    // 10 to 15, with the value text in the last.
                    int cell = 4 + index * 6;
                    // Marker sprite state follows whether this slot has met its limit; rows past
                    // the second overwrite it per bit below.
                    sprites[5].setPalette(limitMet ? 0 : 1);
                    // Only the first two rows show a name, limit and value; later rows show a
                    // label and three flag icons.
                    if (index < 2) {
                        layoutCell(17, cell++, 0, 0);
                        // Colour 0 for filled slots and 5 for empty ones, applied to every label
                        // in the row.
                        drawTextAligned(getString2(index + 1080), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1051 + (slot << 1)), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(new StringBuffer().append("").append(formatLimit(slot)).toString(), 17, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1052 + (slot << 1)), 17, cell++, 0, 0, 0);
                        int limit = getLimit(bonus, slot);
                        String limitText;
                        if (slot == 0) {
                            // Slot 0 holds a time in seconds, shown as mm:ss
                            int minutes = limit / 60;
                            // For example limit 125 gives minutes 2 and seconds 5, printed as
                            // 02:05 with both parts zero-padded.
                            int seconds = limit % 60;
                            limitText = new StringBuffer().append("").append(minutes < 10 ? "0" : "").append(minutes)
                                    .append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                        } else {
                            limitText = new StringBuffer().append(limit).append("").toString();
                        }
                        // Colour 3 when the limit is met, otherwise 4.
                        drawTextAligned(new StringBuffer().append("").append(limitText).toString(), 17, cell, 0, 0, limitMet ? 3 : 4);
                    } else {
                        // Entries 1 and 3 have no icon rows, so their extra rows are skipped
                        // entirely.
                        if (bonus == 1 || bonus == 3) {
                            continue;
                        }
                        layoutCell(17, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 17, cell, 0, 0, filled ? 0 : 5);
                        for (int bit = 0; bit < 3; bit++) {
                            if ((flagBits[bonus] & 1 << bit) != 0) {
                                sprites[5].setPalette(0);
                            } else {
                                sprites[5].setPalette(1);
                            }
                            // Icons sit at x = 160, 210 and 260 on y = 200, one per low bit of
                            // flagBits[bonus].
                            sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                        }
                    }
                }
                // Left true so the page repaints on every frame instead of only once.
                redrawNeeded = true;
                drawText(getString2(1083), 17, 0, 0, 0);
                drawText(getString2(26 + bonus), 17, 1, 0, 0);
                layoutCell(17, 2, 0, 0);
                layoutCell(17, 3, 0, 0);
                renderFrame(11, 0);
            }
        }
    }

    /**
     * Results page shown after an entry ends: stage 0 stops audio, loads the backdrop, records
     * this entry's values and writes progress to the DH5_COMMON record; stage 1 takes continue or
     * back; stage 2 paints the slot rows over a dimmed backdrop.
     */
    private void updateIntroScreen(int stage) {
        byte[] record;
        if (stage == 0) {
            // Dropping icon 20 also drops the shared message text so neither is kept into this
            // page.
            if (fonts[20] != null) {
                fonts[20] = null;
                if (messageText != null) {
                    messageText = null;
                }
            }
            try {
                // Any failure while stopping audio is ignored so the page still opens.
                stopAll();
            } catch (Exception e) {
            }
            setTrack(1, false);
            // Sprite 0 must be created between openResource and releaseResources, since it is read
            // from that resource.
            openResource("/2");
            sprites[0] = createSprite(0, 1, true, true);
            releaseResources();
            setSoftKeys(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            // Resets this entry's three flag bits to defaultFlags before the rows are drawn.
            flagBits[bonus] = defaultFlags;
            for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                int slot = levelSlots[bonus][index << 1];
                storeLabel(getString2(index + 1080), getCellLink(16, 2));
                storeLabel(getString2(1051 + (slot << 1)), getCellLink(16, 3));
                storeLabel(new StringBuffer().append("").append(formatLimit(slot)).toString(), getCellLink(16, 4));
            }
            checkLevelDone();
            for (int index = 0; index <= 1; index++) {
                // A value is stored when it is below the limit or when the limit is 0, for both
                // slot 0 and slot 1 of this entry.
                if (getValue(index) < getLimit(bonus, index) || getLimit(bonus, index) == 0) {
                    stageBestValues[(bonus << 1) + index] = getValue(index);
                }
            }
            // Next entry index to unlock, capped at 7; after entry 2 this is 3. The stage list and
            // the records reach as far as highScores[0].
            int unlocked = bonus < 7 ? bonus + 1 : 7;
            if (highScores[0] < unlocked) {
                highScores[0] = unlocked;
            }
            record = loadRecord("DH5_COMMON");
            // A missing, short (under 93 bytes) or wrongly marked record is rebuilt by
            // resetSaveData and read again before any byte is written.
            if (record == null || record.length < 93 || record[0] != 1) {
                createDefaultRecords();
                record = loadRecord("DH5_COMMON");
            }
            record[6] = (byte) unlocked;
            // Because unlocked is already at most 7 this cap never changes the value; record[7]
            // below is capped the same way.
            if (record[6] > 7) {
                record[6] = 7;
            }
            record[8] = (byte) particleCount;
            record[7] = (byte) highScores[0];
            if (record[7] > 7) {
                record[7] = 7;
            }
            record[14] = 0;
            record[11] = (byte) lastTab;
            record[15] = (byte) (checksum >> 24);
            record[16] = (byte) (checksum >> 16);
            record[17] = (byte) (checksum >> 8);
            record[18] = (byte) checksum;
            record[19] = animationPhase;
            record[20] = bonusIndex;
            // Scores are packed into the same array after the header bytes, so the whole buffer is
            // saved in one call.
            packStageRecords(record);
            saveRecord("DH5_COMMON", record);
            resetKeyState();
            // The continue cell is disabled only on the last entry, 7; stage 3 turns it back on.
            if (bonus == 7) {
                setCellFlag(11, 0, false);
            } else {
                setCellFlag(11, 0, true);
            }
        }
        if (stage == 3) {
            setCellFlag(11, 0, true);
        }
        if (stage == 1) {
            setSoftKeys(-1, -1, false);
            int key = getPressedKey();
            // Key 18 moves on to the next entry and clears keys so the press does not carry over.
            if (key == 18) {
                playTrack(11);
                enterNextLevel();
                resetKeyState();
            } else if (key == 19 && bonus != 7) {
                playTrack(12);
                activeScores = cellFlags;
                cameraTarget = 6;
                setPauseDelay(4);
            }
            animateTransition(true);
            Sprite2.render(0);
        }
        if (stage == 2) {
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            sprites[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            selectCache(-2013265920);
            // Overlay tiled across the full screen above the backdrop so the text rows stand out.
            drawTiledRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight);
            if (redrawNeeded || forceRedraw) {
                // While stateChangePending is set, only the backdrop and overlay are drawn.
                if (!stateChangePending) {
                    for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                        int slot = levelSlots[bonus][index << 1];
                        // Six cells per row from cell 1, so row 0 uses 1 to 6 and row 1 uses 7 to
                        // 12.
                        int cell = 1 + index * 6;
                        boolean stepDone = isStepDone(slot);
                        boolean filled = isSlotFilled(bonus, slot);
                        sprites[5].setPalette(stepDone ? 0 : 1);
                        // On world stages and entry 3, rows past the second skip their first two
                        // cells unlabelled so the cell counter still lines up.
                        if (isWorldStage() || bonus == 3) {
                            if (index < 2) {
                                layoutCell(16, cell++, 0, 0);
                                drawTextAligned(getString2(index + 1080), 16, cell++, 0, 0, filled ? 0 : 5);
                            } else {
                                cell++;
                                cell++;
                            }
                        } else {
                            layoutCell(16, cell++, 0, 0);
                            drawTextAligned(getString2(index + 1080), 16, cell++, 0, 0, filled ? 0 : 5);
                        }
                        if (index < 2) {
                            drawTextAligned(getString2(1051 + (slot << 1)), 16, cell++, 0, 0, filled ? 0 : 5);
                            drawTextAligned(formatLimit(slot), 16, cell++, 0, 0, filled ? 0 : 5);
                            drawTextAligned(getString2(1052 + (slot << 1)), 16, cell++, 0, 0, 0);
                            // While clockLock is positive, slot 1 shows fixed text 1096 in colour
                            // 4 instead of its value.
                            if (clockLock <= 0 || slot != 1) {
                                drawTextAligned(formatValue(slot), 16, cell, 0, 0, stepDone ? 3 : 4);
                            } else {
                                drawTextAligned(getString2(1096), 16, cell, 0, 0, 4);
                            }
                        } else {
                            if (bonus == 1 || bonus == 3) {
                                continue;
                            }
                            for (int bit = 0; bit < 3; bit++) {
                                if ((flagBits[bonus] & 1 << bit) != 0) {
                                    sprites[5].setPalette(0);
                                } else {
                                    sprites[5].setPalette(1);
                                }
                                sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                            }
                        }
                    }
                    redrawNeeded = true;
                    // Subtraction binds before the shift, so the title is centred at (screenWidth
                    // - frame width) / 2; with 240 and 100 that is x = 70.
                    sprites[1].drawFrame(graphics, 68, Layout.screenWidth - sprites[1].getFrameWidth(68) >> 1, 15, 0, 0, 0);
                    renderFrame(11, 2);
                    renderFrame(11, 0);
                }
            }
        }
    }

    /**
     * Record page for the current entry: stage 0 loads counters and labels, stage 1 only handles
     * back to page 13, stage 2 draws each slot row with a blinking prompt.
     */
    private void updateHistoryScreen(int stage) {
        if (stage == 0) {
            setSoftKeys(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            checkLevelDone();
            loadLevelCounters();
            for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                int slot = levelSlots[bonus][index << 1];
                storeLabel(getString2(index + 1080), getCellLink(8, 4));
                storeLabel(getString2(1051 + (slot << 1)), getCellLink(8, 5));
                storeLabel(new StringBuffer().append("").append(formatLimit(slot)).toString(), getCellLink(8, 6));
            }
        }
        if (stage == 1) {
            setSoftKeys(-1, -1, false);
            if (isKeyHeld(19)) {
                playTrack(12);
                queuedCommand = 4;
                cameraTarget = 13;
                resetKeyState();
            }
            animateTransition(true);
            Sprite2.render(0);
        }
        if (stage == 2) {
            /**
             * Paint the screen with the data
             */
            Graphics target = graphics;
            setClipRect(target, 0, 0, screenWidth2, screenHeight2, true);
            // Nothing is drawn until saveData exists, and the body is painted on every call
            // without a redrawNeeded check.
            if (saveData != null) {
                // Title 1083 is used in phase 33, text 73 otherwise.
                drawText(getString2(phase == 33 ? 1083 : 73), 8, 1, 0, 0);
                for (int index = 0; index < levelSlots[bonus].length / 2; index++) {
                    // Rows here step by seven cells starting at 3, so row 1 begins at cell 10.
                    int cell = 3 + index * 7;
                    int slot = levelSlots[bonus][index << 1];
                    boolean stepDone = isStepDone(slot);
                    boolean filled = isSlotFilled(bonus, slot);
                    sprites[5].setPalette(stepDone ? 0 : 1);
                    if (index < 2) {
                        layoutCell(8, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1051 + (slot << 1)), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(formatLimit(slot), 8, cell++, 0, 0, filled ? 0 : 5);
                        drawTextAligned(getString2(1052 + (slot << 1)), 8, cell++, 0, 0, 0);
                        if (clockLock <= 0 || slot != 1) {
                            drawTextAligned(formatValue(slot), 8, cell, 0, 0, stepDone ? 3 : 4);
                        } else {
                            drawTextAligned(getString2(1096), 8, cell, 0, 0, 4);
                        }
                    } else {
                        if (bonus == 1 || bonus == 3) {
                            continue;
                        }
                        layoutCell(8, cell++, 0, 0);
                        drawTextAligned(getString2(index + 1080), 8, cell, 0, 0, filled ? 0 : 5);
                        for (int bit = 0; bit < 3; bit++) {
                            // Icons here follow defaultFlags rather than the entry's own flagBits
                            // byte.
                            if ((defaultFlags & 1 << bit) != 0) {
                                sprites[5].setPalette(0);
                            } else {
                                sprites[5].setPalette(1);
                            }
                            sprites[5].drawAnimFrame(graphics, 14, 0, 160 + bit * 50, 200, 0, 0, 0);
                        }
                    }
                }
                renderFrame(11, 0);
                // Prompt shows on 8 of every 10 ticks, giving a blink, and is never shown in phase
                // 33.
                if (framesInPhase % 10 < 8 && phase != 33) {
                    drawText(getString2(58), 8, 23, 0, 0);
                }
            }
        }
    }

    /**
     * Walks the player through each set bit of collectedMask: stage 0 counts the confirm presses
     * needed and picks the lowest set bit, stage 1 steps through them on confirm, and stage 2
     * draws the page for the current bit.
     */
    private void updateChoiceScreen(int stage) {
        int bit;
        if (stage == 0) {
            setSoftKeys(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            choicesMade = 0;
            // A set bit costs one press when it is bit 3 or the next mask bit is set, otherwise
            // two; collectedMask 0b0101 with mask bit 1 clear and bit 3 set needs 2 + 1 = 3. The
            // count adds onto choicesNeeded, which stage 1 zeroes on completion.
            for (bit = 0; bit < 4; bit++) {
                if ((collectedMask & (1 << bit)) != 0) {
                    if (bit == 3 || (bit < 3 && isMaskBitSet(bit + 1))) {
                        choicesNeeded++;
                    } else if (bit < 3 && !isMaskBitSet(bit + 1)) {
                        choicesNeeded += 2;
                    }
                }
            }
            for (bit = 0; bit < 4; bit++) {
                if ((collectedMask & (1 << bit)) != 0) {
                    activeChoice = bit;
                    break;
                }
            }
            choiceLocked = false;
        }
        if (stage == 1) {
            if (isKeyReleased(11) || isKeyReleased(5)) {
                playTrack(11);
                choicesMade++;
                // Since activeChoice is below 3 here, this reduces to: the next mask bit is clear
                // and no lock is held, so the first press locks and shows the extra page, and the
                // second press unlocks.
                if (activeChoice != 3 && (activeChoice >= 3 || !isMaskBitSet(activeChoice + 1)) && !choiceLocked) {
                    if (activeChoice < 3 && !isMaskBitSet(activeChoice + 1)) {
                        choiceLocked = true;
                    }
                } else {
                    choiceLocked = false;
                }
                // Only an unlocked press clears the bit and moves to the lowest other set bit.
                if (!choiceLocked) {
                    collectedMask &= ~(1 << activeChoice);
                    for (bit = 0; bit < 4; bit++) {
                        if ((collectedMask & (1 << bit)) != 0 && activeChoice != bit) {
                            activeChoice = bit;
                            break;
                        }
                    }
                }
                // Once enough presses are counted the mask and count are cleared and the next
                // entry starts; returning skips the transition step for this frame.
                if (choicesMade >= choicesNeeded) {
                    collectedMask = 0;
                    choicesNeeded = 0;
                    enterNextLevel();
                    redrawNeeded = true;
                    resetKeyState();
                    return;
                }
            }
            animateTransition(true);
            Sprite2.render(0);
        }
        if (stage == 2) {
            // Nothing is painted once every bit has been handled.
            if (collectedMask == 0) {
                return;
            }
            sprites[0].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
            if (choiceLocked) {
                renderLayer(21);
                drawTextAnchored(getString2(1091 + activeChoice), 21, 1, 0, 0, true);
                if (activeChoice < 3) {
                    // Highlights entry activeChoice + 2, the one after the current choice.
                    setCellSelection(21, 2, 1 + (activeChoice + 1));
                }
                // Returning early on ticks 8 and 9 of each ten hides the prompt, making it blink.
                if (framesInPhase % 10 >= 8) {
                    return;
                }
                drawText(getString2(58), 21, 3, 0, 0);
                return;
            }
            renderLayer(20);
            // Extra heading 1063 appears only for the first choice.
            if (activeChoice == 0) {
                drawText(getString2(1063), 20, 1, 0, 0);
            }
            drawTextAnchored(getString2(1086), 20, 2, 0, 0, true);
            drawTextAnchored(getString2(1087 + activeChoice), 20, 3, 0, 0, true);
            drawTextAnchored(getString2(1073 + (activeChoice << 1)), 20, 4, 0, 0, true);
            setCellSelection(20, 5, 1 + activeChoice);
            if (framesInPhase % 10 >= 8) {
                return;
            }
            drawText(getString2(58), 20, 6, 0, 0);
        }
    }

    /**
     * Toggle page for four entries: stage 0 builds the item list and restores the cursor, stage 1
     * flips an entry's bit in bonusIndex or opens page 29 for one whose mask bit is clear, and
     * stage 2 draws each entry's icon.
     */
    private void updateSettingsScreen(int stage) {
        int index;
        if (stage == 0) {
            setItemList(14, enemyX, 10);
            setSoftKeys(-1, -1, false);
            loadLayer(14, 14, 3, 28, 0, 3);
            resetTransition();
            selectedIndex = focusedSlot;
            for (index = 0; index < 4; index++) {
                if (!isMaskBitSet(index)) {
                    // Entries whose mask bit is clear are marked with style 5.
                    markEntry(enemyX[index], 5);
                }
            }
            for (index = 0; index < 4; index++) {
                // Cells 4 to 7 show entries 1 to 4.
                setCellSelection(14, index + 4, index + 1);
            }
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
        }
        if (stage == 1) {
            moveCursor2();
            switch (getPressedKey()) {
                case 5:
                case 11:
                case 18:
                    playTrack(11);
                    for (int code = 1068; code <= 1071; code++) {
                        // A cursor of -1 falls back to fallbackIndex before itemCodes is read.
                        if (selectedIndex == -1) {
                            selectedIndex = fallbackIndex;
                        }
                        // The mask keeps the low 28 bits of the item code, so only codes 1068 to
                        // 1071 match, and code - 1068 gives bits 0 to 3.
                        if ((itemCodes[selectedIndex] & 268435455) == code) {
                            if (isMaskBitSet(code + 0 - 1068)) {
                                if (isLockBitSet(code + 0 - 1068)) {
                                    // Flips the entry's bit: code 1070 with bonusIndex 0b0100
                                    // clears bit 2 to 0, and with 0 sets it to 0b0100.
                                    bonusIndex = (byte) (bonusIndex & (~(1 << code + 0 - 1068)));
                                } else {
                                    bonusIndex = (byte) (bonusIndex | (1 << code + 0 - 1068));
                                }
                            } else {
                                // An entry whose mask bit is clear opens page 29 and remembers the
                                // cursor for the return.
                                queuedCommand = 4;
                                cameraTarget = 29;
                                focusedSlot = selectedIndex;
                            }
                        }
                    }
                    redrawNeeded = true;
                    break;
                case 19:
                    playTrack(12);
                    queuedCommand = 4;
                    cameraTarget = 13;
                    focusedSlot = 0;
                    break;
            }
            animateTransition(true);
            Sprite2.render(0);
        }
        if (stage == 2) {
            redrawNeeded = true;
            // The condition is always true, so the page is painted on every call.
            if (true != false || forceRedraw) {
                drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15920306, 13329432, 32);
                for (int layer = 0; layer <= 7; layer++) {
                    renderFrame(14, layer);
                }
                renderFrame(11, 0);
                for (int slot = 0; slot < 4; slot++) {
                    // Entries that are off use state 1, plus frame 5 over them when their mask bit
                    // is also clear; entries that are on use state 0 with frame 10 animated by
                    // framesInPhase % 10.
                    if (!isLockBitSet(slot)) {
                        fonts[1].setPalette(1);
                        drawCellAt(1, slot + 1, 0, 14, slot + 4, 0, 0);
                        if (!isMaskBitSet(slot)) {
                            drawCellAt(1, 5, 0, 14, slot + 4, 0, 0);
                        }
                    } else {
                        fonts[1].setPalette(0);
                        drawCellAt(1, slot + 1, 0, 14, slot + 4, 0, 0);
                        drawCellAt(1, 10, framesInPhase % 10, 14, slot + 4, 0, 0);
                    }
                }
                drawText(getString2(1067), 14, 2, 0, 0);
                redrawNeeded = false;
            }
        }
    }

    /**
     * Detail page for the entry at selectedIndex: stage 1 handles back to page 28, and stage 2
     * draws its text and icon once until redrawNeeded is set again.
     */
    private void updateInfoScreen(int stage) {
        if (stage == 0) {
            setSoftKeys(-1, -1, false);
            resetTransition();
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
        }
        if (stage == 1) {
            switch (getPressedKey()) {
                case 19:
                    playTrack(12);
                    queuedCommand = 4;
                    cameraTarget = 28;
                    break;
            }
            animateTransition(true);
            Sprite2.render(0);
        }
        if (stage == 2) {
            if (redrawNeeded || forceRedraw) {
                drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15920306, 13329432, 32);
                for (int layer = 0; layer <= 4; layer++) {
                    // Layer 3 is left out of the body.
                    if (layer != 3) {
                        renderFrame(15, layer);
                    }
                }
                // Uses the same text family as the choice page, 1073 plus twice the index.
                drawTextAnchored(getString2(1073 + (selectedIndex << 1)), 15, 2, 0, 0, true);
                setCellSelection(15, 4, 1 + selectedIndex);
                layoutCell(15, 4, 0, 0);
                // Clearing the flag means the body is drawn once, while the frame below still
                // repaints on every call.
                redrawNeeded = false;
            }
            renderFrame(11, 0);
        }
    }

    /**
     * Handle state on pointer release
     *
     * @param x X coordinate of the release
     * @param y Y coordinate of the release
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Runs before the copies below, so releaseX, releaseY and the non-25 path all see pointerX
        // and pointerY as they are after this call.
        swapPointer();
        // Every release sets this flag and records the release time in milliseconds.
        isMenuLocked = true;
        lastPointerTime = System.currentTimeMillis();
        releaseX = pointerX;
        releaseY = pointerY;
        // In phase 25 the raw event coordinates are forwarded; in other phases the stored ones
        // are.
        if (phase == 25) {
            controller.handleRelease(x, y);
        } else {
            controller.handleRelease(pointerX, pointerY);
        }
    }

    /*
     * A game canvas that keeps nearly all of its state in static fields and drives input, HUD drawing,
     * a menu state machine and the reset and restore of the game world. Pointer events are stored in
     * pointerX/pointerY and passed to the SoftKeyController. The draw helpers take that controller's
     * button state and paint sprite frames from sprites[8] onto the shared graphics, at cells of
     * layout 30. onStateChange runs the menu through states 0 to 3 and commits a choice through
     * applyCommand once a transition ends. gameLoop clears the world and then either rebuilds entities
     * from the byte records in saveData, removedObjectRecords and Sprite2.saveHeader, or spawns a fresh set, and
     * in both cases ends on screen 18.
     */
    public static int markerX;
    public static int markerY;
    public static int stageTrackId;
    private static boolean isMenuOpen;
    private static boolean isMenuVisible;

    /**
     * Saves the press position, runs swapPointer and marks the menu as open. In phase 25 the
     * controller gets the raw event coordinates; in any other phase it gets the stored fields as
     * they stand after swapPointer.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        swapPointer();
        pressX = pointerX;
        pressY = pointerY;
        isMenuOpen = true;
        if (phase == 25) {
            controller.handlePress(x, y);
            return;
        }
        controller.handlePress(pointerX, pointerY);
    }

    /**
     * Follows the same path as pointerPressed but forwards drags to handleDrag and sets
     * isMenuVisible in place of isMenuOpen.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        swapPointer();
        isMenuVisible = true;
        if (phase == 25) {
            controller.handleDrag(x, y);
            return;
        }
        controller.handleDrag(pointerX, pointerY);
    }

    /**
     * Draws the status icon at cell 0 of layout 30. It shows the controller's current digit only
     * while region 10000 is active and the swipe result is not -9999, and frame 0 in every other
     * case.
     */
    private static void drawStatusIcon() {
        // The hidden HUD still shows this icon when bonus is 3.
        if (hudHidden && bonus != 3) {
            return;
        }
        if (controller.isRegionActive(10000)) {
            if (controller.computeSwipeDirection() == -9999) {
                sprites[8].drawFrame(graphics, 0, getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
                return;
            }
            sprites[8].drawFrame(graphics, SoftKeyController.currentDigit(), getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 0, getCellValue(30, 0), getCellWidth(30, 0), 0, 0, 0);
    }

    /**
     * Paints two selector buttons and then the one-shot door and credits flashes. The slot 5
     * button (sprite 14, controller column 0, direction 1) appears only while Sprite2 allows
     * interaction and no lock, back or victory state is set. The slot 1 button takes sprite 11, 12
     * or 13 (column 5, direction 0), and the player's kind, task target and Sprite2.stateFlags
     * bits decide which one.
     */
    private static void drawOverlays() {
        if (Sprite2.canInteract() && !Sprite2.busy && !Sprite2.locked && !backFlag && !showVictory) {
            if (flagW) {
                drawSelector(14, 5, 0, 1, true);
            } else if (hasActiveEntity() && Sprite2.selection != null) {
                drawSelectorIdle(14, 5, 0, 1);
            }
        }
        if (!flagW && !doorOpen && !isWorldStage()) {
            if ((Sprite2.stateFlags & 2048) == 0 && !backFlag) {
                if (debugView) {
                    drawSelectorIdle(13, 1, 5, 0);
                } else if (direction == 1 && difficulty2 == 1) {
                    drawSelectorIdle(12, 1, 5, 0);
                } else if (difficulty == 1) {
                    if (colorIndex == 1) {
                        drawSelector(11, 1, 5, 0, true);
                    } else if (hasActiveEntity() && Sprite2.selection != null) {
                        drawSelectorIdle(13, 1, 5, 0);
                    }
                } else if (bonus != 0 && difficulty == 1 && direction != 1) {
                    drawSelectorIdle(13, 1, 5, 0);
                } else if ((Sprite2.stateFlags & 32768) != 0) {
                    drawSelector(13, 1, 5, 0, true);
                } else if ((Sprite2.stateFlags & 4096) != 0) {
                    // Sets doorOpen, so the door flash further down this same call draws at once.
                    gateOpen = true;
                    doorOpen = true;
                } else if (Sprite2.player.getAnimationId() != 69 && Sprite2.player.getAnimationId() != 66 && Sprite2.player.taskTarget != 10000 && Sprite2.player.getAnimationId() != 394 && Sprite2.player.getAnimationId() != 306 && Sprite2.player.getAnimationId() != 393) {
                    drawSelectorIdle(13, 1, 5, 0);
                }
            } else if (exitRequested) {
                drawSelector(11, 1, 5, 0, true);
            } else if (Sprite2.player.taskTarget != 10000 && Sprite2.player.getAnimationId() != 394 && Sprite2.player.getAnimationId() != 306 && Sprite2.player.getAnimationId() != 393) {
                drawSelectorIdle(11, 1, 5, 0);
            }
        } else if (isWorldStage() && !hasActiveScripts() && Sprite2.player.hasFlag(1073741824)) {
            drawSelectorIdle(13, 1, 5, 0);
        }
        // Alternates frame 10 and frame 9 by the parity of framesInPhase, overlays frame 15 at
        // (markerX, markerY) and then clears the flag, so each request draws for one
        // frame only.
        if (doorOpen) {
            selectorCursor.setAnimation(2, -1);
            if (framesInPhase % 2 == 0) {
                sprites[8].drawFrame(graphics, 10, markerX, markerY, 0, 0, 0);
            } else {
                sprites[8].drawFrame(graphics, 9, markerX, markerY, 0, 0, 0);
            }
            sprites[8].drawFrame(graphics, 15, markerX, markerY, 0, 0, 0);
            doorOpen = false;
        }
        // Credits flash shares the door flash frames but needs the player to hold at least one
        // item and sets the cursor with direction 1 instead of -1.
        if (creditsShown && Sprite2.player.countItems() > 0) {
            selectorCursor.setAnimation(2, 1);
            if (framesInPhase % 2 == 0) {
                sprites[8].drawFrame(graphics, 10, markerX, markerY, 0, 0, 0);
            } else {
                sprites[8].drawFrame(graphics, 9, markerX, markerY, 0, 0, 0);
            }
            sprites[8].drawFrame(graphics, 15, markerX, markerY, 0, 0, 0);
            creditsShown = false;
        }
    }

    /**
     * Draws a selector that does not blink while its button is up.
     */
    private static void drawSelectorIdle(int spriteId, int state, int col, int dir) {
        GameManager.drawSelector(spriteId, state, col, dir, false);
    }

    /**
     * Places the cursor on cell `state` of layout 30, taking x from getCellValue and y from
     * getCellWidth, and then draws frame spriteId of sprites[8] at the same point. A held button
     * `col` shows the pressed cursor state 1, 4 or 7 for direction 0, 1 or 2. A button that is up
     * shows the idle state 0, 3 or 6. A dir above 2 leaves the cursor state as it was.
     */
    private static void drawSelector(int spriteId, int state, int col, int dir, boolean animate) {
        int x = getCellValue(30, state);
        int y = getCellWidth(30, state);
        if (controller.isButtonActive(col)) {
            if (dir == 0) {
                selectorCursor.setAnimation(1, 1);
            } else if (dir == 1) {
                selectorCursor.setAnimation(4, 1);
            } else if (dir == 2) {
                selectorCursor.setAnimation(7, 1);
            }
        } else if (animate) {
            // blink between the pressed and released look
            if ((System.currentTimeMillis() & 64L) != 0L) {
                if (dir == 0) {
                    selectorCursor.setAnimation(1, 1);
                } else if (dir == 1) {
                    selectorCursor.setAnimation(4, 1);
                } else if (dir == 2) {
                    selectorCursor.setAnimation(7, 1);
                }
            } else if (dir == 0) {
                selectorCursor.setAnimation(0, -1);
            } else if (dir == 1) {
                selectorCursor.setAnimation(3, -1);
            } else if (dir == 2) {
                selectorCursor.setAnimation(6, -1);
            }
        } else if (dir == 0) {
            selectorCursor.setAnimation(0, 1);
        } else if (dir == 1) {
            selectorCursor.setAnimation(3, 1);
        } else if (dir == 2) {
            selectorCursor.setAnimation(6, 1);
        }
        // The position and update come after the state choice so the cursor draws with this
        // frame's look, and the icon frame is drawn on top of it.
        selectorCursor.x = x;
        selectorCursor.y = y;
        selectorCursor.update();
        sprites[8].drawFrame(graphics, spriteId, x, y, 0, 0, 0);
    }

    /**
     * Draws the slot 11 button, using frame 22 while controller button 12 is held and frame 21
     * otherwise.
     */
    private static void drawItemIcon11() {
        if (controller.isButtonActive(12)) {
            sprites[8].drawFrame(graphics, 22, getCellValue(30, 11), getCellWidth(30, 11), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 21, getCellValue(30, 11), getCellWidth(30, 11), 0, 0, 0);
    }

    /**
     * Draws the slot 13 button, using frame 24 while controller button 13 is held and frame 23
     * otherwise.
     */
    private static void drawItemIcon13() {
        if (controller.isButtonActive(13)) {
            sprites[8].drawFrame(graphics, 24, getCellValue(30, 13), getCellWidth(30, 13), 0, 0, 0);
            return;
        }
        sprites[8].drawFrame(graphics, 23, getCellValue(30, 13), getCellWidth(30, 13), 0, 0, 0);
    }

    /**
     * True when any of achievementShown, gateOpen or bossAlive is set, or when direction and
     * difficulty2 are both 1.
     */
    public static boolean hasPendingAction() {
        if (!achievementShown && !gateOpen && (direction != 1 || difficulty2 != 1) && !bossAlive) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first row whose column 0 equals value and whose column 2 is either -1, which
     * matches any bonus, or the current bonus, and returns -1 when no row matches. For example,
     * with rows {7,_,-1} and {7,_,2} and value 7, the result is always 0, because the wildcard row
     * comes first.
     */
    private static int findIndex(int[][] table, int value) {
        int i = 0;
        while (i < table.length) {
            if (table[i][2] == -1 && table[i][0] == value) {
                return i;
            }
            if (table[i][2] == bonus && table[i][0] == value) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * Menu state machine. State 0 builds the menu, 1 handles input and the transition, 2 redraws,
     * and 3 records the selection. Each state is tested on its own, so one call runs only the
     * branch for the value it gets.
     */
    private static void onStateChange(int state) {
        if (state == 0) {
            setItemList(2, palette, 4);
            setSoftKeys(-1, -1, false);
            animDirection = 1;
            animPhase = 0;
            redrawNeeded = true;
            // Reads the mode into bonus and drops both save buffers, so no restore data from an
            // earlier session is left.
            bonus = loadCommon();
            removedObjectRecords = null;
            saveData = null;
            loadLayer(2, 19, 0, 5, 0, 3);
            resetTransition();
            int i = 0;
            // Removes every palette entry whose index is above highScores[0]. For example, a value
            // of 2 keeps indices 0 to 2 and removes index 3 onward.
            while (i < palette.length) {
                if (i > highScores[0]) {
                    removeListItem(palette[i], false);
                }
                ++i;
            }
        }
        if (state == 3) {
            enemyY[2] = selectedIndex;
        }
        if (state == 1) {
            // A pending menu request is consumed here in place of reading keys. When actionId is
            // 12 and actionFlag is 1, the method returns before the transition advances and sets
            // clipCount to -1.
            if (menuPending) {
                menuPending = false;
                animPhase = 0;
                animDirection = 1;
                if (actionId == 12 && actionFlag == 1) {
                    clipCount = -1;
                    return;
                }
            } else {
                updateSelection();
                int pressed = getPressedKey();
                // A positive quickPlayLevel acts as a confirm press and selects quickPlayLevel - 1, capped at
                // 9. For example, quickPlayLevel 12 gives 11, which becomes 9.
                if (quickPlayLevel > 0) {
                    pressed = 18;
                    if ((GameManager.selectedIndex = quickPlayLevel - 1) >= 9) {
                        GameManager.selectedIndex = 9;
                    }
                }
                // Keys 18, 5 and 11 confirm while no transition is running, and a forcedConfirm above
                // -1 confirms whatever the key state.
                if (transitionState != 2 && (pressed == 18 || pressed == 5 || pressed == 11) || forcedConfirm > -1) {
                    playTrack(11);
                    queuedCommand = 1;
                    activeScores = allIds;
                    // The chosen index becomes bonus, and a positive hudAlpha replaces it after
                    // the level counters are loaded.
                    bonus = selectedIndex;
                    cameraTarget = 18;
                    loadLevelCounters();
                    comboCount = 0;
                    clockLock = 0;
                    if (hudAlpha > 0) {
                        bonus = hudAlpha;
                    }
                    if (queuedCommand == 2) {
                        transitionState = 3;
                    } else {
                        // Moves the cursor and starts a 500-unit transition; applyCommand waits
                        // until the transition reaches state 3.
                        moveCursor();
                        transitionState = 2;
                        transitionTimer = 500;
                    }
                } else if (pressed == 19) {
                    playTrack(12);
                    GameManager.setPauseDelay(7);
                }
            }
            // The transition advances on every state 1 call, including calls that consumed a
            // pending request, and a positive quickPlayLevel skips straight to the commit.
            boolean advanced = advanceTransition(frameDeltaMs);
            if (quickPlayLevel > 0) {
                transitionState = 3;
                advanced = true;
            }
            if (advanced) {
                redrawNeeded = true;
                if (transitionState == 3) {
                    handleCommand(queuedCommand, cameraTarget, activeScores);
                }
            }
            redrawNeeded = true;
        }
        if (state == 2) {
            // forceRedraw allows a repaint even when nothing marked the frame dirty. Frame 11 is
            // left out while messageBoxOpen is set, and layer 19 is always drawn last.
            if (redrawNeeded || forceRedraw) {
                GameManager.renderFrame(3, 0);
                if (!messageBoxOpen) {
                    GameManager.renderFrame(11, 0);
                }
                GameManager.renderLayer(19);
                redrawNeeded = false;
            }
        }
    }

    /**
     * Clears the world and then restores or rebuilds it, always ending on screen 18 unless
     * something throws. With loop false the first pass breaks to the fresh spawn path. With loop
     * true it either restores from the save buffers and returns, or, when the save header reads 0,
     * sets loop false, so the sleep and reset run a second time before the fresh spawn.
     */
    private static void gameLoop(boolean loop) {
        try {
            while (true) {
                // Each pass pauses 300 ms and then resets sprites, scripts, events and input
                // before any restore or spawn happens.
                Thread.sleep(300L);
                Sprite2.resetAll();
                resetScripts();
                Sprite2.clearEvents();
                disableInput();
                gameOver = false;
                dirty3 = false;
                exitRequested = false;
                if (!loop) break;
                // Dialog mode is switched on for every bonus whose colorTable entry is not 3.
                if (colorTable[bonus] != 3) {
                    inDialog = true;
                }
                helpShown = false;
                introShown = false;
                flagX = false;
                isPaused = false;
                flagW = false;
                Sprite2.busy = false;
                inBattle = false;
                ++clockLock;
                // Only the low byte of the incremented clockLock is stored, at offset 18 of
                // saveData.
                writeInt(saveData, 18, (byte) clockLock);
                short headerVal;
                if ((headerVal = GameManager.readShort(Sprite2.saveHeader, 0)) != 0) {
                    short playerId;
                    // When the saved player id differs from the live player, the live one is given
                    // task 458752 with target 10000 and attached as companion, and then the saved
                    // id becomes the attached player.
                    if ((playerId = GameManager.readShort(saveData, 0)) != Sprite2.player.id) {
                        Sprite2.companion = Sprite2.player;
                        Sprite2.player.setTask(458752, 10000);
                        Sprite2.attach(Sprite2.companion, 0);
                        Sprite2.companion = null;
                        Sprite2.attach(Sprite2.player = Sprite2.findById(playerId), 0);
                    }
                    Sprite2 entity = Sprite2.lists[0];
                    // saved entity records start after the fixed header
                    saveReadOffset = 47;
                    // Walks list 0 and reads one record per qualifying entity. Because the records
                    // carry no ids, the walk order and the qualifying tests must match the order
                    // the data was written in, or every later field is read at the wrong offset.
                    while (entity != null) {
                        // An entity with flag 2097152 is not read. The walk moves to the next
                        // entity, refreshes that entity's parent when it has one and starts the
                        // loop again with it; after the last entity the walk ends.
                        if (entity.hasFlag(2097152)) {
                            Sprite2 parent;
                            if ((entity = entity.next) != null && (parent = entity.parent) != null) {
                                parent.refresh();
                            }
                            continue;
                        }
                        if (entity.id > 0) {
                            Sprite2 current = entity;
                            // Skips the anchor, entities with a negative typeIndex, and entities
                            // carrying flag 8192, 2097152 or 262144.
                            if (!entity.hasFlag(8192) && !current.hasFlag(2097152) && current != Sprite2.anchor && current.typeIndex >= 0 && !current.hasFlag(262144)) {
                                int mask;
                                // The mask for the entity's type says which blocks are present.
                                // For example, mask 18 (bits 2 and 16) reads 6 bytes of position
                                // and 8 bytes of state, so a record at 47 ends at 61.
                                if (((mask = Tickable.saveMasks[current.typeIndex]) & 2) != 0) {
                                    current.setX(GameManager.readShort(saveData, GameManager.saveReadOffset));
                                    GameManager.saveReadOffset += 2;
                                    current.setY(GameManager.readShort(saveData, GameManager.saveReadOffset));
                                    GameManager.saveReadOffset += 2;
                                    // In the world stage z is stored unscaled and shifted left 8
                                    // bits into fixed point; otherwise it is set as read.
                                    if (GameManager.isWorldStage()) {
                                        current.setZFixed(GameManager.readShort(saveData, GameManager.saveReadOffset) << 8);
                                    } else {
                                        current.setZ(GameManager.readShort(saveData, GameManager.saveReadOffset));
                                    }
                                    GameManager.saveReadOffset += 2;
                                } else {
                                    // With no saved position, the entity returns to its spawn
                                    // coordinates from spawnData[1] and spawnData[2].
                                    current.resetX(current.spawnData[1]);
                                    current.resetY(current.spawnData[2]);
                                }
                                if ((mask & 16) != 0) {
                                    current.state = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 4;
                                    current.extState = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 4;
                                } else {
                                    // Unsaved state falls back to spawnData[4] but keeps the
                                    // current bits in mask 33536.
                                    int masked = current.state & 33536;
                                    current.state = current.spawnData[4];
                                    current.state |= masked;
                                    current.extState = current.spawnData[5];
                                }
                                if ((mask & 4) != 0) {
                                    // Velocity and acceleration are saved as four shorts and each
                                    // is shifted left 8 bits when read back.
                                    current.velX = GameManager.readShort(saveData, GameManager.saveReadOffset) << 8;
                                    GameManager.saveReadOffset += 2;
                                    current.velY = GameManager.readShort(saveData, GameManager.saveReadOffset) << 8;
                                    GameManager.saveReadOffset += 2;
                                    current.accelX = GameManager.readShort(saveData, GameManager.saveReadOffset) << 8;
                                    GameManager.saveReadOffset += 2;
                                    current.accelY = GameManager.readShort(saveData, GameManager.saveReadOffset) << 8;
                                    GameManager.saveReadOffset += 2;
                                } else {
                                    current.resetMotion();
                                }
                                // One int is read per element of vars, so the saved count must
                                // equal the length of vars. An entity with null vars reads nothing
                                // even when bit 8 is set.
                                if ((mask & 8) != 0 && current.params != null) {
                                    int i = 0;
                                    while (i < current.params.length) {
                                        current.params[i] = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                        GameManager.saveReadOffset += 4;
                                        ++i;
                                    }
                                }
                                if ((mask & 64) != 0) {
                                    // The animation block takes 8 bytes: the animation and frame
                                    // shorts, then a packed int split into its high and low 16
                                    // bits.
                                    short animation = GameManager.readShort(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 2;
                                    short frame = GameManager.readShort(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 2;
                                    int packed = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 4;
                                    int hi = packed & -65536;
                                    int lo = packed & 65535;
                                    // Any packed value other than the fixed sentinel restores a
                                    // linked animation and clears flag 4194304. The sentinel plays
                                    // the animation directly and sets that flag.
                                    if (packed != -86065491) {
                                        current.linkedAnim = packed;
                                        current.clearFlag(4194304);
                                        current.playLinkedAnimation(animation, hi, lo);
                                        current.animator.setFrame(frame);
                                    } else {
                                        current.linkedAnim = packed;
                                        current.setFlag(4194304);
                                        current.playAnimation(animation);
                                        current.animator.setFrame(frame);
                                    }
                                } else {
                                    // With no saved animation, the spawn animation from
                                    // spawnData[3] replays and the linked value is reset to the
                                    // sentinel.
                                    if (current.animator != null) {
                                        current.playAnimation(current.spawnData[3]);
                                    }
                                    current.linkedAnim = -86065491;
                                }
                                // Task fields are cleared first, so entities with no saved task
                                // start idle.
                                current.taskTimer = 0;
                                current.taskTarget = 0;
                                current.taskStep = 0;
                                current.taskStart = 0;
                                current.taskEnd = 0;
                                // The 12 task bytes are always read to keep the cursor aligned,
                                // but they are applied only when the entity is not hidden by flag
                                // 4096 and has an animator.
                                if ((mask & 32) != 0) {
                                    int task = GameManager.readShort(saveData, GameManager.saveReadOffset) << 16;
                                    GameManager.saveReadOffset += 2;
                                    short taskParam = GameManager.readShort(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 2;
                                    int start = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 4;
                                    int end = GameManager.readInt(saveData, GameManager.saveReadOffset);
                                    GameManager.saveReadOffset += 4;
                                    if (!current.hasFlag(4096) && current.animator != null) {
                                        current.setTask(task, taskParam);
                                        current.taskStart = start;
                                        current.taskEnd = end;
                                    }
                                }
                                byte hidden;
                                // The hidden byte exists only with bit 128; a nonzero value sets
                                // flag 4096.
                                if ((mask & 128) != 0 && (hidden = saveData[GameManager.saveReadOffset++]) != 0) {
                                    current.setFlag(4096);
                                }
                                // A visible entity of type 0 starts its default action and becomes
                                // the companion when it has trait 2. Other visible types get
                                // changeState(-2, 0, 0) and hidden ones get changeState(-3, 0, 0).
                                if (!current.hasFlag(4096)) {
                                    if (current.typeIndex != 0) {
                                        current.changeState(-2, 0, 0);
                                    } else {
                                        current.startAction(current.defaultAction());
                                        if (current.hasFlag(2)) {
                                            Sprite2.companion = current;
                                        }
                                    }
                                } else {
                                    current.changeState(-3, 0, 0);
                                }
                            }
                        }
                        entity = entity.next;
                    }
                    Sprite2 other;
                    // For list 1, every entity with a positive id other than the player, plus the
                    // anchor, takes its state from the first 6-byte removedObjectRecords record whose first
                    // byte equals its id.
                    if ((other = Sprite2.lists[1]) != null) {
                        while (other != null) {
                            if (other.id > 0 && other != Sprite2.player || other == Sprite2.anchor) {
                                Sprite2 target = other;
                                // The record is new for each entity, so a missing match never
                                // carries over a state from the entity before it.
                                byte[] record = new byte[6];
                                int i = 0;
                                while (i < GameManager.removedObjectRecords.length) {
                                    if (GameManager.removedObjectRecords[i] == target.id) {
                                        System.arraycopy(GameManager.removedObjectRecords, i, record, 0, 6);
                                        break;
                                    }
                                    i += 6;
                                }
                                target.state = GameManager.readInt(record, 2);
                            }
                            other = other.next;
                        }
                    }
                    // Lists are updated and the view is centred on the anchor before the player
                    // fields below are restored.
                    Sprite2.updateLists(3);
                    Sprite2.focusOn(Sprite2.anchor.x, Sprite2.anchor.y, 20, 3);
                    if (headerVal != 0) {
                        short savedPlayerId;
                        // Player and companion are looked up again from saveData offsets 0 and 2.
                        // Their position comes from saveHeader offsets 2, 4 and 6, and resumeTrackId
                        // from offset 27.
                        Sprite2.player = Sprite2.findById(savedPlayerId = GameManager.readShort(saveData, 0));
                        short savedCompanionId;
                        Sprite2.companion = Sprite2.findById(savedCompanionId = GameManager.readShort(saveData, 2));
                        Sprite2.player.x = GameManager.readShort(Sprite2.saveHeader, 2);
                        Sprite2.player.y = GameManager.readShort(Sprite2.saveHeader, 4);
                        Sprite2.player.z = GameManager.readShort(Sprite2.saveHeader, 6);
                        GameManager.resumeTrackId = GameManager.readShort(Sprite2.saveHeader, 27);
                        // In the world stage the header also gives base height, height offset and
                        // the five counters at offsets 29 to 41, and the player's z is replaced by
                        // baseHeight plus heightOffset.
                        if (GameManager.isWorldStage()) {
                            Sprite2.baseHeight = GameManager.readShort(Sprite2.saveHeader, 29) << 8;
                            Sprite2.heightOffset = GameManager.readShort(Sprite2.saveHeader, 31);
                            GameManager.lootCount = GameManager.readShort(Sprite2.saveHeader, 33);
                            GameManager.gemCount = GameManager.readShort(Sprite2.saveHeader, 35);
                            GameManager.coinValue = GameManager.readShort(Sprite2.saveHeader, 37);
                            GameManager.healValue = GameManager.readShort(Sprite2.saveHeader, 39);
                            GameManager.bonusScore = GameManager.readShort(Sprite2.saveHeader, 41);
                            Sprite2.player.z = Sprite2.baseHeight + Sprite2.heightOffset;
                        }
                        // A value of 1 at header offset 10 sets the facing flag; any other value
                        // clears it.
                        Sprite2.player.setFacing(GameManager.readShort(Sprite2.saveHeader, 10) == 1);
                        Sprite2.updateLists(3);
                        // Once the lists are rebuilt, the anchor settles, the groups are rebuilt,
                        // and the player and companion are moved to state -2 so they start from
                        // the restored data.
                        Sprite2.anchor.settle();
                        Sprite2.rebuildGroups(Sprite2.groupData, Sprite2.groupSize);
                        Sprite2.player.changeState(-2, -1, -1);
                        if (Sprite2.companion != null) {
                            Sprite2.companion.changeState(-2, -1, -1);
                        }
                    }
                    GameManager.setPauseDelay(18);
                    return;
                }
                loop = false;
            }
            // Fresh start path: resumeTrackId is set to -1, the counters reset and the old spawns
            // are cleared before new entities are created.
            GameManager.resumeTrackId = -1;
            GameManager.resetCounters();
            Sprite2.clearSpawns();
            // Every spawn below shares this argument array.
            int[] spawnArgs = new int[]{-10, 0, 0, -1, 768, 0};
            // Outside the world stage the marker (506) and entities 501 and 502 are spawned, and
            // 500 is always spawned last.
            if (!GameManager.isWorldStage()) {
                Sprite2.marker = Sprite2.spawn(506, spawnArgs);
                Sprite2.spawn(501, spawnArgs);
                Sprite2.spawn(502, spawnArgs);
            }
            // Entity 504 is spawned only when the layerSpriteIds entry at bonus * 5 + 3 is not -1. For
            // example, bonus 2 reads index 13.
            if (layerSpriteIds[bonus * 5 + 3] != -1) {
                Sprite2.spawn(504, spawnArgs);
            }
            Sprite2.spawn(500, spawnArgs);
            GameManager.loadSprites(colorBytes);
            // A stage track is picked and set only for a nonzero bonus.
            if (bonus != 0) {
                GameManager.pickStageTrack();
                GameManager.setTrack(stageTrackId, true);
            }
            GameManager.setPauseDelay(18);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /*
     * A Canvas that runs each game screen through handlers driven by a phase number, with almost all
     * state held in static fields that every handler shares. In the game screen handler, phase 0
     * enters, 1 updates once per tick and 2 draws; the text page and menu handlers use phases 0 to 2,
     * and the options menu also has an exit phase 3. On entry the game screen can rewrite the shared
     * "DH5_COMMON" record, and each update advances a paged, typewriter-style dialogue whose layout
     * the draw step recomputes the same way. The menus keep their cursor in the shared menu fields and
     * leave the screen through queuedCommand and cameraTarget.
     */
  private static byte[] musicData;
  private static Player[] musicPlayers;
  public static int pressedKey;
  public static int releasedKey;
  public static int keyRepeat;
  public static byte subMode;
  public static int viewX;
  public static int viewY;
  public static int viewStep;
  private static short textId;
  private static int[] layerOffsets;
  private static int[] layerSizes;
  private static int[] layerFlags;
  private static String[] textCache;
  private static int[][] tileData;
  private static int[][] objectData;
  private static byte[] tileFlags;
  private static int[] frameTimes;
  public static int[] optionMenuItems;
  private static int[] extraMenuItems;
  private static int[] levelCounters;
  public static byte[] keyBuffer;
  public static boolean dialogueSuppressed;
  private static int[] enemyIds;
  private static int[] enemyStates;
  private static int[] pointsX;
  private static int[] pointsY;
  private int[] localData;
  public static boolean alertActive;
  private static boolean alertSticky;
  public static boolean alertVisible;
  public static boolean alertQueued;
  public static boolean hintShown;
  public static boolean overlayEnabled;
  public static boolean statusPending;
  public static boolean promptEnabled;
  public static boolean cinematicMode;
  public static boolean transitionMode;
  public static boolean statusHidden;
  public static boolean buttonPressed;
  public static boolean buttonHidden;
  public static boolean buttonDisabled;
  public static boolean alertRequested;
  public static int hintStep;
  public static int hintTarget;
  public static int menuMusic;
  public static boolean dialogueActive;
  /**
   * counts the ticks a fully revealed dialogue page has stayed up; the page turns once it passes
   * 45.
   */
  private static int dialogueTimer;
  public static Sprite3 portraitAnimation;
  public static Sprite2[] actors;
  public static Sprite2[] effects;
  private static int stateTimer;
  private static boolean backgroundDirty;
  public static boolean optionsRedrawNeeded;
  public static int bannerX;
  public static boolean bannerVisible;
  static int screenWidth = 320;
  static int screenHeight = 240;
  private static boolean started;
  private static boolean interrupted;

  /**
   * the phase selects the work: 0 enters the screen, 1 runs logic, 2 draws, 3 and 5 restore
   * resumeTrackId from currentSoundId, and 4 clears the popup selection.
   */
  private void handleGameScreen(int phase)
  {
    // on entry, the key state depends on whether the user paused the game, and a new HUD animation
    // is built from sprites[8].
    if (phase == 0)
    {
      sprites[7] = null;
      if (inBattle && hasActiveScripts())
        setSoftKeys(1, -2, false);
      else
        setSoftKeys(-1, -2, false);
      selectorCursor = new Sprite3(sprites[8], 0, 0);
      // alertActive keeps its value only when alertSticky is set.
      if (!alertSticky)
      {
        alertActive = false;
        alertSticky = false;
      }
      // returning from screen 30 or 4 resets counters and level state, then writes the current
      // settings and progress into the shared record before saving it.
      if (previousPhase == 30 || previousPhase == 4)
      {
        Sprite2.selected = null;
        dialogueActive = false;
        resumeTrackId = -1;
        for (int i = 0; i < counters.length; i++)
          counters[i] = 0;
        clearStateBuffer();
        clearRemovedBuffer();
        // the shared record is rebuilt when it is missing, too short or of another version
        byte[] common;
        if ((common = loadRecord("DH5_COMMON")) == null || common.length < 93 || common[0] != 1)
        {
          createDefaultRecords();
          common = loadRecord("DH5_COMMON");
        }
        // the cast comes before the cap, so a bonus of 9 is stored as 7.
        common[6] = (byte) bonus;
        if (common[6] > 7)
          common[6] = 7;
        common[8] = (byte) particleCount;
        common[7] = (byte) highScores[0];
        if (common[7] > 7)
          common[7] = 7;
        common[14] = 0;
        common[11] = (byte) lastTab;
        common[12] = bonusUnlocked ? (byte) 1 : (byte) 0;
        // the score is written big-endian across bytes 15 to 18, so 70000 (0x00011170) is stored
        // as 0x00, 0x01, 0x11, 0x70.
        common[15] = (byte) (checksum >> 24);
        common[16] = (byte) (checksum >> 16);
        common[17] = (byte) (checksum >> 8);
        common[18] = (byte) checksum;
        common[19] = animationPhase;
        common[20] = bonusIndex;
        packStageRecords(common);
        saveRecord("DH5_COMMON", common);
        tick();
      }
      // music resumes on every entry except a return from screen 19.
      if (previousPhase != 19)
        resumeMusic();
      stateTimer = 0;
      activeScores = null;
    }
    if (phase == 3)
      resumeTrackId = currentSoundId & 0xff;
    if (phase == 1)
    {
      // play time stops only when the game is paused and the pause came from the user.
      if (!hasActiveScripts() || !inBattle)
        comboCount += frameDeltaMs;
      tick();
      if (dialogueActive)
      {
        Sprite font = fonts[74];
        String line = dialogueLines[dialogueIndex];
        int linesPerPage = 3;
        int width = menuWidth;
        // style 6 gives a 220-wide box with 8 lines per page, styles 4, 5 and 7 upward give a
        // 220-wide box with 3 lines, and lower styles use menuWidth.
        int style;
        if ((style = dialogueStyles[dialogueIndex]) == 6)
        {
          width = 220;
          linesPerPage = 8;
        }
        else if (style >= 4)
        {
          width = 220;
        }
        if (line != null)
        {
          short[] layout;
          short lineCount;
          short revealLimit;
          if ((lineCount = (layout = font.wrapText(line, width, false))[0]) > dialogueFirstLine[0] + linesPerPage)
            revealLimit = layout[(dialogueFirstLine[0] + linesPerPage - 1) * 3 + 1];
          else
            revealLimit = layout[(lineCount - 1) * 3 + 1];
          if (dialogueReveal[0] < revealLimit)
          {
            // the reveal grows by 3 per tick until it reaches the page limit; only then does
            // dialogueTimer start counting.
            dialogueReveal[0] += 3;
          }
          else if (++dialogueTimer > 45)
          {
            // page shown long enough: next page, or next line of the dialogue
            if (dialogueFirstLine[0] < lineCount - linesPerPage)
            {
              dialogueFirstLine[0] = dialogueFirstLine[0] + linesPerPage;
              dialogueReveal[0] = 0;
            }
            else
            {
              dialogueReveal[0] = 0;
              dialogueFirstLine[0] = 0;
              dialogueIndex++;
            }
            // dialogueActive is cleared here once the index runs past the last loaded entry.
            if (dialogueIndex >= dialogueCount)
              dialogueActive = false;
            dialogueTimer = 0;
          }
        }
      }
      selectorCursor.update(frameDeltaMs);
      // action 18, or forceRedraw, plays track 11 and switches to screen 13.
      if (getPressedKey() == 18 || forceRedraw)
      {
        playTrack(11);
        setPauseDelay(13);
      }
      // the HUD's offset (selectedSlot) rises 5 pixels per tick and hides only at 375 or beyond
      // while the player's energy divided by 64 is above 2 (energy of 192 or more); once hidden,
      // it goes down and is held at -58.
      if (bannerVisible)
      {
        if ((selectedSlot += 5) >= 375 && Sprite2.player.getEnergy() / 64 > 2)
        {
          selectedSlot = 0;
          bannerVisible = false;
        }
      }
      else if ((selectedSlot -= 5) <= -58)
      {
        selectedSlot = -58;
      }
    }
    // the labelled block lets the tutorial branch leave the whole draw step, which also skips the
    // event prompt at the end.
    drawing:
    {
      if (phase == 2)
      {
        drawBackground();
        if (dialogueActive)
        {
          if (portraitAnimation == null)
            portraitAnimation = new Sprite3(fonts[1], 0, menuTop);
          if (dialogueStyles[dialogueIndex] == 1 || dialogueStyles[dialogueIndex] == 5)
            portraitAnimation.frame = 45;
          selectCache(-1627389952);
          drawTiledRect(graphics, 40, 10, 260, 70);
          graphics.setColor(16777215);
          graphics.drawRoundRect(Layout.screenHeight - 10 - 70, 40, 70, 260, 10, 10);
          drawDialogue();
        }
        renderFrame();
        if (overlayEnabled)
          drawOverlays();
        // the HUD is drawn only when no pause, event, tutorial or alert flag is set, the player's
        // action is outside 57 to 60 and framesInPhase is at least 4; framesInPhase is also read for
        // its parity to alternate blink frames.
        if (!hasActiveScripts() && !isWorldStage() && !isTutorialActive() && !alertRequested && !alertVisible && !alertQueued && !hudHidden
            && (Sprite2.player.action < 57 || Sprite2.player.action > 60) && framesInPhase >= 4)
        {
          if (!statusHidden)
            drawStatusIcon();
          int buttonIcon;
          // the icon choice matters only to drawButton in the unpressed case.
          if (Sprite2.player.facingLeft())
            buttonIcon = 7;
          else
            buttonIcon = 9;
          if (!isWorldStage() && !statusHidden && !cinematicMode && !transitionMode && !Sprite2.busy && !buttonDisabled
              && !Sprite2.locked && gameMode != 1 && Sprite2.player.state != 262144
              && Sprite2.player.state != 196608 && Sprite2.player.state != 327680 && Sprite2.player.action != 37
              && Sprite2.player.action != 28 && Sprite2.player.action != 29
              && Sprite2.player.action != 38 && Sprite2.player.action != 39 && Sprite2.player.action != 33
              && Sprite2.player.action != 47 && Sprite2.player.action != 34
              && Sprite2.player.action != 52 && Sprite2.player.action != 68 && Sprite2.player.action != 70
              && Sprite2.player.action != 66 && Sprite2.player.action != 54
              && Sprite2.player.action != 806 && Sprite2.player.action != 13 && Sprite2.player.action != 10000
              && Sprite2.player.getAnimationId() != 394
              && Sprite2.player.getAnimationId() != 306 && Sprite2.player.getAnimationId() != 393 && !buttonHidden)
          {
            // both frames are centred on the rectangle returned for (30, 10), and frame 34 is
            // drawn over the blinking frame.
            if (buttonPressed)
            {
              // the pressed button blinks between two frames under its label
              if (framesInPhase % 2 == 0)
                sprites[8].drawFrame(graphics, 20, getCellValue(30, 10) + getCellHeight(30, 10) / 2,
                    getCellWidth(30, 10) + getCellOffset(30, 10) / 2, 0, 0, 0);
              else
                sprites[8].drawFrame(graphics, 19, getCellValue(30, 10) + getCellHeight(30, 10) / 2,
                    getCellWidth(30, 10) + getCellOffset(30, 10) / 2, 0, 0, 0);
              sprites[8].drawFrame(graphics, 34, getCellValue(30, 10) + getCellHeight(30, 10) / 2,
                  getCellWidth(30, 10) + getCellOffset(30, 10) / 2, 0, 0, 0);
            }
            else
            {
              drawSelector(34, 9, buttonIcon, 1, buttonPressed);
            }
          }
          if (promptEnabled && !Sprite2.locked)
            drawSelectorIdle(13, 1, 5, 0);
        }
        else if (!alertActive && !alertRequested && !alertVisible && !alertQueued)
        {
          if (isTutorialActive())
          {
            if (hintShown && hintStep == hintTarget)
              drawSelector(11, 1, 5, 0, true);
            if ((Sprite2.isActive || Sprite2.busy) && !hasActiveScripts())
            {
              // with the final flag set and a bonus of 5, drawing stops here, before the status
              // bar and the button.
              if (Sprite2.isFinal && bonus == 5)
                break drawing;
              drawStatusIcon();
              drawSelectorIdle(13, 1, 5, 0);
            }
          }
          else if (hasActiveScripts() && statusPending)
          {
            drawStatusIcon();
            statusPending = false;
          }
        }
        else
        {
          // in the alert branch, every frame rewrites three cells of map layer 31, sets HUD action
          // 9 and draws a marker that alternates between frames 25 and 26.
          mapLayers[31][0][10] = 1;
          mapLayers[31][2][10] = 1;
          mapLayers[31][4][10] = 1;
          selectorCursor.setAnimation(9, -1);
          if (framesInPhase % 2 == 0)
            sprites[8].drawFrame(graphics, 25, markerX, markerY, 0, 0, 0);
          else
            sprites[8].drawFrame(graphics, 26, markerX, markerY, 0, 0, 0);
        }
        if (isWorldStage() && !hasActiveScripts() && Sprite2.player.hasFlag(1073741824))
          drawSelectorIdle(13, 1, 5, 0);
      }
    }
    if (phase == 4)
      selectedIndex = -1;
    if (phase == 5)
      resumeTrackId = currentSoundId & 0xff;
  }

  /**
   * runs on every game screen entry except a return from screen 19.
   */
  private static void resumeMusic()
  {
    if (resumeTrackId >= 0 && level != 0)
      applyTrack(resumeTrackId, level);
  }

  /**
   * the width, page size and reveal limit must be worked out exactly as in phase 1 of
   * handleGameScreen, so that drawing and paging agree; on screens 18 and 19 each draw also
   * advances the reveal by 1.
   */
  private static void drawDialogue()
  {
    Graphics g = graphics;
    Sprite font = fonts[74];
    String line;
    if ((line = dialogueLines[dialogueIndex]) == null)
      return;
    int style = dialogueStyles[dialogueIndex];
    int width = menuWidth;
    int linesPerPage = 3;
    if (style == 6)
    {
      width = 220;
      linesPerPage = 8;
    }
    else if (style >= 4)
    {
      width = 220;
    }
    short[] layout;
    short lineCount;
    short revealLimit;
    if ((lineCount = (layout = font.wrapText(line, width, false))[0]) > dialogueFirstLine[0] + linesPerPage)
      revealLimit = layout[(dialogueFirstLine[0] + linesPerPage - 1) * 3 + 1];
    else
      revealLimit = layout[(lineCount - 1) * 3 + 1];
    if ((phase == 19 || phase == 18) && dialogueReveal[0] < revealLimit)
      dialogueReveal[0]++;
    // the text is drawn from the page's first line, with at most linesPerPage lines, and is cut
    // off at the current reveal count.
    font.drawTextLines(g, line, layout, 166, 40, dialogueFirstLine[0], linesPerPage, 3, dialogueReveal[0]);
    font.finishText();
    font.resetText();
  }

  /**
   * loads entries first to last of the text group into the dialogue arrays, and a last below first
   * loads a single entry. It returns true only when the entries were loaded and no dialogue was
   * active, though the arrays are overwritten in both cases. A call with first -1 or with
   * suppression set loads nothing and clears dialogueSuppressed, so suppression skips one call
   * only.
   */
  public static boolean startDialogue(int id, int group, int first, int last)
  {
    if (first != -1 && !dialogueSuppressed)
    {
      dialogueId = id;
      if (last < first)
        last = first;
      dialogueCount = last - first + 1;
      for (int i = 0; i < dialogueCount; i++)
      {
        // each entry starts with a speaker digit and a style digit
        String entry = getText(group, first + i);
        // each entry must hold at least two leading digits: "13Hello" gives speaker 1, style 3 and
        // the line "Hello".
        dialogueSpeakers[i] = entry.charAt(0) - 48;
        dialogueStyles[i] = entry.charAt(1) - 48;
        dialogueLines[i] = entry.substring(2, entry.length()).trim();
      }
      dialogueIndex = 0;
      for (int i = 0; i < 2; i++)
      {
        dialogueReveal[i] = 0;
        dialogueFirstLine[i] = 0;
      }
      if (dialogueActive)
        return false;
      return true;
    }
    dialogueSuppressed = false;
    return false;
  }

  /**
   * the group goes in the bits above the low 10 and the index is ORed into them, so group 3, index
   * 5 gives id 3077; an index of 1024 or more would spill into the group bits.
   */
  static String getText(int group, int index)
  {
    return getString2(group << 10 | index);
  }

  /**
   * bonus is reset to 0 and then replaced by hudAlpha when that is positive.
   */
  private static void resetLevelView()
  {
    queuedCommand = 1;
    bonus = 0;
    activeScores = allIds;
    resetCounters();
    cameraTarget = 18;
    loadLevelCounters();
    if (hudAlpha > 0)
      bonus = hudAlpha;
  }

  /**
   * pages through 12 texts, ids 89 to 100, with sequenceStep as the page index. Offset 0 loads the first
   * page, 1 handles scrolling and page keys, and 2 draws.
   */
  private static void updateTextPage(int offset)
  {
    if (offset == 0)
    {
      setSoftKeys(-1, -1, false);
      currentText = getString2(89);
      Sprite sprite = fonts[74];
      String text = currentText;
      fontMetrics = sprite.wrapText(text, 300, false);
      // messageX holds the pixel height of the wrapped text, and messageY is its scroll offset.
      messageX = fonts[74].getLinesHeight(fontMetrics[0]);
      messageY = 0;
      sequenceStep = 0;
    }
    if (offset == 1)
    {
      // the text scrolls up one pixel on every other tick and jumps back to 0 once it has fully
      // passed the top, that is once messageY + messageX < 0.
      if (framesInPhase % 2 == 0)
      {
        if (messageY + messageX < 0)
          messageY = 0;
        else
          --messageY;
      }
      int action;
      if ((action = getPressedKey()) == 19)
      {
        playTrack(12);
        setPauseDelay(previousPhase);
        resetKeyState();
      }
      else if ((action == 3) || (action == 10))
      {
        playTrack(13);
        // the page wraps around, so going back from page 0 shows page 11 (text id 100).
        --sequenceStep;
        if (sequenceStep < 0)
          sequenceStep = 11;
        currentText = getString2(89 + sequenceStep);
        Sprite sprite = fonts[74];
        String text = currentText;
        fontMetrics = sprite.wrapText(text, 300, false);
        messageX = fonts[74].getLinesHeight(fontMetrics[0]);
        messageY = 0;
      }
      else if ((action == 4) || (action == 12))
      {
        playTrack(13);
        ++sequenceStep;
        if (sequenceStep >= 12)
          sequenceStep = 0;
        currentText = getString2(89 + sequenceStep);
        Sprite sprite = fonts[74];
        String text = currentText;
        fontMetrics = sprite.wrapText(text, 300, false);
        messageX = fonts[74].getLinesHeight(fontMetrics[0]);
        messageY = 0;
      }
    }
    if (offset == 2)
    {
      graphics.setColor(0);
      fillRect(graphics, 0, 0, screenWidth, screenHeight, true);
      fonts[74].setPalette(1);
      fonts[74].drawString(graphics, getString2(38), Layout.halfScreenWidth, 20, 17);
      fonts[74].drawString(graphics, "" + (sequenceStep + 1) + "/" + 12, Layout.halfScreenWidth, Layout.bottomRowY, 17);
      // text up to 160 pixels tall is drawn centred; taller text scrolls inside the clipped band
      // from 50 to 210.
      if (messageX <= 160)
      {
        fonts[74].drawTextLines(graphics, currentText, fontMetrics, Layout.halfScreenWidth, Layout.halfScreenHeight, 0,
            fontMetrics[0], 3, -1);
      }
      else
      {
        // text taller than the window scrolls inside a clipped band
        setClipRect(graphics, 0, 50, Layout.screenWidth, 160, true);
        fonts[74].drawTextLines(graphics, currentText, fontMetrics, Layout.halfScreenWidth, 50 + messageY, 0,
            fontMetrics[0], 17, -1);
        setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
      }
      Sprite2.drawIcon(sprites[2], 5, Layout.halfScreenWidth - 80, Layout.bottomRowY + 10, 0, -1);
      Sprite2.drawIcon(sprites[2], 6, Layout.halfScreenWidth + 80, Layout.bottomRowY + 10, 0, -1);
      Sprite2.frameCount += 1;
      renderFrame(11, 0);
    }
  }

  /**
   * drives the options menu. Entry builds the item list, removes items 39 and 41 and creates an
   * offscreen buffer; offset 3 saves the cursor and must release that buffer; offset 1 toggles
   * options; offset 2 draws.
   */
  private void updateMenu(int offset)
  {
    if (offset == 0)
    {
      setItemList(4, costTable, 10);
      removeListItem(39, true);
      removeListItem(41, true);
      setSoftKeys(-1, -1, false);
      loadLayer(4, 27, 0, 26, 0, 3);
      createBuffer(screenHeight, screenWidth);
      clearBuffer(0);
      backgroundDirty = true;
      resetTransition();
      animDirection = 1;
      animPhase = 0;
      optionsRedrawNeeded = true;
    }
    if (offset == 3)
    {
      enemyY[4] = selectedIndex;
      releaseBuffer();
    }
    if (offset == 1)
    {
      moveCursor2();
      int action;
      if ((action = getPressedKey()) != 18 && action != 5 && action != 11)
      {
        if (action == 19)
        {
          playTrack(12);
          queuedCommand = 4;
          cameraTarget = 13;
        }
      }
      else
      {
        // toggle the option under the cursor
        if ((itemCodes[selectedIndex] & 0xfffffff) == 82)
        {
          // turning sound effects on plays track 11 as feedback; settings are saved
          // after every toggle.
          if (soundEffectsEnabled = !soundEffectsEnabled)
          {
            stopAll();
            playTrack(11);
          }
          saveCommon();
        }
        else if ((itemCodes[selectedIndex] & 0xfffffff) == 6)
        {
          if (!(isVisible = !isVisible))
          {
            try
            {
              // any failure while stopping the music is ignored, so the setting still changes and
              // is saved.
              stopMusic();
            }
            catch (Exception ex)
            {
            }
          }
          else
          {
            stopAll();
            setTrack(menuMusic, true);
          }
          saveCommon();
        }
        optionsRedrawNeeded = true;
      }
      animateTransition(true);
      Sprite2.render(0);
    }
    if (offset == 2)
    {
      optionsRedrawNeeded = true;
      if ((true) || (forceRedraw))
      {
        // the background is redrawn into the buffer only when backgroundDirty is set; every other
        // frame just copies the buffer to the screen.
        if (backgroundDirty)
        {
          setTargetGraphics(bufferGraphics);
          drawRectToScreen(0, 0, Layout.screenWidth, Layout.screenHeight, 15448926, 14113306, 32);
          drawText(getString2(36), 9, 3, 0, 0);
          setTargetGraphics((Graphics) null);
          backgroundDirty = false;
        }
        drawBuffer(graphics);
        renderLayer(27);
        if (!messageBoxOpen)
          renderFrame(11, 0);
        optionsRedrawNeeded = false;
      }
    }
  }

  /**
   * a yes/no panel whose cursor starts on the first row when sound effects are on. Confirm and back
   * both set pending action 4 with target 15.
   */
  private void updateConfirmMenu(int phase)
  {
    if (phase == 0)
    {
      setItemList(-1, hudCoords, 10);
      selectedIndex = soundEffectsEnabled ? 0 : 1;
      setSoftKeys(-1, -1, false);
      animDirection = 1;
      animPhase = 0;
      optionsRedrawNeeded = true;
    }
    if (phase == 1)
    {
      moveCursor2();
      int action;
      if ((action = getPressedKey()) != 18 && action != 5 && action != 11)
      {
        if (action == 19)
        {
          queuedCommand = 4;
          cameraTarget = 15;
        }
      }
      else
      {
        queuedCommand = 4;
        cameraTarget = 15;
      }
      animateTransition(true);
      Sprite2.render(0);
    }
    if (phase == 2 && (optionsRedrawNeeded || forceRedraw))
    {
      drawBackground();
      // the panel opens from the middle as the transition advances
      int clipWidth = screenWidth * animPhase / 300;
      int clipX = screenWidth - clipWidth >> 1;
      setClipRect(graphics, clipX, 0, clipWidth, screenHeight, true);
      selectCache(-2147483393);
      drawTiledRect(graphics, BarLayout.panelX, BarLayout.panelY, BarLayout.panelWidth, BarLayout.panelHeight);
      drawTiledRect(graphics, BarLayout.panelX, BarLayout.titleBarY, BarLayout.panelWidth, 20);
      graphics.setColor(-1);
      drawRect(graphics, BarLayout.panelX, BarLayout.panelY, BarLayout.panelWidth, BarLayout.panelHeight, true);
      drawRect(graphics, BarLayout.panelX, BarLayout.titleBarY, BarLayout.panelWidth, 20, true);
      int centerY;
      // min(entryCount2, visibleCount) rows are shown, starting (rows - 1) * 35 above the panel centre
      // and 70 apart; row indices wrap modulo entryCount2.
      int rowY = (centerY = BarLayout.panelY + (BarLayout.panelHeight >> 1)) - ((entryCount2 < visibleCount ? entryCount2 : visibleCount) - 1) * 35;
      for (int row = 0; row < (entryCount2 < visibleCount ? entryCount2 : visibleCount); row++)
      {
        int item;
        if ((item = (firstVisible + row) % entryCount2) >= 0)
        {
          // without enemyState, each row is labelled with text 0 followed by its 1-based number.
          String label = enemyState != null ? getString2(itemCodes[item] & 0xfffffff)
              : new StringBuffer().append(getString2(0)).append(" ").append(item + 1).toString();
          fonts[74].measure(label.toUpperCase(), null);
          int textHeight = Sprite.lastHeight;
          // bit 31 outranks the cursor, so a flagged row keeps palette 2 even when selected.
          if ((itemCodes[item] & 0x80000000) == Integer.MIN_VALUE)
          {
            fonts[74].setPalette(2);
          }
          else if (row + firstVisible == selectedIndex)
          {
            fonts[74].setPalette(0);
            int barX = BarLayout.panelX + 1;
            int barWidth = BarLayout.panelWidth;
            int barY = rowY - (textHeight >> 1);
            // the highlight is made of two gradient halves, modes 8 and 4, with the right half one
            // pixel narrower.
            fillGradient(barX, barY, barWidth >> 1, textHeight, 2236962, -1, 8);
            fillGradient(barX + (barWidth >> 1), barY, (barWidth >> 1) - 1, textHeight, 2236962, -1, 4);
          }
          else if ((itemCodes[item] & 0x10000000) == 268435456)
          {
            fonts[74].setPalette(2);
          }
          else
          {
            fonts[74].setPalette(1);
          }
          fonts[74].drawString(graphics, label.toUpperCase(), screenWidth >> 1, rowY, 3);
        }
        rowY += 70;
      }
      setClipRect(graphics, 0, 0, screenWidth, screenHeight, true);
      optionsRedrawNeeded = false;
    }
  }

  /**
   * every non-null array must be full of entries, because release is called on each one; the
   * arrays themselves are kept, and only their slots are set to null.
   */
  static void releaseActors()
  {
    if (actors != null)
    {
      for (int i = 0; i < actors.length; i++)
      {
        actors[i].release();
        actors[i] = null;
      }
    }
    if (effects != null)
    {
      for (int i = 0; i < effects.length; i++)
      {
        effects[i].release();
        effects[i] = null;
      }
    }
  }

    /*
     * Holds the game's shared static state on a Canvas, loads the current stage's tile layer and
     * collision map, and parses and runs a binary script table that moves the camera and sprites over
     * time. loadScripts splits the table into per-script entries and must run before startScript or
     * updateScripts. startScript arms a script by zeroing its frame counter in chunkOffset.
     * updateScripts then advances every armed script once per call: it interpolates positions toward
     * the targets of each entry's current group, sets animations and flags, and on completion unlocks
     * control and starts any queued script. handleState and handleTextState are phase dispatchers: 0
     * initialises, 1 handles a key, 2 paints, and 4 and 5 toggle visibility.
     */
  private static int[][] columnByY;
  private static int[][] wildcard;
  private static String infoBar;
  public static boolean skipRequested;
  private int[] cellRow;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Map width in tiles, read from entry 6; it is 0 on world stages, so tileAt then reports 20 for
   * every cell.
   */
  private static int columns;
  /**
   * Map height in tiles, read alongside columns.
   */
  private static int jitterTimer;
  private static boolean busy;
  private static int activeScript;
  public static int transitionFrames;
  public static boolean isRestored;
  /**
   * Never exceeds lifeCount; objects found after that limit are not tracked.
   */
  private static int activeObjectCount;

  /**
   * Dispatches one phase of the message screen: 0 clears key state, stops playback and shows
   * string 9; 1 translates the pressed key; 2 paints; 4 hides and 5 shows.
   */
  private static void handleState(int id) {
    int id2;
    if (id == 0) {
      setSoftKeys(-1, -1, false);
      stopAllSafely();
      MessageScreen.show(getString2(9), 0);
    }
    if (id == 1) {
      int i;
      id2 = 0;
      // Several raw key codes share one MessageScreen code; for example 1 or 8 both give 21, and
      // an unlisted key leaves 0.
      switch (i = getPressedKey()) {
        case 1:
        case 8:
          id2 = 21;
          break;

        case 2:
        case 14:
          id2 = 32;
          break;

        case 3:
        case 10:
          id2 = 23;
          break;

        case 4:
        case 12:
          id2 = 24;
          break;

        case 5:
        case 11:
        case 18:
          id2 = 25;
          break;

        // Key 19 falls into default, which only breaks, so its code stays 26.
        case 19:
          id2 = 26;

        default:
          break;
      }
      boolean flag;
      // setPauseDelay(6) runs only when handleKey reports the key as taken.
      if (flag = MessageScreen.handleKey(id2)) {
        setPauseDelay(6);
      }
    }
    if (id == 2) {
      MessageScreen.paint(graphics);
    }
    if (id == 4) {
      MessageScreen.setVisible(false);
    }
    if (id == 5) {
      MessageScreen.setVisible(true);
    }
  }

  /**
   * Text-screen phases: 0 lays out string 66 with font 74, 1 reacts to key 18, and 2 repaints
   * layer 22 and the text, but only when a redraw is flagged.
   */
  private static void handleTextState(int id) {
    if (id == 0) {
      setSoftKeys(-1, -1, false);

      messageText = getString2(66);
      Sprite sprite = fonts[74];
      String message = messageText;
      short fontIndex = mapLayers[22][2][5];

      String text = message;
      Sprite spriteRef = sprite;
      // The layout result is cached in fontMetrics so that phase 2 can draw without measuring
      // again; the width limit comes from mapLayers[22][2][5].
      fontMetrics = sprite.wrapText(text, fontIndex, false);
      redrawNeeded = true;
    }
    int i;
    if (id == 1
        && (i = getPressedKey()) == 18) {
      setPauseDelay(25);
    }
    if (id == 2 && (redrawNeeded || forceRedraw)) {
      // While forceRedraw is set, redrawNeeded is set again, so every later paint phase repaints
      // as well.
      if (forceRedraw) {
        redrawNeeded = true;
      }
      renderLayer(22);
      fonts[74].setPalette(0);
      Sprite sprite = fonts[74];
      Graphics gfx = graphics;
      String text = messageText;
      short[] metrics = fontMetrics;
      int baseX = Layout.halfScreenWidth;
      int baseY = Layout.halfScreenHeight;
      int x = baseX;
      short[] widths = metrics;
      String str = text;
      Graphics target = gfx;
      Sprite spriteRef = sprite;
      // The text is anchored at the screen's centre point, halfScreenWidth by halfScreenHeight.
      sprite.drawTextLines(target, str, widths, x, baseY, 0, -1, 3, -1);
    }
  }

  /** Loads the tile layer and the collision map of the current stage. */
  private static void initMap() {
    // World stages load no tile map; with zero dimensions, tileAt returns 20 for any cell.
    if (isWorldStage()) {
      jitterTimer = 0;
      columns = 0;
      return;
    }
    Sprite3.setViewport(screenWidth2, screenHeight2, 20, 20);

    Sprite3.loadLayer(
        0,
        readEntryBytes(4),
        readEntryBytes(2),
        readEntryBytes(3),
        fonts[76],
        false,
        16,
        0,
        0);

    // map size in tiles
    byte[] sizeData;
    // Entry 6 holds two shorts, width and then height in tiles; for example, 40 by 12 tiles gives
    // a map of 800 by 240 pixels through the factor of 20 below.
    columns = readShort(sizeData = readEntryBytes(6), 0);
    jitterTimer = readShort(sizeData, 2);

    mapWidth = columns * 20;
    mapHeight = jitterTimer * 20;
    collisionMap = readEntryBytes(5);

    // replace 0xFF bytes with 0
    for (int i = 0; i < collisionMap.length; i++) {
      if (collisionMap[i] == -1) {
        collisionMap[i] = 0;
      }
    }
  }

  /**
   * Returns the collision tile value at given coordinates, or 20 outside the map.
   */
  public static int tileAt(int x, int y) {
    // The bounds check keeps reads inside collisionMap; with columns 40, cell (3, 2) reads index
    // 83, and (40, 0) returns 20.
    if (x >= 0 && y >= 0 && x < columns && y < jitterTimer) {
      return collisionMap[x + y * columns];
    }
    return 20;
  }

  public static void pickStageTrack() {
    int roll;
    // A roll of 1 gives 53 and a roll of 2 gives 54; anything else gives 52, and both track
    // fields take the same value.
    resumeTrackId = stageTrackId = (roll = randomRange(1, 4)) == 1 ? 53 : roll == 2 ? 54 : 52;
    trackPickTicks = 1;
  }

  /**
   * Each record is a 1-byte id, an unsigned short kind, short x, short y, a 1-byte count and then
   * count shorts; each record defines one sprite and adds to the save-data size according to its
   * flag bits.
   */
  private static void loadSprites(byte[] data) {
    int pos = 0;
    // save-data size, grown by what each sprite type needs
    int size = 47;
    while (pos < data.length) {
      // type (1 byte)
      int p = pos;
      byte[] source = data;
      int id = source[p] & 0xFF;
      pos++;
      int kind = readShort(data, pos) & 0xFFFF;
      pos += 2;
      short px = readShort(data, pos);
      pos += 2;
      short py = readShort(data, pos);
      pos += 2;
      // number of extra values
      int lenPos = pos;
      byte[] bytes2 = data;
      int count = bytes2[lenPos] & 0xFF;
      pos++;
      int arrLen;
      // The values array is at least 6 long; for example, count 1 gives 4, padded to 6, so slots 4
      // and 5 stay 0.
      if ((arrLen = count + 3) < 6) {
        arrLen = 6;
      }
      int[] values;
      (values = new int[arrLen])[0] = kind;
      values[1] = px;
      values[2] = py;
      for (int k = 3; k < count + 3; k++) {
        values[k] = readShort(data, pos);
        pos += 2;
      }
      Sprite2.spawn(id, values);

      int base = size;
      int spriteId = id;
      // Each flag bit in spriteFlags adds a fixed number of bytes to size; for example, bits 2 and
      // 0x10 add 6 + 8 = 14.
      short info = Tickable.saveMasks[spriteId];
      int extra = 0;
      if ((info & 2) != 0) {
        extra += 6;
      }
      if ((info & 0x10) != 0) {
        extra += 8;
      }
      if ((info & 0x20) != 0) {
        extra += 12;
      }
      if ((info & 4) != 0) {
        extra += 8;
      }
      // Flag 8 adds 4 bytes for each unit of attribute 17, so a value of 5 adds 20.
      if ((info & 8) != 0 && Sprite2.getAttribute(spriteId, 17) > 0) {
        extra += Sprite2.getAttribute(spriteId, 17) << 2;
      }
      if ((info & 0x40) != 0) {
        extra += 8;
      }
      if ((info & 0x80) != 0) {
        extra++;
      }
      size = base + extra;
    }
    Sprite2.player = null;
    Sprite2.reset(0);
    pausedFromStory = false;
    // The buffer is allocated only when it is null, so a later call keeps the earlier buffer at
    // its earlier size.
    if (saveData == null) {
      saveData = new byte[size];
    }
    if (removedObjectRecords == null) {
      removedObjectRecords = new byte[0];
    }
  }

  public static boolean isWorldStage() {
    // Checks that bonus is in range before indexing; colorTable values 1 and 2 mark a world stage.
    if (bonus >= 0
        && bonus < colorTable.length
        && (colorTable[bonus] == 1 || colorTable[bonus] == 2)) {
      return true;
    }
    return false;
  }

  public static boolean isBonusStage() {
    // Indexes colorTable without a check, so bonus must be a valid index here.
    if (colorTable[bonus] == 3) {
      return true;
    }
    return false;
  }

  public static void requestReset() {
    // The next startScript then calls refresh on the player; hasActiveScripts clears the flag once
    // no script is running.
    isDemoOver = true;
  }

  /**
   * The format is a byte count of scripts, then for each script a little-endian id, a byte entry
   * count and two skipped bytes; each entry has a type byte, one more byte, two id bytes for types
   * 2 and 3, a group count, and groups of a 2-byte start time, a byte op count and the ops.
   */
  private static void loadScripts(byte[] data) {
    if (data == null) {
      return;
    }
    int pos = 0;
    short count = (short) data[pos++];
    chunkData = new byte[count][][];
    chunkIndex = new short[count];
    sampleData = new int[count][];
    for (int chunk = 0; chunk < count; chunk++) {
      chunkIndex[chunk] =
          (short)
              ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
      pos += 2;
      byte entries = data[pos++];
      pos += 2;
      chunkData[chunk] = new byte[entries][];
      sampleData[chunk] = new int[entries];
      for (int entry = 0; entry < entries; entry++) {
        int entryStart = pos;
        byte type = data[pos++];
        pos++;
        switch (type) {
          case 2:
            // Types 2 and 3 carry the object id that updateScripts reads from entry bytes 2 and 3.
            pos += 2;
            break;

          case 3:
            pos += 2;
            break;

          default:
            break;
        }
        short opCount = (short) ((data[pos] & 0xFF) + ((data[pos + 1] & 0xFF) << 8));
        pos += 2;
        int opsStart = pos;
        // walk the opcodes only to find where the entry ends
        for (int op = 0; op < opCount; op++) {
          // These two bytes are the group start time that updateScripts reads.
          pos += 2;
          byte ops = data[pos++];
          for (int o = 0; o < ops; o++) {
            byte opcode;
            if ((opcode = data[pos++]) >= 100) {
              // Opcodes of 100 or more report their own operand length through getOpcodeOffset,
              // the same as executeOpcode returns at run time.
              pos += getOpcodeOffset(opcode);
            } else {
              switch (opcode) {
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  pos += 2;
                  pos += 2;
                  break;

                case 22:
                  pos += 2;
                  break;

                case 23:
                case 24:
                case 43:
                case 44:
                  pos += 4;
                  break;

                case 25:
                  pos += 2;
                  break;

                case 32:
                case 42:
                  pos++;
                  break;

                case 34:
                case 35:
                case 36:
                  // 34, 35 and 36 give sub-types 1, 2 and 3, so they skip 4, 6 and 8 bytes, which
                  // is two more than 37 to 39.
                  pos += ((opcode - 34) % 3 + 1 << 1) + 2;
                  break;

                case 37:
                case 38:
                case 39:
                  // 37 skips 2 bytes and 39 skips 6.
                  pos += (opcode - 34) % 3 + 1 << 1;
                  break;

                case 99:
                  pos += 8;
                  break;

                default:
                  break;
              }
            }
          }
        }
        int length = pos - entryStart;
        chunkData[chunk][entry] = new byte[length + 2];
        // The first group's offset within the entry; for example, a type 2 entry has a header of 1
        // + 1 + 2 + 2 = 6 bytes, so it starts at 6.
        sampleData[chunk][entry] = opsStart - entryStart;
        System.arraycopy(data, entryStart, chunkData[chunk][entry], 0, length);
        // keep the ops offset in the last two bytes
        chunkData[chunk][entry][length] = (byte) sampleData[chunk][entry];
        chunkData[chunk][entry][length + 1] = (byte) (sampleData[chunk][entry] >> 8);
      }
    }
    // Every script starts idle because resetScripts fills chunkOffset with -1.
    chunkOffset = new short[count];
    resetScripts();
  }

  /** Resets all slot frame data and clears the script list. */
  private static void resetScripts() {
    busy = false;
    demoTimer = -1;
    transitionFrames = 0;
    if (chunkOffset != null) {
      int i = 0;
      while (i < chunkOffset.length) {
        chunkOffset[i++] = -1;
      }
    }
    if (chunkIndex != null) {
      for (int i = 0; i < chunkIndex.length; i++) {
        byte[][] chunkEntries = chunkData[i];
        for (int j = 0; j < chunkEntries.length; j++) {
          byte[] entry = chunkEntries[j];
          // restore the read position kept at the end of the entry
          sampleData[i][j] =
              (entry[entry.length - 2] & 0xFF)
                  + (entry[entry.length - 1] << 8 & 0xFF);
        }
      }
    }
    blockingSlot = -1;
    // timedCommandSlots must already hold at least 20 rows of 9 or more cells.
    for (int i = 0; i < 20; i++) {
      timedCommandSlots[i][0] = -1;
      timedCommandSlots[i][8] = -1;
    }
  }

  /** Starts the script at the given index. */
  public static void startScript(
      int scriptId,
      boolean jumpAllowed,
      boolean forceStart,
      boolean loadAllowed) {
    // scriptId is an index into chunkOffset, not an id; convert with findScriptIndex, and a
    // negative index does nothing.
    isRestored = false;
    if (scriptId < 0) {
      return;
    }
    // The last script of a stage's table ends the stage: while it runs the current level's flags
    // are 65536, so its dialogue opens the results page instead of story pages.
    Engine.current.flags = scriptId == chunkIndex.length - 1 ? 65536 : 0;
    Sprite2.scrollState = 0;
    if (isWorldStage()) {
      Sprite2.scrollSpeed = 0;
    }
    canJump = jumpAllowed;
    canLoad = loadAllowed;
    if (isDemoOver) {
      Sprite2.player.refresh();
    }
    // Skippable or forced scripts request a 30-frame transition.
    if (jumpAllowed || forceStart) {
      transitionFrames = 30;
    }
    chunkOffset[scriptId] = 0;
    // A queued script other than this one is cancelled with -2, so it does not start when this one
    // ends.
    if (demoTimer >= 0 && scriptId != demoTimer) {
      demoTimer = -2;
    }
    inBattle = false;
    // canJump lets updateScripts skip the script on key 19 or skipRequested.
    if (canJump) {
      inBattle = true;
      setSoftKeys(1, -2, false);
    } else {
      setSoftKeys(-1, -2, false);
    }
    activeScript = scriptId;

    // Script index 20 on bonus 0 is the only case that sets flagW.
    if (scriptId == 20 && bonus == 0) {
      flagW = true;
      return;
    }
    flagW = false;
  }

  public static int findScriptIndex(int id) {
    // A linear scan, so with duplicate ids the lowest index wins.
    for (int i = 0; i < chunkIndex.length; i++) {
      if (chunkIndex[i] == id) {
        return i;
      }
    }
    return -1;
  }

  public static boolean hasActiveScripts() {
    // Besides answering, a false result clears isDemoOver; this also happens when no scripts are
    // loaded.
    if (chunkOffset != null) {
      for (int i = 0; i < chunkOffset.length; i++) {
        if (chunkOffset[i] >= 0) {
          return true;
        }
      }
    }
    isDemoOver = false;
    return false;
  }

  /**
   * Runs one frame of the opcode stream of each active script.
   */
  private static void updateScripts() {
    // The deltas are cleared each call, so they hold only this frame's camera step.
    Sprite2.cameraDx = 0;
    Sprite2.cameraDy = 0;

    if (canJump && (isKeyHeld(19) || skipRequested)) {
      isDemo = true;
      skipRequested = false;
      gameOver = false;
      resetKeyState();
      playTrack(11);
    }
    for (int i = 0; i < chunkIndex.length; i++) {
      if (chunkOffset[i] >= 0) {
        boolean checkTerm = true;
        byte[][] chunk = chunkData[i];
        // tick is the value before the increment, so a script's first frame sees tick 0.
        short tick = chunkOffset[i]++;
        for (int i3 = 0; i3 < chunk.length; i3++) {
          Sprite2 target = null;
          byte[] entryBytes = chunk[i3];
          // A finished entry releases its tracked object and is skipped.
          if (sampleData[i][i3] >= entryBytes.length - 2) {
            removeObject(i3);
            continue;
          }
          byte type;
          // If a type 2 entry's sprite is missing, the whole entry is skipped for this frame and
          // its read position stays put.
          switch (type = entryBytes[0]) {
            case 2:
              target = Sprite2.findById(entryBytes[2] & 0xFF | (entryBytes[3] & 0xFF) << 8);
              if (target == null) {
                continue;
              }
              break;

            case 3:
              short s2;
              // The key packs the object id into the high 16 bits, the script index into bits 8 to
              // 15 and the entry index into the low 8; for example, id 5, script 1 and entry 2
              // give 0x00050102.
              int key =
                  (s2 = (short) ((entryBytes[2] & 0xFF) | (entryBytes[3] & 0xFF) << 8))
                          << 16
                      | i << 8
                      | i3;
              target = null;
              for (int i6 = 0; i6 < activeObjectCount; i6++) {
                if (activeObjects[i6] != null && activeObjects[i6].scriptKey == key) {
                  target = activeObjects[i6];
                  break;
                }
              }
              break;

            default:
              break;
          }
          // break search leaves the block when the target is already tracked, so no object is
          // listed twice.
          search:
          {
            if (target != null) {
              target.setActive(true);
              target.setFlag(65536);
              int slot = i3;
              Sprite2 found = target;
              for (int i5 = 0; i5 < activeObjectCount; i5++) {
                if (activeObjects[i5] == found) {
                  break search;
                }
              }
              if ((activeObjectCount < lifeCount)) {
                activeObjectIds[activeObjectCount] = slot;
                activeObjects[activeObjectCount++] = found;
              }
            }
          }
          int pos = sampleData[i][i3];
          int x = 0;
          int y = 0;
          short endTime = -1;
          // The start time of the group being read; the group's ops run every frame until tick
          // reaches it.
          short startTime = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
          pos += 2;
          byte count = entryBytes[pos++];
          for (int j = 0; j < count; j++) {
            byte op;
            if ((op = entryBytes[pos++]) >= 100) {
              pos += executeOpcode(op, entryBytes, pos, tick, startTime, target, i);
            } else {
              switch (op) {
                case 11:
                case 12:
                case 21:
                case 31:
                case 41:
                  short p1 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  short p2 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  // Targets are taken only while the group's start is still ahead or current, and
                  // endTime then enables the step toward them below.
                  if (tick <= startTime) {
                    x = p1;
                    y = p2;
                    // For op 21, a negative coordinate keeps the target's current one; on world
                    // stages y comes from the 8.8 fixed value.
                    if (op == 21) {
                      if (p1 < 0) {
                        x = target.x;
                      }
                      if (p2 < 0) {
                        if (isWorldStage()) {
                          y = target.yFixed >> 8;
                        } else {
                          y = target.y;
                        }
                      }
                    }
                    // Op 12 treats the point as a centre by subtracting half the panel size.
                    if (op == 12) {
                      x -= Layout.halfPanelWidth;
                      y -= Layout.halfPanelHeight;
                    }
                    if (op == 11 || op == 12) {
                      if (tick == startTime) {
                        Sprite2.snapCamera();
                      }
                      // keep the camera inside the map
                      if (x < 0) {
                        x = 0;
                      } else if (x > mapWidth - Layout.panelWidth && mapWidth > 0) {
                        x = mapWidth - Layout.panelWidth;
                      }
                      if (!isWorldStage()) {
                        if (y < 0) {
                          y = 0;
                        } else if (y > mapHeight - Layout.panelHeight) {
                          y = mapHeight - Layout.panelHeight;
                        }
                      }
                    }
                    endTime = startTime;
                  }
                  // place an actor at its start position on the first frame
                  if (type == 3 && tick == 0 && startTime == 0) {
                    if (isWorldStage()) {
                      target.setX(p1);
                      target.setYFixed(p2 << 8);
                    } else {
                      target.setPosition(p1, p2);
                    }
                    target.refresh();
                  }
                  break;

                case 22:
                case 32:
                case 42:
                  // Byte-sized ids are read as unsigned, so -1 becomes 255; op 22 reads a 2-byte
                  // id instead.
                  if (startTime <= tick) {
                    int id = entryBytes[pos];
                    if (op == 22) {
                      id =
                          (short)
                              ((entryBytes[pos] & 0xFF)
                                  | (entryBytes[pos + 1] & 0xFF) << 8);
                    }
                    if (id < 0) {
                      id += 256;
                    }
                    target.playAnimation(id);
                  }
                  if (op == 22) {
                    pos += 2;
                  } else {
                    pos++;
                  }
                  break;

                case 23:
                case 43:
                  if (startTime <= tick) {
                    // The first three operand bytes select flags 1, 2 and 128; four bytes are
                    // consumed to match loadScripts.
                    if (entryBytes[pos] != 0) {
                      target.setFlag(1);
                    }
                    if (entryBytes[pos + 1] != 0) {
                      target.setFlag(2);
                    }
                    if (entryBytes[pos + 2] != 0) {
                      target.setFlag(128);
                    }
                  }
                  pos += 4;
                  break;

                case 24:
                case 44:
                  if (startTime <= tick) {
                    if (entryBytes[pos] != 0) {
                      target.clearFlag(1);
                    }
                    if (entryBytes[pos + 1] != 0) {
                      target.clearFlag(2);
                    }
                    if (entryBytes[pos + 2] != 0) {
                      target.clearFlag(128);
                    }
                  }
                  pos += 4;
                  break;

                case 25:
                  pos += 2;
                  break;

                case 34:
                case 35:
                case 36:
                  // 34 to 36 consume two more bytes, then fall through to the shared sub-type
                  // skip, matching loadScripts.
                  pos += 2;
                  // falls through
                case 37:
                case 38:
                case 39:
                  int subType;
                  if ((subType = (op - 34) % 3 + 1) >= 1) {
                    pos += 2;
                  }
                  if (subType >= 2) {
                    pos += 2;
                  }
                  if (subType >= 3) {
                    pos += 2;
                  }
                  break;

                case 99:
                  p1 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  p2 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  short p3 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  short p4 = (short) ((entryBytes[pos] & 0xFF) | (entryBytes[pos + 1] & 0xFF) << 8);
                  pos += 2;
                  Sprite2 other = Sprite2.findById(p1);
                  // The link is made only on the exact start tick, even though the group is read
                  // on every earlier frame.
                  if (tick == startTime) {
                    Sprite2.link(other, p2, p3, p4);
                  }
                  break;

                default:
                  break;
              }
            }
          }
          // The read position moves on only once tick has reached startTime; before that, the same
          // group is read again each frame.
          if (startTime == tick) {
            sampleData[i][i3] = pos;
          } else if (startTime < tick) {
            sampleData[i][i3] = pos;
          }
          // Any unfinished entry keeps the script alive for this frame.
          if (sampleData[i][i3] < entryBytes.length - 2) {
            checkTerm = false;
          }
          // move the camera or the target a step toward the goal
          if (endTime >= 0) {
            // Type 1 entries move the camera; other types move their target. On world stages y is
            // kept in 8.8 fixed point.
            if (type == 1) {
              if (isWorldStage()) {
                Sprite2.cameraDx =
                    (x - Sprite2.cameraX)
                        / (endTime - tick + 1);
                Sprite2.cameraX += Sprite2.cameraDx;
                Sprite2.cameraDy =
                    (y - (Sprite2.cameraYFixed >> 8))
                        / (endTime - tick + 1)
                        << 8;
                Sprite2.cameraYFixed += Sprite2.cameraDy;
              } else {
                Sprite2.cameraDx =
                    (x - Sprite2.cameraX) / (endTime - tick + 1);
                Sprite2.cameraX += Sprite2.cameraDx;
                Sprite2.cameraDy =
                    (y - Sprite2.cameraY) / (endTime - tick + 1);
                Sprite2.cameraY += Sprite2.cameraDy;
                Sprite2.moveCamera(Sprite2.cameraX, Sprite2.cameraY, 0, 3);
              }
            } else {
              if (target != null) {
                if (isWorldStage()) {
                  target.setX(
                      target.x + (x - target.x) / (endTime - tick + 1));
                  target.setYFixed(
                      target.yFixed
                          + ((y << 8) - target.yFixed) / (endTime - tick + 1));
                } else {
                  target.setPosition(
                      target.x + (x - target.x) / (endTime - tick + 1),
                      target.y + (y - target.y) / (endTime - tick + 1));
                }
              }
            }
          }
        }
        // Once every entry has finished, the script is marked -2, locks are lifted, and
        // transitionFrames is zeroed only if no other script is still running.
        if (checkTerm) {
          int savedTransition = transitionFrames;
          int script = i;
          inBattle = false;
          Sprite2.controlLocked = false;
          inputLocked = false;
          Sprite2.movementLocked = false;
          boolean none = true;
          chunkOffset[script] = -2;
          for (int i5 = 0; i5 < chunkOffset.length; i5++) {
            if (chunkOffset[i5] >= 0) {
              none = false;
            }
          }
          if (none) {
            transitionFrames = 0;
          }
          releaseSlot(script, true);
          removeAllObjects();
          // Without canLoad the script goes back to idle (-1) and its read positions are restored,
          // so it can run again; with canLoad it stays at -2.
          if (!canLoad) {
            int i5 = script;
            chunkOffset[i5] = -1;
            byte[][] chunkEntries = chunkData[i5];
            for (int i6 = 0; i6 < chunkEntries.length; i6++) {
              byte[] entryBytes2 = chunkEntries[i6];
              sampleData[i5][i6] =
                  (entryBytes2[entryBytes2.length - 2] & 0xFF)
                      + (entryBytes2[entryBytes2.length - 1]
                              << 8
                          & 0xFF);
            }
          }

          setSoftKeys(-1, -2, false);
          activeScript = -1;
          Sprite2.setCameraMode(1);
          if (isWorldStage()) {
            Sprite2.scrollSpeed = 0x500;
          }
          // start the queued script, if any
          if (demoTimer >= 0 && !isDemo) {
            int nextScript;
            startScript(nextScript = demoTimer, false, false, true);
            if (savedTransition != 0) {
              transitionFrames = savedTransition;
            }
            byte[][] chunkEntries = chunkData[i];
            for (int i5 = 0; i5 < chunkEntries.length; i5++) {
              byte[] entryBytes2 = chunkEntries[i5];
              sampleData[i][i5] =
                  (entryBytes2[entryBytes2.length - 2] & 0xFF)
                      + (entryBytes2[entryBytes2.length - 1]
                              << 8
                          & 0xFF);
            }
            demoTimer = -1;
          }
        }

        // runSlots is still called on the frame a script finishes, because the running check was
        // made before the script ended.
        runSlots(i);
      }
    }
  }

    /*
     * Runs the game's frame loop on its own thread, pacing repaints, and interprets script opcodes
     * that play sound, set properties, spawn or remove sprites and queue timed commands into the
     * 20-row timedCommandSlots table. Each queued row carries an owner id. runSlots advances that owner's
     * rows every tick, and when one completes it points demoTimer at the script index of the row's
     * target and frees the owner's rows through releaseSlot. A row with duration -1 sets blockingSlot,
     * and while that is positive releaseSlot does nothing. Active objects are kept in a compacted
     * array, an off-screen image can be created, targeted and drawn, and show/hide notifications pause
     * and resume sound and the loop.
     */
    private static boolean inputPending;
    /**
     * Set by initSound while hidden; the run loop only polls while it is true, and drawFrame
     * clears it.
     */
    static boolean inPaint;
    private static long frameStartMs;
    private static boolean firstFrame;
    /**
     * Target frame period in ms for run's pacing; 66 ms gives roughly 15 frames per second.
     */
    private static int baseY = 66;
    private static long prevFrameMs;
  /**
   * Key code to action table that getKeyAction checks before keyMapActions; setKeyMapping writes
   * here.
   */
    private static Hashtable imageCache;
    private static Hashtable keyMapActions;
    private static Random random;
  /**
   * String table entries as raw UTF-8 bytes, loaded once by loadStringTable.
   */
    private static byte[][] frameData;
    /**
     * State code read by the isState* tests and hitTest; setStateCode writes it from
     * updatePending.
     */
    private static int iconAlpha;

    /**
     * Frees every row owned by id, clearing fastMode for each. Only when keepCount is true and the
     * row's kind is 2 is demoTimer set to the script index of the row's target, and to -1 when
     * that index is not positive; the && order means the lookup is skipped otherwise.
     */
    private static void releaseSlot(int id, boolean keepCount) {
        if (blockingSlot > 0) {
            return;
        }
        // An owner may hold several rows, so all 20 are checked instead of stopping at the first
        // match.
        for (int index = 0; index < 20; index++) {
            if (timedCommandSlots[index][8] == id) {
                if (timedCommandSlots[index][1] == 2 && keepCount && (demoTimer = findScriptIndex(timedCommandSlots[index][0])) <= 0) {
                    demoTimer = -1;
                }
                fastMode = false;
                timedCommandSlots[index][0] = -1;
                timedCommandSlots[index][8] = -1;
            }
        }
    }

    /**
     * Advances the rows owned by id for the current tick and handles at most one completion per
     * call. Kind 0 drives the player's effect and completes when Sprite2.hasEvents reports the bit
     * numbered by its type. Kind 2 is a plain timer that completes once its duration has passed.
     * On completion the script jumps to the row's target and the owner's rows are released.
     */
    private static void runSlots(int id) {
        int found = 0;
        int index;
        for (index = 0; index < 20; index++) {
            if (timedCommandSlots[index][8] == id && timedCommandSlots[index][0] != -1) {
                int late;
                // The value is 1 while the row is still inside its duration, and always 1 for
                // duration -1. Example: queued at tick 100 with duration 5, tick 104 gives 4 < 5,
                // so 1; at tick 105 it becomes 0.
                int done = (late = Sprite2.tick - timedCommandSlots[index][7] < timedCommandSlots[index][3] ? 1 : 0) | (timedCommandSlots[index][3] == -1 ? 1 : 0);
                int mode = timedCommandSlots[index][4];
                switch (timedCommandSlots[index][1]) {
                    case 0:
                        {
                            Sprite2 sprite = Sprite2.player;
                            if (done != 0) {
                                // On the tick the row was queued the effect is created with the
                                // duration as its argument. Mode 3 places it at the player's
                                // position plus offsets [5],[6], and mode 4 places it at the
                                // sprite found by id [5], raised by [6]. Any other nonzero mode
                                // clears the effect instead.
                                if (timedCommandSlots[index][7] == Sprite2.tick) {
                                    int slotArg;
                                    if ((slotArg = timedCommandSlots[index][3]) == -1) {
                                        slotArg = -1;
                                    }
                                    if (mode != 0 && 3 != mode && 4 != mode) {
                                        sprite.setEffect(null);
                                    } else {
                                        sprite.setEffect(sprite.createEffect(timedCommandSlots[index][2], slotArg));
                                        if (3 == mode) {
                                            sprite.getEffect().setPosition(sprite.x + timedCommandSlots[index][5], sprite.y + timedCommandSlots[index][6]);
                                        } else if (4 == mode) {
                                            Sprite2 target = Sprite2.findById(timedCommandSlots[index][5]);
                                            sprite.getEffect().setPosition(target.x, target.y + timedCommandSlots[index][6]);
                                        }
                                    }
                                } else {
                                    // On later ticks the effect is restarted when isDemoOver is
                                    // set, repositioned by the same mode rules and stepped once.
                                    if (isDemoOver && sprite.getEffect() != null) {
                                        sprite.getEffect().restart();
                                    }
                                    if (3 == mode) {
                                        sprite.getEffect().setPosition(sprite.x + timedCommandSlots[index][5], sprite.y + timedCommandSlots[index][6]);
                                    } else if (4 == mode) {
                                        Sprite2 target = Sprite2.findById(timedCommandSlots[index][5]);
                                        sprite.getEffect().setPosition(target.x, target.y + timedCommandSlots[index][6]);
                                    }
                                    sprite.updateEffect();
                                }
                                if (Sprite2.hasEvents(1 << timedCommandSlots[index][2], false)) {
                                    found = 1;
                                    if (sprite.getEffect() != null) {
                                        sprite.finishEffect();
                                    }
                                }
                                break;
                            }
                            // Once the duration has run out without the flag, the effect is
                            // cancelled and the row stays queued.
                            if (sprite.getEffect() != null) {
                                sprite.cancelEffect();
                            }
                            break;
                        }
                    case 2:
                        if (done == 0) {
                            found = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Stops the scan at the first completed row, so index still names that row below.
            if (found != 0) {
                break;
            }
        }
        if (found != 0) {
            // A non-positive script index becomes -1 in demoTimer.
            if ((demoTimer = findScriptIndex(timedCommandSlots[index][0])) <= 0) {
                demoTimer = -1;
            }
            // Cleared before the release, which does nothing while blockingSlot is positive, so
            // the owner's rows are freed and later releaseSlot calls are no longer blocked.
            if (blockingSlot > 0) {
                blockingSlot = -1;
            }
            releaseSlot(timedCommandSlots[index][8], false);
            // In this mode the owner's script keeps running within the same tick until it stops
            // being the active script or no scripts remain.
            if (Sprite2.checkMode(1)) {
                while (hasActiveScripts() && activeScript == id) {
                    updateScripts();
                }
            }
        }
    }

    private static int getOpcodeOffset(int opcode) {
        return opcodeOffsets[opcode - 100];
    }

    // Operands are read little-endian from the script bytes.
    private static int executeOpcode(int opcode, byte[] code, int pos, int start, int end, Sprite2 sprite, int owner) {
        int offset = getOpcodeOffset(opcode);
        if (start != end) {
            return offset;
        }
        switch (opcode) {
            case 101:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // A demoTimer of -2 turns the jump into -1 instead of a lookup.
                    if (demoTimer != -2) {
                        demoTimer = findScriptIndex(v1);
                        break;
                    }
                    demoTimer = -1;
                    break;
                }
            case 102:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // Negative track ids stop sound, and only -1 and -2 do so; any other negative
                    // id does nothing. In demo mode no stop or play happens on this path.
                    if (v1 < 0 && !isDemo) {
                        if (v1 == -1) {
                            try {
                                releaseFinished();
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                        if (v1 == -2) {
                            try {
                                releaseFinished();
                            } catch (Exception ex) {}
                        }
                        break;
                    }
                    // Ids above 10 are handed to playTrack; smaller ids stop the current sound and
                    // call setTrack, passing whether the second operand is zero.
                    if (v1 > 10 && (v1 != 52 || v1 != 53 || v1 != 54)) {
                        if (!isDemo) {
                            playTrack(v1);
                        }
                        break;
                    }
                    if (!isDemo) {
                        try {
                            releaseFinished();
                        } catch (Exception ex) {}
                        setTrack(v1, v2 == 0);
                        break;
                    }
                    // In demo mode track 3 is left running rather than restarted.
                    if (v1 != 3) {
                        try {
                            releaseFinished();
                        } catch (Exception ex) {}
                        setTrack(v1, v2 == 0);
                    }
                    break;
                }
            case 103:
                if (!isDemo) {
                    try {
                        releaseFinished();
                    } catch (Exception ex) {}
                }
                break;
            case 104:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if (!isDemo) {
                        // The third operand is a single byte, and zero is passed as true.
                        Sprite2.setProperty(v1, v2, (code[pos] & 0xff) == 0);
                    }
                    break;
                }
            case 105:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // Loads text with 2 + bonus as its second argument and switches to screen 19
                    // only if the load succeeds, and sets pausedFromStory.
                    if (!isDemo && startDialogue(v1, 2 + bonus, v2, v3)) {
                        setPauseDelay(19);
                        pausedFromStory = true;
                    }
                    break;
                }
            case 106:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    sprite.runAction(v1, v2, v3, (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8)), sprite);
                    break;
                }
            case 107:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    // Operand layout is 2+2+4+2+4+4+4 = 22 bytes: three shorts interleaved with
                    // four 32-bit ints, all little-endian.
                    int typeArg = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int param2 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    int param3 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    pos += 4;
                    int param4 = (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8) + ((code[pos + 2] & 0xff) << 16)
                            + ((code[pos + 3] & 0xff) << 24);
                    int ownerCopy = owner;
                    int param4Copy = param4;
                    int param3Copy = param3;
                    int param2Copy = param2;
                    short v3Copy = v3;
                    int typeCopy = typeArg;
                    short v2Copy = v2;
                    short v1Copy = v1;
                    // Store the command in the first free slot; a duration of -1 blocks until it completes.
                    int slot = 0;
                    // When all 20 rows are occupied, the loop ends without writing anything, so
                    // the command is not queued.
                    while (true) {
                        if (slot >= 20) {
                            break;
                        }
                        if (timedCommandSlots[slot][0] == -1) {
                            timedCommandSlots[slot][0] = v1Copy;
                            timedCommandSlots[slot][1] = v2Copy;
                            timedCommandSlots[slot][2] = typeCopy;
                            timedCommandSlots[slot][3] = v3Copy;
                            timedCommandSlots[slot][4] = param2Copy;
                            timedCommandSlots[slot][5] = param3Copy;
                            timedCommandSlots[slot][6] = param4Copy;
                            timedCommandSlots[slot][7] = Sprite2.tick;
                            timedCommandSlots[slot][8] = ownerCopy;
                            if (v3Copy == -1) {
                                blockingSlot = ownerCopy;
                            }
                            break;
                        }
                        slot++;
                    }
                    break;
                }
            case 110:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v3 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v4 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    int mode = code[pos] & 0xff;
                    // The spawned sprite's params are copied into a 10-entry array, which requires
                    // params.length to be at most 10. Operands 2–4 and the mode byte go into
                    // entries 6–9, and its single target is the sprite whose id is the first
                    // operand.
                    Sprite2 sprite1 = Sprite2.create(-8, Sprite2.spawnX, Sprite2.spawnY);
                    int[] stats = new int[10];
                    System.arraycopy(sprite1.params, 0, stats, 0, sprite1.params.length);
                    stats[6] = v2;
                    stats[7] = v3;
                    stats[8] = v4;
                    stats[9] = mode;
                    sprite1.params = stats;
                    sprite1.targets = new Sprite2[1];
                    sprite1.targets[0] = Sprite2.findById(v1);
                    break;
                }
            case 111:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    Sprite2 sprite1 = null;
                    // Ids of 0 or below never look anything up, so nothing is removed.
                    if (v1 > 0) {
                        sprite1 = Sprite2.findById(v1);
                    }
                    if (sprite1 != null) {
                        sprite1.remove();
                    }
                    break;
                }
            case 113:
                // Sound failures are swallowed, so a missing or broken player cannot stop the
                // script.
                try {
                    if (isPlaying() && !isDemo) {
                        playSoundSlot(0, 200);
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 114:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    pos += 2;
                    short v2 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    resumeTrackId = v1;
                    level = v2;
                    break;
                }
            case 115:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    // In demo mode the operand is read but cursorPos is left unchanged.
                    if (!isDemo) {
                        short v2 = v1;
                        cursorPos = v1;
                    }
                    break;
                }
            case 116:
                {
                    short v1 = (short) ((code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8));
                    short v2 = v1;
                    short v3 = v1;
                    flashBlackTicks = v1;
                    break;
                }
            default:
                break;
        }
        return offset;
    }

    /**
     * Removes the first active object whose id matches and does nothing if none does. Before
     * compaction it flags the object, drops the selection if it pointed there and restores its
     * saved animation. That last step is skipped when savedAnimation holds the sentinel compared
     * here.
     */
    private static void removeObject(int id) {
        for (int index = 0; index < activeObjectCount; index++) {
            if (activeObjectIds[index] == id) {
                activeObjects[index].setFlag(65536);
                if (activeObjects[index] == Sprite2.selected) {
                    Sprite2.clearSelected();
                }
                if (activeObjects[index].linkedAnim != -86065491) {
                    boolean wasSet = activeObjects[index].hasFlag(4194304);
                    // savedAnimation packs two values: 0x00030005 restores with 0x00030000 from
                    // the high half and 5 from the low half.
                    activeObjects[index].playLinkedAnimation(activeObjects[index].getAnimationId(), activeObjects[index].linkedAnim & ~0xffff, activeObjects[index].linkedAnim & 0xffff);
                    if (activeObjects[index] == Sprite2.player) {
                        // For the player, whether flag 4194304 was set is read before the restore.
                        // If it was, the player's y is moved back by its offset, its state is
                        // reset unless state 1 holds, and the animator is stepped back one frame.
                        if (wasSet) {
                            activeObjects[index].setMode(-1);
                            int fromIdx = activeObjects[index].getOffsetY();
                            activeObjects[index].setY(activeObjects[index].y - fromIdx);
                            if (!activeObjects[index].hasState(1)) {
                                activeObjects[index].resetState();
                            }
                            activeObjects[index].animator.setFrame(activeObjects[index].animator.getFrame() - 1);
                        }
                        activeObjects[index].refresh();
                        // A player left in action 131072 or 196608 is put back into 131072 unless
                        // Sprite2 reports a lock.
                        if ((Sprite2.player.action == 131072 || Sprite2.player.action == 196608) && !Sprite2.isLocked()) {
                            activeObjects[index].setAction(131072, 0);
                        }
                    }
                }
                // Shifts later entries down one place to close the gap; the loop stops early when
                // it reaches lifeCount - 1 and clears that entry instead.
                for (int shift = index; shift < activeObjectCount; shift++) {
                    if (shift == lifeCount - 1) {
                        activeObjects[shift] = null;
                        activeObjectIds[shift] = 0;
                        break;
                    }
                    activeObjects[shift] = activeObjects[shift + 1];
                    activeObjectIds[shift] = activeObjectIds[shift + 1];
                }
                activeObjectCount--;
                activeObjects[activeObjectCount] = null;
                return;
            }
        }
    }

    /**
     * Removes entries from the tail one id at a time, so each object runs removeObject's restore
     * logic; every call lowers activeObjectCount, which ends the loop.
     */
    public static void removeAllObjects() {
        while (activeObjectCount > 0) {
            removeObject(activeObjectIds[activeObjectCount - 1]);
        }
        activeObjectCount = 0;
    }

    /**
     * Must run before clearBuffer or paintBuffer, both of which use bufferGraphics.
     */
    private static void createBuffer(int width, int height) {
        bufferGraphics = (bufferImage = Image.createImage(width, height)).getGraphics();
    }

    private static void clearBuffer(int color) {
        // Always fills the whole buffer with black (0).
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
    }

    private static void drawBuffer(Graphics graphics) {
        if (bufferImage != null) {
            // An anchor of 0 is treated by MIDP as TOP|LEFT, so the buffer covers the canvas from
            // its corner; after releaseBuffer nothing is drawn.
            graphics.drawImage(bufferImage, 0, 0, 0);
        }
    }

    private static void releaseBuffer() {
        bufferImage = null;
        bufferGraphics = null;
    }

    private static void paintBuffer() {
        // Redirects drawing to the off-screen buffer; paintToScreen passes null instead of the
        // buffer.
        setTargetGraphics(bufferGraphics);
    }

    private static void paintToScreen() {
        setTargetGraphics((Graphics) null);
    }

    /**
     * Sets instance first, and sets clipCount to -1 so that startThread will launch the loop.
     * firstFrame stays true so that drawFrame will not repaint before run starts. The static actor
     * tables must already be non-null, because their combined length sizes Sprite.reserve. The
     * SoftKeyController is obtained last, after the key tables are built.
     */
    GameManager(Object midletRef, Object displayRef) {
        super();
        Object displayObj = displayRef;
        Object midletObj = midletRef;
        instance = this;
        clipCount = -1;
        firstFrame = true;
        midlet = (MIDlet) midletObj;
        display = (Display) displayObj;
        setFullScreen();
        keyMapActions = new Hashtable<>();
        (imageCache = new Hashtable<>()).put(new Integer(48), new Integer(6));
        imageCache.put(new Integer(49), new Integer(7));
        imageCache.put(new Integer(50), new Integer(1));
        imageCache.put(new Integer(51), new Integer(9));
        imageCache.put(new Integer(52), new Integer(3));
        imageCache.put(new Integer(53), new Integer(5));
        imageCache.put(new Integer(54), new Integer(4));
        imageCache.put(new Integer(55), new Integer(13));
        imageCache.put(new Integer(56), new Integer(2));
        imageCache.put(new Integer(57), new Integer(15));
        imageCache.put(new Integer(35), new Integer(17));
        imageCache.put(new Integer(42), new Integer(16));
        imageCache.put(new Integer(-7), new Integer(19));
        imageCache.put(new Integer(-6), new Integer(18));
        imageCache.put(new Integer(-8), new Integer(24));
        keyMapActions.put(new Integer(-5), new Integer(5));
        keyMapActions.put(new Integer(-1), new Integer(1));
        keyMapActions.put(new Integer(-2), new Integer(2));
        keyMapActions.put(new Integer(-3), new Integer(3));
        keyMapActions.put(new Integer(-4), new Integer(4));
        prevFrameMs = System.currentTimeMillis();
        lastFrameTime = prevFrameMs;
        answers = new int[4];
        keyPressCounts = new int[4];
        cellsX = new int[4];
        cellsY = new int[9];
        leftHeld = false;
        checking = false;
        isReady = false;
        blink = true;
        ((Displayable) this).getWidth();
        ((Displayable) this).getHeight();
        cursorRow = 0;
        cursorCol = 0;
        choiceLocked = false;
        // Keys 50, 52, 54, 56 and 53 are KEY_NUM2, 4, 6, 8 and 5.
        setKeyMapping(false, 50, 8);
        setKeyMapping(false, 52, 10);
        setKeyMapping(false, 54, 12);
        setKeyMapping(false, 56, 14);
        setKeyMapping(false, 53, 11);
        Sprite.reserve(fontPoolTable.length + logoPoolTable.length + sheetPoolTable.length + guiPoolTable.length + tilesetPoolTable.length);
        phase = 1;
        previousPhase = -1;
        pauseDelay = -1;
        stateChangePending = false;
        inGame = true;
        framesInPhase = 0;
        cursorIndex = 0;
        controller = SoftKeyController.getInstance(this);
    }

    public final void hideNotify() {
        // Exceptions from pausing or the 500 ms wait are ignored, so stopping sound and music
        // still happens.
        try {
            stopPlayer();
            Thread.sleep(500L);
        } catch (Exception ex) {}
        releaseFinished();
        stopMusic();
        // With focusSlot at -1, showNotify will not restart track 0 unless something sets it back
        // to 0.
        focusSlot = -1;
        // Sets inPaint, so the run loop idles until drawFrame clears it.
        initSound();
        handleEvent(5);
    }

    public final void showNotify() {
        if (focusSlot == 0) {
            setTrack(0, false);
        }
        GameManager game = this;
        // Resumes the loop and resets frame timing before the event is handled.
        drawFrame();
        handleEvent(4);
    }

    public static void enableInput() {
        inputEnabled = true;
        inputWasEnabled = false;
    }

    public static void disableInput() {
        // Pending input is cleared only when input was enabled; a second call does nothing.
        if (inputEnabled) {
            inputEnabled = false;
            inputWasEnabled = false;
            inputPending = false;
        }
    }

    /**
     * Counts 1 for the base plus one for each bit 2, 4, 8, 0x10, 0x20 of b_4[2] whose paired
     * values are positive. Example: b_4[2] = 6, b_4[5] = 1 and b_4[7] = 2 give 3.
     */
    private static int countEquippedParts() {
        int count = 1;
        if ((Sprite2.player.stats[2] & 2) != 0 && (Sprite2.player.stats[6] > 0 || Sprite2.player.stats[5] > 0)) {
            count++;
        }
        if ((Sprite2.player.stats[2] & 4) != 0 && (Sprite2.player.stats[8] > 0 || Sprite2.player.stats[7] > 0)) {
            count++;
        }
        if ((Sprite2.player.stats[2] & 8) != 0 && (Sprite2.player.stats[10] > 0 || Sprite2.player.stats[9] > 0)) {
            count++;
        }
        if ((Sprite2.player.stats[2] & 0x10) != 0 && Sprite2.player.stats[11] > 0) {
            count++;
        }
        if ((Sprite2.player.stats[2] & 0x20) != 0 && Sprite2.player.stats[12] > 0) {
            count++;
        }
        return count;
    }

    protected final void startThread() {
        // Does nothing while a loop already exists, so one thread at most is started.
        if (clipCount >= 0) {
            return;
        }
        screenWidth2 = 320;
        screenHeight2 = 240;
        iconAlpha = 0;
        long currentTimeMillis = System.currentTimeMillis();
        // The generator is created once and reseeded from the clock on each start.
        if (random == null) {
            random = new Random(currentTimeMillis);
        } else {
            random.setSeed(currentTimeMillis);
        }
        clipCount = 0;
        new Thread(this).start();
    }

    protected static void initSound() {
        // Only the first call pauses SoundSystem; repeated calls while hidden have no effect.
        if (!inPaint) {
            inPaint = true;
            stopPlayer();
        }
    }

    protected final void drawFrame() {
        if (inPaint) {
            long currentTimeMillis;
            // All timing baselines move to now, so run does not treat the time spent hidden as one
            // long frame.
            frameStartMs = currentTimeMillis = System.currentTimeMillis();
            prevFrameMs = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            inPaint = false;
            setFullScreen();
            forceRedraw = true;
            // Before run has started, the repaint is left to the loop.
            if (!firstFrame) {
                ((Canvas) this).repaint();
            }
            // Clears key state so keys held across the pause do not fire.
            resetKeyState();
        }
    }

    /**
     * Size changes are ignored; the logical size stays at the 320×240 set in startThread.
     */
    public final void sizeChanged(int width, int height) {}

    private void setFullScreen() {
        ((Canvas) this).setFullScreenMode(true);
        // Calls setCurrent only when this canvas is not already shown.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    public final void run() {
        try {
            // The constructor has already asked for this canvas to be shown; asking again before
            // that request is served would queue a hideNotify behind it.
            firstFrame = false;
            while (clipCount >= 0) {
                if (!inPaint) {
                    ((Canvas) this).repaint();
                    ((Canvas) this).serviceRepaints();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Clamping keeps currentTimeMillis - lastFrameTime from going negative if the
                    // clock moves backward.
                    lastFrameTime = Math.min(lastFrameTime, currentTimeMillis);
                    if (lastKey >= 0) {
                        if (lastKey == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(lastKey);
                        }
                    } else {
                        // Sleeps for whatever remains of the frame period, at least 1 ms. A 20 ms
                        // frame sleeps 46 ms, and an 80 ms frame sleeps 1 ms.
                        Thread.sleep(Math.max(1L, baseY - (currentTimeMillis - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While inPaint is set the loop only polls every millisecond and does not repaint.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception ex) {
            // Any exception, including an interrupted sleep, ends the loop.
            clipCount = -1;
        }
        // When the loop ends, frame data is dropped and the MIDlet is destroyed, so setting
        // clipCount negative elsewhere shuts down the application.
        frameData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

    /*
     * Drives the game from the canvas repaint. Each paint call runs one frame: it latches the key
     * bitmasks gathered by keyPressed/keyReleased, measures the clamped frame time, and calls
     * handleEvent in a fixed order (3 on resume, 0 on entry, 1 to update, 2 to draw). It then serves
     * any queued sound request packed in pendingSoundRequest and draws the modal message box while messageBoxOpen is set.
     * The other methods are shared helpers: 8-bit fixed-point math, table sine, segment intersection,
     * a reader for an indexed archive that may be split over several files, a string table loader and
     * clip helpers working in rotated coordinates. All state is static, so the stream helpers depend
     * on introStream, currentName, currentIndex and lastScore staying in step with each other.
     */
  private static int[][]          gridTable;
  private static int[]            itemCosts;
  private static Graphics         initialGfx            = null;
  private static Graphics         overlayGraphics       = null;
  private static long             lastPaintMs;
  /**
   * Running total of frameDeltaMs over all frames.
   */
  static int                      retryCount;
  private static int              frameCount;
  /**
   * Per-frame snapshots taken at the start of paint: coinsTotal from keyDownBits (pressed since
   * last frame), keyCount from failCount (released), levelStarts from keyState (held).
   */
  private static int              coinsTotal;
  private static int              keyCount;
  private static int              levelStarts;
  private static int              keyDownBits;
  private static int              failCount;
  /**
   * While positive, input is wiped every frame and it drops by frameDeltaMs; Integer.MAX_VALUE never
   * counts down. At 500 with 40 ms frames, input is wiped for 13 frames.
   */
  private static int              replayCount;
  /**
   * Number of action bits the key queries scan, from bit fpsLimit-1 down to bit 0.
   */
  private static int              fpsLimit               = 25;
  static int                      intersectX;
  static int                      intersectY;
  static final int QUARTER_TURN;
  static final int HALF_TURN;
  static final int THREE_QUARTER_TURN;
  static final int FULL_TURN;
  /**
   * Open archive part, with currentName (base name), currentIndex (part number), streamAvailable
   * (size of part 0 from available()) and entryOffsets (header table). lastScore tracks the read
   * position within this part.
   */
  private static InputStream introStream;
  private static boolean          isLooping;
  private static String           currentName;
  private static int              currentIndex;
  private static int              streamAvailable;
  private static int[]            entryOffsets;
  private static String           footerText;
  private static InputStream      dataStream;
  /**
   * Source for openResourceStream: 1 reads class resources, 3 wraps memoryData from memoryOffset,
   * and 2 or anything else yields null.
   */
  private static int              loadMode;
  private static byte[]           memoryData;
  private static int              memoryOffset;
  private static int              lastScore;
  static short            entryCount;
  /**
   * Holds the single byte read at the start of each entry by seekEntry.
   */
  private static int              comboTimer;
  private static boolean          atEof;
  static int                      panX;
  static int                      panY;
  private static int              lastPointerX;
  private static int              lastPointerY;
  /**
   * Runs one whole frame per repaint. firstFrame marks a frame in progress, and the body is
   * skipped while it or inPaint is set, so a nested paint cannot run the frame twice.
   */
  public final void paint(Graphics gfx)
  {
    Graphics g = gfx;
    GameManager gameManager = this;
    overlayGraphics = g;
    // A gap over three seconds since the last paint restarts sound and calls drawFrame before the
    // frame body.
    long elapsed = System.currentTimeMillis() - lastPaintMs;
    lastPaintMs = System.currentTimeMillis();
    if (elapsed > 3000L && lastPaintMs != 0L)
    {
      initSound();
      gameManager.drawFrame();
    }
    if (!inPaint && !firstFrame)
    {
      firstFrame = true;
      // Latching here and zeroing the accumulators gives every query in this frame the same key
      // state.
      coinsTotal = keyDownBits;
      keyCount = failCount;
      levelStarts = keyState;
      keyDownBits = 0;
      failCount = 0;
      if (replayCount > 0)
      {
        if (replayCount != Integer.MAX_VALUE)
          replayCount -= frameDeltaMs;
        resetKeyState();
      }
      // iconAlpha 1 selects setStateCode(4) and 2 selects setStateCode(0); any other value leaves
      // the state code alone.
      switch (iconAlpha)
      {
        case 1:
          setStateCode(4);
          break;
        case 2:
          setStateCode(0);
          break;
        default:
          break;
      }
      panX = lastPointerX;
      panY = lastPointerY;
      updatePending();
      // Example: prevFrameMs 1000 and now 1040 give 40. A clock that runs backwards gives 0, and a
      // five-second stall gives 1000, so one frame never advances more than a second.
      frameDeltaMs = (int)((frameStartMs = System.currentTimeMillis()) - prevFrameMs);
      if (frameDeltaMs < 0)
        frameDeltaMs = 0;
      if (frameDeltaMs > 1000)
        frameDeltaMs = 1000;
      prevFrameMs = frameStartMs;
      retryCount += frameDeltaMs;
      frameCount++;
      try
      {
        initialGfx = g;
        graphics = g;
        updatePending();
        // On resume, event 3 runs first. The old phase is kept in previousPhase, phase takes the queued
        // pauseDelay and pauseDelay is reset to -1. inGame is then set so event 0 also runs in
        // this same frame.
        if (stateChangePending)
        {
          gameManager.handleEvent(3);
          stateChangePending = false;
          inGame = true;
          previousPhase = phase;
          phase = pauseDelay;
          pauseDelay = -1;
        }
        if (inGame)
        {
          // framesInPhase counts frames and cursorIndex counts milliseconds since event 0; both are
          // advanced after the update below.
          inGame = false;
          framesInPhase = 0;
          cursorIndex = 0;
          gameManager.handleEvent(0);
        }
        if (controller != null)
          controller.tick();
        // While the message box is up, only a few keys close it: 18 in gameMode 1 (actionFlag 1),
        // 11 or 5 in other modes, and 19 sets actionFlag 2 when in gameMode 1 with ghostMode or
        // when actionId is 4. No track is played when actionId is 4.
        if (messageBoxOpen)
        {
          int key = getPressedKey();
          if (gameMode == 1)
          {
            if (key == 18)
            {
              if (actionId != 4)
                playTrack(11);
              queuedCommand = 3;
              menuPending = true;
              actionFlag = 1;
            }
          }
          else if (key == 11 || key == 5)
          {
            if (actionId != 4)
              playTrack(11);
            queuedCommand = 3;
            menuPending = true;
          }
          if ((gameMode == 1 && ghostMode || actionId == 4) && key == 19)
          {
            if (actionId != 4)
              playTrack(12);
            menuPending = true;
            queuedCommand = 3;
            actionFlag = 2;
          }
          animateTransition(true);
          // If the transition just finished, input is wiped so the closing key is not also seen by
          // the game, and the normal update runs in the same frame.
          if (!messageBoxOpen)
          {
            resetKeyState();
            gameManager.handleEvent(1);
          }
        }
        else
        {
          gameManager.handleEvent(1);
        }
        framesInPhase++;
        cursorIndex += frameDeltaMs;
        boolean forced = false;
        // A forced request clears input once here and drops bit 16, so the later branch does not
        // clear it a second time.
        if ((pendingSoundRequest >> 16 & 0x1) != 0)
        {
          stopPlayer();
          pendingSoundRequest &= 65535;
          forced = true;
        }
        // a low byte of 0xFF means no sound request is pending
        if ((pendingSoundRequest & 0xFF) != 255)
        {
          // Player state 400 is Player.STARTED. When nothing is playing, the request is served at
          // once, and OR-ing 255 marks the low byte as none while keeping the upper fields.
          if (musicPlayer == null || musicPlayer.getState() != 400)
          {
            playSoundSlot(pendingSoundRequest & 0xFF, pendingSoundRequest >> 12 & 0xF);
            currentSoundId = pendingSoundRequest;
            pendingSoundRequest |= 255;
          }
          else if ((pendingSoundRequest >> 8 & 0xF) < (currentSoundId >> 8 & 0xF))
          {
            if (!forced)
              stopPlayer();
            playSoundSlot(pendingSoundRequest & 0xFF, pendingSoundRequest >> 12 & 0xF);
            currentSoundId = pendingSoundRequest;
            pendingSoundRequest |= 255;
          }
          else
          {
            // Dropping sets bits 0–11, which marks no request and leaves bits 8–11 at 15.
            pendingSoundRequest |= 4095;
          }
        }
        if (redrawNeeded || forceRedraw)
        {
          graphics.setColor(0);
          int widthCopy = screenWidth2;
          int heightCopy = screenHeight2;
          GameManager.fillRect(graphics, 0, 0, widthCopy, heightCopy, true);
        }
        // While the box is shown, the scene is redrawn every frame under it, so redrawNeeded is
        // kept true.
        if (messageBoxOpen)
        {
          redrawNeeded = true;
          if (true || forceRedraw)
          {
            gameManager.handleEvent(2);
            // The visible band grows from the centre: with screenWidth2 320 and animPhase 150,
            // progress is 160 and cx is (320 - 160) >> 1 = 80.
            int progress = screenWidth2 * animPhase / 300;
            int cx = screenWidth2 - progress >> 1;
            int heightCopy = screenHeight2;
            GameManager.setClipRect(graphics, cx, 0, progress, heightCopy, true);
            int dy = BarLayout.midY;
            int boxWidth = textWidth + 32;
            if (gameMode == 0)
            {
              graphics.setColor(16777215);
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1), BarLayout.barInsetX, boxWidth, BarLayout.barRightX, 10, 10);
              graphics.setColor(0);
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1) + 2, BarLayout.barInsetX + 2, boxWidth - 4, BarLayout.barRightX - 4, 10, 10);
              fonts[74].setStyle(0);
              fonts[74].drawString(graphics, currentText, screenWidth2 >> 1, dy, 3);
              // Bit 9 of the millisecond clock flips every 512 ms, so the prompt blinks at that
              // rate while phase is 10.
              if (phase == 10 && (System.currentTimeMillis() & 0x200L) != 0L)
                fonts[74].drawString(graphics, GameManager.getString2(126), screenWidth2 >> 1, Layout.screenHeight - 20, 3);
            }
            else if (gameMode == 1)
            {
              boxWidth += 74;
              graphics.setColor(16777215);
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1), BarLayout.barInsetX, boxWidth, BarLayout.barRightX, 10, 10);
              graphics.setColor(0);
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1) + 2, BarLayout.barInsetX + 2, boxWidth - 4, BarLayout.barRightX - 4, 10, 10);
              currentText = messageText;
              fonts[74].setStyle(0);
              Sprite s = fonts[74];
              String s1 = currentText;
              int maxWidth = BarLayout.barRightX - 20;
              String textCopy = s1;
              // Wraps the message to 20 pixels less than barRightX, and drawWrapped centres the
              // result on halfScreenWidth and halfScreenHeight.
              fontMetrics = s.wrapText(textCopy, maxWidth, false);
              Sprite s2 = fonts[74];
              Graphics target = graphics;
              String s3 = currentText;
              short[] metrics = fontMetrics;
              int x0 = halfScreenWidth;
              int y0 = halfScreenHeight;
              int xCopy = x0;
              short[] metricsCopy = metrics;
              String textCopy2 = s3;
              Graphics graphics2 = target;
              s2.drawTextLines(graphics2, textCopy2, metricsCopy, xCopy, y0, 0, 999, 3, -1);
            }
            // The values are captured before setSoftKeys is given a temporary state for
            // handleInput, and are passed back to setSoftKeys afterwards.
            int leftSoftKeyCopy = leftSoftKey;
            int rightSoftKeyCopy = rightSoftKey;
            boolean cursorCopy = cursorVisible;
            if (gameMode == 1)
            {
              if (ghostMode)
                setSoftKeys(2, 0, true);
              else
                setSoftKeys(-1, 0, true);
              handleInput();
              setSoftKeys(rightSoftKeyCopy, leftSoftKeyCopy, cursorCopy);
            }
            redrawNeeded = false;
          }
        }
        else
        {
          gameManager.handleEvent(2);
          // Phases 18 and 19 draw but skip handleInput.
          if (phase != 18 && phase != 19)
            handleInput();
        }
      }
      catch (Exception e)
      {
        // Any exception in the frame ends it and sets clipCount to -1; firstFrame is still reset
        // below, so the next paint runs.
        clipCount = -1;
      }
      firstFrame = false;
      overlayGraphics = null;
    }
    // forceRedraw only lasts for one paint call.
    forceRedraw = false;
  }
  protected final void keyPressed(int keyCode)
  {
    // Unmapped keys give action 0, so they set bit 0.
    int bit = 1 << GameManager.getKeyAction(keyCode);
    keyDownBits |= bit;
    keyState |= bit;
  }
  protected final void keyReleased(int keyCode)
  {
    // The release is recorded in failCount for the frame snapshot and cleared from the held mask
    // at once.
    int bit = 1 << GameManager.getKeyAction(keyCode);
    failCount |= bit;
    keyState &= ~bit;
  }
  /**
   * Any earlier mapping for the key code is replaced. Because imageCache is checked first, this
   * mapping wins over keyMapActions.
   */
  private static void setKeyMapping(boolean swap, int keyCode, int action)
  {
    Integer key = new Integer(keyCode);
    Hashtable map = imageCache;
    Integer existing;
    if ((existing = (Integer)map.get(key)) != null)
      map.remove(key);
    Integer act = new Integer(action);
    map.put(key, act);
  }
  /**
   * Returns 0 when imageCache is null or neither table maps the key; the action is cut to a byte.
   */
  private static byte getKeyAction(int keyCode)
  {
    Integer key = new Integer(keyCode);
    if (imageCache == null)
      return 0;
    Integer value;
    if ((value = (Integer)imageCache.get(key)) != null)
      return value.byteValue();
    if ((value = (Integer)keyMapActions.get(key)) != null)
      return value.byteValue();
    return 0;
  }
  public static void resetKeyState()
  {
    coinsTotal = 0;
    keyCount = 0;
    levelStarts = 0;
    keyState = 0;
    keyDownBits = 0;
    failCount = 0;
  }
  /**
   * Reads the held mask latched at frame start, not the live keyState.
   */
  public static boolean isKeyHeld(int action)
  {
    if ((levelStarts & (1 << action)) != 0)
      return true;
    return false;
  }
  /**
   * Returns the highest pressed action bit below fpsLimit: coinsTotal 0b10010 gives 4. If only
   * higher bits are set, it returns -1.
   */
  public static int getPressedKey()
  {
    if (coinsTotal == 0)
      return -1;
    int i = fpsLimit;
    while (--i >= 0)
    {
      if ((coinsTotal & (1 << i)) != 0)
        return i;
    }
    return -1;
  }
  /**
   * Same scan as getPressedKey, over the release snapshot.
   */
  public static int getReleasedKey()
  {
    if (keyCount == 0)
      return -1;
    int i = fpsLimit;
    while (--i >= 0)
    {
      if ((keyCount & (1 << i)) != 0)
        return i;
    }
    return -1;
  }
  public static boolean isKeyPressed(int action)
  {
    if ((coinsTotal & (1 << action)) != 0)
      return true;
    return false;
  }
  public static boolean isKeyReleased(int action)
  {
    if ((keyCount & (1 << action)) != 0)
      return true;
    return false;
  }
  static void clearStatus(String message)
  {
  }
  /**
   * Drops 8 fractional bits with half rounding up: 383 gives 1 and 384 gives 2. The arithmetic
   * shift makes -128 give 0.
   */
  static final int roundShift8(int value)
  {
    return value + 128 >> 8;
  }
  /**
   * XOR is non-negative exactly when both sign bits match; zero counts as positive.
   */
  private static boolean sameSign(long value1, long value2)
  {
    if ((value1 ^ value2) >= 0L)
      return true;
    return false;
  }
  /**
   * With max above min the result is in [min, max): min 3, max 7 gives 3 + r % 4, so 3..6. Equal
   * bounds return max.
   */
  static int randomRange(int min, int max)
  {
    if (max != min)
    {
      int r;
      if ((r = random.nextInt()) < 0)
        r = 0 - r;
      return min + r % (max - min);
    }
    return max;
  }
  // table lookup over a full turn, mirrored from the first quadrant
  static int sin(int angle)
  {
    // Quadrants map to a table index: the second by HALF_TURN - i, the third by i - HALF_TURN and
    // the fourth by FULL_TURN - i. The second and third negate the entry, and negative angles use
    // their absolute value.
    if (angle < 0)
      angle = 0 - angle;
    int i;
    if ((i = angle & FULL_TURN - 1) <= QUARTER_TURN)
      return sineTable[i];
    if (i < HALF_TURN)
    {
      int mirror = HALF_TURN - i;
      return 0 - sineTable[mirror];
    }
    if (i <= THREE_QUARTER_TURN)
    {
      int mirror = i - HALF_TURN;
      return 0 - sineTable[mirror];
    }
    int mirror = FULL_TURN - i;
    return sineTable[mirror];
  }
  /**
   * Divides sin(QUARTER_TURN - angle) shifted left 8 by sin(angle), giving 8 fractional bits. It
   * returns Integer.MAX_VALUE where sin(angle) is 0, to avoid dividing by zero.
   */
  static int tan(int angle)
  {
    int s;
    if ((s = sin(angle)) == 0)
      return Integer.MAX_VALUE;
    return (sin(QUARTER_TURN - angle) << 8) / s;
  }
  // segment intersection: 1 and the crossing point in intersectX/intersectY on a hit,
  // 0 on a miss, -1 for parallel segments
  static int lineIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
  {
    // Bounding boxes are tested first so most misses return before any multiplication.
    long dx = x2 - x1;
    long dx2 = x3 - x4;
    int minX;
    int maxX;
    if (dx < 0L)
    {
      minX = x2;
      maxX = x1;
    }
    else
    {
      minX = x1;
      maxX = x2;
    }
    if (dx2 > 0L)
    {
      if (maxX < x4 || x3 < minX)
        return 0;
    }
    else if (maxX < x3 || x4 < minX)
    {
      return 0;
    }
    long dy = y2 - y1;
    long dy2 = y3 - y4;
    int minY;
    int maxY;
    if (dy < 0L)
    {
      minY = y2;
      maxY = y1;
    }
    else
    {
      minY = y1;
      maxY = y2;
    }
    if (dy2 > 0L)
    {
      if (maxY < y4 || y3 < minY)
        return 0;
    }
    else if (maxY < y3 || y4 < minY)
    {
      return 0;
    }
    long px = x1 - x3;
    long py = y1 - y3;
    // denom1 / denom2 is the position along the first segment and check / denom2 the position
    // along the second. Both must lie in 0..1, which is tested by sign so no division is needed.
    long denom1 = dy2 * px - dx2 * py;
    long denom2;
    if ((denom2 = dy * dx2 - dx * dy2) > 0L)
    {
      if (denom1 < 0L || denom1 > denom2)
        return 0;
    }
    else if (denom1 > 0L || denom1 < denom2)
    {
      return 0;
    }
    long check = dx * py - dy * px;
    if (denom2 > 0L)
    {
      if (check < 0L || check > denom2)
        return 0;
    }
    else if (check > 0L || check < denom2)
    {
      return 0;
    }
    // A zero denominator reaches here only when both range tests pass on zero values, meaning
    // parallel or collinear segments.
    if (denom2 == 0L)
      return -1;
    // Adding half the divisor with the quotient's sign rounds to nearest. Example: (0,0)-(10,0)
    // against (5,-5)-(5,5) gives denom1 50 and denom2 100, so x = 0 + (500 + 50) / 100 = 5 and y =
    // 0.
    long n = denom1 * dx;
    long round = GameManager.sameSign(n, denom2) ? denom2 >> 1 : -denom2 >> 1;
    intersectX = (int)(x1 + (n + round) / denom2);
    n = denom1 * dy;
    round = GameManager.sameSign(n, denom2) ? denom2 >> 1 : -denom2 >> 1;
    intersectY = (int)(y1 + (n + round) / denom2);
    return 1;
  }
  /**
   * 8-bit fixed-point product rounded half up: 384 (1.5) times 640 (2.5) gives 960 (3.75). The
   * long product avoids overflow.
   */
  static final int fixedMul(int a, int b)
  {
    return (int)((long)a * b + 128 >> 8);
  }
  /**
   * Shifts one extra bit, adds 1 and halves to round: 768 / 512 gives (393216 / 512 + 1) >> 1 =
   * 384, which is 1.5. A zero divisor throws ArithmeticException.
   */
  static final int fixedDiv(int a, int b)
  {
    return (int)(((long)a << 8 << 1) / b + 1L) >> 1;
  }
  private static void openResource(String name)
  {
    // An archive already open under the same name is kept, which preserves its read position.
    if (introStream != null && name != null && name.compareTo(currentName) == 0)
      return;
    loadMode = 1;
    int index = 0;
    GameManager.openStream(name, index, null, 0);
  }
  private static InputStream openStream(String name, int index, byte[] key, int flags)
  {
    footerText = name;
    memoryData = null;
    memoryOffset = 0;
    if (introStream != null)
    {
      // The same archive at the same part is returned as is. A different part of it is only
      // closed, keeping the name and offset table; a different archive is fully reset.
      if (name != null && name.compareTo(currentName) == 0)
      {
        if (currentIndex == index)
          return introStream;
        GameManager.closeStream();
      }
      else
      {
        GameManager.resetStream();
      }
    }
    if (introStream == null)
    {
      try
      {
        // Parts after the first are separate resources with a suffix: "data" part 2 opens
        // "data.2".
        if (index > 0)
          name = new StringBuffer().append(name).append(".").append(index).toString();
        InputStream stream = GameManager.openResourceStream(name);
        currentIndex = index;
        isLooping = stream.markSupported();
        if (index == 0)
        {
          currentName = name;
          streamAvailable = stream.available();
          // header: 16-bit entry count, then 32-bit little-endian entry offsets
          int count = (stream.read() & 255) + ((stream.read() & 255) << 8);
          entryCount = (short)count;
          stream.available();
          entryOffsets = new int[count];
          for (int i = 0; i < count; ++i)
          {
            int offset = 0;
            offset += stream.read() & 255;
            offset += (stream.read() & 255) << 8;
            offset += (stream.read() & 255) << 16;
            offset += (stream.read() & 255) << 24;
            entryOffsets[i] = offset;
          }
          // lastScore tracks the position in the stream; after the header it is set to
          // entryOffsets[0], treating that offset as where the header ends. Later parts start at
          // 0. Any failure is swallowed, and the last stream kept in introStream, or null, is
          // returned.
          lastScore = entryOffsets[0];
        }
        else
        {
          lastScore = 0;
        }
        introStream = stream;
      }
      catch (Throwable throwable) { }
    }
    return introStream;
  }
  private static void closeStream()
  {
    try
    {
      if (introStream != null)
      {
        try
        {
          introStream.close();
        }
        catch (Throwable throwable) { }
        introStream = null;
        // dataStream is dropped together with introStream.
        dataStream = null;
      }
    }
    catch (Throwable throwable) { }
  }
  /**
   * Forgetting the name and table forces the next openResource to read the header again.
   */
  private static void resetStream()
  {
    GameManager.closeStream();
    currentName = null;
    entryOffsets = null;
  }
  private static int seekEntry(int index)
  {
    // entryOffsets[index + 1] must exist, so the last table value only marks an end. One byte is
    // read into comboTimer first, so the returned length excludes it: offsets 10 and 25 give 14.
    int start = entryOffsets[index];
    int end = entryOffsets[index + 1];
    int length = end - start;
    --length;
    int offset = start;
    int slot = 0;
    try
    {
      // the archive may be split over several files of streamAvailable bytes each
      while (offset >= streamAvailable)
      {
        offset -= streamAvailable;
        ++slot;
      }
      InputStream stream;
      (stream = GameManager.openStream(currentName, slot, null, 0)).available();
      // Streams only skip forward, so a target behind the current position needs the part reopened
      // from its start.
      if (lastScore > offset)
      {
        GameManager.closeStream();
        stream = GameManager.openStream(currentName, slot, null, 0);
      }
      stream.skip(offset - lastScore);
      for (int i = 0; i < 1; ++i)
      {
        int value = 0;
        value += (byte)stream.read() & 255;
        comboTimer = value;
      }
      atEof = false;
      // lastScore now points just past the leading byte.
      lastScore = offset + 1;
    }
    catch (Throwable throwable) { }
    return length;
  }
  private static byte[] readEntry(String name, int index, boolean decrypt)
  {
    byte[] data = null;
    GameManager.openResource(name);
    try
    {
      int length = GameManager.seekEntry(index);
      InputStream stream = introStream;
      int available = stream.available();
      data = new byte[length];
      int offset = 0;
      int readLength = length;
      // Each read is capped at the part's available() count. A short read moves to part
      // currentIndex + 1 and continues into the same buffer. Errors leave data partly filled, or
      // null if allocation was not reached.
      while (readLength > 0)
      {
        int count = Math.min(readLength, available);
        int n = GameManager.readBytes(stream, data, offset, count);
        offset += n;
        lastScore += n;
        readLength -= n;
        if (readLength == 0 || n == -1)
          break;
        index = currentIndex + 1;
        stream = GameManager.openStream(name, index, null, 0);
        available = stream.available();
      }
    }
    catch (Throwable throwable) { }
    return data;
  }
  /**
   * Maps any read exception to -1, which readEntry treats as end of data.
   */
  private static int readBytes(InputStream stream, byte[] buffer, int offset, int length)
  {
    try
    {
      return stream.read(buffer, offset, length);
    }
    catch (Exception e)
    {
      return -1;
    }
  }
  private static void selectResource(String name)
  {
    GameManager.openResource(name);
  }
  private static InputStream openResourceStream(String name)
  {
    InputStream stream = null;
    // Mode 3 serves the rest of memoryData from memoryOffset; mode 1 uses
    // Class.getResourceAsStream through the String class.
    if (loadMode == 3)
    {
      stream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
    }
    else if (loadMode != 2)
    {
      if (loadMode == 1)
      {
        Class self = "".getClass();
        InputStream resourceAsStream;
        stream = resourceAsStream = self.getResourceAsStream(name);
      }
    }
    return stream;
  }
  /**
   * In memory mode the buffer is dropped too before asking for garbage collection.
   */
  private static void releaseResources()
  {
    GameManager.resetStream();
    if (loadMode == 3)
      memoryData = null;
    System.gc();
  }
  private static byte[] readEntryBytes(int index)
  {
    return GameManager.readEntry(currentName, index, false);
  }
  /**
   * Returns 0 if the read throws and -1 at end of stream; lastScore advances by one either way.
   */
  private static int readByte()
  {
    int value = 0;
    try
    {
      value = dataStream.read();
    }
    catch (Exception e) { }
    ++lastScore;
    return value;
  }
  /**
   * Always reports and counts the requested length, whatever was actually read.
   */
  private static int readFully(byte[] buffer, int offset, int length)
  {
    int pos = 0;
    int remaining = length;
    try
    {
      while (remaining > 0)
      {
        int read = dataStream.read(buffer, pos, remaining);
        remaining -= read;
        pos += read;
      }
    }
    catch (Exception e) { }
    lastScore += length;
    return length;
  }
  private static Object readObject(int index)
  {
    ByteArrayInputStream stream;
    return GameManager.readValue(stream = new ByteArrayInputStream(GameManager.readEntryBytes(index)));
  }
  /**
   * Loads only once. Format: one count byte, then per entry one length byte and its bytes, so at
   * most 255 entries of 255 bytes. dataStream is swapped for the table's stream and restored
   * afterwards, so a reader in progress is not disturbed.
   */
  private static void loadStringTable(String name)
  {
    if (frameData == null)
    {
      InputStream savedStream = dataStream;
      dataStream = GameManager.openResourceStream(name);
      int count;
      frameData = new byte[count = GameManager.readByte()][];
      for (int i = 0; i < count; ++i)
      {
        int length = GameManager.readByte();
        frameData[i] = new byte[length];
        GameManager.readFully(frameData[i], 0, length);
      }
      try
      {
        dataStream.close();
      }
      catch (Exception e) { }
      dataStream = savedStream;
    }
  }
  /**
   * Indexes past the table, and bytes that fail UTF-8 decoding, give an empty string.
   */
  static String getString(int index)
  {
    if (index >= frameData.length)
      return "";
    try
    {
      return new String(frameData[index], "UTF-8");
    }
    catch (Exception e)
    {
      return "";
    }
  }
  /**
   * Passing null goes back to the Graphics of the current frame.
   */
  private static void setTargetGraphics(Graphics graphics)
  {
    if (graphics == null)
      GameManager.graphics = initialGfx;
    else
      GameManager.graphics = graphics;
  }
  /**
   * Components are packed without masking, so each must stay within 0..255 or it spills into its
   * neighbour.
   */
  private static void setColorRgb(Graphics graphics, int red, int green, int blue)
  {
    graphics.setColor(red << 16 | green << 8 | blue);
  }
  /**
   * Four helpers report the clip. With flip they use a quarter-turn-rotated frame: the offset
   * becomes Y, and the end becomes the distance from the right edge of a clipTotalWidth-wide
   * surface. A Sprite software clip, where clipRight holds the width and clipTotalHeight the
   * height, takes precedence over the Graphics clip.
   */
  static final int getClipOffset(Graphics gfx, boolean flip)
  {
    if (Sprite.targetBuffer != null)
    {
      if (flip)
        return Sprite.clipY;
      return Sprite.clipX;
    }
    if (flip)
      return gfx.getClipY();
    return gfx.getClipX();
  }
  static final int getClipEnd(Graphics gfx, boolean flip)
  {
    if (Sprite.targetBuffer != null)
    {
      if (flip)
        return Sprite.screenHeight - Sprite.clipX - Sprite.clipWidth;
      return Sprite.clipY;
    }
    if (flip)
      return Sprite.screenHeight - gfx.getClipX() - gfx.getClipWidth();
    return gfx.getClipY();
  }
  static final int getClipSizeA(Graphics gfx, boolean flip)
  {
    if (Sprite.targetBuffer != null)
    {
      if (flip)
        return Sprite.clipHeight;
      return Sprite.clipWidth;
    }
    if (flip)
      return gfx.getClipHeight();
    return gfx.getClipWidth();
  }
  static final int getClipSizeB(Graphics gfx, boolean flip)
  {
    if (Sprite.targetBuffer != null)
    {
      if (flip)
        return Sprite.clipWidth;
      return Sprite.clipHeight;
    }
    if (flip)
      return gfx.getClipWidth();
    return gfx.getClipHeight();
  }
  // clips in rotated coordinates; with a software clip region active it is narrowed instead
  static final void clipRect(Graphics gfx, int y, int width, int height, int depth, boolean mirror)
  {
    // The rotated rectangle maps to x = clipTotalWidth - width - depth, y = y, a horizontal extent
    // of depth and a vertical extent of height.
    int oldHeight = Sprite.screenHeight - width - depth;
    int oldDepth = y;
    int width2 = height;
    int height2 = depth;
    int depth2 = width2;
    if (Sprite.targetBuffer != null)
    {
      // Sizes are turned into right and bottom edges, intersected with max and min, then turned
      // back: clip left 0 width 100 against x 40 width 100 gives left 40 width 60. Disjoint
      // rectangles leave a zero or negative size.
      Sprite.clipWidth += Sprite.clipX;
      Sprite.clipHeight += Sprite.clipY;
      int newRight = height2 + oldHeight;
      int newBottom = depth2 + oldDepth;
      Sprite.clipX = Sprite.clipX > oldHeight ? Sprite.clipX : oldHeight;
      Sprite.clipY = Sprite.clipY > oldDepth ? Sprite.clipY : oldDepth;
      Sprite.clipWidth = Sprite.clipWidth < newRight ? Sprite.clipWidth : newRight;
      Sprite.clipHeight = Sprite.clipHeight < newBottom ? Sprite.clipHeight : newBottom;
      Sprite.clipWidth -= Sprite.clipX;
      Sprite.clipHeight -= Sprite.clipY;
    }
    else
    {
      gfx.clipRect(oldHeight, oldDepth, height2, depth2);
    }
  }

    /*
     * Draws on a screen turned a quarter turn, loads packed string tables, and keeps one saved record
     * per store. Each drawing helper maps the caller's point (x, y) to screen (screenHeight - y -
     * extent, x) and swaps width and height. It then draws into Sprite's software target buffer when
     * one is set, or through a Graphics otherwise. Byte helpers and a recursive value reader parse
     * little-endian data. loadSection fills the frame tables for a section, and decodeSection turns
     * them into dialogLines strings and drops the raw bytes, which getString2 serves lookups from. The
     * RecordStore helpers open the store, touch record 1 and close it again within each call.
     */
 
  private static boolean soundDataLoaded;
 

  public static boolean focusFlag;
  /**
   * Counts bytes taken from a stream: one per successful readUnsignedByte, and the requested
   * length for each readFully.
   */
  private static int bytesRead;

  /**
   * For each of the 32 slots, holds the section index loaded there, or -1 when the slot is empty.
   */
  private static int[] frameWidths;
  /**
   * Holds the encoded text bytes of each section until decodeSection releases them.
   */
  private static byte[][] frameMasks;
  /**
   * Holds the number of strings in each section, capped at 1024 by loadTable.
   */
  private static int[] frameHeights;
  /**
   * Holds, per section, count + 1 offsets into its bytes; entry 0 stays 0 from allocation, and
   * entry n ends string n - 1.
   */
  private static int[][] frameOffsets;

  /**
   * Holds the decoded strings per section; once set, getString2 answers from here.
   */
  private static String dialogLines[][];

  /**
   * Non-null only between openStore and closeStore.
   */
  private static RecordStore recordStore;

  // Drawing is rotated: the caller's y becomes the screen x (mirrored), the caller's x becomes the screen y.
  static final void setClipRect(Graphics graphics, int i1, int i2, int i3, int i4, boolean z) {
    int i5;
    // Example with screenHeight 240: a rectangle at y 10 with height 20 starts at screen x 240 -
    // 10 - 20 = 210, so it spans 210 to 229, which mirrors caller rows 10 to 29.
    i5 = Sprite.screenHeight - i2 - i4;

    // With a software buffer, the clip is only recorded in Sprite's fields; width and height trade
    // places because the axes are swapped.
    if (Sprite.targetBuffer != null) {
      Sprite.clipX = i5;
      Sprite.clipY = i1;
      Sprite.clipWidth = i4;
      Sprite.clipHeight = i3;
      return;
    }

    graphics.setClip(i5, i1, i4, i3);
  }

  static final boolean isReady(Graphics graphics) {
    if (Sprite.targetBuffer != null) {
      return true;
    }

    if (graphics != null) {
      return true;
    }

    return false;
  }

  static final void drawLine(Graphics graphics, int i1, int i2, int i3, int i4, boolean z3D) {
    int i5;
    int i6;
    int i7;
    int i8;

    // The color is read before the buffer check, so graphics must be non-null even when drawing
    // goes to the buffer.
    i5 = graphics.getColor();
    // A single row y becomes pixel column screenHeight - y - 1; with screenHeight 240, row 0 lands
    // on column 239.
    i6 = Sprite.screenHeight - i2 - 1;
    i7 = i1;
    i8 = Sprite.screenHeight - i4 - 1;

    if (Sprite.targetBuffer != null) {
      // getColor returns only the RGB bits, so OR-ing in 0xFF000000 makes the buffer pixel fully
      // opaque.
      Sprite.drawLine(Sprite.targetBuffer, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, i6, i7, i8, i3, i5 | 0xFF000000);
      return;
    }

    graphics.drawLine(i6, i7, i8, i3);
  }

  static final void fillRect(Graphics graphics, int i1, int i2, int i3, int i4, boolean z) {
    int i5;
    int i6;
    int i7;

    i5 = graphics.getColor();
    i6 = Sprite.screenHeight - i2 - i4;
    i7 = i1;

    if (Sprite.targetBuffer != null) {
      Sprite.fillRect(Sprite.targetBuffer, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, i6, i7, i4, i3, i5 | 0xFF000000);
      return;
    }

    graphics.fillRect(i6, i7, i4, i3);
  }

  static final void drawRect(Graphics graphics, int i1, int i2, int i3, int i4, boolean z) {
    int i5;
    int i6;
    int i7;

    i5 = graphics.getColor();
    // The extra -1 offsets for drawRect outlining width + 1 by height + 1 pixels, so the far edge
    // lands where fillRect's would.
    i6 = Sprite.screenHeight - i2 - i4 - 1;
    i7 = i1;

    if (Sprite.targetBuffer != null) {
      Sprite.drawRect(Sprite.targetBuffer, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, i6, i7, i4, i3, i5 | 0xFF000000);
      return;
    }

    graphics.drawRect(i6, i7, i4, i3);
  }

 static final void fillRoundRect(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
    // Always drawn through Graphics; the arc width and height are swapped along with the axes.
    graphics.fillRoundRect(screenHeight2 - i2 - i4, i1, i4, i3, i6, i5);
  }

  static final void fillArc(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
    int i7;
    int i8;
    int i9;
    int i10;
    int i11;
    int i12;

    i7 = i1;
    i8 = Sprite.screenHeight - i2 - i4;
    i9 = i4;
    i10 = i3;
    i11 = i5;
    i12 = i6;

    // Turning the axes moves every angle back by 90 degrees: a caller's upward direction at 90
    // becomes the screen's rightward direction at 0.
    graphics.fillArc(i8, i7, i9, i10, i11 - 90, i12);
  }

  static final void drawArc(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
    int i7;
    int i8;
    int i9;
    int i10;
    int i11;
    int i12;

    i7 = i1;
    i8 = Sprite.screenHeight - i2 - i4;
    i9 = i4;
    i10 = i3;
    i11 = i5;
    i12 = i6;

    graphics.drawArc(i8, i7, i9, i10, i11 - 90, i12);
  }

  static final void drawTiledImage(Graphics graphics, Image image, int i1, int i2, int i3, boolean z) {
    int i4 = 0;
    int i5 = 0;

    if (Sprite.targetBuffer != null) {
      int imageWidth = image.getWidth();
      int strideHeight = image.getHeight();
      // The image is copied through Sprite's shared pixel buffer, so each stripe holds as many
      // whole rows as fit in it.
      int[] rgbBuffer = Sprite.getPixelBuffer((int[]) null);
      int rowsPerStripe = rgbBuffer.length / imageWidth;

      // Copy the image in horizontal stripes that fit the shared pixel buffer.
      for (int startY = 0; rowsPerStripe != 0; ) {
        // Example: a 4096-pixel buffer and an image 100 wide give 40 rows; a 90-row image is
        // copied as 40, 40 and 10 rows, and the next pass clips to 0, which ends the loop.
        rowsPerStripe = rowsPerStripe < strideHeight - startY ? rowsPerStripe : strideHeight - startY;
        readPixels(image, rgbBuffer, 0, imageWidth, 0, startY, imageWidth, rowsPerStripe);
        // Drawn through drawRgbPixels with the main-canvas flag set, so each stripe is turned like
        // every other drawing.
        drawRgbPixels(graphics, rgbBuffer, 0, imageWidth, i1, i2 + startY, imageWidth, rowsPerStripe, false, true, 0, -1, true);
        startY += rowsPerStripe;
      }

      return;
    }

    try {
      // Anchor 20 is TOP | LEFT, and this path places the image at the caller's coordinates
      // without turning them.
      graphics.drawImage(image, i1, i2, 20);
    } catch (Exception e) {
    }
  }

  static final void drawImageRegion(Image image, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
    int i9;
    int i10;

    int i11;
    int i12;
    int i13;
    int flags;
    int i15;
    int i16;
    boolean z;
    z = true;
    flags = 0;
    i16 = 0;
    i15 = 0;
    // The source region always starts at the image origin.
    i11 = 0;
    i12 = i4;
    i13 = i3;

    // Caller anchor bits are remapped to turned Graphics anchors: caller left (4) becomes TOP
    // (16), right (8) becomes BOTTOM (32), top (16) becomes RIGHT (8), bottom (32) becomes LEFT
    // (4), and the two centers swap.
    if ((i8 & 4) != 0) {
      flags = 16;
    }

    if ((i8 & 8) != 0) {
      flags |= 32;
    }

    if ((i8 & 16) != 0) {
      flags |= 8;
    }

    if ((i8 & 32) != 0) {
      flags |= 4;
    }

    if ((i8 & 1) != 0) {
      flags |= 2;
    }

    if ((i8 & 2) != 0) {
      flags |= 1;
    }

    // Rotate the requested transform to match the rotated screen.
    if (i5 == 0) {
      i16 = 5;
    } else if (i5 == 5) {
      i16 = 3;
    } else if (i5 == 3) {
      i16 = 6;
    } else if (i5 == 6) {
      i16 = 0;
    } else if (i5 == 2) {
      i16 = 7;
    } else if (i5 == 7) {
      i16 = 1;
    } else if (i5 == 1) {
      i16 = 4;
    } else if (i5 == 4) {
      i16 = 2;
    } else {
      i16 = i5;
    }

    // No extent is subtracted here, because the remapped anchor already places the region relative
    // to this point.
    i9 = Sprite.screenHeight - i7;
    i10 = i6;

    if (i15 < 0) {
      i13 += i15;
      i15 = 0;
    }

    // Clamps the width to the image; asking for 60 columns of a 50-wide image gives 60 + (50 - 60)
    // = 50.
    if (i15 + i13 >= image.getWidth()) {
      i13 += image.getWidth() - (i15 + i13);
    }

    if (i11 < 0) {
      i12 += i11;
      i11 = 0;
    }

    if (i11 + i12 >= image.getHeight()) {
      i12 += image.getHeight() - (i11 + i12);
    }

    i8 = flags;

    // A region clamped to nothing is not drawn, and any drawRegion failure is ignored.
    if (i12 <= 0 || i13 <= 0) {
      return;
    }

    try {
      graphics.drawRegion(image, i15, i11, i13, i12, i16, i9, i10, i8);
    } catch (Exception ex) {
      return;
    }
  }

  static final void fillTriangle(Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, boolean z) {
    // The edges are also drawn as lines, so the outline reaches the software buffer when one is
    // set, while the fill below always goes through Graphics.
    drawLine(graphics, i1, i2, i3, i4, true);
    drawLine(graphics, i1, i2, i5, i6, true);
    drawLine(graphics, i5, i6, i3, i4, true);
    graphics.fillTriangle(Sprite.screenHeight - i2 - 1, i1, Sprite.screenHeight - i4 - 1, i3, Sprite.screenHeight - i6 - 1, i5);
  }

  static final Image createRgbImage(int[] rgbData, int width, int height, boolean processAlpha) {
    return Image.createRGBImage(rgbData, width, height, processAlpha);
  }

  static final void drawRgbPixels(Graphics graphics, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean mirror, int transform, int mask, boolean isMainCanvas) {
    int i13;

    // For the main canvas, the transform is made to include the axis swap, and the destination is
    // moved onto the turned screen.
    if (isMainCanvas) {
      i13 = height;

      if ((transform & 4) != 0) {
        i13 = width;

        // When the swap bit is already set, it is cleared and both flip bits are toggled instead;
        // for example, 4 becomes 3 while 0 becomes 4.
        int i10 = transform & -5;

        if ((i10 & 2) != 0) {
          i10 &= -3;
        } else {
          i10 |= 2;
        }

        if ((i10 & 1) != 0) {
          i10 &= -2;
        } else {
          i10 |= 1;
        }

        transform = i10;
      } else {
        transform |= 4;
      }

      int i12 = x;
      // i13 is the rectangle's extent along the caller's y axis: height normally, width once the
      // axes are swapped.
      x = Sprite.screenHeight - y - i13;
      y = i12;
    }

    if (Sprite.targetBuffer != null) {
      // Buffer blend mode is 0 without alpha, and with alpha it is 2 when mirror is set and 1
      // otherwise.
      Sprite.drawRgb(Sprite.targetBuffer, Sprite.targetWidth, Sprite.targetHeight, Sprite.targetStride, x, y, rgbData, width, height, processAlpha ? mirror ? 2 : 1 : 0, transform, -1);
      return;
    }

    // Graphics.drawRGB cannot transform, so the pixels are first rewritten by
    // Sprite.transformPixels.
    if (transform != 0) {
      int i9 = 0;
      if ((transform & 4) != 0) {
        i9 = width;
        width = height;
        height = scanlength;
        scanlength = width;
      }

      int i10 = transform;
      rgbData = Sprite.transformPixels(rgbData, width, height, i10, null);

      if ((transform & 4) != 0) {
        height = i9;
      }
    }

    // The translation is removed and its offset added to x and y by hand, then put back, so the
    // caller's Graphics ends with the translation it had.
    int i11 = graphics.getTranslateX();
    i13 = graphics.getTranslateY();
    graphics.translate(-i11, -i13);
    // The block is cut to the clip first: the host's drawRGB does not clip, and fails on a block
    // that reaches past the screen.
    int left = Math.max(x + i11, graphics.getClipX());
    int top = Math.max(y + i13, graphics.getClipY());
    int right = Math.min(x + i11 + width, graphics.getClipX() + graphics.getClipWidth());
    int bottom = Math.min(y + i13 + height, graphics.getClipY() + graphics.getClipHeight());
    if (right > left && bottom > top) {
      if (processAlpha) {
        // The host's drawRGB copies alpha instead of blending it, so blocks with alpha are drawn
        // as an image, which blends.
        int[] block = new int[(right - left) * (bottom - top)];
        for (int row = top; row < bottom; row++)
          System.arraycopy(rgbData, offset + (row - y - i13) * scanlength + left - x - i11, block, (row - top) * (right - left), right - left);
        graphics.drawImage(Image.createRGBImage(block, right - left, bottom - top, true), left, top, 20);
      } else {
        graphics.drawRGB(rgbData, offset + (top - y - i13) * scanlength + left - x - i11, scanlength, left, top, right - left, bottom - top, false);
      }
    }
    graphics.translate(i11, i13);
  }

  static final boolean platformRequest(String url) {
    try {
      // The midlet field must be set before this is called; any exception is reported as false.
      return midlet.platformRequest(url);
    } catch (Exception e) {
      return false;
    }
  }

  static final void readPixels(Image image, int[] buffer, int offset, int scanlength, int x, int y, int width, int height) {
    image.getRGB(buffer, offset, scanlength, x, y, width, height);
  }

  static int writeByte(byte[] b, int offset, byte value) {
    b[offset++] = value;
    return offset;
  }

  static int writeShort(byte[] b, int offset, short value) {
    // Values are stored little-endian and the next free offset is returned, so calls can be
    // chained; writeInt(b, 0, 0x01020304) stores 04 03 02 01 and returns 4.
    b[offset++] = (byte) value;
    b[offset++] = (byte) (value >>> 8);
    return offset;
  }

  static int writeInt(byte[] b, int offset, int value) {
    b[offset++] = (byte) value;
    b[offset++] = (byte) (value >>> 8);
    b[offset++] = (byte) (value >>> 16);
    b[offset++] = (byte) (value >>> 24);
    return offset;
  }

  static byte readByte(byte[] b, int offset) {
    return b[offset];
  }

  static short readShort(byte[] b, int offset) {
    // The short cast sign-extends, so the bytes FF FF read back as -1.
    return((short) ((b[offset++] & 0xFF) | (b[offset] & 0xFF) << 8));
  }

  static int readInt(byte[] b, int offset) {
    return((b[offset++] & 0xFF) | (b[offset++] & 0xFF) << 8 | (b[offset++] & 0xFF) << 16 | (b[offset] & 0xFF) << 24);
  }

  /**
   * Zeroes the whole array by doubling the zeroed prefix: for length 5, it copies 1, then 2, then
   * 1 element.
   */
  private static void fillArray(int[] array, int len) {
    int i1;
    if ((i1 = array.length) > 0) {
      array[0] = 0;
    }

    // Doubles the filled block on each pass.
    for (int i2 = 1; i2 < i1; i2 += i2) {
      System.arraycopy(array, 0, array, i2, (i1 - i2 < i2) ? i1 - i2 : i2);
    }
  }

  private static Object readValue(InputStream in) {
    int header;
    int kind;
    int type;
    int size;
    Object result = null;

    try {
      // Header byte: the high nibble is the type, bit 3 selects a 16-bit size over an 8-bit one,
      // and the low 3 bits select the kind; for example, 0x19 means a short array with a 16-bit
      // size and 16-bit elements.
      header = readUnsignedByte(in);
      type = header >> 4;

      kind = header & 7;

      if ((header & 8) != 0) {
        size = readUnsignedShort(in);
      } else {
        size = readUnsignedByte(in);
      }

      switch (kind) {
        case 0: {
          byte[] array = new byte[size];

          for (int i = 0; i < size; i++) {
            array[i] = (byte) readUnsignedByte(in);
          }

          result = array;
          break;
        }

        case 1: {
          short[] array = new short[size];

          if (type == 0) {
            for (int i = 0; i < size; i++) {
              // Type 0 stores each byte sign-extended through the byte cast, so 0xFF becomes -1.
              array[i] = (byte) readUnsignedByte(in);
            }

          } else {
            for (int i = 0; i < size; i++) {
              array[i] = (short) readUnsignedShort(in);
            }

          }

          result = array;
          break;
        }

        case 2: {
          int[] array = new int[size];

          if (type == 0) {
            for (int i = 0; i < size; i++) {
              array[i] = (byte) readUnsignedByte(in);
            }

          } else if (type == 1) {
            for (int i = 0; i < size; i++) {
              array[i] = (short) readUnsignedShort(in);
            }

          } else {
            for (int i = 0; i < size; i++) {
              array[i] = readIntValue(in);
            }

          }

          result = array;
          break;
        }

        default: {
          Object[] array;

          // Kinds 3 to 7 are nested arrays: kind & 3 picks byte, short or int elements, type 2
          // gives two levels and any other type gives three, and each element is read by
          // recursion.
          switch (kind & 3) {
            case 0:
              if (type == 2) {
                array = new byte[size][];
              } else {
                array = new byte[size][][];
              }
              break;

            case 1:
              if (type == 2) {
                array = new short[size][];
              } else {
                array = new short[size][][];
              }
              break;

            default:
              if (type == 2) {
                array = new int[size][];
              } else {
                array = new int[size][][];
              }
              break;
          }

          for (int idx = 0; idx < size; idx++) {
            array[idx] = readValue(in);
          }

          result = array;
          break;
        }
      }
    } catch (Exception ex) {
    }

    return result;
  }

  private static int readUnsignedByte(InputStream in) throws IOException {
    int val;

    // Only bytes actually read are counted; at end of stream the -1 is returned as is.
    if ((val = in.read()) >= 0) {
      bytesRead++;
    }

    return val;
  }

  private static int readUnsignedShort(InputStream in) throws IOException {
    return(readUnsignedByte(in) & 0xFF) | ((readUnsignedByte(in) & 0xFF) << 8);
  }

  private static int readIntValue(InputStream in) throws IOException {
    return readUnsignedByte(in) & 0xFF | (readUnsignedByte(in) & 0xFF) << 8 | (readUnsignedByte(in) & 0xFF) << 16 | (readUnsignedByte(in) & 0xFF) << 24;
  }

  private static int readFully(InputStream in, byte[] b, int offset, int len) {
    int toRead;
    int readCount;

    readCount = 0;

    toRead = len;

    while (true) {
      if (toRead <= 0) {
        break;
      }
      try {
        int n = (in.read(b, readCount, toRead));
        toRead -= n;
        readCount += n;
      } catch (Exception ex) {
        break;
      }
    }

    // Once the loop ends, bytesRead is advanced by len, and len is returned.
    bytesRead += len;

    return len;
  }

  private static int loadTable(InputStream in) {
    int index = 0;

    try {

      // Table layout: section index byte, string count, count end offsets, then the text bytes
      // whose total length is the last offset.
      index = readUnsignedByte(in);

      frameHeights[index] = readIntValue(in);

      if (frameHeights[index] > 1024) {
        frameHeights[index] = 1024;
      }

      frameOffsets[index] = new int[frameHeights[index] + 1];

      // Example: count 3 with offsets 5, 9 and 12 gives strings at bytes 0 to 5, 5 to 9 and 9 to
      // 12, and a 12-byte text block.
      for (int i = 1; i < frameHeights[index] + 1; i++) {

        frameOffsets[index][i] = readIntValue(in);

      }

      frameMasks[index] = new byte[frameOffsets[index][frameHeights[index]]];

      readFully(in, frameMasks[index], 0, frameMasks[index].length);

    } catch (Exception ex) {
    }

    // On failure, the partly filled tables stay in place and the index read so far, or 0, is
    // returned.
    return index;
  }

  private static void loadSection(String resourceName, int sectionIndex) {
    int i = sectionIndex;
    String name = resourceName;

    // Whatever section occupied this slot is cleared first, so reloading a slot never keeps old
    // strings.
    releaseSection(i);

    // The 32-slot tables are created on first use, with every slot marked empty.
    if (frameWidths == null) {

      frameWidths = new int[32];

      for (int j = 0; j < 32; j++) {
        frameWidths[j] = -1;
      }

      frameMasks = new byte[32][];

      frameOffsets = new int[32][];

      frameHeights = new int[32];

      dialogLines = new String[32][];
    }

    openResource(name);

    // The section index stored for this slot comes from the table header, not from sectionIndex.
    int d1 = loadTable(new ByteArrayInputStream(readEntryBytes(i)));

    frameWidths[i] = d1;

    // Decoding needs the offsets and bytes just loaded, and it releases them once the strings
    // exist.
    decodeSection(frameWidths[i]);

    releaseResources();
  }

  private static String decodeUtf8(byte[] b, int offset, int length) {
    int limit;
    int inIdx;
    int outIdx;

    char[] chars = new char[length];

    outIdx = 0;
    inIdx = offset;

    for (limit = offset + length; inIdx < limit; ) {

      if ((b[inIdx] & 0x80) == 0) {

        chars[outIdx++] = (char) b[inIdx++];

      } else if ((b[inIdx] & 0xE0) == 0xE0 && inIdx + 2 < limit && (b[inIdx + 1] & 0xC0) == 0x80 && (b[inIdx + 2] & 0xC0) == 0x80) {
        chars[outIdx++] = (char) ((b[inIdx] & 15) << 12 | (b[inIdx + 1] & 63) << 6 | b[inIdx + 2] & 63);

        inIdx += 3;

      } else if ((b[inIdx] & 0xC0) == 0xC0 && inIdx + 1 < limit && (b[inIdx + 1] & 0xC0) == 0x80) {
        // Example: C3 A9 gives (3 << 6) | 41 = 233, which is U+00E9.
        chars[outIdx++] = (char) ((b[inIdx] & 31) << 6 | b[inIdx + 1] & 63);

        inIdx += 2;

      } else {
        // Any unexpected or truncated byte makes the whole string empty instead of partly decoded.
        return "";
      }
    }

    return new String(chars, 0, outIdx);
  }

  // The upper bits of the id select the section, the low 10 bits the entry.
  static String getString2(int resId) {
    int i3;
    int i4;
    int i5;
    int i6;
    int i7;
    String text;
    // Example: id 2053 = 2 * 1024 + 5 selects section 2, entry 5.
    i7 = resId >> 10;
    i5 = i7;

    i4 = resId & 1023;
    i3 = i4;

    if (dialogLines != null && dialogLines[i5] != null) {
      return dialogLines[i5][i3];
    }

    text = null;
    try {
      // The entry length is the gap between neighbouring offsets; a zero length returns null, and
      // so does any decoding error.
      i6 = frameOffsets[i5][i3 + 1] - frameOffsets[i5][i3];
      if (i6 == 0) {
        return text;
      }

      if (!charsetName.equals("UTF-8")) {
        text = new String(frameMasks[i5], frameOffsets[i5][i3], i6, charsetName);
      } else {
        text = decodeUtf8(frameMasks[i5], frameOffsets[i5][i3], i6);
      }

    } catch (Exception e) {
    }

    return text;
  }

  private static void decodeSection(int sectionIndex) {
    int i;

    if (frameHeights[sectionIndex] == 0) {
      return;
    }

    final String[] strs = new String[frameHeights[sectionIndex]];

    // Each string is read from the raw bytes, because dialogLines for this section is assigned
    // only after the loop.
    for (i = 0; i < frameHeights[sectionIndex]; i++) {
      strs[i] = getString2((sectionIndex << 10) + i);
    }

    dialogLines[sectionIndex] = strs;

    // The raw offsets and bytes are dropped once decoded, and the collector is asked to reclaim
    // them.
    frameOffsets[sectionIndex] = null;

    frameMasks[sectionIndex] = null;

    System.gc();
  }

  private static void releaseSection(int index) {
    int j;

    if (frameWidths != null) {

      // index is a slot, and j is the section loaded in it; nothing happens before the tables
      // exist or when the slot is empty.
      if ((j = frameWidths[index]) == -1) {
        return;
      }

      if (dialogLines[j] != null) {

        for (int i = 0; i < frameHeights[j]; i++) {
          dialogLines[j][i] = null;
        }

        dialogLines[j] = null;
      }

      frameOffsets[j] = null;

      frameMasks[j] = null;

      // A zero count also makes a later decodeSection for this section return at once.
      frameHeights[j] = 0;

      frameWidths[index] = -1;
    }
  }

  // Replaces "%s<digit>" placeholders with the matching argument.
  private static String formatString(String fmt, String arg) {
    int digit;

    int prevPos=0;
    int offset;

    String result=""; 

    String[] args = new String[1];

    args[0] = arg;

    // Only one argument exists, so only the placeholder %s0 is filled.
    offset = fmt.indexOf('%');

    if (offset < 0) {
      return fmt;
    }

    int nextPos=0;
    do {

      nextPos = fmt.indexOf('%', nextPos);

      // A '%' missing or in the last position ends the scan, and the rest of fmt is copied as
      // text.
      if (nextPos < 0 || nextPos == fmt.length() - 1) {
        result = result + fmt.substring(prevPos);

        nextPos = -1;

        break;
      }

      final char codeChar = fmt.charAt(nextPos + 1);

      if (codeChar == 's') {
        digit = -1;

        if (nextPos + 2 < fmt.length()) {
          // Example: in "Score: %s0 pts" with arg "12", the '%' at 7 is followed by 's' and '0',
          // giving "Score: 12" and then " pts".
          digit = fmt.charAt(nextPos + 2) - 48;
        }

        if (digit >= 0 && digit <= 9) {
          result = result + fmt.substring(prevPos, nextPos);

          result = result + args[digit];

          prevPos =  (nextPos += 3);

        } else {
          // A '%' not followed by 's' and a digit stays in the text, because prevPos does not
          // move.
          nextPos += 1;
        }
      } else {
        nextPos += 1;
      }
    } while (nextPos >= 0);

    return result;
  }

  private static void closeStore() {
    if (recordStore == null) {
      return;
    }

    try {
      recordStore.closeRecordStore();

    } catch (RecordStoreException e) {
    }

    // The field is cleared even when closing fails, so the next openStore starts fresh.
    recordStore = null;
  }

  private static void openStore(String recordStoreName) throws RecordStoreException {

    // The true argument creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(recordStoreName, true);

  }

  private static byte[] loadRecord(String storeName) {
    String password = "";
    byte[] key = null;

    if (!"".equals(password) && password != null) {
      key = password.getBytes();
    }

    // Reads the single saved record for the named store through readRecord.
    return readRecord(storeName, key);
  }

  private static byte[] readRecord(String storeName, byte[] key) {
    byte[] data = null;
    try {
      openStore(storeName);

      // Only record 1 is read; an empty store or any store error returns null, and the store is
      // closed either way.
      if (recordStore.getNumRecords() > 0) {

        data = recordStore.getRecord(1);

      }

    } catch (RecordStoreException ex) {
      data = null;
    }

    closeStore();

    return data;

  }

  private static void saveRecord(String storeName, byte[] data) {

    String password = "";

    byte[] key = null;

    if (!"".equals(password) && password != null) {
      key = password.getBytes();
    }

    // data must be non-null, since its length is read here.
    writeRecord(storeName, data, 0, data.length, key);
  }

  private static void writeRecord(String storeName, byte[] data, int offset, int len, byte[] key) {
    try {
      openStore(storeName);

      // Record 1 is overwritten when it exists; otherwise the first add to the empty store creates
      // it, and store errors are ignored.
      if (recordStore.getNumRecords() > 0) {

        recordStore.setRecord(1, data, offset, len);

      } else {

        recordStore.addRecord(data, offset, len);

      }

    } catch (RecordStoreException e) {

    }

    closeStore();
  }

    /*
     * Static drawing and input helpers for a Canvas-based game screen. selectCache fills a 256-entry
     * block with a key value, and drawTiledRect stamps that block over a clipped rectangle.
     * renderSprite scales, mirrors or rotates a pixel array using the percentages and level in
     * textColors[13], then draws it clipped, in strips of rows that fit a shared buffer. Two gradient
     * routines draw either with lines or with a filled pixel buffer. A small set of state codes and
     * the pointer position drive hitTest. textColors must be filled before any scale getter runs, and
     * selectCache must run before drawTiledRect.
     */
    /**
     * Default for screenHeight2, which swapPointer uses to mirror the old x coordinate.
     */
    private static final int HEIGHT = 240;
    /**
     * Block edge for drawTiledRect; 16 * 16 matches the 256 ints in each cacheData entry.
     */
    private static final int BASE_BLOCK = 16;

    /**
     * Gradient directions for fillGradient only; drawGradientRect compares its mode against the
     * same numbers but gives them its own meanings.
     */
    private static final int MODE_FLIP_Y = 4;
    private static final int MODE_UPSIDE_DOWN = 8;
    private static final int MODE_ROTATE_LEFT = 16;
    private static final int MODE_ROTATE_RIGHT = 32;
    private static boolean musicLoaded;
    private static boolean musicPlaying;
    private static boolean musicLooping;
    public static boolean extraMode;
    private static int[][] fontTable2;

    /**
     * Index into cacheKeys/cacheData of the block that drawTiledRect draws; selectCache sets it.
     */
    private static int cacheIndex;
    private static int[] cacheKeys;
    private static int[][] cacheData;
    private static boolean offscreenReady;
    static boolean isSlotValid;
    /**
     * slotA and slotB hold the source width and height of the last renderSprite call, swapped when
     * a transform has bit 4; slotC and slotD hold its unclipped position.
     */
    static int slotA;
    static int slotB;
    static int slotC;
    static int slotD;
    /**
     * Scaled size from the last renderSprite call, measured before clipping trims it.
     */
    static int dstWidth;
    static int dstHeight;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;

    /**
     * A hit only moves cacheIndex; a key found before its slot has data (key 0 on the first call,
     * as the new key array holds 0) counts as a miss. A miss always reuses slot 0, because the key
     * array has one entry: it stores the key there and fills all 256 ints with the key value. For
     * example, after selectCache(5) followed by selectCache(9), slot 0 holds nine-filled data and
     * cacheIndex is 0.
     */
    static void selectCache(int key) {
        if (GameManager.cacheKeys == null) {
            GameManager.cacheKeys = new int[1];
            GameManager.cacheData = new int[1][];
        }
        // Starting at length marks the search as a miss unless the loop finds the key.
        int i = GameManager.cacheKeys.length;
        for (int j = 0; j < GameManager.cacheKeys.length; j++) {
            if (GameManager.cacheKeys[j] == key) {
                i = j;
                break;
            }
        }
        if (i == GameManager.cacheKeys.length || GameManager.cacheData[i] == null) {
            GameManager.cacheIndex++;
            i = 0;
            GameManager.cacheKeys[i] = key;
            if (GameManager.cacheData[i] == null) {
                GameManager.cacheData[i] = new int[256];
            }

            int index = 256;
            while (--index >= 0) {
                GameManager.cacheData[i][index] = key;
            }
        }
        GameManager.cacheIndex = i;
    }

    /**
     * Draws only the part of the rectangle inside the current clip, with the clip narrowed to that
     * part for the duration. For example, a rect at x 10 with width 100 and a clip from 0 to 50
     * gives i 10 and k 40. The cached block is the pixel source, so selectCache must have run
     * first.
     */
    static void drawTiledRect(Graphics graphics, int x, int y, int width, int height) {
        int clipX = GameManager.getClipOffset(graphics, true);
        int clipY = GameManager.getClipEnd(graphics, true);
        int clipW = GameManager.getClipSizeA(graphics, true);
        int clipH = GameManager.getClipSizeB(graphics, true);
        int i = x > clipX ? x : clipX;
        int j = y > clipY ? y : clipY;
        int k = (x + width < clipX + clipW ? x + width : clipX + clipW) - i;
        int l = (y + height < clipY + clipH ? y + height : clipY + clipH) - j;
        // The rect does not touch the clip, so nothing is drawn and the clip is left unchanged.
        if (k <= 0 || l <= 0) {
            return;
        }
        GameManager.setClipRect(graphics, i, j, k, l, true);
        x = i;
        // The y value is flipped against Sprite.screenHeight before it is passed to
        // drawMappedPixels.
        y = Sprite.screenHeight - j - l;
        width = k;
        height = l;
        // Areas under 256 pixels, for example 10 by 20 = 200, go out in one call. Larger areas are
        // covered by 16x16 stamps, and the narrowed clip trims the last row and column.
        if (height * width < 256) {
            GameManager.drawRgbPixels(graphics, GameManager.cacheData[GameManager.cacheIndex], 0, height, y, x, height, width, true, true, 0, -1, false);
        } else {
            int width2 = width + x;
            int height2 = height + y;
            for (int j2 = y; j2 < height2; j2 += GameManager.BASE_BLOCK) {
                for (int i3 = x; i3 < width2; i3 += GameManager.BASE_BLOCK) {
                    GameManager.drawRgbPixels(graphics, GameManager.cacheData[GameManager.cacheIndex], 0, GameManager.BASE_BLOCK, j2, i3, GameManager.BASE_BLOCK, GameManager.BASE_BLOCK, true, true, 0, -1, false);
                }
            }
        }
        // Puts back the clip saved on entry, so callers see no change.
        GameManager.setClipRect(graphics, clipX, clipY, clipW, clipH, true);
    }

    /**
     * The offset argument is ignored; drawing always starts at index 0 of pixels.
     */
    private static final void drawPattern(Graphics graphics, int[] pixels, int offset, int scanlength, int x, int y, int w, int h, boolean blend) {
        GameManager.drawRgbPixels(graphics, pixels, 0, scanlength, x, y, w, h, blend, true, 0, -1, false);
    }

    /**
     * Drops the offscreen image and the first 18 rows of textColors, then textColors itself. After
     * this, the scale getters and renderSprite's settings reads would throw until textColors is
     * set again.
     */
    private static void releaseOffscreen() {
        GameManager.offscreenImage = null;
        GameManager.offscreenGraphics = null;
        for (int i = 0; i < 18; i++) {
            GameManager.textColors[i] = null;
        }
        GameManager.textColors = null;
        GameManager.offscreenReady = false;
    }

    /**
     * Both parameters are ignored. Setting bit 13 is what lets renderSprite go past its early
     * return.
     */
    static final void enableScaling(int unused, boolean flag) {
        GameManager.flags |= 0x2000;
    }

    static final void disableScaling(int unused, boolean flag) {
        GameManager.flags &= ~0x2000;
    }

    /**
     * Tests a bit by its index, so isFlagSet(13) reports the 0x2000 bit that enableScaling sets.
     */
    static final boolean isFlagSet(int bit) {
        return (GameManager.flags & 1 << bit) != 0;
    }

    // Horizontal scale in percent; 100 selects the separately stored value
    static final int getScaleX() {
        // setScale keeps all three entries equal, so the per-axis values in [3] and [4] only
        // differ when something else writes them while [1] is 100.
        int scale;
        if ((scale = GameManager.textColors[13][1]) != 100) {
            return scale;
        }
        return GameManager.textColors[13][3];
    }

    // Vertical scale in percent; 100 selects the separately stored value
    static final int getScaleY() {
        int scale;
        if ((scale = GameManager.textColors[13][1]) != 100) {
            return scale;
        }
        return GameManager.textColors[13][4];
    }

    /**
     * After this call both getters return scale. When scale is 100 they fall through to [3] and
     * [4], which also hold 100.
     */
    static final void setScale(int scale) {
        GameManager.textColors[13][1] = scale;
        GameManager.textColors[13][3] = scale;
        GameManager.textColors[13][4] = scale;
    }

    // 1 forces false, 2 forces true, anything else keeps the given value
    private static final boolean resolveFlag(boolean flag, int mode) {
        if (mode == 1) {
            return false;
        }
        if (mode == 2) {
            return true;
        }
        return flag;
    }

    /**
     * Reads width*height pixels from the image's top-left corner into the shared buffer, with a
     * scanline of width, then draws them at x,y. renderSprite is called with draw true, so this
     * always returns null.
     */
    static final int[] buildSprite(Graphics graphics, Image image, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag) {
        int[] ai = Sprite.getPixelBuffer((int[]) null);
        GameManager.readPixels(image, ai, 0, width, 0, 0, width, height);
        return GameManager.renderSprite(graphics, ai, x, y, width, height, transform, transparent, alphaFlag, true);
    }

    // Scales the pixels by the current scale percentages and draws them clipped, in strips of rows
    static final int[] renderSprite(Graphics graphics, int[] ai, int x, int y, int width, int height, int transform, boolean transparent, boolean alphaFlag, boolean draw) {
        // Records the call's geometry in the static slots before any transform or scaling changes
        // the local width and height.
        GameManager.isSlotValid = transparent;
        GameManager.slotA = width;
        GameManager.slotB = height;
        GameManager.dstWidth = width;
        GameManager.dstHeight = height;
        GameManager.slotC = x;
        GameManager.slotD = y;
        if ((GameManager.flags & 0x5600) != 0) {
            if ((transform & 4) != 0) {
                GameManager.slotA = height;
                GameManager.slotB = width;
                width = GameManager.slotA;
                height = GameManager.slotB;
            }
            ai = Sprite.transformPixels(ai, width, height, transform, null);
        }
        int[] ai1 = Sprite.allocBuffer(ai, width, height);
        // Without the 0x2000 flag the method stops here, after any first transform, and draws
        // nothing.
        if ((GameManager.flags & 0x2000) == 0) {
            return null;
        }
        // textColors[13][0] can force the alpha path on (2) or off (1). [2] is the level used as
        // alpha or as an alpha multiplier, and a negative level selects the bottom-up copy.
        boolean useAlpha = GameManager.resolveFlag(alphaFlag, GameManager.textColors[13][0]);
        int scaleX = GameManager.getScaleX();
        int scaleY = GameManager.getScaleY();
        int level = GameManager.textColors[13][2];
        int pos = 0;
        // When bit 4 is set, the whole transform is applied here as a rotation and cleared, so the
        // mirror test on bit 1 below sees 0.
        int rotation = transform & ~1;
        if ((transform & 4) != 0) {
            rotation = transform;
            transform = 0;
        }
        if (rotation != 0) {
            if ((rotation & 4) != 0) {
                GameManager.slotA = height;
                GameManager.slotB = width;
                width = GameManager.slotA;
                height = GameManager.slotB;
            }
            ai = Sprite.transformPixels(ai, width, height, rotation, null);
            ai1 = Sprite.allocBuffer(ai, width, height);
        }
        // Ceiling of size * percent / 100. Width 7 at 150% gives 1050 / 100 = 10 with remainder
        // 50, so scaledW is 11.
        int scaledW = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
        int scaledH = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
        GameManager.dstWidth = scaledW;
        GameManager.dstHeight = scaledH;
        if (scaledW <= 0 || scaledH <= 0) {
            return null;
        }
        // 8.8 fixed-point source steps per destination pixel
        int stepX = (width << 8) / scaledW;
        // Continuing the example, stepX = 1792 / 11 = 162, about 0.63 source pixels per output
        // pixel.
        int stepY = (height << 8) / scaledH;
        int clipX = GameManager.getClipOffset(graphics, false);
        int clipY = GameManager.getClipEnd(graphics, false);
        int clipW = GameManager.getClipSizeA(graphics, false);
        int clipH = GameManager.getClipSizeB(graphics, false);
        int fullW = scaledW;
        int startCol = 0;
        int endCol = scaledW;
        int startRow = 0;
        // The left and top clips drop leading columns and rows and remember how many in startCol
        // and startRow. The right and bottom clips only shorten the count. Any axis that shrinks
        // to zero or below returns null.
        if (x < clipX) {
            if ((scaledW -= clipX - x) <= 0) {
                return null;
            }
            startCol = clipX - x;
            x = clipX;
        }
        if (y < clipY) {
            if ((scaledH -= clipY - y) <= 0) {
                return null;
            }
            startRow = clipY - y;
            y = clipY;
        }
        if (x + scaledW > clipX + clipW) {
            if ((scaledW = clipX + clipW - x) <= 0) {
                return null;
            }
            endCol = startCol + scaledW;
        }
        if (y + scaledH > clipY + clipH && (scaledH = clipY + clipH - y) <= 0) {
            return null;
        }
        int rowsPerChunk;
        // Strip height is however many full scaled rows fit in the buffer. For example, a 1000-int
        // buffer with scaledW 11 gives 90 rows per strip. A row wider than the buffer returns
        // null.
        if ((rowsPerChunk = ai1.length / scaledW) <= 0) {
            return null;
        }
        int rowsLeft = rowsPerChunk;
        int chunkY = y;
        // Rows are produced from the bottom up and written backwards into the buffer, and each
        // strip is drawn as soon as it is complete. The remainder strip comes first: scaledH 25
        // with 10 rows per strip draws 5 rows at y+20, then 10 at y+10, then 10 at y.
        if (level < 0) {
            // Filled bottom-up: the first strip drawn holds the leftover rows
            int chunkSize = rowsPerChunk * scaledW;
            int srcStart;
            int srcStep;
            // Columns are written right to left, so the unmirrored source starts at endCol-1 and
            // steps back, while the mirrored source starts at the left and steps forward.
            if ((transform & 1) != 0) {
                srcStart = (fullW - endCol) * stepX;
                srcStep = stepX;
            } else {
                srcStart = (endCol - 1) * stepX;
                srcStep = -stepX;
            }
            int remaining;
            if ((remaining = scaledH - scaledH / rowsPerChunk * rowsPerChunk) == 0) {
                remaining = rowsPerChunk;
            }
            int chunkRows = remaining;
            int out = remaining * scaledW;
            int chunkTop = y + scaledH - remaining;
            int row = scaledH;
            int srcY = (scaledH + startRow) * stepY;
            while (--row >= 0) {
                // srcPos is an 8.8 index into ai: the row base is shifted up by 8 so the column
                // step can be added in fixed point.
                int srcPos = (((srcY -= stepY) >> 8) * width << 8) + srcStart;
                int col = endCol;
                while (--col >= startCol) {
                    out--;
                    ai1[out] = ai[srcPos >> 8];
                    srcPos += srcStep;
                }
                if (--remaining == 0) {
                    if (draw) {
                        GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkTop, scaledW, chunkRows, transparent);
                    }
                    chunkRows = rowsPerChunk;
                    chunkTop -= rowsPerChunk;
                    remaining = rowsPerChunk;
                    out = chunkSize;
                }
            }
        } else {
            int srcStart;
            int srcStep;
            // When mirrored, the source is read from the right edge leftward, starting at the
            // column that matches startCol.
            if ((transform & 1) != 0) {
                srcStart = (fullW - startCol - 1) * stepX;
                srcStep = -stepX;
            } else {
                srcStart = startCol * stepX;
                srcStep = stepX;
            }
            if (!useAlpha && !transparent) {
                // The level's low byte replaces every source alpha, so level 128 gives 0x80000000
                // on each pixel.
                int alphaBits = (level & 0xff) << 24;
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        ai1[pos++] = alphaBits | ai[lineStart + (srcX >> 8)] & 0xffffff;
                        col++;
                        srcX += srcStep;
                    }
                    // A full strip is drawn and pos rewinds, so the buffer is reused for the next
                    // rows.
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            } else if (!useAlpha && transparent) {
                // Magenta and black pixels become fully transparent
                int alphaBits = (level & 0xff) << 24;
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        int rgb;
                        if ((rgb = ai[lineStart + (srcX >> 8)] & 0xffffff) != 16711935 && rgb != 0) {
                            ai1[pos++] = alphaBits | rgb;
                        } else {
                            ai1[pos++] = 0;
                        }
                        col++;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            } else {
                // Source alpha scaled by the level
                int row = 0;
                int srcY = startRow * stepY;
                while (row < scaledH) {
                    int lineStart = (srcY >> 8) * width;
                    int col = 0;
                    int srcX = srcStart;
                    while (col < scaledW) {
                        int index = lineStart + (srcX >> 8);
                        // Alpha becomes source alpha times level / 256. For example, 255 * 128 >>
                        // 8 = 127.
                        int alphaBits = ((ai[index] >>> 24) * level >> 8 & 0xff) << 24;
                        ai1[pos++] = alphaBits | ai[index] & 0xffffff;
                        col++;
                        srcX += srcStep;
                    }
                    if (--rowsLeft == 0) {
                        if (draw) {
                            GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk, true);
                        }
                        chunkY += rowsPerChunk;
                        rowsLeft = rowsPerChunk;
                        pos = 0;
                    }
                    row++;
                    srcY += stepY;
                }
            }
            // Draws the rows left over after the last full strip. For example, 25 rows in strips
            // of 10 leave 5 rows at chunkY.
            if (draw && rowsLeft != rowsPerChunk) {
                GameManager.drawPattern(graphics, ai1, 0, scaledW, x, chunkY, scaledW, rowsPerChunk - rowsLeft, true);
            }
        }
        // With draw false, the caller gets the buffer holding the rows written since the last
        // strip boundary.
        if (draw) {
            return null;
        }
        return ai1;
    }

    static void drawRectToScreen(int x, int y, int w, int h, int color1, int color2, int mode) {
        // Draws on the static graphics field, which must be set beforehand.
        GameManager.drawGradientRect(GameManager.graphics, x, y, w, h, color1, color2, mode);
    }

    /**
     * Channels are stepped in 16.16 fixed point, one line per pixel. Mode 4 draws columns right to
     * left, 8 columns left to right, 16 rows bottom up and 32 rows top down; any other mode draws
     * nothing. Red going from 0 to 255 with w 11 gives 10 steps of 25.5, so the final column lands
     * on 255.
     */
    static void drawGradientRect(Graphics graphics, int x, int y, int w, int h, int color1, int color2, int mode) {
        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;
        int r2 = color2 >> 16 & 0xff;
        int g2 = color2 >> 8 & 0xff;
        int b2 = color2 & 0xff;
        int diffR = r2 - r1;
        int diffG = g2 - g1;
        int diffB = b2 - b1;
        int endX = x + w - 1;
        int endY = y + h - 1;
        int curR = r1 << 16;
        int curG = g1 << 16;
        int curB = b1 << 16;
        if (mode == 4) {
            int steps = endX - x;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int px = endX; px >= x; px--) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, px, y, px, endY, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 8) {
            int steps = endX - x;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int px = x; px <= endX; px++) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, px, y, px, endY, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 16) {
            int steps = endY - y;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int py = endY; py >= y; py--) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, x, py, endX, py, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (mode == 32) {
            int steps = endY - y;
            int stepR = (diffR << 16) / steps;
            int stepG = (diffG << 16) / steps;
            int stepB = (diffB << 16) / steps;
            for (int py = y; py <= endY; py++) {
                GameManager.setColorRgb(graphics, curR >> 16, curG >> 16, curB >> 16);
                GameManager.drawLine(graphics, x, py, endX, py, true);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    static void fillGradient(int x, int y, int w, int h, int color1, int color2, int mode) {
        // The gradient runs along gw and repeats across gh. Rotate modes swap them, so the
        // gradient runs down h.
        int gw = w;
        int gh = h;
        if (mode == MODE_ROTATE_LEFT || mode == MODE_ROTATE_RIGHT) {
            gw = h;
            gh = w;
        }

        // FLIP_Y and ROTATE_LEFT swap the end colours, reversing the gradient's direction.
        if (mode == MODE_FLIP_Y || mode == MODE_ROTATE_LEFT) {
            int tmp = color1;
            color1 = color2;
            color2 = tmp;
        }
        int[] pixels = Sprite.getPixelBuffer((int[]) null);
        // The buffer holds at most its length / gw copies of the gradient, and that count is the
        // strip size drawn below.
        int rows = gh < pixels.length / gw ? gh : pixels.length / gw;
        int a1 = color1 >>> 24;
        int r1 = color1 >> 16 & 0xff;
        int g1 = color1 >> 8 & 0xff;
        int b1 = color1 & 0xff;
        int a2 = color2 >>> 24;
        int r2 = color2 >> 16 & 0xff;
        int g2 = color2 >> 8 & 0xff;
        int b2 = color2 & 0xff;

        // Dividing by gw-1 lets the last entry reach color2 exactly. For example, w 5 and alpha 0
        // to 255 give steps of 63.75, producing alphas 0, 63, 127, 191, 255.
        gw--;
        int stepA = ((a2 - a1) << 16) / gw;
        int stepR = ((r2 - r1) << 16) / gw;
        int stepG = ((g2 - g1) << 16) / gw;
        int stepB = ((b2 - b1) << 16) / gw;
        gw++;
        int pos = 0;
        int accA = a1 << 16;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        int outA = color1;
        int incI;
        int incY;
        // Rotate and other modes write each gradient colour as a run of rows pixels, one buffer
        // row per colour. FLIP_Y and UPSIDE_DOWN write each colour down one column of a w-wide
        // buffer, then jump back to the next column's top.
        if (mode != MODE_FLIP_Y && mode != MODE_UPSIDE_DOWN) {
            incI = 1;
            incY = 0;
        } else {
            incI = w;
            incY = -(w * rows) + 1;
        }

        for (int i = 0; i < gw; i++) {
            int j = rows;
            while (--j >= 0) {
                pixels[pos] = color1;
                pos += incI;
            }

            accA += stepA;
            accR += stepR;
            accG += stepG;
            accB += stepB;
            // Moves the integer part of each 16.16 accumulator into its byte of the ARGB pixel.
            outA = accA << 8 & 0xff000000;
            int outR = accR & 0xff0000;
            int outG = accG >> 8 & 0xff00;
            int outB = accB >> 16 & 0xff;
            outA = outA | outR | outG | outB;
            color1 = outA;
            pos += incY;
        }

        // Horizontal gradients are stamped downward in strips of rows rows, and vertical ones
        // rightward in strips of rows columns. Any other mode value fills the buffer but draws
        // nothing.
        if (mode == MODE_FLIP_Y || mode == MODE_UPSIDE_DOWN) {
            for (; gh > 0; gh -= rows) {
                GameManager.drawRgbPixels(GameManager.graphics, pixels, 0, w, x, y, w, rows < gh ? rows : gh, true, true, 0, -1, true);
                y += rows;
            }
        } else if (mode == MODE_ROTATE_LEFT || mode == MODE_ROTATE_RIGHT) {
            for (; gh > 0; gh -= rows) {
                GameManager.drawRgbPixels(GameManager.graphics, pixels, 0, rows, x, y, rows < gh ? rows : gh, h, true, true, 0, -1, true);
                x += rows;
            }
        }
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    /**
     * Turns at most one pending flag into a state code per call, checking open, then locked, then
     * visible. A locked menu also clears the visible flag. The pointer position is then saved as
     * the last one.
     */
    private static void updatePending() {
        if (GameManager.isMenuOpen) {
            GameManager.setStateCode(1);
            GameManager.isMenuOpen = false;
        } else if (GameManager.isMenuLocked) {
            GameManager.setStateCode(2);
            GameManager.isMenuLocked = false;
            GameManager.isMenuVisible = false;
        } else if (GameManager.isMenuVisible) {
            GameManager.setStateCode(3);
            GameManager.isMenuVisible = false;
        }

        GameManager.lastPointerX = GameManager.pointerX;
        GameManager.lastPointerY = GameManager.pointerY;
    }

    private static final void setStateCode(int i) {
        GameManager.iconAlpha = i;
    }

    // Swap pointer coordinates to map to game space
    private static final void swapPointer() {
        // For example, with screenHeight2 240, the pointer (10, 50) becomes (50, 230).
        int i = GameManager.pointerY;
        GameManager.pointerY = GameManager.screenHeight2 - GameManager.pointerX;
        GameManager.pointerX = i;
    }

    /**
     * The argument is ignored by this and the other isState tests.
     */
    static final boolean isStateTwo(int i) {
        return GameManager.iconAlpha == 2;
    }

    static final boolean isStateOne(int i) {
        return GameManager.iconAlpha == 1;
    }

    static final boolean isStateThree(int i) {
        return GameManager.iconAlpha == 3;
    }

    /**
     * Code 2 is not active, and code 0 is neither active nor one of the others.
     */
    static final boolean isActiveState(int i) {
        return GameManager.iconAlpha == 4 || GameManager.iconAlpha == 1 || GameManager.iconAlpha == 3;
    }

    // Rect is {x, y, width, height}; the pointer must lie strictly inside it
    static final boolean hitTest(int[] ai) {
        int i = ai[0];
        int j = ai[1];
        int k = ai[2];
        int l = ai[3];

        // For example, the rect {10, 20, 30, 40} accepts x from 11 to 39 and y from 21 to 59.
        if (GameManager.pointerX > i
                && GameManager.pointerX < i + k
                && GameManager.pointerY > j
                && GameManager.pointerY < j + l) {
            // Every case from 0 to 4 returns true, so a hit depends only on the code being in that
            // range.
            switch (GameManager.iconAlpha) {
                case 0:
                    return GameManager.iconAlpha == 0;

                case 1:
                    return GameManager.isStateOne(0);

                case 2:
                    return GameManager.isStateTwo(0);

                case 3:
                    return GameManager.isStateThree(0);

                case 4:
                    return GameManager.iconAlpha == 4;
            }
        }
        return false;
    }

    /*
     * The shown code is one static drawing routine on this Canvas subclass. It clips a line to the
     * Graphics clip through clipOffsetA/B and clipSizeA/B, walks it in 16.16 fixed point, and hands
     * each two-pixel ARGB pair to drawRgbPixels.
     */
	
	// Anti-aliased line in 16.16 fixed point. Each step along the major axis writes two pixels
	// across the minor axis, which share the coverage between them. The alpha fades from shade0
	// to shade1. Drawing stops once the line has left the clip after having entered it.
	static void drawShadedLine (final Graphics g, int x0, int y0, int x1, int y1, final int color, int shade0, int shade1)
	{
		final int spanX = x1 - x0;
		final int spanY = y1 - y0;
		// Picks the major axis. When |spanX| > |spanY| the loop walks x, otherwise it walks y, so
		// a 45-degree tie goes to the y branch. For example, (0,0) to (10,3) walks x.
		if ((spanX < 0 ? -spanX : spanX) > (spanY < 0 ? -spanY : spanY))
		{
			if (x1 < x0)
			{
				// Swaps the endpoints so the loop runs with increasing x, and swaps the shades too
				// so each fade value stays with its own end.
				final int t = x0; x0 = x1; x1 = t;
				final int t2 = y0; y0 = y1; y1 = t2;
				final int t3 = shade0; shade0 = shade1; shade1 = t3;
			}
			final int dx = x1 - x0;
			final int dy = y1 - y0;
			int stepA = 0;
			if (dx != 0)
			{
				// Slope in 16.16. For dy=3 and dx=10 this gives 196608/10 = 19660, about 0.3 pixel
				// per column.
				stepA = (dy << 16) / dx;
			}
			int valA = (y0 << 16) + stepA;
			int stepB = 0;
			if (dx != 0)
			{
				stepB = (shade1 - shade0 << 16) / dx;
			}
			final int[] argb = Sprite.getPixelBuffer((int[]) null);
			int valB = shade0 << 16;
			boolean drawn = false;
			// Clamps the column range to the clip. The end is exclusive, so x1 itself is never
			// drawn.
			final int start = (x0 > getClipOffset(g, true)) ? x0 : getClipOffset(g, true);
			final int clipX = getClipOffset(g, true);
			final int end = (x1 < clipX + getClipSizeA(g, true)) ? x1 : getClipOffset(g, true) + getClipSizeA(g, true);
			// Advances both accumulators past the clipped-off columns so that y and alpha match
			// the first drawn column.
			valA += stepA * (start - x0);
			valB += stepB * (start - x0);
			final int maxY = getClipEnd(g, true) + getClipSizeB(g, true);
			final int minY = getClipEnd(g, true);
			for (int x = start; x < end; x++)
			{
				final int y = valA >> 16;
				if (y >= minY && y < maxY)
				{
					drawn = true;
					final int frac = valA & 0xffff;
					// Takes the weight (0..255) times shade<<16 and keeps only the top byte, so
					// alpha is about weight*shade/256. At frac 0x8000 with shade 255 this gives
					// 127*255>>8 = 126. The color's own top byte is ORed in as well.
					argb[0] = ((65535 - frac) >> 8) * valB & ~0xffffff | color;
					argb[1] = (frac >> 8) * valB & ~0xffffff | color;
					drawRgbPixels(g, argb, 0, 1, x, y, 1, 2, true, true, 0, -1, true);
					valA += stepA;
					valB += stepB;
				}
				else
				{
					valA += stepA;
					valB += stepB;
					if (drawn)
					{
						return;
					}
				}
			}
			return;
		}
		if (y1 < y0)
		{
			final int t = x0; x0 = x1; x1 = t;
			final int t2 = y0; y0 = y1; y1 = t2;
			final int t3 = shade0; shade0 = shade1; shade1 = t3;
		}
		final int dx = x1 - x0;
		final int dy = y1 - y0;
		int stepA = 0;
		if (dy != 0)
		{
			stepA = (dx << 16) / dy;
		}
		int valA = (x0 << 16) + stepA;
		int stepB = 0;
		if (dy != 0)
		{
			stepB = (shade1 - shade0 << 16) / dy;
		}
		int valB = shade0 << 16;
		final int[] argb = Sprite.getPixelBuffer((int[]) null);
		boolean drawn = false;
		// This is the y-major version of the same walk, with x and y swapped, so the pixel pair is
		// laid out horizontally.
		final int start = (y0 > getClipEnd(g, true)) ? y0 : getClipEnd(g, true);
		final int clipY = getClipEnd(g, true);
		final int end = (y1 < clipY + getClipSizeB(g, true)) ? y1 : getClipEnd(g, true) + getClipSizeB(g, true);
		valA += stepA * (start - y0);
		valB += stepB * (start - y0);
		final int maxX = getClipOffset(g, true) + getClipSizeA(g, true);
		final int minX = getClipOffset(g, true);
		for (int y = start; y < end; y++)
		{
			final int x = valA >> 16;
			if (x >= minX && x < maxX)
			{
				drawn = true;
				final int frac = valA & 0xffff;
				argb[0] = ((65535 - frac) >> 8) * valB & ~0xffffff | color;
				argb[1] = (frac >> 8) * valB & ~0xffffff | color;
				drawRgbPixels(g, argb, 0, 2, x, y, 2, 1, true, true, 0, -1, true);
				valA += stepA;
				valB += stepB;
			}
			else
			{
				valA += stepA;
				valB += stepB;
				if (drawn)
				{
					return;
				}
			}
		}
	}

    /**
     * This is a release build: the debug paths behind a false result stay off.
     */
    static boolean isReleaseBuild() {
        return true;
    }

    /**
     * The label over the player is a debug aid, so it shows only outside release builds.
     */
    static boolean isDebugBuild() {
        return !isReleaseBuild();
    }

    /**
     * The tutorial runs while hints are on and it has not been completed.
     */
    static boolean isTutorialActive() {
        return hintsOn && !tutorialDone;
    }

    /**
     * Gives up the code puzzle: the board is left unsolved and play returns to the game screen.
     */
    private static void finishLevel() {
        codePuzzleSolved = false;
        setPauseDelay(18);
    }

    /**
     * Stops every sound and ends the loop, which then destroys the MIDlet; with save set the
     * common record is written first.
     */
    static void quitGame(boolean save) {
        if (save) {
            saveCommon();
        }
        stopAll();
        clipCount = -1;
    }

    /**
     * Lets the game loop rethrow what it caught without declaring it: unchecked throwables pass
     * through as they are, anything else is wrapped.
     */
    static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof Error) {
            throw (Error) thrown;
        }
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * The level's tile layers under the game screen, as the story screen draws them.
     */
    private static void drawBackground() {
        Engine.beginFrame();
        Engine.drawLevel(0);
    }
}
