/*
 * Keeps three kinds of state up to date: sprite layers for numbered entries, sound streams, and a
 * scrolling item list with a fade transition. A load or release is first recorded as bits in
 * entryFlags or listFlags. It is then carried out later, either one load per call
 * (hasPendingEntries, hasPendingListItems) or all at once (flushEntries). buildNeededFlags scans
 * the level command bytes in colorBytes to decide which entries the level uses, and
 * applyNeededFlags queues loads for them. The list methods share itemCodes, entryCount2,
 * selectedIndex, firstVisible and visibleCount. animateTransition runs the deferred event held in
 * lastEvent once the fade-out ends.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameManager extends Canvas
        implements InputBuffer,
        ScreenLayout,
        BarLayout,
        Runnable,
        Tickable {
    private static Player currentPlayer;
    private static ByteArrayInputStream[] soundStreams;
    private static byte[] soundData;
    private static Player[] players;
    private static boolean playbackFlag;
    public static int currentSound;
    public static byte soundState;
    public static byte soundMode;
    public static int soundTimer;
    public static int frameCounter;
    public static int keyState;
    public static byte gameMode;
    public static int loadStep;
    public static int loadTotal;
    private static int[] pendingIds;
    /**
     * Unlike most fields here, this table and palette are final, so they are assigned once and the
     * array references never change.
     */
    static final int[] colorTable;
    private static int[][] gridData;
    private static int cameraTarget;
    public static int tick;
    static int cursor3;
    /**
     * Per-entry request bits: 1 load, 2 release, 4 and 0x40 exempt from resetEntries, 8/16/32 the
     * createSpriteLayer options, 128 an extra option bit. Bits 8 and up survive a completed load.
     */
    private static byte[] entryFlags;
    /**
     * Per-entry 16-bit frame mask for the pending request. 65535 stored in a short reads back as
     * -1, which createSpriteLayer treats as "all frames".
     */
    private static short[] entryMasks;
    /**
     * Scratch set filled by buildNeededFlags: 1 means the level uses the entry and it still has no
     * layer, 0 otherwise.
     */
    private static int[] neededFlags;
    /**
     * Per-sound request bits: 1 or 4 request a load from pack "/15", 2 or 8 request a release.
     */
    private static byte[] listFlags;
    public static final int[] palette;
    private static int[] enemyY;
    private static int[] enemyState;
    /**
     * Copy of the current list's codes. The sign bit marks an entry, which then no longer matches
     * a search for its plain code.
     */
    public static int[] itemCodes;
    public static int selectedIndex;
    public static int firstVisible;
    public static int entryCount2;
    public static int visibleCount;
    /**
     * Deferred event run by animateTransition when the fade-out reaches 0: 1, 2, 3 or 4, with 0
     * meaning none.
     */
    private static int lastEvent;
    public static boolean busy2;
    public static int actionId;
    private static byte[] audioData;
    public static int height;
    public static int clockLock;
    public static boolean paused;
    static short[][] shortTables;
    public static int[] valueList;
    private static byte loadPhase;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean vibrationOn;
    public static boolean hintsOn;
    public static boolean tutorialDone;
    public static boolean levelStarted;
    public static boolean levelFailed;
    public static boolean levelDone;
    public static boolean fpsShown;
    public static boolean dialogOpen;
    public static boolean menuOpen;
    private static int[][] dialogLines2;
    private static int[][] fontTable1;
    private static int[][] heightGrid;
    private static int[][] clipLeftPad;
    private static int[][] armorStats;
    private static int[][] tilesetMeta;
    private static int[][] fontPool;
    private static int[][] heightFactors;
    private static int[][] entryLengthsA;
    private static int[][] guiPool;
    private static int[][] entryLengthsB;
    public static Sprite2[] sprites2;
    private static byte[] colorBytes;
    /**
     * Sprite layer per entry index, null while not loaded. processEntry fills and clears it, and
     * setEntry and getEntryPoolMask read it.
     */
    public static Sprite[] fonts;
    /**
     * Fade state: positive while opening, negative while closing, 0 when idle.
     */
    private static int animDirection;
    /**
     * Fade level, kept within 0..300 by animateTransition.
     */
    private static int animPhase;
    public static boolean redrawNeeded;
    /**
     * Compared by reference against string literals, so a pack matches only when this field holds
     * the same interned literal.
     */
    private static String currentPath;
    public static int bonus;
    static int animTick2;

    /**
     * Crée le calque de sprite d'une entrée, en appliquant la table de métadonnées
     * et le pool de cache du paquet courant (currentPath).
     *
     * @param entryIndex index de l'entrée ; aussi utilisé comme clé des tables
     * @param activeMask masque des frames à préparer, ou -1 pour toutes les frames
     * @param isActor    préparer les frames du calque
     * @param flipH      marquer le calque avec setCached une fois les frames préparées
     * @param useColorKey appeler setRetainData sur le calque avant la préparation
     */
    private static Sprite createSpriteLayer(
            int entryIndex,
            int activeMask,
            int mapHeight,
            int scanOffset,
            boolean isActor,
            boolean flipH,
            boolean useColorKey) {
        // premier chargement : ce calque n'est pas conservé
        Sprite sprite;
        (sprite = new Sprite()).load(readEntryBytes(entryIndex), 0);
        // The parameters are copied into locals because the metadata row or the pool slot can
        // override them below.
        boolean flag2 = useColorKey;
        boolean reverseToEnd0 = flipH;
        boolean shift1 = isActor;
        int offset = 0;
        int frameCount = 0;
        int mask = activeMask;
        int firstIndex = entryIndex;
        Sprite dst;
        (dst = new Sprite()).load(readEntryBytes(firstIndex), 0);

        // Picks the metadata table for the current pack. Rows are {entry, build flag, cache flag,
        // frame mask, build arg A, build arg B}, and an unknown pack falls back to dialogLines2.
        int[][] metaTable = dialogLines2;
        if (currentPath == "/1") {
            metaTable = fontTable1;
        }
        if (currentPath == "/16") {
            metaTable = heightGrid;
        }
        if (currentPath == "/17") {
            metaTable = clipLeftPad;
        }
        if (currentPath == "/2") {
            metaTable = armorStats;
        }
        if (currentPath == "/18") {
            metaTable = tilesetMeta;
        }
        // The key is compared as a byte, so only entry numbers up to 127 can match a row's first
        // column.
        byte index = (byte) firstIndex;
        int[][] table2 = dialogLines2;
        if (currentPath == "/1") {
            table2 = fontTable1;
        }
        if (currentPath == "/16") {
            table2 = heightGrid;
        }
        if (currentPath == "/17") {
            table2 = clipLeftPad;
        }
        if (currentPath == "/2") {
            table2 = armorStats;
        }
        if (currentPath == "/18") {
            table2 = tilesetMeta;
        }
        // Linear search for the row whose first column equals the entry. With no row, frames are
        // never built, which also keeps the table from being indexed with -1 further down.
        int row = 0;
        int found;
        while (true) {
            if (row >= table2.length) {
                found = -1;
                break;
            }
            if (table2[row][0] == index) {
                found = row;
                break;
            }
            row++;
        }
        if (found == -1) {
            shift1 = false;
        }

        // Turns the entry's position in its pack's pool list into one global pool slot. The
        // per-pack lists are stacked in the order font, heightFactors, entryLengthsA, guiPool,
        // entryLengthsB. For example, with 3 font rows, an entry found at position 2 of
        // heightFactors gets slot 2+3=5. A findIndex result of -1 leaves the slot at -1.
        int slot;
        if (currentPath == "/1") {
            int entryIdx = findIndex(fontPool, firstIndex);
            new StringBuffer().append("......................... cache pool pack font: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx : -1;
        } else if (currentPath == "/16") {
            int entryIdx = findIndex(heightFactors, firstIndex);
            new StringBuffer().append("......................... cache pool pack sprite: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPool.length : -1;
        } else if (currentPath == "/17") {
            int entryIdx = findIndex(entryLengthsA, firstIndex);
            new StringBuffer().append("......................... cache pool pack sprites: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPool.length + heightFactors.length : -1;
        } else if (currentPath == "/2") {
            int entryIdx = findIndex(guiPool, firstIndex);
            new StringBuffer().append("......................... cache pool pack gui sprites: ").append(entryIdx).toString();
            slot = entryIdx != -1 ? entryIdx + fontPool.length + heightFactors.length + entryLengthsA.length : -1;
        } else if (currentPath == "/18") {
            int entryIdx = findIndex(entryLengthsB, firstIndex);
            new StringBuffer().append("......................... cache pool pack tileset: ").append(entryIdx).toString();
            slot = entryIdx != -1
                    ? entryIdx + fontPool.length + heightFactors.length + entryLengthsA.length + guiPool.length
                    : -1;
        } else {
            slot = -1;
        }

        // A pooled layer never builds or caches frames. Otherwise a metadata row, when present,
        // overrides both flags passed in.
        if (slot != -1) {
            shift1 = false;
            reverseToEnd0 = false;
        } else if (found != -1) {
            shift1 = metaTable[found][1] != 0;
            reverseToEnd0 = metaTable[found][2] != 0;
        }

        // A metadata row also overrides the caller's frame mask, including turning a partial mask
        // into -1 or the reverse.
        if (found != -1) {
            mask = metaTable[found][3];
        }
        if (flag2) {
            dst.setRetainData(true);
        }
        if (mask != -1) {
            // Visits set bits from bit 0 until no higher bit remains. Mask 0x1F visits frames 0–4,
            // and mask 2 visits only frame 1.
            for (int frame = 0; mask >> frame != 0; frame++) {
                if ((mask >> frame & 1) != 0) {
                    if (frameCount != 0) {
                        if (frameCount == 1) {
                            dst.remapFrame(frame, offset);
                        } else if (frameCount == 2) {
                            dst.restoreFrame(frame);
                        }
                    }
                    if (shift1) {
                        // With no metadata row the frame is built with zero arguments.
                        if (found == -1) {
                            dst.buildFrame(frame, 0, 0, -1);
                        } else {
                            dst.buildFrame(frame, metaTable[found][4], metaTable[found][5], -1);
                        }
                    }
                }
            }
        } else {
            // Mask -1 means every frame in the sprite. shift1 can only be true here when found is
            // not -1, so the metadata row exists.
            int nSprites = dst.frameTotal;
            for (int frame = 0; frame < nSprites; frame++) {
                if (shift1) {
                    dst.buildFrame(frame, metaTable[found][4], metaTable[found][5], -1);
                }
            }
        }
        if (shift1 && reverseToEnd0) {
            dst.setCached(true);
        }
        // Maps the global slot back to its pack list by subtracting the lengths of the lists
        // before it. Column 1 of that row gives the pool size, which is allocated before the layer
        // is bound to the slot. In the example above, slot 5 reads heightFactors[2][1].
        if (slot != -1) {
            int nSprites;
            if (slot < fontPool.length) {
                nSprites = fontPool[slot][1];
            } else if (slot < fontPool.length + heightFactors.length) {
                nSprites = heightFactors[slot - fontPool.length][1];
            } else if (slot < fontPool.length + heightFactors.length + entryLengthsA.length) {
                nSprites = entryLengthsA[slot - fontPool.length - heightFactors.length][1];
            } else if (slot < fontPool.length + heightFactors.length + entryLengthsA.length + guiPool.length) {
                nSprites = guiPool[slot - fontPool.length - heightFactors.length - entryLengthsA.length][1];
            } else {
                nSprites = entryLengthsB[slot - fontPool.length - heightFactors.length - entryLengthsA.length - guiPool.length][1];
            }
            Sprite.allocatePool(slot, nSprites);
            dst.setPoolSlot(slot);
            new StringBuffer().append(".................... set pool sprite: ").append(slot).append(". poolSize: ").append(nSprites).toString();
        }

        return dst;
    }

    /**
     * Traite les entrées actives tant que chacune aboutit. Retourne true s'il
     * reste encore une entrée active à traiter.
     */
    private static boolean hasPendingEntries() {
        // Releases are applied back to back, but the loop stops right after the first load because
        // processEntry then returns false. That caps loading at one layer per call.
        int entry = findActiveEntry(0);
        boolean done = entry == -1;
        while (!done) {
            boolean stop = !processEntry(entry);
            // The next active entry is found before the stop test, so the return value says
            // whether work remains after the entry that stopped the loop.
            entry = findActiveEntry(entry + 1);
            done = stop || entry == -1;
        }
        return entry >= 0;
    }

    /**
     * Traite toutes les entrées actives de manière synchrone, sans limite.
     */
    private static void flushEntries() {
        // Runs every pending request. The search restarts at the same entry, which is skipped once
        // processEntry has cleared its bit 1 or 2.
        int entry = findActiveEntry(0);
        while (entry != -1) {
            processEntry(entry);
            entry = findActiveEntry(entry);
        }
    }

    /**
     * Traite une entrée active : crée son calque de sprite (bit 1) ou libère le
     * calque ou certaines de ses frames (bit 2).
     * Retourne true si une libération a eu lieu ou si le bit 4 est défini.
     */
    private static boolean processEntry(int entry) {
        boolean eventHandled = false;
        // A load request on an entry that already has a layer is left untouched. Bits 8, 16 and 32
        // choose the createSpriteLayer options.
        if ((entryFlags[entry] & 1) != 0) {
            if (fonts[entry] == null) {
                boolean isActor = (entryFlags[entry] & 8) != 0;
                boolean flipH = (entryFlags[entry] & 16) != 0;
                boolean useColorKey = (entryFlags[entry] & 32) != 0;
                fonts[entry] = createSpriteLayer(entry, entryMasks[entry], 0, 0, isActor, flipH, useColorKey);
                // &= -8 clears bits 1, 2 and 4 and keeps the option bits, which setEntry compares
                // on the next load request.
                entryFlags[entry] &= -8;
            }
        } else if ((entryFlags[entry] & 2) != 0) {
            // 65535 requests a full release: the layer is dropped and all flags are reset. Any
            // other mask releases only the frames that are both requested and loaded, and only bit
            // 2 is cleared.
            if ((entryMasks[entry] & 65535) == 65535) {
                fonts[entry].release();
                fonts[entry] = null;
                entryFlags[entry] = 0;
            } else {
                int poolMask = getEntryPoolMask(entry);
                for (int bit = 0; bit < 16; bit++) {
                    if ((poolMask & entryMasks[entry] & 1 << bit) != 0) {
                        fonts[entry].releaseFrame(bit, -1);
                    }
                }
                entryFlags[entry] &= -3;
            }
            // The mask is cleared in both release paths, so it never carries over to a later
            // request.
            entryMasks[entry] = 0;
            eventHandled = true;
        } else if ((entryFlags[entry] & 4) != 0) {
            eventHandled = true;
        }

        return eventHandled;
    }

    /**
     * Demande la libération complète de toutes les entrées dont ni le bit 0x04
     * ni le bit 0x40 n'est défini.
     */
    private static void resetEntries() {
        for (int entry = 0; entry < 71; entry++) {
            // 0x44 covers request bit 4 and bit 0x40, so entries carrying either bit keep their
            // layers.
            if ((entryFlags[entry] & 0x44) == 0) {
                setEntry(entry, 65535, 1, 0);
            }
        }
    }

    /**
     * Enregistre une action de chargement (action 0) ou de libération (action 1)
     * pour l'entrée. Si rien ne changerait, l'appel est ignoré.
     */
    private static void setEntry(int entry, int mask, int action, int options) {
        if (action == 0) {
            // newFrames holds requested frames not yet loaded, and newOptions holds option bits
            // not already kept from the last load. For example, if frame 0 is loaded and the
            // request is mask 1 with options 32 that were already set, nothing is recorded.
            boolean newFrames = (mask & (~getEntryPoolMask(entry))) != 0;
            boolean newOptions = ((options & (~(entryFlags[entry] & -8))) != 0);
            if (fonts[entry] != null && !newFrames && !newOptions) {
                return;
            }
        } else if (action == 1) {
            // A release first cancels any pending load. If no layer exists, that is all there is
            // to do.
            if ((entryFlags[entry] & 1) != 0) {
                entryFlags[entry] = 0;
            }
            if (fonts[entry] == null) {
                return;
            }
        }
        // Replaces every bit with the new request: action 0 sets bit 1, action 1 sets bit 2, plus
        // the options. setEntry(5, 1, 0, 32) stores flags 0x21 and mask 1.
        entryFlags[entry] = (byte) ((1 << action) | options);
        entryMasks[entry] = (short) mask;
    }

    /**
     * Retourne l'index de la prochaine entrée à traiter à partir de l'index de départ,
     * ou -1 s'il ne reste aucun travail.
     */
    private static int findActiveEntry(int start) {
        int entry = start;
        // Scans 81 entries, while resetEntries and the needed-flag passes stop at 71.
        for (; entry < 81; entry++) {
            if ((entryFlags[entry] & 3) != 0) {
                return entry;
            }
        }
        return -1;
    }

    /**
     * Compte les entrées marquées pour le chargement.
     */
    private static int countLoadedEntries() {
        int count = 0;

        int entry = 0;

        for (; entry < 81; entry++) {
            if ((entryFlags[entry] & 1) != 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * Retourne un masque 16 bits des frames actuellement chargées du calque de
     * l'entrée, ou 0 si elle n'a pas de calque.
     */
    private static int getEntryPoolMask(int entry) {
        if (fonts[entry] == null) {
            return 0;
        }
        int mask = 0;

        int bit = 0;
        // Asks the layer about frames 0–15 only, matching the 16-bit entryMasks.
        for (; bit < 16; bit++) {
            if (!fonts[entry].isFrameLoaded(bit)) {
                continue;
            }
            mask |= 1 << bit;
        }

        return mask;
    }

    /**
     * Parcourt les commandes de colorBytes pour construire neededFlags[], libère
     * les entrées inutiles, ajoute les entrées toujours nécessaires, appelle
     * flushEntries() puis retire les entrées déjà chargées.
     */
    private static void buildNeededFlags() {
        // Starts from an empty needed set on every call.
        for (int entry = 0; entry < 71; entry++) {
            neededFlags[entry] = 0;
        }

        int pos = 0;

        // Each record is a 1-byte command, three 2-byte fields that are skipped, a 1-byte
        // parameter count, and then that many 2-byte parameters. The record is therefore 8 +
        // 2·count bytes.
        while (pos < colorBytes.length) {
            int command = colorBytes[pos] & 255;
            pos++;
            pos += 2;
            pos += 2;
            pos += 2;
            int paramCount = colorBytes[pos] & 255;
            pos++;

            short cmd25Value = -1;
            short cmd22Value = -1;
            short cmd28Value = -1;
            short cmd13Value = -1;
            short sharedValue = -1;
            short cmd30Value = -1;
            short cmd0Value = -1;
            short cmd50Value = -1;
            short cmd6Value = -1;
            short cmd35Value = -1;
            short cmd16Value = -1;
            short cmd10Value = -1;
            short cmd26Value = -1;
            short cmd9Value = -1;

            // Parameters are numbered from 3, following the three skipped fields. For command 28
            // with a count of 7, parameters 3..9 are read and parameter 9 is the last one.
            for (int param = 3; param < paramCount + 3; param++) {
                if (command == 0 && param == 7) {
                    cmd0Value = readShort(colorBytes, pos);
                } else if (command == 28 && param == 9) {
                    cmd28Value = readShort(colorBytes, pos);
                } else if (command == 13 && param == 7) {
                    cmd13Value = readShort(colorBytes, pos);
                } else if (command == 50 && param == 12) {
                    cmd50Value = readShort(colorBytes, pos);
                } else if (command == 35 && param == 8) {
                    cmd35Value = readShort(colorBytes, pos);
                } else if ((command == 17 && param == 11) || (command == 38 && param == 7)) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 30 && param == 9) {
                    cmd30Value = readShort(colorBytes, pos);
                } else if (command == 10 && param == 6) {
                    cmd10Value = readShort(colorBytes, pos);
                } else if (command == 26 && param == 7) {
                    cmd26Value = readShort(colorBytes, pos);
                } else if (command == 9 && param == 6) {
                    cmd9Value = readShort(colorBytes, pos);
                } else if (command == 25 && param == 15) {
                    cmd25Value = readShort(colorBytes, pos);
                } else if (command == 22 && param == 9) {
                    cmd22Value = readShort(colorBytes, pos);
                } else if (command == 19 && param == 6) {
                    cmd28Value = readShort(colorBytes, pos);
                } else if (command == 15 && param == 8) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 32 && param == 9) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 46 && param == 7) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 18 && param == 7) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 51 && param == 6) {
                    sharedValue = readShort(colorBytes, pos);
                } else if (command == 6 && param == 6) {
                    cmd6Value = readShort(colorBytes, pos);
                } else if (command == 16 && param == 8) {
                    cmd16Value = readShort(colorBytes, pos);
                }
                // The cursor advances past every parameter, read or not, so it always lands on the
                // next record's command byte.
                pos += 2;
            }

            // Each command turns its chosen parameter into an entry through a per-command lookup
            // table in Sprite2. Commands 0 and 18 choose between two fixed entries instead.
            if (command == 0) {
                if (cmd0Value == 0) {
                    neededFlags[0] = 1;
                } else {
                    neededFlags[13] = 1;
                }
            } else if (command == 18) {
                if (sharedValue == 0) {
                    neededFlags[7] = 1;
                } else {
                    neededFlags[47] = 1;
                }
            } else if (command == 28) {
                neededFlags[Sprite2.cmd28Entries[cmd28Value]] = 1;
            } else if (command == 13) {
                neededFlags[Sprite2.cmd13Entries[cmd13Value]] = 1;
            } else if (command == 17) {
                neededFlags[Sprite2.cmd17Entries[sharedValue]] = 1;
            } else if (command == 50) {
                neededFlags[Sprite2.cmd50Entries[cmd50Value]] = 1;
            } else if (command == 35) {
                neededFlags[Sprite2.cmd35Entries[cmd35Value]] = 1;
            } else if (command == 30) {
                neededFlags[Sprite2.cmd30Entries[cmd30Value]] = 1;
            } else if (command == 10) {
                neededFlags[Sprite2.cmd10Entries[cmd10Value]] = 1;
            } else if (command == 26) {
                neededFlags[Sprite2.cmd26Entries[cmd26Value]] = 1;
            } else if (command == 9) {
                neededFlags[Sprite2.cmd9Entries[cmd9Value]] = 1;
            } else if (command == 19) {
                neededFlags[Sprite2.cmd19Entries[cmd28Value]] = 1;
            } else if (command == 25) {
                // A value of 0 for command 25 needs no entry.
                if (cmd25Value != 0) {
                    neededFlags[Sprite2.cmd25Entries[cmd25Value]] = 1;
                }
            } else if (command == 38) {
                neededFlags[Sprite2.cmd38Entries[sharedValue]] = 1;
            } else if (command == 22) {
                neededFlags[Sprite2.cmd22Entries[cmd22Value]] = 1;
            } else if (command == 15) {
                neededFlags[Sprite2.cmd15Entries[sharedValue]] = 1;
            } else if (command == 32) {
                neededFlags[Sprite2.cmd32Entries[sharedValue]] = 1;
            } else if (command == 46) {
                neededFlags[Sprite2.cmd46Entries[sharedValue]] = 1;
            } else if (command == 44) {
                neededFlags[36] = 1;
                neededFlags[27] = 1;
            } else if (command == 51) {
                neededFlags[Sprite2.cmd51Entries[sharedValue]] = 1;
            } else if (command == 6) {
                neededFlags[Sprite2.cmd6Entries[cmd6Value]] = 1;
            } else if (command == 16) {
                neededFlags[Sprite2.cmd16Entries[cmd16Value]] = 1;
            }

            // Some commands also pull in one fixed entry through entryByCommand, where -1 means
            // none. Commands past the table's end are skipped.
            if (command < Tickable.entryByCommand.length && Tickable.entryByCommand[command] != -1) {
                neededFlags[Tickable.entryByCommand[command]] = 1;
            }
        }

        int entry = 0;

        // Loaded layers that no command referenced are queued for full release.
        for (; entry < 71; entry++) {
            if (neededFlags[entry] == 0 && fonts[entry] != null) {
                setEntry(entry, 65535, 1, 0);
            }
        }
        // Entries marked from here on are added regardless of the level commands.
        neededFlags[61] = 1;
        neededFlags[3] = 1;
        neededFlags[5] = 1;
        neededFlags[1] = 1;
        neededFlags[4] = 1;
        neededFlags[10] = 1;
        neededFlags[12] = 1;
        neededFlags[43] = 1;
        neededFlags[29] = 1;
        neededFlags[30] = 1;
        neededFlags[26] = 1;
        // bonus values 5, 6 and 7 add entry 62, and then one of the branches below adds more. Any
        // other bonus value adds the world-stage set only when isWorldStage() is true.
        if (bonus >= 5) {
            neededFlags[62] = 1;
        }
        if (bonus == 4 || bonus == 6) {
            neededFlags[36] = 1;
        } else if (bonus == 5) {
            neededFlags[53] = 1;
        } else if (bonus == 7) {
            neededFlags[36] = 1;
            neededFlags[31] = 1;
            neededFlags[51] = 1;
        } else if (isWorldStage()) {
            neededFlags[19] = 1;
            neededFlags[20] = 1;
            neededFlags[21] = 1;
            neededFlags[22] = 1;
            neededFlags[18] = 1;
            neededFlags[36] = 1;
            neededFlags[27] = 1;
        }

        // Carries out the queued releases, plus any other pending requests, right away.
        flushEntries();

        int loaded = 0;

        // Clears entries that already have a layer, so the set keeps only the entries still to
        // load.
        for (; loaded < 71; loaded++) {
            if (neededFlags[loaded] == 1 && fonts[loaded] != null) {
                neededFlags[loaded] = 0;
            }
        }
    }

    /**
     * Enregistre une action de chargement pour chaque entrée marquée dans neededFlags[].
     * Le masque de frames et les options sont choisis par entrée : la plupart des
     * entrées chargent la première frame ; quelques-unes chargent les 5 premières.
     */
    private static void applyNeededFlags() {
        for (int entry = 0; entry < 71; entry++) {
            if (neededFlags[entry] != 0) {
                // Options 128 set bit 0x80. 152 is 128|16|8, which builds the frames and marks the
                // layer cached. 32 sets retain-data. Mask 1 loads frame 0, mask 2 loads only frame
                // 1, and 0x1F loads frames 0–4.
                switch (entry) {
                    case 0:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 32:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 12:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 31:
                        setEntry(entry, 1, 0, 128);
                        break;
                    case 16:
                    case 17:
                        setEntry(entry, 2, 0, 128);
                        break;
                    case 3:
                    case 61:
                        // Entries 3 and 61 take the build-and-cache options only on a world stage.
                        if (isWorldStage()) {
                            setEntry(entry, 1, 0, 152);
                        } else {
                            setEntry(entry, 1, 0, 32);
                        }
                        break;
                    case 19:
                        setEntry(entry, 1, 0, 152);
                        break;
                    case 18:
                    case 20:
                    case 21:
                    case 22:
                    case 27:
                    case 36:
                        setEntry(entry, 0x1F, 0, 32);
                        break;
                    default:
                        setEntry(entry, 1, 0, 32);
                        break;
                }

            }
        }
    }


    /**
     * Traite les éléments audio en attente tant que chacun aboutit. Retourne true
     * s'il reste encore un élément en attente.
     */
    private static boolean hasPendingListItems() {
        // As with hasPendingEntries, a load makes updateListItem return false and ends the loop,
        // so at most one sound is loaded per call.
        int item = findNextListItem(0);
        boolean done = item == -1;
        while (!done) {
            boolean stop = !updateListItem(item);
            item = findNextListItem(item + 1);
            done = stop || item == -1;
        }
        return item >= 0;
    }

    /**
     * Applique l'état en attente d'un élément audio : chargement depuis le paquet
     * "/15" (bits 1 et 4) ou libération du flux (bits 2 et 8).
     * Retourne true si rien n'était à faire ou si une libération a eu lieu.
     */
    private static boolean updateListItem(int item) {
        boolean dirty = false;
        // Nothing pending counts as done.
        if (listFlags[item] == 0) {
            return true;
        }
        if ((listFlags[item] & 5) != 0) {
            // An already loaded sound counts as done, which lets the caller move on.
            if (isSoundLoaded(item)) {
                return true;
            }
            try {
                // The pack is opened and released around the single load. A failure is swallowed
                // and leaves bit 1 set, so the load is tried again on the next pass.
                openResource("/15");
                loadSound(item);
                releaseResources();
                // Only bit 1 is cleared, so bit 4 stays set after the load.
                listFlags[item] &= -2;
            } catch (Exception exception) {
            }
        } else if ((listFlags[item] & 10) != 0) {
            // Releasing a sound that is not loaded counts as done.
            if (!isSoundLoaded(item)) {
                return true;
            }
            try {
                soundStreams[item] = null;
            } catch (Exception exception) {
            }
            dirty = true;
        }
        return dirty;
    }

    /**
     * Retourne l'index du prochain élément audio en attente à partir de l'index de départ,
     * ou -1 s'il n'y en a aucun.
     */
    private static int findNextListItem(int start) {
        int item = start;

        // Scans the 40 sound slots.
        for (; item < 40; item++) {
            if (listFlags[item] == 0) {
                continue;
            }
            return item;
        }

        return -1;
    }

    /**
     * Compte les éléments audio marqués pour le chargement.
     */
    private static int countSelectedItems() {
        int count = 0;

        int item = 0;

        for (; item < 40; item++) {
            // Counts only bit 1, not the bit 4 load request.
            if ((listFlags[item] & 1) == 0) {
                continue;
            }
            count++;
        }

        return count;
    }

    /**
     * Installe une nouvelle liste en copiant les codes des éléments et en
     * initialisant la sélection et la fenêtre visible.
     *
     * @param listId  liste dont la dernière sélection est reprise, ou négatif pour 0
     * @param items   tableau source
     * @param visible nombre d'éléments visibles
     */
    private static void setItemList(int listId, int[] items, int visible) {
        // enemyState keeps the caller's array, while itemCodes receives a copy that the removal
        // methods can change.
        enemyState = items;
        entryCount2 = items.length;
        for (int k = 0; k < entryCount2; k++) {
            itemCodes[k] = items[k];
        }

        if (visible > entryCount2) {
            visible = entryCount2;
        }
        firstVisible = 0;
        visibleCount = visible;
        // Restores the last selection remembered for this list in enemyY.
        selectedIndex = listId < 0 ? 0 : enemyY[listId];

        if (selectedIndex > entryCount2) {
            selectedIndex = 0;
        }
        // Scrolls so the selection is the last visible row. With 4 visible rows and selection 6,
        // firstVisible becomes 3 and rows 3..6 show.
        if (selectedIndex > visibleCount - 1) {
            firstVisible = selectedIndex - (visibleCount - 1);
        }
    }

    /**
     * Marque l'élément de code donné dans la liste et, si demandé, le retire en
     * décalant les éléments suivants.
     *
     * @param flag true pour retirer l'élément de la liste
     */
    private static void removeListItem(int code, boolean flag) {
        boolean found = false;

        for (int index = 0; index < entryCount2; index++) {
            if (itemCodes[index] == code) {
                // Setting the sign bit marks the entry, and later searches for the plain code then
                // skip it. When removal is requested, the shift below overwrites the marked slot.
                itemCodes[index] |= Integer.MIN_VALUE;
                if (flag) {
                    found = true;
                }
            }
            // From the match on, each slot takes the next one. Removing 7 from [5, 7, 9] gives [5,
            // 9] with entryCount2 = 2.
            if (found) {
                itemCodes[index] = itemCodes[index + 1];
            }
        }
        if (found) {
            entryCount2--;
            if (visibleCount > entryCount2) {
                visibleCount = entryCount2;
            }
            if (selectedIndex > entryCount2) {
                selectedIndex = 0;
            }
            // Keeps the selection inside the shrunken window.
            if (selectedIndex >= visibleCount - 1) {
                firstVisible = selectedIndex - (visibleCount - 1);
            }
        }
    }

    private static void replaceListItem(int oldCode, int newCode) {
        int index = 0;
        // Replaces only the first unmarked match, and returns silently if there is none.
        for (; index < entryCount2; index++) {
            if (itemCodes[index] == oldCode) {
                itemCodes[index] = newCode;
                break;
            }
        }

    }

    /**
     * Fait défiler la fenêtre visible de la liste d'un cran vers le haut (touches 1, 8)
     * ou vers le bas (touches 2, 14), en bouclant aux extrémités.
     */
    private static boolean moveCursor2() {
        int key;
        // Scrolls the window, not the selection, by one row, with a click sound. Keys 1 and 8
        // scroll up, keys 2 and 14 scroll down. Going past the top wraps to the last full window:
        // with 10 entries and 4 visible, firstVisible becomes 6.
        if ((key = getReleasedKey()) == 1 || key == 8) {
            playSound(13);
            if (--firstVisible < 0) {
                firstVisible = entryCount2 - visibleCount;
            }
            redrawNeeded = true;
            return true;
        } else if (key == 2 || key == 14) {
            playSound(13);
            if (++firstVisible > entryCount2 - visibleCount) {
                firstVisible = 0;
            }
            redrawNeeded = true;
            return true;
        }
        return false;
    }

    /**
     * Fait avancer l'animation de transition ; à la fin de la phase de sortie,
     * exécute l'événement en attente. Retourne true quand une phase se termine.
     */
    private static boolean animateTransition(boolean flag) {
        // A pending event while idle starts the fade-out.
        if (lastEvent != 0 && animDirection == 0) {
            animDirection = -1;
        }
        // Fading in moves by animTick2 per call and stops at 300.
        if (animDirection > 0) {
            animPhase += animTick2;
            redrawNeeded = true;
            if (animPhase > 300) {
                animPhase = 300;
                animDirection = 0;
                return true;
            }
        } else if (animDirection < 0) {
            // Fading out moves down to 0. With animTick2 = 40, starting from 300 takes 8 calls
            // (300, 260, …, 20, then 0).
            animPhase -= animTick2;
            redrawNeeded = true;
            if (animPhase <= 0) {
                animPhase = 0;
                animDirection = 0;
                // Events 4 and 1 switch screens, to cameraTarget or to screen 4, and leave the
                // fade idle. Events 2 and 3 set or clear busy2 and fade back in.
                if (lastEvent == 4) {
                    switchScreen(cameraTarget);
                } else if (lastEvent == 1) {
                    switchScreen(4);
                } else if (lastEvent == 2) {
                    busy2 = true;
                    animDirection = 1;
                } else if (lastEvent == 3) {
                    // For action 43, code 41 is marked but kept in the list, and the selection
                    // moves back to the top.
                    if (actionId == 43) {
                        removeListItem(41, false);
                        selectedIndex = 0;
                    }
                    busy2 = false;
                    animDirection = 1;
                }
                // The event is consumed, so it runs only once.
                lastEvent = 0;
                return true;
            }
        }
        return false;
    }
}
