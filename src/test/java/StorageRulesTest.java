import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The resource archive reader, the sprite requests loaded from it and the common save record,
 * without starting the MIDlet. The game reads its resources through
 * "".getClass().getResourceAsStream, which only MicroEmulator's instrumented loader serves, so
 * GameManager is loaded through one; the record store is an in-memory one.
 */
public class StorageRulesTest {

    /**
     * GameManager as loaded by the instrumented loader; call, get and set all reflect on this
     * class.
     */
    static Class<?> gm;
    /**
     * The loaders and emulator replaced in loadGame, kept so restore can put them back.
     */
    static ClassLoader savedResourceLoader;
    static MicroEmulator savedEmulator;

    @BeforeClass
    public static void loadGame() throws Exception {
        MIDletClassLoader cl = new MIDletClassLoader(StorageRulesTest.class.getClassLoader());
        // These four classes are excluded from the loader's class preprocessing.
        for (String n : new String[] {"org.microemu.Injected", "org.microemu.app.util.MIDletThread",
                "org.microemu.app.util.MIDletTimer", "org.microemu.app.util.MIDletTimerTask"})
            cl.disableClassPreporcessing(n);
        // The game's compiled classes and its resources are both served from target/classes
        // through this loader.
        cl.addURL(new File("target/classes").toURI().toURL());
        savedResourceLoader = MIDletResourceLoader.classLoader;
        MIDletResourceLoader.classLoader = cl;
        final MemoryRecordStoreManager store = new MemoryRecordStoreManager();
        savedEmulator = MIDletBridge.getMicroEmulator();
        // Only getRecordStoreManager gets an answer (the memory store); every other emulator
        // method returns null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                (p, m, a) -> m.getName().equals("getRecordStoreManager") ? store : null));
        gm = cl.loadClass("GameManager");
    }

    @AfterClass
    public static void restore() {
        MIDletResourceLoader.classLoader = savedResourceLoader;
        MIDletBridge.setMicroEmulator(savedEmulator);
    }

    @Test
    public void archiveEntryReadsWholeTwiceInARowAndAfterSkippingAhead() throws Exception {
        // The expected bytes come from parsing the file directly with entry, not from the game's
        // reader.
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/2"));
        // Reading entry 1, then entry 1 again, then entry 3 covers a repeated read and a read that
        // skips entry 2.
        assertArrayEquals(entry(file, 1), (byte[]) call("readEntry", "/2", 1, false));
        assertArrayEquals("again", entry(file, 1), (byte[]) call("readEntry", "/2", 1, false));
        assertArrayEquals(entry(file, 3), (byte[]) call("readEntry", "/2", 3, false));
    }

    /**
     * An archive split in two parts, the second ("name.1") starting at entry 1: the header's
     * offsets count on across the parts, so entry 1 starts at exactly the first part's size.
     */
    @Test
    public void archiveEntryStartingAtThePartsEndIsReadFromTheNextPart() throws Exception {
        Path dir = Files.createDirectories(Paths.get("target/parts"));
        // Count 3, then offsets 14, 17 and 21; entry 0 is the prefix byte at 14 and the bytes at
        // 15 and 16, and entry 1 starts at offset 17, the length of this part, so it is read from
        // split.1.
        Files.write(dir.resolve("split"), new byte[] {3, 0, 14, 0, 0, 0, 17, 0, 0, 0, 21, 0, 0, 0, 0, 'A', 'B'});
        Files.write(dir.resolve("split.1"), new byte[] {0, 'C', 'D', 'E'});
        ((MIDletClassLoader) gm.getClassLoader()).addURL(dir.toUri().toURL());
        assertArrayEquals(new byte[] {'A', 'B'}, (byte[]) call("readEntry", "/split", 0, false));
        assertArrayEquals(new byte[] {'C', 'D', 'E'}, (byte[]) call("readEntry", "/split", 1, false));
    }

    /**
     * Sprite requests on "/17", entries 36 and 62 plain sheets: a second request for an entry
     * already loaded (its frames are not built) is done with, and the next entry's load follows.
     */
    @Test
    public void spriteRequestForALoadedEntryLetsTheNextLoad() throws Exception {
        // The array's element type must be the Sprite class from the game's loader to fit the
        // field.
        Object[] sheets = (Object[]) Array.newInstance(gm.getClassLoader().loadClass("Sprite"), 81);
        set("fonts", sheets);
        set("entryFlags", new byte[81]);
        set("entryMasks", new short[81]);
        set("currentPath", "/17");
        call("openResource", "/17");
        call("setEntry", 36, 0x1F, 0, 32);
        // Each hasPendingEntries call advances the loading; at most five rounds are allowed.
        for (int i = 0; i < 5 && (Boolean) call("hasPendingEntries"); i++)
            ;
        assertNotNull("36 loaded", sheets[36]);
        // A second request for 36, which is already loaded, must not hold up the request for 62.
        call("setEntry", 36, 0x1F, 0, 32);
        call("setEntry", 62, 1, 0, 32);
        for (int i = 0; i < 5 && (Boolean) call("hasPendingEntries"); i++)
            ;
        assertNotNull("62 loaded", sheets[62]);
        assertEquals("nothing left to do", -1, call("findActiveEntry", 0));
        call("releaseResources");
    }

    @Test
    public void commonRecordKeepsProgressAndCapsStages() throws Exception {
        int[] stageRecords = (int[]) get("stageBestValues");
        byte[] stageFlags = (byte[]) get("flagBits");
        int[] scores = (int[]) get("highScores");
        // The values are negative and span several bytes (i = 15 gives -1050015), so a save that
        // drops bytes or the sign would fail the comparison.
        for (int i = 0; i < 16; i++)
            stageRecords[i] = -70001 * i;
        for (int i = 0; i < 8; i++)
            stageFlags[i] = (byte) (i + 1);
        // 9 is above the cap, so loadCommon has to lower it.
        scores[0] = 9;
        scores[1] = 2;
        scores[2] = 3;
        set("checksum", 0x81020304);
        set("lastTab", 5);
        set("bonusUnlocked", true);
        set("bonus", 9);
        set("animationPhase", (byte) 2);
        set("bonusIndex", (byte) 3);
        // Sprite3.mode is a public static field that is saved together with the common record.
        Field mode = gm.getClassLoader().loadClass("Sprite3").getField("mode");
        mode.setInt(null, 1);
        call("saveCommon");

        // Copies are taken before the arrays are zeroed, so the comparison checks the reloaded
        // values.
        int[] savedRecords = stageRecords.clone();
        byte[] savedFlags = stageFlags.clone();
        Arrays.fill(stageRecords, 0);
        Arrays.fill(stageFlags, (byte) 0);
        Arrays.fill(scores, 0);
        set("checksum", 0);
        set("lastTab", 0);
        set("bonusUnlocked", false);
        set("animationPhase", (byte) 0);
        set("bonusIndex", (byte) 0);
        mode.setInt(null, 0);
        assertEquals("stage, capped at 7", 7, call("loadCommon"));
        call("runCommand", 38);

        assertArrayEquals(savedRecords, stageRecords);
        assertArrayEquals(savedFlags, stageFlags);
        // Only the first score is capped; the other two come back as they were saved.
        assertArrayEquals("first score capped at 7", new int[] {7, 2, 3}, scores);
        assertEquals(0x81020304, get("checksum"));
        assertEquals(5, get("lastTab"));
        assertEquals(true, get("bonusUnlocked"));
        assertEquals((byte) 2, get("animationPhase"));
        assertEquals((byte) 3, get("bonusIndex"));
        assertEquals(1, mode.getInt(null));
    }

    /** Entry i of an archive file: u16 count, u32 offsets, each entry a prefix byte and its data. */
    static byte[] entry(byte[] f, int i) {
        // The +1 skips the entry's prefix byte, and the next entry's offset marks where this entry
        // ends.
        return Arrays.copyOfRange(f, offset(f, i) + 1, offset(f, i + 1));
    }

    static int offset(byte[] f, int i) {
        // Skips the u16 count; offset i is stored little-endian, so the bytes 14, 0, 0, 0 give 14.
        int p = 2 + 4 * i;
        return f[p] & 255 | (f[p + 1] & 255) << 8 | (f[p + 2] & 255) << 16 | (f[p + 3] & 255) << 24;
    }

    /**
     * Matches on the method name and argument count only, not on parameter types, and invokes it
     * as static; invoke unboxes the boxed arguments.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : gm.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    /**
     * Reads a static field of GameManager, including private ones.
     */
    static Object get(String name) throws Exception {
        Field f = gm.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = gm.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
