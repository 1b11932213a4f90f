/*
 * Writes every resource file of the game into src/main/resources. Run from the project root:
 *   java tools/MakeData.java
 * Its output is committed. The art and sounds it writes are blank placeholders: flat colour
 * blocks, fully transparent images and silent sounds. The formats are those that GameCanvas's
 * loaders read (big-endian; a str is a u16 length, then a u16 length and the text, as writeUTF).
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Each builder below returns the bytes of one resource file, and main writes them out. Shared
 * formats come from Bytes and the helpers for sprite records, module lists, frames and packed
 * images.
 */
public class MakeData {

    static final String OUT = "src/main/resources/";
    /**
     * Tiles are 16 pixels square. The sheet is four tiles wide, giving the 64-pixel width the
     * campaign tests expect.
     */
    static final int TILE = 16;

    // protos: renderer, sprite set, pose, bbox x1 y1 x2 y2; params follow, params[0] = protoId
    static final int NPC = 0x1000;
    /**
     * Each row is written as seven big-endian u16s. Negative bounding box values go out as their
     * 16-bit two's complement.
     */
    static final int[][] PROTOS = {
        {0, 7, 0, 0, 0, 0, 0},             // 0 level info
        {0, 7, 0, 0, 0, 0, 0},             // 1 unused
        {NPC, 1, 0, -8, -32, 8, 0},        // 2 enemy
        {NPC, 2, 0, -8, -32, 8, 0},        // 3 hostage
        {0, 3, 0, -8, -16, 8, 0},          // 4 bomb
        {0, 4, 0, -8, -16, 8, 0},          // 5 clips
        {0, 4, 1, -8, -16, 8, 0},          // 6 grenades
        {0, 7, 0, 0, 0, 0, 0},             // 7 dark cover
        {0, 7, 0, -12, -24, 12, 24},       // 8 message trigger
        {0, 7, 0, 0, 0, 0, 0},             // 9-13 unused
        {0, 7, 0, 0, 0, 0, 0},
        {0, 7, 0, 0, 0, 0, 0},
        {0, 7, 0, 0, 0, 0, 0},
        {0, 7, 0, 0, 0, 0, 0},
        {0, 5, 0, 0, 0, 0, 0},             // 14 explosion
        {NPC, 0, 0, -8, -32, 8, 0},        // 15 teammate
        {0, 7, 1, 0, 0, 0, 0},             // 16 sniper scope
        {0, 7, 0, 0, 0, 0, 0},             // 17 unused
        {0, 6, 0, 0, 0, 0, 0},             // 18 reload timer
        {0, 7, 1, 0, 0, 0, 0},             // 19 grenade crosshair
    };

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        write("config", config());
        write("proto", proto());
        write("common", common());
        write("m1", level1());
        write("m2", level2());
        Bytes tiles = new Bytes();
        // The separate tiles file holds the same packed sheet as the one embedded in m1, behind a
        // 32-bit length.
        tiles.blob32(packed(tileSheet()));
        write("tiles", tiles.toByteArray());
        png("logo.png", 240, 320, 0xff102030);
        png("splash.png", 240, 320, 0xff203828);
        png("interface.png", 240, 64, 0);
        png("sniper1x.png", 52, 52, 0);
        String[] midi = {"m_mission_failed", "m_mission_success", "m_title", "sfx_door",
            "sfx_explosion", "sfx_gunshot", "sfx_menu_browse", "sfx_menu_valid", "sfx_message"};
        for (int i = 0; i < midi.length; i++) {
            write(midi[i] + ".mid", silentMidi());
        }
        write("sfx_enemy_killed.wav", silentWav());
        write("sfx_grenade_trigger.wav", silentWav());
    }

    static String[] texts() {
        // Every index that is not set below stays empty, so the table keeps all 131 positions that
        // the game looks up by index.
        String[] t = new String[131];
        for (int i = 0; i < t.length; i++) {
            t[i] = "";
        }
        String[] menu = {"CAMPAIGN", "ALL MISSIONS", "SOUND", "HELP", "HIGH SCORES", "ABOUT", "EXIT",
            "CONTINUE", "RESTART MISSION", "MAIN MENU", "SOUND", "EXIT GAME", "PRESS ANY KEY",
            "ON", "OFF", "MISSION", "LOADING"};
        // The 17 menu and pause words fill indices 11 to 27.
        System.arraycopy(menu, 0, t, 11, menu.length);
        t[29] = "MISSION REPORT";
        t[30] = "Time";
        t[31] = "Enemies";
        t[32] = "Team";
        t[33] = "Neutralized by squad";
        t[34] = "Neutralized by sniper";
        t[35] = "Still active";
        t[36] = "Shots fired";
        t[37] = "Hits taken";
        t[39] = "HELP";
        String[] help = {"Arrows or 2 4 6 8: move", "1 3 7 9: move diagonally",
            "Fire or 5: shoot", "Hold fire by a locked door,", "a hostage or a bomb to breach,",
            "free or defuse it", "0: reload", "*: sniper scope", "#: aim a grenade, fire throws",
            "Right soft key: pause", "Clear every target", "to complete the mission"};
        // The first ten help lines fill 40 to 49. The last two go to 113 and 114.
        System.arraycopy(help, 0, t, 40, 10);
        t[113] = help[10];
        t[114] = help[11];
        t[51] = "BACK";
        t[52] = "SELECT";
        t[54] = "EXIT GAME?";
        t[55] = "YES";
        t[56] = "NO";
        t[58] = "MISSION FAILED";
        t[59] = "MISSION ACCOMPLISHED";
        t[60] = "TRY AGAIN?";
        t[62] = "Enemy down";
        t[63] = "Hostage freed";
        t[64] = "Bomb defused";
        t[65] = "Door breached";
        t[77] = "Hostages freed";
        t[81] = "clips";
        t[82] = "grenades";
        t[91] = "Score";
        t[92] = "NEW RECORD";
        t[93] = "CONGRATULATIONS";
        t[94] = "RANK";
        t[95] = "ENTER YOUR NAME";
        t[97] = "CAMPAIGN COMPLETE";
        // Each line ends with '#', because split drops any text after the last '#'. "a#b" gives
        // only "a".
        t[98] = "Every mission is done.#The squad stands down.#";
        t[101] = "targets left";
        t[102] = "RELOAD!";
        t[105] = "clip";
        t[106] = "grenade";
        t[107] = "RADIO";
        t[120] = "ANY";
        t[121] = "-";
        t[122] = "-";
        t[126] = "Finish the campaign#or find the code#to open all missions.#";
        t[127] = "All missions are open.#Choose any stage#and any mission.#";
        t[128] = "NEXT";
        t[129] = "%SQUAD#Version 0.0.1#%CREDITS#The squad team#%PLACEHOLDER ART#Flat colours#";
        t[130] = "target left";
        return t;
    }

    static String[] names() {
        StringBuffer brief0 = new StringBuffer();
        // Sixteen lines make the stage 0 briefing long enough for the briefing page to scroll.
        // Stage 1 gets thirteen.
        for (int i = 1; i <= 16; i++) {
            brief0.append("Briefing line " + i + " of the first stage#");
        }
        StringBuffer brief1 = new StringBuffer();
        for (int i = 1; i <= 13; i++) {
            brief1.append("Briefing line " + i + " of the second stage#");
        }
        return new String[] {
            "FIRST LIGHT",                                              // 0 stage 0 name
            "NIGHTFALL",                                                // 1 stage 1 name
            brief0.toString(),                                          // 2 stage 0 briefing
            brief1.toString(),                                          // 3 stage 1 briefing
            "Breach the door, free the hostage#Defuse the bomb#Neutralize all hostiles#", // 4 m1
            "Neutralize both hostiles#before the clock runs out#",    // 5 m2 objectives
            "Hostage held in the building.#The door is locked.#",      // 6 m1 radio message
            "BOMB",                                                     // 7 bomb label
        };
    }

    /**
     * Layout: a zero u16 and the stage count. Then, for each stage, its group, name id, briefing
     * id and level count, followed by each level's code, flags and file name. Last come the text
     * and names tables, each after a zero u16 and within a u16 length.
     */
    static byte[] config() throws IOException {
        Bytes b = new Bytes();
        b.u16(0);
        b.u16(2);
        // stage: group, name id, briefing id, levels (code, flags, file)
        b.u16(0).u16(0).u16(2).u16(2);
        b.u16(1).u16(0).str("m1");
        b.u16(2).u16(0).str("m2");
        // Stage 1 has one level, which reuses the m1 file under code 3.
        b.u16(1).u16(1).u16(3).u16(1);
        b.u16(3).u16(0).str("m1");
        b.u16(0);
        b.blob16(table(texts()));
        b.u16(0);
        b.blob16(table(names()));
        return b.toByteArray();
    }

    /**
     * Each entry ends with '~', so no entry may contain one. ISO-8859-1 gives one byte per
     * character, so the blob16 length equals the character count.
     */
    static byte[] table(String[] entries) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < entries.length; i++) {
            s.append(entries[i]).append('~');
        }
        return s.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    static byte[] proto() throws IOException {
        Bytes b = new Bytes();
        // The count is a single byte. Each proto record starts with a byte giving 23 fields: the 7
        // columns of PROTOS and 16 params.
        b.u8(PROTOS.length);
        for (int i = 0; i < PROTOS.length; i++) {
            b.u8(7 + 16);
            for (int j = 0; j < 7; j++) {
                b.u16(PROTOS[i][j]);
            }
            // params: [0] protoId, [8] health
            for (int j = 0; j < 16; j++) {
                // params[0] holds the proto's own index, and params[8] is health, starting at 100.
                b.u16(j == 0 ? i : j == 8 ? 100 : 0);
            }
        }
        return b.toByteArray();
    }

    /** A sprite record: proto, position and parameter overrides given as index, value pairs. */
    static void sprite(Bytes b, int proto, int x, int y, int... overrides) {
        spriteBox(b, proto, x, y, null, overrides);
    }

    /** A sprite record with its own bounding box. */
    static void spriteBox(Bytes b, int proto, int x, int y, int[] bbox, int... overrides) {
        // The size counts the bytes after the size byte: proto, flag byte, x and y make 6, each
        // index-value pair adds 2, and a box adds 8. The m1 level info with four pairs comes to 6
        // + 8 = 14.
        int size = 6 + overrides.length + (bbox == null ? 0 : 8);
        // Flag 0x20 marks that a bounding box follows and replaces the proto's own.
        b.u8(size).u8(proto).u8(bbox == null ? 0 : 0x20);
        if (bbox != null) {
            b.u16(bbox[0]).u16(bbox[1]).u16(bbox[2]).u16(bbox[3]);
        }
        b.u16(x).u16(y);
        for (int i = 0; i < overrides.length; i += 2) {
            // The index sits in the top 5 bits and the value in the low 11, so indices run 0 to 31
            // and values 0 to 2047. The pair 10, 4 becomes 0x5004. The overrides must come in
            // pairs, or reading the missing value throws.
            b.u16(overrides[i] << 11 | overrides[i + 1]);
        }
    }

    static byte[] common() throws IOException {
        Bytes b = new Bytes();
        // Six shared sprites: the explosion, two teammates differing only in param 1, the scope,
        // the reload timer and the grenade crosshair.
        b.u16(6);
        sprite(b, 14, 0, 0);
        sprite(b, 15, 0, 0, 1, 0);
        sprite(b, 15, 0, 0, 1, 1);
        sprite(b, 16, 0, 0);
        sprite(b, 18, 0, 0);
        sprite(b, 19, 0, 0);
        // sprite sets over one image of 16-pixel colour columns: 0 operative, 1 enemy,
        // 2 hostage, 3 bomb, 4 items, 5 explosion, 6 timer, 7 marks
        b.u16(8);
        for (int set = 0; set < 3; set++) {
            // Sets 0 to 2 use columns at x 0, 16 and 32. Module 0 is the full 16 by 32 column, and
            // module 1 is its lower 16 by 16 half.
            int c = set * 16;
            b.u16(0).u16(0);
            modules(b, new int[] {c, 0, 16, 32, c, 16, 16, 16});
            if (set < 2) {
                // animations: 0 idle, 1 walk (2 frames), 2 dead
                b.u8(4);
                frame(b, 0, -8, -32);
                frame(b, 0, -8, -33);
                frame(b, 0, -8, -31);
                frame(b, 1, -8, -16);
                // Animation count 3, then each animation as a length and its frame numbers: [0],
                // [1, 2], [3]. Walking alternates frames 1 and 2, and the dead pose draws the
                // lower half.
                b.u8(3).u8(1).u8(0).u8(2).u8(1).u8(2).u8(1).u8(3);
            } else {
                // hostage: 0 held, 1 freed
                b.u8(2);
                frame(b, 0, -8, -32);
                frame(b, 1, -8, -16);
                // Two single-frame animations: held (frame 0) and freed (frame 1).
                b.u8(2).u8(1).u8(0).u8(1).u8(1);
            }
        }
        // bomb: 0 armed, 1 defused
        b.u16(0).u16(0);
        modules(b, new int[] {48, 16, 16, 16, 112, 16, 16, 16});
        twoPoses(b);
        // items: 0 clips, 1 grenades
        b.u16(0).u16(0);
        modules(b, new int[] {64, 16, 16, 16, 80, 16, 16, 16});
        twoPoses(b);
        // explosion: three growing frames
        b.u16(0).u16(0);
        modules(b, new int[] {96, 0, 8, 8, 96, 0, 12, 12, 96, 0, 16, 16});
        b.u8(3);
        frame(b, 0, -4, -4);
        frame(b, 1, -6, -6);
        frame(b, 2, -8, -8);
        b.u8(1).u8(3).u8(0).u8(1).u8(2);
        // timer: four frames
        b.u16(0).u16(0);
        modules(b, new int[] {112, 0, 8, 8, 112, 0, 8, 4});
        b.u8(4);
        frame(b, 0, 14, 0);
        frame(b, 1, 14, 0);
        frame(b, 0, 14, 4);
        frame(b, 1, 14, 4);
        b.u8(1).u8(4).u8(0).u8(1).u8(2).u8(3);
        // marks: 0 nothing visible, 1 a cross
        b.u16(0).u16(0);
        modules(b, new int[] {112, 0, 1, 16, 112, 0, 16, 1});
        b.u8(2);
        // Frame 0 has no parts, so the first mark draws nothing.
        b.u8(0);
        // Frame 1 puts the 1 by 16 module at (0,-8) and the 16 by 1 module at (-8,0), making a
        // cross centred on the sprite.
        b.u8(2).u8(0).u8(0).u8(0).u8(-8).u8(1).u8(0).u8(-8).u8(0);
        b.u8(2).u8(1).u8(0).u8(1).u8(1);
        b.u16(1);
        int[] colours = {0x20c020, 0xd02020, 0xe0e020, 0xff8000, 0x2040ff, 0x206020, 0xffffff, 0x808080};
        int[] palette = new int[9];
        // Palette entry 0 is left at 0, and pixels use entries 1 to 8. The value x / 16 + 1 gives
        // each 16-pixel column of the 128-pixel image its own colour.
        System.arraycopy(colours, 0, palette, 1, 8);
        byte[][] rows = new byte[32][128];
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 128; x++) {
                rows[y][x] = (byte) (x / 16 + 1);
            }
        }
        b.blob32(packedImage(true, palette, rows));
        return b.toByteArray();
    }

    static void modules(Bytes b, int[] m) {
        // The module count is one byte, followed by x, y, width and height, one byte each, for
        // every module.
        b.u8(m.length / 4);
        for (int i = 0; i < m.length; i++) {
            b.u8(m[i]);
        }
    }

    static void frame(Bytes b, int module, int dx, int dy) {
        // A frame made of one part: the part count, the module, a zero flag byte, and the offsets
        // as signed bytes.
        b.u8(1).u8(module).u8(0).u8(dx).u8(dy);
    }

    static void twoPoses(Bytes b) {
        b.u8(2);
        frame(b, 0, -8, -16);
        frame(b, 1, -8, -16);
        b.u8(2).u8(1).u8(0).u8(1).u8(1);
    }

    // tile numbers: 0 grass (outdoor), 1 indoor floor, 2 wall (solid), 3 door
    static final int[] TILE_FLAGS = {1, 0, 7, 0};

    static byte[][] tileSheet() {
        // Pixel values 1 to 4 follow the tile column, so tile n is drawn in palette entry n + 1.
        byte[][] rows = new byte[TILE][4 * TILE];
        for (int y = 0; y < TILE; y++) {
            for (int x = 0; x < 4 * TILE; x++) {
                rows[y][x] = (byte) (x / TILE + 1);
            }
        }
        return rows;
    }

    static byte[] packed(byte[][] rows) {
        // Entry 0 is not used by any pixel of the sheet. The sheet is packed as opaque.
        return packedImage(false, new int[] {0, 0x306830, 0x806040, 0x505050, 0x402010}, rows);
    }

    static byte[] level1() throws IOException {
        int w = 30, h = 30;
        byte[] map = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The room covers columns and rows 4 to 13 on one axis and 18 to 27 on the other.
                // Its border cells are walls and the rest is indoor floor.
                boolean room = x >= 18 && x <= 27 && y >= 4 && y <= 13;
                boolean wall = room && (x == 18 || x == 27 || y == 4 || y == 13);
                map[y * w + x] = (byte) (wall ? 2 : room ? 1 : 0);
            }
        }
        // Cell (18,8) in the west wall becomes the door.
        map[8 * w + 18] = 3;
        Bytes b = new Bytes();
        // A 1 means the tile sheet is embedded next. m2 writes 0 and names the tiles file instead.
        b.u8(1);
        b.blob32(packed(tileSheet()));
        header(b, w, h, map);
        // A 1 means the flags are given per tile type, as a u16-length blob. m2 writes 0 and then
        // one flag byte per map cell, with no length.
        b.u8(1);
        byte[] flags = new byte[TILE_FLAGS.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) TILE_FLAGS[i];
        }
        b.blob16(flags);
        // records: 2 zones, 1 door, 9 sprites
        b.u16(12).u16(2).u16(1).u16(0).u16(11);
        // Zone records start with the byte 0x80. The first zone is the room in pixels: 18 × 16 =
        // 288 up to 28 × 16 − 1 = 447, and 64 to 223. The second covers the whole 480 by 480 map.
        b.u8(-128).u8(1).u16(288).u16(64).u16(447).u16(223);
        b.u8(-128).u8(1).u16(0).u16(0).u16(w * TILE - 1).u16(h * TILE - 1);
        // A door record starts with 0x81. (296,136) is the centre of cell (18,8), which matches
        // doorX.
        b.u8(-127).u16(296).u16(136).u8(0).u8(1);
        // level info: [10] objectives, [11] countdown, [12] weather rain, [13] clips, [14] grenades
        sprite(b, 0, 80, 240, 10, 4, 12, 1, 13, 1, 14, 1);
        sprite(b, 2, 200, 380, 9, 1);
        sprite(b, 2, 360, 170, 9, 1);
        sprite(b, 3, 400, 120);
        sprite(b, 4, 60, 420, 10, 7);
        // Parameter 2 = 2 gives two clips when picked up.
        sprite(b, 5, 140, 300, 2, 2);
        sprite(b, 6, 40, 300, 2, 2);
        // The cover's own box spans 160 by 160 pixels from (288,64), the same area as the room.
        spriteBox(b, 7, 288, 64, new int[] {0, 0, 159, 159});
        // The trigger's text is names[6]. Its box reaches 12 pixels either side and 24 up and
        // down.
        sprite(b, 8, 260, 136, 10, 6);
        b.u16(0);
        return b.toByteArray();
    }

    static byte[] level2() throws IOException {
        int w = 20, h = 24;
        // An all-zero map is grass everywhere, so every per-cell flag comes out as 1.
        byte[] map = new byte[w * h];
        Bytes b = new Bytes();
        b.u8(0);
        b.str("tiles");
        header(b, w, h, map);
        b.u8(0);
        byte[] flags = new byte[w * h];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) TILE_FLAGS[map[i]];
        }
        b.bytes(flags);
        b.u16(4).u16(0).u16(0).u16(0).u16(3);
        // level info: [10] objectives, [11] 90-second countdown, [12] wind, [13] clips, [14] grenades
        sprite(b, 0, 160, 340, 10, 5, 11, 90, 12, 2, 13, 1, 14, 2);
        sprite(b, 2, 160, 180, 9, 1);
        sprite(b, 2, 220, 220, 9, 1);
        sprite(b, 5, 60, 340, 2, 1);
        b.u16(0);
        return b.toByteArray();
    }

    static void header(Bytes b, int w, int h, byte[] map) {
        // Width, height, tile size and a zero, then the map bytes row by row. Cell (x,y) is at y *
        // w + x.
        b.u16(w).u16(h).u16(TILE).u16(0);
        b.bytes(map);
    }

    /** A stored image record: 8 ignored bytes, then the packed image. */
    static byte[] packedImage(boolean transparent, int[] palette, byte[][] rows) {
        Bytes b = new Bytes();
        for (int i = 0; i < 8; i++) {
            b.u8(0);
        }
        int width = rows[0].length;
        // Bit 31 marks a transparent image and bit 30 is always set. The width takes bits 19 to
        // 29, the height bits 8 to 18, and the palette size minus one the low byte. The shared
        // image, 128 by 32 with 9 colours, packs as 1<<31 | 1<<30 | 128<<19 | 32<<8 | 8.
        b.u32((transparent ? 1 << 31 : 0) | 1 << 30 | width << 19 | rows.length << 8 | palette.length - 1);
        for (int i = 0; i < palette.length; i++) {
            b.u8(palette[i] >> 16).u8(palette[i] >> 8).u8(palette[i]);
        }
        for (int y = 0; y < rows.length; y++) {
            // Each row starts with a zero byte, followed by one palette index per pixel.
            b.u8(0);
            b.bytes(rows[y]);
        }
        return b.toByteArray();
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", new File(OUT + name));
    }

    /** A format 0 MIDI file with one empty track. */
    static byte[] silentMidi() {
        Bytes b = new Bytes();
        // A header of length 6 with format 0, one track, and 96 ticks per quarter note. The track
        // holds only a zero delta and the end-of-track event.
        b.bytes("MThd".getBytes()).u32(6).u16(0).u16(1).u16(96);
        b.bytes("MTrk".getBytes()).u32(4).u8(0).u8(0xff).u8(0x2f).u8(0);
        return b.toByteArray();
    }

    /** A tenth of a second of 8-bit mono silence at 8000 Hz. */
    static byte[] silentWav() {
        int n = 800;
        Bytes b = new Bytes();
        // The RIFF size is 36 header bytes plus the data. The 16-byte fmt chunk declares PCM,
        // mono, 8000 Hz, 8000 bytes a second, 1-byte blocks and 8 bits.
        b.bytes("RIFF".getBytes()).le32(36 + n).bytes("WAVEfmt ".getBytes()).le32(16);
        b.le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        b.bytes("data".getBytes()).le32(n);
        for (int i = 0; i < n; i++) {
            // Unsigned 8-bit samples are silent at 0x80, the midpoint.
            b.u8(0x80);
        }
        return b.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(OUT + name);
        out.write(data);
        out.close();
    }

    /**
     * Big-endian writers, plus two little-endian ones for the WAV header. u8 keeps only the low 8
     * bits, so negative values go out in two's complement, as -8 becomes 0xF8.
     */
    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes u32(int v) {
            return u16(v >> 16).u16(v);
        }

        Bytes le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes le32(int v) {
            return le16(v).le16(v >> 16);
        }

        Bytes bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Bytes blob16(byte[] data) {
            return u16(data.length).bytes(data);
        }

        Bytes blob32(byte[] data) {
            return u32(data.length).bytes(data);
        }

        Bytes str(String s) {
            byte[] text = s.getBytes();
            // The outer length includes the inner 2-byte length, so "m1" is written as 00 04 00 02
            // 'm' '1'. getBytes uses the platform default charset.
            return u16(text.length + 2).u16(text.length).bytes(text);
        }
    }
}
