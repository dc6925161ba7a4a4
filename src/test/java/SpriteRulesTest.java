import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Text layout of the bitmap font and the animation player, on a small sheet built here. */
public class SpriteRulesTest {

    /**
     * One palette; module 0 is a 4x6 glyph; no frames; animation 0 shows frame 7, then frame 9,
     * one tick each.
     */
    static Sprite sheet() {
        int[] head = {0, 1, 1, 0, 0, 0, 0, 0xFF, 1, 0, 4, 0, 6, 0}; // palette, module size
        int[] tail = {0, 0, 1, 0, 2, 7, 0, 1, 0, 0, 0, 0, 0, 9, 0, 1, 0, 0, 0, 0, 0}; // after 24 pixels
        byte[] data = new byte[head.length + 24 + tail.length];
        for (int i = 0; i < head.length; i++)
            data[i] = (byte) head[i];
        for (int i = 0; i < tail.length; i++)
            data[head.length + 24 + i] = (byte) tail[i];
        Sprite s = new Sprite();
        s.load(data, 0);
        return s;
    }

    @Test
    public void wrapTextBreaksAtNewlinesAtTheLastFittingSpaceAndInsideLongWords() {
        Sprite font = sheet();
        short[] map = new short[128];
        java.util.Arrays.fill(map, (short) -1);
        map['a'] = 0; // 4 px + 1 spacing; ' ' has no glyph: half the 6 px line height
        font.setCharMap(map);
        // count, then end, start and width of each line
        assertArrayEquals(new short[] {2, 7, 0, 33, 10, 8, 10}, font.wrapText("aaa aaa\naa", 100, false));
        assertArrayEquals(new short[] {2, 3, 0, 15, 7, 4, 15}, font.wrapText("aaa aaa", 20, false));
        assertArrayEquals(new short[] {3, 2, 0, 10, 4, 2, 10, 5, 4, 5}, font.wrapText("aaaaa", 12, false));
    }

    @Test
    public void animationStopsOnItsLastFrameAfterItsPassesOrLoopsForever() {
        Sprite3 twoPasses = new Sprite3(sheet(), 0, 0);
        twoPasses.setAnimation(0, 2);
        assertEquals(7, twoPasses.getFrame());
        for (int i = 0; i < 3; i++)
            twoPasses.update();
        assertFalse(twoPasses.isAnimationDone());
        twoPasses.update();
        assertTrue(twoPasses.isAnimationDone());
        twoPasses.update();
        assertEquals("held on the last frame", 9, twoPasses.getFrame());

        Sprite3 looping = new Sprite3(sheet(), 0, 0);
        looping.setAnimation(0, -1);
        for (int i = 0; i < 9; i++)
            looping.update();
        assertFalse(looping.isAnimationDone());
        assertEquals(9, looping.getFrame());
    }
}
