/*
 * Draws on a screen turned a quarter turn, loads packed string tables, and keeps one saved record
 * per store. Each drawing helper maps the caller's point (x, y) to screen (screenHeight - y -
 * extent, x) and swaps width and height. It then draws into Sprite's software target buffer when
 * one is set, or through a Graphics otherwise. Byte helpers and a recursive value reader parse
 * little-endian data. loadSection fills the frame tables for a section, and decodeSection turns
 * them into dialogLines strings and drops the raw bytes, which getString2 serves lookups from. The
 * RecordStore helpers open the store, touch record 1 and close it again within each call.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All fields and methods here are static, so the drawing target, the string tables and the open
 * record store are shared by every user of the class.
 */
public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
  private static Player musicPlayer; 
  private static byte[] soundData; 
  private static boolean soundDataLoaded; 
  private static short colorPartial;
  private static boolean paused2; 
  private static int pathX[];

  private static int hudCoords[]; 
  private static short[][][] altSpriteTable;

  static short[][] tileMap;
  public static boolean dirty2;

  public static boolean isNetworked; 
  private static long lastPointerTime; 

  public static boolean focusFlag;
  public static boolean fastMode; 
  static Sprite3 cursor2; 

  public static Sprite2[] sprites2;
  private static byte[][][] chunkData;
  private static Image images[];

  private static Sprite2 currentSprite;
  /**
   * drawImageRegion draws through this field instead of taking a Graphics argument, so it must be
   * assigned before that method is called.
   */
  public static Graphics graphics = null; 

  /**
   * fillRoundRect mirrors against this value, not Sprite.screenHeight.
   */
  static int screenHeight2 = 240;
  private static Display display;

  static MIDlet midlet;
  /**
   * Counts bytes taken from a stream: one per successful readUnsignedByte, and the requested
   * length for each readFully.
   */
  private static int bytesRead;
  /**
   * getString2 compares this name with "UTF-8" to choose between decodeUtf8 and the platform
   * String decoder, so it must be set before any string is read from raw bytes.
   */
  private static String charsetName;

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
    graphics.drawRGB(rgbData, offset, scanlength, x + i11, y + i13, width, height, processAlpha);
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
            array[idx] = (Object) readValue(in);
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

}
