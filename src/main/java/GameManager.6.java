/*
 * Loads per-layer lists of typed records from the resource "/5", decodes each record into a short
 * array, and paints them. loadLayer decodes a layer once into altSpriteTable. It then hands out
 * fresh copies in mapLayers through copyFrameData, so loading the layer again restores the decoded
 * values. renderLayer walks a layer's records and renderFrame dispatches on the type code in
 * element 0: solid or alpha rectangles, gradients, a cell, item painting, or positioning and
 * updating actors for the entries in tileMap. graphics must be assigned before rendering, and the
 * drawText helpers reuse decoded records as layouts for drawMenuItem.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {
    private static Player musicPlayer;
    private static byte[] soundData;
    private static boolean soundEnabled;
    public static int currentLayer;
    public static int cellCount;
    private static int[] bonusTable;
    /**
     * Per-entry flag words read in the type 209 pass: bit 0x20000000 makes an entry be skipped,
     * and the sign bit selects the state in element 11. selectedIndex, entryCount2 and activeLayer
     * give that pass its selected entry, entry count and source layer.
     */
    public static int[] itemCodes;
    public static int selectedIndex;
    public static int entryCount2;
    /**
     * Working copies of each layer's records, indexed [layer][record][element]. Element 0 is the
     * type code and elements 1-4 are the rest of the 8-byte header. They are rebuilt from
     * altSpriteTable by copyFrameData, so edits last only until the layer is loaded again.
     */
    static short[][][] mapLayers;
    /**
     * Records as decoded from the resource, kept unchanged so copyFrameData can rebuild mapLayers
     * from them without reading the data again.
     */
    private static short[][][] altSpriteTable;
    /**
     * Per-entry rows for the type 209 pass, where elements 2 and 3 give the actor's x and y; a
     * null row makes that entry be skipped.
     */
    static short[][] tileMap;
    /**
     * Actors indexed by the same entry number as tileMap and itemCodes.
     */
    private static Sprite3[] actorDefs;
    private static int focusIndex;
    static int activeLayer;
    public static Sprite2[] sprites2;
    /**
     * renderFrame calls setColor on this for types 201 to 203, so it has to be assigned before any
     * layer is rendered.
     */
    public static Graphics graphics = null;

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
        loadResource("/5");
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
                    break;
            }
        }
        // mapLayers is filled from the fresh decode before the resource is closed.
        copyFrameData(layer);
        closeResource();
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
                    fillRectAlpha(graphics, x, y, width, height, true);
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
                        fillGradientAlpha(x, y, width, height, startColor, endColor, direction);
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
                        // An entry is handled only if it has a tileMap row and its flag bit
                        // 0x20000000 is clear.
                        if(tileMap[k] != null && (flags[k] & 0x20000000) != 0x20000000) {
                            short state = -1;
                            // The selected entry takes its state from element 10 of its record in
                            // activeLayer. It switches to the animation in element 8 when that
                            // element is non-negative and focusIndex is negative. Entries with the
                            // sign bit set take element 11, and all others switch to the animation
                            // in element 6. The layer's records are indexed by the same k as
                            // tileMap, so that layer needs at least entryCount2 records.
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

                            // The state goes into element 8 of a copy, so tileMap itself is never
                            // changed here.
                            short[] copy = new short[tileMap[k].length];

                            for(int n = 0; n < tileMap[k].length; ++n) {
                                copy[n] = tileMap[k][n];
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
}
