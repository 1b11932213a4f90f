import javax.microedition.lcdui.Graphics;

/**
 * A sprite that thinks: the squad, enemies and hostages, linked in one list from head.
 */
public class Npc extends Sprite {

    static final byte IDLE = 0;
    static final byte DEAD = 1;
    static final byte FREED = 2;
    static final byte AIMING = 16;

    /** The list: the squad in slot order, then the level's Npcs. head leads the squad. */
    static Npc head;
    /** Whom the enemies aim at: the leader. */
    static Npc target;
    static Sprite sniper;
    static Sprite sniperTarget;
    static boolean sniperActive;
    /** The one whose action bar fills, or null. */
    static Sprite progressNpc;
    static int progress;
    /**
     * The frames fire must be held to finish an action.
     */
    static int progressMax = 24;

    Npc next;
    byte state;
    /**
     * From 0 to 3; the Npc thinks on frames whose frameTick & 3 equals it.
     */
    int tickSlot;
    /** Facing, an index into dirX and dirY. */
    byte dir = 4;

    void draw(Graphics g) {
        super.draw(g);
        if (sniperActive && sniperTarget == this) {
            // A 32 px mark centred on x, its top 32 px above y, in screen coordinates.
            GameCanvas.drawTargetMark(g, x - GameCanvas.cameraX - 16, y - GameCanvas.cameraY - 32, 32, 1);
        }
    }
}
