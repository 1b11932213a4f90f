/*
 * Tests the start sequence, which moves from screen 30 to 32 and then 34 by frame count alone and
 * waits on 34 for a key. It also tests that split drops the text after the last delimiter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void splashCreditsTitleThenMainMenu() {
        assertEquals(30, GameCanvas.screen);
        frames(20);
        assertEquals(32, GameCanvas.screen);
        frames(80);
        assertEquals(34, GameCanvas.screen);
        frame();
        assertEquals(34, GameCanvas.screen);
        // On screen 34, any key, here '7', opens the main menu with the first entry selected.
        tap('7');
        assertEquals(35, GameCanvas.screen);
        assertEquals(0, GameCanvas.selection);
    }

    @Test(timeout = 5000)
    public void splitDropsTextAfterTheLastDelimiter() {
        assertArrayEquals(new String[] {"a"}, GameCanvas.split("a#b", "#"));
    }
}
