/*
 * Lays out, animates and draws menu screens built from records of short values, and moves their
 * selection and focus. loadLayer picks one of three layouts by the tag in a record's first slot
 * and fills the parallel arrays tileMap (records) and actorDefs (animated sprites), which share
 * indexes. updateSelection scrolls and animates those entries, and moveCursor then focuses the
 * selected one. All the draw methods read the shared transitionState and transitionTimer, which
 * advanceTransition steps, so items slide into place while a screen transition runs.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
  private static Player musicPlayer;
  private static ByteArrayInputStream[] soundStreams;
  private static byte[] soundData;
  private static int screenState;
  public static int[] layerOrder;
  public static int bulletCount;

  public static int currentLayer;

  public static int mode;

  public static int cellCount;

  public static int cameraX2;

  public static int phase;
  /**
   * Per-menu stored selection row; loadLayer reads it by menu id to choose the starting selection.
   */
  private static int[] activeScores;
  private static int[] cellBuffer;
  private static int[] enemyY;
  /**
   * One code per menu row: its length sizes the layout arrays, and a set high bit marks a row so
   * updateSelection draws its marked variant.
   */
  public static int[] itemCodes;
  /**
   * Row index of the selected entry, or -1 when the stored selection is past entryCount2.
   */
  public static int selectedIndex;

  /**
   * First row shown in a scrolling menu; updateSelection wraps it within
   * 0..entryCount2-visibleCount.
   */
  public static int firstVisible;

  public static int entryCount2;

  public static int visibleCount;
  public static byte[] saveData;
  /**
   * Records of shorts indexed [layer][record]; slot 0 holds a tag, slots 2 and 3 a position, slot
   * 5 a sprite index.
   */
  static short[][][] mapLayers;

  /**
   * Its first slot at [layer][menu] picks the layout used by loadLayer, updateSelection and
   * moveCursor.
   */
  private static short[][][] altSpriteTable;

  static Sprite[] sprites;

  /**
   * Records for the current menu, parallel to actorDefs: an entry record at an index has its actor
   * at the same index.
   */
  static short[][] tileMap;

  /**
   * Template cells of a grid menu; in updateSelection cell 0 is the plain row, cell 1 the selected
   * row and cell 2 the marked row.
   */
  private static short[][] activeCells;

  private static Sprite3[] actorDefs;

  /**
   * 0 rising, 1 at full, 2 falling, 3 done; advanceTransition moves between these states.
   */
  private static int transitionState;
  private static int transitionTimer;

  /**
   * Row that has been activated by moveCursor, or -1; while it is set, scrolling and animation
   * resets are skipped.
   */
  private static int focusIndex;

  static int activeLayer;
  private static int activeMenu;
  private static int activeStart;
  private static int activeOffset;
  private static int activeCount;

  /**
   * True for layouts built record by record, false for the three-cell grid; updateSelection and
   * moveCursor index actorDefs differently for each.
   */
  private static boolean dynamicMenu;
  private static SoftKeyController controller;
  private static int debugTimer;
  public static Sprite[] fonts;
  public static boolean redrawNeeded;

  public static Graphics graphics = null;

  static int animTick2;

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

        fonts[iFontNum].drawWrappedText(graphics, label, sBufferSize, iPosPixXT + 2, iPosPixYT + 2, 0, -1, iAnchor, -1, false);
      }
      if (paramInt3 >= 0)
      {
        fonts[iFontNum].setPalette(paramInt3);
      }

      fonts[iFontNum].drawWrappedText(graphics, label, sBufferSize, iPosPixXT, iPosPixYT, 0, -1, iAnchor, -1, false);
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
      if (controller.isKeyDown(13))
      {
        if (iAnim == 40)
          iAnim = 41;
        else
          if (iAnim == 44)
            iAnim = 45;
      }else if (controller.isKeyDown(12))
      {
        if (iAnim == 42) {
          iAnim = 43;
        }
      }
      AnimationRenderer.drawAnimation(sprImage, iAnim, paramArrayOfShort[2] + paramInt1, paramArrayOfShort[3] + paramInt2, 0, -1);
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
    int spriteNum = fontAlt.getFrameId(paramInt2, paramInt3);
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

      if (selectedIndex > entryCount2)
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
          tileMap[iIndex] = sTmpBuffer;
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
          tileMap[(iIndex + iCellCount)] = des;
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
      tileMap = new short[itemCodes.length * 3][];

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
        tileMap[i1] = tmpBuffer;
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

      tileMap[(iRow * 2)] = sTmpBuffer;
      createItem(iRow * 2, sTmpBuffer);
      tileMap[((iRow << 1) + 1)] = mapLayers[j][(iIndex + 1)];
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

    tileMap = new short[itemCount][];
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
    if (debugTimer > -1)
      debugTimer = -1;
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
            createItem(iIndex, tileMap[iIndex]);
          }

          actorDefs[iIndex].update(animTick2);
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
            createItem(iIndex, tileMap[iIndex]);
          }

          // Grid animations play once and stop on their last frame.
          if (actorDefs[iIndex].frameIndex + 1 < actorDefs[iIndex].getFrameCount())
            actorDefs[iIndex].update(animTick2);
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
        k = mapLayers[activeLayer][(i + 1)][7];
      if (k > -1)
      {
        focusIndex = i;

        actorDefs[j].setAnimation(k, 1);

        // Zeroing slots 15 and 16 of the entry removes its slide offset, so drawCell no longer
        // shifts it during transitions.
        if (altSpriteTable[activeLayer][activeMenu][0] != 209)
        {
          tileMap[j][15] = 0;
          tileMap[j][16] = 0;
          tileMap[(j + 1)][13] = 0;
          tileMap[(j + 1)][14] = 0;
        }
      }

    }
    else
    {
      k = activeCells[1][7];
      // The grid also needs the selected variant's own slot 7 to be non-negative before it is
      // focused.
      if ((tileMap[(j = (selectedIndex * activeCells.length << 1) + 1)][7] > -1) && (k > -1))
      {
        focusIndex = selectedIndex;
        actorDefs[j].setAnimation(k, 1);
      }
    }
  }
}
