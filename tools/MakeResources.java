import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the resources GameManager reads, src/main/resources/0 ... 19 and EN, as placeholder data
 * in the formats of its readers: blank art except the font glyphs, the menu layouts, short
 * labels and one small level per stage. Run from the project root: java tools/MakeResources.java
 */
public class MakeResources {
  static final File OUT = new File("src/main/resources");

  /** Little-endian byte builder. */
  static class Buf extends ByteArrayOutputStream {
    Buf u8(int v) { write(v); return this; }
    Buf s16(int v) { write(v); write(v >> 8); return this; }
    Buf s32(int v) { s16(v); s16(v >> 16); return this; }
    Buf raw(byte[] b) { write(b, 0, b.length); return this; }
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    OUT.mkdirs();
    soundTypes();
    fonts();
    guiSprites();
    archive("3", png());
    tables();
    layouts();
    palettes();
    levels();
    sounds();
    logos();
    gameSprites();
    tilesets();
    stageTables();
    texts();
  }

  // ---- archives ---------------------------------------------------------------------------

  /**
   * A single-part archive: u16 offset count, the offsets (absolute file positions, one more than
   * the entries), then each entry as a prefix byte (the content type of a sound, else 0) and its
   * payload.
   */
  static void archive(String name, byte[]... entries) throws Exception {
    int pos = 2 + 4 * (entries.length + 1);
    Buf b = new Buf().s16(entries.length + 1);
    for (byte[] e : entries) {
      b.s32(pos);
      pos += 1 + e.length;
    }
    b.s32(pos);
    for (byte[] e : entries)
      b.u8(0).raw(e);
    save(name, b.toByteArray());
  }

  static void archive(String name, List<byte[]> entries) throws Exception {
    archive(name, entries.toArray(new byte[0][]));
  }

  static void save(String name, byte[] data) throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(OUT, name))) {
      out.write(data);
    }
  }

  // ---- readObject values --------------------------------------------------------------------

  /** int[] of 32-bit values (header type 2, kind 2, 16-bit size). */
  static byte[] ints(int... v) {
    Buf b = new Buf().u8(0x2A).s16(v.length);
    for (int x : v)
      b.s32(x);
    return b.toByteArray();
  }

  /** int[][] (type 2, kind 6), each row an int[]. */
  static byte[] intRows(int[]... rows) {
    Buf b = new Buf().u8(0x2E).s16(rows.length);
    for (int[] r : rows)
      b.raw(ints(r));
    return b.toByteArray();
  }

  /** short[] of 16-bit values (type 1, kind 1, 16-bit size). */
  static byte[] shorts(int... v) {
    Buf b = new Buf().u8(0x19).s16(v.length);
    for (int x : v)
      b.s16(x);
    return b.toByteArray();
  }

  // ---- sprites (the sheet format Sprite.load reads) -----------------------------------------

  /**
   * A sheet of n modules; frame i shows module i at (0, 0) without collision boxes, animation i
   * shows frame i for anim[i] steps of one tick.
   */
  static class Sheet {
    int[][] pal;
    int[] w, h, anim, dx, dy;
    byte[][] px;

    Sheet(int n, int cw, int ch) {
      pal = new int[8][];
      for (int p = 0; p < 8; p++)
        pal[p] = new int[] {0, 0xFF808080};
      w = new int[n];
      h = new int[n];
      px = new byte[n][];
      anim = new int[n];
      dx = new int[n];
      dy = new int[n];
      for (int i = 0; i < n; i++) {
        size(i, cw, ch);
        anim[i] = 1;
      }
    }

    Sheet size(int i, int cw, int ch) {
      w[i] = cw;
      h[i] = ch;
      px[i] = new byte[cw * ch];
      return this;
    }

    /** Module i in one flat colour, palette index c. */
    Sheet fill(int i, int c) {
      java.util.Arrays.fill(px[i], (byte) c);
      return this;
    }

    byte[] bytes() {
      int n = w.length;
      Buf b = new Buf().u8(1).u8(pal.length).s16(pal[0].length);
      for (int[] p : pal)
        for (int c : p)
          b.s32(c);
      b.s16(n);
      for (int i = 0; i < n; i++)
        b.s16(w[i]).s16(h[i]).raw(px[i]);
      b.s16(n);
      for (int i = 0; i < n; i++)
        b.u8(1).s16(i).s16(dx[i]).s16(dy[i]).u8(0).u8(0);
      b.s16(n);
      for (int i = 0; i < n; i++) {
        b.u8(anim[i]);
        for (int k = 0; k < anim[i]; k++)
          b.s16(i).u8(1).s16(0).s16(0).u8(0);
      }
      return b.toByteArray();
    }
  }

  /** The plain placeholder: 128 blank 8x8 modules, frames and animations. */
  static Sheet blank() {
    return new Sheet(128, 8, 8);
  }

  /** Text colours: 0 white, 1 yellow, 2 light blue, 3 green, 4 red, 5 grey, 6 orange, 7 dark. */
  static final int[] TEXT = {0xFFFFFF, 0xFFE040, 0x80C0FF, 0x60E060, 0xFF6060, 0x909090, 0xFFA020, 0x202020};

  /**
   * A font of the glyphs 32..126 rasterised from an AWT font: glyph module c - 32, one cell high,
   * colour index 1 opaque. Palette p is TEXT[p]; shadowPal, if not -1, is the dark shadow colour.
   */
  static Sheet font(int style, int size, int shadowPal) {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setFont(new Font(Font.SANS_SERIF, style, size));
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    FontMetrics fm = g.getFontMetrics();
    int ch = fm.getAscent() + fm.getDescent();
    Sheet s = new Sheet(95, 1, 1);
    for (int i = 0; i < 95; i++) {
      char c = (char) (32 + i);
      int cw = fm.charWidth(c);
      s.size(i, cw, ch);
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, 64, 64);
      g.setComposite(AlphaComposite.SrcOver);
      g.setColor(Color.WHITE);
      g.drawString(String.valueOf(c), 0, fm.getAscent());
      for (int y = 0; y < ch; y++)
        for (int x = 0; x < cw; x++)
          if ((img.getRGB(x, y) >>> 24) >= 128)
            s.px[i][y * cw + x] = 1;
    }
    g.dispose();
    for (int p = 0; p < 8; p++)
      s.pal[p] = new int[] {0, 0xFF000000 | (p == shadowPal ? TEXT[7] : TEXT[p])};
    return s;
  }

  /** /1: fonts[74] (e0), fonts[73] (e1), fonts[75] (e2, palette 3 its shadow) and the char map. */
  static void fonts() throws Exception {
    int[] map = new int[256];
    for (int c = 0; c < 256; c++)
      map[c] = c >= 32 && c < 127 ? c - 32 : -1;
    archive("1", font(Font.BOLD, 11, -1).bytes(), font(Font.PLAIN, 10, -1).bytes(),
        font(Font.BOLD, 15, 3).bytes(), shorts(map));
  }

  /**
   * /2: backdrop, touch buttons (frames 0-17 button-sized; 0, 2, 4, 6, 15 and 17 are the main
   * menu's entries, one menu row each; 40 and 42 the soft keys, 46 and 47 the list's scroll
   * buttons), icons, HUD sheet.
   */
  static void guiSprites() throws Exception {
    Sheet buttons = blank();
    for (int i = 0; i < 18; i++)
      buttons.size(i, 32, 32);
    for (int i : new int[] {0, 2, 4, 6, 15, 17})
      buttons.size(i, 200, 18);
    buttons.size(40, SOFT_W, SOFT_H).size(42, SOFT_W, SOFT_H).size(46, 110, 40).size(47, 110, 40);
    archive("2", blank().bytes(), buttons.bytes(), blank().bytes(), hud().bytes());
  }

  /**
   * sprites[8], the HUD: each frame centred on its origin and as large as the touch area of its
   * button in layer 30, whose centre, the odd record before that area, is where it is drawn; the
   * tap targets (9, 10, 15, 25, 26) 62 x 62 around the marker.
   */
  static Sheet hud() {
    Sheet s = blank();
    int[][] sizes = {
      {0, 48, 48}, {1, 48, 48}, {2, 48, 48}, {3, 48, 48}, {4, 48, 48}, {5, 48, 48}, {6, 48, 48},
      {7, 48, 48}, {8, 48, 48}, {11, HUD[2][2], HUD[2][3]}, {12, HUD[2][2], HUD[2][3]},
      {13, HUD[2][2], HUD[2][3]}, {14, HUD[6][2], HUD[6][3]}, {19, HUD[10][2], HUD[10][3]},
      {20, HUD[10][2], HUD[10][3]}, {34, HUD[10][2], HUD[10][3]}, {21, SOFT_W, SOFT_H},
      {22, SOFT_W, SOFT_H}, {23, SOFT_W, SOFT_H}, {24, SOFT_W, SOFT_H}, {9, 62, 62}, {10, 62, 62},
      {15, 62, 62}, {25, 62, 62}, {26, 62, 62}};
    for (int[] f : sizes) {
      s.size(f[0], f[1], f[2]);
      s.dx[f[0]] = -f[1] / 2;
      s.dy[f[0]] = -f[2] / 2;
    }
    return s;
  }

  /** /16: the two logos. */
  static void logos() throws Exception {
    archive("16", blank().bytes(), blank().bytes());
  }

  /**
   * /17: the 71 game sheets; fonts[1] animation 10 has 10 steps, fonts[61] animation 84 two;
   * fonts[62] the code puzzle's buttons;
   * fonts[0], the characters, shows a flat box.
   */
  static void gameSprites() throws Exception {
    List<byte[]> e = new ArrayList<>();
    for (int i = 0; i < 71; i++) {
      Sheet s = blank();
      // the characters' sheet: frame 0 a flat box standing on the object's feet
      if (i == 0) {
        s.size(0, 12, 20).fill(0, 1);
        s.dx[0] = -6;
        s.dy[0] = -20;
      }
      // the sheets of the level's objects (types 6, 9, 10 and 13): a flat box in the object's
      // colour, blue to talk to, green the checkpoint, red the hostile, yellow the lock
      int[] objects = {2, 0xFF4060E0, 6, 0xFF40C040, 8, 0xFFE04040, 9, 0xFFE0C040};
      for (int k = 0; k < objects.length; k += 2)
        if (i == objects[k]) {
          s.size(0, 16, 16).fill(0, 1);
          s.dx[0] = -8;
          s.dy[0] = -16;
          for (int p = 0; p < s.pal.length; p++)
            s.pal[p][1] = objects[k + 1];
        }
      // the world stage's backdrop, centerAnim's animation 0 drawn at the screen's centre: one
      // picture the size of the screen in the floor's colour
      if (i == 19) {
        s.size(0, 320, 240).fill(0, 1);
        s.dx[0] = -160;
        s.dy[0] = -120;
        for (int p = 0; p < s.pal.length; p++)
          s.pal[p][1] = 0xFF203828;
      }
      if (i == 1)
        s.anim[10] = 10;
      if (i == 61)
        s.anim[84] = 2;
      // the code puzzle's sheet: the cursor (1) and the pressed up, down and OK buttons (2-4)
      // drawn at the column's or the screen's origin over the touch areas of layer 33; the
      // digit marks (5-7) drawn at each digit cell
      if (i == 62) {
        int[][] parts = {{1, 20, 75, 40, 50}, {2, 20, 40, 40, 30}, {3, 20, 130, 40, 30},
          {4, 120, 175, 80, 30}, {5, 0, 0, 40, 50}, {6, 0, 0, 40, 50}, {7, 0, 0, 40, 50}};
        for (int[] f : parts) {
          s.size(f[0], f[3], f[4]);
          s.dx[f[0]] = f[1];
          s.dy[f[0]] = f[2];
        }
        // frame 0 the dark screen behind the board (colour 2), the cursor (1) a white outline
        // (3), the marks (5-7) filled with colour 1, which palettes 5, 6 and 7 (not in the code,
        // elsewhere in it, in place) make grey, yellow and green
        s.size(0, 320, 240).fill(0, 2);
        for (int k = 0; k < 40 * 50; k++)
          if (k % 40 < 2 || k % 40 > 37 || k < 80 || k >= 48 * 40)
            s.px[1][k] = 3;
        s.fill(5, 1).fill(6, 1).fill(7, 1);
        int[] marks = {0xFF606060, 0xFFC0A020, 0xFF30A030};
        for (int p = 0; p < 8; p++)
          s.pal[p] = new int[] {0, p >= 5 ? marks[p - 5] : 0xFF808080, 0xFF101820, 0xFFFFFFFF};
      }
      e.add(s.bytes());
    }
    archive("17", e);
  }

  /** /18: the five tilesets, 20x20 tiles, flat floor and wall. */
  static void tilesets() throws Exception {
    List<byte[]> e = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      // flat tiles: 0 floor, 1 wall
      Sheet t = new Sheet(TILES, 20, 20).fill(0, 1).fill(1, 2);
      for (int p = 0; p < t.pal.length; p++)
        t.pal[p] = new int[] {0, 0xFF203828, 0xFF8090A0};
      e.add(t.bytes());
    }
    archive("18", e);
  }

  /** /6: replacement palettes, each one sheet palette (two colours). */
  static void palettes() throws Exception {
    byte[] p = new Buf().s32(0).s32(0xFF808080).toByteArray();
    archive("6", p, p, p, p, p, p);
  }

  /** /3: a small transparent PNG for images[0]. */
  static byte[] png() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", out);
    return out.toByteArray();
  }

  /**
   * /4: e0 the quarter-wave sine table, QUARTER_TURN 64, 8 fractional bits; e1 the story
   * screen's byte table (0..255).
   */
  static void tables() throws Exception {
    int[] sin = new int[65];
    for (int i = 0; i <= 64; i++)
      sin[i] = (int) Math.round(256 * Math.sin(i * Math.PI / 128));
    byte[] values = new byte[256];
    for (int i = 0; i < 256; i++)
      values[i] = (byte) i;
    archive("4", ints(sin), values);
  }

  /**
   * /19: e0 per stage the goal pairs (slot, target): time 0 in seconds, count 1, flags 2; e1-e8
   * no story actors; e9 the backdrop offsets per stage.
   */
  static void stageTables() throws Exception {
    List<byte[]> e = new ArrayList<>();
    int[][] goals = new int[8][];
    for (int stage = 0; stage < 8; stage++)
      goals[stage] = new int[] {0, 300, 1, 10, 2, 0};
    e.add(intRows(goals));
    for (int stage = 0; stage < 8; stage++)
      e.add(intRows());
    e.add(ints(new int[16]));
    archive("19", e);
  }

  // ---- sounds ---------------------------------------------------------------------------------

  /** /0: the content types, indexed by the prefix byte of each /15 entry. */
  static void soundTypes() throws Exception {
    byte[] t = "audio/x-wav".getBytes(StandardCharsets.US_ASCII);
    save("0", new Buf().u8(1).u8(t.length).raw(t).toByteArray());
  }

  /** /15: 40 sounds, each 10 ms of silence as an 8 kHz 8-bit mono WAV (type 0). */
  static void sounds() throws Exception {
    int samples = 80;
    Buf wav = new Buf();
    wav.raw("RIFF".getBytes()).s32(36 + samples).raw("WAVEfmt ".getBytes()).s32(16).s16(1).s16(1)
        .s32(8000).s32(8000).s16(1).s16(8).raw("data".getBytes()).s32(samples);
    for (int i = 0; i < samples; i++)
      wav.u8(128);
    List<byte[]> e = new ArrayList<>();
    for (int i = 0; i < 40; i++)
      e.add(wav.toByteArray());
    archive("15", e);
  }

  // ---- layouts (/5) ---------------------------------------------------------------------------

  static Buf head(Buf b, int type, int x, int y) {
    return b.u8(type).s16(0).s16(x).s16(y).u8(0);
  }

  /** 202: translucent rectangle. */
  static void shade(Buf b, int x, int y, int w, int h, int argb) {
    head(b, 202, x, y).s16(w).s16(h).u8(argb >>> 24).u8(argb >> 16).u8(argb >> 8).u8(argb).u8(0).u8(0);
  }

  /** 203: full-screen opaque gradient from top to bottom. */
  static void backdrop(Buf b, int top, int bottom) {
    head(b, 203, 0, 0).s16(320).s16(240).u8(0).u8(0).u8(255).u8(top >> 16).u8(top >> 8).u8(top)
        .u8(255).u8(bottom >> 16).u8(bottom >> 8).u8(bottom);
  }

  /** 204: text box; font 0-2 = fonts[73..75], align 0 left/top, 1 centre, 2 right/bottom. */
  static void text(Buf b, int x, int y, int w, int h, int font, int pal, int halign, int valign) {
    head(b, 204, x, y).s16(w).s16(h).u8(font).u8(pal).u8(halign).u8(valign).u8(0).s16(0).s16(0).s16(0);
  }

  /** A 204 box that only gives a position or rectangle. */
  static void spot(Buf b, int x, int y, int w, int h) {
    text(b, x, y, w, h, 1, 0, 0, 0);
  }

  /**
   * 205: sprite cell showing frame `frame` of sprites[sprite]. The last three shorts are the
   * delay and slide of the cell, or, in a menu's cell template, the label palettes (plain,
   * selected, marked) after the label font in the short before them.
   */
  static void cell(Buf b, int x, int y, int sprite, int frame, int visible, int font, int p0, int p1, int p2) {
    head(b, 205, x, y).u8(sprite).u8(frame).u8(-1).u8(0).u8(0).u8(visible).u8(0).u8(0)
        .s16(font).s16(p0).s16(p1).s16(p2).s16(0);
  }

  static void cell(Buf b, int x, int y, int sprite, int visible) {
    cell(b, x, y, sprite, 0, visible, 0, 0, 0, 0);
  }

  /** Soft keys: sprites[1] frame 42 (left, key -6) and 40 (right, key -7) in the bottom corners. */
  static final int SOFT_W = 40, SOFT_H = 20;

  static void leftKey(Buf b) {
    cell(b, 0, 240 - SOFT_H, 1, 42, 1, 0, 0, 0, 0);
  }

  static void rightKey(Buf b) {
    cell(b, 320 - SOFT_W, 240 - SOFT_H, 1, 40, 1, 0, 0, 0, 0);
  }

  /** The three cell templates of a menu: labels in fonts[74], white, yellow when selected, grey when marked. */
  static void cells(Buf b) {
    for (int i = 0; i < 3; i++)
      cell(b, 0, 0, 1, 0, 1, 1, 0, 1, 5);
  }

  /**
   * 206: menu box exactly `rows` rows high (row height, gap), rows centred in it, so the first
   * row lies at its top edge, where the touch slots start; labels centred on each row, and the
   * row's cell frame centred (cellAlignV 1) or at the row's top (0).
   */
  static void menu(Buf b, int x, int y, int w, int rows, int rowHeight, int gap, int cellAlignV) {
    head(b, 206, x, y).u8(0).s16(w).s16(rows * (rowHeight + gap) - gap).u8(0).u8(rowHeight).u8(gap)
        .u8(1).u8(1).u8(cellAlignV).u8(0).u8(0).u8(1).u8(1).u8(0).u8(0);
  }

  /**
   * Rows of objective cells (results pages 8, 16, 17): an icon, then label, name, limit,
   * value name and value boxes; the third row has only the icon and the label.
   */
  static void objectives(Buf b, int cellsPerRow, int[] rowY) {
    for (int r = 0; r < 3; r++) {
      int y = rowY[r];
      cell(b, 8, y, 5, 1);
      text(b, 28, y, 70, 14, 0, 0, 0, 0);
      if (r == 2)
        break;
      text(b, 100, y, 120, 14, 0, 0, 0, 0);
      text(b, 230, y, 80, 14, 0, 0, 2, 0);
      text(b, 100, y + 16, 120, 14, 0, 0, 0, 0);
      text(b, 230, y + 16, 80, 14, 0, 0, 2, 0);
      for (int k = 6; k < cellsPerRow; k++)
        spot(b, 0, 0, 0, 0);
    }
  }

  static void pad(Buf b, int count) {
    for (int i = 0; i < count; i++)
      spot(b, 0, 0, 0, 0);
  }

  /**
   * Layer 30: the pad centre, then per button the centre of its area and its area: 2 action, 4
   * button 11, 6 interact, 8 the stats in the top right corner, 10 the facing button, 12 pause
   * (left soft key), 14 right soft key.
   */
  static final int[][] HUD = {
    {70, 165, 0, 0},
    {284, 184, 0, 0}, {256, 156, 56, 56},
    {220, 192, 0, 0}, {196, 168, 48, 48},
    {284, 120, 0, 0}, {256, 96, 56, 48},
    {288, 22, 0, 0}, {256, 0, 64, 44},
    {220, 136, 0, 0}, {196, 112, 48, 48},
    {SOFT_W / 2, 240 - SOFT_H / 2, 0, 0}, {0, 240 - SOFT_H, SOFT_W, SOFT_H},
    {320 - SOFT_W / 2, 240 - SOFT_H / 2, 0, 0}, {320 - SOFT_W, 240 - SOFT_H, SOFT_W, SOFT_H}};

  static void layouts() throws Exception {
    Buf[] layer = new Buf[34];
    for (int i = 0; i < 34; i++)
      layer[i] = new Buf();
    // 0: title screen; 1 prompt, 4 title
    backdrop(layer[0], 0x203060, 0x000010);
    text(layer[0], 0, 205, 320, 20, 1, 0, 1, 1);
    pad(layer[0], 2);
    text(layer[0], 0, 20, 320, 40, 2, 1, 1, 1);
    // 1: main menu backdrop
    backdrop(layer[1], 0x203060, 0x000010);
    // The menus: a box exactly as high as its rows, so GameManager draws the first row at the
    // box's top edge, where SoftKeyController puts the first touch slot (126 or 140 wide, centred
    // on the box, one row high, one row step apart), unless noted.
    // 2, 12: main menu, five rows with Extras listed; records 0-3 (and 4, 6 of 12) are also
    // where the touch buttons of the entries lie, one on each row
    menu(layer[2], 60, 98, 200, 5, 18, 4, 1);
    spot(layer[2], 60, 120, 200, 18);
    spot(layer[2], 60, 142, 200, 18);
    spot(layer[2], 60, 164, 200, 18);
    menu(layer[12], 60, 98, 200, 5, 18, 4, 1);
    spot(layer[12], 60, 120, 200, 18);
    spot(layer[12], 60, 142, 200, 18);
    spot(layer[12], 60, 164, 200, 18);
    spot(layer[12], 60, 186, 200, 18);
    spot(layer[12], 284, 208, 32, 32);
    spot(layer[12], 60, 186, 200, 18);
    // 3: sub-menu backdrop
    backdrop(layer[3], 0x204030, 0x001000);
    // 4: options, 19: stage list, three rows shown; the scroll buttons lie 40 above the box of 4
    // and at the bottom, 110 x 40 at x 105, where 19 draws records 1 and 2
    menu(layer[4], 60, 80, 200, 3, 24, 8, 1);
    menu(layer[19], 60, 80, 200, 3, 24, 8, 1);
    cell(layer[19], 105, 40, 1, 46, 1, 0, 0, 0, 0);
    cell(layer[19], 105, 200, 1, 47, 1, 0, 0, 0, 0);
    // 6: on/off (state 12, two rows)
    menu(layer[6], 60, 100, 200, 2, 24, 8, 1);
    // 13: game menu; records 0-2 are the touch slots of its entries, 150 x 40 each: the box is
    // 150 wide and its rows 40 high without gaps
    menu(layer[13], 85, 60, 150, 3, 40, 0, 1);
    spot(layer[13], 85, 100, 150, 40);
    spot(layer[13], 85, 140, 150, 40);
    // 25: pause menu, up to eight rows; its touch slots start at the box's y plus its first
    // cell's y less one row step: with the box one row step below the top and the cell at its
    // row's top (cell align 0) they start on the first row
    menu(layer[25], 60, 24, 200, 8, 20, 4, 0);
    // 27: two rows (options and retry menus in the game)
    menu(layer[27], 60, 100, 200, 2, 24, 8, 1);
    // 5, 26, 28: cell templates of the menus
    cells(layer[5]);
    cells(layer[26]);
    cells(layer[28]);
    // 8: results history: 1 heading, objective rows of 7 cells from 3, 23 prompt
    pad(layer[8], 1);
    text(layer[8], 0, 12, 320, 30, 2, 1, 1, 1);
    pad(layer[8], 1);
    objectives(layer[8], 7, new int[] {60, 110, 180});
    pad(layer[8], 23 - 19);
    text(layer[8], 0, 215, 320, 20, 1, 0, 1, 1);
    // 9: 1 and 2 the left and right soft keys' touch places in the states whose drawn keys are
    // those of 11; 3 heading of the in-game menus
    pad(layer[9], 1);
    leftKey(layer[9]);
    rightKey(layer[9]);
    text(layer[9], 0, 12, 320, 30, 2, 1, 1, 1);
    // 10, 11: soft keys as GameManager draws them: 10 in the main menu (0 right, 1 left), 11
    // elsewhere (0 and 1 right, 2 left)
    rightKey(layer[10]);
    leftKey(layer[10]);
    rightKey(layer[11]);
    rightKey(layer[11]);
    leftKey(layer[11]);
    // 14: four toggles: 2 heading, 3 menu (cells in 28), 4-7 their icons
    shade(layer[14], 10, 50, 300, 170, 0x80000000);
    pad(layer[14], 1);
    text(layer[14], 0, 12, 320, 30, 2, 1, 1, 1);
    // its rows from the box's top whatever their number, each label centred on its touch slot,
    // 126 wide at the box's x
    head(layer[14], 206, 20, 60).u8(0).s16(126).s16(150).u8(0).u8(18).u8(18).u8(0).u8(0).u8(1).u8(0)
        .u8(0).u8(1).u8(1).u8(0).u8(0);
    for (int i = 0; i < 4; i++)
      cell(layer[14], 240, 60 + 36 * i, 1, 1);
    // 15: detail page: 2 text, 4 icon
    shade(layer[15], 10, 40, 300, 180, 0x80000000);
    pad(layer[15], 1);
    text(layer[15], 20, 60, 280, 110, 1, 0, 1, 0);
    pad(layer[15], 1);
    cell(layer[15], 156, 190, 1, 1);
    // 16: results: objective rows of 6 cells from 1; 17: stage records: 0 heading, 1 stage name,
    // 2 and 3 arrows, rows of 6 cells from 4
    pad(layer[16], 1);
    objectives(layer[16], 6, new int[] {60, 110, 180});
    pad(layer[16], 19 - 15);
    text(layer[17], 0, 8, 320, 28, 2, 1, 1, 1);
    text(layer[17], 40, 40, 240, 20, 1, 0, 1, 1);
    cell(layer[17], 20, 44, 1, 1);
    cell(layer[17], 292, 44, 1, 1);
    objectives(layer[17], 6, new int[] {75, 120, 185});
    // 20: choice page; 21: its confirmation
    shade(layer[20], 10, 40, 300, 170, 0x80000000);
    text(layer[20], 0, 8, 320, 28, 2, 1, 1, 1);
    text(layer[20], 20, 45, 280, 20, 1, 1, 1, 1);
    text(layer[20], 20, 70, 280, 20, 1, 0, 1, 1);
    text(layer[20], 20, 95, 280, 70, 0, 0, 1, 0);
    cell(layer[20], 156, 175, 1, 1);
    text(layer[20], 0, 215, 320, 20, 1, 0, 1, 1);
    shade(layer[21], 10, 40, 300, 170, 0x80000000);
    text(layer[21], 20, 60, 280, 100, 1, 0, 1, 0);
    cell(layer[21], 156, 175, 1, 1);
    text(layer[21], 0, 215, 320, 20, 1, 0, 1, 1);
    // 22: text page, 2 the text box (its width wraps the text)
    backdrop(layer[22], 0x203060, 0x000010);
    shade(layer[22], 10, 10, 300, 220, 0x80000000);
    text(layer[22], 20, 20, 280, 200, 1, 0, 1, 1);
    // 23: paints the pause menu
    head(layer[23], 208, 0, 0).u8(0);
    // 30: game screen: 0 the centre of the touch pad, then per button its touch area (even
    // record) and, before it, the centre where the HUD draws its frame
    for (int i = 0; i < HUD.length; i++)
      spot(layer[30], HUD[i][0], HUD[i][1], HUD[i][2], HUD[i][3]);
    // 31: alert markers (hidden)
    for (int i = 0; i < 6; i++)
      cell(layer[31], 140, 100, 8, 0);
    // 32: left and right halves of the screen
    pad(layer[32], 2);
    spot(layer[32], 0, 0, 160, 240);
    spot(layer[32], 160, 0, 160, 240);
    // 33: code puzzle: 1-8 up/down per digit, 9 OK, 10-13 digit cells, 14-17 submitted digits,
    // 18 time, 19 attempts, 20 prompt, 21-24 edited digits, 25 message
    pad(layer[33], 1);
    for (int i = 0; i < 4; i++) {
      spot(layer[33], i * 80 + 20, 40, 40, 30);
      spot(layer[33], i * 80 + 20, 130, 40, 30);
    }
    spot(layer[33], 120, 175, 80, 30);
    for (int i = 0; i < 4; i++)
      spot(layer[33], i * 80 + 20, 75, 40, 50);
    for (int i = 0; i < 4; i++)
      text(layer[33], i * 80, 160, 80, 14, 1, 0, 1, 0);
    text(layer[33], 10, 5, 140, 16, 0, 0, 0, 0);
    text(layer[33], 170, 5, 140, 16, 0, 0, 2, 0);
    text(layer[33], 0, 215, 320, 20, 1, 0, 1, 1);
    for (int i = 0; i < 4; i++)
      text(layer[33], i * 80, 75, 80, 50, 2, 0, 1, 1);
    text(layer[33], 20, 90, 280, 40, 1, 0, 1, 1);
    // 7, 18, 24, 29: loaded only
    for (int i : new int[] {7, 18, 24, 29})
      pad(layer[i], 1);
    List<byte[]> e = new ArrayList<>();
    for (Buf b : layer)
      e.add(b.toByteArray());
    archive("5", e);
  }

  // ---- levels ---------------------------------------------------------------------------------

  static final int TILES = 2;

  /**
   * /7 ... /14, one per stage: e0 the scripts; e1 the object list; e2 and e6 the size, 24 x 14
   * cells of 20 pixels; e3 the tile transforms; e4 the tiles, e5 the collision bytes: tile and wall
   * 1 on the border, tile and floor 0 inside. Objects, each with five values (animation, state,
   * extState and two sheet choices, all 0): the player (type 0, id 1) at (60, 100); to its right
   * one to talk to (type 6, id 2); below it the checkpoint (type 9, id 4), then a hostile (type 10,
   * id 6); on stages 6 to 8, which load the code puzzle's sheet, the lock (type 13, id 5) right of
   * the one to talk to. Scripts: 2, its object's, shows dialogue 1 (texts 0 and 1 of the stage's
   * section, opened and closed by the story screen's animations) and 3 s later queues 3; 5, the
   * lock's, run once the puzzle is solved, moves the lock up out of the way; 3, the last, ends the
   * stage with dialogue 3 (text 2).
   */
  static void levels() throws Exception {
    int cols = 24, rows = 14;
    byte[] size = new Buf().s16(cols).s16(rows).toByteArray();
    byte[] walls = new byte[cols * rows];
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++)
        if (r == 0 || c == 0 || r == rows - 1 || c == cols - 1)
          walls[r * cols + c] = 1;
    int[][] list = {{0, 1, 60, 100}, {6, 2, 110, 100}, {9, 4, 60, 150}, {10, 6, 60, 220}, {13, 5, 170, 100}};
    for (int stage = 0; stage < 8; stage++) {
      boolean lock = stage >= 5;
      Buf objects = new Buf();
      for (int i = 0; i < (lock ? 5 : 4); i++) {
        int[] o = list[i];
        objects.u8(o[0]).s16(o[1]).s16(o[2]).s16(o[3]).u8(5);
        for (int k = 0; k < 5; k++)
          objects.s16(0);
      }
      Buf scripts = new Buf().u8(lock ? 3 : 2);
      script(scripts, 2, 0, group(0, op(105, 1, 0, 1)), group(45, op(101, 3)));
      if (lock)
        script(scripts, 5, 5, group(15, op(21, 170, 40)));
      script(scripts, 3, 0, group(0, op(105, 3, 2, 2)));
      archive("" + (7 + stage), scripts.toByteArray(), objects.toByteArray(), size,
          new byte[cols * rows], walls, walls, size);
    }
  }

  /**
   * A script of one entry: u16 id, u8 entry count, two unused bytes; the entry: u8 type (2 with
   * the id of the object it moves, else 0 without one), an unused byte, then u16 group count.
   */
  static void script(Buf b, int id, int object, byte[]... groups) {
    b.s16(id).u8(1).s16(0).u8(object != 0 ? 2 : 0).u8(0);
    if (object != 0)
      b.s16(object);
    b.s16(groups.length);
    for (byte[] g : groups)
      b.raw(g);
  }

  /** A group: u16 start tick, u8 op count, the ops. */
  static byte[] group(int start, byte[]... ops) {
    Buf b = new Buf().s16(start).u8(ops.length);
    for (byte[] o : ops)
      b.raw(o);
    return b.toByteArray();
  }

  /** An op: its code and u16 operands. */
  static byte[] op(int code, int... operands) {
    Buf b = new Buf().u8(code);
    for (int v : operands)
      b.s16(v);
    return b.toByteArray();
  }

  // ---- texts (/EN) ----------------------------------------------------------------------------

  /** A section entry: u8 section, u32 count, the cumulative end offsets, the UTF-8 text. */
  static byte[] section(int s, String[] texts) {
    Buf b = new Buf().u8(s).s32(texts.length);
    Buf text = new Buf();
    for (String t : texts) {
      text.raw(t.getBytes(StandardCharsets.UTF_8));
      b.s32(text.size());
    }
    return b.raw(text.toByteArray()).toByteArray();
  }

  /** Strings of section s: the given labels as "id=text" pairs, every other string its id. */
  static String[] strings(int s, int count, String... labels) {
    String[] texts = new String[count];
    for (int i = 0; i < count; i++)
      texts[i] = "#" + ((s << 10) + i);
    for (String label : labels) {
      int eq = label.indexOf('=');
      texts[Integer.parseInt(label.substring(0, eq)) - (s << 10)] = label.substring(eq + 1);
    }
    return texts;
  }

  static void texts() throws Exception {
    List<byte[]> e = new ArrayList<>();
    e.add(section(0, strings(0, 140,
        "0=No.", "4=Enable sound?", "6=Music", "7=On", "8=Off", "12=Quit the game?",
        "9=Extras", "66=On to Extras.",
        "15=Start a new game?", "24=Main menu", "25=Select stage", "26=Stage 1", "27=Stage 2",
        "28=Stage 3", "29=Stage 4", "30=Stage 5", "31=Stage 6", "32=Stage 7", "33=Stage 8",
        "34=New game", "35=Extras", "36=Options", "38=Help", "39=Credits", "40=Quit",
        "41=Reset progress", "42=Reset all progress?", "43=Progress reset.", "47=Continue",
        "49=Restart", "50=Return to the main menu?", "51=Game over", "52=Credits\nVersion %s0",
        "54=Records", "58=Press OK", "59=Start", "67=Retry", "68=Restart stage", "69=Retry?",
        "70=Restart the stage?", "71=Restart", "73=Results", "82=Sound", "84=Play",
        "88=Web link", "121=Title", "122=Enter the code", "123=Press OK", "124=Correct!",
        "125=Wrong!", "126=Press OK", "131=left", "132=tries", "109=Loading",
        "74=Talk to the blue box, then wait for the end.", "75=A long road. Keep going.",
        "76=Talk to the blue box.", "77=A bonus stage.", "78=Talk to the blue box.",
        "79=The yellow lock asks for a code.", "80=The yellow lock asks for a code.",
        "81=The last stage. The yellow lock asks for a code.",
        "112=Day 1", "113=Day 2", "114=Day 3", "115=Day 4", "116=Day 5", "117=Day 6",
        "118=Day 7", "119=Day 8", "89=Walk with the arrow keys.", "90=OK uses what is in reach.",
        "91=The yellow lock asks for a code.", "92=The green mark is a checkpoint.",
        "93=Keep away from the red box.", "94=Lost energy ends a life.",
        "95=Continue goes back to the checkpoint.", "96=The left soft key pauses.",
        "97=Records keep your best times.", "98=Finish a stage to open the next.",
        "99=Unlocks open with your goals.", "100=Have fun.", "127=Find the code.",
        "128=Four digits, none twice.", "129=Green marks a right digit.", "130=No digit twice!",
        "133=Code", "134=OK", "135=Hint", "136=Time", "137=Good luck.")));
    e.add(section(1, strings(1, 140,
        "1051=Time", "1052=Your time", "1053=Found", "1054=You found", "1055=Marks",
        "1056=Your marks", "1063=New!", "1067=Unlocks", "1068=Gallery", "1069=Sounds",
        "1070=Hard mode", "1071=Bonus", "1073=The gallery is open.", "1075=The sounds are open.",
        "1077=Hard mode is open.", "1079=The bonus is open.", "1080=Goal 1", "1081=Goal 2",
        "1082=Goal 3", "1083=Records", "1086=Unlocked", "1087=Gallery", "1088=Sounds",
        "1089=Hard mode", "1090=Bonus", "1091=Open the gallery?", "1092=Open the sounds?",
        "1093=Turn on hard mode?", "1094=Open the bonus?", "1096=Late", "1097=Energy",
        "1098=Items")));
    // each stage's section: the dialogues of its scripts, a speaker digit and a style digit
    // before each text
    for (int s = 2; s < 10; s++)
      e.add(section(s, strings(s, 100, (s << 10) + "=00Hello. Mind the red box.",
          ((s << 10) + 1) + "=00The stage ends soon.", ((s << 10) + 2) + "=00The stage is done.")));
    archive("EN", e);
  }
}
