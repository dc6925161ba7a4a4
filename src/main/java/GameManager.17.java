/*
 * Drives the game from the canvas repaint. Each paint call runs one frame: it latches the key
 * bitmasks gathered by keyPressed/keyReleased, measures the clamped frame time, and calls
 * handleEvent in a fixed order (3 on resume, 0 on entry, 1 to update, 2 to draw). It then serves
 * any queued sound request packed in keyBits and draws the modal message box while busy2 is set.
 * The other methods are shared helpers: 8-bit fixed-point math, table sine, segment intersection,
 * a reader for an indexed archive that may be split over several files, a string table loader and
 * clip helpers working in rotated coordinates. All state is static, so the stream helpers depend
 * on introStream, currentName, currentIndex and lastScore staying in step with each other.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Every field is static, so the instance only supplies the Canvas callbacks; all frame, input and
 * stream state is shared by the static helpers.
 */
public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable
{
  /**
   * Packed sound request: the low byte is the id, bits 8–11 are compared with the same bits of
   * currentSoundId, bits 12–15 are passed as the second argument to setCellState, and bit 16
   * forces clearInput first.
   */
  private static int              keyBits;
  /**
   * Last keyBits value that was accepted and sent to setCellState, used to compare bits 8–11
   * against later requests.
   */
  private static int              currentSoundId;
  private static Player           musicPlayer;
  private static byte[]           soundData;
  private static boolean          soundEnabled;
  public static int               screenState;
  public static int               bulletCount;
  private static short            colorPartial;
  public static int               cameraX2;
  public static int               phase;
  private static int              pauseDelay;
  private static boolean          paused2;
  private static boolean          inGame;
  public static int               difficulty3;
  private static int              cursorIndex;
  public static int               difficulty4;
  private static int              bossHealth;
  private static int              bossPhase;
  private static boolean          cursorVisible;
  private static int[][]          layouts;
  public static final int[]       palette;
  private static int[]            enemyX;
  private static int              pendingAction2;
  public static boolean           busy2;
  private static boolean          menuPending;
  private static int              gameMode;
  public static int               actionId;
  private static String           messageText;
  public static int               actionFlag;
  private static boolean          ghostMode;
  private static int              textWidth;
  public static byte[]            saveData;
  public static boolean           fireHeld;
  public static byte              defaultFlags;
  static short[][][]              mapLayers;
  private static short[][][]      altSpriteTable;
  static Sprite[]                 sprites;
  static short[][]                tileMap;
  private static Sprite3[]        actorDefs;
  public static boolean           dirty2;
  public static boolean           isNetworked;
  private static byte             bonusIndex;
  public static int[]             counters;
  private static SoftKeyController controller;
  public static boolean           hasFocus;
  public static boolean           isPaused;
  public static boolean           dirty3;
  private static int[][]          clipLeftPad;
  private static int[][]          actorTable;
  private static int[][]          gridTable;
  private static int[]            itemLevels;
  private static int[]            itemCosts;
  private static byte[]           colorBytes;
  public static Sprite[]          fonts;
  private static String           currentText;
  private static int              animPhase;
  private static short[]          fontMetrics;
  public static boolean           redrawNeeded;
  public static Graphics          graphics              = null;
  private static Graphics         initialGfx            = null;
  private static Graphics         overlayGraphics       = null;
  static boolean                  inPaint;
  static int                      clipCount;
  private static long             frameStartMs;
  private static long             lastPaintMs;
  private static boolean          forceRedraw;
  static int                      screenWidth2           = 320;
  static int                      screenHeight2          = 240;
  private static boolean          firstFrame;
  /**
   * Milliseconds since the previous frame, clamped to 0..1000 in paint.
   */
  static int                      animTick2;
  private static long             prevFrameMs;
  /**
   * Running total of animTick2 over all frames.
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
  /**
   * keyState is set and cleared live by key events; keyDownBits and failCount only accumulate
   * between frames and are zeroed when paint latches them, so a press and release inside one frame
   * still show up.
   */
  private static int              keyState;
  private static int              keyDownBits;
  private static int              failCount;
  /**
   * While positive, input is wiped every frame and it drops by animTick2; Integer.MAX_VALUE never
   * counts down. At 500 with 40 ms frames, input is wiped for 13 frames.
   */
  private static int              replayCount;
  /**
   * Key code to action table that getKeyAction checks before keyMapActions; setKeyMapping writes
   * here.
   */
  private static Hashtable        imageCache;
  private static Hashtable        keyMapActions;
  /**
   * Number of action bits the key queries scan, from bit fpsLimit-1 down to bit 0.
   */
  private static int              fpsLimit               = 25;
  private static Random           random;
  static int                      intersectX;
  static int                      intersectY;
  /**
   * Quarter-wave table read by sin, indexed 0..QUARTER_TURN; FULL_TURN must be a power of two
   * because sin masks with FULL_TURN - 1.
   */
  private static int[]            ranks;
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
  private static short            entryCount;
  /**
   * Holds the single byte read at the start of each entry by seekEntry.
   */
  private static int              comboTimer;
  private static boolean          atEof;
  /**
   * String table entries as raw UTF-8 bytes, loaded once by loadStringTable.
   */
  private static byte[][]         frameData;
  private static int              iconAlpha;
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
          replayCount -= animTick2;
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
      animTick2 = (int)((frameStartMs = System.currentTimeMillis()) - prevFrameMs);
      if (animTick2 < 0)
        animTick2 = 0;
      if (animTick2 > 1000)
        animTick2 = 1000;
      prevFrameMs = frameStartMs;
      retryCount += animTick2;
      frameCount++;
      try
      {
        initialGfx = g;
        graphics = g;
        updatePending();
        // On resume, event 3 runs first. The old phase is kept in cameraX2, phase takes the queued
        // pauseDelay and pauseDelay is reset to -1. inGame is then set so event 0 also runs in
        // this same frame.
        if (paused2)
        {
          gameManager.handleEvent(3);
          paused2 = false;
          inGame = true;
          cameraX2 = phase;
          phase = pauseDelay;
          pauseDelay = -1;
        }
        if (inGame)
        {
          // difficulty3 counts frames and cursorIndex counts milliseconds since event 0; both are
          // advanced after the update below.
          inGame = false;
          difficulty3 = 0;
          cursorIndex = 0;
          gameManager.handleEvent(0);
        }
        if (controller != null)
          controller.tick();
        // While the message box is up, only a few keys close it: 18 in gameMode 1 (actionFlag 1),
        // 11 or 5 in other modes, and 19 sets actionFlag 2 when in gameMode 1 with ghostMode or
        // when actionId is 4. No track is played when actionId is 4.
        if (busy2)
        {
          int key = getPressedKey();
          if (gameMode == 1)
          {
            if (key == 18)
            {
              if (actionId != 4)
                playTrack(11);
              pendingAction2 = 3;
              menuPending = true;
              actionFlag = 1;
            }
          }
          else if (key == 11 || key == 5)
          {
            if (actionId != 4)
              playTrack(11);
            pendingAction2 = 3;
            menuPending = true;
          }
          if ((gameMode == 1 && ghostMode || actionId == 4) && key == 19)
          {
            if (actionId != 4)
              playTrack(12);
            menuPending = true;
            pendingAction2 = 3;
            actionFlag = 2;
          }
          animateTransition(true);
          // If the transition just finished, input is wiped so the closing key is not also seen by
          // the game, and the normal update runs in the same frame.
          if (!busy2)
          {
            resetKeyState();
            gameManager.handleEvent(1);
          }
        }
        else
        {
          gameManager.handleEvent(1);
        }
        difficulty3++;
        cursorIndex += animTick2;
        boolean forced = false;
        // A forced request clears input once here and drops bit 16, so the later branch does not
        // clear it a second time.
        if ((keyBits >> 16 & 0x1) != 0)
        {
          clearInput();
          keyBits &= 65535;
          forced = true;
        }
        // a low byte of 0xFF means no sound request is pending
        if ((keyBits & 0xFF) != 255)
        {
          // Player state 400 is Player.STARTED. When nothing is playing, the request is served at
          // once, and OR-ing 255 marks the low byte as none while keeping the upper fields.
          if (musicPlayer == null || musicPlayer.getState() != 400)
          {
            setCellState(keyBits & 0xFF, keyBits >> 12 & 0xF);
            currentSoundId = keyBits;
            keyBits |= 255;
          }
          else if ((keyBits >> 8 & 0xF) < (currentSoundId >> 8 & 0xF))
          {
            if (!forced)
              clearInput();
            setCellState(keyBits & 0xFF, keyBits >> 12 & 0xF);
            currentSoundId = keyBits;
            keyBits |= 255;
          }
          else
          {
            // Dropping sets bits 0–11, which marks no request and leaves bits 8–11 at 15.
            keyBits |= 4095;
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
        if (busy2)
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
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1), BarLayout.barInsetX, boxWidth, BarLayout.barRightX, 10, 10);
              fonts[74].setAlignment(0);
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
              graphics.fillRoundRect(Layout.screenHeight - BarLayout.midY - (boxWidth >> 1), BarLayout.barInsetX, boxWidth, BarLayout.barRightX, 10, 10);
              currentText = messageText;
              fonts[74].setAlignment(0);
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
              s2.drawWrapped(graphics2, textCopy2, metricsCopy, xCopy, y0, 0, 999, 3, -1, false);
            }
            // The values are captured before setKeyState is given a temporary state for
            // handleInput, and are passed back to setKeyState afterwards.
            int bossHealthCopy = bossHealth;
            int bossPhaseCopy = bossPhase;
            boolean cursorCopy = cursorVisible;
            if (gameMode == 1)
            {
              if (ghostMode)
                setKeyState(2, 0, true);
              else
                setKeyState(-1, 0, true);
              handleInput();
              setKeyState(bossPhaseCopy, bossHealthCopy, cursorCopy);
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
      return ranks[i];
    if (i < HALF_TURN)
    {
      int mirror = HALF_TURN - i;
      return 0 - ranks[mirror];
    }
    if (i <= THREE_QUARTER_TURN)
    {
      int mirror = i - HALF_TURN;
      return 0 - ranks[mirror];
    }
    int mirror = FULL_TURN - i;
    return ranks[mirror];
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
    int c;
    return ((c = sin(QUARTER_TURN - angle)) << 8) / s;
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
      while (offset > streamAvailable)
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
    if (Sprite.clipRegion != null)
    {
      if (flip)
        return Sprite.clipTop;
      return Sprite.clipLeft;
    }
    if (flip)
      return gfx.getClipY();
    return gfx.getClipX();
  }
  static final int getClipEnd(Graphics gfx, boolean flip)
  {
    if (Sprite.clipRegion != null)
    {
      if (flip)
        return Sprite.clipTotalWidth - Sprite.clipLeft - Sprite.clipRight;
      return Sprite.clipTop;
    }
    if (flip)
      return Sprite.clipTotalWidth - gfx.getClipX() - gfx.getClipWidth();
    return gfx.getClipY();
  }
  static final int getClipSizeA(Graphics gfx, boolean flip)
  {
    if (Sprite.clipRegion != null)
    {
      if (flip)
        return Sprite.clipTotalHeight;
      return Sprite.clipRight;
    }
    if (flip)
      return gfx.getClipHeight();
    return gfx.getClipWidth();
  }
  static final int getClipSizeB(Graphics gfx, boolean flip)
  {
    if (Sprite.clipRegion != null)
    {
      if (flip)
        return Sprite.clipRight;
      return Sprite.clipTotalHeight;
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
    int oldHeight = Sprite.clipTotalWidth - width - depth;
    int oldDepth = y;
    int width2 = height;
    int height2 = depth;
    int depth2 = width2;
    if (Sprite.clipRegion != null)
    {
      // Sizes are turned into right and bottom edges, intersected with max and min, then turned
      // back: clip left 0 width 100 against x 40 width 100 gives left 40 width 60. Disjoint
      // rectangles leave a zero or negative size.
      Sprite.clipRight += Sprite.clipLeft;
      Sprite.clipTotalHeight += Sprite.clipTop;
      int newRight = height2 + oldHeight;
      int newBottom = depth2 + oldDepth;
      Sprite.clipLeft = Sprite.clipLeft > oldHeight ? Sprite.clipLeft : oldHeight;
      Sprite.clipTop = Sprite.clipTop > oldDepth ? Sprite.clipTop : oldDepth;
      Sprite.clipRight = Sprite.clipRight < newRight ? Sprite.clipRight : newRight;
      Sprite.clipTotalHeight = Sprite.clipTotalHeight < newBottom ? Sprite.clipTotalHeight : newBottom;
      Sprite.clipRight -= Sprite.clipLeft;
      Sprite.clipTotalHeight -= Sprite.clipTop;
    }
    else
    {
      gfx.clipRect(oldHeight, oldDepth, height2, depth2);
    }
  }
}
