import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.runner.RunWith;

/** Drives a GameCanvas one frame at a time, as its game thread would. */
@RunWith(MidletRunner.class)
public abstract class GameTest {

    /**
     * Game and soft key codes as the canvas receives them. They are negative, so they never clash
     * with the character codes of the number keys.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    GameCanvas canvas;
    /**
     * The same 240 by 320 size as the emulated device that MidletRunner boots.
     */
    Graphics g = Image.createImage(240, 320).getGraphics();

    @Before
    public void newCanvas() throws Exception {
        // This brings back a MIDlet if a previous test ended it.
        MidletRunner.startMidlet();
        // Progress and scores saved by one test must not reach the next.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        // The key state is static and would carry over between tests.
        GameCanvas.pendingKeys = 0;
        GameCanvas.keysDown = 0;
        GameCanvas.keysReleased = 0;
        canvas = new GameCanvas();
    }

    /** Saved progress (level, stage, all unlocked, sound), then a new canvas that reads it. */
    void saveFlags(int level, int stage, int all) {
        // Record 1 of FLAG holds level, stage, all-unlocked and sound, in that order. The canvas
        // reads it on creation, hence the new one.
        GameCanvas.writeRecord("FLAG", 1, new byte[] {(byte) level, (byte) stage, (byte) all, 1}, 0, 4);
        canvas = new GameCanvas();
    }

    /** From the splash to the main menu by select. */
    void toMenu() {
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
    }

    /** From the mission list of stage 0, with both missions open, through loading to play. */
    void load(int mission) {
        saveFlags(1, 0, 0);
        toMenu();
        tap(FIRE);
        tap(FIRE);
        if (mission == 1) {
            tap(RIGHT);
        }
        tap(FIRE);
        loading();
    }

    /** Frames until the loading screen hands over to play. */
    void loading() {
        // The loop is capped at 100 frames, so a stuck load fails the assert below instead of
        // hanging. Screen 16 is loading and 17 is play.
        for (int i = 0; i < 100 && GameCanvas.screen == 16; i++) {
            frame();
        }
        org.junit.Assert.assertEquals(17, GameCanvas.screen);
    }

    /** A mission loaded, its opening message dismissed. */
    void play(int mission) {
        load(mission);
        tap(FIRE);
    }

    static void place(Sprite sprite, int x, int y) {
        sprite.x = (short) x;
        sprite.y = (short) y;
    }

    /** One frame: update, then paint. */
    void frame() {
        canvas.updateState();
        canvas.paint(g);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key pressed and released within one frame. */
    void tap(int code) {
        // Press and release both happen before the frame, so a single update sees a complete tap.
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
    }

    void hold(int code) {
        canvas.keyPressed(code);
    }

    void release(int code) {
        canvas.keyReleased(code);
    }
}
