/*
 * Tests the actions done by holding fire: breaching the locked door, freeing the hostage and
 * defusing the bomb. It also covers a pick-up and the pause it causes, the radio message that
 * shows once, the radar's entries, and winning mission two with key presses alone. Each test
 * starts m1 or m2 and moves the leader with place to reach an object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectiveTest extends GameTest {

    /** Holds fire for some frames, then lets go. */
    void holdFire(int frames) {
        // The extra frame after release lets the game handle the key coming up before anything is
        // checked.
        hold(FIRE);
        frames(frames);
        release(FIRE);
        frame();
    }

    @Test
    public void theActionBarUnlocksTheDoorFreesTheHostageDefusesTheBomb() {
        play(0);
        Npc leader = Npc.head;
        place(leader, 284, 130);
        // Letting go after 23 frames is one frame short. The door stays locked, and the progress
        // and its owner are reset.
        holdFire(23);
        assertTrue(GameState.doorLocked[0]);
        assertNull(Npc.progressNpc);
        assertEquals(0, Npc.progress);
        hold(FIRE);
        frames(23);
        assertSame(leader, Npc.progressNpc);
        // During the hold, progress counts one per frame and flags[10] shows the bar. The 24th
        // frame completes the action.
        assertEquals(23, Npc.progress);
        assertEquals(1, GameState.flags[10]);
        frame();
        // Breaching fills popup slot 3. Holding fire for an action fires no shot.
        assertTrue(!GameState.doorLocked[0]);
        assertEquals(3, GameCanvas.popupIds[3]);
        assertEquals(0, GameState.missionStats[9]);
        release(FIRE);
        frame();
        Npc hostage = (Npc) GameState.objects[6];
        place(leader, 400, 130);
        // From (400,130) the 24-frame hold frees the hostage at (400,120), counts it in
        // missionStats[8] and fills popup slot 1.
        holdFire(24);
        assertEquals(Npc.FREED, hostage.state);
        assertEquals(1, GameState.missionStats[8]);
        assertEquals(1, GameCanvas.popupIds[1]);
        Sprite bomb = GameState.objects[7];
        place(leader, 60, 410);
        holdFire(24);
        assertEquals(1, bomb.pose);
        assertEquals(2, GameCanvas.popupIds[2]);
        // Hostage and bomb done, 2 of the 4 targets remain, which are the two enemies.
        assertEquals(2, Sprite.remainingTargets);
    }

    @Test
    public void aPickUpAddsToTheCountShowsTheBannerAndFreezesPlay() {
        play(0);
        Npc leader = Npc.head;
        place(leader, 140, 280);
        hold(DOWN);
        // One step down from (140,280) reaches the clips at (140,300). The 2 clips there join the
        // 1 the level gave, making 3, and the sprite is removed.
        frame();
        assertEquals(3, Sprite.ammoCount);
        assertNull(GameState.objects[8]);
        assertEquals(1, GameState.flags[4]);
        assertEquals(17, GameCanvas.popupIds[4]);
        frames(19);
        // The leader moved 4 pixels on the pick-up frame, then stays still while flags[4] shows
        // the banner.
        assertEquals(284, leader.y);
        assertEquals(1, GameState.flags[4]);
        frame();
        assertEquals(0, GameState.flags[4]);
        frame();
        // On the 21st frame the banner ends, and the next frame moves the leader again, to 288.
        assertEquals(288, leader.y);
        release(DOWN);
    }

    @Test
    public void theRadioMessageShowsOnce() {
        play(0);
        Npc leader = Npc.head;
        place(leader, 240, 136);
        hold(RIGHT);
        // Two steps right from 240 reach 248, the left edge of the trigger's 24-pixel-wide box
        // around (260,136).
        frames(2);
        assertEquals(1, GameState.flags[16]);
        // The trigger shows the second line of its message text.
        assertEquals("The door is locked.", GameState.messageLines[1]);
        frames(40);
        assertEquals(0, GameState.flags[16]);
        release(RIGHT);
        place(leader, 250, 136);
        // Coming back into the trigger shows nothing, because the message only fires once.
        frames(2);
        assertEquals(0, GameState.flags[16]);
    }

    @Test
    public void theRadarListsTheSquadHostagesEnemiesWithTheirFacingAndBombs() {
        play(0);
        place(Npc.head, 100, 380);
        frames(4);
        int[] kinds = new int[4];
        for (int i = 0; i < GameState.radarCount; i++) {
            // The low byte of entry field 2 is the kind: 0 squad, 1 hostage, 2 enemy, 3 bomb. Two
            // squad members, one hostage, two enemies and one bomb are expected.
            kinds[GameState.radarEntries[i][2] & 0xff]++;
        }
        assertEquals(2, kinds[0]);
        assertEquals(1, kinds[1]);
        assertEquals(2, kinds[2]);
        assertEquals(1, kinds[3]);
        boolean facingLeft = false;
        for (int i = 0; i < GameState.radarCount; i++) {
            // Kind 2 with 6 in the next byte marks the enemy at x 200, which the test takes as
            // facing left.
            facingLeft |= GameState.radarEntries[i][2] == (2 | 6 << 8) && GameState.radarEntries[i][0] == 200;
        }
        assertTrue(facingLeft);
    }

    @Test
    public void missionTwoIsWonByKeysAlone() {
        saveFlags(1, 0, 0);
        toMenu();
        tap(FIRE);
        tap(FIRE);
        tap(RIGHT);
        tap(FIRE);
        loading();
        tap(FIRE);
        hold(UP);
        frames(10);
        release(UP);
        // Four shots, two for each of the two enemies, win m2 with no damage taken.
        for (int i = 0; i < 4; i++) {
            tap(FIRE);
        }
        assertEquals(1, GameState.flags[15]);
        frames(20);
        tap(FIRE);
        assertEquals(18, GameCanvas.screen);
        int[] s = GameState.missionStats;
        assertEquals(2, s[2]);
        assertEquals(0, s[4]);
        assertEquals(4, s[9]);
        // With a countdown level, the score starts at 1400 and loses 50 per hit taken and 2 per
        // unit of missionStats[1].
        assertEquals(1400 - 50 * s[10] - 2 * s[1], s[0]);
    }
}
