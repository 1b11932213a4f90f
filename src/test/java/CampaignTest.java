/*
 * Drives the campaign screens by key taps through the GameTest helpers and checks the statics of
 * GameCanvas and GameState after each step. It covers the stage select and the mission list with
 * their briefing page, loading a stage whose briefing is shorter than the loading page, and what
 * each of the two missions holds once loaded. Each test starts from progress written by saveFlags,
 * or from load, which writes its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignTest extends GameTest {

    @Test
    public void stageSelectAndMissionListWithBriefingPages() {
        // Level 1 of stage 0 opens both missions of that stage, so the mission list can move
        // between two entries.
        saveFlags(1, 0, 0);
        toMenu();
        tap(FIRE);
        assertEquals(0, GameCanvas.screen);
        // Only stage 0 is open, so RIGHT on the stage select leaves the stage at 0.
        tap(RIGHT);
        assertEquals(0, GameCanvas.stage);
        tap(FIRE);
        assertEquals(15, GameCanvas.screen);
        // The stage 0 briefing has 16 '#'-ended lines, and each one becomes a menu line.
        assertEquals(16, GameCanvas.menuLines.length);
        tap(DOWN);
        assertEquals(13, GameCanvas.counter);
        tap(DOWN);
        assertEquals(13, GameCanvas.counter);
        tap(UP);
        assertEquals(0, GameCanvas.counter);
        // RIGHT moves between the two missions and wraps from the second back to the first.
        tap(RIGHT);
        assertEquals(1, GameCanvas.subIndex);
        tap(RIGHT);
        assertEquals(0, GameCanvas.subIndex);
        tap(LEFT_SOFT);
        assertEquals(0, GameCanvas.screen);
    }

    @Test
    public void loadsAStageWithABriefingShorterThanTheLoadingPage() {
        saveFlags(0, 0, 0);
        // Set before any screen builds the briefing, so the loading page gets a one-line briefing.
        // The test passes if loading still reaches play.
        GameCanvas.names[GameCanvas.briefingIds[0]] = "One line#";
        toMenu();
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        loading();
    }

    @Test
    public void loadsMissionOneWithItsEmbeddedSheet() {
        load(0);
        assertEquals(64, GameCanvas.tileSheet.getWidth());
        assertEquals(128, GameCanvas.frameImages[0].getWidth());
        assertEquals(8, Sprite.imageIds.length);
        assertEquals(30, GameState.mapWidth);
        // Cell (18,7) is a wall of the room, with flags 7. Cell (18,8) is the door cell, with
        // flags 0. Cell (0,0) is grass, with flags 1.
        assertEquals(7, GameState.queryArea(18, 7, false, 7));
        assertEquals(0, GameState.queryArea(18, 8, false, 7));
        assertEquals(1, GameState.queryArea(0, 0, false, 7));
        assertEquals(2, GameState.zoneBounds.length);
        assertTrue(GameState.doorLocked[0]);
        assertEquals(296, GameState.doorX[0]);
        // 12 objects come from the m1 records: two zones, one door and the sprites. Index 4 is the
        // first enemy.
        assertEquals(12, GameState.objects.length);
        assertEquals(2, GameState.objects[4].protoId);
        assertTrue(GameState.objects[4] instanceof Npc);
    }

    @Test
    public void loadsMissionTwoWithItsSheetFile() {
        load(1);
        assertEquals(64, GameCanvas.tileSheet.getWidth());
        assertEquals(20, GameState.mapWidth);
        assertEquals(0, GameState.zoneBounds.length);
        // The last cell of the 20-wide m2 map is grass, because its per-cell flags come from an
        // all-zero map.
        assertEquals(1, GameState.queryArea(19, 23, false, 7));
        assertEquals(90, GameState.countdown);
    }
}
