/**
 * Shots and grenades: a static pool that GameCanvas draws, and the reload timer.
 */
public class Projectile extends Sprite {

    /** Over 12 a grenade in flight, 12 and less a shot marker shrinking to 0, 0 a free slot. */
    static int count = 8;
    /**
     * The arrays are sized from count when the class loads; changing count later leaves them at 8.
     */
    static short[] posX = new short[count];
    static short[] posY = new short[count];
    static short[] radius = new short[count];
    /** Where each grenade lands. */
    static short[] aimX = new short[count];
    static short[] aimY = new short[count];

    /** -1 idle, 60..0 reloading, expiredValue an empty magazine. timer is what was drawn. */
    static int timer = -1;
    static int nextTimer = -1;
    static final int expiredValue = -2;

    /** Positions a sprite on frame step of an animation, wrapping. */
    static void placeSprite(Sprite sprite, int animation, byte step, int x, int y) {
        byte[] frames = animations[sprite.spriteSet][animation];
        sprite.pose = (byte) animation;
        // step & 0xff reads the byte as unsigned, so the modulo stays in range: a step of -1
        // becomes 255.
        sprite.frame = frames[(step & 0xff) % frames.length];
        sprite.x = (short) x;
        sprite.y = (short) y;
    }

    /** Takes a free slot, or returns -1 when the pool is full. */
    static int add(int x, int y, int r) {
        for (int i = 0; i < count; i++) {
            // Radius 0 marks a free slot, so r must be above 0 or the slot stays free.
            if (radius[i] == 0) {
                posX[i] = (short) x;
                posY[i] = (short) y;
                radius[i] = (short) r;
                return i;
            }
        }
        return -1;
    }
}
