/*
 * Acts as the game's canvas and keeps nearly all shared game state in static fields, which the
 * static initializer sets once when the class loads. Sound goes through two paths chosen by
 * isStreamingSound: ids on that list keep one cached Player built on first load, and other ids
 * keep a byte stream and a content-type index from which a fresh Player is built on each play.
 * loadSoundSlot must run before playSoundSlot, and stopPlayer releases whatever musicPlayer holds.
 * A pending sound request is packed into keyBits by setChannelState and cleared by
 * releaseFinished. Dialog id lookups either scan dialogIndexes directly or first expand it through
 * a Sprite's frame lists.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout,Runnable,Tickable {
	/**
	 * Packs a pending sound request: a low byte of 255 means none is pending. It starts at 255, so
	 * the first setChannelState call is always accepted.
	 */
	private static int keyBits;
	/**
	 * Only its low byte is read. stopPlayer uses it to choose between closing the player and just
	 * stopping it.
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
	private static int menuIndex;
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
	public static int currentLayer;
	public static int bonusTimer;
	public static int actionCode;
	public static byte cursorStep;
	public static int levelIndex;
	public static int height;
	public static int cellCount;
	public static boolean paused;

	public static int[] bestScores;
	private static short tierLow;
	private static short tierMid;
	private static short tierHigh;
	private static int bossHealth;
	private static int bossPhase;
	private static boolean cursorVisible;

	private static int[] pendingIds;
	private static int[] cellX;
	private static int[] cellY;
	private static int[] cellFlags;
	private static String[] resourcePaths;
	private static int[] allIds;
	static final int[] colorTable;

	private static byte[] animFrames2;
	private static byte[] animDelays;

	private static int[][] collisionGrid;
	private static int passCode;
	private static int flashTime;
	static int cursor3;

	private static int[] cellBuffer;
	private static int[] bonusTable;
	private static int[] armorIds;

	public static final int[] palette;
	public static final int[] cosTable;
	private static int[] pathX;

	private static int[] hudCoords;

	public static final int[] specialIds;
	private static int[] enemyX;
	private static int[] enemyY;
	public static int[] itemCodes;

	private static int menuHeight;
	private static byte[] imageData;

	public static int[] highScores;

	private static int particleCount;
	private static int particleStep;
	public static boolean bonusUnlocked;
	public static boolean hardMode;
	private static byte[] audioData;
	public static int comboCount;
	public static int missCount;
	public static int clockLock;
	public static int deathCount;
	public static boolean fireHeld;
	private static byte[] flagBits;

	static short[][][] mapLayers;
	private static short[][][] altSpriteTable;
	static Sprite[] sprites;
	static short[][] tileMap;
	private static short[][] activeCells;
	private static Sprite3[] actorDefs;
	private static int focusIndex;
	static int activeLayer2;
	private static int activeMenu;
	private static int activeStart;
	private static int activeOffset;
	private static int activeCount;
	private static boolean dynamicMenu;

	private static int[] durationTable;
	private static int[] colOffsets;
	private static String[] labelValues;
	private static int[] colOffsets2;
	private static int[] labelSlots;
	private static int activeVoices;

	private static int[] hitCounts;
	private static int focusSlot;
	private static int[] keyDurations;
	public static int attemptsLeft;
	public static int fovAngle;
	public static boolean dirty2;
	private static boolean isCheatEnabled;
	public static boolean isNetworked;

	private static int[][] fadeTable;
	public static int[] counters;
	private static int[] aiWeights;

	public static boolean hasFocus;
	private static int debugTimer;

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
	static Sprite3 cursor2;
	public static int levelWidth;
	public static int levelHeight;
	public static int stateRun;
	public static int stateAttack;
	public static int stateHurt;
	public static int stateDie;

	public static boolean isBossLevel;
	public static boolean flagK;
	public static boolean helpOn;

	private static int[][] colTable;
	private static int[][] fontTable1;
	private static int[][] heightGrid;

	private static int[][] clipLeftPad;
	private static int[][] armorStats;
	private static int[][] dialogLines2;
	private static int[] dialogIndexes;
	private static int[][] actorTable;
	private static int[][] actorStates;
	private static int[][] actorPositions;
	private static int[][] actorTargets;
	private static int[][] actorSpeeds;
	private static int hoverIndex;
	private static boolean dirty;
	public static boolean gameOver;
	private static int screenLeft;
	private static int menuTop;
	private static int menuWidth;
	private static int screenBottom;
	private static int introTimer;
	private static int outroTimer;
	private static int screenDepth;

	private static String[] names;

	private static int[] itemLevels;
	private static int[] itemCosts;

	private static int[] sourceIds;
	private static int[] stageTotals;
	public static int lootCount;
	public static int gemCount;

	private static int dropChance;
	private static int dropTimer;
	public static int coinValue;
	public static int healValue;

	public static int frontIndex;
	private static int[][] groupSlots;
	private static boolean isDrawing;
	private static int bitPos;
	public static boolean resetFlag;
	private static boolean canJump;
	private static boolean canLoad;
	private static int[][] battleGrid;
	private static int blockingSlot;

	private static int lifeCount;
	private static Sprite2[] activeObjects;

	private static int[] activeObjectIds;
	private static int[] opcodeOffsets;

	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static String statusText;
	public static int highlightRow;
	public static int highlightColumn;
	public static int highlightCount;

	static {
		KEY_LEFT = 256;
		// Multiplying before dividing keeps the integer result exact: 90 * 256 / 360 = 64. The
		// next three lines give 128, 192 and 256 the same way.
		KEY_RIGHT = 90 * KEY_LEFT / 360;
		KEY_UP = 180 * KEY_LEFT / 360;
		KEY_DOWN = 270 * KEY_LEFT / 360;
		KEY_FIRE = 360 * KEY_LEFT / 360;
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
		bufferImage2 = null;
		bufferGraphics2 = null;
		iconImage = null;
		iconX = 0;
		iconY = 0;
		keyBits = 255;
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
		tierLow = 5;
		tierMid = 6;
		tierHigh = 7;
		bossHealth = -1;
		bossPhase = -1;
		cursorVisible = false;
		pendingIds = null;
		cellX = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 57, 36, 40, 7, 41, 0, 39, 141, 34};
		cellY = new int[]{90, 52, 49, 50, 0, 2, 46, 42, 0, 45, 7, 92, 0, 6, 53, 140, 0, 8, 54, 0, 51, 47, 48, 55};
		cellFlags = new int[]{93, 23, 22, 21, 20, 91, 7, 41, 0, 56, 59};
		resourcePaths = new String[]{"/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14"};
		allIds = new int[]{23, 22, 21, 20, 90, 52, 7, 92, 0, 49, 50, 0, 2, 46, 42, 0, 45, 6, 53, 140, 0, 8, 54, 0, 51, 47,
				48, 55, 58};
		colorTable = new int[]{0, 1, 0, 3, 0, 0, 0, 0, 0};
		animFrames2 = new byte[]{0, 3, 3, 3, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 1,
				1, 1, 1, 0, 1, 1, 1, 2, 0, 1, 1, 1, 1};
		animDelays = new byte[]{68, 0, -1, -1, -1, -1, -1, -1, -1, -1, 69, 1, -1, -1, -1, 67, 3, -1, -1, -1, 68, 2, -1, -1, -1,
				68, 2, -1, -1, -1, 70, 4, -1, -1, -1, 70, 4, -1, -1, -1};
		// Each row is a run of six-value groups: one group in most rows, two or three in the
		// longer ones. Code reading a row has to step through it in sixes.
		collisionGrid = new int[][]{{15, 2120, 160, 70, 0, 30}, {15, 3085, Layout.CENTER_X, 75, 0, 30},
				{15, 4184, 100, 75, 0, 30, 30, 4185, 140, 75, 0, 45}, {15, 5133, 125, 80, 0, 30},
				{15, 6233, 95, 80, 0, 30}, {20, 7247, 5, 75, 2, 30}, {13, 8223, 80, 70, 2, 20, 26, 8224, 5, 75, 2, 40},
				{13, 9246, 15, 75, 1, 20, 21, 9247, 5, 75, 2, 30, 30, 9248, 65, 75, 2, 40}};
		passCode = -1;
		flashTime = -1;
		cursor3 = -1;
		cellBuffer = new int[71];
		bonusTable = new int[]{59, 84, 36, 38, 35};
		armorIds = new int[]{34, 25, 54};
		palette = new int[]{26, 27, 28, 29, 30, 31, 32, 33};
		cosTable = new int[]{88, 36, 1067, 1083, 38, 49, 24, 40};
		pathX = new int[]{67, 68};
		hudCoords = new int[]{7, 8};
		int[] idPair = {2, 3};
		specialIds = new int[]{82, 6, 41, 39};
		enemyX = new int[]{1068, 1069, 1070, 1071};
		enemyY = new int[15];
		itemCodes = new int[20];
		menuHeight = 47;
		imageData = null;
		highScores = new int[3];
		particleCount = 0;
		particleStep = 1;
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
		tileMap = null;
		activeCells = null;
		actorDefs = null;
		focusIndex = -1;
		activeLayer2 = -1;
		activeMenu = -1;
		activeStart = -1;
		activeOffset = -1;
		activeCount = -1;
		dynamicMenu = false;
		durationTable = new int[]{3};
		colOffsets = new int[20];
		labelValues = new String[20];
		colOffsets2 = new int[20];
		labelSlots = new int[20];
		activeVoices = 0;
		hitCounts = new int[]{15, 15, 15};
		focusSlot = -1;
		keyDurations = new int[]{4, 0, 1, 3, 0, 1, 2, 0, 1, 1, 0, 1, 0, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1, 4, 0, 1,
				11, 1, 2, 10, 1, 2, 9, 1, 5, 39, 1, 2, 38, 2, 5, 37, 1, 5, 36, 1, 5, 35, 2, 5, 34, 1, 3, 33, 1, 2, 32,
				1, 2, 31, 2, 3, 5, 2, 5, 30, 2, 2, 29, 2, 2, 28, 2, 2, 27, 1, 2, 26, 2, 2, 25, 2, 2, 15, 1, 5, 14, 1, 4,
				12, 1, 4, 13, 1, 2, 16, 1, 5, 24, 1, 4, 23, 1, 5, 22, 1, 5, 21, 1, 3, 20, 1, 2, 19, 1, 3, 18, 1, 3, 17,
				1, 2, 25, 1, 2, 30, 1, 2, 39, 2, 2, 28, 1, 2, 16, 2, 5, 27, 2, 2, 37, 2, 5, 35, 1, 5, 26, 1, 2, 6, 0, 1,
				7, 0, 1, 8, 0, 1, 5, 2, 5};
		attemptsLeft = 5;
		fovAngle = 180;
		dirty2 = false;
		isCheatEnabled = false;
		isNetworked = false;
		String[] cheatLetters = {"D", "I", "E", "H", "A", "R", "D"};
		fadeTable = new int[][]{new int[0], {0}, {1}, {2}};
		counters = new int[6];
		aiWeights = new int[16];
		hasFocus = true;
		debugTimer = -1;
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
		cursor2 = null;
		levelWidth = -1;
		levelHeight = 0;
		stateRun = 1;
		stateAttack = 2;
		stateHurt = 3;
		stateDie = 4;
		isBossLevel = false;
		flagK = false;
		helpOn = false;
		colTable = new int[0][];
		fontTable1 = new int[0][];
		heightGrid = new int[0][];
		clipLeftPad = new int[][]{{19, 1, 1, -1, 0, -1}, {26, 1, 0, 1, 0, -1}, {29, 1, 0, 1, 0, -1}, {33, 1, 0, 1, 0, -1},
				{34, 1, 0, 1, 0, -1}, {39, 1, 0, 1, 0, -1}, {46, 1, 0, 1, 0, -1}, {51, 1, 0, -1, 0, -1},
				{52, 1, 0, -1, 0, -1}, {61, 1, 0, 1, 0, -1}, {67, 1, 0, 1, 0, -1}, {68, 1, 0, 1, 0, -1},
				{69, 1, 0, 1, 0, -1}, {70, 1, 0, 1, 0, -1}, {66, 1, 0, 1, 0, -1}};
		armorStats = new int[][]{{66, 1, 0, 1, 0, -1}, {3, 1, 0, 1, 0, -1}};
		dialogLines2 = new int[][]{{0, 1, 1, -1, 0, -1}, {1, 1, 1, 1, 0, -1}, {2, 1, 1, 1, 0, -1}, {3, 1, 1, 1, 0, -1},
				{4, 1, 1, 1, 0, -1}};
		// containsId scans these raw values, while indexOfId scans the frame ids they expand to.
		dialogIndexes = new int[]{0, 3, 6, 7, 11, 15, 16, 17, 18, 19, 33, 34, 35, 36, 37, 39, 71};
		actorTable = new int[][]{{0, 30, -1}, {1, 30, -1}, {2, 30, -1}};
		actorStates = new int[][]{{0, 50, -1}, {1, 50, -1}};
		actorPositions = new int[][]{{0, 200, -1}, {1, 100, -1}, {2, 100, -1}, {3, 100, -1}, {4, 100, -1}, {5, 100, -1},
				{6, 100, -1}, {7, 100, -1}, {8, 100, -1}, {9, 100, -1}, {10, 100, -1}, {11, 100, -1}, {12, 100, -1},
				{13, 100, -1}, {14, 100, -1}, {15, 100, -1}, {16, 175, -1}, {17, 200, -1}, {18, 100, -1}, {19, 100, -1},
				{20, 100, -1}, {21, 100, -1}, {22, 100, -1}, {23, 100, -1}, {24, 100, -1}, {25, 100, -1}, {27, 50, -1},
				{28, 10, -1}, {30, 20, -1}, {31, 10, -1}, {32, 200, -1}, {37, 20, -1}, {38, 50, -1}, {40, 100, -1},
				{41, 100, -1}, {42, 100, -1}, {43, 100, -1}, {44, 100, -1}, {45, 100, -1}, {46, 100, -1}, {47, 100, -1},
				{48, 100, -1}, {49, 10, -1}, {50, 10, -1}, {60, 10, -1}, {53, 10, -1}, {54, 10, -1}, {56, 10, -1},
				{55, 10, -1}, {63, 20, -1}, {59, 20, -1}, {58, 30, -1}, {57, 10, -1}, {64, 20, -1}, {65, 10, -1},
				{66, 10, -1}};
		actorTargets = new int[][]{{0, 50, -1}, {2, 50, -1}};
		actorSpeeds = new int[0][];
		hoverIndex = 0;
		dirty = false;
		gameOver = false;
		screenLeft = 0;
		menuTop = 230;
		menuWidth = 160;
		screenBottom = 238;
		introTimer = 293;
		outroTimer = 80;
		screenDepth = 258;
		names = new String[15];
		itemLevels = new int[15];
		itemCosts = new int[15];
		sourceIds = new int[2];
		stageTotals = new int[2];
		lootCount = 6;
		gemCount = 6;
		dropChance = 7680;
		dropTimer = 7680;
		coinValue = 0;
		healValue = 1;
		frontIndex = 0;
		groupSlots = new int[][]{{0, 2, 4, 6}, {1, 3, 5, 7}, {8}, {9}};
		isDrawing = false;
		bitPos = 0;
		resetFlag = false;
		canJump = true;
		canLoad = true;
		battleGrid = new int[20][9];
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
	private static void setChannelState(int newVal, int loop_state, int soundPrio) {
		// With no request pending, the new one is taken whatever its values. newVal must fit in 8
		// bits and the other two arguments in 4 bits each, because they are OR-ed in unmasked and
		// larger values would spill into the next field.
		if ((keyBits & 0xff) == 255) {
			// Only the low 16 bits are cleared, so any bits above them survive.
			keyBits &= ~0xffff;
			keyBits |= newVal;
			keyBits |= loop_state << 8;
			keyBits |= soundPrio << 12;
		} else {
			// A request already pending is replaced only by a strictly smaller bits-8-11 value.
			// For example, a stored 3 gives way to a new 2, but a new 3 keeps the older request.
			if ((keyBits >> 8 & 0xf) > loop_state) {
				keyBits &= ~0xffff;
				keyBits |= newVal;
				keyBits |= loop_state << 8;
				keyBits |= soundPrio << 12;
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
		if ((keyBits & 0xff) != 255) {
			keyBits &= ~0xffff;
			// 0xfff sets the low byte to 255 (none pending), sets bits 8-11 to 15 and zeroes bits
			// 12-15.
			keyBits |= 0xfff;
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
				result[index] = sprite.getFrame(ids[i], j);
				index++;
			}
		}
		return result;
	}

	/**
	 * Sets the delay and raises paused2 together. The paused and isPaused fields are left as they
	 * are.
	 */
	public static void setPauseDelay(int delay){
		pauseDelay = delay;
		paused2 = true;
	}



}
