/*
 * Tests a mission in play: the starting state and opening message, walking and collisions, the
 * view following the leader, and the countdown running out with retry or back. It also covers
 * finishing a mission through the report, name entry and saved progress, practice mode, the ending
 * after the last stage, the pause menu, and losing the screen. runOutOfTime and
 * accomplishFirstMission are shared steps that set the end condition directly and then answer the
 * dialog that follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest extends GameTest {

    @Test
    public void startsWithTheSquadAtTheLevelInfoAndTheOpeningMessage() {
        load(0);
        // Two teammates make up the squad, and the leader starts at the level-info sprite's
        // position (80,240).
        assertEquals(2, Sprite.squad.size());
        assertEquals(80, Npc.head.x);
        assertEquals(240, Npc.head.y);
        assertEquals(4, Sprite.remainingTargets);
        assertEquals(1, GameState.flags[5]);
        assertEquals(1, GameState.flags[13]);
        assertEquals("Breach the door, free the hostage", GameState.messageLines[0]);
        hold(RIGHT);
        frames(3);
        release(RIGHT);
        // While the opening message shows, holding RIGHT does not move the leader. FIRE then
        // dismisses it.
        assertEquals(80, Npc.head.x);
        tap(FIRE);
        assertEquals(0, GameState.flags[5]);
    }

    @Test
    public void theLeaderWalksAndIsStoppedByAWallAndByTheLockedDoor() {
        play(0);
        Npc leader = Npc.head;
        hold(LEFT);
        frames(8);
        release(LEFT);
        frame();
        // Eight frames of LEFT at 4 pixels each take the leader from 80 to 48. The facing bit in
        // flags is set, and the teammate follows 20 pixels behind at 68.
        assertEquals(48, leader.x);
        assertEquals(1, leader.flags & 1);
        assertEquals(68, leader.next.x);
        place(leader, 272, 100);
        hold(RIGHT);
        frames(5);
        // Moving right from 272 stops at 284, short of the wall that starts at column 18 (x 288),
        // even though the key is held for five frames.
        assertEquals(284, leader.x);
        assertEquals(0, leader.flags & 1);
        // At y 136 the leader is level with the door cell in row 8. The locked door stops him at
        // 284, the same as the wall.
        place(leader, 276, 136);
        frames(5);
        assertEquals(284, leader.x);
        GameState.doorLocked[0] = false;
        frames(2);
        release(RIGHT);
        frame();
        // With the door unlocked, two more frames add 4 pixels each, giving 292. After release the
        // leader shows pose 0.
        assertEquals(292, leader.x);
        assertEquals(0, leader.pose);
    }

    @Test
    public void theViewFollowsTheLeaderAndStaysOnTheMap() {
        play(0);
        assertEquals(0, GameState.flags[0]);
        assertEquals(91, GameState.flags[1]);
        hold(DOWN);
        frames(5);
        release(DOWN);
        frame();
        // Five frames of DOWN move viewY from 91 to 111, 4 pixels a frame.
        assertEquals(111, GameState.viewY);
        place(Npc.head, 470, 470);
        frame();
        // The map is 480 pixels wide and the screen is 240, so the camera's x is held at 240 when
        // the leader is near the far corner.
        assertEquals(240, GameCanvas.cameraX);
        assertEquals(182, GameCanvas.cameraY);
    }

    /** Lets the countdown of m2 run out. */
    void runOutOfTime() {
        // With lastFpsTime cleared, one frame ends the mission as failed (flags[15] is 2). The
        // twenty frames after that let the dialog appear before a key answers it.
        GameState.countdown = 1;
        canvas.lastFpsTime = 0;
        frame();
        assertEquals(2, GameState.flags[15]);
        frames(20);
    }

    @Test
    public void theCountdownRunningOutFailsAndOffersRetryOrBack() {
        play(1);
        runOutOfTime();
        // FIRE retries: the mission reloads with its 90-second countdown, and the opening message
        // is not shown again.
        tap(FIRE);
        assertEquals(16, GameCanvas.screen);
        loading();
        assertEquals(0, GameState.flags[5]);
        assertEquals(90, GameState.countdown);
        runOutOfTime();
        // The left soft key leaves for the mission list instead.
        tap(LEFT_SOFT);
        assertEquals(15, GameCanvas.screen);
    }

    /**
     * From the stage select: loads the stage's first mission, dismisses its opening message,
     * ends it as accomplished and answers its dialog.
     */
    void accomplishFirstMission() {
        tap(FIRE);
        tap(FIRE);
        loading();
        tap(FIRE);
        ((Npc) GameState.objects[4]).state = Npc.DEAD;
        Sprite.remainingTargets = 0;
        frame();
        assertEquals(1, GameState.flags[15]);
        frames(20);
        tap(FIRE);
    }

    @Test
    public void anAccomplishedMissionLeadsToTheReportARecordAndTheNextMission() {
        saveFlags(0, 0, 0);
        toMenu();
        tap(FIRE);
        accomplishFirstMission();
        assertEquals(18, GameCanvas.screen);
        // The first mission's score is 1200 less two per unit of missionStats[1].
        int score = 1200 - 2 * GameState.missionStats[1];
        assertEquals(score, GameState.missionStats[0]);
        tap(FIRE);
        assertEquals(19, GameCanvas.screen);
        // On name entry (screen 19), RIGHT moves to the second character, and UP turns it into
        // 'Z'.
        tap(RIGHT);
        tap(UP);
        tap(FIRE);
        assertEquals(4, GameCanvas.screen);
        // The new score and name fill the first table entry, and the name is saved in SCORE record
        // 2.
        assertEquals(score, GameCanvas.scores[0]);
        assertEquals('Z', GameCanvas.scoreNames[0][1]);
        assertEquals('Z', GameCanvas.readRecord("SCORE", 2)[1]);
        tap(FIRE);
        assertEquals(15, GameCanvas.screen);
        // After the high scores, the mission list opens on the next mission, and level 1 is saved
        // to FLAG.
        assertEquals(1, GameCanvas.subIndex);
        assertEquals(1, GameCanvas.readRecord("FLAG", 1)[0]);
    }

    @Test
    public void aMissionOfTheAllMissionsModeLeavesTheScoreTable() {
        saveFlags(0, 0, 1);
        toMenu();
        // With all missions saved as open, DOWN reaches the all-missions entry. Two FIREs pass its
        // notice and open the stage select in practice mode.
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        assertTrue(GameState.practiceMode);
        accomplishFirstMission();
        assertEquals(18, GameCanvas.screen);
        // In practice mode the report goes straight back to the mission list, and the first score
        // stays at 1000.
        tap(FIRE);
        assertEquals(15, GameCanvas.screen);
        assertEquals(1000, GameCanvas.scores[0]);
    }

    @Test
    public void theLastMissionOfTheLastStageShowsTheEnding() {
        saveFlags(0, 1, 0);
        toMenu();
        tap(FIRE);
        // Stage 1's only mission is the last of the campaign, so the ending (screen 21) comes
        // before the report.
        tap(RIGHT);
        assertEquals(1, GameCanvas.stage);
        accomplishFirstMission();
        assertEquals(21, GameCanvas.screen);
        tap(FIRE);
        assertEquals(18, GameCanvas.screen);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        assertEquals(35, GameCanvas.screen);
    }

    @Test
    public void thePauseMenuContinuesRestartsAndLeaves() {
        play(0);
        // The pause menu order is continue, restart, main menu, sound. From the top, three DOWNs
        // reach sound, and from sound, two UPs reach restart.
        tap(RIGHT_SOFT);
        assertEquals(20, GameCanvas.screen);
        tap(FIRE);
        assertEquals(17, GameCanvas.screen);
        tap(RIGHT_SOFT);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        assertTrue(GameCanvas.soundOn);
        tap(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertEquals(0, GameCanvas.readRecord("FLAG", 1)[3]);
        tap(UP);
        tap(UP);
        tap(FIRE);
        // A restart goes through loading, and the opening message is not shown again.
        assertEquals(16, GameCanvas.screen);
        loading();
        assertEquals(0, GameState.flags[5]);
        tap(RIGHT_SOFT);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertEquals(35, GameCanvas.screen);
    }

    @Test
    public void losingTheScreenInPlayOpensThePauseMenu() {
        play(0);
        // Losing the screen during play opens the pause menu. Getting it back keeps play paused.
        canvas.hideNotify();
        assertEquals(20, GameCanvas.screen);
        canvas.showNotify();
        frame();
        assertEquals(20, GameCanvas.screen);
    }
}
