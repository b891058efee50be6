import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's data pack into the build output folder given as the argument: /res-head.bin
 * (the index, decimal text lines ending CR LF) and /bin0, /bin1... holding the splash and logo,
 * the images with their frame tables (.fr), frames.bin, core.lst, obj.bin, the two tile sheets with
 * their .col files, the three actor scripts and the maps. Run by the Maven build with the JDK's
 * source launcher; what it writes is not committed.
 *
 * Art is placeholder: every image is one solid colour, of the size its frames need.
 */
public final class Pack {
    /** Each bin's size; small, so that entries run on from one bin into the next. */
    private static final int BIN_SIZE = 2048;

    private static String[] names = new String[80];
    private static byte[][] files = new byte[80][];
    private static int count;

    // --- Images --------------------------------------------------------------------------------
    // Position is the image id (Display2.resourceNames); null marks a blank name. Each frame is
    // width, height, pivot x, pivot y; frames are laid out left to right in the image.

    private static final String[] IMAGES = {
            "shadow", "pickups", null, null, null, null, "hostages", null, "bruceu", null, "brucer", null,
            "bruced", null, null, null, null, null, null, null, null, null, null, null, "door", null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, "props", null, "liftdoor"
    };

    private static final int SHADOW = 0, PICKUPS = 1, HOSTAGES = 6, BRUCE = 8, DOOR = 24, PROPS = 44, LIFTDOOR = 46;

    private static final int[] COLOURS = new int[IMAGES.length];
    private static final int[][] FRAMES = new int[IMAGES.length][];

    /** The player's frames, the same in bruceu, brucer and bruced (directions up, right, down). */
    private static final int[] BRUCE_FRAMES = {
            10, 16, 5, 15, // 0 stand
            10, 16, 5, 15, // 1 walk
            10, 14, 5, 13, // 2 walk, other foot
    };

    static {
        COLOURS[SHADOW] = 0x202020;
        FRAMES[SHADOW] = new int[]{
                10, 4, 5, 2, // 0 shadow under actors
        };
        COLOURS[PICKUPS] = 0xe0c020;
        FRAMES[PICKUPS] = new int[]{
                40, 4, 0, 0, // 0 health scale (its width)
                10, 7, 0, 0, // 1 message envelope
                8, 8, 0, 0,  // 2 bonus
                8, 8, 0, 0,  // 3 attack
                8, 8, 0, 0,  // 4 speed
                5, 5, 2, 2,  // 5 crosshair, no target
                7, 7, 3, 3,  // 6 crosshair on a target
        };
        COLOURS[HOSTAGES] = 0xe8e8e8;
        FRAMES[HOSTAGES] = new int[]{
                8, 8, 0, 0,  // 0 hostage icon
        };
        COLOURS[BRUCE] = 0x3060e0;
        COLOURS[BRUCE + 2] = 0x40a0f0;
        COLOURS[BRUCE + 4] = 0x2040a0;
        FRAMES[BRUCE] = FRAMES[BRUCE + 2] = FRAMES[BRUCE + 4] = BRUCE_FRAMES;
        COLOURS[DOOR] = 0x8b4513;
        FRAMES[DOOR] = new int[]{
                16, 8, 8, 7, // 0 door
        };
        COLOURS[PROPS] = 0x40a040;
        FRAMES[PROPS] = new int[]{
                8, 8, 0, 0,  // 0 objective icon
        };
        COLOURS[LIFTDOOR] = 0x909090;
        FRAMES[LIFTDOOR] = new int[]{
                16, 8, 8, 7, // 0 lift door
        };
    }

    /** frames.bin: per sprite uid, the image id and frame number. */
    private static final int[][] UIDS = {
            {SHADOW, 0},    // 0 shadow
            {BRUCE, 0},     // 1 player standing
            {BRUCE, 1},     // 2 player walking
            {BRUCE, 2},     // 3 player walking, other foot
            {SHADOW, 0},    // 4
            {SHADOW, 0},    // 5
            {SHADOW, 0},    // 6
            {SHADOW, 0},    // 7
            {SHADOW, 0},    // 8
            {PICKUPS, 0},   // 9 health scale
            {SHADOW, 0},    // 10
            {SHADOW, 0},    // 11
            {SHADOW, 0},    // 12
            {SHADOW, 0},    // 13
            {HOSTAGES, 0},  // 14 inventory: hostages left
            {PROPS, 0},     // 15 inventory: objectives left
            {PICKUPS, 1},   // 16 message icon
            {SHADOW, 0},    // 17
            {SHADOW, 0},    // 18
            {PICKUPS, 2},   // 19 inventory: bonus
            {SHADOW, 0},    // 20
            {PICKUPS, 3},   // 21 inventory: attack level
            {SHADOW, 0},    // 22
            {PICKUPS, 4},   // 23 inventory: speed level
            {PICKUPS, 5},   // 24 crosshair
            {PICKUPS, 6},   // 25 crosshair on a target
    };

    // --- Scripts -------------------------------------------------------------------------------
    // Byte-code for ScriptRunner.execute. A sprite uid below 128 shows a frame and ends the step.

    private static final int SUBTYPE = 144, DRAWN = 203, HITBOX = 201, STOP = 194, JUMP = 169, YIELD = 183;

    /** The player's hit box: left -4, right 4, top -4, bottom 1 (each byte is halved). */
    private static final int[] BRUCE_HEAD = {DRAWN, HITBOX, -8, 8, -8, 2};

    /**
     * bruce.scr, the player: main states 0 stand (which stops motion) and 1 walk; the extra
     * runner's 7 and 8 only yield. The other states end at once (subtype 4) until they are drawn.
     */
    private static final int[][] BRUCE_SCRIPT = {
            /* 0 stand */ entry(BRUCE_HEAD, new int[]{STOP, 1}),
            /* 1 walk */ entry(BRUCE_HEAD, new int[]{2, 2, 2, 3, 3, 3}),
            /* 2 */ entry(BRUCE_HEAD, new int[]{1}),
            /* 3 */ entry(BRUCE_HEAD, new int[]{SUBTYPE + 4, 1}),
            /* 4 */ entry(BRUCE_HEAD, new int[]{SUBTYPE + 4, 1}),
            /* 5 */ entry(BRUCE_HEAD, new int[]{1}),
            /* 6 */ entry(BRUCE_HEAD, new int[]{1}),
            /* 7 extra, standing */ entry(new int[0], new int[]{YIELD}),
            /* 8 extra, walking */ entry(new int[0], new int[]{YIELD}),
            /* 9 */ entry(BRUCE_HEAD, new int[]{SUBTYPE + 1, 1}),
    };

    private static final int[][] OBJECTS_SCRIPT = {
            /* 0 */ entry(new int[0], new int[]{0}),
    };

    private static final int[][] BADDIES_SCRIPT = {
            /* 0 */ entry(new int[0], new int[]{0}),
    };

    /** The head once, then the loop for ever; a loop must show a frame or yield, or the game hangs. */
    private static int[] entry(int[] head, int[] loop) {
        int[] code = new int[head.length + loop.length + 2];
        System.arraycopy(head, 0, code, 0, head.length);
        System.arraycopy(loop, 0, code, head.length, loop.length);
        code[code.length - 2] = JUMP;
        code[code.length - 1] = -(loop.length + 1);
        return code;
    }

    // --- Object table --------------------------------------------------------------------------
    // obj.bin, 8 shorts per type: body, main and overlay start state (-1 none), direction, flags,
    // script file (0 bruce.scr, 1 objects.scr, 2 baddies.scr), packed offset, param.

    private static final int[][] OBJECTS = new int[20][];

    static {
        for (int i = 0; i < OBJECTS.length; i++) {
            OBJECTS[i] = new int[]{-1, -1, -1, 0, 0, 1, 0, 0};
        }
    }

    // --- Maps ----------------------------------------------------------------------------------
    // '#' wall, '.' floor, 'P' the player's start. The right and bottom walls are seven tiles
    // thick, so the camera never reaches its clamp there.

    private static final String[] M0 = {
            "########################################",
            "#..........#...........................#######",
            "#..........#...........................#######",
            "#..........#...........................#######",
            "#..........#.......#####...............#######",
            "#..........#.......#####...............#######",
            "#..P.......#...........................#######",
            "#......................................#######",
            "#......................................#######",
            "#..........#...........................#######",
            "#..........#...........#######.........#######",
            "#..........#...........................#######",
            "#####.######...........................#######",
            "#......................................#######",
            "#......................................#######",
            "#..............######..................#######",
            "#..............#....#..................#######",
            "#..............#....#..................#######",
            "#......................................#######",
            "#......................................#######",
            "#......................................#######",
            "#......................................#######",
            "#######################################",
    };

    public static void main(String[] args) throws Exception {
        String out = args[0];
        new java.io.File(out).mkdirs();
        add("logo.png", png(96, 48, 0xc01010));
        add("fox.png", png(64, 64, 0xf08000));
        StringBuffer core = new StringBuffer();
        for (int id = 0; id < IMAGES.length; id++) {
            if (IMAGES[id] == null) {
                continue;
            }
            int[] f = FRAMES[id];
            byte[] fr = new byte[f.length / 4 * 6];
            int x = 0;
            int h = 0;
            for (int i = 0; i < f.length; i += 4) {
                int n = i / 4 * 6;
                fr[n] = (byte) x;
                fr[n + 2] = (byte) f[i];
                fr[n + 3] = (byte) f[i + 1];
                fr[n + 4] = (byte) f[i + 2];
                fr[n + 5] = (byte) f[i + 3];
                x += f[i];
                h = Math.max(h, f[i + 1]);
            }
            add(IMAGES[id] + ".png", png(x, h, COLOURS[id]));
            add(IMAGES[id] + ".fr", fr);
            core.append(IMAGES[id]).append("\r\n").append(id).append("\r\n");
        }
        add("core.lst", core.toString().getBytes("US-ASCII"));
        byte[] uids = new byte[UIDS.length * 2];
        for (int i = 0; i < UIDS.length; i++) {
            uids[i * 2] = (byte) UIDS[i][0];
            uids[i * 2 + 1] = (byte) UIDS[i][1];
        }
        add("frames.bin", uids);
        byte[] obj = new byte[OBJECTS.length * 16];
        for (int i = 0; i < OBJECTS.length; i++) {
            for (int k = 0; k < 8; k++) {
                obj[i * 16 + k * 2] = (byte) OBJECTS[i][k];
                obj[i * 16 + k * 2 + 1] = (byte) (OBJECTS[i][k] >> 8);
            }
        }
        add("obj.bin", obj);
        // Tile sheets hold the floor (row 0); walls are tile numbers that the game fills flat.
        add("garage.png", png(8, 8, 0x505860));
        add("offices.png", png(8, 8, 0x706048));
        add("garage.col", new byte[256]);
        add("offices.col", new byte[256]);
        add("bruce.scr", script(BRUCE_SCRIPT));
        add("objects.scr", script(OBJECTS_SCRIPT));
        add("baddies.scr", script(BADDIES_SCRIPT));
        add("m0", map("m0", M0, 37));
        write(out);
    }

    private static void add(String name, byte[] data) {
        names[count] = name;
        files[count++] = data;
    }

    private static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Entry count, then per entry a length byte and its byte-code. */
    private static byte[] script(int[][] entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(entries.length);
        for (int i = 0; i < entries.length; i++) {
            bytes.write(entries[i].length);
            for (int k = 0; k < entries[i].length; k++) {
                bytes.write(entries[i][k]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A byte, two names ending CR LF, width and height, the tiles, the routes (column, count) in
     * ascending columns, each route's (row, type) in ascending rows, the spawn points (type, x, y)
     * and the blocked bits (bit n % 8 of byte n / 8, row-major).
     */
    private static byte[] map(String name, String[] rows, int wall) throws Exception {
        int w = 0;
        for (int y = 0; y < rows.length; y++) {
            w = Math.max(w, rows[y].length());
        }
        int h = rows.length + 6;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write((name + "\r\n" + name + "\r\n").getBytes("US-ASCII"));
        bytes.write(w);
        bytes.write(h);
        byte[] blocked = new byte[(w * h >> 3) + 1];
        int[] routeRows = new int[w * h];
        int[] routeTypes = new int[w * h];
        int[] routeLength = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '#';
                if (c == '#') {
                    bytes.write(wall);
                    blocked[(y * w + x) >> 3] |= 1 << ((y * w + x) % 8);
                } else {
                    bytes.write(0);
                }
                int type = c == 'P' ? 14 : -1;
                if (type != -1) {
                    routeRows[x * h + routeLength[x]] = y;
                    routeTypes[x * h + routeLength[x]++] = type;
                }
            }
        }
        int routes = 0;
        for (int x = 0; x < w; x++) {
            if (routeLength[x] > 0) {
                routes++;
            }
        }
        bytes.write(routes);
        for (int x = 0; x < w; x++) {
            if (routeLength[x] > 0) {
                bytes.write(x);
                bytes.write(routeLength[x]);
            }
        }
        for (int x = 0; x < w; x++) {
            for (int i = 0; i < routeLength[x]; i++) {
                bytes.write(routeRows[x * h + i]);
                bytes.write(routeTypes[x * h + i]);
            }
        }
        bytes.write(0);
        bytes.write(blocked);
        return bytes.toByteArray();
    }

    /** Packs every file end to end into bins of BIN_SIZE bytes and writes the index. */
    private static void write(String out) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuffer head = new StringBuffer();
        head.append(BIN_SIZE).append("\r\n").append(count).append("\r\n");
        for (int i = 0; i < count; i++) {
            head.append(names[i]).append("\r\n").append(files[i].length).append("\r\n")
                    .append(all.size() / BIN_SIZE).append("\r\n").append(all.size() % BIN_SIZE).append("\r\n");
            all.write(files[i]);
        }
        writeFile(out + "/res-head.bin", head.toString().getBytes("US-ASCII"), 0, head.length());
        byte[] data = all.toByteArray();
        for (int bin = 0; bin * BIN_SIZE < data.length; bin++) {
            writeFile(out + "/bin" + bin, data, bin * BIN_SIZE, Math.min(BIN_SIZE, data.length - bin * BIN_SIZE));
        }
    }

    private static void writeFile(String path, byte[] data, int offset, int length) throws Exception {
        FileOutputStream file = new FileOutputStream(path);
        file.write(data, offset, length);
        file.close();
    }
}
