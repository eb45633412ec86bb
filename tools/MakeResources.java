import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the resource pack that GameEngine reads: res-head.bin and bin0, bin1, ... in
 * src/main/resources. The texts (tx) are kept there as they are. Run from the project's root:
 * java tools/MakeResources.java
 *
 * The art is blank: one flat colour an image. The scripts, the object table and the maps hold just
 * what each job of the game needs.
 */
public class MakeResources {
    // Script opcodes, as GameEngine.runScript reads them. 0x00-0x7f shows that frame and ends the
    // tick. TARGET_X..VELOCITY_Y and ENERGY take the next slot as a short operand; the velocities
    // are written doubled, as the reader halves them. Jump offsets count the written bytes.
    static final int MODE = 0x80, SUB_MODE = 0xA0, COUNTER = 0xB0, FLIP = 192, TARGET_X = 193,
            TARGET_Y = 194, VELOCITY_X = 195, VELOCITY_Y = 196, JUMP = 197, LOOPS = 198, LOOP = 199,
            GOTO = 200, WAIT_FLAG = 203, RETURN = 215, ENERGY = 218, HOLD = 221, END = 224,
            REVERSE = 229;

    static final List<String> names = new ArrayList<String>();
    static final List<byte[]> entries = new ArrayList<byte[]>();

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");

        // Images, each one flat colour.
        image("stat", 96, 120, 0xE0C040);
        image("moor", 84, 110, 0x203080);
        image("head", 16, 32, 0x40A040);
        image("enem", 124, 24, 0xC03020);
        image("mos", 100, 89, 0x3060A0);
        image("titl", 96, 40, 0xF0E0A0);
        image("sppa", 12, 44, 0x60A040);
        image("supa", 48, 24, 0xE0C080);
        image("c0", 72, 72, 0x806030);
        image("c1", 72, 72, 0x705020);
        image("sp0", 72, 72, 0x409030);
        image("sp1", 72, 72, 0x308020);
        image("su0", 72, 72, 0xC0A060);
        image("su1", 72, 72, 0xB09050);

        // f0: the frames of stat, a 12 x 12 cell each (8 a row), except the wide and tall ones
        // below the grid. Sizes follow their use: 0 shot, 1 and 2 arrows, 3 splash, 4 energy bar,
        // 11-21 and 35-39 icons, 22 sign, 23 and 24 goal, 25-34 digits, 40 platform, 41 finale,
        // 55 and 56 stage marks.
        int[][] f0 = new int[57][];
        for (int n = 0; n < 57; n++) {
            int w = 12, h = 12;
            if (n == 0 || n == 3) { w = 6; h = 6; }
            if (n == 1 || n == 2) { w = 8; h = 4; }
            if ((n >= 11 && n <= 21) || n == 35 || n == 39) { w = 10; h = 8; }
            if (n >= 25 && n <= 34) { w = 6; h = 8; }
            if (n == 55 || n == 56) { w = 8; h = 8; }
            f0[n] = new int[] {n % 8 * 12, n / 8 * 12, w, h};
        }
        f0[4] = new int[] {0, 96, 32, 8};
        f0[40] = new int[] {32, 96, 24, 6};
        f0[23] = new int[] {56, 96, 12, 24};
        f0[24] = new int[] {68, 96, 12, 24};
        f0[41] = new int[] {80, 96, 12, 24};
        frames("f0", f0);
        // f1: enem's frames: 0 walker, 1 chaser, 2 dying, 3 the finale's figure.
        frames("f1", new int[][] {{0, 0, 12, 12}, {12, 0, 12, 12}, {24, 0, 12, 12}, {36, 0, 24, 24}});

        // Sounds: s0 and s1 the seasons' music, then shot, hit, pickup, lost, goal.
        for (int i = 0; i < 6; i++) {
            add("s" + i, new byte[] {(byte) i});
        }

        objects();
        scripts();
        maps();

        // Tile attributes, one short a tile id: 0 flat ground, 1 slope up to the right, 2 slope
        // down to the right. Higher ids read as no tile.
        int flat = 512 | 12, slope = 512 | 7 << 5 | 12;
        short[] attrs = {(short) flat, (short) (slope | 0x8000), (short) slope};
        add("spring.cl", shorts(attrs));
        add("summer.cl", shorts(attrs));

        pack(dir);
    }

    /** The player's states 0-14, as PlayerSprite.setState enters them. */
    static void scripts() {
        add("moorhen.scr", scriptFile(new int[][] {
            {0, JUMP, -2},                                       // 0 stand
            {FLIP, MODE | 0, GOTO, 0},                           // 1 turn round
            {TARGET_X, 32, 1, 2, JUMP, -3},                   // 2 walk
            {TARGET_X, 48, 1, 2, JUMP, -3},                   // 3 run
            {VELOCITY_Y, -96, COUNTER | 1, 3, LOOPS, 1, 3, JUMP, -2}, // 4 jump, off the ground before subPhase 1
            {4, JUMP, -2},                                       // 5 fall
            {5, MODE | 0, GOTO, 0},                              // 6 land
            {6, 6, MODE | 0, GOTO, 0},                           // 7 skid
            {7, LOOPS, 1, 8, LOOPS, 2, 8, JUMP, -2},             // 8 duck
            {7, MODE | 0, GOTO, 0},                              // 9 stand up
            {9, LOOPS, 1, 9, 9, MODE | 0, GOTO, 0},              // 10 fire
            {MODE | 0, GOTO, 0},                                 // 11 (not entered)
            {5, 5, 5, 5, 5, 5, MODE | 0, GOTO, 0},               // 12 hard landing
            {HOLD, 10, 10, 10, 10, 10, 10, 10, 10, LOOPS, 1, 10, JUMP, -2}, // 13 out of energy
            {GOTO, 13},                                          // 14 fell below the map
        }));

        // TriggerTile states: each sets its mode and shows a frame.
        int[][] pickups = new int[31][];
        pickups[0] = new int[] {MODE | 7, VELOCITY_X, 64, TARGET_X, 64, LOOPS, 15, 0, LOOP, -2, END}; // the player's shot
        pickups[1] = still(0, 12);    // gold
        pickups[2] = still(1, 15);    // score
        pickups[3] = still(2, 18);    // health
        pickups[4] = still(3, 21);    // keys
        pickups[5] = new int[] {MODE | 4, COUNTER | 0, 22, JUMP, -2}; // sign, page 15
        pickups[6] = new int[] {MODE | 4, COUNTER | 1, 22, JUMP, -2}; // sign, page 16
        pickups[7] = still(5, 23);    // goal
        pickups[8] = new int[] {MODE | 7, 3, 3, 3, END}; // splash
        pickups[9] = still(7, 37);    // mode 18 once the second jump is had
        pickups[10] = still(12, 35);  // energy
        pickups[11] = still(13, 11);  // extra life
        pickups[12] = still(14, 39);  // ammo
        pickups[13] = still(15, 36);  // checkpoint
        pickups[14] = still(16, 37);  // second jump
        pickups[15] = still(17, 38);  // bonus entry
        pickups[16] = seq(new int[] {MODE | 11, VELOCITY_X, 16, TARGET_X, 16}, repeat(40, 24), new int[] {REVERSE, JUMP, -26}); // moving platform: 24 ticks one way, then back
        pickups[17] = still(20, 41);  // finale
        pickups[25] = still(19, 3);   // mode 9's projectile
        pickups[30] = new int[] {MODE | 19, TARGET_Y, 16, VELOCITY_Y, 16, 0, JUMP, -2}; // finale particle
        add("pickups.scr", scriptFile(pickups));

        // EnemySprite states: 0 walker, 1 chaser, 2 the finale's figure, and those the code enters.
        int[][] enemies = new int[31][];
        enemies[0] = seq(new int[] {MODE | 0, VELOCITY_X, 12, TARGET_X, 12}, repeat(0, 16), new int[] {REVERSE, JUMP, -18}); // walk 16 ticks, turn round
        enemies[1] = new int[] {MODE | 1, SUB_MODE | 0, 1, JUMP, -2};
        enemies[2] = new int[] {MODE | 12, 3, WAIT_FLAG, SUB_MODE | 1, 3, 3, 3, SUB_MODE | 3, 3, JUMP, -2};
        enemies[3] = new int[] {SUB_MODE | 1, SUB_MODE | 1, SUB_MODE | 1, SUB_MODE | 1, 1, 1, 1, 1, 1, 1, 1, 1, SUB_MODE | 0, GOTO, 1}; // bounce off, then chase
        enemies[4] = new int[] {ENERGY, -64, RETURN};  // touch: -64 energy
        enemies[14] = enemies[4];
        int[] dying = {HOLD, 2, 2, 2, 2, END};
        enemies[5] = dying;
        enemies[10] = dying;
        enemies[15] = dying;
        enemies[20] = dying;
        enemies[27] = dying;
        enemies[17] = new int[] {0, JUMP, -2};
        enemies[30] = new int[] {1, JUMP, -2};
        add("enemy24.scr", scriptFile(enemies));
    }

    /** A pickup-like trigger: its mode, then one frame for ever. */
    static int[] still(int mode, int frame) {
        return new int[] {MODE | mode, frame, JUMP, -2};
    }

    /**
     * The object table, 14 bytes a type from 7: pool (0 trigger, 1 enemy), frame set, flags,
     * first state, phase, then x, y, draw anchor x, y, box left, right, top, bottom (each doubled),
     * and what an enemy drops (0 a random one, -1 none).
     */
    static void objects() {
        byte[] table = new byte[(61 - 7 + 1) * 14];
        int[] pickup = {0, 0, 4, 0, 0, 12, 24, 10, 16, -12, 12, -20, 0, -1};
        for (int type = 8; type <= 19; type++) {
            // stage pickups: 8-11 gold, 12-15 score, 16-19 health
            object(table, type, pickup, 1 + (type - 8) / 4);
        }
        object(table, 20, pickup, 4);                                                   // keys
        object(table, 21, pickup, 10);                                                  // energy
        object(table, 22, pickup, 11);                                                  // extra life
        object(table, 23, pickup, 12);                                                  // ammo
        int[] sign = {0, 0, 4, 5, 0, 12, 24, 12, 24, -12, 12, -24, 0, -1};
        object(table, 24, sign, 5);                                                     // sign, page 15
        object(table, 34, sign, 6);                                                     // sign, page 16
        object(table, 25, new int[] {0, 0, 4, 13, 0, 12, 0, 12, 0, -12, 12, 0, 24, -1}, 13); // checkpoint
        object(table, 26, new int[] {0, 0, 4, 7, 0, 12, 24, 12, 48, -12, 12, -80, 0, -1}, 7); // goal
        object(table, 27, sign, 15);                                                    // bonus entry
        object(table, 28, sign, 14);                                                    // second jump
        object(table, 29, new int[] {0, 0, 4, 16, 0, 12, 0, 24, 0, -24, 24, 0, 16, -1}, 16); // platform
        object(table, 30, new int[] {0, 0, 4, 17, 0, 12, 24, 12, 48, -12, 12, -48, 0, -1}, 17); // finale
        object(table, 31, new int[] {1, 2, 0, 0, 0, 12, 24, 12, 24, -10, 10, -40, 0, 0}, 0);   // walker
        object(table, 32, new int[] {1, 2, 4, 1, 0, 12, 12, 12, 12, -10, 10, -10, 10, 0}, 1);  // chaser
        object(table, 33, new int[] {1, 2, 4, 2, 0, 12, 24, 24, 48, -20, 20, -40, 0, -1}, 2);  // finale figure
        int[] drop = {0, 0, 0, 0, 0, 12, 24, 10, 16, -12, 12, -20, 0, -1};
        object(table, 59, drop, 4);                                                     // dropped keys
        object(table, 60, drop, 10);                                                    // dropped energy
        object(table, 61, drop, 11);                                                    // dropped extra life
        add("obj", table);
    }

    static void object(byte[] table, int type, int[] fields, int state) {
        for (int i = 0; i < 14; i++) {
            table[(type - 7) * 14 + i] = (byte) (i == 3 ? state : fields[i]);
        }
    }

    /**
     * The maps, a row a string: '#' ground, '/' and '\' slopes, '.' nothing. Letters are objects
     * (their cell holds no tile): S where the stage starts, R where it resumes after the bonus,
     * a-l the twelve stage pickups (types 8-19), and the rest as in OBJECTS.
     */
    static final String OBJECTS = "K20E21L22A23N24M34C25G26B27J28P29F30W31H32X33";

    static void maps() {
        add("l0", map(
            "............................................................",
            "............................................................",
            "............................................................",
            "............................................................",
            "..................................H.........................",
            "............................................................",
            "......................................P.....................",
            "..S..abcdefghijkl.KELA./#\\...W............N.M.C..B..R.J..G..",
            "############################################################",
            "############################################################"));
        String[] plain = {
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "........................",
            "..S.................G...",
            "########################",
            "########################"};
        for (int i = 1; i <= 6; i++) {
            add("l" + i, map(plain));
        }
        add("l7", map(
            "........................",
            "........................",
            "........................",
            "........................",
            "...............X........",
            "........................",
            "........................",
            "..S.........F...........",
            "########################",
            "########################"));
        add("b0", map(
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..............................",
            "..S...A.A.A.A.A.A.............",
            "##############################",
            "##############################"));
    }

    /** Width, height, tile ids, then the objects grouped by column, each group sorted by row. */
    static byte[] map(String... rows) {
        int w = rows[0].length(), h = rows.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(w);
        out.write(h);
        List<int[]> columns = new ArrayList<int[]>();
        ByteArrayOutputStream objects = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                out.write(c == '#' ? 0 : c == '/' ? 1 : c == '\\' ? 2 : 254);
            }
        }
        for (int x = 0; x < w; x++) {
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            int count = 0;
            for (int y = 0; y < h; y++) {
                int type = type(rows[y].charAt(x));
                if (type >= 0) {
                    group.write(y);
                    group.write(type);
                    count++;
                }
            }
            if (count > 0) {
                columns.add(new int[] {x, count});
                objects.write(group.toByteArray(), 0, group.size());
            }
        }
        out.write(columns.size());
        for (int[] column : columns) {
            out.write(column[0]);
            out.write(column[1]);
        }
        out.write(objects.toByteArray(), 0, objects.size());
        return out.toByteArray();
    }

    static int type(char c) {
        if (c == 'S') {
            return 0;
        }
        if (c == 'R') {
            return 1;
        }
        if (c >= 'a' && c <= 'l') {
            return 8 + c - 'a';
        }
        int at = OBJECTS.indexOf(c);
        return at < 0 || c < 'A' || c > 'Z' ? -1 : Integer.parseInt(OBJECTS.substring(at + 1, at + 3));
    }

    /** A count byte, then a length byte and the opcodes of each script; missing ones just end. */
    static byte[] scriptFile(int[][] scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scripts.length);
        for (int[] script : scripts) {
            if (script == null) {
                script = new int[] {END};
            }
            ByteArrayOutputStream ops = new ByteArrayOutputStream();
            for (int i = 0; i < script.length; i++) {
                ops.write(script[i]);
                if (script[i] >= TARGET_X && script[i] <= VELOCITY_Y || script[i] == ENERGY) {
                    // a short operand, high byte first: velocities doubled, energy as it is
                    int value = script[++i] * (script[i - 1] == ENERGY ? 1 : 2);
                    ops.write(value >> 8);
                    ops.write(value);
                }
            }
            out.write(ops.size());
            out.write(ops.toByteArray(), 0, ops.size());
        }
        return out.toByteArray();
    }

    static int[] repeat(int op, int times) {
        int[] ops = new int[times];
        java.util.Arrays.fill(ops, op);
        return ops;
    }

    static int[] seq(int[]... parts) {
        List<Integer> ops = new ArrayList<Integer>();
        for (int[] part : parts) {
            for (int op : part) {
                ops.add(op);
            }
        }
        int[] out = new int[ops.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ops.get(i);
        }
        return out;
    }

    static void frames(String name, int[][] frames) {
        byte[] table = new byte[frames.length * 4];
        for (int n = 0; n < frames.length; n++) {
            for (int i = 0; i < 4; i++) {
                table[n * 4 + i] = (byte) (frames[n][i] * 2);
            }
        }
        add(name, table);
    }

    static void image(String name, int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        add(name, out.toByteArray());
    }

    static byte[] shorts(short[] values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            out[i * 2] = (byte) values[i];
            out[i * 2 + 1] = (byte) (values[i] >> 8);
        }
        return out;
    }

    static void add(String name, byte[] data) {
        names.add(name);
        entries.add(data);
    }

    /** The entries back to back in bin files of 9000 bytes, and res-head.bin to find them. */
    static void pack(File dir) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuilder head = new StringBuilder(names.size() + "\r\n");
        for (int i = 0; i < names.size(); i++) {
            head.append(names.get(i)).append("\r\n").append(entries.get(i).length).append("\r\n")
                .append(all.size() / 9000).append("\r\n").append(all.size() % 9000).append("\r\n");
            all.write(entries.get(i), 0, entries.get(i).length);
        }
        write(new File(dir, "res-head.bin"), head.toString().getBytes("ISO-8859-1"));
        byte[] data = all.toByteArray();
        for (int start = 0, n = 0; start < data.length; start += 9000, n++) {
            byte[] bin = new byte[Math.min(9000, data.length - start)];
            System.arraycopy(data, start, bin, 0, bin.length);
            write(new File(dir, "bin" + n), bin);
        }
    }

    static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
