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
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas
  implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {

  private static Player musicPlayer;
  private static ByteArrayInputStream[] soundStreams;
  private static byte[] soundData;
  private static Player[] players;
  public static int screenState;
  public static int[] layerOrder;
  public static int enemyCount;
  public static int bulletCount;
  public static int currentLayer;
  public static boolean paused;
  public static int cameraX2;
  public static int difficulty4;
  static final int[] colorTable;
  private static int[][] columnByY;
  private static int[][] wildcard;
  private static int[] animFrames;
  private static int[] activeScores;
  private static byte[] entryFlags;
  private static int[] cellBuffer;
  private static int[] bonusTable;
  public static final int[] cosTable;
  public static final int[] costTable;
  public static int[] itemCodes;
  public static int firstVisible;
  public static int entryCount2;
  public static int visibleCount;
  public static int actionId;
  private static String infoBar;
  public static byte[] saveData;
  private static byte[] imageData;
  public static boolean skipRequested;
  private static byte[] flagBits;
  private static byte[] audioData;
  static short[][][] mapLayers;
  private static short[][][] altSpriteTable;
  static short[][] tileMap;
  private int[] cellRow;
  private int[] keyPressCounts;
  private int[] cellsX;
  public static boolean dirty2;
  public static boolean inBattle;
  public static boolean inputLocked;
  public static boolean flagW;
  static Sprite3 cursor2;
  private static int[][] actorTable;
  private static int[][] actorTargets;
  public static int difficultyLevel;
  private static boolean dirty;
  public static boolean gameOver;
  public static Sprite2[] sprites2;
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
  /**
   * Row-major collision cells: cell (x, y) is at index x + y * columns.
   */
  private static byte[] collisionMap;
  private static int bitPos;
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
  private static boolean busy;
  public static boolean isDemo;
  /**
   * A script index queued to start when a running script finishes; -1 means none, and startScript
   * sets -2 to cancel a queued script that differs from the one it starts.
   */
  private static int demoTimer;
  private static int activeScript;
  private static boolean isDemoOver;
  public static int transitionFrames;
  public static boolean isRestored;
  private static boolean canJump;
  private static boolean canLoad;
  private static int[][] battleGrid;
  private static int blockingSlot;
  private static int lifeCount;
  private static Sprite2[] activeObjects;
  private static int[] activeObjectIds;
  /**
   * Never exceeds lifeCount; objects found after that limit are not tracked.
   */
  private static int activeObjectCount;
  public static Sprite[] fonts;
  private static String messageText;
  private static short[] fontMetrics;
  public static boolean redrawNeeded;
  public static int bonus;
  public static Graphics graphics = null;
  private static boolean forceRedraw;
  /**
   * Viewport size passed to Sprite3.setViewport by initMap.
   */
  static int screenWidth2 = 320;
  static int screenHeight2 = 240;

  /**
   * Dispatches one phase of the message screen: 0 clears key state, stops playback and shows
   * string 9; 1 translates the pressed key; 2 paints; 4 hides and 5 shows.
   */
  private static void handleState(int id) {
    int id2;
    if (id == 0) {
      setKeyState(-1, -1, false);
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
      // startPlayer(6) runs only when handleKey reports the key as taken.
      if (flag = MessageScreen.handleKey(id2)) {
        startPlayer(6);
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
      setKeyState(-1, -1, false);

      messageText = getString2(66);
      Sprite sprite = fonts[74];
      String message = messageText;
      short fontIndex = mapLayers[22][2][5];

      String text = message;
      Sprite spriteRef = sprite;
      // The layout result is cached in fontMetrics so that phase 2 can draw without measuring
      // again; the width limit comes from mapLayers[22][2][5].
      fontMetrics = sprite.layoutText(text, fontIndex, false);
      redrawNeeded = true;
    }
    int i;
    if (id == 1
        && (i = getPressedKey()) == 18) {
      startPlayer(25);
    }
    if (id == 2 && (redrawNeeded || forceRedraw)) {
      // While forceRedraw is set, redrawNeeded is set again, so every later paint phase repaints
      // as well.
      if (forceRedraw) {
        redrawNeeded = true;
      }
      renderLayer(22);
      fonts[74].setColor(0);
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
      sprite.drawText(target, str, widths, x, baseY, 0, -1, 3, -1, false);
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

  public static void randomizeDifficulty() {
    int roll;
    // A roll of 1 gives 53 and a roll of 2 gives 54; anything else gives 52, and both difficulty
    // fields take the same value.
    difficulty4 = difficultyLevel = (roll = randomRange(1, 4)) == 1 ? 53 : roll == 2 ? 54 : 52;
    bitPos = 1;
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
      Sprite2.define(id, values);

      int base = size;
      int spriteId = id;
      // Each flag bit in spriteFlags adds a fixed number of bytes to size; for example, bits 2 and
      // 0x10 add 6 + 8 = 14.
      short info = Tickable.spriteFlags[spriteId];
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
    dirty = false;
    // The buffer is allocated only when it is null, so a later call keeps the earlier buffer at
    // its earlier size.
    if (saveData == null) {
      saveData = new byte[size];
    }
    if (imageData == null) {
      imageData = new byte[0];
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
    // battleGrid must already hold at least 20 rows of 9 or more cells.
    for (int i = 0; i < 20; i++) {
      battleGrid[i][0] = -1;
      battleGrid[i][8] = -1;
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
      setKeyState(1, -2, false);
    } else {
      setKeyState(-1, -2, false);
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
              target.addFlags(65536);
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
                    target.setAnimation(id);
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
                      target.addFlags(1);
                    }
                    if (entryBytes[pos + 1] != 0) {
                      target.addFlags(2);
                    }
                    if (entryBytes[pos + 2] != 0) {
                      target.addFlags(128);
                    }
                  }
                  pos += 4;
                  break;

                case 24:
                case 44:
                  if (startTime <= tick) {
                    if (entryBytes[pos] != 0) {
                      target.removeFlags(1);
                    }
                    if (entryBytes[pos + 1] != 0) {
                      target.removeFlags(2);
                    }
                    if (entryBytes[pos + 2] != 0) {
                      target.removeFlags(128);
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

          setKeyState(-1, -2, false);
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
}
