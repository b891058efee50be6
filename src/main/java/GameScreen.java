/*
 * Runs the game's main loop and draws its screens. run steps through the screen modes (splash,
 * loading, menu, level, end screen) until running goes false. paint draws whichever mode paintMode
 * names, using the same static state. In a level, each tick waits for a frame, reads keys, runs
 * updateInput and then updateWorld, which moves the sprites and rebuilds a depth-sorted draw queue
 * that paint later draws over a wrapping tile buffer. loadMap loads the level data (tile map,
 * blocking bits, spawn routes and spawn points) and unloadLevel frees it, so loadLevel must run
 * before any per-tick or drawing method.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods share one game state, and a level's arrays are only valid
 * between loadLevel and unloadLevel.
 */
public final class GameScreen {
    /**
     * checkCheatInput sets this once cheatSequence has been entered on the menu. updateInput
     * counts how long the star key is held only while it is set.
     */
    public static boolean cheatUnlocked;
    /**
     * Paces frames: the level and splash loops call waitForFrame before each tick and flushFrame
     * after it. The loading case also runs it on its own thread.
     */
    private static Display2 runner;
    public static boolean running;
    /**
     * Keeps the menu and level loops in run going. Clearing it ends the current loop: the
     * countdown reaching zero does this, and so do handleEvent cases 7 and 14.
     */
    public static boolean levelActive;
    /**
     * paint draws nothing while this is false, except the transition banner. setMode sets it to
     * its doDraw argument, and loops that want frames set it true.
     */
    public static boolean drawReady;
    /**
     * In paintMode 5, the first paint after setMode only clears the screen to black and sets this.
     * Later paints draw the level.
     */
    public static boolean needsRedraw;
    public static boolean paused;
    public static boolean autoPilot;
    public static boolean curtainShown;
    public static boolean inTransition;
    /**
     * Bit set built from the flag constants below. Only resetGame zeroes it, so bits carry over
     * between levels. run clears the boost and disabled bits at each level start, and
     * resetLevelState sets or clears the objectives and hostages bits.
     */
    public static short stateFlags;
    public static int screenMode;
    public static int paintMode;
    public static int logoTarget;
    private static int logoProgress = 0;
    public static Image logoImage;
    public static Image subLogoImage;
    public static Image splashImage;
    /**
     * Full width of the health bar frame, read once while loading. changeHealth scales
     * displayHealth (0 to 200) to it and writes the result into the frame data at playerRow and
     * playerCol. Example: a scale of 40 and displayHealth 100 give a width of 20.
     */
    public static byte healthScale;
    public static byte playerRow;
    public static byte playerCol;
    /**
     * While above zero, run lowers it by one each unpaused tick and ends the level when it reaches
     * zero. updateInput skips movement and player actions whenever it is nonzero.
     */
    public static short countdown;
    /**
     * Top-left corner, in map pixels, of the window drawIrisMask leaves open. loadLevel puts it 19
     * pixels left of and 27 pixels above the player's start.
     */
    public static short markerX;
    public static short markerY;
    /**
     * -1 means idle. In stage 0, updateInput counts it down from 50 and shows bubble 28 when it
     * reaches -1. In stages above 1, loadLevel sets it to 0 and each paint adds 4 up to 80 while
     * drawing the iris. updateInput ignores input while it is between 0 and 30.
     */
    public static short hintTimer;
    /**
     * Shared temporary that isBlocked, setBlocked, followCamera, paint and others overwrite. Its
     * value means nothing once the method that set it returns.
     */
    public static int scratch;
    /**
     * Wall-clock time in milliseconds at which the level timer runs out, or -1 for no timer.
     * resume and closing the inventory push it later by the paused time, so time spent paused is
     * not lost.
     */
    public static long deadline;
    public static long pauseStart;
    /**
     * Outcome of the level. resetLevelState sets it to 0, and when the level loop ends, run picks
     * the next mode from it: 0 moves on, 1 and 4 retry, 2 and 3 show the end screen, 5 returns to
     * the menu, 6 saves and shows the end screen, 7 saves at the stored progress.
     */
    public static int phase;
    /**
     * -1 means idle. run sets it to 50 when the deadline has passed. paint takes 4 off per paint:
     * it draws texts[1] while the value is above 10, and opens popup 35 on the paint that brings
     * it to zero or below. From 50 that is the thirteenth paint.
     */
    public static int actionTimer;
    /**
     * showBubble sets it to 32. paint takes 8 off per paint, or 2 during stage-0 autopilot, and
     * draws the bubble text above bubbleOwner while it is positive. So a bubble lasts four paints
     * normally and sixteen in that case.
     */
    public static short bubbleTimer;
    public static short bubbleType;
    public static ActorScript bubbleOwner;
    public static ActorScript focusSprite;
    /**
     * Bit masks into stateFlags. updateIntro waits for flagObjectivesDone | flagHostagesFreed,
     * which is 3.
     */
    public static short flagObjectivesDone = 1;
    public static short flagHostagesFreed = 2;
    public static short flagUseHintShown = 4;
    public static short flagFlipped = 16;
    public static short flagGrenadeHintShown = 32;
    public static short flagAlerted = 64;
    public static short flagBoost = 128;
    public static short flagDisabled = 256;
    public static DirectGraphics directGraphics;
    public static Graphics graphics;
    public static byte shotDamage;
    public static byte maxAmmo;
    /**
     * resetLevelState copies the current values here at level start. run copies them back when a
     * level ends with a phase other than 0 or 7, so upgrades picked up in a failed attempt are
     * dropped.
     */
    public static byte savedDamage;
    public static byte savedAmmo;
    /**
     * Health value the bar shows. Each changeHealth(0) call moves it toward player.health, so the
     * bar slides rather than jumps.
     */
    public static short displayHealth;
    /**
     * updateInput lowers it by one each tick. updateSprites skips the player's collision check
     * whenever bit 4 is set, so counts 7 to 4 skip checks and 3 to 0 allow them.
     */
    public static short hitCooldown;
    public static byte objectivesLeft;
    public static byte hostagesLeft;
    public static byte doorKeys;
    public static byte grenades;
    public static short ammo;
    public static byte lives;
    /**
     * Counts ticks that key 0 has been held after a press made with grenades left. Above 8 it
     * switches the player to the aiming state; a release before that throws at once.
     */
    public static byte chargeTicks;
    public static byte attackLevel;
    public static byte savedAttack;
    public static byte speedLevel;
    public static byte savedSpeed;
    public static short cooldownTicks;
    public static boolean bonusActive;
    public static short shotsFired;
    public static byte ammoPickups;
    public static byte healthPickups;
    public static byte grenadePickups;
    public static byte shotCount;
    public static byte hitCount;
    public static byte hurtCount;
    public static boolean messageShown;
    public static short messageId;
    public static byte effectTimer;
    public static byte effectId;
    public static boolean gaugeShown;
    public static boolean crosshairShown;
    /**
     * Fill and maximum for drawGauge. resetLevelState sets the maximum to 100 and the value to -1.
     */
    public static int gaugeValue;
    public static int gaugeMax;
    /**
     * Alias for sprites[0], set by resetLevelState and cleared to null after each level.
     */
    public static ActorScript player = null;
    /**
     * Example: stage 2 reads bytes 8 to 11, which are 2, 2, 2 and 1.
     */
    private static final byte[] stageParams = new byte[20]; // four bytes per stage: hostages, objectives, attack, speed
    /**
     * Ticks the star key has been held while cheatUnlocked. When the key is released after more
     * than 150 ticks, updateInput sets both objective flags and fills keys, levels, ammo and
     * grenades.
     */
    private static int starHeldTicks;
    /**
     * Aim point in map pixels. acquireTarget sets it, and the arrow keys move it while the player
     * is in type 5.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Where the crosshair is drawn. drawCrosshair moves it halfway to the aim point on each paint.
     */
    public static int crosshairX;
    public static int crosshairY;
    /**
     * Throw destination in map pixels. -1 means none, and updateCamera then follows focusSprite.
     * explode resets it to -1.
     */
    public static int throwX;
    public static int throwY;
    /**
     * Nearest target found by the last acquireTarget call, or null. fireShot damages it and
     * updateInput turns the player to face it.
     */
    public static ActorScript target;
    public static boolean popupOpen;
    /**
     * While set, updateIntro and updateWorld are skipped and updateInput handles only the right
     * soft key.
     */
    public static boolean inventoryShown;
    public static final byte[] actionLabels = {57, 58, 59, 60, 62, 58, 57, 58, 58, 57, 57, 57, 57, 57, 58, 57};
    public static byte[][] popupTable = new byte[][]{{(byte)-1, 67, (byte)-1, 1, 0}, {1, 68, (byte)-1, 5, 0}, {0, 69, (byte)-1, 0, 0}, {1, 71, (byte)-1, 8, 0}, {(byte)-1, 39, (byte)-1, 0, 48}, {(byte)-1, 40, (byte)-1, 0, 48}, {(byte)-1, 41, (byte)-1, 0, 48}, {(byte)-1, 42, (byte)-1, 0, 48}, {(byte)-1, 43, (byte)-1, 0, 48}, {(byte)-1, 44, (byte)-1, 0, 48}, {(byte)-1, 123, (byte)-1, 0, 48}, {(byte)-1, 45, (byte)-1, 0, 48}, {(byte)-1, 72, (byte)-1, 0, 0}, {(byte)-1, 73, (byte)-1, 0, 0}, {(byte)-1, 74, (byte)-1, 6, 0}, {(byte)-1, (byte)-1, (byte)-1, (byte)-1, 0}, {(byte)-1, (byte)-118, (byte)-1, (byte)-1, 0}, {0, 75, (byte)-1, 0, 0}, {0, 76, (byte)-1, 0, 0}, {0, 108, (byte)-1, 0, 0}, {(byte)-1, 77, (byte)-1, 1, 0}, {(byte)-1, 78, (byte)-1, 1, 0}, {0, 79, (byte)-1, 0, 0}, {0, 80, (byte)-1, 0, 0}, {(byte)-1, 46, (byte)-1, 0, 48}, {1, 81, (byte)-1, 0, 0}, {1, 82, (byte)-1, 9, 0}, {0, 86, (byte)-1, 0, 0}, {0, 87, (byte)-1, 0, 0}, {1, 83, (byte)-1, 10, 0}, {1, 84, (byte)-1, 11, 0}, {1, 85, (byte)-1, 12, 0}, {-1, -1, -1, -1, -1}, {2, 81, (byte)-1, 0, 0}, {0, 70, (byte)-1, 13, 0}, {(byte)-1, 109, (byte)-1, 14, 0}, {0, 113, (byte)-1, 15, 0}, {0, 114, (byte)-1, 0, 0}, {0, 115, (byte)-1, 0, 0}, {0, 116, (byte)-1, 0, 0}, {0, 117, (byte)-1, 0, 0}, {(byte)-1, 118, (byte)-1, 0, 0}};
    private static byte introStep;
    private static short introTimer;
    /**
     * Two entries per stage, read by updateIntro at stage * 2 and stage * 2 + 1. -1 means no
     * message. The ten entries cover stages 0 to 4.
     */
    private static final byte[] messageIds = {(byte)-1, 17, 22, 23, 27, 28, (byte)-1, 19, (byte)-1, (byte)-1};
    public static int[] curtainOffsets;
    public static short[] curtainSpeeds;
    /**
     * Key codes checkCheatInput expects, in this order, while the menu runs.
     */
    public static final byte[] cheatSequence = {3, 9, 6, 2, 6, 4, 8, 3};
    private static byte cheatIndex = 0;
    /**
     * Current level. It picks the resource "m" + stage, the tile set, the row of stageParams and
     * the entries of messageIds.
     */
    public static short stage;
    /**
     * Tile of the route entry with type 14, set by loadMap. loadLevel places the player there.
     */
    public static int startTileX;
    public static int startTileY;
    /**
     * One byte per tile in row-major order at x + y * mapWidth, read as unsigned. 255 is drawn as
     * a solid fill.
     */
    public static byte[] tileMap;
    /**
     * One bit per tile, using the same index as tileMap, with the lowest bit first in each byte.
     */
    public static byte[] blockedBits;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    /**
     * A single column of 8x8 tiles. After the remap in renderTiles, tile n sits at y = n * 8.
     */
    public static Image tileSheet;
    /**
     * Top-left of the 80x88 view in map pixels. followCamera moves it toward targetCamX and
     * targetCamY.
     */
    public static int cameraX;
    public static int cameraY;
    public static int targetCamX;
    public static int targetCamY;
    public static int spawnCount;
    /**
     * Pairs of x and y in pixels, one pair per spawn point, parallel to spawnTypes.
     */
    private static short[] spawnPositions;
    private static byte[] spawnTypes;
    public static int routeCount;
    /**
     * Two bytes per route: map column and entry count. spawnVisible stops at the first column past
     * the view, so it relies on this table being sorted by column.
     */
    public static byte[] routeTable;
    /**
     * Per route, triples of row, type and state. State 0 can spawn, 1 has spawned, values above 1
     * count down to a respawn, and -1 never spawns again. The spawn scans rely on rows being
     * ascending.
     */
    public static byte[][] routes;
    /**
     * One flag byte per unsigned tile value. Bit 0x20 marks tiles that can cover sprites, and the
     * low two bits add that many rows to the tile's depth.
     */
    public static byte[] tileFlags;
    private static int curTile;
    private static int curIndex;
    /**
     * Range of tile columns and rows the buffer currently holds. drawTileBuffer compares it with
     * the view to draw only newly exposed strips.
     */
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    /**
     * Image row of the sprite being queued, taken from Display2.frameIndex.
     */
    private static int frameBase;
    /**
     * drawWorldAt sets the offset each frame from the tick count, which shake sets.
     */
    private static byte shakeOffset;
    private static byte shakeTicks;
    /**
     * Ring buffer of 11x12 tiles. Map tile (x, y) lives at (x % 11 * 8, y % 12 * 8). It is one
     * tile larger than the 80x88 view each way, so a view part-way through a tile still fits.
     */
    public static Image buffer = Image.createImage(88, 96);
    public static Graphics bufferGraphics;
    /**
     * Draw queue held in parallel arrays of 24. Each entry keeps the slot it was added in, and
     * objNext chains the slots from objHead in drawing order.
     */
    public static short[] objX;
    public static short[] objY;
    /**
     * Sort key for entries queued with layer -1. Lower depths are drawn first.
     */
    private static short[] objDepth;
    public static byte[] objType;
    public static short[] objFrame;
    public static byte[] objW;
    public static byte[] objH;
    /**
     * Bit 1 asks queueOccluders to check the entry, bit 0x10 excludes it from that check, bit 2
     * marks a tile entry, and bit 8 mirrors it horizontally.
     */
    public static byte[] objFlags;
    public static byte[] objNext;
    /**
     * Number of entries queued this tick. updateWorld resets it and objHead to 0 before the
     * sprites are updated.
     */
    public static byte objCount;
    public static byte objHead;
    /**
     * Temporaries filled by queueSprite from the six frame bytes.
     */
    private static short frameX;
    private static short frameY;
    private static short frameIndex;
    private static byte frameW;
    private static byte frameH;
    private static byte offsetX;
    private static byte offsetY;
    /**
     * Direction passed to queueSprite before it is folded. Values above 4 draw the frame mirrored.
     */
    private static byte unitKind;
    private static int tmpFrame;
    /**
     * Tile range worked out by queueOccludersFor.
     */
    private static int tmpTileX;
    private static int tmpTileY;
    private static int tmpCols;
    private static int tmpRows;
    /**
     * Sprite slots created by createSprites. Slot 0 is the player, and spawnActor fills the first
     * inactive slot.
     */
    public static ActorScript[] sprites;
    /**
     * Square box, 128 pixels each side of an actor, that pickNearbySpawn searches.
     */
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;
    /**
     * Fill counts of nearbyB and nearbyA. Each array has room for five.
     */
    private static int nearbyCount;
    private static int nearbyTypeCount;
    private static short[] nearbyA;
    private static short[] nearbyB;
    /**
     * Eight shorts per actor type, loaded by loadObjectData and read by spawnActor at type * 8.
     */
    private static short[] objData;

    static {
        cheatUnlocked = false;
        int[][] directionKeys = {Display2.menuUpKeys, Display2.rightKeys, Display2.menuDownKeys, Display2.leftKeys};
        // Only nonzero bytes are set, so the rest stay 0. For example, stage 0 gets two hostages
        // and no objectives.
        GameScreen.stageParams[0] = 2;
        GameScreen.stageParams[5] = 1; GameScreen.stageParams[6] = 1; GameScreen.stageParams[7] = 1;
        GameScreen.stageParams[8] = 2; GameScreen.stageParams[9] = 2; GameScreen.stageParams[10] = 2;
        GameScreen.stageParams[11] = 1; GameScreen.stageParams[12] = 10;
        GameScreen.stageParams[14] = 3; GameScreen.stageParams[15] = 2; GameScreen.stageParams[16] = 1;
        GameScreen.stageParams[18] = 5; GameScreen.stageParams[19] = 5;
        GameScreen.popupOpen = false;
        GameScreen.inventoryShown = false;
        // The buffer's Graphics is kept for the program's lifetime, and renderTiles draws every
        // tile through it.
        GameScreen.bufferGraphics = GameScreen.buffer.getGraphics();
        // Each list holds at most five spawn types. pickNearbySpawn drops any candidate beyond
        // that.
        GameScreen.nearbyA = new short[5];
        GameScreen.nearbyB = new short[5];
    }

    /**
     * Runs on the calling thread until running is false. Each case does its work, names the next
     * screen through setMode and continues, so the switch works as a state machine. Game resources
     * are released on the way out.
     */
    public static final void run() {
        GameScreen.inTransition = false;
        runner = DieHard.canvas;
        GameScreen.running = true;
        // Starts in mode 1 with drawing off until the splash case turns it on.
        setMode(1, 1, false);
        while ( GameScreen.running ) {
            switch ( GameScreen.screenMode ) {
                case 0: {
                    Display2.initGame();
                    Display2.initMenu();
                    final byte[] resource = Display2.readResource("logo.png");
                    GameScreen.logoImage = Image.createImage(resource, 0, resource.length);
                    GameScreen.drawReady = true;
                    GameScreen.logoTarget = 0;
                    GameScreen.logoProgress = 0;
                    // A priority-10 thread (Thread.MAX_PRIORITY) keeps frames coming while texts
                    // and scripts load. runner.running is cleared once loading is done.
                    final Thread obj = new Thread(GameScreen.runner);
                    obj.setPriority(10);
                    obj.start();
                    Display2.loadTexts();
                    ActorScript.loadScripts();
                    // locate the frame-table entry whose width tracks the player's health
                    GameScreen.playerRow = Display2.frameIndex[18];
                    // Each frame entry is six bytes: x, y, w, h, offsetX, offsetY (see
                    // queueSprite). Index * 6 + 2 is the width byte of frame frameIndex[19] in row
                    // frameIndex[18].
                    GameScreen.playerCol = (byte)(Display2.frameIndex[19] * 6 + 2);
                    GameScreen.healthScale = Display2.frameData[GameScreen.playerRow][GameScreen.playerCol];
                    setMode(4, 4, false);
                    GameScreen.runner.running = false;
                    continue;
                }
                case 5: {
                    // The core sprite table is loaded only on the first level start, and the flag
                    // stops it loading again.
                    if (DieHard.coreImagesPending) {
                        Display2.loadSpriteTable("core.lst");
                        DieHard.coreImagesPending = false;
                    }
                    // Stage 3 is moved on to 4 before any map is loaded.
                    if (GameScreen.stage == 3) {
                        ++GameScreen.stage;
                    }
                    // loadLevel creates the sprite slots that resetLevelState reads as the player,
                    // so these two calls must stay in this order.
                    loadLevel();
                    // Every load of stage 0, retries included, starts from resetGame's values.
                    if (GameScreen.stage == 0) {
                        resetGame();
                    }
                    else if (GameScreen.stage == 1) {
                        GameScreen.speedLevel = 1;
                    }
                    GameScreen.bubbleTimer = 0;
                    GameScreen.bubbleType = 0;
                    GameScreen.bubbleOwner = null;
                    GameScreen.focusSprite = null;
                    GameScreen.stateFlags &= (short)~(GameScreen.flagBoost | GameScreen.flagDisabled);
                    resetLevelState();
                    if (GameScreen.stage == 0) {
                        GameScreen.hintTimer = 50;
                    }
                    // drawReady and needsRedraw go false, so the first level paint only clears the
                    // screen.
                    setMode(5, 5, false);
                    GameScreen.deadline = -1L;
                    GameScreen.actionTimer = -1;
                    // The buffer still holds the last level's tiles: the first draw renders them all.
                    GameScreen.dirtyMaxX = GameScreen.dirtyMaxY = -1;
                    drawTileBuffer(0, 0);
                    while ( GameScreen.levelActive ) {
                        // While hidden, the loop sleeps 100 ms and skips the tick, so no game time
                        // passes.
                        if (!Display2.visible) {
                            try {
                                Thread.sleep(100L);
                                continue;
                            }
                            catch (Exception ex) {
                                continue;
                            }
                        }
                        runner.waitForFrame();
                        Display2.updateKeys();
                        if (!GameScreen.paused) {
                            if (GameScreen.countdown > 0) {
                                --GameScreen.countdown;
                                if (GameScreen.countdown == 0) {
                                    GameScreen.levelActive = false;
                                    break;
                                }
                                // In phases 3 and 4, an explosion goes off at a random point near
                                // the player every 32 ticks, because the low five bits of
                                // countdown are zero at 96, 64, 32 and so on.
                                if ((GameScreen.phase == 3 || GameScreen.phase == 4) && (GameScreen.countdown & 0x1F) == 0x0) {
                                    explode(GameScreen.player.x + Display2.randomRange(-32, 32), GameScreen.player.y + Display2.randomRange(0, 32));
                                }
                            }
                            if (GameScreen.countdown == 0 && GameScreen.deadline != -1L && GameScreen.deadline < System.currentTimeMillis() && GameScreen.stage == 3 && GameScreen.actionTimer == -1) {
                                GameScreen.actionTimer = 50;
                            }
                            if (!GameScreen.inventoryShown) {
                                updateIntro();
                            }
                            updateInput();
                            // The world is frozen while an untimed popup or the inventory is open.
                            // Input still runs, so those screens can close.
                            if ((!GameScreen.popupOpen || Display2.popupTimed) && !GameScreen.inventoryShown) {
                                try {
                                    // An exception from updateWorld is caught, and the loop goes
                                    // on with the next frame.
                                    updateWorld();
                                }
                                catch (Exception ex2) {}
                            }
                        }
                        else {
                            Display2.updateMenu();
                        }
                        // Setting drawReady each tick lets the coming flushFrame paint this tick's
                        // state.
                        drawReady = true;
                        runner.flushFrame();
                    }
                    // Leaving stage 0 shows one frame of the transition banner.
                    if (GameScreen.stage == 0) {
                        GameScreen.inTransition = true;
                        runner.flushFrame();
                        GameScreen.inTransition = false;
                    }
                    GameScreen.bubbleOwner = null;
                    GameScreen.focusSprite = null;
                    Display2.closePopup();
                    unloadLevel();
                    GameScreen.target = null;
                    GameScreen.player = null;
                    if (GameScreen.phase == 0) {
                        Display2.hasSave = true;
                        ++GameScreen.stage;
                        // Example: with progress 2, finishing stage 1 makes stage 2, which is at
                        // least 2, so the next level loads. Finishing stage 0 when progress is 3
                        // makes stage 1, which is less than 3, so the menu comes back.
                        if (GameScreen.stage >= Display2.progress) {
                            Display2.progress = GameScreen.stage;
                            setMode(5, 5, false);
                        }
                        else {
                            GameScreen.paused = false;
                            setMode(4, 4, true);
                        }
                        Display2.saveGame();
                    }
                    else if (GameScreen.phase == 1 || GameScreen.phase == 4) {
                        // A retry always gives at least 25 ammo.
                        if (GameScreen.ammo < 25) {
                            GameScreen.ammo = 25;
                        }
                        setMode(5, 5, false);
                    }
                    else if (GameScreen.phase == 2 || GameScreen.phase == 3) {
                        setMode(6, 6, false);
                    }
                    else if (GameScreen.phase == 5) {
                        GameScreen.paused = false;
                        setMode(4, 4, true);
                    }
                    else if (GameScreen.phase == 6) {
                        Display2.saveGame();
                        setMode(6, 6, false);
                    }
                    // Phases other than 0 and 7 undo the level's upgrades by restoring the copies
                    // taken at level start.
                    if (GameScreen.phase != 0 && GameScreen.phase != 7) {
                        GameScreen.shotDamage = GameScreen.savedDamage;
                        GameScreen.maxAmmo = GameScreen.savedAmmo;
                        GameScreen.speedLevel = GameScreen.savedSpeed;
                        GameScreen.attackLevel = GameScreen.savedAttack;
                    }
                    if (GameScreen.phase == 7) {
                        // Phase 7 resets stage to the saved progress before saving and returning
                        // to the menu.
                        GameScreen.stage = Display2.progress;
                        Display2.saveGame();
                        Display2.setMenu(0);
                        setMode(4, 4, true);
                        continue;
                    }
                    continue;
                }
                case 1:
                case 7: {
                    GameScreen.drawReady = true;
                    runner.flushFrame();
                    if (GameScreen.screenMode == 1) {
                        // Only the first splash loads the resource index. The final splash in mode
                        // 7 reuses it.
                        Display2.loadIndex("/res-head.bin");
                    }
                    final byte[] resource = Display2.readResource("fox.png");
                    GameScreen.splashImage = Image.createImage(resource, 0, resource.length);
                    // The final splash lasts 5 seconds and the first 3, measured against
                    // runner.frameTime.
                    final long time2;
                    if (GameScreen.screenMode == 7) {
                        time2 = System.currentTimeMillis() + 5000L;
                    }
                    else {
                        time2 = System.currentTimeMillis() + 3000L;
                    }
                    GameScreen.drawReady = true;
                    while (runner.frameTime < time2) {
                        runner.waitForFrame();
                        runner.flushFrame();
                    }
                    GameScreen.splashImage = null;
                    if (GameScreen.screenMode == 7) {
                        // The final splash clears both loop flags, so run falls out of its loop
                        // and releases the game.
                        GameScreen.levelActive = (GameScreen.running = false);
                    }
                    else {
                        setMode(0, 0, false);
                    }
                    System.gc();
                    continue;
                }
                case 4: {
                    if (GameScreen.logoImage == null) {
                        final byte[] resource2 = Display2.readResource("logo.png");
                        GameScreen.logoImage = Image.createImage(resource2, 0, resource2.length);
                    }
                    GameScreen.levelActive = true;
                    GameScreen.drawReady = true;
                    Display2.clearAllKeys();
                    Display2.setMenu(0);
                    // The menu loop runs until a menu action clears levelActive. Ticks happen only
                    // while the display is visible.
                    while (GameScreen.levelActive) {
                        if (Display2.visible) {
                            checkCheatInput();
                            runner.waitForFrame();
                            Display2.updateKeys();
                            Display2.updateMenu();
                            runner.flushFrame();
                        }
                    }
                    // One frame of the transition banner is shown, then the logo is freed.
                    GameScreen.inTransition = true;
                    runner.flushFrame();
                    GameScreen.inTransition = false;
                    GameScreen.logoImage = null;
                    System.gc();
                    continue;
                }
                case 6: {
                    // The end screen lasts 6 seconds, and each select press cuts 3 seconds. Two
                    // presses end it on the next frame.
                    long time3 = System.currentTimeMillis() + 6000L;
                    GameScreen.drawReady = true;
                    while (runner.frameTime < time3) {
                        runner.waitForFrame();
                        runner.flushFrame();
                        if (Display2.anyKeyJustPressed(Display2.selectKeys)) {
                            time3 -= 3000L;
                        }
                    }
                    GameScreen.paused = false;
                    // The curtain arrays are dropped so the next drawCurtain builds new ones and
                    // starts again.
                    GameScreen.curtainSpeeds = null;
                    GameScreen.curtainOffsets = null;
                    setMode(4, 4, false);
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
        GameScreen.drawReady = false;
        Display2.releaseGame();
    }

    /**
     * Draws one frame for paintMode. The transition banner overrides every mode, and drawReady
     * gates the rest. Only the first 80x88 pixels of the 128x128 screen are the play panel; the
     * right and bottom strips hold the HUD.
     */
    public static final void paint(final Graphics screen) {
        GameScreen.graphics = screen;
        if (GameScreen.inTransition) {
            drawTransitionBanner(GameScreen.graphics, 44);
        }
        else if (drawReady) {
            switch (paintMode) {
                case 1: {
                    // White background with the splash centred; anchor 3 is HCENTER | VCENTER.
                    graphics.setColor(-1);
                    graphics.fillRect(0, 0, 128, 128);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, 64, 64, 3);
                    }
                    Display2.clipFull(graphics);
                    break;
                }
                case 4: {
                    graphics.setColor(-16777216);
                    graphics.fillRect(0, 0, 128, 128);
                    Display2.clipFull(GameScreen.graphics);
                    Display2.drawMenu(GameScreen.graphics);
                    // Menu 51 leaves the logo out.
                    if (Display2.menuCode == 51) {
                        break;
                    }
                    if (subLogoImage == null) {
                        GameScreen.graphics.setClip(0, 0, 128, 128);
                        GameScreen.graphics.drawImage(GameScreen.logoImage, 64, 66, 3);
                        break;
                    }
                    // With a sub-logo, the main logo is clipped to a band from y = 58 and the
                    // sub-logo goes just below its middle.
                    graphics.setClip(0, 58, 128, logoImage.getHeight());
                    graphics.drawImage(logoImage, 64, 58, 17);
                    Display2.clipFull(graphics);
                    graphics.drawImage(GameScreen.subLogoImage, 64, 66 + (logoImage.getHeight() >> 1) - 2, 17);
                    break;
                }
                case 0: {
                    GameScreen.graphics.setColor(0);
                    GameScreen.graphics.fillRect(0, 0, 128, 128);
                    // logoProgress moves one step per paint until it reaches logoTarget, so the
                    // reveal speed follows the paint rate.
                    if (GameScreen.logoProgress < GameScreen.logoTarget) {
                        ++GameScreen.logoProgress;
                    }
                    final int logoH = GameScreen.logoImage.getHeight();
                    // The shift applies to (128 - logoH), which centres the logo vertically.
                    final int centerY = 128 - logoH >> 1;
                    // reveal the logo from the bottom up in 20 steps
                    final int visH = (logoH << 8) / 20 * GameScreen.logoProgress >> 8;
                    // Example: logoH 40 and logoProgress 10 give visH 20, so the clip shows the
                    // lower 20 pixels starting 20 pixels down.
                    GameScreen.graphics.setClip(0, centerY + (logoH - visH), 128, visH);
                    if (GameScreen.logoImage != null) {
                        GameScreen.graphics.drawImage(GameScreen.logoImage, 64, centerY, 17);
                    }
                    Display2.clipFull(GameScreen.graphics);
                    if (GameScreen.subLogoImage != null) {
                        GameScreen.graphics.drawImage(GameScreen.subLogoImage, 64, centerY + logoH + 8, 17);
                    }
                    // The credit lines need the font and texts, which are only present once
                    // loadTexts has run.
                    if (Display2.font != null && Display2.texts != null) {
                        Display2.clipFull(GameScreen.graphics);
                        Display2.drawShadowText(GameScreen.graphics, Display2.texts[103], 128 - Display2.font.stringWidth(Display2.texts[103]) >> 1, 128 - Display2.font.getHeight() * 2 - 3, 0);
                        Display2.drawShadowText(GameScreen.graphics, Display2.texts[104], 128 - Display2.font.stringWidth(Display2.texts[104]) >> 1, 128 - Display2.font.getHeight() * 1 - 3, 0);
                        if (Display2.texts[104].compareTo(" ") != 0) {
                            Display2.drawShadowText(GameScreen.graphics, "(TM) & (C) 2005 STUDIO.", 128 - Display2.font.stringWidth("(TM) & (C) 2005 STUDIO.") >> 1, 128 - Display2.font.getHeight() * 3 - 3, 0);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    GameScreen.graphics.setColor(-16777216);
                    GameScreen.graphics.fillRect(0, 0, 128, 128);
                    Display2.clipFull(GameScreen.graphics);
                    // Five centred lines stacked up from the bottom, each font height + 2 apart.
                    Display2.drawShadowText(GameScreen.graphics, Display2.texts[105], 128 - Display2.font.stringWidth(Display2.texts[105]) >> 1, 128 - (Display2.font.getHeight() + 2) * 5 - 3, 0);
                    Display2.drawShadowText(GameScreen.graphics, Display2.texts[106], 128 - Display2.font.stringWidth(Display2.texts[106]) >> 1, 128 - (Display2.font.getHeight() + 2) * 4 - 3, 0);
                    Display2.drawShadowText(GameScreen.graphics, Display2.texts[107], 128 - Display2.font.stringWidth(Display2.texts[107]) >> 1, 128 - (Display2.font.getHeight() + 2) * 3 - 3, 0);
                    Display2.drawShadowText(GameScreen.graphics, "publisher.example/", 128 - Display2.font.stringWidth("publisher.example/") >> 1, 128 - (Display2.font.getHeight() + 2) * 2 - 3, 0);
                    Display2.drawShadowText(GameScreen.graphics, "collection", 128 - Display2.font.stringWidth("collection") >> 1, 128 - (Display2.font.getHeight() + 2) * 1 - 3, 0);
                    break;
                }
                case 5: {
                    // First paint after setMode: clear everything once, then draw the level from
                    // the next paint on.
                    if (!GameScreen.needsRedraw) {
                        Display2.clipFull(GameScreen.graphics);
                        GameScreen.graphics.setColor(-16777216);
                        GameScreen.graphics.fillRect(0, 0, 128, 128);
                        GameScreen.needsRedraw = true;
                        break;
                    }
                    Display2.clipFull(GameScreen.graphics);
                    GameScreen.graphics.setColor(-16777216);
                    GameScreen.graphics.translate(0, 0);
                    Display2.clipPanel(GameScreen.graphics);
                    // drawQueue draws through this DirectGraphics, so it is fetched on every
                    // paint.
                    directGraphics = DirectUtils.getDirectGraphics(GameScreen.graphics);
                    if (!GameScreen.paused) {
                        // One tick before the countdown ends, the panel is cleared to black.
                        if (GameScreen.countdown == 1) {
                            GameScreen.graphics.setColor(-16777216);
                            GameScreen.graphics.fillRect(0, 0, 80, 88);
                        }
                        Display2.clipPanel(GameScreen.graphics);
                        drawWorld();
                        Display2.clipFull(GameScreen.graphics);
                        GameScreen.graphics.setColor(-16777216);
                        // The world draw is meant for the 80x88 panel, so the right 48-pixel strip
                        // and the bottom 40-pixel strip are painted black before the HUD goes on
                        // top.
                        GameScreen.graphics.fillRect(80, 0, 48, 128);
                        GameScreen.graphics.fillRect(0, 88, 128, 40);
                        Display2.clipPanel(GameScreen.graphics);
                        if (GameScreen.gaugeShown) {
                            // A 50-pixel gauge centred under the player, 8 pixels below the
                            // anchor, in screen coordinates.
                            drawGauge(GameScreen.graphics,  GameScreen.player.x - GameScreen.cameraX - 25,  GameScreen.player.y - GameScreen.cameraY + 8, 50, 7, GameScreen.gaugeValue, GameScreen.gaugeMax);
                        }
                        if (GameScreen.popupOpen) {
                            // An open popup cancels any speech bubble.
                            GameScreen.bubbleTimer = 0;
                            Display2.drawPopup(GameScreen.graphics, 8, 29, (byte)0);
                        }
                        if (!GameScreen.popupOpen) {
                            if (GameScreen.inventoryShown) {
                                Display2.drawInventory(GameScreen.graphics);
                            }
                            else if (!GameScreen.messageShown) {
                                // Two fixed labels are drawn at the bottom corners when no popup,
                                // inventory or message uses that space.
                                Display2.clipFull(GameScreen.graphics);
                                GameScreen.graphics.setFont(Display2.font);
                                GameScreen.graphics.setColor(16777215);
                                GameScreen.graphics.drawString("\u83dc\u5355" , 4, 112, 20);
                                GameScreen.graphics.drawString("\u67e5\u770b", 102, 112, 20);
                            }
                        }
                        Display2.drawHud(GameScreen.graphics);
                        if (GameScreen.messageShown && !GameScreen.popupOpen) {
                            Display2.popupTimed = false;
                            Display2.drawTitleBox(GameScreen.graphics, 61);
                            if ((Display2.hudFlags & 0x4) == 0x0) {
                                Display2.drawFrame(GameScreen.graphics, 16, 0, 80 - (Display2.getFrameWidth(16) + 8), 8);
                            }
                        }
                        if (GameScreen.crosshairShown) {
                            drawCrosshair(GameScreen.graphics);
                        }
                        if (GameScreen.deadline != -1L && !GameScreen.inventoryShown) {
                            // Example: 61,500 ms left gives 61, drawn as "1:01". A deadline
                            // already past shows 0.
                            GameScreen.scratch = (int)(GameScreen.deadline - System.currentTimeMillis()) / 1000;
                            if (GameScreen.scratch < 0) {
                                GameScreen.scratch = 0;
                            }
                            drawTimer(GameScreen.graphics, GameScreen.scratch, 32, 0);
                        }
                    }
                    else {
                        Display2.drawMenu(GameScreen.graphics);
                    }
                    if (GameScreen.stage < 127) {
                        if (GameScreen.bubbleTimer > 0 && !GameScreen.inventoryShown) {
                            Display2.clipPanel(GameScreen.graphics);
                            if (GameScreen.autoPilot && GameScreen.stage == 0) {
                                GameScreen.bubbleTimer -= 2;
                            }
                            else {
                                GameScreen.bubbleTimer -= 8;
                            }
                            if (GameScreen.bubbleTimer < 0) {
                                GameScreen.bubbleTimer = 0;
                            }
                            // The bubble text is wrapped to 88 pixels and centred 24 pixels above
                            // its owner in screen coordinates.
                            Display2.drawWrappedCentered(GameScreen.graphics, Display2.texts[GameScreen.bubbleType], GameScreen.bubbleOwner.x - GameScreen.cameraX, GameScreen.bubbleOwner.y - GameScreen.cameraY - 24, 0, 0, 88);
                        }
                        if (GameScreen.actionTimer > 0) {
                            if (GameScreen.actionTimer > 10) {
                                Display2.clipPanel(GameScreen.graphics);
                                Display2.drawShadowText(GameScreen.graphics, Display2.texts[1], 8, 8, 0);
                            }
                            GameScreen.actionTimer -= 4;
                            if (GameScreen.actionTimer <= 0) {
                                Display2.showPopupSimple(35, 76, 64, 5);
                            }
                        }
                        // Iris opening. The window grows by twice (hintTimer - 16) pixels on each
                        // side: at hintTimer 40 that is 48. Once hintTimer reaches 80 it goes back
                        // to -1.
                        if (GameScreen.hintTimer > -1 && GameScreen.hintTimer < 80 && GameScreen.stage != 0) {
                            drawIrisMask(GameScreen.graphics, GameScreen.hintTimer - 16);
                            GameScreen.hintTimer += 4;
                            if (GameScreen.hintTimer >= 80) {
                                GameScreen.hintTimer = -1;
                            }
                        }
                        else if (GameScreen.countdown != 0 && GameScreen.phase == 0) {
                            // After a win, the iris closes as the countdown falls. At countdown
                            // 100 the margin is (100 - 32) * 2 = 136, and below 32 only the 30x43
                            // window is left.
                            drawIrisMask(GameScreen.graphics, GameScreen.countdown - 32);
                        }
                        // In autopilot, a black bar covers the top 8 pixels of the panel.
                        if (GameScreen.autoPilot) {
                            Display2.clipPanel(GameScreen.graphics);
                            GameScreen.graphics.setColor(-16777216);
                            GameScreen.graphics.fillRect(0, 0, 80, 8);
                            GameScreen.graphics.fillRect(0, 80, 80, 88);
                        }
                        if (GameScreen.curtainShown) {
                            drawCurtain(GameScreen.graphics);
                        }
                    }
                    GameScreen.graphics.translate(0, 0);
                    break;
                }
                case 6: {
                    GameScreen.graphics.translate(0, 0);
                    Display2.clipPanel(GameScreen.graphics);
                    if (GameScreen.curtainShown) {
                        drawCurtain(GameScreen.graphics);
                    }
                    // Phase 6 shows text 133 at y 44, and every other phase shows text 112 at y
                    // 69, centred across the 80-pixel panel.
                    GameScreen.scratch = ((GameScreen.phase == 6) ? 133 : 112);
                    int drawY = 44;
                    if (GameScreen.scratch == 112) {
                        drawY += 25;
                    }
                    Display2.drawShadowText(graphics, Display2.texts[scratch], 80 - Display2.font.stringWidth(Display2.texts[scratch]) >> 1, drawY, 0);
                    GameScreen.graphics.translate(0, 0);
                    break;
                }
            }
        }
    }

    /**
     * Black band 15 pixels high just under a red line at bannerY, with text 137 centred 2 pixels
     * below the line. The colours are ARGB ints whose low 24 bits give the RGB.
     */
    private static void drawTransitionBanner(final Graphics gc, final int bannerY) {
        Display2.clipFull(gc);
        gc.setColor(-16777216);
        gc.fillRect(0, bannerY + 1, 128, 15);
        gc.setColor(-65536);
        gc.drawLine(0, bannerY, 128, bannerY);
        gc.drawLine(0, bannerY + 13 + 1, 128, bannerY + 13 + 2);
        Display2.drawShadowText(gc, Display2.texts[137], 128 - Display2.font.stringWidth(Display2.texts[137]) >> 1, bannerY + 2, 0);
    }

    /**
     * Blacks out everything outside a window. With s = max(sec, 0) * 2, the window runs from (px -
     * s, py - s) to (px + 30 + s, py + 43 + s) in panel coordinates. Example: sec 10 gives s = 20
     * and a 70x83 opening.
     */
    private static void drawIrisMask(final Graphics screen, final int sec) {
        final int px = GameScreen.markerX - GameScreen.cameraX;
        final int py = GameScreen.markerY - GameScreen.cameraY;
        Display2.clipPanel(screen);
        screen.setColor(-16777216);
        GameScreen.scratch = sec;
        if (GameScreen.scratch < 0) {
            GameScreen.scratch = 0;
        }
        GameScreen.scratch <<= 1;
        screen.fillRect(0, 0, 80, GameScreen.markerY - GameScreen.cameraY - GameScreen.scratch);
        screen.fillRect(0, py + 40 + 3 + GameScreen.scratch, 80, 88 - (py + 40 + 3) - GameScreen.scratch);
        screen.fillRect(0, 0, px - GameScreen.scratch, 88);
        screen.fillRect(px + 30 + GameScreen.scratch, 0, 80 - (px + 30) - GameScreen.scratch, 88);
    }

    private static void drawCrosshair(final Graphics g) {
        // In type 5, the crosshair sits exactly on the aim point and always uses frame 25.
        // Otherwise frame 25 marks a locked target and frame 24 none.
        if (GameScreen.player.type == 5) {
            GameScreen.crosshairX = GameScreen.aimX;
            GameScreen.crosshairY = GameScreen.aimY;
            Display2.drawFrame(g, 25, 0, GameScreen.crosshairX - GameScreen.cameraX, GameScreen.crosshairY - GameScreen.cameraY - 16);
            return;
        }
        Display2.drawFrame(g, (GameScreen.target == null) ? 24 : 25, 0, GameScreen.crosshairX - GameScreen.cameraX, GameScreen.crosshairY - GameScreen.cameraY - 16);
        // The crosshair moves half the remaining distance per paint. When the low two hudFlags
        // bits are zero, a small random offset is added. Example: crosshairX 20 and aimX 40 give
        // 30 on the next paint without the offset.
        if ((Display2.hudFlags & 0x3) == 0x0) {
            GameScreen.crosshairX += GameScreen.aimX + Display2.randomRange(-1, 4) - GameScreen.crosshairX >> 1;
            GameScreen.crosshairY += GameScreen.aimY + Display2.randomRange(-1, 4) - GameScreen.crosshairY >> 1;
        }
        else {
            GameScreen.crosshairX += GameScreen.aimX - GameScreen.crosshairX >> 1;
            GameScreen.crosshairY += GameScreen.aimY - GameScreen.crosshairY >> 1;
        }
    }

    /**
     * Only the first call records the start time and opens menu 7, so nested pauses do not reset
     * pauseStart.
     */
    public static final void pause() {
        if (!GameScreen.paused) {
            GameScreen.pauseStart = System.currentTimeMillis();
            GameScreen.paused = true;
            Display2.setMenu(7);
        }
    }

    /**
     * Example: 4,000 ms spent paused moves the deadline 4,000 ms later, so the timer shows the
     * same value as before the pause.
     */
    public static final void resume() {
        GameScreen.paused = false;
        if (GameScreen.deadline != -1L) {
            GameScreen.deadline += System.currentTimeMillis() - GameScreen.pauseStart;
        }
    }

    /**
     * -1 leaves that mode unchanged. needsRedraw is cleared on every call, so the next level paint
     * starts by clearing the screen.
     */
    public static final void setMode(final int sc, final int v, final boolean doDraw) {
        if (v != -1) {
            GameScreen.paintMode = v;
        }
        if (sc != -1) {
            GameScreen.screenMode = sc;
        }
        GameScreen.drawReady = doDraw;
        GameScreen.needsRedraw = false;
    }

    /**
     * Codes run clockwise from 0 (up) through 2 (right), 4 (down) and 6 (left). Odd codes are
     * diagonals, and -1 means no direction. Up wins over down and left over right, so up with both
     * left and right gives 7.
     */
    private static byte readDirection() {
        if (Display2.anyKeyHeld(Display2.menuUpKeys)) {
            if (Display2.anyKeyHeld(Display2.leftKeys)) {
                return 7;
            }
            if (Display2.anyKeyHeld(Display2.rightKeys)) {
                return 1;
            }
            return 0;
        }
        else if (Display2.anyKeyHeld(Display2.menuDownKeys)) {
            if (Display2.anyKeyHeld(Display2.leftKeys)) {
                return 5;
            }
            if (Display2.anyKeyHeld(Display2.rightKeys)) {
                return 3;
            }
            return 4;
        }
        else if (Display2.anyKeyHeld(Display2.leftKeys)) {
            return 6;
        }
        else {
            if (Display2.anyKeyHeld(Display2.rightKeys)) {
                return 2;
            }
            return -1;
        }
    }

    /**
     * With 0 it only eases the bar: displayHealth moves by an eighth of the gap plus one. Example:
     * bar 200, health 120, gap 80, step 11, so the bar shows 189. Any other value changes real
     * health, clamped to 0..200, unless the player has flag 64. Reaching 0 sets state 9.
     */
    public static final void changeHealth(final int bonus) {
        if (bonus == 0) {
            if (GameScreen.displayHealth > GameScreen.player.health) {
                GameScreen.displayHealth -= (GameScreen.displayHealth - GameScreen.player.health >> 3) + 1;
            }
            else if (GameScreen.displayHealth < GameScreen.player.health) {
                GameScreen.displayHealth += (GameScreen.player.health - GameScreen.displayHealth >> 3) + 1;
            }
            Display2.frameData[GameScreen.playerRow][GameScreen.playerCol] = (byte)(GameScreen.displayHealth * GameScreen.healthScale / 200);
            return;
        }
        if ((GameScreen.player.flags & 64) != 0x0) {
            return;
        }
        GameScreen.player.health += bonus;
        if (GameScreen.player.health < 0) {
            GameScreen.player.health = 0;
            GameScreen.player.setState((byte)9);
        }
        else if (GameScreen.player.health > 200) {
            GameScreen.player.health = 200;
        }
        if (GameScreen.lives > 0) {
            Display2.playSound(0, true);
        }
    }

    /**
     * Per-attempt reset, run after loadLevel on every level start. It reads the stage's row of
     * stageParams, sets both objective flags from it, and copies the stats that run restores if
     * the attempt fails.
     */
    private static void resetLevelState() {
        Display2.hudFlags = 0;
        GameScreen.cooldownTicks = 0;
        GameScreen.shotsFired = 0;
        GameScreen.ammoPickups = 0;
        GameScreen.healthPickups = 0;
        GameScreen.grenadePickups = 0;
        GameScreen.hitCount = 0;
        GameScreen.shotCount = 0;
        GameScreen.hurtCount = 0;
        GameScreen.introStep = 0;
        GameScreen.introTimer = 0;
        GameScreen.hitCooldown = 0;
        ActorScript.waypointX = -1;
        GameScreen.paused = false;
        GameScreen.curtainShown = false;
        GameScreen.levelActive = true;
        GameScreen.autoPilot = false;
        GameScreen.countdown = 0;
        GameScreen.player = GameScreen.sprites[0];
        // loadLevel has already set sprites[0].health to 200, so the bar starts full.
        GameScreen.displayHealth = GameScreen.player.health;
        GameScreen.focusSprite = GameScreen.player;
        GameScreen.player.health = 200;
        GameScreen.doorKeys = 0;
        GameScreen.starHeldTicks = 0;
        GameScreen.phase = 0;
        GameScreen.throwX = -1;
        GameScreen.throwY = -1;
        // stageParams holds four bytes per stage: hostages, objectives, attack, and speed. There are
        // 20 bytes, so stages 0 to 4 are valid.
        GameScreen.objectivesLeft = GameScreen.stageParams[(GameScreen.stage << 2) + 1];
        GameScreen.hostagesLeft = GameScreen.stageParams[GameScreen.stage << 2];
        GameScreen.attackLevel = GameScreen.stageParams[(GameScreen.stage << 2) + 2];
        GameScreen.speedLevel = GameScreen.stageParams[(GameScreen.stage << 2) + 3];
        GameScreen.savedDamage = GameScreen.shotDamage;
        GameScreen.savedAmmo = GameScreen.maxAmmo;
        GameScreen.savedSpeed = GameScreen.speedLevel;
        GameScreen.savedAttack = GameScreen.attackLevel;
        // No objectives set flagObjectivesDone, and no hostages set flagHostagesFreed. These are the
        // flags updateIntro step 2 waits for.
        if (GameScreen.objectivesLeft == 0) {
            GameScreen.stateFlags |= GameScreen.flagObjectivesDone;
        }
        else {
            GameScreen.stateFlags &= (short)~GameScreen.flagObjectivesDone;
        }
        if (GameScreen.hostagesLeft == 0) {
            GameScreen.stateFlags |= GameScreen.flagHostagesFreed;
        }
        else {
            GameScreen.stateFlags &= (short)~GameScreen.flagHostagesFreed;
        }
        GameScreen.gaugeShown = (GameScreen.crosshairShown = false);
        GameScreen.gaugeMax = 100;
        GameScreen.gaugeValue = -1;
        GameScreen.messageShown = false;
        GameScreen.chargeTicks = 0;
        GameScreen.effectTimer = -1;
        GameScreen.effectId = 0;
        GameScreen.bonusActive = false;
        // Every level begins with at least 25 ammo.
        if (GameScreen.ammo < 25) {
            GameScreen.ammo = 25;
        }
    }

    /**
     * New-game values. run calls this only when stage 0 loads, so stateFlags and inventory carry
     * over between later stages.
     */
    public static final void resetGame() {
        GameScreen.stateFlags = 0;
        GameScreen.shotDamage = 20;
        GameScreen.maxAmmo = 12;
        GameScreen.ammo = 15;
        GameScreen.lives = 3;
        GameScreen.doorKeys = 0;
        GameScreen.grenades = 0;
        GameScreen.bonusActive = false;
        GameScreen.attackLevel = 0;
        GameScreen.speedLevel = 0;
    }

    /**
     * Player types come in pairs that only this method switches: 0 and 1, then 3 and 4, with the
     * first of each pair standing and the second moving. No key drops 1 to 0 and 4 to 3. Pressing
     * the facing direction starts moving. Another direction turns the player unless the type is 2.
     * Type 5 moves the aim instead.
     */
    public static final void handleMovement() {
        if (GameScreen.player.type == 5) {
            return;
        }
        final byte nextDirection;
        if ((nextDirection = readDirection()) == -1) {
            if (GameScreen.player.type == 1) {
                GameScreen.player.extraAnim.setState((byte)7);
                GameScreen.player.animMain.setState((byte)0);
                GameScreen.player.type = 0;
                return;
            }
            if (GameScreen.player.type == 4) {
                GameScreen.player.extraAnim.setState((byte)7);
                GameScreen.player.type = 3;
                return;
            }
        }
        else if (nextDirection == GameScreen.player.direction) {
            if (GameScreen.player.type == 0) {
                GameScreen.player.extraAnim.setState((byte)8);
                GameScreen.player.animMain.setState((byte)1);
                GameScreen.player.type = 1;
                // The first step is taken on the same tick the walk animation starts.
                GameScreen.player.moveInDirection((short)320, (short)240);
                return;
            }
            if (GameScreen.player.type == 3) {
                GameScreen.player.extraAnim.setState((byte)8);
                GameScreen.player.type = 4;
                GameScreen.player.moveInDirection((short)320, (short)240);
                return;
            }
            if (GameScreen.player.type != 2 && GameScreen.player.type != 7) {
                GameScreen.player.moveInDirection((short)320, (short)240);
                return;
            }
        }
        else {
            if (GameScreen.player.type != 2) {
                GameScreen.player.direction = nextDirection;
            }
            if (GameScreen.player.type != 1 && GameScreen.player.type != 2) {
                GameScreen.player.moveInDirection((short)320, (short)240);
            }
        }
    }

    /**
     * A shot fires only while the player's subtype is 1. The subtype is reset to 0 at once, so one
     * animation cycle costs one round however often this is called.
     */
    private static void fireShot() {
        acquireTarget(40);
        if (GameScreen.player.subtype == 1) {
            ++GameScreen.shotsFired;
            GameScreen.player.subtype = 0;
            --GameScreen.ammo;
            Display2.playSound(2, false);
            ActorScript.setWaypoint(GameScreen.player.x, GameScreen.player.y);
            if (GameScreen.target != null) {
                GameScreen.target.performAction((byte)14, GameScreen.shotDamage, (byte)-1);
            }
        }
    }

    /**
     * Handles input for one tick in priority order. Each of these returns early: the stage intro,
     * a disabled player (flag 64), autopilot, the open inventory, a modal popup, a dismissed
     * message, the soft keys. The per-state action switch runs only while no countdown is active.
     */
    public static final void updateInput() {
        if (GameScreen.cooldownTicks > 0) {
            --GameScreen.cooldownTicks;
        }
        if (GameScreen.stage == 0) {
            if (GameScreen.hintTimer >= 0) {
                --GameScreen.hintTimer;
                if (GameScreen.hintTimer == -1) {
                    showBubble((byte)28);
                }
            }
        }
        else if (GameScreen.hintTimer != -1 && GameScreen.hintTimer <= 30) {
            return;
        }
        if ((GameScreen.player.flags & 64) != 0x0) {
            return;
        }
        if (GameScreen.autoPilot) {
            followCamera( GameScreen.focusSprite.x,  GameScreen.focusSprite.y);
            return;
        }
        // The hold count starts again on each new press of key 10.
        if (Display2.isKeyJustPressed(10)) {
            GameScreen.starHeldTicks = 0;
        }
        if (Display2.isKeyHeld(10)) {
            if (GameScreen.cheatUnlocked) {
                ++GameScreen.starHeldTicks;
            }
        }
        else {
            if (GameScreen.starHeldTicks > 150) {
                GameScreen.stateFlags |= GameScreen.flagObjectivesDone;
                GameScreen.stateFlags |= GameScreen.flagHostagesFreed;
                GameScreen.doorKeys = 5;
                GameScreen.attackLevel = 5;
                GameScreen.speedLevel = 5;
                GameScreen.ammo = 100;
                GameScreen.grenades = 15;
            }
            GameScreen.starHeldTicks = 0;
        }
        // While the inventory is shown, only the right soft key is handled. Closing it moves the
        // deadline on by the time spent paused, so the timer does not lose that time.
        if (GameScreen.inventoryShown) {
            if (Display2.rightSoftPressed) {
                Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
                if (GameScreen.deadline != -1L) {
                    GameScreen.deadline += System.currentTimeMillis() - GameScreen.pauseStart;
                }
                GameScreen.inventoryShown = false;
            }
            return;
        }
        // An untimed popup takes every key: up and down scroll it, and each soft key fires its
        // action once because both soft flags are cleared first.
        if (GameScreen.popupOpen && !Display2.popupTimed) {
            if (Display2.anyKeyHeld(Display2.menuUpKeys)) {
                Display2.scrollPopup((byte)0);
            }
            else if (Display2.anyKeyHeld(Display2.menuDownKeys)) {
                Display2.scrollPopup((byte)1);
            }
            if (Display2.leftSoftPressed) {
                Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
                Display2.activatePopupAction((byte)0);
            }
            if (Display2.rightSoftPressed) {
                Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
                Display2.activatePopupAction((byte)1);
            }
            return;
        }
        if (GameScreen.messageShown && Display2.rightSoftPressed) {
            Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
            GameScreen.messageShown = false;
            Display2.showPopupSimple( GameScreen.messageId, 76, 64, 5);
            return;
        }
        // Opening the inventory records the time, so closing it can move the deadline later by the
        // same amount.
        if (Display2.rightSoftPressed) {
            Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
            GameScreen.pauseStart = System.currentTimeMillis();
            GameScreen.inventoryShown = true;
            Display2.playSound(3, false);
            Display2.playSound(4, false);
            Display2.playSound(2, false);
            Display2.playSound(1, false);
            Display2.playSound(0, false);
            return;
        }
        if (Display2.leftSoftPressed) {
            Display2.leftSoftPressed = (Display2.rightSoftPressed = false);
            pause();
            return;
        }
        // -1 or below is idle. A positive value counts down each tick, and reaching -1 opens popup
        // effectId.
        if (GameScreen.effectTimer >= 0) {
            --GameScreen.effectTimer;
            if (GameScreen.effectTimer == -1) {
                Display2.showPopupSimple( GameScreen.effectId, 76, 64, 5);
            }
        }
        if (GameScreen.hitCooldown > 0) {
            --GameScreen.hitCooldown;
        }
        if (GameScreen.countdown == 0) {
            handleMovement();
            switch ( GameScreen.player.type) {
                case 1: {
                    // Walking with fire held and no ammo shows message 41 only once, because
                    // flagAlerted stays set afterwards.
                    if (!Display2.anyKeyHeld(Display2.selectKeys)) {
                        break;
                    }
                    if ( GameScreen.ammo > 0) {
                        GameScreen.player.setState((byte)4);
                        if (!GameScreen.crosshairShown) {
                            startAiming();
                        }
                        acquireTarget(40);
                        break;
                    }
                    if ((GameScreen.stateFlags & GameScreen.flagAlerted) == 0x0) {
                        GameScreen.stateFlags |= GameScreen.flagAlerted;
                        Display2.showPopupSimple( 41, 76, 64, 5);
                        break;
                    }
                    break;
                }
                case 0: {
                    if (Display2.anyKeyHeld(Display2.selectKeys)) {
                        if ( GameScreen.ammo > 0) {
                            GameScreen.player.setState((byte)3);
                            startAiming();
                        }
                        else if ((GameScreen.stateFlags & GameScreen.flagAlerted) == 0x0) {
                            GameScreen.stateFlags |= GameScreen.flagAlerted;
                            Display2.showPopupSimple( 41, 76, 64, 5);
                        }
                    }
                    else if ( GameScreen.chargeTicks != 0) {
                        if (Display2.isKeyHeld(0)) {
                            GameScreen.chargeTicks++;
                            if ( GameScreen.chargeTicks > 8) {
                                GameScreen.player.setState((byte)5);
                                GameScreen.chargeTicks = 0;
                            }
                        }
                        else {
                            GameScreen.player.setState((byte)6);
                            acquireTarget(40);
                            GameScreen.throwX = GameScreen.aimX;
                            GameScreen.throwY = GameScreen.aimY;
                            GameScreen.chargeTicks = 0;
                        }
                    }
                    else if (Display2.isKeyJustPressed(0) && GameScreen.grenades > 0) {
                        GameScreen.chargeTicks++;
                    }
                    break;
                }
                case 3: {
                    if (GameScreen.player.subtype == 4) {
                        GameScreen.player.setState((byte)0);
                        break;
                    }
                    if (GameScreen.player.subtype == 2) {
                        // Subtype 2 ends the shot (subtype 3, flag 32) when fire is released, or
                        // when the ammo runs out while it is held.
                        if (Display2.anyKeyHeld(Display2.selectKeys)) {
                            if (GameScreen.ammo == 0) {
                                GameScreen.player.subtype = 3;
                                GameScreen.player.flags |= 32;
                            }
                        }
                        else {
                            GameScreen.player.subtype = 3;
                            GameScreen.player.flags |= 32;
                        }
                    }
                    if (GameScreen.player.subtype == 3) {
                        break;
                    }
                    // After a shot, the player turns to face the chosen target.
                    fireShot();
                    if (GameScreen.target != null) {
                        GameScreen.player.faceActor(GameScreen.target);
                    }
                    break;
                }
                case 4: {
                    if (GameScreen.player.subtype == 4) {
                        GameScreen.player.setState((byte)1);
                        break;
                    }
                    if (GameScreen.player.subtype == 2) {
                        if (Display2.anyKeyHeld(Display2.selectKeys)) {
                            if (GameScreen.ammo == 0) {
                                GameScreen.player.subtype = 3;
                                GameScreen.player.flags |= 32;
                            }
                        }
                        else {
                            GameScreen.player.subtype = 3;
                            GameScreen.player.flags |= 32;
                        }
                    }
                    if (GameScreen.player.subtype == 3) {
                        break;
                    }
                    fireShot();
                    break;
                }
                case 5: {
                    // In type 5, the player faces the aim point. Select throws at it and key 0
                    // cancels. The arrow keys move it 2 pixels per tick, clamped to within 64
                    // pixels of the player on each axis.
                    GameScreen.player.setVelocity(GameScreen.aimX, GameScreen.aimY);
                    if (Display2.anyKeyJustPressed(Display2.selectKeys)) {
                        GameScreen.player.setState((byte)6);
                        GameScreen.throwX = GameScreen.aimX;
                        GameScreen.throwY = GameScreen.aimY;
                        break;
                    }
                    if (Display2.isKeyJustPressed(0)) {
                        GameScreen.chargeTicks = 0;
                        GameScreen.player.setState((byte)0);
                        break;
                    }
                    if (Display2.anyKeyHeld(Display2.leftKeys)) {
                        GameScreen.aimX -= 2;
                        if (GameScreen.aimX < GameScreen.player.x - 64) {
                            GameScreen.aimX = GameScreen.player.x - 64;
                        }
                    }
                    if (Display2.anyKeyHeld(Display2.rightKeys)) {
                        GameScreen.aimX += 2;
                        if (GameScreen.aimX > GameScreen.player.x + 64) {
                            GameScreen.aimX = GameScreen.player.x + 64;
                        }
                    }
                    if (Display2.anyKeyHeld(Display2.menuUpKeys)) {
                        GameScreen.aimY -= 2;
                        if (GameScreen.aimY < GameScreen.player.y - 64) {
                            GameScreen.aimY = GameScreen.player.y - 64;
                        }
                    }
                    if (!Display2.anyKeyHeld(Display2.menuDownKeys)) {
                        break;
                    }
                    GameScreen.aimY += 2;
                    if (GameScreen.aimY <= GameScreen.player.y + 64) {
                        break;
                    }
                    GameScreen.aimY = GameScreen.player.y + 64;
                    break;
                }
                case 6: {
                    ActorScript shot;
                    // The thrown actor's velocity is the distance divided by 18, in 8.8 fixed
                    // point. Example: 90 pixels to the right gives 5 << 8 = 1280. Integer division
                    // cuts toward zero, so a throw under 18 pixels away gets no speed on that
                    // axis. No free sprite slot means no throw and no grenade used.
                    if (GameScreen.player.subtype == 1 && (shot = spawnActor(11,  GameScreen.player.x,  GameScreen.player.y, -1, -1, false)) != null) {
                        --GameScreen.grenades;
                        Display2.playSound(1, true);
                        shot.xVel = (shot.xTarget = (GameScreen.throwX - GameScreen.player.x) / 18 << 8);
                        shot.yVel = (shot.yTarget = (GameScreen.throwY - GameScreen.player.y) / 18 << 8);
                        GameScreen.player.setState((byte)0);
                    }
                    break;
                }
                case 7: {
                    // When subtype 1 comes with no target velocity left, the player drops back to
                    // state 0; otherwise it goes to state 1.
                    if (GameScreen.player.subtype == 1) {
                        if ( GameScreen.player.xTarget == 0 &&  GameScreen.player.yTarget == 0) {
                            GameScreen.player.setState((byte)0);
                            break;
                        }
                        GameScreen.player.setState((byte)1);
                    }
                    break;
                }
            }
            // Two calls let the camera move up to 4 pixels per tick on each axis.
            updateCamera();
            updateCamera();
        }
    }

    /**
     * Aiming frames the middle of player and aim point, a pending throw frames the middle of
     * player and throw point, and otherwise the camera follows focusSprite.
     */
    public static final void updateCamera() {
        if ( GameScreen.player.type == 5) {
            followCamera( GameScreen.player.x +  GameScreen.aimX >> 1,  GameScreen.player.y +  GameScreen.aimY >> 1);
        }
        else if ( GameScreen.throwX == -1) {
            followCamera( GameScreen.focusSprite.x,  GameScreen.focusSprite.y);
        }
        else {
            followCamera(( GameScreen.player.x +  GameScreen.throwX >> 1),
                   (GameScreen.player.y +  GameScreen.throwY >> 1));
        }
    }

    /**
     * The crosshair starts exactly on the new aim point, so it does not glide in from an old
     * position.
     */
    public static final void startAiming() {
        acquireTarget(40);
        GameScreen.crosshairX = GameScreen.aimX;
        GameScreen.crosshairY = GameScreen.aimY;
        GameScreen.crosshairShown = true;
    }

    /**
     * The player's computeAim result is the fallback aim. Candidates must be active, have flag 8,
     * be colliding, lack flag 0x40 and pass both sight checks; the nearest by ActorScript.tdx and
     * tdz wins. The player's flags from loadLevel, 20865, lack bit 8. With no target, a blocked
     * ray shortens the aim to ActorScript.hitX and hitY.
     */
    public static final void acquireTarget( final int idx) {
        int bestDist = 10000000;
        GameScreen.target = null;
        GameScreen.player.computeAim(idx);
        GameScreen.aimX = ActorScript.aimX;
        GameScreen.aimY = ActorScript.aimY;
        for (int i = 0; i < GameScreen.sprites.length; ++i) {
            if (GameScreen.sprites[i].active && (GameScreen.sprites[i].flags & 0x8) != 0x0 && GameScreen.sprites[i].colliding && (GameScreen.sprites[i].flags & 0x40) == 0x0 && GameScreen.player.canSee(GameScreen.sprites[i], 7) && GameScreen.player.hasLineOfSight(GameScreen.sprites[i])) {
                GameScreen.scratch = ActorScript.tdx * ActorScript.tdx + ActorScript.tdz * ActorScript.tdz;
                if (bestDist > GameScreen.scratch) {
                    GameScreen.target = GameScreen.sprites[i];
                    bestDist = GameScreen.scratch;
                }
            }
        }
        if (GameScreen.target == null) {
            if (!GameScreen.player.castRay(GameScreen.aimX, GameScreen.aimY)) {
                GameScreen.aimX = ActorScript.hitX;
                GameScreen.aimY = ActorScript.hitY;
            }
        }
        else {
            GameScreen.aimX = GameScreen.target.x;
            GameScreen.aimY = GameScreen.target.y;
        }
    }

    /**
     * Sets flagHostagesFreed when the count reaches zero. updateIntro waits for that flag.
     */
    public static final void rescueHostage( final byte msg) {
        --GameScreen.hostagesLeft;
        Display2.showPopupSimple( msg, 76, 64, 5);
        if (GameScreen.hostagesLeft == 0) {
            GameScreen.stateFlags |= GameScreen.flagHostagesFreed;
        }
    }

    /**
     * Draws the icon frame and the number 10 pixels to its right. A negative value draws the icon
     * alone.
     */
    public static final void drawIconWithNumber( final Graphics screen, int x, final int y, final int value, final int icon) {
        Display2.drawFrame(screen, icon, 0, x, y);
        x += 10;
        if (value >= 0) {
            Display2.drawNumber(screen, x, y, value);
        }
    }

    /**
     * Fill is worked out in 8.8 fixed point. Example: max 100 and value 50 give 65536 / 100 = 655,
     * then 655 * 50 >> 8 = 127, so the bar is 50 * 127 >> 8 = 24 of 50 pixels wide. A max of 0
     * throws ArithmeticException.
     */
    public static final void drawGauge( final Graphics screen, final int x, final int y, final int w, final int h, final int value, final int max) {
        final int filled = 65536 / max * value >> 8;
        Display2.clipPanel(screen);
        screen.setColor(-16777216);
        screen.drawRect(x - 1, y - 1, w, h + 1);
        screen.setColor(-16711936);
        screen.fillRect(x, y, w * filled >> 8, h);
    }

    /**
     * Formats seconds as minutes:seconds with two-digit seconds. Example: 125 gives "2:05".
     */
    private static void drawTimer( final Graphics gc, final int sec, final int x, final int y) {
        Display2.clipPanel(gc);
        Display2.drawShadowText(gc, new StringBuffer(String.valueOf(sec / 60)).append(":").append((sec % 60 < 10) ? "0" : "").append(sec % 60).toString(), x, y, 0);
    }

    /**
     * Runs a popup action. Codes 5 and 10 add a key, 11 raises attack, 8 and 12 raise speed, 7 and
     * 14 end the level in phase 1 so run retries it, and 0, 13 and 15 set the overlay colour.
     * Codes 2 to 4 do nothing.
     */
    public static final void handleEvent( final int nID) {
        switch (nID) {
            case 2:
            case 3:
            case 4: {
                break;
            }
            case 5:
            case 10: {
                ++GameScreen.doorKeys;
                Display2.playSound(3, false);
                Display2.closePopup();
                break;
            }
            case 11: {
                Display2.closePopup();
                ++GameScreen.attackLevel;
                break;
            }
            case 12: {
                Display2.closePopup();
                ++GameScreen.speedLevel;
                break;
            }
            case 8: {
                GameScreen.speedLevel++;
                Display2.closePopup();
                break;
            }
            case 9: {
                Display2.closePopup();
                break;
            }
            case 7:
            case 14: {
                Display2.closePopup();
                GameScreen.levelActive = false;
                GameScreen.phase = 1;
                break;
            }
            case 15: {
                Display2.overlayColor = 1717986918;
                Display2.closePopup();
                break;
            }
            case 0: {
                Display2.overlayColor = 1717986918;
                Display2.closePopup();
                break;
            }
            case 13: {
                Display2.overlayColor = 1717986918;
                Display2.closePopup();
                break;
            }
            case 1: {
                Display2.closePopup();
                break;
            }
        }
    }

    /**
     * Called once per tick while the inventory is closed. Step 1 waits 128 ticks and then shows
     * the stage's first message. Steps 2 and 3 wait for both objective flags, then 80 more ticks,
     * and show the second. Example: stage 1 shows message 22, then message 23.
     */
    private static void updateIntro() {
        switch ( GameScreen.introStep) {
            case 0: {
                GameScreen.introStep++;
                GameScreen.introTimer = 128;
                return;
            }
            case 1: {
                if (--GameScreen.introTimer == 0) {
                    GameScreen.introStep++;
                    // The step moves on even when the entry is -1; only the message is skipped.
                    if (GameScreen.messageIds[GameScreen.stage << 1] != -1) {
                        GameScreen.messageShown = true;
                        GameScreen.messageId = GameScreen.messageIds[GameScreen.stage << 1];
                        return;
                    }
                }
                break;
            }
            case 2: {
                // Step 2 waits until both flagObjectivesDone and flagHostagesFreed are set, then starts
                // an 80-tick timer. Until then, control falls into the step 3 countdown, so the timer
                // keeps running down from where it was.
                if ((GameScreen.stateFlags & (GameScreen.flagObjectivesDone | GameScreen.flagHostagesFreed)) == (GameScreen.flagObjectivesDone | GameScreen.flagHostagesFreed)) {
                    GameScreen.introStep++;
                    GameScreen.introTimer = 80;
                    return;
                }
                // falls through into the step 3 countdown
            }
            case 3: {
                if (--GameScreen.introTimer == 0) {
                    GameScreen.introStep++;
                    if (GameScreen.messageIds[(GameScreen.stage << 1) + 1] != -1) {
                        GameScreen.messageShown = true;
                        GameScreen.messageId = GameScreen.messageIds[(GameScreen.stage << 1) + 1];
                    }
                }
                break;
            }
        }
    }

    /**
     * Six bars, each 12 pixels wide, grow down from the top of the panel at random speeds. The
     * arrays are made on first use, and heights are kept in 8.8 fixed point from -96 pixels.
     * Example: a speed of 256 grows 1 pixel per paint, so that bar reaches a height of 0 after 96
     * paints.
     */
    public static final void drawCurtain( final Graphics screen) {
        Display2.clipPanel(screen);
        if (GameScreen.curtainOffsets == null) {
            GameScreen.curtainOffsets = new int[6];
            GameScreen.curtainSpeeds = new short[6];
            for (int i = 0; i < 6; ++i) {
                GameScreen.curtainOffsets[i] = -24576;
                GameScreen.curtainSpeeds[i] = (short) Display2.randomRange(192, 768);
            }
        }
        screen.setColor(1607401472);
        for (int j = 0; j < 6; ++j) {
            GameScreen.curtainOffsets[j] += GameScreen.curtainSpeeds[j];
            screen.fillRoundRect(j * 12, -12, 12, GameScreen.curtainOffsets[j] >> 8, 6, 6);
        }
    }

    /**
     * The bubble is always attached to the player, and paint counts it down from 32.
     */
    public static final void showBubble( final byte event) {
        GameScreen.bubbleTimer = 32;
        GameScreen.bubbleType = event;
        GameScreen.bubbleOwner = GameScreen.player;
    }

    /**
     * Each tick with at least one key flagged with bit 2 in keyStates moves the sequence on if the
     * expected key was just pressed, and otherwise resets it to 0. The wrong key is not checked
     * against the first entry, so it cannot start a new attempt. After all eight keys,
     * cheatUnlocked is set and the index wraps to 0.
     */
    public static final void checkCheatInput() {
        int pressed = 0;
        for (int i = 0; i < Display2.keyStates.length; ++i) {
            if ((Display2.keyStates[i] & 0x2) != 0x0) {
                ++pressed;
            }
        }
        if (pressed == 0) {
            return;
        }
        if (Display2.isKeyJustPressed(GameScreen.cheatSequence[GameScreen.cheatIndex])) {
            ++GameScreen.cheatIndex;
            if (GameScreen.cheatIndex == GameScreen.cheatSequence.length) {
                GameScreen.cheatUnlocked = true;
                GameScreen.cheatIndex = 0;
            }
            return;
        }
        GameScreen.cheatIndex = 0;
    }

    /**
     * Builds a level: map and tile set first, then the 24 sprite slots, then the player in slot 0,
     * then the camera, draw queue and the sprites already in view. Example of the start position:
     * tile column 5 gives x = 40 pixels, held as 40 << 8 = 10240 in 8.8 fixed point.
     */
    public static final void loadLevel() {
        Display2.initItems();
        System.gc();
        loadMap( "m" +  GameScreen.stage);
        createSprites();
        GameScreen.sprites[0].active = true;
        GameScreen.sprites[0].animMain.setStateAndRate((byte)0, (byte)0);
        GameScreen.sprites[0].extraAnim = new ScriptRunner(ScriptRunner.STATE_MOVE);
        GameScreen.sprites[0].extraAnim.setStateAndRate((byte)7, (byte)0);
        GameScreen.sprites[0].nearPlayer = true;
        GameScreen.sprites[0].direction = 4;
        GameScreen.sprites[0].health = 200;
        GameScreen.sprites[0].flags = 20865;
        GameScreen.sprites[0].xFine = GameScreen.startTileX * 8 << 8;
        GameScreen.sprites[0].yFine = GameScreen.startTileY * 8 << 8;
        GameScreen.sprites[0].x = GameScreen.sprites[0].xFine >> 8;
        GameScreen.sprites[0].y = GameScreen.sprites[0].yFine >> 8;
        if ( GameScreen.stage > 1) {
            GameScreen.hintTimer = 0;
            GameScreen.markerX = (short)( GameScreen.sprites[0].x - 16 - 3);
            GameScreen.markerY = (short)( GameScreen.sprites[0].y - 16 - 11);
        }
        else {
            GameScreen.hintTimer = -1;
        }
        // followCamera moves only 2 pixels per call, so the camera is then set straight to the
        // target to start centred on the player.
        followCamera(GameScreen.sprites[0].x,  GameScreen.sprites[0].y);
        GameScreen.cameraX = GameScreen.targetCamX;
        GameScreen.cameraY = GameScreen.targetCamY;
        initDrawQueue();
        spawnVisible(true);
    }

    /**
     * One world tick. Respawn timers run, the draw queue is emptied, newly visible route entries
     * spawn, and sprites update. Entries queued after the reset are the ones queueOccluders checks
     * and drawQueue draws.
     */
    public static final void updateWorld() {
        tickRespawns();
        objCount = 0;
        objHead = 0;
        spawnVisible(false);
        if (updateSprites()) {
            queueOccluders();
        }
    }

    /**
     * Drops every level array and both tile images, and frees the anims of all 24 sprite slots.
     * Nothing that reads the map may run after this until loadLevel runs again.
     */
    public static final void unloadLevel() {
        GameScreen.blockedBits = null;
        GameScreen.tileMap = null;
        GameScreen.spawnTypes = null;
        GameScreen.spawnPositions = null;
        GameScreen.routeTable = null;
        GameScreen.routes = null;
        GameScreen.tileFlags = null;
        GameScreen.tileSheet = null;
        Display2.unloadByName("offices");
        Display2.unloadByName("garage");
        for (int i = 0; i < 24; ++i) {
            GameScreen.sprites[i].releaseAnims();
        }
        GameScreen.sprites = null;
        releaseDrawQueue();
        System.gc();
    }

    /**
     * Reads the map format in order: the name strings, width and height bytes (signed, so at most
     * 127), the tiles, the route table and route triples, the spawn points, then the blocking bits
     * until the data ends. Every read moves one cursor forward, so the order of these steps must
     * not change.
     */
    public static final void loadMap( final String filename) {
        GameScreen.tileSheet = null;
        System.gc();
        final byte[] data = Display2.readResource(filename);
        int scratch2 = 0;
        int scratch = 1;
        // skip the two length-prefixed name strings in the header
        scratch += Display2.readLineAt(data, scratch).length() + 2;
        scratch += Display2.readLineAt(data, scratch).length() + 2;
        GameScreen.mapWidth = data[scratch++];
        GameScreen.mapHeight = data[scratch++];
        // garage tileset for stages 0 and 4, offices for the rest
        if ( GameScreen.stage != 0 && GameScreen.stage != 4) {
            GameScreen.tileFlags = Display2.readResource("offices.col");
            GameScreen.tileSheet = Display2.loadImage("offices", (byte)0, true);
        }
        else {
            GameScreen.tileFlags = Display2.readResource("garage.col");
            GameScreen.tileSheet = Display2.loadImage("garage", (byte)0, true);
        }
        System.gc();
        GameScreen.mapPixelWidth = GameScreen.mapWidth * 8;
        GameScreen.mapPixelHeight = GameScreen.mapHeight * 8;
        GameScreen.tileMap = new byte[GameScreen.mapWidth * GameScreen.mapHeight];
        for (int i = 0; i < GameScreen.tileMap.length; ++i) {
            GameScreen.tileMap[i] = data[scratch++];
        }
        GameScreen.routeCount = data[scratch++];
        GameScreen.routeTable = new byte[GameScreen.routeCount << 1];
        GameScreen.routes = new byte[GameScreen.routeCount][];
        int j = 0;
        while (j < GameScreen.routeCount << 1) {
            GameScreen.routeTable[j++] = data[scratch++];
            GameScreen.routeTable[j++] = data[scratch++];
        }
        for (int k = 0; k < GameScreen.routeCount; ++k) {
            // Each stored route entry takes three bytes, but only two come from the file: row and
            // type. The third is state, set here.
            GameScreen.routes[k] = new byte[GameScreen.routeTable[(k << 1) + 1] * 3];
            int l = 0;
            while (l < GameScreen.routeTable[(k << 1) + 1] * 3) {
                GameScreen.routes[k][l++] = data[scratch++];
                GameScreen.routes[k][l++] = data[scratch++];
                if (data[scratch - 1] == 14) {
                    // type 14 is the player start: mark it used and remember its tile
                    GameScreen.routes[k][l++] = 1;
                    GameScreen.startTileX = GameScreen.routeTable[k << 1];
                    GameScreen.startTileY = data[scratch - 2];
                    continue;
                }
                GameScreen.routes[k][l++] = 0;
            }
        }
        // The spawn count is read unsigned, so up to 255 points. Their tile positions become
        // pixels by multiplying by 8.
        GameScreen.spawnCount = (data[scratch++] & 0xFF);
        GameScreen.spawnPositions = new short[GameScreen.spawnCount << 1];
        GameScreen.spawnTypes = new byte[GameScreen.spawnCount];
        for (int m = 0; m < GameScreen.spawnCount; ++m) {
            GameScreen.spawnTypes[m] = data[scratch++];
            GameScreen.spawnPositions[m << 1] = (short)(data[scratch++] * 8);
            GameScreen.spawnPositions[(m << 1) + 1] = (short)(data[scratch++] * 8);
        }
        // One bit per tile, rounded up by a byte. Example: a 20x15 map has 300 tiles, so 300 >> 3
        // = 37, plus 1 gives 38 bytes.
        GameScreen.blockedBits = new byte[(GameScreen.mapWidth * GameScreen.mapHeight >> 3) + 1];
        for (int m = 0; m < GameScreen.blockedBits.length && scratch < data.length; ++m) {
            GameScreen.blockedBits[m] = data[scratch++];
        }
    }

    public static final void drawWorld() {
        drawWorldAt(GameScreen.cameraX, GameScreen.cameraY);
    }

    /**
     * Shakes the view vertically, then draws tiles and queued sprites. The translate is undone
     * afterwards so the HUD is not shaken.
     */
    public static final void drawWorldAt( final int x, final int y) {
        if (GameScreen.shakeTicks > 0) {
            --GameScreen.shakeTicks;
            // The offset swings up and down and shrinks. Example, after shake(32): tick 31 gives
            // 15, tick 30 gives -15, tick 29 gives 14, tick 28 gives -14, and so on.
            if ((GameScreen.shakeTicks & 0x1) == 0x1) {
                GameScreen.shakeOffset = (byte)(GameScreen.shakeTicks - 1 >> 1);
            }
            else {
                GameScreen.shakeOffset = (byte)( -(GameScreen.shakeTicks - 1) >> 1);
            }
        }
        else {
            GameScreen.shakeOffset = 0;
        }
        GameScreen.graphics.translate(0,  -GameScreen.shakeOffset);
        drawTileBuffer(x, y);
        drawQueue();
        GameScreen.graphics.translate(0, GameScreen.shakeOffset);
    }

    /**
     * Keeps the ring buffer up to date, then copies the view out of it. Only the column or row
     * strips that became newly visible since the last call are drawn. This handles one direction
     * per axis per call, which suits the small steps followCamera makes.
     */
    public static final void drawTileBuffer( final int cx, final int cy) {
        final int minTX = cx >> 3;
        final int minTY = cy >> 3;
        // The range ends at the map's last column and row, which a view on the map's edge reaches.
        final int maxTX = Math.min((cx + 80) >> 3, GameScreen.mapWidth - 1);
        final int maxTY = Math.min((cy + 88) >> 3, GameScreen.mapHeight - 1);
        if (minTX != GameScreen.dirtyMinX || maxTX != GameScreen.dirtyMaxX) {
            if (maxTX > GameScreen.dirtyMaxX) {
                renderTiles(GameScreen.dirtyMaxX + 1, minTY, maxTX, maxTY);
            }
            else if (minTX < GameScreen.dirtyMinX) {
                renderTiles(minTX, minTY, GameScreen.dirtyMinX - 1, maxTY);
            }
            GameScreen.dirtyMinX = minTX;
            GameScreen.dirtyMaxX = maxTX;
        }
        if (minTY != GameScreen.dirtyMinY || maxTY != GameScreen.dirtyMaxY) {
            if (maxTY > GameScreen.dirtyMaxY) {
                renderTiles(minTX, GameScreen.dirtyMaxY + 1, maxTX, maxTY);
            }
            else if (minTY < GameScreen.dirtyMinY) {
                renderTiles(minTX, minTY, maxTX, GameScreen.dirtyMinY - 1);
            }
            GameScreen.dirtyMinY = minTY;
            GameScreen.dirtyMaxY = maxTY;
        }
        // the wrapping buffer is blitted in up to four bands
        final int ox0 = cx % 88;
        final int oy0 = cy % 96;
        final int ox1 = (cx + 80) % 88;
        final int oy1 = (cy + 88) % 96;
        final boolean fitsX = ox0 < ox1;
        final boolean fitsY = oy0 < oy1;
        // Example: cx = 40 gives ox0 = 40 and ox1 = 120 % 88 = 32, so the view wraps. Buffer
        // columns 40 to 87 go to screen x 0, and columns 0 to 31 follow at x 48.
        if (fitsX && fitsY) {
            blitBuffer(ox0, oy0, 88, 96, 0, 0);
        }
        else if (fitsY) {
            final int splitX = 88 - ox0;
            blitBuffer(ox0, oy0, splitX, 104, 0, 0);
            blitBuffer(0, oy0, ox1, 104, splitX, 0);
        }
        else if (fitsX) {
            final int splitY = 96 - oy0;
            blitBuffer(ox0, oy0, 88, splitY, 0, 0);
            blitBuffer(ox0, 0, 88, oy1, 0, splitY);
        }
        else {
            final int splitX2 = 88 - ox0;
            final int splitY2 = 96 - oy0;
            blitBuffer(ox0, oy0, splitX2, splitY2, 0, 0);
            blitBuffer(0, oy0, ox1, splitY2, splitX2, 0);
            blitBuffer(ox0, 0, splitX2, oy1, 0, splitY2);
            blitBuffer(0, 0, ox1, oy1, splitX2, splitY2);
        }
    }

    /**
     * Draws each tile in the range into its wrapped buffer cell, clipped to 8x8. Some tile values
     * are filled with one flat colour, and the rest are shifted down by the number of flat values
     * below them, because only non-flat tiles are stored in the sheet. Example for offices: 30 has
     * five flat values below it (15, 24, 25, 28, 29), so it becomes row 25.
     */
    public static final void renderTiles( final int minTX, final int minTY, final int maxTX, final int maxTY) {
        for (int y = minTY; y <= maxTY; ++y) {
            for (int x = minTX; x <= maxTX; ++x) {
                GameScreen.curIndex = x + y * GameScreen.mapWidth;
                GameScreen.curTile = (GameScreen.tileMap[GameScreen.curIndex] & 0xFF);
                final int bx = x % 11 << 3;
                final int by = y % 12 << 3;
                GameScreen.bufferGraphics.setClip(bx, by, 8, 8);
                boolean flat = false;
                // Value 255 is filled with whatever colour bufferGraphics currently has.
                if (GameScreen.curTile == 255) {
                    GameScreen.bufferGraphics.fillRect(bx, by, 8, 8);
                }
                else {
                    if (GameScreen.stage != 0 && GameScreen.stage != 4) {
                        if (GameScreen.curTile == 15 || GameScreen.curTile == 24 || GameScreen.curTile == 25 || GameScreen.curTile == 28 || GameScreen.curTile == 29 || GameScreen.curTile == 34 || GameScreen.curTile == 35 || GameScreen.curTile == 49 || GameScreen.curTile >= 58 && GameScreen.curTile <= 74) {
                            flat = true;
                            GameScreen.bufferGraphics.setColor(98, 133, 140);
                        }
                        else if (GameScreen.curTile > 74) {
                            GameScreen.curTile -= 25;
                        }
                        else if (GameScreen.curTile > 49) {
                            GameScreen.curTile -= 8;
                        }
                        else if (GameScreen.curTile > 35) {
                            GameScreen.curTile -= 7;
                        }
                        else if (GameScreen.curTile > 29) {
                            GameScreen.curTile -= 5;
                        }
                        else if (GameScreen.curTile > 25) {
                            GameScreen.curTile -= 3;
                        }
                        else if (GameScreen.curTile > 15) {
                            --GameScreen.curTile;
                        }
                    }
                    else if ((GameScreen.curTile >= 37 && GameScreen.curTile <= 44) || (GameScreen.curTile >= 50 && GameScreen.curTile <= 62) || GameScreen.curTile == 81 || GameScreen.curTile == 83 || GameScreen.curTile == 84) {
                        flat = true;
                        GameScreen.bufferGraphics.setColor(131, 133, 109);
                    }
                    else if (GameScreen.curTile > 84) {
                        GameScreen.curTile -= 24;
                    }
                    else if (GameScreen.curTile > 81) {
                        GameScreen.curTile -= 22;
                    }
                    else if (GameScreen.curTile > 62) {
                        GameScreen.curTile -= 21;
                    }
                    else if (GameScreen.curTile > 44) {
                        GameScreen.curTile -= 8;
                    }
                    // Each sheet row is 8 pixels high, so the sheet is drawn shifted up by index *
                    // 8 and the clip keeps only that tile.
                    final int srcOffset = GameScreen.curTile << 3;
                    if (flat) {
                        GameScreen.bufferGraphics.fillRect(bx, by, 8, 8);
                    }
                    else {
                        drawTileSheet(GameScreen.bufferGraphics, 0, bx, by - srcOffset);
                    }
                }
            }
        }
    }

    /**
     * Draws the whole strip at the given top-left point; the caller's clip limits it to one tile.
     */
    public static final void drawTileSheet( final Graphics screen, final int id, final int dx, final int dy) {
        screen.drawImage(GameScreen.tileSheet, dx, dy, 20);
    }

    /**
     * Clips the screen to the target rectangle and places the buffer so that source point (srcX,
     * srcY) falls at (dx, dy).
     */
    public static final void blitBuffer( final int srcX, final int srcY, final int w, final int h, final int dx, final int dy) {
        if (GameScreen.graphics == null) {
            return;
        }
        GameScreen.graphics.setClip(dx, dy, w, h);
        GameScreen.graphics.drawImage(GameScreen.buffer, dx - srcX, dy - srcY, 20);
    }

    /**
     * Example: with mapWidth 40, tile (3, 2) has index 83, which is bit 3 of byte 10.
     */
    public static final boolean isBlocked( final int x, final int y) {
        GameScreen.scratch = y * GameScreen.mapWidth + x;
        return (GameScreen.blockedBits[GameScreen.scratch >> 3] & 1 << GameScreen.scratch % 8) != 0;
    }

    /**
     * Marks w by h tiles from (x, y) as blocked, column by column. There is no bounds check, so
     * the area must lie inside the map.
     */
    public static final void blockArea( int x, int y, final int w, final int h) {
        final int minY = y;
        for (int xc = 0; xc < w; ++xc) {
            for (int yc = 0; yc < h; ++yc) {
                setBlocked(x, y);
                ++y;
            }
            y = minY;
            ++x;
        }
    }

    public static final void unblockArea( int x, int y, final int w, final int h) {
        final int minY = y;
        for (int xc = 0; xc < w; ++xc) {
            for (int yc = 0; yc < h; ++yc) {
                clearBlocked(x, y);
                ++y;
            }
            y = minY;
            ++x;
        }
    }

    /**
     * Sets the bit isBlocked reads. clearBlocked clears the same bit.
     */
    public static final void setBlocked( final int x, final int y) {
        GameScreen.scratch = y * GameScreen.mapWidth + x;
        final byte[] blockedBits = GameScreen.blockedBits;
        final int n = GameScreen.scratch >> 3;
        blockedBits[n] |= (byte)(1 << GameScreen.scratch % 8);
    }

    public static final void clearBlocked( final int x, final int y) {
        GameScreen.scratch = y * GameScreen.mapWidth + x;
        final byte[] blockedBits = GameScreen.blockedBits;
        final int n = GameScreen.scratch >> 3;
        blockedBits[n] &= (byte)~(1 << GameScreen.scratch % 8);
    }

    /**
     * Target puts (x, y) at the view centre (40, 44), clamped so the 80x88 view stays inside the
     * map. The camera then moves half the gap, capped at 2 pixels per axis. Example: a gap of 100
     * moves it 2, and a gap of 3 moves it 1.
     */
    public static final void followCamera( final int x, final int y) {
        GameScreen.targetCamX = x - 40;
        GameScreen.targetCamY = y - 44;
        if (GameScreen.targetCamX < 0) {
            GameScreen.targetCamX = 0;
        }
        if (GameScreen.targetCamY < 0) {
            GameScreen.targetCamY = 0;
        }
        if (GameScreen.targetCamX > GameScreen.mapPixelWidth - 80) {
            GameScreen.targetCamX = GameScreen.mapPixelWidth - 80;
        }
        if (GameScreen.targetCamY > GameScreen.mapPixelHeight - 88) {
            GameScreen.targetCamY = GameScreen.mapPixelHeight - 88;
        }
        GameScreen.scratch = GameScreen.targetCamX - GameScreen.cameraX >> 1;
        if (GameScreen.scratch > 2) {
            GameScreen.scratch = 2;
        }
        else if (GameScreen.scratch < -2) {
            GameScreen.scratch = -2;
        }
        GameScreen.cameraX += GameScreen.scratch;
        GameScreen.scratch = GameScreen.targetCamY - GameScreen.cameraY >> 1;
        if (GameScreen.scratch > 2) {
            GameScreen.scratch = 2;
        }
        else if (GameScreen.scratch < -2) {
            GameScreen.scratch = -2;
        }
        GameScreen.cameraY += GameScreen.scratch;
    }

    /**
     * Ticks are stored as a byte, so lengths up to 127 behave as given.
     */
    public static final void shake( final int length) {
        GameScreen.shakeTicks = (byte)length;
    }

    /**
     * Fresh arrays for 24 entries. releaseDrawQueue drops them when the level unloads.
     */
    public static final void initDrawQueue() {
        GameScreen.objCount = (GameScreen.objHead = 0);
        GameScreen.objX = new short[24];
        GameScreen.objY = new short[24];
        GameScreen.objDepth = new short[24];
        GameScreen.objType = new byte[24];
        GameScreen.objFrame = new short[24];
        GameScreen.objW = new byte[24];
        GameScreen.objH = new byte[24];
        GameScreen.objFlags = new byte[24];
        GameScreen.objNext = new byte[24];
    }

    /**
     * Looks up the sprite's six-byte frame: x, y, w, h and anchor offsets. The direction is folded
     * to image row 0, 2 or 4; directions 5 to 7, or flipX, draw mirrored. Example: direction 6
     * uses row 2 mirrored. The pixel offset frameY * image width + frameX lets drawPixels read one
     * frame from the shared pixel array.
     */
    public static final int queueSprite( final short x, final short y, final short type, byte ds, final int layer, final byte drawFlags, final boolean flipX) {
        GameScreen.frameBase = Display2.frameIndex[type << 1];
        GameScreen.tmpFrame = Display2.frameIndex[(type << 1) + 1] * 6;
        GameScreen.unitKind = ds;
        // diagonal directions share the frames of the nearest vertical one
        switch (ds) {
            case 1:
            case 7: {
                ds = 0;
                break;
            }
            case 3:
            case 5: {
                ds = 4;
                break;
            }
        }
        if (ds > 4) {
            ds = (byte)(8 - ds);
        }
        GameScreen.frameX = (short)(Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame++] & 0xFF);
        GameScreen.frameY = (short)(Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame++] & 0xFF);
        GameScreen.frameW = Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame++];
        GameScreen.frameH = Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame++];
        GameScreen.offsetX = Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame++];
        GameScreen.offsetY = Display2.frameData[GameScreen.frameBase + ds][GameScreen.tmpFrame];
        GameScreen.frameIndex = (short)(GameScreen.frameY * Display2.imageWidths[GameScreen.frameBase + ds] + GameScreen.frameX);

        if (GameScreen.unitKind <= 4 && !flipX) {
            return queueDraw((short)(x - GameScreen.offsetX), (short)(y - GameScreen.offsetY), y, (byte)(GameScreen.frameBase + ds), GameScreen.frameIndex, GameScreen.frameW, GameScreen.frameH, layer, drawFlags);
        }
        // A mirrored frame is placed from its right edge, so the anchor stays put. Example: w 16,
        // offsetX 5 and x 40 give a left edge of 29 instead of 35.
        return queueDraw((short)(x - (GameScreen.frameW - GameScreen.offsetX)), (short)(y - GameScreen.offsetY), y, (byte)(GameScreen.frameBase + ds), GameScreen.frameIndex, GameScreen.frameW, GameScreen.frameH, layer, (byte)(drawFlags | 0x8));
    }

    /**
     * Drops the entry when the queue is full or the box is wholly off the 80x88 panel, and returns
     * -1. Otherwise it stores the entry in slot objCount and links it into the list. Layer -1
     * sorts it by depth, and any other layer puts it at that list position. The result is the
     * position it took.
     */
    public static final int queueDraw( final short x, final short y, final short z, final byte sh, final short frame, final byte w, final byte h, final int layer, final byte flags) {
        if (GameScreen.objCount == 24) {
            return -1;
        }
        if (x >= 80) {
            return -1;
        }
        if (x + w < 0) {
            return -1;
        }
        if (y >= 88) {
            return -1;
        }
        if (y + h < 0) {
            return -1;
        }
        GameScreen.objX[GameScreen.objCount] = x;
        GameScreen.objY[GameScreen.objCount] = y;
        GameScreen.objDepth[GameScreen.objCount] = z;
        GameScreen.objType[GameScreen.objCount] = sh;
        GameScreen.objFrame[GameScreen.objCount] = frame;
        GameScreen.objW[GameScreen.objCount] = w;
        GameScreen.objH[GameScreen.objCount] = h;
        GameScreen.objFlags[GameScreen.objCount] = flags;
        byte index = GameScreen.objHead;
        byte prev = -1;
        int pos = 0;
        if (layer == -1) {
            // keep the list sorted by depth
            while (pos < GameScreen.objCount && z >= GameScreen.objDepth[index]) {
                prev = index;
                index = GameScreen.objNext[index];
                ++pos;
            }
            GameScreen.objNext[GameScreen.objCount] = index;
            if (prev != -1) {
                GameScreen.objNext[prev] = GameScreen.objCount;
            }
            else {
                GameScreen.objHead = GameScreen.objCount;
            }
        }
        else {
            while (pos < layer) {
                prev = index;
                index = GameScreen.objNext[index];
                ++pos;
            }
            if (prev == -1) {
                GameScreen.objNext[GameScreen.objCount] = GameScreen.objHead;
                GameScreen.objHead = GameScreen.objCount;
            }
            else {
                GameScreen.objNext[GameScreen.objCount] = index;
                GameScreen.objNext[prev] = GameScreen.objCount;
            }
        }
        ++GameScreen.objCount;
        return pos;
    }

    /**
     * Walks the list from objHead, one step per entry. Sprites are drawn with
     * DirectGraphics.drawPixels in 4444 ARGB format from their pixel offset and image width. Tile
     * entries (flag 2) draw the tile sheet clipped to the entry. Manipulation 8192 is a horizontal
     * flip. An exception on one entry is printed and the walk goes on.
     */
    public static final void drawQueue() {
        byte n = GameScreen.objHead;
        boolean bUseClip = false;
        for (int i = 0; i < GameScreen.objCount; ++i) {
            short[] pGFX;
            int pGFXMax;
            if ((GameScreen.objFlags[n] & 0x2) != 0x0) {
                bUseClip = true;
                pGFX = Display2.imageData[GameScreen.objType[n]];
                pGFXMax = 8;
            }
            else {
                pGFX = Display2.imageData[GameScreen.objType[n]];
                pGFXMax = Display2.imageWidths[GameScreen.objType[n]];
            }
            graphics.setClip(0, 0, 80, 88);
            try {
                if ((GameScreen.objFlags[n] & 0x8) == 0x0) {
                    if (bUseClip) {
                        if ((GameScreen.objFlags[n] & 0x2) == 0x0) {
                            directGraphics.drawPixels(pGFX, true, GameScreen.objFrame[n], pGFXMax, GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n], 0, 4444);
                        }
                        else {
                            graphics.clipRect(GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n]);
                            // Tile entries store tile << 6 as their frame, so shifting right by 6
                            // gives the tile value back. It is then remapped exactly as
                            // renderTiles does.
                            int sy = GameScreen.objFrame[n] >> 6;
                            if (GameScreen.stage != 0 && GameScreen.stage != 4) {
                                if (sy == 15 || sy == 24 || sy == 25 || sy == 28 || sy == 29 || sy == 34 || sy == 35 || sy == 49 || sy >= 58 && sy <= 74) {}
                                else if (sy > 74) {
                                    sy -= 25;
                                }
                                else if (sy > 49) {
                                    sy -= 8;
                                }
                                else if (sy > 35) {
                                    sy -= 7;
                                }
                                else if (sy > 29) {
                                    sy -= 5;
                                }
                                else if (sy > 25) {
                                    sy -= 3;
                                }
                                else if (sy > 15) {
                                    --sy;
                                }
                            }
                            else if (sy >= 37 && sy <= 44 || sy >= 50 && sy <= 62 || sy == 81 || sy == 83 || sy == 84) {}
                            else if (sy > 84) {
                                sy -= 24;
                            }
                            else if (sy > 81) {
                                sy -= 22;
                            }
                            else if (sy > 62) {
                                sy -= 21;
                            }
                            else if (sy > 44) {
                                sy -= 8;
                            }
                            graphics.drawImage(GameScreen.tileSheet, GameScreen.objX[n], GameScreen.objY[n] - (sy << 3), 20);
                        }
                    }
                    else {
                        directGraphics.drawPixels(pGFX, true, GameScreen.objFrame[n], pGFXMax, GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n], 0, 4444);
                    }
                }
                else if (bUseClip) {
                    if ((GameScreen.objFlags[n] & 0x2) == 0x0) {
                        directGraphics.drawPixels(pGFX, true, GameScreen.objFrame[n], pGFXMax, GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n], 0, 4444);
                    }
                    else {
                        graphics.setClip(GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n]);
                        int sy = GameScreen.objFrame[n] >> 6;
                        if (GameScreen.stage != 0 && GameScreen.stage != 4) {
                            if (sy == 15 || sy == 24 || sy == 25 || sy == 28 || sy == 29 || sy == 34 || sy == 35 || sy == 49 || sy >= 58 && sy <= 74) {}
                            else if (sy > 74) {
                                sy -= 25;
                            }
                            else if (sy > 49) {
                                sy -= 8;
                            }
                            else if (sy > 35) {
                                sy -= 7;
                            }
                            else if (sy > 29) {
                                sy -= 5;
                            }
                            else if (sy > 25) {
                                sy -= 3;
                            }
                            else if (sy > 15) {
                                --sy;
                            }
                        }
                        else if (sy >= 37 && sy <= 44 || sy >= 50 && sy <= 62 || sy == 81 || sy == 83 || sy == 84) {}
                        else if (sy > 84) {
                            sy -= 24;
                        }
                        else if (sy > 81) {
                            sy -= 22;
                        }
                        else if (sy > 62) {
                            sy -= 21;
                        }
                        else if (sy > 44) {
                            sy -= 8;
                        }
                        Display2.directGraphics.drawImage(GameScreen.tileSheet, GameScreen.objX[n], GameScreen.objY[n] - (sy << 3), 20, 8192);
                    }
                }
                else {
                    directGraphics.drawPixels(pGFX, true, GameScreen.objFrame[n], pGFXMax, GameScreen.objX[n], GameScreen.objY[n], GameScreen.objW[n], GameScreen.objH[n], 8192, 4444);
                }
            }
            catch (Exception e) {
                System.out.println("dq exception -");
            }
            n = GameScreen.objNext[n];
        }
    }

    /**
     * Loops over slots by insertion index, not list order. Tile entries added along the way carry
     * only flag 2, so the growing count never makes this loop check them again.
     */
    public static final void queueOccluders() {
        for (int i = 0; i < GameScreen.objCount; ++i) {
            if ((GameScreen.objFlags[i] & 0x1) != 0x0 && (GameScreen.objFlags[i] & 0x10) == 0x0) {
                queueOccludersFor(i);
            }
        }
    }

    /**
     * Re-queues map tiles that stand in front of a queued sprite, so they are drawn over it. A
     * tile qualifies when flag 0x20 is set and its depth is greater than the sprite's. Example:
     * cameraY 40, tile row 10 and low flag bits 2 give (10 + 2) * 8 - 40 = 56, which covers a
     * sprite at depth 50.
     */
    public static final void queueOccludersFor( final int layer) {
        // The sprite's screen box is turned back into a map tile range. A box that starts off the
        // map's left or top edge is clipped to column or row 0.
        GameScreen.tmpTileX = (GameScreen.objX[layer] + GameScreen.cameraX) / 8;
        GameScreen.tmpTileY = (GameScreen.objY[layer] + GameScreen.cameraY) / 8;
        GameScreen.tmpCols = (GameScreen.objX[layer] + GameScreen.cameraX + GameScreen.objW[layer]) / 8 - GameScreen.tmpTileX + 1;
        GameScreen.tmpRows = (GameScreen.objY[layer] + GameScreen.cameraY + GameScreen.objH[layer]) / 8 - GameScreen.tmpTileY + 1;
        if (GameScreen.tmpTileX < 0) {
            GameScreen.tmpCols += GameScreen.tmpTileX;
            GameScreen.tmpTileX = 0;
        }
        if (GameScreen.tmpTileY < 0) {
            GameScreen.tmpRows += GameScreen.tmpTileY;
            GameScreen.tmpTileY = 0;
        }
        int tdx = GameScreen.tmpTileX + GameScreen.tmpTileY * GameScreen.mapWidth;
        for (int y = 0; y < GameScreen.tmpRows; ++y) {
            for (int x = 0; x < GameScreen.tmpCols; ++x) {
                // Tiles past the right or bottom edge are skipped, but the index still moves so
                // later tiles line up.
                if (GameScreen.tmpTileX < GameScreen.mapWidth && GameScreen.tmpTileY < GameScreen.mapHeight) {
                    GameScreen.curTile = (GameScreen.tileMap[tdx] & 0xFF);
                    // redraw tiles that stand in front of this sprite
                    if ((GameScreen.tileFlags[GameScreen.curTile] & 0x20) != 0x0 && (GameScreen.tmpTileY + (GameScreen.tileFlags[GameScreen.curTile] & 0x3)) * 8 - GameScreen.cameraY > GameScreen.objDepth[layer]) {
                        queueTile(GameScreen.curTile, GameScreen.tmpTileX, GameScreen.tmpTileY);
                    }
                }
                ++tdx;
                ++GameScreen.tmpTileX;
            }
            tdx += GameScreen.mapWidth - GameScreen.tmpCols;
            GameScreen.tmpTileX -= GameScreen.tmpCols;
            ++GameScreen.tmpTileY;
        }
    }

    /**
     * Queues one 8x8 tile entry in screen coordinates. Its depth is its top plus 8 for each row in
     * its low flag bits, so the sorted list places it after sprites above that line.
     */
    public static final void queueTile( final int tile, final int tx, final int ty) {
        final int dx = tx * 8;
        final int dy = ty * 8;
        final int ddx = dx - GameScreen.cameraX;
        final int ddy = dy - GameScreen.cameraY;
        queueDraw((short)ddx, (short)ddy, (short)(ddy + (GameScreen.tileFlags[tile] & 0x3) * 8), (byte)0, (short)(tile << 6), (byte)8, (byte)8, -1, (byte)2);
    }

    public static final void releaseDrawQueue() {
        GameScreen.objX = null;
        GameScreen.objY = null;
        GameScreen.objDepth = null;
        GameScreen.objType = null;
        GameScreen.objFrame = null;
        GameScreen.objW = null;
        GameScreen.objH = null;
        GameScreen.objFlags = null;
        GameScreen.objNext = null;
    }

    /**
     * Fills all 24 slots with fresh, inactive actors.
     */
    public static final void createSprites() {
        GameScreen.sprites = new ActorScript[24];
        for (int i = 0; i < 24; ++i) {
            GameScreen.sprites[i] = new ActorScript();
        }
    }

    /**
     * Each active sprite updates twice per tick, and four times during stage-0 autopilot. The
     * player's collision check is skipped during hitCooldown's grace bits, while the other active
     * sprites are checked every tick. Always returns true.
     */
    public static final boolean updateSprites() {
        for (int i = 0; i < 24; ++i) {
            if (GameScreen.sprites[i].active) {
                GameScreen.sprites[i].update();
                GameScreen.sprites[i].update();
            }
        }
        if (GameScreen.autoPilot && GameScreen.stage == 0) {
            for (int i = 0; i < 24; ++i) {
                if (GameScreen.sprites[i].active) {
                    GameScreen.sprites[i].update();
                    GameScreen.sprites[i].update();
                }
            }
        }
        if ((GameScreen.hitCooldown & 0x4) == 0x0) {
            GameScreen.sprites[0].checkCollision();
        }
        for (int i = 1; i < 24; ++i) {
            if (GameScreen.sprites[i].active) {
                GameScreen.sprites[i].checkCollision();
            }
        }
        return true;
    }

    /**
     * Spawns every entry of route idx whose row lies in [vp1, horizontal) and whose state is 0, at
     * column hp1. Successful spawns are marked 1. When the rows run out, the out-of-range index
     * throws and the catch ends the scan.
     */
    private static void spawnColumn( final int idx, final int vp1, final int horizontal, final int hp1) {
        int n = 0;
        try {
            while (GameScreen.routes[idx][n] < vp1) {
                n += 3;
            }
            while (GameScreen.routes[idx][n] < horizontal) {
                if (GameScreen.routes[idx][n + 2] == 0 && spawnActor(GameScreen.routes[idx][n + 1], hp1, GameScreen.routes[idx][n], idx, n, true) != null) {
                    GameScreen.routes[idx][n + 2] = 1;
                }
                n += 3;
            }
        }
        catch (Exception e) { }
    }

    /**
     * Checks only the entries whose row equals vp1 or vp2, the top and bottom edge rows of the
     * view. The scan stops at the first row past vp2.
     */
    private static void spawnColumnEdges( final int idx, final int vp1, final int vp2, final int hp1) {
        for (int n = 0; n < GameScreen.routes[idx].length && GameScreen.routes[idx][n] <= vp2; n += 3) {
            if (GameScreen.routes[idx][n] == vp1 || GameScreen.routes[idx][n] == vp2) {
                if (GameScreen.routes[idx][n + 2] == 0 && spawnActor(GameScreen.routes[idx][n + 1], hp1, GameScreen.routes[idx][n], idx, n, true) != null) {
                    GameScreen.routes[idx][n + 2] = 1;
                }
            }
        }
    }

    /**
     * The tile window reaches one tile outside the view on each side. Example: camera (40, 16)
     * gives columns 4 to 17 and rows 1 to 17, with the last row capped to the map. A full scan
     * spawns everything in the window. Otherwise only the edge columns are scanned fully and inner
     * columns on the edge rows.
     */
    public static final void spawnVisible( final boolean fullScan) {
        int tileDispX1 = GameScreen.cameraX / 8;
        int tileDispY1 = GameScreen.cameraY / 8;
        int tileDispX2 = tileDispX1 + 11 + 1;
        int tileDispY2 = tileDispY1 + 15;
        if (tileDispX1 != 0) {
            --tileDispX1;
        }
        if (tileDispY1 != 0) {
            --tileDispY1;
        }
        if (tileDispY2 >= GameScreen.mapHeight) {
            tileDispY2 = GameScreen.mapHeight - 1;
        }
        if (!fullScan) {
            for (int i = 0; i < GameScreen.routeTable.length; i += 2) {
                final int n = i >> 1;
                if (GameScreen.routeTable[i] == tileDispX1 || GameScreen.routeTable[i] == tileDispX2) {
                    spawnColumn(n, tileDispY1, tileDispY2, GameScreen.routeTable[i]);
                }
                if (GameScreen.routeTable[i] > tileDispX1 && GameScreen.routeTable[i] < tileDispX2) {
                    spawnColumnEdges(n, tileDispY1, tileDispY2, GameScreen.routeTable[i]);
                }
                if (GameScreen.routeTable[i] > tileDispX2) {
                    return;
                }
            }
        }
        else {
            for (int i = 0; i < GameScreen.routeTable.length; i += 2) {
                int n = i >> 1;
                if (GameScreen.routeTable[i] >= tileDispX1 && GameScreen.routeTable[i] <= tileDispX2) {
                    spawnColumn(n, tileDispY1, tileDispY2, GameScreen.routeTable[i]);
                }
                else if (GameScreen.routeTable[i] > tileDispX2) {
                    return;
                }
            }
        }
    }

    /**
     * Types 109, 82 to 90 and 95 to 98 are never spawned here. The new actor takes the first
     * inactive of the 24 slots, or null comes back when none is free. Type data gives the anims,
     * rate, flags, direction and param. With tiles, the packed offset adds (value >> 9, low byte
     * >> 1) pixels; for example, 4112 gives (8, 8).
     */
    public static final ActorScript spawnActor( final int type, final int x, final int y, final int route, final int path, final boolean tiles) {
        if (type == 109) {
            return null;
        }
        if ((type >= 82 && type <= 90) || (type >= 95 && type <= 98)) {
            return null;
        }
        final int t = type & 0xFF;
        for (int i = 0; i < 24; ++i) {
            if (!GameScreen.sprites[i].active) {
                final int tidx = t * 8;
                GameScreen.sprites[i].active = true;
                GameScreen.sprites[i].flags = GameScreen.objData[tidx + 4];
                GameScreen.sprites[i].direction = (byte) GameScreen.objData[tidx + 3];
                GameScreen.sprites[i].subtype = 0;
                GameScreen.sprites[i].param = (byte) GameScreen.objData[tidx + 7];
                if (tiles) {
                    // Positions are stored in 8.8 fixed point, so tile 3 with an 8-pixel offset
                    // gives (24 + 8) << 8 = 8192.
                    GameScreen.sprites[i].xFine = (x * 8 + (GameScreen.objData[tidx + 6] >> 9) << 8);
                    GameScreen.sprites[i].yFine = (y * 8 + ((GameScreen.objData[tidx + 6] & 0xFF) >> 1) << 8);
                    // routeIndex and routeEntry remember the route and triple the actor came from.
                    // This lets releaseActor write back its state. Actors with -1 have no route
                    // slot.
                    GameScreen.sprites[i].routeIndex = (byte) route;
                    GameScreen.sprites[i].routeEntry = (byte) path;
                    GameScreen.sprites[i].groupId = (byte) t;
                }
                else {
                    GameScreen.sprites[i].xFine = x << 8;
                    GameScreen.sprites[i].yFine = y << 8;
                    GameScreen.sprites[i].routeIndex = -1;
                    GameScreen.sprites[i].routeEntry = -1;
                    GameScreen.sprites[i].groupId = -1;
                }
                GameScreen.sprites[i].x = GameScreen.sprites[i].xFine >> 8;
                GameScreen.sprites[i].y = GameScreen.sprites[i].yFine >> 8;
                if (GameScreen.objData[tidx + 0] != -1) {
                    GameScreen.sprites[i].animBody.setStateAndRate((byte) GameScreen.objData[tidx + 0], (byte) GameScreen.objData[tidx + 5]);
                }
                if (GameScreen.objData[tidx + 1] != -1) {
                    GameScreen.sprites[i].animMain.setStateAndRate((byte) GameScreen.objData[tidx + 1], (byte) GameScreen.objData[tidx + 5]);
                }
                if (GameScreen.objData[tidx + 2] != -1) {
                    GameScreen.sprites[i].animOverlay.setStateAndRate((byte) GameScreen.objData[tidx + 2], (byte) GameScreen.objData[tidx + 5]);
                }
                // Actors with flag 0x80 get the same movement runner the player gets in loadLevel.
                if ((GameScreen.sprites[i].flags & 0x80) != 0x0) {
                    GameScreen.sprites[i].extraAnim = new ScriptRunner(ScriptRunner.STATE_MOVE);
                    GameScreen.sprites[i].extraAnim.setStateAndRate((byte) 7, (byte) 2);
                }
                return GameScreen.sprites[i];
            }
        }
        return null;
    }

    /**
     * Puts an actor back into its route state and clears its slot. Flag 0x100 keeps the actor; the
     * player's flags from loadLevel include it. Flag 0x40 without 0x4 marks the entry -1, so it
     * never returns, and 0x40 with 0x4 starts a 60 countdown. Other actors can spawn again when
     * next seen, and groupId is written back as the entry's type.
     */
    public static final void releaseActor( final ActorScript s) {
        if ((s.flags & 0x100) != 0x0) {
            return;
        }
        if ((s.flags & 0x40) != 0x0 && (s.flags & 0x4) == 0x0) {
            GameScreen.routes[(s.routeIndex & 0xFF)][(s.routeEntry & 0xFF) + 2] = -1;
            s.reset();
            return;
        }
        if (s.routeIndex != -1) {
            if ((s.flags & 0x40) != 0x0) {
                GameScreen.routes[(s.routeIndex & 0xFF)][(s.routeEntry & 0xFF) + 2] = 60;
            }
            else {
                GameScreen.routes[(s.routeIndex & 0xFF)][(s.routeEntry & 0xFF) + 2] = 0;
            }
            GameScreen.routes[(s.routeIndex & 0xFF)][(s.routeEntry & 0xFF) + 1] = s.groupId;
        }
        s.reset();
    }

    /**
     * Respawn countdowns tick only when framePhase is 0. Reaching 1 is turned straight into 0, so
     * the value 1 never means "used" here and the entry becomes spawnable again.
     */
    private static void tickRespawns() {
        if (Display2.framePhase != 0) {
            return;
        }
        for (int i = 0; i < GameScreen.routes.length; ++i) {
            for (int j = 0; j < GameScreen.routes[i].length; j += 3) {
                // Example: a state of 60 from releaseActor needs 59 decrements to reach 1, and 1
                // is then turned into 0.
                if (GameScreen.routes[i][j + 2] > 1) {
                    GameScreen.routes[i][j + 2]--;
                    if (GameScreen.routes[i][j + 2] == 1) {
                        GameScreen.routes[i][j + 2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Points the actor at the first spawn point of that type, found by an unsigned match. With no
     * match, the actor's target stays unchanged.
     */
    public static final void setSpawnTarget( final ActorScript s, final int typ) {
        final int t = typ & 0xFF;
        for (int i = 0; i < GameScreen.spawnTypes.length; ++i) {
            if ((GameScreen.spawnTypes[i] & 0xFF) == t) {
                s.targetX = GameScreen.spawnPositions[i << 1];
                s.targetY = GameScreen.spawnPositions[(i << 1) + 1];
                return;
            }
        }
    }

    /**
     * Collects spawn points within 128 pixels on both axes, not at the actor's own spot, for which
     * castRay returns true. Points that pass isInSight at range 16 go in nearbyA, the rest in
     * nearbyB, up to five each. One type is picked at random, from nearbyA if it has any, and
     * setSpawnTarget then looks the point up by type.
     */
    public static final void pickNearbySpawn( final ActorScript s) {
        GameScreen.nearbyCount = 0;
        GameScreen.nearbyTypeCount = 0;
        GameScreen.boundMinX = s.x - 128;
        GameScreen.boundMaxX = s.x + 128;
        GameScreen.boundMinY = s.y - 128;
        GameScreen.boundMaxY = s.y + 128;
        for (short i = 0; i < GameScreen.spawnCount; ++i) {
            if (GameScreen.spawnPositions[i << 1] > GameScreen.boundMinX && GameScreen.spawnPositions[i << 1] < GameScreen.boundMaxX && GameScreen.spawnPositions[(i << 1) + 1] > GameScreen.boundMinY && GameScreen.spawnPositions[(i << 1) + 1] < GameScreen.boundMaxY && (s.x != GameScreen.spawnPositions[i << 1] || s.y != GameScreen.spawnPositions[(i << 1) + 1]) && s.castRay(GameScreen.spawnPositions[i << 1], GameScreen.spawnPositions[(i << 1) + 1])) {
                if (s.isInSight(GameScreen.spawnPositions[i << 1], GameScreen.spawnPositions[(i << 1) + 1], 16)) {
                    if (GameScreen.nearbyTypeCount < GameScreen.nearbyA.length) {
                        GameScreen.nearbyA[GameScreen.nearbyTypeCount++] = GameScreen.spawnTypes[i];
                    }
                }
                else if (GameScreen.nearbyCount < GameScreen.nearbyB.length) {
                    GameScreen.nearbyB[GameScreen.nearbyCount++] = GameScreen.spawnTypes[i];
                }
            }
        }
        if (GameScreen.nearbyTypeCount != 0) {
            setSpawnTarget(s, GameScreen.nearbyA[Display2.randomRange(0, GameScreen.nearbyTypeCount)]);
        }
        else if (GameScreen.nearbyCount != 0) {
            setSpawnTarget(s, GameScreen.nearbyB[Display2.randomRange(0, GameScreen.nearbyCount)]);
        }
    }

    /**
     * One piece at the centre with loopCount 0, two within 8 pixels with loopCount 3 to 6, and
     * three within 12 pixels with loopCount 5 to 8. Clearing the throw point sends updateCamera
     * back to focusSprite.
     */
    public static final void explode( final int dx, final int dy) {
        ActorScript.setWaypoint(dx, dy);
        shake(32);
        // spawnActor returns null when all 24 sprite slots are taken: that piece is left out.
        ActorScript piece;
        if ((piece = spawnActor(10, dx, dy, -1, -1, false)) != null) {
            piece.animMain.loopCount = 0;
        }
        for (int i = 0; i < 2; ++i) {
            if ((piece = spawnActor(10, dx + Display2.randomRange(-8, 8), dy + Display2.randomRange(-8, 8), -1, -1, false)) != null) {
                piece.animMain.loopCount = (byte) Display2.randomRange(3, 6);
            }
        }
        for (int i = 0; i < 3; ++i) {
            if ((piece = spawnActor(10, dx + Display2.randomRange(-12, 12), dy + Display2.randomRange(-12, 12), -1, -1, false)) != null) {
                piece.animMain.loopCount = (byte) Display2.randomRange(5, 8);
            }
        }
        GameScreen.throwX = -1;
        GameScreen.throwY = -1;
    }

    /**
     * Each entry is two bytes, low byte first. Example: bytes 0x34 then 0x12 give 0x1234. An odd
     * last byte would throw.
     */
    public static final void loadObjectData() {
        final byte[] bData = Display2.readResource("obj.bin");
        GameScreen.objData = new short[bData.length >> 1];
        // little-endian 16-bit entries
        for (int i = 0; i < bData.length; i += 2) {
            GameScreen.objData[i >> 1] = (short)((bData[i + 1] << 8 & 0xFF00) | (bData[i] & 0xFF));
        }
    }
}
