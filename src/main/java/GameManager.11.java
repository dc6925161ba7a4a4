/*
 * Runs the game's shared frame logic and level-goal bookkeeping from one Canvas whose state is
 * almost all static, so every method reads and writes the same fields. tick advances scripts, a
 * one-shot demo pass, the two action bars and several frame countdowns. Level goals are tracked as
 * bits in checksum: each full 8-bit group sets a bit in collectedMask and animationPhase, and
 * checkLevelDone and enterNextLevel use that mask to decide what follows a level. counters and
 * aiWeights store paired target and current values that the format and check helpers read.
 * updateIntro and updateStage are screens driven by a step number: 0 sets up, 1 handles input, 2
 * draws and 3 tears down.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {

	private static Player currentPlayer;
	private static ByteArrayInputStream[] soundStreams;
	private static byte[] soundData;
	private static Player[] players;
	
	public static int screenState;

	public static int elapsedTicks;
	public static byte direction;
	public static byte difficulty;
	public static int lastEvent;

	public static int enemyCount;
	public static int bulletCount;

	public static boolean paused;
	
	public static int[] bestScores;
	
	private static short colorPartial;
	private static short colorMatch;
	
	public static int phase;
	private static boolean paused2;
	
	public static int difficulty3;
	public static int difficulty4;
	public static int level;
	
	private static int[] cellFlags;
	
	private static String[] labels;
	private static int[] allIds;
	
	static final int[] colorTable;
	private static byte[] animDelays;
	
	private static int[][] layouts;
	private static int[][] collisionGrid;
	private static int[] activeScores;
	private static int cameraTarget;
	/**
	 * Below zero the item reveal in updateIntro has not begun; once it is zero it grows each
	 * update until it reaches the combined count of items 414 and 73.
	 */
	private static int animFrame;
	
	private static int[] cellBuffer;
	private static int[] armorIds;
	
	private static int[] pathX;
	private static int[] hudCoords;
	
	public static final int[] costTable;

	private static int[] enemyX;
	private static int[] enemyY;
	
	public static int[] itemCodes;
	
	public static int selectedIndex;
	private static int pendingAction2;
	
	public static boolean busy2;
	private static boolean menuPending;
	
	public static int actionId;
	public static int actionFlag;
	
	public static byte[] saveData;
	private static byte[] audioData;
	
	public static int comboCount;
	public static int clockLock;
	
	private static byte[] flagBits;
	
	public static byte defaultFlags;
	
	private static short[][][] altSpriteTable;
	private static int[] colOffsets;
	
	private static String[] labelValues;
	private static int[] colOffsets2;

	private int[] primaryValues;
	private int[] secondaryValues;
	
	private static boolean isCheatEnabled;
	/**
	 * Goal bits in groups of eight; setFlagBit writes into it and isGroupFull, isSlotFilled and
	 * findGroup offsets read it.
	 */
	private static int checksum;
	private static int[][] levelSlots;
	private static int[][] fadeTable;
	
	private static byte animationPhase;
	private static byte bonusIndex;

	public static int[] counters;
	private static int[] aiWeights;
	
	/**
	 * One bit per completed 8-bit group of checksum; any set bit makes checkLevelDone return true,
	 * and bit 0 changes the outcome of enterNextLevel.
	 */
	private static byte collectedMask;
	
	public static boolean fastMode;
	public static boolean dialogOpen;
	public static boolean helpShown;
	
	public static boolean inBattle;
	public static boolean backFlag;
		
	public static boolean inputLocked;
	
	public static boolean hudHidden;
	
	public static boolean creditsShown;
	public static boolean achievementShown;
	
	public static boolean gateOpen;
	public static boolean bossAlive;
	public static boolean bossDefeated;
	
	private static int[][] armorStats;
	private static int[][] actorPositions;
	/**
	 * Frames since updateIntro started; the first 16 drive the closing bars and block input.
	 */
	private static int deathTimer;
	
	private static boolean dirty;	
	public static Sprite2[] sprites2;
	/**
	 * Zero means idle; any positive start value counts up to 16 and then drops back to 0.
	 */
	private static int bitPos;
	
	public static boolean isDemo;
	/**
	 * Script id started once after the blocking slots run, then set to -1 so it never starts
	 * twice.
	 */
	private static int demoTimer;
	private static boolean isDemoOver;
	
	private static int cursorPos;
	
	private static int blockingSlot;

	private static Graphics bufferGraphics;
	private static boolean isRendering;
	public static Sprite[] fonts;
	private static String currentText;
	private static int animDirection;
	private static int animPhase;
	private static short[] fontMetrics;
	public static boolean redrawNeeded;
	public static int bonus;
	public static boolean exitRequested2;
	public static int animTick;
	/**
	 * -1 means idle; from 0 it counts to 16 and then returns to -1.
	 */
	private static int flashTimer;
	public static int badgeTimer;
	public static int blinkTimer;
	public static boolean blinkOn;
	public static ActionBar leftMenu;
	private static ActionBar lastTarget;
	public static Graphics graphics = null;
	private static boolean forceRedraw;
	static int screenWidth2 = 320;
	static int screenHeight2 = 240;
	static MIDlet midlet;
	static int frameTime;
	
	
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
		if (Sprite2.state != null && Sprite2.state.flags[62] == 1) {
			Sprite2.state.flags[61] = 0;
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
			if (Sprite2.state.flags[61] >= 600) {
				if (Sprite2.state.slots[6] == -1 && Sprite2.state.flags[14] != 1) {
					leftMenu.addAction(32, -1);
				} else {
					leftMenu.addAction(88, -1);
				}
			} else {
				if (Sprite2.state.slots[6] == -1 && Sprite2.state.flags[14] != 1) {
					leftMenu.addAction(13, -1);
				} else {
					leftMenu.addAction(99, -1);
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
			if (Sprite2.state.flags[3] == 1) {
				if (Sprite2.state.flags[13] == 0) {
					lastTarget.addAction(27, -1);
				} else {
					lastTarget.addAction(26, -1);
				}
			} else if (Sprite2.state.flags[3] == 2) {
				if (Sprite2.state.flags[5] == 0) {
					lastTarget.addAction(48, -1);
				} else {
					lastTarget.addAction(47, -1);
				}
			} else if (Sprite2.state.flags[3] == 8) {
				if (Sprite2.state.flags[9] == 0) {
					lastTarget.addAction(46, -1);
				} else {
					lastTarget.addAction(45, -1);
				}
			} else if (Sprite2.state.flags[3] == 4) {
				if (Sprite2.state.flags[7] == 0) {
					lastTarget.addAction(34, -1);
				} else {
					lastTarget.addAction(33, -1);
				}
			} else if (Sprite2.state.flags[3] == 32) {
				lastTarget.addAction(51, -1);
			} else if (Sprite2.state.flags[3] == 16) {
				lastTarget.addAction(53, -1);
			}

			leftMenu.updateView(frameTime);
			lastTarget.updateView(frameTime);

			// From 0 it takes 17 ticks to pass 15 and return to -1, the idle value.
			if (animTick >= 0) {
				if (animTick > 15) {
					animTick = -1;
				} else {
					animTick++;
				}
			}

			if (bitPos > 0) {
				if (bitPos > 15) {
					bitPos = 0;
				} else {
					bitPos++;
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

			Sprite2 demo = Sprite2.roots[0];
			// Walks the linked list from roots[0] and runs onTick only on nodes whose code is -8.
			while (demo != null) {
				if (demo.code == -8) {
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
		// aiWeights uses the same paired layout; part picks 0 or 1 within the pair.
		return aiWeights[(index << 1) + part];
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
			// Compares aiWeights against the value of pair part in levelSlots[index]; parts 0 and
			// 1 differ only in which pair is read.
			if (aiWeights[(index << 1) + part] <= levelSlots[index][(part << 1) + 1]) {
				return true;
			}
			return false;
		}
		case 1: {
			if (aiWeights[(index << 1) + part] <= levelSlots[index][(part << 1) + 1]) {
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
				releaseAudio();
			} catch (Exception e1) {
			}
			setTrack(2, false);
			setKeyState(-1, -1, false);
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
				sprites2 = null;

			}

			deathTimer = 0;
			animFrame = -1;
			Sprite2.state.flags[2] = 0;
		}

		if (step == 1) {
			deathTimer++;

			// The reveal runs one item per update; after the last of the 414 and 73 items,
			// gameLoop(true) is called.
			if (animFrame >= 0 && ++animFrame >= Sprite2.state.getInventory().countItems(414)
					+ Sprite2.state.getInventory().countItems(73)) {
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
						difficulty3 = 0;
					}
					playTrack(11);
				} else if (action == 19) {
					activeScores = cellFlags;
					cameraTarget = 6;
					playTrack(12);
					setMusicState(4);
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
				fonts[74].drawLabel(graphics, currentText, screenWidth2 >> 1, 30, 3);

				// animFrame picks what is shown: below zero item 177 (0 for player one on a world
				// stage), then 414 while the reveal is within its count, then 73 unless paused2.
				// Flag 14 shows playerTwo's inventory instead.
				if (animFrame < 0) {
					if (Sprite2.state.flags[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.slots[6]);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 177, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.state.getInventory().clearItems(0);
						if (!isWorldStage()) {
							Sprite2.state.getInventory().addItem(Sprite2.state.slots[6]);
						}
						Sprite2.showItems(Sprite2.state.getInventory(), isWorldStage() ? 0 : 177, halfScreenWidth,
								halfScreenHeight, 0, -1);
					}
				} else if (animFrame < Sprite2.state.getInventory().countItems(414)) {
					if (Sprite2.state.flags[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.slots[6]);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 414, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.state.getInventory().clearItems(0);
						Sprite2.state.getInventory().addItem(Sprite2.state.slots[6]);
						Sprite2.showItems(Sprite2.state.getInventory(), 414, halfScreenWidth, halfScreenHeight, 0, -1);
					}
				} else if (!paused2) {
					if (Sprite2.state.flags[14] == 1) {
						Sprite2.playerTwo.getInventory().clearItems(0);
						Sprite2.playerTwo.getInventory().addItem(Sprite2.playerTwo.slots[6]);
						playTrack(26);
						Sprite2.showItems(Sprite2.playerTwo.getInventory(), 73, halfScreenWidth, halfScreenHeight, 0,
								-1);
					} else {
						Sprite2.state.getInventory().clearItems(0);
						Sprite2.state.getInventory().addItem(Sprite2.state.slots[6]);
						playTrack(26);
						Sprite2.showItems(Sprite2.state.getInventory(), 73, halfScreenWidth, halfScreenHeight, 0, -1);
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
			setKeyState(-1, -1, false);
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
					dirty = false;
					tick();
					tick();
					return;
				} else if (actionId == 70 && actionFlag == 1) {
					isCheatEnabled = false;
					for (int i = 0; i < Sprite2.itemCounts.length; i++) {
						Sprite2.itemCounts[i] = 0;
					}
					gameLoop(false);
					dirty = false;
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
						pendingAction2 = 2;
						beginLoad(69, 0, true);
					} else if ((itemCodes[selectedIndex] & 0xFFFFFFF) == 68) {
						// Flags are copied before the load starts so defaultFlags holds this
						// level's value.
						defaultFlags = flagBits[bonus];
						pendingAction2 = 2;
						beginLoad(70, 0, true);
					}
				} else if (action == 19) {
					playTrack(12);
					pendingAction2 = 4;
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

				// Title text and layer are left out while busy2 is set or actionFlag is 1.
				if (!busy2 && actionFlag != 1) {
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
				setMusicState(32);
			} else {
				activeScores = cellFlags;
				Device.reset();
				cameraTarget = 20;
				saveData = null;
				setMusicState(4);
			}
		} else if (collectedMask != 0 && (collectedMask & 1) != 0) {
			setMusicState(32);
		} else {
			activeScores = allIds;
			bonus++;
			cameraTarget = 18;
			saveData = null;
			loadLevelCounters();
			setMusicState(4);
		}
		comboCount = 0;
		clockLock = 0;
		difficulty4 = -1;
		fillArray(colOffsets, 0);
		fillArray(colOffsets2, 0);
		for (int i = 0; i < labelValues.length; i++) {
			labelValues[i] = "";
		}
	}
}
