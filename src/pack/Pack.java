import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

    /**
     * Room for 80 files, kept in the order add() is called. That is also their order in the index
     * and in the bins. The build adds 34, and an 81st would throw.
     */
    private static String[] names = new String[80];
    private static byte[][] files = new byte[80][];
    /**
     * Number of files added so far, and the next free slot in names and files.
     */
    private static int count;

    // --- Images --------------------------------------------------------------------------------
    // Position is the image id (Display2.resourceNames); null marks a blank name. Each frame is
    // width, height, pivot x, pivot y; frames are laid out left to right in the image. Directional
    // sprites use bruceu, brucer and bruced (ids 8, 10, 12: up, right, down; left is mirrored).

    private static final String[] IMAGES = {
            "shadow", "pickups", null, null, null, null, "hostages", null, "bruceu", null, "brucer", null,
            "bruced", null, null, null, null, null, null, null, null, null, null, null, "door", null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, "props", null, "liftdoor"
    };

    /**
     * Each constant must equal the position of its name in IMAGES. It indexes COLOURS and FRAMES
     * and is written as the image id into frames.bin and core.lst.
     */
    private static final int SHADOW = 0, PICKUPS = 1, HOSTAGES = 6, BRUCE = 8, DOOR = 24, PROPS = 44, LIFTDOOR = 46;

    /**
     * Indexed by image id. Entries for null names stay 0 and null, and main skips them. Every
     * named image needs both set below, or main fails on its frames.
     */
    private static final int[] COLOURS = new int[IMAGES.length];
    private static final int[][] FRAMES = new int[IMAGES.length][];

    /** The same frames in bruceu, brucer and bruced. */
    private static final int[] BRUCE_FRAMES = {
            10, 16, 5, 15, // 0 player stands
            10, 16, 5, 15, // 1 player walks
            10, 14, 5, 13, // 2 player walks, other foot
            12, 16, 6, 15, // 3 player shoots
            10, 14, 5, 13, // 4 player uses an object
            10, 15, 5, 14, // 5 player aims a grenade
            12, 15, 6, 14, // 6 player throws
            12, 12, 6, 11, // 7 player hurt
            16, 6, 8, 5,   // 8 player down
            12, 18, 6, 17, // 9 enemy stands
            12, 17, 6, 16, // 10 enemy aims
            18, 6, 9, 5,   // 11 enemy knocked out
    };

    static {
        // Colours are 0xRRGGBB, the form TYPE_INT_RGB in png() takes.
        COLOURS[SHADOW] = 0x202020;
        FRAMES[SHADOW] = new int[]{
                10, 4, 5, 2,   // 0 shadow
        };
        COLOURS[PICKUPS] = 0xe0c020;
        // These widths add up to a 159-pixel strip, the widest here. A frame's x is written as one
        // byte, so a strip must stay within 255 pixels.
        FRAMES[PICKUPS] = new int[]{
                40, 4, 0, 0,   // 0 health scale (its width)
                10, 7, 0, 0,   // 1 message envelope
                8, 8, 0, 0,    // 2 bonus icon
                8, 8, 0, 0,    // 3 attack icon
                8, 8, 0, 0,    // 4 speed icon
                5, 5, 2, 2,    // 5 crosshair
                7, 7, 3, 3,    // 6 crosshair on a target
                8, 6, 4, 5,    // 7 health
                6, 4, 3, 3,    // 8 key
                6, 6, 3, 5,    // 9 grenades
                8, 5, 4, 4,    // 10 ammo
                7, 7, 3, 6,    // 11 life
                8, 8, 4, 7,    // 12 bonus
                6, 8, 3, 7,    // 13 attack
                8, 4, 4, 3,    // 14 speed
                4, 4, 2, 2,    // 15 thrown grenade
                12, 12, 6, 6,  // 16 explosion
        };
        COLOURS[HOSTAGES] = 0xe8e8e8;
        FRAMES[HOSTAGES] = new int[]{
                8, 8, 0, 0,    // 0 hostage icon
                10, 14, 5, 13, // 1 hostage
                10, 16, 5, 15, // 2 hostage freed
        };
        COLOURS[BRUCE] = 0x3060e0;
        COLOURS[BRUCE + 2] = 0x40a0f0;
        COLOURS[BRUCE + 4] = 0x2040a0;
        // One array serves all three directions, so their strips are the same width and their
        // frame numbers match. The width is 144 pixels: 10+10+10+12+10+10+12+12+16+12+12+18.
        FRAMES[BRUCE] = FRAMES[BRUCE + 2] = FRAMES[BRUCE + 4] = BRUCE_FRAMES;
        COLOURS[DOOR] = 0x8b4513;
        FRAMES[DOOR] = new int[]{
                16, 8, 8, 4,   // 0 door
                14, 5, 7, 2,   // 1 enemy's mark on the floor
        };
        COLOURS[PROPS] = 0x40a040;
        FRAMES[PROPS] = new int[]{
                8, 8, 0, 0,    // 0 objective icon
                10, 10, 5, 9,  // 1 object to use
                8, 6, 4, 5,    // 2 letter
                8, 10, 4, 9,   // 3 sign
        };
        COLOURS[LIFTDOOR] = 0x909090;
        FRAMES[LIFTDOOR] = new int[]{
                16, 8, 8, 4,   // 0 exit, closed
                16, 3, 8, 4,   // 1 exit, open
        };
    }

    /** frames.bin: per sprite uid, the image id and frame number. */
    private static final int[][] UIDS = {
            {SHADOW, 0},    // 0 shadow (flags & 3 == 1)
            {DOOR, 1},      // 1 enemy's mark (flags & 3 == 2)
            {SHADOW, 0},    // 2
            {BRUCE, 0},     // 3 player stands
            {BRUCE, 1},     // 4 player walks
            {BRUCE, 2},     // 5 player walks, other foot
            {BRUCE, 3},     // 6 player shoots
            {BRUCE, 4},     // 7 player uses an object
            {BRUCE, 5},     // 8 player aims a grenade
            {PICKUPS, 0},   // 9 health scale
            {BRUCE, 6},     // 10 player throws
            {BRUCE, 7},     // 11 player hurt
            {BRUCE, 8},     // 12 player down
            {BRUCE, 9},     // 13 enemy stands
            {HOSTAGES, 0},  // 14 inventory: hostages left
            {PROPS, 0},     // 15 inventory: objectives left
            {PICKUPS, 1},   // 16 message icon
            {BRUCE, 10},    // 17 enemy aims
            {BRUCE, 11},    // 18 enemy knocked out
            {PICKUPS, 2},   // 19 inventory: bonus
            {PICKUPS, 7},   // 20 health
            {PICKUPS, 3},   // 21 inventory: attack level
            {PICKUPS, 8},   // 22 key
            {PICKUPS, 4},   // 23 inventory: speed level
            {PICKUPS, 5},   // 24 crosshair
            {PICKUPS, 6},   // 25 crosshair on a target
            {PICKUPS, 9},   // 26 grenades
            {PICKUPS, 10},  // 27 ammo
            {PICKUPS, 11},  // 28 life
            {PICKUPS, 12},  // 29 bonus
            {PICKUPS, 13},  // 30 attack
            {PICKUPS, 14},  // 31 speed
            {PICKUPS, 15},  // 32 thrown grenade
            {PICKUPS, 16},  // 33 explosion
            {HOSTAGES, 1},  // 34 hostage
            {HOSTAGES, 2},  // 35 hostage freed
            {PROPS, 1},     // 36 object to use
            {PROPS, 2},     // 37 letter
            {PROPS, 3},     // 38 sign
            {DOOR, 0},      // 39 door
            {LIFTDOOR, 0},  // 40 exit, closed
            {LIFTDOOR, 1},  // 41 exit, open
    };

    // --- Scripts -------------------------------------------------------------------------------
    // Byte-code for ScriptRunner.execute, written with code(): a number is a byte, "name:" marks a
    // place and "@name" is the jump offset to it. A sprite uid (below 128) shows a frame and ends
    // the step; every loop must show a frame or yield, or the game hangs.

    private static final int TYPE = 162, SUBTYPE = 144, JUMP = 169, LOOPS = 170, LOOP = 172, CLEAR_FLAG = 173,
            IF_FLAG = 177, UNLESS_FLAG = 178, CALL = 181, RETURN = 182, YIELD = 183, STOP = 194, LIFT = 199,
            HITBOX = 201, DRAWN = 203, REMOVE = 206, END_CONTACT = 207, FOR_CONTACT = 223, ACTION = 220,
            UNBLOCK = 245, FACE = 168, FACE_PLAYER = 242;

    /** Every player state starts with the hit box (left -4, right 4, top -4, bottom 1) and subtype 0. */
    private static final int[] BRUCE_HEAD = {HITBOX, -8, 8, -8, 2, SUBTYPE};

    /**
     * bruce.scr, the player (main runner from 0, extra runner from 7). Shoot: subtype 1 has the code
     * fire once; subtype 2 lets it check the fire key, which sets flag 32 on release or no ammo;
     * subtype 4 ends. Throw: subtype 1 launches the grenade. Hurt: subtype 1 sends the code back to
     * stand or walk; dying (flag 64, the code does not look) lies down for longer than the game-over
     * countdown, then action 31 revives, used only when a life was left.
     */
    private static final Object[][] BRUCE_SCRIPT = {
            /* 0 stand */ {BRUCE_HEAD, "l:", STOP, 3, JUMP, "@l"},
            /* 1 walk */ {BRUCE_HEAD, "l:", 4, 4, 4, 5, 5, 5, JUMP, "@l"},
            /* 2 use an object */ {BRUCE_HEAD, "l:", STOP, 7, JUMP, "@l"},
            /* 3 shoot */ {BRUCE_HEAD, CLEAR_FLAG, "fire:", SUBTYPE + 1, 6, 6, 6, 6, SUBTYPE + 2, 6, 6, IF_FLAG, "@end",
                    JUMP, "@fire", "end:", CLEAR_FLAG, SUBTYPE + 4, "l:", 6, JUMP, "@l"},
            /* 4 aim a grenade */ {BRUCE_HEAD, "l:", STOP, 8, JUMP, "@l"},
            /* 5 throw */ {BRUCE_HEAD, STOP, 10, 10, 10, 10, SUBTYPE + 1, "l:", 10, JUMP, "@l"},
            /* 6 */ {BRUCE_HEAD, "l:", STOP, 3, JUMP, "@l"},
            /* 7 extra, standing */ {"l:", YIELD, JUMP, "@l"},
            /* 8 extra, walking */ {"l:", YIELD, JUMP, "@l"},
            /* 9 hurt, dying */ {BRUCE_HEAD, STOP, 11, 11, 11, 11, 11, 11, SUBTYPE + 1, 11, 11, 11, 11,
                    LOOPS, 100, "a:", 12, LOOP, "@a", LOOPS, 100, "b:", 12, LOOP, "@b", ACTION, 31,
                    "l:", STOP, 3, JUMP, "@l"},
    };

    /** Sprite uids of the pickups, by param (performAction 0). */
    private static final int[] PICKUP_UIDS = {20, 22, 26, 27, 28, 29, 30, 31};

    /** A pickup: on contact, action 0 takes it by param, and it goes. */
    private static Object[] pickup(int param) {
        // PICKUP_UIDS[param] throws for a param outside 0..7. The hit box is in half pixels, as in
        // BRUCE_HEAD: -8, 8, -8, 4 is left -4, right 4, top -4, bottom 2.
        return new Object[]{DRAWN, HITBOX, -8, 8, -8, 4, PICKUP_UIDS[param], FOR_CONTACT, ACTION, 0, REMOVE};
    }

    /** A door in a horizontal wall, two tiles wide: action 8 checks the key or level by param. */
    private static final Object[] DOOR_SCRIPT = {DRAWN, HITBOX, -16, 16, -16, 16, "l:", 39, FOR_CONTACT, ACTION, 8,
            END_CONTACT, UNLESS_FLAG, "@l", UNBLOCK, -1, 0, 2, 1, REMOVE};

    /** The exit: action 17 says what is left to do, or sets flag 32 once both objectives are met. */
    private static Object[] exit(int action) {
        // The exit shows uid 40 until action 17 sets flag 32. It then runs the given action once
        // and shows uid 41 for ever. The actions passed below are 20 and 41.
        return new Object[]{DRAWN, HITBOX, -16, 16, -16, 16, "l:", 40, FOR_CONTACT, ACTION, 17, END_CONTACT,
                UNLESS_FLAG, "@l", ACTION, action, "o:", 41, JUMP, "@o"};
    }

    // objects.scr entries, by number
    private static final int HOSTAGE = 0, PICKUP = 1, DOOR_ENTRY = 9, EXIT = 10, LAST_EXIT = 11, USE = 12,
            TO_USE = 13, LETTER = 14, SIGN = 15, GRENADE = 16, EXPLOSION = 17;

    /**
     * Entry positions are the numbers in HOSTAGE..EXPLOSION and in obj.bin's start states, so add
     * new entries only at the end.
     */
    private static final Object[][] OBJECTS_SCRIPT = {
            /* 0 hostage: action 10, the rescue */ {DRAWN, HITBOX, -12, 12, -16, 8, 34, FOR_CONTACT, ACTION, 10,
                    LOOPS, 20, "f:", 35, LOOP, "@f", REMOVE},
            /* 1..8 pickups */ pickup(0), pickup(1), pickup(2), pickup(3), pickup(4), pickup(5), pickup(6), pickup(7),
            /* 9 door */ DOOR_SCRIPT,
            /* 10 exit */ exit(20),
            /* 11 the last stage's exit (stage 4) */ exit(41),
            /* 12 an object to use, body runner: action 7 each step */ {HITBOX, -12, 12, -12, 12, "l:", ACTION, 7,
                    YIELD, JUMP, "@l"},
            /* 13 its main runner */ {"l:", 36, JUMP, "@l"},
            /* 14 letter: action 4, read with the right soft key */ {DRAWN, HITBOX, -8, 8, -8, 4, 37, FOR_CONTACT,
                    ACTION, 4, REMOVE},
            /* 15 sign: action 3, a popup at once */ {DRAWN, HITBOX, -8, 8, -8, 4, 38, FOR_CONTACT, ACTION, 3, REMOVE},
            /* 16 thrown grenade: lands in 18 steps, action 12 */ {DRAWN, HITBOX, -4, 4, -4, 4, LOOPS, 17, "l:", 32,
                    LOOP, "@l", ACTION, 12, REMOVE},
            /* 17 explosion piece, type 16; explode() sets its loop count */ {TYPE, 16, DRAWN, HITBOX, -24, 24, -24,
                    24, "l:", 33, LOOP, "@l", REMOVE},
    };

    /**
     * baddies.scr, the enemies (type 17). The guard turns to each side in turn and looks (action 11
     * hurts the player when seen in range, and sets flag 32); once it has seen the player it faces
     * it. Main state 4 is the knock-out, body state 5 the hit, and 7 the extra runner of every actor
     * with flag 128.
     */
    private static final Object[][] BADDIES_SCRIPT = {
            /* 0 guard */ {TYPE, 17, HITBOX, -10, 10, -12, 2, ACTION, 21, DRAWN,
                    "scan:", FACE, 4, CALL, 1, IF_FLAG, "@seen", FACE, 6, CALL, 1, IF_FLAG, "@seen",
                    FACE, 0, CALL, 1, IF_FLAG, "@seen", FACE, 2, CALL, 1, IF_FLAG, "@seen", JUMP, "@scan",
                    "seen:", CLEAR_FLAG, FACE_PLAYER, CALL, 2, IF_FLAG, "@seen", JUMP, "@scan"},
            /* 1 look about */ {LOOPS, 39, "w:", 13, LOOP, "@w", ACTION, 11, RETURN},
            /* 2 look at the player */ {LOOPS, 39, "w:", 17, LOOP, "@w", ACTION, 11, RETURN},
            /* 3 */ {"l:", 13, JUMP, "@l"},
            /* 4 knocked out */ {"l:", 18, JUMP, "@l"},
            /* 5 body: hit */ {LIFT, 8, YIELD, YIELD, YIELD, LIFT, 0, "l:", YIELD, JUMP, "@l"},
            /* 6 */ {"l:", 13, JUMP, "@l"},
            /* 7 extra runner */ {"l:", YIELD, JUMP, "@l"},
    };

    // --- Object table --------------------------------------------------------------------------
    // obj.bin, 8 shorts per type: body, main and overlay start state (-1 none), direction, flags,
    // script file (0 bruce.scr, 1 objects.scr, 2 baddies.scr), packed offset (x << 9 | y << 1, in
    // pixels from the tile's corner), param. Flags: 1 and 2 draw uid 0 or 1 under the actor, 8 an
    // enemy, 128 an extra runner, 4096 touches the player, 16384 stops at walls.

    private static final int FEET = 4 << 9 | 6 << 1, MIDDLE = 4 << 9 | 4 << 1, DOORWAY = 8 << 9 | 4 << 1;

    /**
     * Object types 0..25. obj.bin is 26 rows of 16 bytes, 416 bytes in all.
     */
    private static final int[][] OBJECTS = new int[26][];

    /**
     * body and main are entry numbers in the script file given by file. direction, flags and param
     * go out unchanged as shorts.
     */
    private static void object(int type, int body, int main, int direction, int flags, int file, int offset,
                               int param) {
        // The overlay start state is always -1.
        OBJECTS[type] = new int[]{body, main, -1, direction, flags, file, offset, param};
    }

    static {
        // Every type gets a row first, so the types left unset here (0 and 14) still write 16
        // bytes with no states instead of failing in main.
        for (int i = 0; i < OBJECTS.length; i++) {
            object(i, -1, -1, 0, 0, 1, 0, 0);
        }
        // Flag 1 draws uid 0, the shadow, under the hostage; param 36 is its popup.
        object(1, -1, HOSTAGE, 0, 4096 | 1, 1, FEET, 36);               // hostage: popup 36
        // Starts main state 0 of baddies.scr. Flag 128 adds entry 7 there as the extra runner, and
        // flag 2 draws uid 1, the enemy's mark, under it. The flags total 20618, which still fits
        // a short.
        object(2, -1, 0, 4, 8 | 128 | 4096 | 16384 | 2, 2, FEET, 0);    // enemy guard
        // PICKUP + n must go with param n: entry 1 + n shows PICKUP_UIDS[n], and action 0 takes
        // the pickup by param. MIDDLE is (4, 4), packed 4 << 9 | 4 << 1 = 2056.
        object(3, -1, PICKUP, 0, 4096, 1, MIDDLE, 0);                   // health
        object(4, -1, PICKUP + 1, 0, 4096, 1, MIDDLE, 1);               // key
        object(5, -1, PICKUP + 2, 0, 4096, 1, MIDDLE, 2);               // grenades
        object(6, -1, PICKUP + 3, 0, 4096, 1, MIDDLE, 3);               // ammo
        object(7, -1, PICKUP + 4, 0, 4096, 1, MIDDLE, 4);               // life
        object(8, -1, PICKUP + 5, 0, 4096, 1, MIDDLE, 5);               // bonus
        object(9, -1, PICKUP + 6, 0, 4096, 1, MIDDLE, 6);               // attack
        object(10, -1, EXPLOSION, 0, 0, 1, 0, 0);                       // explosion piece
        object(11, -1, GRENADE, 0, 16384, 1, 0, 0);                     // thrown grenade
        // Speed is type 12, not 10, yet it still takes pickup entry 8 and param 7.
        object(12, -1, PICKUP + 7, 0, 4096, 1, MIDDLE, 7);              // speed
        // DOORWAY is (8, 4) from the left half's corner, packed 4104. That is the join of the
        // door's two 8-pixel tiles, which fits the 32-unit hit box in DOOR_SCRIPT.
        object(13, -1, DOOR_ENTRY, 0, 4096, 1, DOORWAY, 1);             // door: a key
        object(15, -1, DOOR_ENTRY, 0, 4096, 1, DOORWAY, 2);             // door: attack level 1
        object(16, -1, DOOR_ENTRY, 0, 4096, 1, DOORWAY, 9);             // door: speed level 1
        object(17, -1, EXIT, 0, 4096, 1, DOORWAY, 0);                   // exit
        object(18, -1, LAST_EXIT, 0, 4096, 1, DOORWAY, 0);              // the last stage's exit
        // A use object runs two entries: USE as body, acting each step, and TO_USE as main,
        // showing uid 36.
        object(19, USE, TO_USE, 0, 4096 | 1, 1, MIDDLE, 0);             // use: one objective done
        object(20, USE, TO_USE, 0, 4096 | 1, 1, MIDDLE, 6);             // use: gives ammo (type 6)
        // A param of -1 goes out as FF FF.
        object(21, USE, TO_USE, 0, 4096 | 1, 1, MIDDLE, -1);            // use: nothing there
        object(22, -1, LETTER, 0, 4096, 1, MIDDLE, 1);                  // letter: popup 1, a key
        object(23, -1, SIGN, 0, 4096, 1, MIDDLE, 34);                   // sign: popup 34
        object(24, -1, DOOR_ENTRY, 0, 4096, 1, DOORWAY, 3);             // door: attack level 2
        object(25, -1, DOOR_ENTRY, 0, 4096, 1, DOORWAY, 10);            // door: speed level 2
    }

    // --- Maps ----------------------------------------------------------------------------------
    // '#' wall, '.' floor, '=' blocked floor (a door's right half); a letter is an object on
    // floor, its type in MAP_TYPES. Doors and exits are blocked until they open. The right and
    // bottom walls are made seven tiles thick, so the camera never reaches its clamp there.

    private static final String MAP_LETTERS = "PHEhkgalbtsKASBCXYOINMW";
    /**
     * Paired by position with MAP_LETTERS: letter i places type MAP_TYPES[i], so 'P' is type 14
     * and 'X' is type 17. Both lists must keep 23 entries.
     */
    private static final int[] MAP_TYPES = {14, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 13, 15, 16, 24, 25, 17, 18, 19, 20,
            21, 22, 23};
    /**
     * These letters, and '=', start blocked like walls even though their tile is floor.
     */
    private static final String BLOCKING = "KASBCXY=";

    /**
     * 39 columns and 13 rows, so map() writes a 45 by 19 map with 107 bytes of blocked bits.
     */
    private static final String[] M0 = {
            "##############################X=#######",
            "#.......................#.............#",
            "#..P....................#.....E.......#",
            "#.......................#.............#",
            "#..a.h.g.k.t.s........................#",
            "#.......................#.........W...#",
            "#..M....................#.............#",
            "#.......................#.............#",
            "####K=#####A=#####S=##############....#",
            "#......#.......#......#.............E.#",
            "#..H...#...H...#..l.b.#I.N...........#",
            "#......#.......#......#...............#",
            "#######################################",
    };

    private static final String[] M1 = {
            "#####X=################################",
            "#..........#.........#................#",
            "#..P.......#....E....#.......E........#",
            "#.....................................#",
            "#..t....s..#.........#................#",
            "#..........#.........#.......a....W...#",
            "####B=######C=#########################",
            "#......#.........#....................#",
            "#..O...#...h.....#....................#",
            "#......#.........#....................#",
            "#######################################",
    };

    private static final String[] M2 = {
            "###############################X=#####",
            "#..........#.........#...............#",
            "#..P.......#....E....#.......H.......#",
            "#....................................#",
            "#..k.......#..O......#.......E.......#",
            "#..........#.........#...............#",
            "####K=############################...#",
            "#......#.........................O...#",
            "#..H...#.......I.......E.............#",
            "#......#.............................#",
            "######################################",
    };

    private static final String[] M4 = {
            "#####Y=#########",
            "#..............#",
            "#..P...........#",
            "#..............#",
            "#.......H......#",
            "#..............#",
            "################",
    };

    /**
     * args[0] is the output folder; with no argument this throws.
     */
    public static void main(String[] args) throws Exception {
        String out = args[0];
        // The result of mkdirs is not checked. An existing folder is reused, and its files are
        // overwritten.
        new File(out).mkdirs();
        // These two are added first, so they start at bin 0, offset 0, and head the index.
        add("logo.png", png(96, 48, 0xc01010));
        add("fox.png", png(64, 64, 0xf08000));
        StringBuffer core = new StringBuffer();
        for (int id = 0; id < IMAGES.length; id++) {
            if (IMAGES[id] == null) {
                continue;
            }
            int[] f = FRAMES[id];
            // Each frame turns 4 ints into 6 bytes: x, 0, width, height, pivot x, pivot y. The
            // shadow's one frame gives 6 bytes.
            byte[] fr = new byte[f.length / 4 * 6];
            int x = 0;
            int h = 0;
            for (int i = 0; i < f.length; i += 4) {
                int n = i / 4 * 6;
                // Frames sit side by side, so x is the running sum of the widths before it;
                // pickups frame 2 starts at 40 + 10 = 50.
                fr[n] = (byte) x;
                fr[n + 2] = (byte) f[i];
                fr[n + 3] = (byte) f[i + 1];
                fr[n + 4] = (byte) f[i + 2];
                fr[n + 5] = (byte) f[i + 3];
                x += f[i];
                // The strip is as tall as its tallest frame: 18 for the bruce images.
                h = Math.max(h, f[i + 1]);
            }
            add(IMAGES[id] + ".png", png(x, h, COLOURS[id]));
            add(IMAGES[id] + ".fr", fr);
            // core.lst pairs each name with its image id; ids with no name get no line.
            core.append(IMAGES[id]).append("\r\n").append(id).append("\r\n");
        }
        add("core.lst", core.toString().getBytes("US-ASCII"));
        // Two bytes per uid, image id then frame number: 42 uids give 84 bytes. A uid is its row
        // in UIDS, the number the scripts use.
        byte[] uids = new byte[UIDS.length * 2];
        for (int i = 0; i < UIDS.length; i++) {
            uids[i * 2] = (byte) UIDS[i][0];
            uids[i * 2 + 1] = (byte) UIDS[i][1];
        }
        add("frames.bin", uids);
        // Each value is a little-endian short, low byte first: -1 becomes FF FF, and 20618 becomes
        // 8A 50.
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
        // The third argument is the tile number written for every '#'.
        add("m0", map("m0", M0, 37));
        add("m1", map("m1", M1, 15));
        add("m2", map("m2", M2, 15));
        add("m4", map("m4", M4, 37));
        write(out);
    }

    /**
     * Names are not checked for duplicates; a repeated name gets a second index entry.
     */
    private static void add(String name, byte[] data) {
        names[count] = name;
        files[count++] = data;
    }

    /**
     * Every pixel gets the one colour. A width or height of 0 makes BufferedImage throw.
     */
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

    /** Assembles one entry: numbers (and arrays of them) are bytes, "name:" a place, "@name" a jump to it. */
    private static byte[] code(Object[] ops) {
        // At most 255 bytes, which also fits the one length byte script() writes; a longer entry
        // throws here.
        byte[] code = new byte[255];
        // At most 16 places per entry.
        String[] places = new String[16];
        int[] at = new int[16];
        int placeCount = 0;
        // Two passes, because a jump may point ahead. Pass 0 records where each place falls, and
        // pass 1 writes every offset again once all are known. The layout is the same in both
        // passes, since every "@name" takes one byte.
        for (int pass = 0; pass < 2; pass++) {
            int pc = 0;
            for (int i = 0; i < ops.length; i++) {
                if (ops[i] instanceof int[]) {
                    int[] bytes = (int[]) ops[i];
                    for (int k = 0; k < bytes.length; k++) {
                        code[pc++] = (byte) bytes[k];
                    }
                } else if (ops[i] instanceof Integer) {
                    // Values are cut to their low byte: -8 becomes F8, and SUBTYPE + 4 stays 148.
                    code[pc++] = (byte) ((Integer) ops[i]).intValue();
                } else if (((String) ops[i]).endsWith(":")) {
                    // Places are recorded only in pass 0; pass 1 meets them at the same positions.
                    if (pass == 0) {
                        places[placeCount] = ((String) ops[i]).substring(0, ((String) ops[i]).length() - 1);
                        at[placeCount++] = pc;
                    }
                } else {
                    for (int k = 0; k < placeCount; k++) {
                        if (places[k].equals(((String) ops[i]).substring(1))) {
                            // The offset runs from the offset byte itself to the place. In
                            // bruce.scr's stand, "l:" is at 6 and "@l" at 9, so it writes -3. A
                            // name with no place leaves the byte 0.
                            code[pc] = (byte) (at[k] - pc);
                        }
                    }
                    pc++;
                }
            }
            if (pass == 1) {
                byte[] entry = new byte[pc];
                System.arraycopy(code, 0, entry, 0, pc);
                return entry;
            }
        }
        // Not reached: pass 1 always returns.
        return null;
    }

    /** Entry count, then per entry a length byte and its byte-code. */
    private static byte[] script(Object[][] entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Counts and lengths are single bytes, since ByteArrayOutputStream.write keeps the low 8
        // bits. So a file holds at most 255 entries.
        bytes.write(entries.length);
        for (int i = 0; i < entries.length; i++) {
            byte[] code = code(entries[i]);
            bytes.write(code.length);
            bytes.write(code, 0, code.length);
        }
        return bytes.toByteArray();
    }

    /**
     * A byte, two names ending CR LF, width and height, the tiles, the routes (column, count) in
     * ascending columns, each route's (row, type) in ascending rows, the spawn points (type, x, y)
     * and the blocked bits (bit n % 8 of byte n / 8, row-major).
     */
    private static byte[] map(String name, String[] rows, int wall) throws Exception {
        // Six extra tiles go to the right and below, filled with '#'. With the drawn edge, that
        // makes the right and bottom walls seven tiles thick.
        int w = 0;
        for (int y = 0; y < rows.length; y++) {
            w = Math.max(w, rows[y].length() + 6);
        }
        int h = rows.length + 6;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(0);
        bytes.write((name + "\r\n" + name + "\r\n").getBytes("US-ASCII"));
        // Width and height are one byte each, so a map is at most 255 tiles either way.
        bytes.write(w);
        bytes.write(h);
        // One bit per tile plus a spare byte: 45 x 19 = 855 tiles take 107 bytes.
        byte[] blocked = new byte[(w * h >> 3) + 1];
        // Each column keeps up to h letters from x * h onward, so these arrays cannot overflow.
        int[] routeRows = new int[w * h];
        int[] routeTypes = new int[w * h];
        int[] routeLength = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Anything past a row's end or below the last row counts as wall, so rows of
                // unequal length are padded.
                char c = y < rows.length && x < rows[y].length() ? rows[y].charAt(x) : '#';
                // Only '#' gets the wall tile. Every other character, '=' and the letters
                // included, is floor tile 0.
                bytes.write(c == '#' ? wall : 0);
                if (c == '#' || BLOCKING.indexOf(c) >= 0) {
                    blocked[(y * w + x) >> 3] |= 1 << ((y * w + x) % 8);
                }
                int letter = MAP_LETTERS.indexOf(c);
                if (letter >= 0) {
                    // y grows in the outer loop, so each column's entries come out in ascending
                    // rows, as the format needs.
                    routeRows[x * h + routeLength[x]] = y;
                    routeTypes[x * h + routeLength[x]++] = MAP_TYPES[letter];
                }
            }
        }
        int routes = 0;
        for (int x = 0; x < w; x++) {
            if (routeLength[x] > 0) {
                routes++;
            }
        }
        // Only columns holding at least one letter count. Each is then written as (column, count),
        // in ascending columns.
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
        // Zero spawn points, so every object is placed through the routes.
        bytes.write(0);
        bytes.write(blocked);
        return bytes.toByteArray();
    }

    /** Packs every file end to end into bins of BIN_SIZE bytes and writes the index. */
    private static void write(String out) throws Exception {
        // All files are joined end to end first, so one file may start in one bin and end in the
        // next. A file starting at byte 5000 sits in bin 2 at offset 904.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        StringBuffer head = new StringBuffer();
        // The index opens with the bin size and file count. Each file then gets four lines: name,
        // length, bin and offset.
        head.append(BIN_SIZE).append("\r\n").append(count).append("\r\n");
        for (int i = 0; i < count; i++) {
            head.append(names[i]).append("\r\n").append(files[i].length).append("\r\n")
                    .append(all.size() / BIN_SIZE).append("\r\n").append(all.size() % BIN_SIZE).append("\r\n");
            all.write(files[i]);
        }
        // head.length() is also the byte count, since every character is ASCII.
        writeFile(out + "/res-head.bin", head.toString().getBytes("US-ASCII"), 0, head.length());
        byte[] data = all.toByteArray();
        // The last bin holds only what remains, so it may be shorter than BIN_SIZE.
        for (int bin = 0; bin * BIN_SIZE < data.length; bin++) {
            writeFile(out + "/bin" + bin, data, bin * BIN_SIZE, Math.min(BIN_SIZE, data.length - bin * BIN_SIZE));
        }
    }

    /**
     * Overwrites any file already at path.
     */
    private static void writeFile(String path, byte[] data, int offset, int length) throws Exception {
        FileOutputStream file = new FileOutputStream(path);
        file.write(data, offset, length);
        file.close();
    }
}
