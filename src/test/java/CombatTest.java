/*
 * Tests squad fire, sight through the locked door, the empty magazine and reload, enemy fire on
 * the leader, the sniper scope and the grenade. Each test starts a mission with GameTest.play. It
 * then moves sprites with place and usually runs a frame, so the game recomputes sight and targets
 * before the keys under test are tapped. Health is read from params[8], which starts at 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends GameTest {

    /**
     * Raw character codes, passed through tap to keyPressed. The help text binds '*' to the sniper
     * scope and '#' to the grenade aim.
     */
    static final int STAR = '*';
    static final int HASH = '#';

    @Test
    public void shotsHitTheNearestEnemyAndKillInTwo() {
        play(1);
        // From (160,300), objects[2] at (220,220) is 100 pixels away (60 across, 80 up).
        // objects[1] at (160,180) is 120 pixels away, so the first shot goes to objects[2].
        place(Npc.head, 160, 300);
        Npc near = (Npc) GameState.objects[2];
        Npc far = (Npc) GameState.objects[1];
        tap(FIRE);
        // Each hit takes 50 of the 100 health, and each shot takes one round from the 30-round
        // magazine.
        assertEquals(50, near.params[8]);
        assertEquals(100, far.params[8]);
        assertEquals(29, GameState.magazine);
        assertEquals(1, GameState.missionStats[9]);
        assertEquals(10, Projectile.radius[0]);
        // The second hit brings health to 0. The enemy shows pose 2, the dead animation, and one
        // of the two enemies is left.
        tap(FIRE);
        assertEquals(Npc.DEAD, near.state);
        assertEquals(2, near.pose);
        assertEquals(1, Sprite.remainingTargets);
        assertEquals(0, GameCanvas.popupIds[0]);
        // With the nearest enemy dead, the next shot hits the other one.
        tap(FIRE);
        assertEquals(50, far.params[8]);
    }

    @Test
    public void anEnemyBehindTheLockedDoorIsNeitherSeenNorShot() {
        play(0);
        Npc leader = Npc.head;
        Npc inside = (Npc) GameState.objects[5];
        // The leader stands left of the room's west wall, level with it. The enemy at (360,170) is
        // inside the room.
        place(leader, 276, 100);
        frame();
        assertFalse(GameState.sees(leader, inside));
        // The shot still counts as fired, but it does not reach the unseen enemy.
        tap(FIRE);
        assertEquals(100, inside.params[8]);
        assertEquals(1, GameState.missionStats[9]);
        // Unlocking the door is enough to open the line of sight, without moving anyone.
        GameState.doorLocked[0] = false;
        assertTrue(GameState.sees(leader, inside));
        tap(FIRE);
        assertEquals(50, inside.params[8]);
    }

    @Test
    public void anEmptyMagazineWarnsAndZeroReloadsWithAClip() {
        play(0);
        GameState.magazine = 0;
        // With no rounds, FIRE only sets the warning timer and counts no shot.
        tap(FIRE);
        assertEquals(Projectile.expiredValue, Projectile.timer);
        assertEquals(0, GameState.missionStats[9]);
        // '0' starts a 59-frame reload. A FIRE during it leaves the magazine at 0.
        tap('0');
        assertEquals(59, Projectile.nextTimer);
        tap(FIRE);
        assertEquals(0, GameState.magazine);
        frames(59);
        // After 59 frames the magazine is full again and the level's single clip is used up.
        assertEquals(30, GameState.magazine);
        assertEquals(0, Sprite.ammoCount);
        assertEquals(-1, Projectile.timer);
        // With no clips left, '0' starts no reload.
        GameState.magazine = 0;
        tap('0');
        assertEquals(-1, Projectile.nextTimer);
    }

    @Test
    public void anEnemyThatSeesTheLeaderAimsFiresAndCanKillHim() {
        play(1);
        Npc leader = Npc.head;
        place(leader, 160, 300);
        // Only updateState runs here, so the hit marker in flags[3] is still set when checked. The
        // paint on the next line clears it.
        while (GameState.missionStats[10] == 0) {
            canvas.updateState();
        }
        assertEquals(1, GameState.flags[3]);
        // Each enemy hit takes 10 health from the leader, so 100 health lasts 10 hits. This
        // matches missionStats[10] reaching 10 when flags[15] turns 2.
        assertEquals(90, leader.params[8]);
        assertEquals(Npc.AIMING, ((Npc) GameState.objects[1]).state);
        canvas.paint(g);
        assertEquals(0, GameState.flags[3]);
        for (int i = 0; i < 300 && GameState.flags[15] == 0; i++) {
            frame();
        }
        assertEquals(2, GameState.flags[15]);
        assertEquals(0, leader.params[8]);
        assertEquals(10, GameState.missionStats[10]);
    }

    @Test
    public void theSniperKillsAnEnemyInTheOpenButNotIndoors() {
        play(0);
        Npc outside = (Npc) GameState.objects[4];
        Npc inside = (Npc) GameState.objects[5];
        place(Npc.head, 300, 240);
        frame();
        // '*' opens the scope and sets flags[6]. A second '*' closes it and clears the flag.
        tap(STAR);
        assertTrue(Npc.sniperActive);
        assertEquals(1, GameState.flags[6]);
        place(Npc.sniper, 360, 160);
        // One RIGHT tap moves the scope 6 pixels, from 360 to 366.
        tap(RIGHT);
        assertEquals(366, Npc.sniper.x);
        // At (366,160) the scope is over the room, and the enemy indoors is not taken as a target.
        assertNull(Npc.sniperTarget);
        tap(FIRE);
        assertEquals(100, inside.params[8]);
        place(Npc.sniper, 200, 370);
        // The scope at (200,370) is 10 pixels above the outside enemy at (200,380). One frame
        // picks it as the target.
        frame();
        assertSame(outside, Npc.sniperTarget);
        tap(FIRE);
        // A sniper shot kills in one hit, unlike the squad's two. It counts in missionStats[3] and
        // adds to the shared shot count.
        assertEquals(Npc.DEAD, outside.state);
        assertEquals(1, GameState.missionStats[3]);
        assertEquals(2, GameState.missionStats[9]);
        tap(STAR);
        assertFalse(Npc.sniperActive);
        assertEquals(0, GameState.flags[6]);
    }

    @Test
    public void aGrenadeKillsWithinItsRadiusAndNothingBeyond() {
        play(1);
        place(Npc.head, 160, 300);
        frame();
        Npc near = (Npc) GameState.objects[1];
        Npc far = (Npc) GameState.objects[2];
        // '#' sets aim mode in flags[12]. UP then moves the aim, and viewY reads 78 after one
        // press.
        tap(HASH);
        assertEquals(1, GameState.flags[12]);
        tap(UP);
        assertEquals(78, GameState.viewY);
        tap(UP);
        tap(FIRE);
        // The level gives 2 grenades, so one throw leaves 1. Throwing also leaves aim mode.
        assertEquals(1, Sprite.itemCount);
        assertEquals(0, GameState.flags[12]);
        // The loop runs updateState alone until the explosion exists, so the flags set on that
        // frame are checked before a paint.
        for (int i = 0; i < 10 && GameState.explosionCount == 0; i++) {
            canvas.updateState();
        }
        assertEquals(1, GameState.flags[14]);
        assertEquals(1, GameState.flags[2]);
        // The aim has moved up from the leader, so the enemy at (160,180) dies, while the one at
        // (220,220) keeps full health.
        assertEquals(Npc.DEAD, near.state);
        assertEquals(100, far.params[8]);
        // The explosion is gone after three frames, and its flag in flags[14] is cleared.
        frames(3);
        assertEquals(0, GameState.explosionCount);
        assertEquals(0, GameState.flags[14]);
    }
}
