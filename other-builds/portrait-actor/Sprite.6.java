/**
 * Drives an actor's movement state from key input and surrounding tile codes, and keeps a per-mode
 * clip and reserve count. land snaps a falling actor onto the 15-pixel tile grid. decideMove picks
 * the next state each call; it hands walking to chooseWalk and falling to startFall, and returns
 * false only when nothing supports the actor. The tile codes, the ground flags and the mode
 * counters are static, so every Sprite reads and writes one shared copy; these methods only read
 * the tile codes. cycleMode and consumeBudget work on weaponType, modeMask, clipAmmo, bankA, bankB
 * and bankValues together.
 */
public final class Sprite implements Actor {

    public int health;
    /**
     * Starts at -1 and is only read here; land checks it against 12 to spot an actor that has just
     * left state 12.
     */
    private int prevAction = -1;
    public int state = -1;
    /**
     * Four edges in pixels: bounds[0] and bounds[2] are averaged to get a centre column, bounds[1]
     * gives the top row and bounds[3] the bottom row used for landing.
     */
    public int[] bounds;
    public int[] hitBox;
    public Sprite linked;
    /**
     * Signed value whose sign follows facingLeft (for example ±853, ±2048, ±341); chooseWalk
     * derives velY from it on tiles 14 to 17.
     */
    public int sfxTimer2;
    public int velY;
    private int accel;
    public int posX;
    public int posY;
    public boolean facingLeft;
    public int fixedX;
    public int mode;
    private int attackType;
    public int fixedY;
    public int timer;
    public int category;
    private int attackCooldown;
    public static int[] ammo;
    public static Sprite leader;
    public static Sprite rival;
    private static boolean altStance = false;
    private static int levelWidth;
    private static int groundTile;
    private static int lowerTile;
    private static int leftTile;
    private static int rightTile;
    private static int leftWallTile;
    private static int rightWallTile;
    public static boolean grounded;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    /**
     * Read by land, which counts the tiles dropped as (posY - fallStartY) / 15.
     */
    private static int fallStartY;
    /**
     * Compared with 8 in decideMove and reset to 0 when a walk starts from a non-walking state.
     */
    private static int walkTicks;
    private static boolean movementLocked = false;
    private static boolean airborne;
    private static boolean airborne2;
    private static boolean turnLeft;
    private static boolean turnRight;
    private static boolean busy2;
    public static int bankA = 40;
    public static int bankB = 6;
    /**
     * Always one of 1, 2 or 4, a single bit that is tested against modeMask.
     */
    public static byte weaponType = 1;
    public static int clipAmmo = 6;
    /**
     * Slots 0 to 2 hold the saved clip for weaponType 1, 2 and 4 while that mode is not selected.
     */
    public static int[] bankValues = {6, 15, 3, 1};
    /**
     * Bit set of allowed modes (1, 2, 4); a mode's bit is subtracted once its reserve is empty.
     */
    public static byte modeMask = 1;
    public static Sprite cachedPlayer;

    private void land(boolean onTile3) {
        if (onTile3) {
            // Rounds the bottom edge down to the last pixel row of its tile row: with bounds[3]
            // 44, (45) / 15 * 15 gives 45 and the decrement gives 44.
            posY = (bounds[3] + 1) / 15 * 15;
            posY--;
            // When the tile directly under is not 3 but the one below it is, the actor drops one
            // more tile row (44 becomes 59).
            if (groundTile != 3 && lowerTile == 3) {
                posY += 15;
            }
        } else {
            posY = (bounds[3] + 1) / 15 * 15;
            posY--;
            // In the other case the same extra drop happens when the ground tile is below 12 and
            // the tile under it is 12 or more.
            if (groundTile < 12 && lowerTile >= 12) {
                posY += 15;
            }
        }
        // Every landing ends the same way, in state 5 with velY 1 and sfxTimer2 and timer cleared,
        // whichever branch set posY.
        velY = 1;
        setState(5);
        sfxTimer2 = 0;
        timer = 0;
        // Landing plays effect 21 after a drop of at least 8 tiles (120 pixels) measured from
        // fallStartY, except in state 12 or when coming from it.
        if (state != 12 && prevAction != 12 && !onTile3
        && (posY - fallStartY) / 15 >= 8) {
            spawnAt(21, 0, 0, this);
        }
    }

    private boolean decideMove() {
        category = 0;
        airborne = true;

        // airborne2 is raised unless the actor is in one of the listed states or mode is 1.
        if (state != 7 && state != 61 && state != 25 && mode != 1 && state != 9 && state != 165
                && state != 166 && state != 172 && state != 173 && state != 146) {
            airborne2 = true;
        }

        // Tile 20 under the actor counts as support even when grounded was false.
        if (groundTile == 20) {
            grounded = true;
        }
        busy2 = true;

        // In states 61, 165 and 172, a direction key matching facingLeft picks a state by
        // weaponType, while the opposite key only turns the actor.
        if (state == 61 || state == 165 || state == 172) {
            if (Game.isKeyPressed(4112)) {
                if (facingLeft) {
                    if (weaponType == 4)
                        setState(166);
                    else if (weaponType == 2)
                        setState(173);
                    else
                        setState(25);

                    // A rival with attackType 6 that this actor faces zeroes sfxTimer2; otherwise
                    // shouldTurnAround chooses between 0 and the step value.
                    if (rival != null && rival.attackType == 6 && isFacing(rival))
                        sfxTimer2 = 0;
                    else
                        sfxTimer2 = shouldTurnAround() ? 0 : -853;
                } else
                    facingLeft = true;
            } else if (Game.isKeyPressed(8256)) {
                if (!facingLeft) {
                    if (weaponType == 4)
                        setState(166);
                    else if (weaponType == 2)
                        setState(173);
                    else
                        setState(25);

                    if (rival != null && rival.attackType == 6 && isFacing(rival))
                        sfxTimer2 = 0;
                    else
                        sfxTimer2 = shouldTurnAround() ? 0 : 853;
                } else
                    facingLeft = false;
            } else if (Game.isKeyPressed(128)
                    && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16) {

                if (!altStance) {
                    setState(23);
                    if (!facingLeft)
                        facingLeft = !facingLeft;
                }
                return true;
            } else if (Game.isKeyPressed(512)
                    && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16) {

                if (!altStance) {
                    setState(23);
                    if (facingLeft)
                        facingLeft = !facingLeft;
                }
                return true;
            } else if (groundTile == 24 && Game.isKeyDown(33024))
                setState(124);

            // Without key 16388 the hanging branch ends here; with it, control falls through to
            // the key checks and the tail below.
            if (!Game.isKeyPressed(16388)) {
                if (!grounded && leader == null)
                    return false;
                return true;
            }
        }

        // Leaving this block early skips the direction key checks below.
        keys:
        {
            // This path runs only in control mode 1 when neither key 8 nor key 16388 is pressed.
            if (Game.controlMode == 1 && !Game.isKeyPressed(8) && !Game.isKeyPressed(16388)) {
                Game.isKeyDown(1024);
                boolean walkable = false;
                switch (state) {
                    case 0:
                    case 1:
                    case 2:
                    case 8:
                    case 9:
                    case 21:
                    case 61:
                    case 95:
                    case 144:
                    case 145:
                    case 146:
                    case 163:
                    case 164:
                    case 165:
                    case 170:
                    case 171:
                    case 172:
                    case 180:
                    case 181:
                        walkable = true;
                        break;
                }
                if (walkable) {
                    // facingLeft has just been cleared, so the ternaries below always pick the
                    // right-hand side: sfxTimer2 2730 and rightTile.
                    facingLeft = false;
                    // Reads as pressed, or held while busy2; busy2 was set true earlier in this
                    // call, so holding the key is enough.
                    if (Game.isKeyPressed(33024) || Game.isKeyDown(33024) && busy2) {
                        setState(23);
                        sfxTimer2 = facingLeft ? -2730 : 2730;
                        // With tile 20 ahead, a successful grabLedge stops all motion; a failed
                        // one enters state 175 with velY -2048.
                        if ((facingLeft ? leftTile : rightTile) == 20) {
                            if (grabLedge()) {
                                accel = 0;
                                velY = 0;
                                sfxTimer2 = 0;
                            } else {
                                setState(175);
                                velY = -2048;
                            }
                        }
                        return true;
                    }
                    // Key 65568 acts only while grounded.
                    if ((Game.isKeyPressed(65568) || Game.isKeyDown(65568))
                    && grounded) {
                        sfxTimer2 = 0;
                        setState(152);
                        if ((facingLeft ? leftTile : rightTile) == 20) {
                            if (grabLedge()) {
                                accel = 0;
                                velY = 0;
                                sfxTimer2 = 0;
                                setState(45);
                            } else {
                                setState(175);
                                velY = -2048;
                            }
                        }
                        return true;
                    }
                    // With no key, a grab sends control to the shared tail through break keys;
                    // anything else becomes a walk.
                    if (grabLedge()) {
                        accel = 0;
                        velY = 0;
                        sfxTimer2 = 0;
                        setState(45);
                        break keys;
                    } else
                        return chooseWalk();
                }
            }
            // A key that matches the current facing walks, in altStance the actor enters state 149
            // without turning, and otherwise facing flips and control reaches the tail.
            if (Game.isKeyPressed(4112)) {
                if (facingLeft)
                    return chooseWalk();
                if (altStance) {
                    setState(149);
                    sfxTimer2 = shouldTurnAround() ? 0 : sfxTimer2;
                    return true;
                }
                facingLeft = true;
            } else if (Game.isKeyPressed(8256)) {
                if (!facingLeft)
                    return chooseWalk();
                if (altStance) {
                    setState(149);
                    sfxTimer2 = shouldTurnAround() ? 0 : sfxTimer2;
                    return true;
                }
                facingLeft = false;
            } else if (Game.isKeyPressed(128)
                    && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16) {

                if (!altStance) {
                    setState(23);
                    if (!facingLeft)
                        facingLeft = !facingLeft;
                }
                return true;
            } else if (Game.isKeyPressed(512)
                    && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16) {

                if (!altStance) {
                    setState(23);
                    if (facingLeft)
                        facingLeft = !facingLeft;
                }
                return true;
            } else if ((state == 9 || state == 146 || state == 164 || state == 171)
                && walkTicks >= 8) {
                if (!isLastFrame()) {
                    setState(8);
                    sfxTimer2 = 0;
                    walkTicks = 0;
                    return true;
                }
            }
        }
        // Shared tail: motion is cleared before a standing state is chosen, and tiles 14 to 17
        // under or below count as support.
        sfxTimer2 = 0;
        velY = 0;
        if (groundTile >= 14 && groundTile <= 17 || lowerTile >= 14 && lowerTile <= 17)
            grounded = true;
        // With no support and no leader, the actor starts falling and the method reports false.
        if (!grounded && leader == null) {
            startFall(0);
            airborne2 = false;
            busy2 = false;
            return false;
        }
        if (state == 61 || state == 165 || state == 172) {
            // Checks the tile one row above the top edge at the centre column; a value of 12 or
            // less together with key 16388 starts state 62.
            if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 15,
                    bounds[1] / 15 - 1) <= 12 && Game.isKeyPressed(16388)) {
                setState(62);
                Game.onLedgeClimb();
            }
        } else if ((state == 2 || state == 145) && Game.isKeyPressed(16388)) {
            airborne2 = false;
        } else if ((state == 2 || state == 145) && Game.isKeyPressed(33024)
                && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16) {
            if (!altStance)
                setState(60);
            airborne2 = false;
        } else if (groundTile != 24 && state != 2 && Game.isKeyPressed(33024)
                && groundTile != 14 && groundTile != 15 && groundTile != 17 && groundTile != 16 && state != 145) {
            if (!altStance)
                setState(60);
        } else if (groundTile == 24 && Game.isKeyDown(33024))
            setState(124);
        else if (Game.tileAt((bounds[0] + bounds[2]) / 2 / 15,
                bounds[1] / 15) <= 12
                && Game.lockTimer > 0 && rival != null
                && Math.abs(posY - rival.posY) < 15
                && Math.abs(posX - rival.posX) <= 45) {
            setState(ammo[1] < 50 ? 145 : 2);
        } else if (Game.lockTimer > 0 && rival != null
                && Math.abs(posX - rival.posX) > 105
                && rival.attackCooldown >= 0) {
            Game.lockTimer = 0;
            rival = null;
        } else if (Game.frameCount % 100 == 0 && weaponType == 1) {
            if (!altStance)
                setState(1);
        } else if (state != 1 || isLastFrame()) {
            if (ammo[1] < 50)
                setState(!altStance ? weaponType != 2 ? (weaponType != 4 ? 144 : 181) : 180 : 147);
            else
                setState(!altStance ? weaponType != 2 ? (weaponType != 4 ? 0 : 163) : 170 : 147);
        }
        // airborne2 ends false only in states 2 and 145.
        if (state == 2 || state == 145) {
            airborne2 = false;
        } else {
            airborne2 = true;
        }
        // In state 0, key 2 while facing right or key 8 while facing left flips facing and sets
        // the turn flags from the new facing; the reverse pairing keeps facing, sets the flags
        // opposite to it and enters state 17.
        if (state == 0 && Game.controlMode != 1)
            if (Game.isKeyDown(2) && !facingLeft || Game.isKeyDown(8)
            && facingLeft) {
                facingLeft = !facingLeft;
                turnRight = !facingLeft;
                turnLeft = facingLeft;
            } else if (Game.isKeyDown(2) && facingLeft || Game.isKeyDown(8)
            && !facingLeft) {
                turnRight = facingLeft;
                turnLeft = !facingLeft;
                setState(17);
            }
        return true;
    }

    /**
     * Returns false only when the actor has no support, no leader and is not in state 53;
     * otherwise it sets a movement state and a signed step value in sfxTimer2.
     */
    private boolean chooseWalk() {
        velY = 0;
        if (groundTile >= 14 && groundTile <= 17 || lowerTile >= 14 && lowerTile <= 17)
            grounded = true;
        if (!grounded && leader == null && state != 53) {
            airborne2 = false;
            busy2 = false;
            return false;
        }
        // Branches are tried in order: tile 24 in control mode 1, then a low free wall tile ahead
        // on ground above 18, then tile 20 two rows above posY, then a plain walk.
        if (Game.controlMode == 1 && groundTile == 24) {
            setState(9);
            sfxTimer2 = facingLeft ? -853 : 853;
        } else if (groundTile > 18 && (facingLeft && leftWallTile < 12 && !leftBlocked && leftWallTile != 7
                || !facingLeft && rightWallTile < 12 && !rightBlocked && rightWallTile != 7)) {
            setState(21);
            sfxTimer2 = facingLeft ? -853 : 853;
        } else if (Game.tileAt(posX / 15, posY / 15 - 2) == 20) {
            if (weaponType == 4)
                setState(165);
            else if (weaponType == 2)
                setState(172);
            else
                setState(61);
            sfxTimer2 = 0;
        } else {
            // walkTicks restarts only when the walk begins from a state outside the walking set,
            // so a continued walk keeps counting.
            if (state != 9 && state != 146 && state != 164 && state != 171 && state != 149)
                walkTicks = 0;
            if (ammo[1] < 50)
                setState(!altStance ? weaponType != 2 ? (weaponType != 4 ? 146 : 164) : 171 : 149);
            else
                setState(!altStance ? weaponType != 2 ? (weaponType != 4 ? 9 : 164) : 171 : 149);
            // The step is ±2048 unless the tile ahead is 18 to 23, which gives ±341; outside
            // control mode 1, movementLocked zeroes all motion.
            if (facingLeft)
                if (Game.controlMode == 1)
                    sfxTimer2 = leftTile < 18 || leftTile > 23 ? -2048 : -341;
                else if (!movementLocked) {
                    sfxTimer2 = leftTile < 18 || leftTile > 23 ? -2048 : -341;
                } else {
                    accel = 0;
                    velY = 0;
                    sfxTimer2 = 0;
                }
            else if (Game.controlMode == 1)
                sfxTimer2 = rightTile < 18 || rightTile > 23 ? 2048 : 341;
            else if (!movementLocked) {
                sfxTimer2 = rightTile < 18 || rightTile > 23 ? 2048 : 341;
            } else {
                accel = 0;
                velY = 0;
                sfxTimer2 = 0;
            }
        }
        // On tiles 14 or 15 velY is half the step, and on 16 or 17 half its negation: a step of
        // 2048 gives 1024 or -1024, and -341 >> 1 rounds down to -171.
        if (groundTile == 14 || groundTile == 15 || lowerTile == 14 || lowerTile == 15)
            velY = sfxTimer2 >> 1;
        else if (groundTile == 17 || groundTile == 16 || lowerTile == 16 || lowerTile == 17)
            velY = -sfxTimer2 >> 1;
        // A walk in state 146 toward tile 20 loses its step.
        if (state == 146 && (facingLeft && leftTile == 20 || !facingLeft && rightTile == 20))
            sfxTimer2 = 0;
        // Negative results are clamped to 0, so velY here is never below 0.
        if (velY < 0)
            velY = 0;
        return true;
    }

    // Switches to the next mode allowed by modeMask, storing the old mode's clip and loading the new one's.
    private static void cycleMode() {
        byte previous = weaponType;
        // Shifts at least once and wraps 8 back to 1: with modeMask 5, weaponType 2 becomes 4 and
        // weaponType 4 becomes 1.
        do {
            weaponType <<= 1;
            if (weaponType > 4)
                weaponType = 1;
        } while ((modeMask & weaponType) == 0);

        // When modeMask holds only the current bit, the loop returns to the same mode and nothing
        // is saved or loaded.
        if (previous != weaponType) {
            // weaponType is 1, 2 or 4, so previous / 2 maps those to slots 0, 1 and 2 of
            // bankValues; the clip being left is saved there before the new mode's value is
            // loaded.
            bankValues[previous / 2] = clipAmmo;
            switch (weaponType) {
                case 1:
                    clipAmmo = bankValues[0];
                    break;

                case 2:
                    clipAmmo = bankValues[1];
                    break;

                case 4:
                    clipAmmo = bankValues[2];
                    break;
            }
        }
    }

    // Refills clipAmmo from the current mode's bank; an exhausted bank removes the mode from modeMask.
    private static void consumeBudget() {
        // Mode 1 always refills to 6 and draws on no reserve.
        if (weaponType == 1)
            clipAmmo = 6;
        else if (weaponType == 4) {
            // Mode 4 draws up to 3 from bankB, with the unspent clipAmmo added back first.
            // Example: bankB 6, clipAmmo 1 gives clipAmmo 3 and bankB 4.
            if (bankB + clipAmmo >= 3) {
                bankB = (bankB + clipAmmo) - 3;
                clipAmmo = 3;
            } else if (bankB + clipAmmo < 3 && bankB + clipAmmo > 0) {
                clipAmmo = bankB + clipAmmo;
                bankB = 0;
            } else {
                // Bank and leftover are both empty, so bit 4 is cleared and the mode cycles away.
                // The bit must be cleared before cycleMode so the loop skips this mode. The slot
                // is then reset to 3, after cycleMode has stored the old clip into it.
                bankB = 0;
                modeMask -= 4;
                cycleMode();
                bankValues[2] = 3;
            }
        } else if (bankA + clipAmmo >= 15) {
            bankA = (bankA + clipAmmo) - 15;
            clipAmmo = 15;
        } else if (bankA + clipAmmo < 15 && bankA + clipAmmo > 0) {
            clipAmmo = bankA + clipAmmo;
            bankA = 0;
        } else {
            bankA = 0;
            // Clears bit 2 before cycling so mode 2 cannot be chosen again, then resets its stored
            // clip to 15.
            modeMask -= 2;
            cycleMode();
            bankValues[1] = 15;
        }
    }
}
