/*
 * Runs a digit code-guessing puzzle on a Canvas, all through updateState: state 0 builds a new
 * secret code and resets the board, state 1 reads one key and advances whichever screen cursorRow
 * selects, state 2 draws that screen, and states 3, 4 and 5 adjust the countdown or the
 * isCheatEnabled flag. The secret is kept in answers, the digits being edited in keyPressCounts
 * and the last submitted guess in cellsX, and the draw pass colours each position by comparing
 * cellsX with answers. The countdown shown and tested is fovAngle minus difficulty3 / 15, and
 * difficulty3 also gates confirm presses and blinking. Screen positions come from row 33 of the
 * shared mapLayers table, whose colour entries the draw pass overwrites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameManager extends Canvas implements Layout, ScreenLayout, BarLayout, Runnable, Tickable {

    private static Player musicPlayer;

    private static byte[] soundData;

    private static Player[] players;

    public static int screenState;

    public static byte colorIndex;

    public static int lastEvent;

    public static int bulletCount;

    /**
     * Colour index stored into a digit cell when the submitted digit is not in the code at all;
     * colorPartial marks a digit present at another position and colorMatch a digit in the right
     * place.
     */
    private static short colorDefault;

    private static short colorPartial;

    private static short colorMatch;

    public static int cameraX2;

    public static int phase;

    /**
     * Used as a running count: divided by 15 it is taken off fovAngle for the countdown, each
     * nonzero multiple of 8 flips blink, and confirm presses wait for it to exceed 10, reach 2 or
     * exceed 25 depending on the screen.
     */
    public static int difficulty3;

    public static boolean busy2;

    public static int actionFlag;

    public static byte[] saveData;

    /**
     * Row 33 holds the puzzle layout: entries 10 onward are the digit cells, 19 the banner cell
     * and 9 the cell passed to hitTest; entry 6 of a digit cell is the frame drawn for it and
     * entries 2 and 3 go with it to draw.
     */
    static short[][][] mapLayers;

    private static short[][][] altLayers;

    private static int[] indexTable;

    /**
     * Secret code; each entry is copied from the shuffled pool cellsY, so entries are distinct and
     * at least 1.
     */
    private int[] answers;

    /**
     * Digits the player is editing, one per position, each kept in 1..9 by wrap-around.
     */
    private int[] keyPressCounts;

    /**
     * Last submitted guess; it stays 0 until the first submission, and since no code digit is 0,
     * cursor moves skip no position before then.
     */
    private int[] cellsX;

    /**
     * Pool holding the values 1..length, shuffled in state 0; the code is read from it starting at
     * index 2.
     */
    private int[] cellsY;

    public static int cursor;

    /**
     * Lowered by one on each accepted submission; when it is 0 during state 1 the puzzle calls
     * startStage(3).
     */
    public static int attemptsLeft;

    /**
     * Countdown base; the value shown and tested is fovAngle - difficulty3 / 15, and a
     * repeated-digit guess or a state 3 call takes a further difficulty3 / 15 off it.
     */
    public static int fovAngle;

    /**
     * Set by the first accepted submission and cleared only in state 0; until then the coloured
     * feedback cells and submitted digits are not drawn.
     */
    private boolean leftHeld;

    /**
     * Together with isReady, lets one confirm press submit only once: a submission clears isReady,
     * and any key other than -1 and 11 re-arms it.
     */
    private boolean checking;

    private boolean isReady;

    public static boolean dirty2;

    private boolean blink;

    private static boolean isCheatEnabled;

    /**
     * Chooses the screen handled in states 1 and 2: 0 the paged text, 1 the puzzle, 2 the text
     * page that sets helpOn, 3 the screen showing string 133 and 4 the screen showing string 134.
     */
    private int cursorRow;

    private int cursorCol;

    public static boolean isNetworked;

    public static boolean loaded;

    public static boolean introShown2;

    public static boolean dirty3;

    public static boolean isBossLevel;

    public static boolean flagK;

    public static boolean helpOn;

    private static int[][] regionTable;

    private static int[][] boundsTable;

    public static Sprite[] fonts;

    private static String currentText;

    private static int animDirection;

    private static int animPhase;

    private static short[] fontMetrics;

    /**
     * Compared with the clip height to choose centred or scrolled text, and added to messageY to
     * find when the scroll has run past its end.
     */
    private static int messageX;

    /**
     * Scroll offset, lowered on even difficulty3 values in rows 0 and 2 and reset to 0 once
     * messageY + messageX goes negative; with messageX 150 it runs from 0 down to -151, where the
     * sum is -1, and then restarts.
     */
    private static int messageY;

    public static boolean forceRedraw;

    public static Graphics graphics = null;

    private static boolean leaveRequested;

    /**
     * Entry [13][1] is set to 100 just before each HUD line is drawn in row 1.
     */
    static int[][] textColors;

    /**
     * Each state has its own block, so one call does one phase; state 2 draws through the static
     * graphics, which starts as null and must be assigned before a draw call.
     */
    private void updateState(int state) {
        int steps;
        if (state == 0) {
            try {
                // A failure to save is swallowed so the reset below always runs.
                saveProgress();
            } catch (Exception e) {
            }
            setKeyState(-1, -2, false);

            // When cameraX2 is 13 the board is left as it was and only the flags after this block
            // are reset.
            if (cameraX2 != 13) {
                // Networked play goes through the paged text of row 0 first; otherwise the puzzle
                // row 1 starts at once.
                if (isNetworked) {
                    cursorRow = 0;
                    showStage(0);
                } else {
                    cursorRow = 1;
                }
                // Fills the pool with 1, 2, 3 and so on before shuffling.
                for (steps = 0; steps < cellsY.length; ++steps) {
                    cellsY[steps] = steps + 1;
                }

                for (steps = 0; steps < keyPressCounts.length; ++steps) {
                    keyPressCounts[steps] = 1;
                }

                // 0 marks that nothing has been submitted yet.
                for (steps = 0; steps < cellsX.length; ++steps) {
                    cellsX[steps] = 0;
                }

                // shuffle the digits, then take the code from them
                for (steps = 0; steps < cellsY.length; ++steps) {
                    int tmp = cellsY[steps];
                    int swapIndex;
                    // Each index is swapped with one from randomRange(0, 9), so the pool stays a
                    // permutation of its starting values and the code read below never repeats a
                    // digit.
                    cellsY[steps] = cellsY[swapIndex = randomRange(0, 9)];
                    cellsY[swapIndex] = tmp;
                }
                for (steps = 0; steps < answers.length; ++steps) {
                    // Offset 2 means the first two shuffled values never become part of the code.
                    answers[steps] = cellsY[steps + 2];
                }

                cursor = 0;
                leftHeld = false;
                checking = false;
                dirty2 = false;
                isReady = false;
                blink = true;
            }

            // These resets run even when cameraX2 is 13.
            isCheatEnabled = false;
            animDirection = 1;
            animPhase = 0;
            forceRedraw = true;
            actionFlag = 0;

        }

        if (state == 4) {
            isCheatEnabled = false;
        }

        if (state == 5) {
            isCheatEnabled = true;
        }

        if (state == 3) {
            fovAngle -= difficulty3 / 15;
        }

        if (state == 1) {
            int key;
            // key holds the single getPressedKey reading compared all through this call; because
            // isCheatEnabled stays set, track 11 and effect 13 play again on every later state 1
            // call until state 4 or state 0 clears it.
            if ((key = getPressedKey() ) == 18 || leaveRequested || isCheatEnabled == true) {
                playTrack(11);
                isCheatEnabled = true;
                playEffect(13);
            }

            // Flips blink when difficulty3 is 8, 16, 24 and so on, which drives all the flashing
            // prompts.
            if (difficulty3 != 0 && difficulty3 % 8 == 0) {
                blink = !blink;
            }

            switch (cursorRow) {
                case 0:
                    if (difficulty3 % 2 == 0) {
                        if (messageY + messageX < 0) {
                            messageY = 0;
                        } else {
                            messageY--;
                        }
                    }

                    switch (cursorCol) {
                        case 0:
                            // Page 0 accepts confirm, key 11 or 5, only once difficulty3 exceeds
                            // 10; pages 1 to 3 accept it at once.
                            if ((key == 11 || key == 5) && difficulty3 > 10) {
                                playTrack(13);
                                showStage(1);
                            }
                            break;
                        case 1:
                            if (key == 11 || key == 5 ) {
                                playTrack(13);
                                showStage(2);
                            }
                            break;
                        case 2:
                            if ((key == 11 || key == 5) ) {
                                playTrack(13);
                                showStage(3);
                            }
                            break;
                        case 3:
                            if (key == 11 || key == 5) {
                                playTrack(13);
                                // The last page starts the puzzle with startStage(1).
                                startStage(1);
                            }
                    }
                    break;
                case 1:
                    // Ends the round when no attempts remain or the remaining value, fovAngle -
                    // difficulty3 / 15, is exactly 0.
                    if (attemptsLeft == 0
                            || fovAngle - difficulty3 / 15 == 0) {
                        startStage(3);
                    }

                    // Any key except -1 and 11 re-arms submission; key 5 passes this test itself,
                    // so a 5 press can always submit, while 11 needs a different key first.
                    if (key != -1 && key != 11) {
                        checking = false;
                        isReady = true;
                    }

                    // Key pairs are tested in nesting order: 2/14 lower the digit at cursor, 1/8
                    // raise it, 3/10 move cursor left, 4/12 move it right, 11/5 submit, and 19
                    // ends the level.
                    if (key != 2 && key != 14) {
                        if (key != 1 && key != 8) {
                            if (key != 3 && key != 10) {
                                if (key != 4 && key != 12) {
                                    // Submission also needs difficulty3 of at least 2.
                                    if ((key == 11 || key == 5) && difficulty3 >= 2) {
                                        int[] counts = keyPressCounts;
                                        boolean hasDuplicate = false;

                                        int i;
                                        int j;
                                        // a guess may not repeat a digit
                                        label198:
                                        for (i = 0; i < counts.length - 1; ++i) {
                                            // Compares every pair i < j; running off the end
                                            // continues with the next i, and an equal pair breaks
                                            // only the inner scan, e.g. 3,5,3,7 is caught at i 0,
                                            // j 2.
                                            j = i + 1;

                                            while (true) {
                                                if (j >= counts.length) {
                                                    continue label198;
                                                }

                                                if (counts[i] == counts[j]) {
                                                    hasDuplicate = true;
                                                    break;
                                                }

                                                ++j;
                                            }
                                        }

                                        // A repeated digit costs difficulty3 / 15 from the
                                        // countdown and does not use an attempt.
                                        if (hasDuplicate) {
                                            fovAngle -= difficulty3 / 15;
                                            playTrack(12);
                                            startStage(2);
                                        } else if (!checking && isReady) {
                                            // Only the first confirm after a re-arm counts, since
                                            // checking is set and isReady cleared here.
                                            leftHeld = true;
                                            checking = true;
                                            isReady = false;
                                            --attemptsLeft;

                                            // The copy keeps the shown feedback fixed while
                                            // keyPressCounts is edited again.
                                            for (i = 0; i < cellsX.length; ++i) {
                                                cellsX[i] = keyPressCounts[i];
                                            }

                                            boolean solved = true;
                                            // Solved only when every position matches; one
                                            // mismatch stops the scan.
                                            for (i = 0; i < answers.length; ++i) {
                                                if (answers[i] != keyPressCounts[i]) {
                                                    solved = false;
                                                    break;
                                                }
                                            }

                                            if (solved) {
                                                playTrack(31);
                                                startStage(4);
                                            } else {
                                                playTrack(11);
                                            }
                                        }

                                    } else if (key != 18 && key == 19) {
                                        finishLevel();
                                    }
                                } else {
                                    // Moves right, wrapping 3 to 0, and keeps moving past
                                    // positions whose submitted digit already matches the code.
                                    do {
                                        playTrack(13);
                                        ++cursor;
                                        if (cursor > 3) {
                                            cursor = 0;
                                        }
                                    } while (cellsX[cursor] == answers[cursor]);
                                }
                            } else {
                                // Moves left, wrapping 0 to 3, with the same skipping of matched
                                // positions.
                                do {
                                    playTrack(13);
                                    --cursor;
                                    if (cursor < 0) {
                                        cursor = 3;
                                    }
                                } while (cellsX[cursor] == answers[cursor]);

                            }
                        } else {
                            playTrack(13);
                            // Raises the digit, wrapping 9 back to 1.
                            ++keyPressCounts[cursor];
                            if (keyPressCounts[cursor] > 9) {
                                keyPressCounts[cursor] = 1;
                            }

                        }
                    } else {
                        playTrack(13);
                        // Lowers the digit, wrapping 1 up to 9.
                        --keyPressCounts[cursor];
                        if (keyPressCounts[cursor] < 1) {
                            keyPressCounts[cursor] = 9;
                        }

                    }
                    break;
                case 2:
                    // Confirm clears helpOn, which the draw pass of this row sets, and calls
                    // startStage(1).
                    if ((key == 11 || key == 5)) {
                        helpOn = false;
                        startStage(1);
                    }

                    if (difficulty3 % 2 == 0) {

                        if (messageY + messageX < 0) {
                            messageY = 0;
                        } else {
                            messageY--;
                        }

                    }
                    break;
                case 3:
                    // Once difficulty3 exceeds 25, confirm signals Sprite2 with 32768, plays
                    // effect 18 and calls finishLevel.
                    if ((key == 11 || key == 5) && difficulty3 > 25) {
                        playTrack(12);
                        Sprite2.instance.signal(32768);
                        playEffect(18);
                        finishLevel();
                    }
                    break;
                case 4:
                    if ((key == 11 || key == 5) && difficulty3 > 25) {
                        // Same wait as row 3, but this row sets dirty2 instead of ending the
                        // level.
                        dirty2 = true;
                        Sprite2.instance.signal(32768);
                        playEffect(18);
                    }
                    break;
                default:
            }
        }

        if (state == 2) {
            // These are set only by the row 0 pages and feed the shared text step after their
            // switch.
            int textX = 0;
            int textY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            switch (cursorRow) {
                case 0:
                    fonts[62].draw(graphics, 0, 0, 0, 0, 0, 0);
                    switch (cursorCol) {
                        case 0:
                            graphics.setColor(11206655);
                            fonts[62].draw(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            // 106 in all, the clip height also used for centring.
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setFontStyle(2);
                            fonts[74].drawText(graphics, getString2(123), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 1:
                            graphics.setColor(11206655);
                            fonts[62].draw(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setFontStyle(2);
                            fonts[74].drawText(graphics, getString2(123), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 2:
                            graphics.setColor(11206655);
                            fonts[62].draw(graphics, 2, 0, 80, 60, 0, 0, 0 );
                            textX = 72 + 12;
                            textY = 60;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setFontStyle(2);
                            fonts[74].drawText(graphics, getString2(124), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                            break;
                        case 3:
                            graphics.setColor(11206655);
                            // Page 3 uses frame 3, adds a heading from string 135 and starts its
                            // text 4 lower, at 64.
                            fonts[62].draw(graphics, 3, 0, 80, 60, 0, 0, 0 );
                            fonts[74].setFontStyle(0);
                            fonts[74].drawText(graphics, getString2(135), 72 + 12, 54, 54 * 2 / 3);
                            textX = 72 + 12;
                            textY = 60 + 4;
                            clipWidth = 200;
                            clipHeight = 44 * 2 + 18;
                            fonts[74].setFontStyle(2);
                            fonts[74].drawText(graphics, getString2(125), 160, 217, 3);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    }

                    // short text is centred, longer text scrolls inside a clip
                    if (messageX <= clipHeight) {
                        // Centred at textY + clipHeight / 2, e.g. y 113 for textY 60 and clip
                        // height 106.
                        fonts[74].drawText(graphics, currentText, fontMetrics, textX, textY + clipHeight / 2, 0, fontMetrics[0], 6, -1, false);
                    } else {
                        // The clip is 200 by 106 at the text origin and is put back to the full
                        // screen afterwards so later drawing is not cut.
                        setClipRect(graphics, textX, textY, clipWidth, clipHeight, true);
                        fonts[74].drawText(graphics, currentText, fontMetrics, textX, textY + messageY,
                                0, fontMetrics[0], 6 * 3 + 2, -1, false);
                        setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                    }
                    break;
                case 1:
                    fonts[62].draw(graphics, 0, 0, 0, 0, 0, 0);
                    Sprite2.render(0);
                    // The HUD is skipped while busy2 is set or actionFlag is 1.
                    if (!busy2 && actionFlag != 1) {
                        graphics.setColor(11259375);
                        // remaining time as hh:mm:ss
                        StringBuffer buffer = new StringBuffer();
                        // With remaining 3725: 3725 / 3600 = 1 gives 01, 3725 / 60 % 60 = 2 gives
                        // 02 and 3725 % 60 = 5 gives 05, so 01:02:05; each part below 10 gets a
                        // leading 0.
                        if ((fovAngle - difficulty3 / 15) / 3600 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((fovAngle - difficulty3 / 15) / 3600).append(":");
                        if ((fovAngle - difficulty3 / 15) / 60 % 60 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((fovAngle - difficulty3 / 15) / 60 % 60).append(":");
                        if ((fovAngle - difficulty3 / 15) % 60 < 10) {
                            buffer.append("0");
                        }

                        buffer.append((fovAngle - difficulty3 / 15) % 60);
                        // Shade 13 is on only while the two HUD lines are drawn.
                        enableShade(13, false);
                        // The first test covers every value of 0 or more, so the time is drawn
                        // exactly when the remaining value is not negative.
                        if (fovAngle - difficulty3 / 15 >= 0 || fovAngle - difficulty3 / 15 <= 10
                                && blink && fovAngle - difficulty3 / 15 >= 0) {
                            textColors[13][1] = 100;
                            drawText(buffer.toString(), 33, 18, 0, 0 );
                        }

                        if (attemptsLeft > 0) {
                            textColors[13][1] = 100;
                            drawText(
                                    attemptsLeft + " " + getString2(132) + " " + getString2(131),
                                    33, 19, 0, 0 );
                        }

                        disableShade(13, false);
                        fonts[74].setFontStyle(2);
                        // Prompt 122 stays solid while a submission is checked and otherwise
                        // blinks.
                        if (checking) {
                            drawTextAligned(getString2(122), 33, 20, 0, 0, 2 );
                        } else if (blink) {
                            drawTextAligned(getString2(122), 33, 20, 0, 0, 2 );
                        }

                        graphics.setColor(16711680);

                        for (int i = 0; i < keyPressCounts.length; ++i) {
                            if (leftHeld) {
                                // The chosen colour is written into entry 6 of the shared layout
                                // cell and then used as frame, colour and palette.
                                short[] cell = mapLayers[33][i + 10];

                                // right digit in place, digit elsewhere in the code, or not in it
                                if (cellsX[i] == answers[i]) {
                                    cell[6] = colorMatch;
                                } else if (isInAnswer(cellsX[i])) {
                                    cell[6] = colorPartial;
                                } else {
                                    cell[6] = colorDefault;
                                }

                                fonts[62].setColor(cell[6]);
                                fonts[62].setPalette(cell[6]);
                                fonts[62].draw(graphics, cell[6], cell[2], cell[3], 0, 0, 0 );
                            }

                            graphics.setColor(0);
                            if (leftHeld) {
                                fonts[75].setFontStyle(0);
                                drawTextAligned(cellsX[i] + "", 33, i + 14, 0, 0, 0 );
                            }

                            // Cursor frame 1 is drawn at x i * 80; frames 2 and 3 go down before
                            // it when isBossLevel or flagK is set and isStateOne(0) or
                            // isActiveState(0) holds.
                            if (cursor == i) {
                                if ((isStateOne(0) || isActiveState(0)) && isBossLevel) {
                                    fonts[62].draw(graphics, 2, i * 80, 0, 0, 0, 0 );
                                }

                                if ((isStateOne(0) || isActiveState(0)) && flagK) {
                                    fonts[62].draw(graphics, 3, i * 80, 0, 0, 0, 0 );
                                }

                                fonts[62].draw(graphics, 1, i * 80, 0, 0, 0, 0 );
                            }

                            fonts[75].setFontStyle(2);
                            // The digit being edited is drawn for every position, even before any
                            // submission.
                            drawTextAligned(keyPressCounts[i] + "", 33, i + 21, 0, 0, 2 );
                        }
                    }

                    break;
                case 2:
                    helpOn = true;
                    fonts[62].draw(graphics, 0, 0, 0, 0, 0, 0);
                    graphics.setColor(11206655);
                    fonts[62].draw(graphics, 3, 0, 80, 60, 0, 0, 0 );
                    fonts[74].setFontStyle(0);
                    fonts[74].drawText(graphics, getString2(136), Layout.halfScreenWidth, 55, 33);
                    setClipRect(graphics, 72 + 12, 60 + 6, 200, 44 * 2 + 18, true);
                    fonts[74].setFontStyle(4);
                    int textTop = 60 + 6 + messageY;
                    fonts[74].drawText(graphics, getString2(137), 72 + 12, textTop, 6 * 3 + 2);
                    fonts[74].setFontStyle(0);
                    fonts[74].drawText(graphics, currentText, fontMetrics, 72 + 12,
                            textTop + (fonts[74].getWidth() + fonts[74].getHeight()), 0, 999, 6 * 3 + 2, -1, false);
                    setClipRect(graphics, 0, 0, Layout.screenWidth, Layout.screenHeight, true);
                    fonts[74].setFontStyle(2);
                    drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    break;
                case 3:
                    fonts[62].draw(graphics, 0, 0, 0, 0, 0, 0);
                    // Frame 4 is drawn here when the hit test on cell 9 fails or neither state
                    // check holds; the test after the switch covers the opposite case for the
                    // other rows.
                    if (!hitTest(new int[]{getCellValue(33, 9), getCellWidth(33, 9),
                            getCellHeight(33, 9), getCellOffset(33, 9)}) || !isStateOne(0) && !isActiveState(0)) {
                        fonts[62].draw(graphics, 4, 0, 0, 0, 0, 0);
                    }

                    drawTextAligned(getString2(133), 33, 25, 0, 0, 6 );
                    for (int i = 0; i < keyPressCounts.length; ++i) {
                        short[] cell = mapLayers[33][i + 10];
                        // Frame 5 marks each digit cell on this screen.
                        fonts[62].draw(graphics, 5, cell[2], cell[3], 0, 0, 0 );
                    }

                    if (difficulty3 > 25) {
                        if (blink) {
                            fonts[74].setFontStyle(2);
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                        }
                    }
                    break;
                case 4:
                    fonts[62].draw(graphics, 0, 0, 0, 0, 0, 0);
                    // Entry 19 of row 33 places the string 134 banner.
                    short[] cell = mapLayers[33][19];
                    drawMenuItem(getString2(134), cell, 0, 0, 3, true);
                    short frame;
                    int i;
                    for (i = 0; i < keyPressCounts.length; ++i) {
                        (cell = mapLayers[33][i + 10])[6] = colorMatch;
                        frame = cell[6];
                        fonts[62].setColor(frame);
                        fonts[62].setPalette(frame);
                        fonts[62].draw(graphics, frame, cell[2], cell[3], 0, 0, 0 );
                        drawTextAligned(cellsX[i] + "", 33, i + 14, 0, 0, 0 );
                        drawTextAligned(keyPressCounts[i] + "", 33, i + 14, 0, 0, 2 );
                    }

                    if (difficulty3 > 25 && blink) {
                        drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                    }
            }

            // Skipped for row 3, which made the opposite test itself.
            if (hitTest(new int[]{getCellValue(33, 9), getCellWidth(33, 9),
                    getCellHeight(33, 9), getCellOffset(33, 9)}) && (isStateOne(0) || isActiveState(0)) && cursorRow != 3) {
                fonts[62].draw(graphics, 4, 0, 0, 0, 0, 0);
                if (cursorRow == 4) {
                    if (difficulty3 > 25) {
                        if (blink) {
                            drawTextAligned(getString2(123), 33, 20, 0, 0, 2 );
                        }
                    }
                }
            }

            // Drawn last in every row, so it lies over everything else.
            drawItemIcon11();
        }
    }

    /**
     * Linear scan of the code, called only after the exact-match test, so true means the digit
     * belongs at another position; 0, the value cellsX holds before a submission, never matches.
     */
    private boolean isInAnswer(int digit) {
        for (int i = 0; i < this.answers.length; ++i) {
            if (this.answers[i] == digit) {
                return true;
            }
        }

        return false;
    }

}
