/*
 * A Canvas that runs each game screen through handlers driven by a phase number, with almost all
 * state held in static fields that every handler shares. In the game screen handler, phase 0
 * enters, 1 updates once per tick and 2 draws; the text page and menu handlers use phases 0 to 2,
 * and the options menu also has an exit phase 3. On entry the game screen can rewrite the shared
 * "DH5_COMMON" record, and each update advances a paged, typewriter-style dialogue whose layout
 * the draw step recomputes the same way. The menus keep their cursor in the shared menu fields and
 * leave the screen through pendingAction2 and cameraTarget.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas
  implements Layout,
  ScreenLayout,
  BarLayout,
  Runnable,
  Tickable
{
  /**
   * only the low byte is used: phases 3 and 5 of the game screen copy storedTrack & 0xff into
   * musicTrack.
   */
  private static int storedTrack;
  private static Player musicPlayer;
  private static byte[] musicData;
  private static Player[] musicPlayers;
  public static int pressedKey;
  public static int releasedKey;
  public static int keyRepeat;
  public static byte gameMode;
  public static byte subMode;
  public static int viewX;
  public static int viewY;
  public static int viewStep;
  public static boolean inputBlocked;
  private static short textId;
  public static int returnScreen;
  public static int activeScreen;
  public static int difficulty3;
  /**
   * -1 means no track; resumeMusic plays it only when it is at least 0 and musicLoop is non-zero.
   */
  public static int musicTrack;
  public static int musicLoop;
  private static int[] layerOffsets;
  private static int[] layerSizes;
  private static int[] layerFlags;
  private static String[] textCache;
  private static int[] allIds;
  private static int[][] tileData;
  private static int[][] objectData;
  private static int[] activeScores;
  private static int cameraTarget;
  public static int phase2;
  private static byte[] tileFlags;
  private static int[] frameTimes;
  public static final int[] optionMenuItems;
  private static int[] extraMenuItems;
  private static int[] yesNoItems;
  public static final int[] costTable;
  private static int[] levelCounters;
  private static int[] menuSelections;
  private static int[] menuLabels;
  /**
   * the low 28 bits of each entry are a text id; bit 31 and bit 28 are flags that pick palette 2
   * when the confirm menu draws its rows.
   */
  public static int[] menuItems;
  public static int menuIndex;
  public static int menuTop;
  public static int menuCount;
  public static int menuRows;
  private static int pendingAction2;
  /**
   * when set, the options menu draws its frame but skips renderFrame.
   */
  public static boolean canvasChanged;
  public static byte[] keyBuffer;
  public static int[] levelProgress;
  private static int difficulty;
  private static int controlScheme;
  public static boolean hintsEnabled;
  public static boolean dialogueSuppressed;
  public static int playTime;
  static short[][][] mapLayers;
  private static short[][][] altSpriteTable;
  static Sprite[] sprites;
  private static int[] enemyIds;
  private static int[] enemyX;
  private static int[] enemyY;
  private static int[] enemyStates;
  private static boolean vibrationEnabled;
  private static boolean musicEnabled;
  private static int[] pointsX;
  private static int[] pointsY;
  private int[] localData;
  private static int totalScore;
  private static byte stageIndex;
  private static byte levelIndex;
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
  public static boolean hudHidden;
  public static boolean statusHidden;
  public static boolean buttonPressed;
  public static boolean buttonHidden;
  public static boolean buttonDisabled;
  public static boolean alertRequested;
  public static int markerX;
  public static int markerY;
  static Animation hudAnimation;
  public static int hintStep;
  public static int hintTarget;
  public static int menuMusic;
  public static boolean dialogueActive;
  /**
   * counts the ticks a fully revealed dialogue page has stayed up; the page turns once it passes
   * 45.
   */
  private static int dialogueTimer;
  private static int dialogueOffsetY;
  private static int dialogueWidth;
  private static String[] dialogueLines;
  private static int[] dialogueSpeakers;
  private static int[] dialogueStyles;
  /**
   * only index 0 is read while paging; startDialogue clears indices 0 and 1.
   */
  private static int[] dialogueFirstLine;
  /**
   * reveal progress for the current page, checked against a value taken from the wrap layout; it
   * restarts at 0 on every new page or line.
   */
  private static int[] dialogueReveal;
  private static int dialogueId;
  private static int dialogueIndex;
  private static int dialogueCount;
  public static Animation portraitAnimation;
  public static Sprite2[] actors;
  public static Sprite2[] effects;
  private static boolean pausedByUser;
  private static int stateTimer;
  private static Graphics bufferGraphics;
  private static boolean backgroundDirty;
  public static Sprite[] fonts;
  private static String currentText;
  private static int menuState3;
  private static int menuState4;
  private static short[] fontMetrics;
  private static int messageX;
  private static int messageY;
  public static boolean redrawNeeded2;
  public static int bonus;
  private static int hudAlpha;
  public static int bannerX;
  public static boolean bannerVisible;
  /**
   * the target of every draw phase; the handlers draw through it and never null-check it.
   */
  public static Graphics graphics = null;
  private static boolean forceRedraw;
  static int screenWidth = 320;
  static int screenHeight = 240;
  private static Display display;
  /**
   * the tick length added to playTime and passed to hudAnimation.update.
   */
  static int frameDelta;
  private static boolean started;
  private static boolean interrupted;

  /**
   * the phase selects the work: 0 enters the screen, 1 runs logic, 2 draws, 3 and 5 restore
   * musicTrack from storedTrack, and 4 clears the popup selection.
   */
  private void handleGameScreen(int phase)
  {
    // on entry, the key state depends on whether the user paused the game, and a new HUD animation
    // is built from sprites[8].
    if (phase == 0)
    {
      sprites[7] = null;
      if (pausedByUser && isPaused())
        setKeyState(1, -2, false);
      else
        setKeyState(-1, -2, false);
      hudAnimation = new Animation(sprites[8], 0, 0);
      // alertActive keeps its value only when alertSticky is set.
      if (!alertSticky)
      {
        alertActive = false;
        alertSticky = false;
      }
      // returning from screen 30 or 4 resets counters and level state, then writes the current
      // settings and progress into the shared record before saving it.
      if (returnScreen == 30 || returnScreen == 4)
      {
        Sprite2.selected = null;
        dialogueActive = false;
        musicTrack = -1;
        for (int i = 0; i < Sprite2.counters.length; i++)
          Sprite2.counters[i] = 0;
        clearLevelState();
        // the shared record is rebuilt when it is missing, too short or of another version
        byte[] common;
        if ((common = loadRecord("DH5_COMMON")) == null || common.length < 93 || common[0] != 1)
        {
          resetCommonRecord();
          common = loadRecord("DH5_COMMON");
        }
        // the cast comes before the cap, so a bonus of 9 is stored as 7.
        common[6] = (byte) bonus;
        if (common[6] > 7)
          common[6] = 7;
        common[8] = (byte) difficulty;
        common[7] = (byte) levelProgress[0];
        if (common[7] > 7)
          common[7] = 7;
        common[14] = 0;
        common[11] = (byte) controlScheme;
        common[12] = hintsEnabled ? (byte) 1 : (byte) 0;
        // the score is written big-endian across bytes 15 to 18, so 70000 (0x00011170) is stored
        // as 0x00, 0x01, 0x11, 0x70.
        common[15] = (byte) (totalScore >> 24);
        common[16] = (byte) (totalScore >> 16);
        common[17] = (byte) (totalScore >> 8);
        common[18] = (byte) totalScore;
        common[19] = stageIndex;
        common[20] = levelIndex;
        fillSettings(common);
        saveRecord("DH5_COMMON", common);
        updateTimers();
      }
      // music resumes on every entry except a return from screen 19.
      if (returnScreen != 19)
        resumeMusic();
      stateTimer = 0;
      activeScores = null;
    }
    if (phase == 3)
      musicTrack = storedTrack & 0xff;
    if (phase == 1)
    {
      // play time stops only when the game is paused and the pause came from the user.
      if (!isPaused() || !pausedByUser)
        playTime += frameDelta;
      updateTimers();
      if (dialogueActive)
      {
        Sprite font = fonts[74];
        String line = dialogueLines[dialogueIndex];
        int linesPerPage = 3;
        int width = dialogueWidth;
        // style 6 gives a 220-wide box with 8 lines per page, styles 4, 5 and 7 upward give a
        // 220-wide box with 3 lines, and lower styles use dialogueWidth.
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
      hudAnimation.update(frameDelta);
      // action 18, or forceRedraw, plays track 11 and switches to screen 13.
      if (readAction() == 18 || forceRedraw)
      {
        playTrack(11);
        enterScreen(13);
      }
      // the banner slides right 5 pixels per tick and hides only at 375 or beyond while the
      // player's energy divided by 64 is above 2 (energy of 192 or more); once hidden, it slides
      // left and is held at -58.
      if (bannerVisible)
      {
        if ((bannerX += 5) >= 375 && Sprite2.player.getEnergy() / 64 > 2)
        {
          bannerX = 0;
          bannerVisible = false;
        }
      }
      else if ((bannerX -= 5) <= -58)
      {
        bannerX = -58;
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
            portraitAnimation = new Animation(fonts[1], 0, dialogueOffsetY);
          if (dialogueStyles[dialogueIndex] == 1 || dialogueStyles[dialogueIndex] == 5)
            portraitAnimation.frame = 45;
          setFillColor(-1627389952);
          fillPanel(graphics, 40, 10, 260, 70);
          graphics.setColor(16777215);
          graphics.drawRoundRect(Layout.canvasHeight - 10 - 70, 40, 70, 260, 10, 10);
          drawDialogue();
        }
        drawWorld();
        if (overlayEnabled)
          drawOverlay();
        // the HUD is drawn only when no pause, event, tutorial or alert flag is set, the player's
        // action is outside 57 to 60 and difficulty3 is at least 4; difficulty3 is also read for
        // its parity to alternate blink frames.
        if (!isPaused() && !isEventActive() && !isTutorialActive() && !alertRequested && !alertVisible && !alertQueued && !hudHidden
            && (Sprite2.player.action < 57 || Sprite2.player.action > 60) && difficulty3 >= 4)
        {
          if (!statusHidden)
            drawStatusBar();
          int buttonIcon;
          // the icon choice matters only to drawButton in the unpressed case.
          if (Sprite2.player.hasAltIcon())
            buttonIcon = 7;
          else
            buttonIcon = 9;
          if (!isEventActive() && !statusHidden && !cinematicMode && !transitionMode && !Sprite2.isBusy && !buttonDisabled
              && !Sprite2.isLocked && gameMode != 1 && Sprite2.player.state != 262144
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
              if (difficulty3 % 2 == 0)
                sprites[8].drawFrame(graphics, 20, getRectX(30, 10) + getRectWidth(30, 10) / 2,
                    getRectY(30, 10) + getRectHeight(30, 10) / 2, 0, 0, 0);
              else
                sprites[8].drawFrame(graphics, 19, getRectX(30, 10) + getRectWidth(30, 10) / 2,
                    getRectY(30, 10) + getRectHeight(30, 10) / 2, 0, 0, 0);
              sprites[8].drawFrame(graphics, 34, getRectX(30, 10) + getRectWidth(30, 10) / 2,
                  getRectY(30, 10) + getRectHeight(30, 10) / 2, 0, 0, 0);
            }
            else
            {
              drawButton(34, 9, buttonIcon, 1, buttonPressed);
            }
          }
          if (promptEnabled && !Sprite2.isLocked)
            drawPrompt();
        }
        else if (!alertActive && !alertRequested && !alertVisible && !alertQueued)
        {
          if (isTutorialActive())
          {
            if (hintShown && hintStep == hintTarget && !hintShown)
              drawButton(11, 1, 5, 0, true);
            if ((Sprite2.isActive || Sprite2.isBusy) && !isPaused())
            {
              // with the final flag set and a bonus of 5, drawing stops here, before the status
              // bar and the button.
              if (Sprite2.isFinal && bonus == 5)
                break drawing;
              drawStatusBar();
              showButton(13, 1, 5, 0);
            }
          }
          else if (isPaused() && statusPending)
          {
            drawStatusBar();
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
          hudAnimation.setAction(9, -1);
          if (difficulty3 % 2 == 0)
            sprites[8].drawFrame(graphics, 25, markerX, markerY, 0, 0, 0);
          else
            sprites[8].drawFrame(graphics, 26, markerX, markerY, 0, 0, 0);
        }
        if (isEventActive() && !isPaused() && Sprite2.player.hasFlag(1073741824))
          drawPrompt();
      }
    }
    if (phase == 4)
      Popup.selectedIndex = -1;
    if (phase == 5)
      musicTrack = storedTrack & 0xff;
  }

  /**
   * runs on every game screen entry except a return from screen 19.
   */
  private static void resumeMusic()
  {
    if (musicTrack >= 0 && musicLoop != 0)
      playMusic(musicTrack, musicLoop);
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
    int width = dialogueWidth;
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
    if ((activeScreen == 19 || activeScreen == 18) && dialogueReveal[0] < revealLimit)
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
    pendingAction2 = 1;
    bonus = 0;
    activeScores = allIds;
    resetGameState();
    cameraTarget = 18;
    loadLevelCounters();
    if (hudAlpha > 0)
      bonus = hudAlpha;
  }

  /**
   * pages through 12 texts, ids 89 to 100, with phase2 as the page index. Offset 0 loads the first
   * page, 1 handles scrolling and page keys, and 2 draws.
   */
  private static void updateTextPage(int offset)
  {
    if (offset == 0)
    {
      setKeyState(-1, -1, false);
      currentText = getString2(89);
      Sprite sprite = fonts[74];
      String text = currentText;
      fontMetrics = sprite.wrapText(text, 300, false);
      // messageX holds the pixel height of the wrapped text, and messageY is its scroll offset.
      messageX = fonts[74].getLinesHeight(fontMetrics[0]);
      messageY = 0;
      phase2 = 0;
    }
    if (offset == 1)
    {
      // the text scrolls up one pixel on every other tick and jumps back to 0 once it has fully
      // passed the top, that is once messageY + messageX < 0.
      if (difficulty3 % 2 == 0)
      {
        if (messageY + messageX < 0)
          messageY = 0;
        else
          --messageY;
      }
      int action;
      if ((action = readAction()) == 19)
      {
        playTrack(12);
        enterScreen(returnScreen);
        resetKeyState();
      }
      else if ((action == 3) || (action == 10))
      {
        playTrack(13);
        // the page wraps around, so going back from page 0 shows page 11 (text id 100).
        --phase2;
        if (phase2 < 0)
          phase2 = 11;
        currentText = getString2(89 + phase2);
        Sprite sprite = fonts[74];
        String text = currentText;
        fontMetrics = sprite.wrapText(text, 300, false);
        messageX = fonts[74].getLinesHeight(fontMetrics[0]);
        messageY = 0;
      }
      else if ((action == 4) || (action == 12))
      {
        playTrack(13);
        ++phase2;
        if (phase2 >= 12)
          phase2 = 0;
        currentText = getString2(89 + phase2);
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
      fonts[74].drawText(graphics, getString2(38), Layout.halfScreenWidth, 20, 17);
      fonts[74].drawText(graphics, "" + (phase2 + 1) + "/" + 12, Layout.halfScreenWidth, Layout.bottomRowY, 17);
      // text up to 160 pixels tall is drawn centred; taller text scrolls inside the clipped band
      // from 50 to 210.
      if (messageX <= 160)
      {
        fonts[74].drawTextBlock(graphics, currentText, fontMetrics, Layout.halfScreenWidth, Layout.halfScreenHeight, 0,
            fontMetrics[0], 3, -1, false);
      }
      else
      {
        // text taller than the window scrolls inside a clipped band
        setClipRect(graphics, 0, 50, Layout.canvasWidth, 160, true);
        fonts[74].drawTextBlock(graphics, currentText, fontMetrics, Layout.halfScreenWidth, 50 + messageY, 0,
            fontMetrics[0], 17, -1, false);
        setClipRect(graphics, 0, 0, Layout.canvasWidth, Layout.canvasHeight, true);
      }
      Sprite2.drawIcon(sprites[2], 5, Layout.halfScreenWidth - 80, Layout.bottomRowY + 10, 0, -1);
      Sprite2.drawIcon(sprites[2], 6, Layout.halfScreenWidth + 80, Layout.bottomRowY + 10, 0, -1);
      Sprite2.frameCounter += 1;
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
      setupMenu(4, costTable, 10);
      removeListItem(39, true);
      removeListItem(41, true);
      setKeyState(-1, -1, false);
      loadLayer(4, 27, 0, 26, 0, 3);
      createBuffer(screenHeight, screenWidth);
      clearBuffer(0);
      backgroundDirty = true;
      resetTransition();
      menuState3 = 1;
      menuState4 = 0;
      redrawNeeded2 = true;
    }
    if (offset == 3)
    {
      menuSelections[4] = menuIndex;
      releaseBuffer();
    }
    if (offset == 1)
    {
      moveCursor2();
      int action;
      if ((action = readAction()) != 18 && action != 5 && action != 11)
      {
        if (action == 19)
        {
          playTrack(12);
          pendingAction2 = 4;
          cameraTarget = 13;
        }
      }
      else
      {
        // toggle the option under the cursor
        if ((menuItems[menuIndex] & 0xfffffff) == 82)
        {
          // turning vibration on vibrates once and plays track 11 as feedback; settings are saved
          // after every toggle.
          if (vibrationEnabled = !vibrationEnabled)
          {
            vibrate();
            playTrack(11);
          }
          saveSettings();
        }
        else if ((menuItems[menuIndex] & 0xfffffff) == 6)
        {
          if (!(musicEnabled = !musicEnabled))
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
            initAudio();
            startMusic(menuMusic, true);
          }
          saveSettings();
        }
        redrawNeeded2 = true;
      }
      refreshMenu(true);
      Sprite2.tick(0);
    }
    if (offset == 2)
    {
      redrawNeeded2 = true;
      if ((true) || (forceRedraw))
      {
        // the background is redrawn into the buffer only when backgroundDirty is set; every other
        // frame just copies the buffer to the screen.
        if (backgroundDirty)
        {
          setTargetGraphics(bufferGraphics);
          drawRectToScreen(0, 0, Layout.canvasWidth, Layout.canvasHeight, 15448926, 14113306, 32);
          drawText(getString2(36), 9, 3, 0, 0);
          setTargetGraphics((Graphics) null);
          backgroundDirty = false;
        }
        drawBuffer(graphics);
        renderLayer(27);
        if (!canvasChanged)
          renderFrame(11, 0);
        redrawNeeded2 = false;
      }
    }
  }

  /**
   * a yes/no panel whose cursor starts on the first row when vibration is on. Confirm and back
   * both set pending action 4 with target 15.
   */
  private void updateConfirmMenu(int phase)
  {
    if (phase == 0)
    {
      setupMenu(-1, yesNoItems, 10);
      menuIndex = vibrationEnabled ? 0 : 1;
      setKeyState(-1, -1, false);
      menuState3 = 1;
      menuState4 = 0;
      redrawNeeded2 = true;
    }
    if (phase == 1)
    {
      moveCursor2();
      int action;
      if ((action = readAction()) != 18 && action != 5 && action != 11)
      {
        if (action == 19)
        {
          pendingAction2 = 4;
          cameraTarget = 15;
        }
      }
      else
      {
        pendingAction2 = 4;
        cameraTarget = 15;
      }
      refreshMenu(true);
      Sprite2.tick(0);
    }
    if (phase == 2 && (redrawNeeded2 || forceRedraw))
    {
      drawBackground();
      // the panel opens from the middle as the transition advances
      int clipWidth = screenWidth * menuState4 / 300;
      int clipX = screenWidth - clipWidth >> 1;
      setClipRect(graphics, clipX, 0, clipWidth, screenHeight, true);
      setFillColor(-2147483393);
      fillPanel(graphics, BarLayout.panelX, BarLayout.panelY, BarLayout.panelWidth, BarLayout.panelHeight);
      fillPanel(graphics, BarLayout.panelX, BarLayout.titleBarY, BarLayout.panelWidth, 20);
      graphics.setColor(-1);
      drawRectOutline(graphics, BarLayout.panelX, BarLayout.panelY, BarLayout.panelWidth, BarLayout.panelHeight, true);
      drawRectOutline(graphics, BarLayout.panelX, BarLayout.titleBarY, BarLayout.panelWidth, 20, true);
      int centerY;
      // min(menuCount, menuRows) rows are shown, starting (rows - 1) * 10 above the panel centre
      // and 70 apart; row indices wrap modulo menuCount.
      int rowY = (centerY = BarLayout.panelY + (BarLayout.panelHeight >> 1)) - ((menuCount < menuRows ? menuCount : menuRows) - 1) * 10;
      for (int row = 0; row < (menuCount < menuRows ? menuCount : menuRows); row++)
      {
        int item;
        if ((item = (menuTop + row) % menuCount) >= 0)
        {
          // without menuLabels, each row is labelled with text 0 followed by its 1-based number.
          String label = menuLabels != null ? getString2(menuItems[item] & 0xfffffff)
              : new StringBuffer().append(getString2(0)).append(" ").append(item + 1).toString();
          fonts[74].measureText(label.toUpperCase(), null);
          int textHeight = Sprite.lastTextHeight;
          // bit 31 outranks the cursor, so a flagged row keeps palette 2 even when selected.
          if ((menuItems[item] & 0x80000000) == Integer.MIN_VALUE)
          {
            fonts[74].setPalette(2);
          }
          else if (row + menuTop == menuIndex)
          {
            fonts[74].setPalette(0);
            int barX = BarLayout.panelX + 1;
            int barWidth = BarLayout.panelWidth;
            int barY = rowY - (textHeight >> 1);
            // the highlight is made of two gradient halves, modes 8 and 4, with the right half one
            // pixel narrower.
            drawGradientBar(barX, barY, barWidth >> 1, textHeight, 2236962, -1, 8);
            drawGradientBar(barX + (barWidth >> 1), barY, (barWidth >> 1) - 1, textHeight, 2236962, -1, 4);
          }
          else if ((menuItems[item] & 0x10000000) == 268435456)
          {
            fonts[74].setPalette(2);
          }
          else
          {
            fonts[74].setPalette(1);
          }
          fonts[74].drawText(graphics, label.toUpperCase(), screenWidth >> 1, rowY, 3);
        }
        rowY += 70;
      }
      setClipRect(graphics, 0, 0, screenWidth, screenHeight, true);
      redrawNeeded2 = false;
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
}
