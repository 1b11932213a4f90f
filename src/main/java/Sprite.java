import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a level or of /common, as GameCanvas.readSprite builds it. The statics hold the
 * sprite sets that advanceLoading reads and the counts the HUD shows.
 */
public class Sprite {

    static int[] imageIds;
    static byte[][] modules;
    static byte[][][] frames;
    static byte[][][] animations;

    static Vector squad = new Vector();
    static int remainingTargets;
    /** Grenades carried. */
    static int itemCount;
    /** Spare clips. */
    static int ammoCount;
    /** The 8 directions, from up, clockwise. */
    static int[] dirX = {0, 1, 1, 1, 0, -1, -1, -1};
    static int[] dirY = {-1, -1, 0, 1, 1, 1, 0, -1};

    short index;
    /**
     * The 1 bit mirrors the sprite; face sets it for leftward directions.
     */
    short flags;
    byte spriteSet;
    /** The animation playing. */
    byte pose;
    /** The position within that animation. */
    byte step;
    int frame;
    short[] bbox;
    short x;
    short y;
    short[] params;
    short protoId;
    boolean animationDone;

    void setAnimation(byte animation) {
        // Restarts at step 0 on the first frame, even when this animation is already playing.
        pose = animation;
        step = 0;
        animationDone = false;
        frame = animations[spriteSet][pose][0];
    }

    /** Steps the animation; animationDone is set on the step that wraps to its start. */
    void animate() {
        byte[] animation = animations[spriteSet][pose];
        // With 4 steps, step 3 goes to 4, sets animationDone and wraps to 0, showing the first
        // frame again.
        animationDone = ++step >= animation.length;
        if (animationDone) {
            step = 0;
        }
        frame = animation[step];
    }

    /**
     * bbox holds offsets from x and y. A new array is made on each call.
     */
    short[] getBounds() {
        return new short[] {
            (short) (x + bbox[0]), (short) (y + bbox[1]), (short) (x + bbox[2]), (short) (y + bbox[3])
        };
    }

    boolean contains(int px, int py) {
        short[] r = getBounds();
        // Edges are inclusive.
        return px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3];
    }

    void draw(Graphics g) {
        GameCanvas.drawSprite(g, this);
        // an armed bomb carries its label
        if (protoId == 4 && pose == 0) {
            GameCanvas.drawTargetMark(g, x, y - 30, params[10], 0);
        }
    }
}
