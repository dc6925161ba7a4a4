/*
 * Draws menu entries from cell and style tables and routes sound requests to clips, keeping all
 * state in static fields shared across the game. Menu painting reads style values from mapLayers
 * and cell arrays from tileMap, copying cells before patching them so the stored tables stay
 * unchanged. Labels live in a small ring of slots reused in order. Sound calls read a triple per
 * slot from keyDurations, whose middle entry is an id, and map slots 5 to 10 onto slot 54. Most
 * sound paths catch every exception. Stage setup wraps a text for display and records where it
 * starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {

    private static Player musicPlayer;
    private static byte[] soundData;
    private static boolean soundEnabled;
    public static int screenState;
    public static int[] layerOrder;
    public static byte colorIndex;
    public static int lastEvent;
    public static int enemyCount;
    public static int phase;
    public static int difficulty3;
    private static int cursorIndex;
    private static int[] bonusTable;
    public static int[] itemCodes;
    public static int selectedIndex;
    public static int firstVisible;
    public static int entryCount2;
    public static int visibleCount;
    static short[][][] mapLayers;
    private static short[][][] altSpriteTable;
    static short[][] tileMap;
    private static short[][] activeCells;
    private static int focusIndex;
    static int activeLayer;
    private static int activeMenu;
    private static int activeStart;
    private static int activeOffset;
    private static boolean dynamicMenu;
    private static int[] colOffsets;
    private static String[] labelValues;
    private static int[] labelSlots;
    private static int activeVoices;
    private static boolean soundEnabled2;
    private static boolean isVisible;
    private static int[] hitCounts;
    private static int[] keyDurations;
    private int cursorRow;
    public static boolean loaded;
    public static boolean introShown2;
    private static int[][] colTable;
    public static Sprite[] fonts;
    private static String currentText;
    private static short[] fontMetrics;
    private static int messageX;
    private static int messageY;
    private int cursorCol;

    // Item codes: the top bit selects the alternate style, the low 28 bits hold the text id.
    private static void paintItems() {
        // In dynamic mode tileMap holds two rows per item: the even row ic*2 is the background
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
                if (tileMap[ie] != null) {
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
                    // tileMap row. Cells must have at least 9 entries when a style is applied.
                    short[] str = new short[tileMap[ie].length];
                    for (int j = 0; j < tileMap[ie].length; j++) {
                        str[j] = tileMap[ie][j];
                    }

                    if (alt1 > -1) {
                        str[8] = alt1;
                    }
                    drawCell(str, 0, 0);
                    // The item at focusIndex draws only its background, without a label.
                    if (focusIndex != ic) {
                        short[] label = new short[tileMap[ia].length];
                        for (int j2 = 0; j2 < tileMap[ia].length; j2++) {
                            label[j2] = tileMap[ia][j2];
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
            // Text ids 82 and 6 get a suffix that reflects soundEnabled2 and isVisible
            // respectively. The suffix is text 7 when the flag is true and text 8 otherwise.
            if ((ids[sy] & 0xfffffff) == 82) {
                text = new StringBuffer().append(text).append(": ").append(soundEnabled2 ? s1 : s2).toString();
            } else if ((ids[sy] & 0xfffffff) == 6) {
                text = new StringBuffer().append(text).append(": ").append(isVisible ? s1 : s2).toString();
            }

            short[] panel = mapLayers[4][0];
            // Phases 8 and 10 shift the cell right by panel[2] plus 110. Phase 13 places it only
            // when checkMode(0) holds, moving it by 20 minus half of panel[9], so panel[9] of 60
            // gives offsetY-10. Other phases place it at offsetY.
            if (phase != 8 && phase != 10) {
                if (phase == 13) {
                    if (checkMode(0)) {
                        placeItem(tileMap[cellIndex], 0, offsetY - (panel[9] >> 1) + 20, cellIndex);
                    }
                } else {
                    placeItem(tileMap[cellIndex], 0, offsetY, cellIndex);
                }
            } else {
                placeItem(tileMap[cellIndex], panel[2] + 110, offsetY, cellIndex);
            }

            // In phase 13 the selected row is drawn with font 6 instead of its style font.
            if (phase == 13) {
                if (sel == sy) {
                    drawMenuItem(text, tileMap[labelIndex], 0, offsetY, 6, false);
                } else {
                    drawMenuItem(text, tileMap[labelIndex], 0, offsetY, fnt, false);
                }
            } else {
                drawMenuItem(text, tileMap[labelIndex], 0, offsetY, fnt, false);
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
        int id = keyDurations[slot * 3 + 1];

        try {
            if (id == 0) {
                setTrack(slot, false);
                return;
            }

            if (SoundState.isPlaying(id) && keyDurations[slot * 3 + 2] > hitCounts[id]) {
                return;
            }

            try {
                boolean flag = false;
                if (soundEnabled2) {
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
                    playClip(keyDurations[slot * 3], keyDurations[slot * 3 + 2], flag ? 0 : 1);
                    hitCounts[id] = keyDurations[slot * 3 + 2];
                }

                return;
            } catch (Exception e3) {
                // If playback throws, the resource is opened, played through playSound and
                // released. A second failure is dropped.
                try {
                    String resPath = "/15";
                    openResource("/15");
                    playSound(slot);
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
                stopSound();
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
                playClip(keyDurations[trackId * 3], keyDurations[trackId * 3 + 2], sound);
            }

            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void stopAll() {
        try {
            stopSound();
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
            stopSound();
        } catch (Exception e) {
        }

        try {
            stopSound();
        } catch (Exception e) {
        }

        try {
            stopSound();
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
                releasePlayer();
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Resets difficulty3 and cursorIndex. For row 2 it wraps text 130 at width 200 and sets
     * messageX to padding plus line spacing plus getTextHeight of the first wrapped entry.
     */
    private void startStage(int i) {
        difficulty3 = 0;
        cursorIndex = 0;
        cursorRow = i;
        if (cursorRow == 2) {
            currentText = getString2(130);
            Sprite var = fonts[74];
            String param = currentText;
            boolean isFirst = false;
            fontMetrics = var.wrapText(param, 200, isFirst);
            messageX = fonts[74].getPadding() + fonts[74].getLineSpacing() + fonts[74].getTextHeight(fontMetrics[0]);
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
            messageX = fonts[74].getTextHeight(fontMetrics[0]);
            messageY = 0;
        }
    }

}
