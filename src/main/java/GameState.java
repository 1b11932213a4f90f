/**
 * The play of a mission: what startLevel sets up from the level GameCanvas loaded, what update
 * does each frame, and the end of the mission. GameCanvas draws from these statics.
 */
public class GameState {

    static final int FIRE = 262144 | 512;
    static final int SELECT = 393728;
    /**
     * The direction masks overlap in pairs: UP and LEFT share 32, UP and RIGHT share 128, DOWN and
     * LEFT share 2048, and DOWN and RIGHT share 8192. play tests each mask separately, so dx and
     * dy can both change in the same frame.
     */
    static final int UP = 1 | 64 | 32 | 128;
    static final int DOWN = 2 | 4096 | 2048 | 8192;
    static final int LEFT = 4 | 256 | 32 | 2048;
    static final int RIGHT = 8 | 1024 | 128 | 8192;
    /**
     * Rounds in a full magazine. A finished reload refills magazine to this value and spends one
     * of Sprite.ammoCount. The HUD receives both packed into one int: 17 rounds give 17 << 16 | 30
     * = 1114142.
     */
    static final int MAGAZINE = 30;
    /**
     * Type codes compared with protoId. The follower loop in play stops at the first Npc whose
     * protoId is not TEAMMATE.
     */
    static final int TEAMMATE = 15;
    /**
     * An enemy with a non-zero params[9] is also a mission target, so its death lowers
     * Sprite.remainingTargets.
     */
    static final int ENEMY = 2;
    static final int HOSTAGE = 3;
    static final int BOMB = 4;

    /**
     * 0/1 view, 2 white flash, 3 red flash, 4 item banner, 5 opening message, 6 sniper scope,
     * 7 HUD, 8 reload timer, 9 squad health, 10 action bar, 11 radar, 12 grenade crosshair,
     * 13 weather, 14 explosion, 15 end dialog, 16 radio message, 17 countdown, 18 targets left.
     */
    static int[] flags = new int[19];
    /**
     * While positive, update returns before play, so nothing moves. When it counts down to zero,
     * the overlay chosen by freezeKind is cleared.
     */
    static int freezeTimer;
    /** What the freeze clears when it ends: 2 the item banner, 1 the radio message. */
    static int freezeKind;
    /**
     * Frames during which the end dialog ignores keys. endMission sets it to 20.
     */
    static int dialogAnim;
    /**
     * 1 for an accomplished mission, where only SELECT responds. 0 for a failed one, which offers
     * SELECT and key 65536 with different exitLevel arguments.
     */
    static int dialogMode;
    /**
     * Taken from levelInfo.params[11]. flags[17] is set only when it is positive.
     */
    static int countdown;
    /**
     * 0 score, 1 seconds, 2 enemies, 3 by sniper, 4 still active, 8 hostages freed, 9 shots
     * fired, 10 hits taken.
     */
    static int[] missionStats = new int[11];
    /**
     * The object with protoId 0; the last one in objects wins. Its position is where the squad
     * starts, and params 10 to 14 give the opening message, countdown, weather, clips and
     * grenades.
     */
    static Sprite levelInfo;
    static boolean practiceMode;
    /**
     * Entries are set to null once picked up, entered or triggered, so every loop over objects
     * skips nulls.
     */
    static Sprite[] objects;
    static Sprite[] teammates;
    static int magazine;

    /**
     * Each zone is {left, top, right, bottom} in pixels, with both edges inclusive as tested in
     * zoneOf.
     */
    static short[][] zoneBounds;
    /**
     * zoneDoorCount[z] is how many door indices are listed in zoneDoors[z].
     */
    static byte[] zoneDoorCount;
    static byte[][] zoneDoors;
    /**
     * A locked door blocks standing within 12 px and cuts sight between zones. act unlocks it.
     */
    static boolean[] doorLocked;
    static short[] doorX;
    static short[] doorY;
    /**
     * The two zones a door joins. sees accepts the target zone on either side.
     */
    static byte[] doorZoneA;
    static byte[] doorZoneB;
    static byte[] objectDoor;
    /**
     * One byte per tile, row by row. Low bits 7 make a tile solid for canStand, and value 1 lets
     * the sniper pick a target.
     */
    static byte[] tileFlags;
    static int mapWidth;
    static int mapHeight;
    static int tileSize;
    /**
     * queryArea turns pixels into tiles by shifting, so tiles are 1 << tileShift pixels wide. With
     * shift 4, pixel 37 lands in tile 2.
     */
    static int tileShift;
    /**
     * Upper limits for viewX and viewY in setView. The lower limit is 0.
     */
    static short maxScrollX;
    static short maxScrollY;
    /**
     * The map pixel at the top-left of the view. Callers centre on a point by subtracting 120 and
     * 149.
     */
    static int viewX;
    static int viewY;

    /**
     * A linked list laid over drawList: drawHead is the first index, drawNext[i] the next one, and
     * -1 ends the list. refresh rebuilds it every call in y order.
     */
    static short drawHead = -1;
    static short[] drawNext;
    static Sprite[] drawList;
    /**
     * Indices into objects of dark covers (protoId 7) the leader is not inside. darkCount of them
     * are valid.
     */
    static short[] darkIds;
    static int darkCount;
    /** {x, y, kind | direction << 8}: kind 0 squad, 1 hostage, 2 enemy, 3 bomb. */
    static int[][] radarEntries;
    static int radarCount;
    /**
     * Up to four explosion spots are recorded. Later blasts still do damage but are not stored.
     * The count resets only in startLevel and unloadLevel.
     */
    static short[] explosionX = new short[4];
    static short[] explosionY = new short[4];
    static int explosionCount;

    static Sprite explosionSprite;
    static Sprite itemSprite;
    static Sprite crosshairSprite;
    static Sprite timerSprite;
    static Sprite clockSprite;
    static byte mapIconSet;
    /**
     * Text lines from a names entry split at '#'. Set by the opening message and by message
     * triggers.
     */
    static String[] messageLines;
    static String[] levelStrings;

    /**
     * Returns the array itself, so a caller's writes change the live flags.
     */
    static int[] getFlags() {
        return flags;
    }

    /**
     * Note the argument order: value first, then index.
     */
    static void setFlag(int value, int index) {
        flags[index] = value;
    }

    /** Pauses play for frames, then clears the overlay that kind names. */
    static void setFlagTimer(byte kind, int frames) {
        // update clears flags[4] when kind is 2 and flags[16] for any other kind.
        freezeKind = kind;
        freezeTimer = frames;
    }

    /** The tile flags under a point, masked; off the map is solid (7). */
    static int queryArea(int x, int y, boolean inPixels, int mask) {
        if (inPixels) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return 7;
        }
        return tileFlags[y * mapWidth + x] & mask;
    }

    /**
     * Order matters here: levelInfo must be found before the teammates are placed on it, or the
     * loop below dereferences null. Teammates are linked before the level's Npcs, so the first
     * non-null teammate becomes head, the leader.
     */
    static void startLevel(boolean restarted) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        for (int i = 0; i < missionStats.length; i++) {
            missionStats[i] = 0;
        }
        Sprite.squad.removeAllElements();
        Npc.head = null;
        Npc last = null;
        // Each linked Npc gets tickSlot = position & 3. Positions 0 to 7 give slots 0, 1, 2, 3, 0,
        // 1, 2, 3, which spreads thinking over four frames.
        int position = 0;
        int targets = 0;
        for (int i = 0; i < objects.length; i++) {
            Sprite o = objects[i];
            if (o != null && o.protoId == 0) {
                levelInfo = o;
            }
        }
        for (int i = 0; i < teammates.length; i++) {
            Sprite member = teammates[i];
            if (member != null) {
                member.x = levelInfo.x;
                member.y = levelInfo.y;
                Sprite.squad.addElement(member);
                last = link(last, member, position++);
            }
        }
        for (int i = 0; i < objects.length; i++) {
            Sprite o = objects[i];
            if (o == null) {
                continue;
            }
            // Each object restarts the animation it was loaded with.
            o.setAnimation(o.pose);
            if (o instanceof Npc) {
                last = link(last, o, position++);
            }
            // Targets are flagged enemies, hostages and bombs. For example, 3 enemies with one
            // flagged, 2 hostages and 1 bomb give missionStats[2] = 3 and targets = 4.
            if (o.protoId == ENEMY) {
                missionStats[2]++;
                if (o.params[9] != 0) {
                    targets++;
                }
            } else if (o.protoId == HOSTAGE || o.protoId == BOMB) {
                targets++;
            }
        }
        Npc.target = Npc.head;
        Sprite.remainingTargets = targets;
        Sprite.ammoCount = levelInfo.params[13];
        Sprite.itemCount = levelInfo.params[14];
        magazine = MAGAZINE;
        Projectile.timer = -1;
        Projectile.nextTimer = -1;
        // Setting a radius to 0 frees the slot, so no shot or grenade carries over into the new
        // attempt.
        for (int i = 0; i < Projectile.count; i++) {
            Projectile.radius[i] = 0;
        }
        explosionCount = 0;
        // These shared sprites must already be loaded; a null among them would fail here.
        Sprite[] common = {explosionSprite, crosshairSprite, Npc.sniper};
        for (int i = 0; i < common.length; i++) {
            common[i].setAnimation(common[i].pose);
        }
        countdown = levelInfo.params[11];
        freezeTimer = 0;
        dialogAnim = 0;
        dialogMode = 0;
        leaveModes();
        // Turns on the HUD, reload timer, squad health and radar. Weather comes from params[12].
        flags[7] = 1;
        flags[8] = 1;
        flags[9] = 1;
        flags[11] = 1;
        flags[13] = levelInfo.params[12];
        flags[17] = countdown > 0 ? 1 : 0;
        flags[18] = targets > 0 ? 1 : 0;
        // Sized for every object and teammate, because each refresh adds any sprite at most once
        // to drawList and radarEntries, so neither can overflow.
        int size = objects.length + teammates.length;
        drawList = new Sprite[size];
        drawNext = new short[size];
        darkIds = new short[objects.length];
        radarEntries = new int[size][3];
        // Called after the counts are set, so the HUD shows the new level's clips and grenades.
        drawHud();
        messageLines = null;
        // A restart skips the opening message and leaves messageLines null.
        if (!restarted) {
            messageLines = GameCanvas.split(GameCanvas.names[levelInfo.params[10]], "#");
            flags[5] = 1;
        }
        // Centres the view and builds the draw list before the first frame is drawn.
        refresh(true);
    }

    /**
     * Appends an Npc and returns it as the new tail. Clearing next cuts any link left from an
     * earlier run. The cast throws if a teammate or object that is not an Npc is passed.
     */
    static Npc link(Npc last, Sprite sprite, int position) {
        Npc npc = (Npc) sprite;
        npc.next = null;
        npc.tickSlot = position & 3;
        if (last == null) {
            Npc.head = npc;
        } else {
            last.next = npc;
        }
        return npc;
    }

    static void drawHud() {
        GameCanvas.drawHudElement(0, 0, 0);
        GameCanvas.drawHudElement(3, 0, magazine << 16 | MAGAZINE);
        // Counts are capped for display, so 12 clips show as 9.
        GameCanvas.drawHudElement(2, 0, Math.min(Sprite.ammoCount, 9));
        GameCanvas.drawHudElement(2, 2, Math.min(Sprite.itemCount, 9));
    }

    /** One frame: the end dialog, else a freeze, else the opening message, else play. */
    static void update() {
        // flags[15] is 1 after success and 2 after failure. While it is set, nothing else in the
        // frame runs.
        if (flags[15] > 0) {
            if (dialogAnim > 0) {
                dialogAnim--;
            } else if (dialogMode == 1) {
                if (GameCanvas.consumeKey(SELECT, true)) {
                    GameCanvas.exitLevel(true, false);
                }
            } else if (GameCanvas.consumeKey(SELECT, true)) {
                GameCanvas.exitLevel(false, true);
            } else if (GameCanvas.consumeKey(65536, true)) {
                GameCanvas.exitLevel(false, false);
            }
            return;
        }
        if (freezeTimer > 0) {
            // Because of the pre-decrement, a timer of 40 freezes exactly 40 frames and clears the
            // overlay on the last one.
            if (--freezeTimer == 0) {
                flags[freezeKind == 2 ? 4 : 16] = 0;
            }
            return;
        }
        // The opening message holds play until FIRE is pressed.
        if (flags[5] > 0) {
            if (GameCanvas.consumeKey(FIRE, true)) {
                flags[5] = 0;
            }
            return;
        }
        play();
    }

    static void play() {
        Npc leader = Npc.head;
        int dx = 0;
        int dy = 0;
        if (GameCanvas.consumeKey(UP, false)) {
            dy--;
        }
        if (GameCanvas.consumeKey(DOWN, false)) {
            dy++;
        }
        if (GameCanvas.consumeKey(LEFT, false)) {
            dx--;
        }
        if (GameCanvas.consumeKey(RIGHT, false)) {
            dx++;
        }
        // The three modes are exclusive: sniper scope, grenade aim, or normal play. In both aiming
        // modes the leader is shown idle.
        boolean centre = true;
        if (Npc.sniperActive) {
            aimSniper(dx, dy);
            walk(leader, false);
        } else if (flags[12] > 0) {
            // grenade aim: the arrows move the view under the crosshair
            centre = false;
            // Moves 8 px a frame. refresh still clamps the view through setView.
            viewX += dx * 8;
            viewY += dy * 8;
            if (GameCanvas.consumeKey(FIRE, true)) {
                throwGrenade(leader);
            } else if (GameCanvas.consumeKey(32768, true)) {
                flags[12] = 0;
            }
            walk(leader, false);
        } else {
            // The && means step is called only when an arrow is held, so a still leader keeps his
            // facing.
            walk(leader, (dx != 0 || dy != 0) && step(leader, dx, dy));
            act(leader);
            // A reload starts only with a spare clip, no reload already running (nextTimer below
            // 0, which includes the empty value -2) and a magazine that is not full. Set to 60,
            // the timer is first decremented in this same frame, reaches 0 59 frames later, and
            // refills the magazine on the frame after that: 60 frames after the press.
            if (GameCanvas.consumeKey(16, true) && Sprite.ammoCount > 0 && Projectile.nextTimer < 0
                    && magazine < MAGAZINE) {
                Projectile.nextTimer = 60;
            } else if (GameCanvas.consumeKey(16384, true)) {
                Npc.sniperActive = true;
                flags[6] = 1;
                // The scope starts at the view centre.
                Npc.sniper.x = (short) (viewX + 120);
                Npc.sniper.y = (short) (viewY + 149);
            } else if (GameCanvas.consumeKey(32768, true) && Sprite.itemCount > 0) {
                flags[12] = 1;
            }
        }
        // followers step toward the member before them
        for (Npc n = leader; n.next != null && n.next.protoId == TEAMMATE; n = n.next) {
            Npc follower = n.next;
            int fx = n.x - follower.x;
            int fy = n.y - follower.y;
            walk(follower, fx * fx + fy * fy > 400 && step(follower, sign(fx), sign(fy)));
        }
        if (Projectile.nextTimer > 0) {
            Projectile.nextTimer--;
        } else if (Projectile.nextTimer == 0) {
            magazine = MAGAZINE;
            Sprite.ammoCount--;
            Projectile.nextTimer = -1;
            drawHud();
        }
        updateProjectiles();
        // If the leader fell, refresh is skipped so the view endMission centred on him stays put.
        if (enemiesThink(leader)) {
            return;
        }
        refresh(centre);
        // Checked after refresh, which can pick up items, so a frame that frees the last target
        // ends the mission in that same frame.
        if (Sprite.remainingTargets <= 0) {
            endMission(leader, 1);
        }
    }

    /** Fire held by a hostage, a bomb or a locked door fills the action bar, else fire shoots. */
    static void act(Npc leader) {
        Sprite target = null;
        int door = -1;
        for (int i = 0; i < objects.length; i++) {
            Sprite o = objects[i];
            // Within 24 px (576 = 24²). Only an unfreed hostage or an armed bomb (pose 0) counts.
            // The last match in objects wins.
            if (o != null && dist2(o, leader.x, leader.y) <= 576
                    && (o.protoId == HOSTAGE && ((Npc) o).state != Npc.FREED || o.protoId == BOMB && o.pose == 0)) {
                target = o;
            }
        }
        for (int i = 0; i < doorLocked.length; i++) {
            if (doorLocked[i] && dist2(leader, doorX[i], doorY[i]) <= 576) {
                door = i;
            }
        }
        // With nothing in reach, FIRE shoots and the action bar is reset.
        if (target == null && door < 0) {
            Npc.progressNpc = null;
            Npc.progress = 0;
            if (GameCanvas.consumeKey(FIRE, true)) {
                shoot(leader);
            }
            return;
        }
        // The bar resets whenever the test with false fails. With a full progressMax of 24, the
        // bar completes on the 24th frame in a row.
        if (!GameCanvas.consumeKey(FIRE, false)) {
            Npc.progressNpc = null;
            Npc.progress = 0;
            return;
        }
        Npc.progressNpc = leader;
        flags[10] = 1;
        if (++Npc.progress < Npc.progressMax) {
            return;
        }
        GameCanvas.consumeKey(FIRE, true);
        Npc.progressNpc = null;
        Npc.progress = 0;
        // A hostage or bomb in reach takes precedence over a door, because the door is used only
        // when target is null.
        if (target == null) {
            doorLocked[door] = false;
            GameCanvas.playSound(3, 1);
            GameCanvas.setPopup((short) 3, (byte) 3, 0);
        } else if (target.protoId == HOSTAGE) {
            ((Npc) target).state = Npc.FREED;
            target.setAnimation((byte) 1);
            missionStats[8]++;
            Sprite.remainingTargets--;
            GameCanvas.setPopup((short) 1, (byte) 1, 0);
        } else {
            // Pose 1 takes the bomb out of act, the radar and its label, since all three test pose
            // 0.
            target.setAnimation((byte) 1);
            Sprite.remainingTargets--;
            GameCanvas.setPopup((short) 2, (byte) 2, 0);
        }
    }

    /** Shoots the nearest enemy the leader sees, or 120 px ahead. */
    static void shoot(Npc leader) {
        // Shooting is blocked both during a reload and after an empty click, which sets -2. A
        // reload from play clears that state, since -2 is below 0.
        if (Projectile.nextTimer >= 0) {
            return;
        }
        if (magazine == 0) {
            Projectile.nextTimer = Projectile.expiredValue;
            return;
        }
        magazine--;
        Npc aim = null;
        int best = Integer.MAX_VALUE;
        // Picks the nearest visible living enemy. The strict < keeps the first one in list order
        // on a tie.
        for (Npc n = Npc.head; n != null; n = n.next) {
            if (isAlive(n) && sees(leader, n) && dist2(n, leader.x, leader.y) < best) {
                aim = n;
                best = dist2(n, leader.x, leader.y);
            }
        }
        GameCanvas.playSound(7, 1);
        missionStats[9]++;
        if (aim != null) {
            face(leader, aim.x - leader.x, aim.y - leader.y);
            // A marker of radius 12 is placed 16 px above the enemy's feet and shrinks in
            // updateProjectiles.
            Projectile.add(aim.x, aim.y - 16, 12);
            // With 50 damage, an enemy with params[8] of 100 falls on the second hit.
            hurt(aim, 50);
        } else {
            // A miss marks a point 120 px along the facing. For dir 2 (right) that is x + 120 at y
            // - 16.
            Projectile.add(leader.x + Sprite.dirX[leader.dir] * 120, leader.y - 16 + Sprite.dirY[leader.dir] * 120, 12);
        }
        GameCanvas.drawHudElement(1, 0, magazine << 16 | MAGAZINE);
    }

    static void hurt(Npc n, int damage) {
        // Health lives in params[8] and is clamped at 0. Every caller passes only living enemies,
        // so a target is counted off only once.
        n.params[8] -= damage;
        if (n.params[8] <= 0) {
            n.params[8] = 0;
            n.state = Npc.DEAD;
            n.setAnimation((byte) 2);
            GameCanvas.playSound(4, 1);
            GameCanvas.setPopup((short) 0, (byte) 0, 0);
            if (n.params[9] != 0) {
                Sprite.remainingTargets--;
            }
        }
    }

    static void aimSniper(int dx, int dy) {
        Sprite scope = Npc.sniper;
        // The scope moves 6 px a frame and is kept inside the view.
        scope.x = (short) Math.max(viewX, Math.min(viewX + 239, scope.x + dx * 6));
        scope.y = (short) Math.max(viewY, Math.min(viewY + 297, scope.y + dy * 6));
        Npc.sniperTarget = null;
        // Only a spot whose tile value is 1 allows a target. The last living Npc in the list
        // containing the spot wins.
        if (queryArea(scope.x, scope.y, true, 7) == 1) {
            for (Npc n = Npc.head; n != null; n = n.next) {
                if (isAlive(n) && n.contains(scope.x, scope.y)) {
                    Npc.sniperTarget = n;
                }
            }
        }
        if (GameCanvas.consumeKey(FIRE, true)) {
            GameCanvas.playSound(7, 1);
            missionStats[9]++;
            if (Npc.sniperTarget != null) {
                missionStats[3]++;
                Npc hit = (Npc) Npc.sniperTarget;
                // Damage equal to the remaining health kills outright.
                hurt(hit, hit.params[8]);
                Npc.sniperTarget = null;
            }
        } else if (GameCanvas.consumeKey(16384, true)) {
            leaveModes();
        }
    }

    static void throwGrenade(Npc leader) {
        Sprite.itemCount--;
        // Radius 40 both marks the slot as a grenade (over 12) and sets the blast radius passed to
        // explode.
        int i = Projectile.add(leader.x, leader.y - 16, 40);
        if (i >= 0) {
            // A grenade lands at the view centre, where the crosshair is.
            Projectile.aimX[i] = (short) (viewX + 120);
            Projectile.aimY[i] = (short) (viewY + 149);
        }
        GameCanvas.playSound(6, 1);
        flags[12] = 0;
        drawHud();
    }

    /** Grenades fly 12 px a frame and explode where they were aimed; shot markers shrink. */
    static void updateProjectiles() {
        for (int i = 0; i < Projectile.count; i++) {
            int r = Projectile.radius[i];
            if (r > 12) {
                int dx = Projectile.aimX[i] - Projectile.posX[i];
                int dy = Projectile.aimY[i] - Projectile.posY[i];
                // Example: from (100, 100) aimed at (100, 160), d is 60. The grenade moves 12 px a
                // frame to y 112, 124, 136 and 148, then explodes on the next frame when d is 12.
                int d = (int) Math.sqrt(dx * dx + dy * dy);
                if (d <= 12) {
                    Projectile.radius[i] = 0;
                    explode(Projectile.aimX[i], Projectile.aimY[i], r);
                } else {
                    Projectile.posX[i] += dx * 12 / d;
                    Projectile.posY[i] += dy * 12 / d;
                }
            } else if (r > 0) {
                // A shot marker shrinks 12, 10, 8, 6, 4, 2, 0, so it lasts six frames.
                Projectile.radius[i] = (short) Math.max(0, r - 2);
            }
        }
    }

    static void explode(int x, int y, int r) {
        if (explosionCount < explosionX.length) {
            explosionX[explosionCount] = (short) x;
            explosionY[explosionCount] = (short) y;
            explosionCount++;
        }
        flags[14] = 1;
        flags[2] = 1;
        GameCanvas.playSound(5, 1);
        for (Npc n = Npc.head; n != null; n = n.next) {
            // Compared as squares: radius 40 gives 1600. Only enemies are hurt, since isAlive
            // requires ENEMY, and they die outright.
            if (isAlive(n) && dist2(n, x, y) <= r * r) {
                hurt(n, n.params[8]);
            }
        }
    }

    /**
     * Enemies think on their tick: one that sees the leader faces him and aims, and every third
     * think shoots. Returns true when the leader fell.
     */
    static boolean enemiesThink(Npc leader) {
        for (Npc n = Npc.head; n != null; n = n.next) {
            // An enemy thinks only when frameTick & 3 equals its slot, which is once every four
            // frames.
            if (!isAlive(n) || (GameCanvas.frameTick & 3) != n.tickSlot) {
                continue;
            }
            if (!sees(n, leader)) {
                n.state = Npc.IDLE;
                continue;
            }
            face(n, leader.x - n.x, leader.y - n.y);
            n.state = Npc.AIMING;
            // Fires when (frameTick >> 2) % 3 is 0. Frames 0 to 3 and 12 to 15 pass while 4 to 11
            // do not, so an enemy that keeps seeing the leader shoots once every 12 frames, for 10
            // damage each time.
            if ((GameCanvas.frameTick >> 2) % 3 == 0) {
                GameCanvas.playSound(7, 1);
                leader.params[8] -= 10;
                flags[3] = 1;
                missionStats[10]++;
                if (leader.params[8] <= 0) {
                    leader.params[8] = 0;
                    leader.state = Npc.DEAD;
                    leader.setAnimation((byte) 2);
                    endMission(leader, -1);
                    // Returning true stops play before refresh moves the view.
                    return true;
                }
            }
        }
        return false;
    }

    /** Pick-ups, the message trigger, dark covers, the view, the radar and the draw list. */
    static void refresh(boolean centre) {
        Npc leader = Npc.head;
        darkCount = 0;
        // i is a short because it is stored in darkIds, which is a short[].
        for (short i = 0; i < objects.length; i++) {
            Sprite o = objects[i];
            if (o == null) {
                continue;
            }
            boolean inside = o.contains(leader.x, leader.y);
            // Ammo (5) and grenade (6) pick-ups add params[2] when the leader stands in them, then
            // vanish.
            if (o.protoId == 5 || o.protoId == 6) {
                if (inside) {
                    if (o.protoId == 5) {
                        Sprite.ammoCount += o.params[2];
                        GameCanvas.setPopup((short) 17, (byte) 4, 0);
                    } else {
                        Sprite.itemCount += o.params[2];
                        GameCanvas.setPopup((short) 16, (byte) 4, 0);
                    }
                    objects[i] = null;
                    drawHud();
                }
            } else if (o.protoId == 7) {
                if (inside) {
                    objects[i] = null;
                } else {
                    darkIds[darkCount++] = i;
                }
            } else if (o.protoId == 8 && inside) {
                messageLines = GameCanvas.split(GameCanvas.names[o.params[10]], "#");
                flags[16] = 1;
                GameCanvas.playSound(10, 1);
                setFlagTimer((byte) 1, 40);
                objects[i] = null;
            }
        }
        if (centre) {
            setView(leader.x - 120, leader.y - 149);
        } else {
            setView(viewX, viewY);
        }
        radarCount = 0;
        drawHead = -1;
        short count = 0;
        // The radar and draw list are rebuilt from scratch. Dead enemies and freed hostages leave
        // the radar but are still drawn.
        for (Npc n = Npc.head; n != null; n = n.next) {
            if (n.protoId == TEAMMATE) {
                addRadar(n, 0);
            } else if (n.protoId == HOSTAGE && n.state != Npc.FREED) {
                addRadar(n, 1);
            } else if (isAlive(n)) {
                addRadar(n, 2 | n.dir << 8);
            }
            count = addDrawn(n, count);
        }
        for (int i = 0; i < objects.length; i++) {
            Sprite o = objects[i];
            // Only non-Npc objects with protoId 4 to 6 are drawn: bombs and pick-ups. Covers and
            // triggers are not.
            if (o != null && !(o instanceof Npc) && o.protoId >= BOMB && o.protoId <= 6) {
                if (o.protoId == BOMB && o.pose == 0) {
                    addRadar(o, 3);
                }
                count = addDrawn(o, count);
            }
        }
    }

    /**
     * There is no bound check here; startLevel sizes the array for every sprite.
     */
    static void addRadar(Sprite s, int kind) {
        radarEntries[radarCount][0] = s.x;
        radarEntries[radarCount][1] = s.y;
        radarEntries[radarCount][2] = kind;
        radarCount++;
    }

    /** Adds a sprite near the view to the draw list, kept in y order. */
    static short addDrawn(Sprite s, short count) {
        // Sprites more than 32 px outside the view are left out.
        if (s.x < viewX - 32 || s.x > viewX + 272 || s.y < viewY - 32 || s.y > viewY + 340) {
            return count;
        }
        short previous = -1;
        short at = drawHead;
        // The walk passes entries with y less than or equal to the new one, so sprites with equal
        // y keep insertion order. Inserting y 80 into 50 → 80 places it after the existing 80.
        while (at >= 0 && drawList[at].y <= s.y) {
            previous = at;
            at = drawNext[at];
        }
        drawList[count] = s;
        drawNext[count] = at;
        if (previous < 0) {
            drawHead = count;
        } else {
            drawNext[previous] = count;
        }
        return (short) (count + 1);
    }

    /** Moves 4 px in a direction, sliding along what blocks a diagonal; false when blocked. */
    static boolean step(Npc n, int dx, int dy) {
        // The sprite turns even when blocked. Only the point at its feet is tested.
        face(n, dx, dy);
        if (!canStand(n.x + dx * 4, n.y + dy * 4)) {
            // A blocked diagonal first tries the horizontal part, then the vertical. Moving (1, 1)
            // into a wall below slides 4 px right.
            if (dx != 0 && dy != 0 && canStand(n.x + dx * 4, n.y)) {
                dy = 0;
            } else if (dx != 0 && dy != 0 && canStand(n.x, n.y + dy * 4)) {
                dx = 0;
            } else {
                return false;
            }
        }
        n.x += dx * 4;
        n.y += dy * 4;
        return true;
    }

    static boolean canStand(int x, int y) {
        // A tile whose low three bits are all set is solid, and so is anything off the map.
        if (queryArea(x, y, true, 7) == 7) {
            return false;
        }
        for (int i = 0; i < doorLocked.length; i++) {
            int dx = x - doorX[i];
            int dy = y - doorY[i];
            // A locked door blocks points closer than 12 px (144 = 12²).
            if (doorLocked[i] && dx * dx + dy * dy < 144) {
                return false;
            }
        }
        return true;
    }

    /** Walk or idle animation. */
    static void walk(Npc n, boolean moved) {
        byte animation = (byte) (moved ? 1 : 0);
        // Changing pose restarts the animation at step 0. Frames advance only while moving in the
        // walk pose.
        if (n.pose != animation) {
            n.setAnimation(animation);
        } else if (moved) {
            n.animate();
        }
    }

    /** Turns toward an offset, one of 8 directions; facing left mirrors the sprite. */
    static void face(Npc n, int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // An axis counts only if it is at least half the other. (10, 3) gives sx 1 and sy 0,
        // facing right (dir 2). (10, 6) gives sy 1, facing down-right (dir 3). (0, 0) matches no
        // direction and leaves dir unchanged.
        int sx = ax * 2 < ay ? 0 : sign(dx);
        int sy = ay * 2 < ax ? 0 : sign(dy);
        for (byte d = 0; d < 8; d++) {
            if (Sprite.dirX[d] == sx && Sprite.dirY[d] == sy) {
                n.dir = d;
            }
        }
        if (sx != 0) {
            // Bit 0 of flags is set when facing left and cleared when facing right. It is left
            // alone for pure up or down.
            n.flags = (short) (sx < 0 ? n.flags | 1 : n.flags & ~1);
        }
    }

    static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    static int dist2(Sprite s, int x, int y) {
        // Squared distance, so callers compare against squared limits such as 576 and 14400.
        return (s.x - x) * (s.x - x) + (s.y - y) * (s.y - y);
    }

    static boolean isAlive(Npc n) {
        // Only enemies can be alive by this test. Squad members and hostages never are.
        return n.protoId == ENEMY && n.state != Npc.DEAD;
    }

    /** The first zone holding a point, or -1. */
    static int zoneOf(int x, int y) {
        for (int i = 0; i < zoneBounds.length; i++) {
            short[] b = zoneBounds[i];
            // Zones are tested in order, so where zones overlap the lowest index wins.
            if (x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Within 120 px, a sees b when either is in no zone, both share one, or an unlocked door
     * joins their zones.
     */
    static boolean sees(Sprite a, Sprite b) {
        if (dist2(a, b.x, b.y) > 14400) {
            return false;
        }
        int za = zoneOf(a.x, a.y);
        int zb = zoneOf(b.x, b.y);
        if (za < 0 || zb < 0 || za == zb) {
            return true;
        }
        // Only doors listed for a's zone are checked, and only one door deep. With a in zone 0, b
        // in zone 2 and door joining 0 and 1, b is not seen even if 1 joins 2.
        for (int i = 0; i < zoneDoorCount[za]; i++) {
            int d = zoneDoors[za][i];
            if (!doorLocked[d] && (doorZoneA[d] == zb || doorZoneB[d] == zb)) {
                return true;
            }
        }
        return false;
    }

    static void leaveModes() {
        Npc.sniperActive = false;
        Npc.sniperTarget = null;
        Npc.progressNpc = null;
        Npc.progress = 0;
        flags[6] = 0;
        flags[12] = 0;
    }

    /** result 1 accomplished, -1 failed, 0 quit from the pause menu. */
    static void endMission(Sprite cause, int result) {
        // Quitting only stops the sound. No dialog or stats follow.
        if (result == 0) {
            GameCanvas.stopSound();
            return;
        }
        // Counts surviving enemies, which lower the score in finishMission.
        missionStats[4] = 0;
        for (Npc n = Npc.head; n != null; n = n.next) {
            if (isAlive(n)) {
                missionStats[4]++;
            }
        }
        flags[15] = result == 1 ? 1 : 2;
        dialogMode = result == 1 ? 1 : 0;
        dialogAnim = 20;
        GameCanvas.playSound(result == 1 ? 1 : 0, 1);
        leaveModes();
        countdown = 0;
        freezeTimer = 0;
        flags[5] = 0;
        flags[16] = 0;
        // The view centres on what ended the mission.
        setView(cause.x - 120, cause.y - 149);
    }

    /** Moves the view, kept on the map, where GameCanvas draws from (flags 0 and 1). */
    static void setView(int x, int y) {
        // Clamped to the map: a leader at x 50 asks for -70 and gets 0.
        viewX = Math.max(0, Math.min(x, maxScrollX));
        viewY = Math.max(0, Math.min(y, maxScrollY));
        flags[0] = viewX;
        flags[1] = viewY;
    }

    static void finishMission() {
        int[] s = missionStats;
        // Example: 10 enemies, 2 still active, 3 hostages freed, 5 hits taken and 300 seconds give
        // 1000 + 1600 + 1500 - 250 - 600 = 3250. The score never drops below 0.
        s[0] = Math.max(0, 1000 + 200 * (s[2] - s[4]) + 500 * s[8] - 50 * s[10] - 2 * s[1]);
    }

    /** The flashes last one drawn frame. */
    static void afterDraw() {
        // Flashes set during update are cleared after a single drawn frame.
        flags[2] = 0;
        flags[3] = 0;
    }

    /** Drops all level state but missionStats. */
    static void unloadLevel() {
        objects = null;
        teammates = null;
        levelInfo = null;
        zoneBounds = null;
        zoneDoorCount = null;
        zoneDoors = null;
        doorLocked = null;
        doorX = null;
        doorY = null;
        doorZoneA = null;
        doorZoneB = null;
        objectDoor = null;
        tileFlags = null;
        drawHead = -1;
        drawNext = null;
        drawList = null;
        darkIds = null;
        darkCount = 0;
        radarEntries = null;
        radarCount = 0;
        explosionCount = 0;
        explosionSprite = null;
        itemSprite = null;
        crosshairSprite = null;
        timerSprite = null;
        clockSprite = null;
        messageLines = null;
        levelStrings = null;
        // Emptying the squad vector and the Npc list releases the dropped level's sprites.
        Sprite.squad.removeAllElements();
        Npc.head = null;
        Npc.target = null;
        Npc.sniper = null;
        leaveModes();
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        freezeTimer = 0;
        countdown = 0;
        dialogAnim = 0;
    }
}
