/*
 * Tests the main menu (screen 35), where toMenu leaves the game. It covers moving the selection
 * past entries that are not shown, the sound toggle and its record, the help, about and high score
 * screens, the hidden key sequence that opens all missions, and exit. Exit saves the FLAG and
 * SCORE records and ends the MIDlet. Help, high scores and about open on screens numbered like
 * their selection: 3, 4 and 7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTest {

    @Test
    public void mainMenuSkipsHiddenEntriesAndSavesSound() {
        toMenu();
        assertEquals(35, GameCanvas.screen);
        // Index 1 is skipped while all missions are locked, and indices 5 and 6 are always
        // skipped. Both directions wrap between 0 and 8.
        int[] down = {2, 3, 4, 7, 8, 0};
        for (int i = 0; i < down.length; i++) {
            tap(DOWN);
            assertEquals(down[i], GameCanvas.selection);
        }
        int[] up = {8, 7, 4, 3, 2, 0};
        for (int i = 0; i < up.length; i++) {
            tap(UP);
            assertEquals(up[i], GameCanvas.selection);
        }
        tap(DOWN);
        assertTrue(GameCanvas.soundOn);
        // FIRE on index 2 toggles sound without leaving the menu. It stores the new state as byte
        // 3 of FLAG record 1.
        tap(FIRE);
        assertEquals(35, GameCanvas.screen);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.readRecord("FLAG", 1)[3]);
    }

    @Test
    public void helpOpensAndReturns() {
        toMenu();
        GameCanvas.selection = 3;
        tap(FIRE);
        assertEquals(3, GameCanvas.screen);
        tap(LEFT_SOFT);
        assertEquals(35, GameCanvas.screen);
    }

    @Test
    public void aboutShowsTheVersionOfTheManifest() {
        toMenu();
        GameCanvas.selection = 7;
        tap(FIRE);
        assertEquals(7, GameCanvas.screen);
        // The version line comes from the MIDlet properties that MidletRunner reads from the JAD.
        // It is not the "Version 0.0.1" of the text table.
        assertEquals("Version 1.0.2", GameCanvas.menuLines[1]);
        tap(LEFT_SOFT);
        assertEquals(35, GameCanvas.screen);
    }

    @Test
    public void highScoresBrowseMissionsAcrossStages() {
        toMenu();
        GameCanvas.selection = 4;
        tap(FIRE);
        assertEquals(4, GameCanvas.screen);
        // RIGHT steps through (stage, mission): (0,1), then (1,0). Stage 1 has a single mission,
        // so the next step wraps to (0,0). LEFT from (0,0) wraps back to (1,0).
        int[][] right = {{0, 1}, {1, 0}, {0, 0}};
        for (int i = 0; i < right.length; i++) {
            tap(RIGHT);
            assertEquals(right[i][0], GameCanvas.stage);
            assertEquals(right[i][1], GameCanvas.subIndex);
        }
        tap(LEFT);
        assertEquals(1, GameCanvas.stage);
        assertEquals(0, GameCanvas.subIndex);
        tap(LEFT_SOFT);
        assertEquals(35, GameCanvas.screen);
    }

    @Test
    public void cheatUnlocksEveryStageAndAllMissions() {
        toMenu();
        // These six keys alone unlock nothing. The seventh key, LEFT, completes the sequence and
        // opens both stages.
        int[] cheat = {UP, UP, DOWN, DOWN, LEFT, RIGHT};
        for (int i = 0; i < cheat.length; i++) {
            tap(cheat[i]);
        }
        assertFalse(GameCanvas.allUnlocked);
        tap(LEFT);
        assertTrue(GameCanvas.allUnlocked);
        assertEquals(2, GameCanvas.unlockedStage);
        GameCanvas.selection = 0;
        // Once unlocked, DOWN from 0 stops on index 1.
        tap(DOWN);
        assertEquals(1, GameCanvas.selection);
        tap(FIRE);
        assertEquals(1, GameCanvas.screen);
        assertEquals("All missions are open.", GameCanvas.menuLines[0]);
        // After the notice, the stage select opens in practice mode, and RIGHT can reach stage 1.
        tap(FIRE);
        assertEquals(0, GameCanvas.screen);
        assertTrue(GameState.practiceMode);
        tap(RIGHT);
        assertEquals(1, GameCanvas.stage);
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        toMenu();
        tap(UP);
        assertEquals(8, GameCanvas.selection);
        tap(FIRE);
        assertTrue(GameCanvas.exitPromptOpen);
        tap(FIRE);
        assertFalse(GameCanvas.exitPromptOpen);
        tap(FIRE);
        tap(LEFT_SOFT);
        // run() is called on the test thread and returns after saving. FLAG holds level 0, stage
        // 0, locked and sound on. The two SCORE records are 120 and 90 bytes.
        canvas.run();
        assertArrayEquals(new byte[] {0, 0, 0, 1}, GameCanvas.readRecord("FLAG", 1));
        assertEquals(3 * 10 * 4, GameCanvas.readRecord("SCORE", 1).length);
        assertEquals(3 * 10 * 3, GameCanvas.readRecord("SCORE", 2).length);
        assertTrue(MidletRunner.destroyed(CMIDlet.instance));
    }
}
