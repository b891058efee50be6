/*
 * Runs the game's canvas side: a fixed 62 ms frame clock, key events turned into per-slot state
 * bits, packed resource files read by name, settings and progress kept in a record store, PNGs
 * turned into 4444 pixel arrays for sprite frames, and the popup, HUD, inventory and menu drawing
 * and input. Nearly all state is static and shared with GameScreen, which calls paint, reads the
 * key helpers and gets its values saved and restored here. The constructor loads the text table
 * first. loadIndex must run before anything calls readResource, since names resolve only through
 * the index it fills. loadTexts (which loads images and frame data) and initGame follow, and
 * releaseGame drops the large arrays again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas whose Runnable loop repaints roughly every 10 ms. Most of its behavior is in
 * static helpers that use the static fields below.
 */
public final class Display2
        extends FullCanvas
        implements Runnable {

    /**
     * Timestamps in milliseconds from System.currentTimeMillis, updated only by waitForFrame.
     */
    public long prevFrameTime;
    public long frameTime;
    public long nextFrameTime;
    /**
     * Counts frames modulo 16 (0..15). tickCount below counts frames without wrapping.
     */
    public static int framePhase;

    public static int tickCount;

    public static MIDlet midlet;

    /**
     * Bit masks filled from the event thread, one bit per slot from keyToAction, and consumed and
     * zeroed by updateKeys.
     */
    public static int keysPressed;
    public static int keysReleased;
    /**
     * One state per key slot: bit 2 means newly pressed this frame and bit 4 means held. The
     * states are 0, 6 on the first frame of a press and 4 after that.
     */
    public static int[] keyStates;

    public static boolean visible;
    public static DirectGraphics directGraphics;
    public boolean running;

    /**
     * Number of key slots. Slot bits must fit one int, and keyToAction returns at most 22.
     */
    public static int keyCount = 23;

    /**
     * Slot groups for each direction. Slots 1, 3, 7 and 9 each sit in one vertical and one
     * horizontal group, so those keys act as diagonals.
     */
    public static final int[] menuUpKeys = {1, 2, 3, 15};
    public static final int[] menuDownKeys = {7, 8, 9, 16};
    public static final int[] leftKeys = {1, 4, 7, 17};
    public static final int[] rightKeys = {3, 6, 9, 18};
    public static final int[] selectKeys = {5, 19};

    /**
     * Set on soft key press outside the slot bitmask. updateMenu reads and clears them.
     */
    public static boolean leftSoftPressed = false;
    public static boolean rightSoftPressed = false;

    /**
     * Text table indexed by number, with 139 entries after loadTextFile. Many entries have '|'
     * line breaks inserted by wrapText.
     */
    public static String[] texts;

    /**
     * Filled by loadIndex. dataSize is the byte length of one bin file, and the four arrays are
     * parallel per entry: name, size, starting bin number and byte offset within that bin.
     */
    private static int dataSize;
    private static int entryCount;
    private static int[] entrySizes;
    private static int[] entryBins;
    private static int[] entryOffsets;
    private static String[] entryNames;
    /**
     * Stream of the bin file currently read. openResource opens it and closeBin closes it.
     */
    private static InputStream binStream;

    /**
     * Read state for readResource: byte position in the current bin, index entry found and number
     * of the bin being read.
     */
    private static int binPos;
    private static int entryIndex;
    private static int binIndex;

    /**
     * Settings and progress that loadSave and saveGame move to and from the record store. Toggles
     * hold 0 or 1.
     */
    public static boolean hasSave;
    public static int musicOn;
    public static int soundOn;
    public static int hintOn;
    public static short progress;

    public static Random random = new Random();

    /**
     * Image resource names indexed by resource id. Empty slots have no image or frame file, and
     * drawFrame reaches direction images as consecutive ids after a base id.
     */
    private static final String[] resourceNames = {
            "shadow", "pickups", "", "", "", "", "hostages", "", "bruceu", "", "brucer", "", "bruced", "",
            "", "", "", "", "", "", "", "", "", "", "door", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "props", "", "liftdoor", "garage", "offices"
    };

    public static final int resourceCount = resourceNames.length;

    /**
     * Per resource id: 4444 ARGB pixels from imageToPixels and the pixel width used as scan length
     * when drawing.
     */
    public static short[][] imageData;
    public static int[] imageWidths;

    /**
     * frameIndex holds two bytes per frame uid: base resource id and record number. frameData
     * holds each resource's ".fr" records of six bytes.
     */
    public static byte[] frameIndex;
    public static byte[][] frameData;

    /**
     * Scratch values for the frame drawFrame is drawing: source x, y, width, height and pivot.
     * Being static, the frame helpers share them and are not reentrant.
     */
    private static short ox;
    private static short oy;
    private static byte ow;
    private static byte oh;
    private static byte px;
    private static byte py;

    private static byte frameBase;
    private static byte frameDir;
    private static int frameOffset;
    private static int drawX;
    private static int drawY;

    /**
     * Bytes of the last PNG read by loadPngTo, passed to Image.createImage by the callers.
     */
    private static byte[] pendingPng;

    /**
     * Wrapped text of the open popup. Non-null means a popup is open, and showPopup ignores new
     * requests until closePopup clears it.
     */
    public static String popupText = null;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupX;
    public static int popupY;

    /**
     * Vertical scroll of popup text in pixels. It stays between 0 and -(lines - 1) * lineHeight
     * and becomes more negative as the text moves up.
     */
    public static int scrollOffset = 0;

    public static int popupPad;
    public static int popupIndent;

    /**
     * True for a popup that closes itself after timerLimit draws. It also hides action boxes and
     * arrows.
     */
    public static boolean popupTimed;

    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Height of one text row, set to 13 by setLineHeight. Wrapped text drawing, popup scrolling
     * and menu layout all step by it.
     */
    private static int lineHeight;

    /**
     * Text index of the popup title or -1 for no title, and a frame uid drawn beside the title or
     * -1.
     */
    public static int titleIndex;
    public static int iconIndex;

    /**
     * timerTicks counts drawPopup calls for a timed popup, which closes once it exceeds
     * timerLimit.
     */
    public static int timerTicks;
    public static int timerLimit;

    /**
     * Indices into GameScreen.actionLabels for the popup's two soft key actions, -1 when absent.
     * activatePopupAction passes them to GameScreen.handleEvent.
     */
    public static int leftAction;
    public static int rightAction;
    /**
     * Set by drawPopup from the last draw and read by scrollPopup, so scrolling works from the
     * state of the previous frame.
     */
    public static boolean canScrollUp;
    public static boolean canScrollDown;

    private static int panelX;
    private static int panelY;

    /**
     * Seven parallel per-item arrays sized by initItems. updateItem changes position, timer and
     * flag.
     */
    public static int[] itemTimers;
    public static int[] itemCounts;

    public static int[] itemStates;
    public static int[] itemFlags;
    /**
     * Seven HUD slots: an id and a current value per slot, refreshed each drawHud call.
     */
    public static int[] hudKeys;
    public static int[] hudIds;
    public static int[] hudValues;
    public static int hudFlags;
    public static int overlayColor;

    /**
     * Menu state: menuId indexes menuScripts. menuType and menuCode are its first two bytes, and
     * menuLength is its number of two-byte entries.
     */
    public static String menuText;
    /**
     * Code 50 draws a one-line selector bar, and code 51 draws a scrollable text page from
     * menuText.
     */
    public static byte menuType;
    public static byte menuCode;
    public static int menuId;
    public static int menuLength;
    public static int menuX;
    public static int menuY;
    public static int textX;
    public static int textY;
    public static int textWidth;
    public static int textHeight;
    /**
     * Pixel scroll of a text page, 0 or negative. updateMenu changes it by lineHeight + 2 per
     * frame while an arrow shows.
     */
    public static int scrollPos;
    public static int rowHeight;
    /**
     * selIndex is the odd script index of the selected entry's action byte, starting at 3. selPos
     * is its 0-based entry number, so selIndex = 3 + 2 * selPos; text pages set both to -1.
     */
    public static int selIndex;
    public static int selPos;
    /**
     * Counts menu changes made through runScript. A right soft press goes back only when it is
     * above zero, or on menu 8.
     */
    public static int actionCount;
    /**
     * Whether drawMenu showed the text page's scroll arrows last frame. updateMenu scrolls only in
     * a direction whose arrow is shown.
     */
    public static boolean scrollUpShown;
    public static boolean scrollDownShown;


    /**
     * Each row is [type, code] followed by two-byte entries read as the code shows: the even byte
     * of entry n is a text index drawn by drawMenu, and the odd byte is the action runScript
     * takes. For code 51 the byte after the code is the page's text index. Row 10 is rebuilt at
     * runtime by setMenu.
     */
    public static final byte[][] menuScripts = {
            {51, 0x32, 0x31, 32, 0x38, 2, 0x5d, 4, 0x59, 3, 0x32, 33,},   /* 0x00 */
            {51, 0x32, 0x34, 10, 0x31, 32, 0x38, 2, 0x5d, 4, 0x59, 3,    /* 0x01 */
             0x32, 33
            },

            {56, 0x32, 0x5b, 39, 0x5c, 40, },       /* 0x02 */
            {0x59, 51, 0x5a, },       /* 0x03 */
            {0x5d, 51, 0x5e, },       /* 0x04 */
            {0x5b, 51, 0x5b, },       /* 0x05 */
            {0x5c, 51, 0x5c, },       /* 0x06 */
            {0x5f, 0x32, 0x34, 38, 0x5d, 4, 51, 33,   },   /* 0x07 */
            {0x64, 0x32, 0x64, 42, },       /* 0x08 */
            {0x5f, 0x32, 0x34, 38, 0x32, 33, 0x6e, 43, },   /* 0x09 */
            {52, 0x32, 0x65, 41, },       /* 0x0a */

    };


    /**
     * Makes this canvas current and loads the text table, so texts is filled before loadTexts or
     * any menu reads it.
     */
    public Display2(MIDlet midlet) {

        // midlet is static, so this write is what readResource and loadIndex later use to find
        // resources.
        this.midlet = midlet;
        keyStates = new int[keyCount];
        visible = true;
        Display.getDisplay(midlet).setCurrent(this);
        loadVersionText();
    }

    /**
     * Requests a repaint and blocks until paint has run, so one game frame is drawn before the
     * caller moves on.
     */
    public final void flushFrame() {
        repaint();
        serviceRepaints();
    }

    /**
     * Fetches the Nokia DirectGraphics for each new Graphics before the visibility check, so
     * directGraphics follows the current context even when nothing is drawn.
     */
    public final void paint(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);

        if (!visible) {
            return;
        }
        GameScreen.paint(g);
    }

    /**
     * Pausing goes through the same path as the system hiding the canvas.
     */
    public final void pause() {
        hideNotify();
    }

    public final void showNotify() {
        visible = true;
    }

    /**
     * Drawing stops until showNotify. In screen mode 5 the game is paused and the direction slots
     * plus slot 11 are zeroed, so a key held while hidden does not stay held when play resumes.
     */
    public final void hideNotify() {
        System.gc();
        visible = false;
        if (GameScreen.screenMode == 5) {
            GameScreen.pause();

            clearKeys(menuDownKeys);
            clearKeys(menuUpKeys);
            clearKeys(rightKeys);
            clearKeys(leftKeys);
            keyStates[11] = 0;
        }
    }

    /**
     * Keeps a 62 ms frame step, about 16 frames a second. When ahead it sleeps to the planned time
     * and plans the next one 62 ms later. When late it plans from now instead of catching up, so a
     * slow frame never causes a burst of short ones.
     */
    public final void waitForFrame() {
        prevFrameTime = frameTime;
        frameTime = System.currentTimeMillis();
        try {
            if (nextFrameTime > frameTime) {
                synchronized (this) {
                    Thread.sleep(nextFrameTime - frameTime);
                    nextFrameTime += 62L;
                }
            } else {
                // Late frames reset the schedule, for example finishing at 1000 ms with
                // nextFrameTime 950 plans the next frame for 1062.
                nextFrameTime = frameTime + 62L;
                Thread.yield();
            }
        } catch (InterruptedException ie) {
        }
        // framePhase wraps to 0 when it reaches 16, while tickCount keeps counting.
        Display2.framePhase++;
        Display2.tickCount++;
        if (Display2.framePhase == 16) {
            Display2.framePhase = 0;
        }
    }

    /**
     * Repaints with a 10 ms pause until cleanup sets running to false. serviceRepaints makes each
     * paint finish before the sleep.
     */
    public final void run() {
        this.running = true;
        while (this.running) {
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ends the repaint loop of run().
     */
    public final void cleanup() {
        running = false;
    }



    /**
     * Clip to the whole 128 by 128 drawing area.
     */
    public static final void clipFull(Graphics g) {
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Clip to the left 80 by 88 panel, the area drawHud separates with lines at x 80 and y 87.
     */
    public static final void clipPanel(Graphics g) {
        g.setClip(0, 0, 80, 88);
    }


    /**
     * Maps a key code to a slot number or -1. Digit codes 48..57 map to slots 0..9, star and pound
     * to 10 and 11, and the soft keys to 12 and 13. Slots 14, 20 and 21 are never produced.
     */
    public static final synchronized int keyToAction(int keyCode) {


        switch (keyCode) {
            case 48:
                return 0;
            case 49:
                return 1;
            case 50:
                return 2;
            case 51:
                return 3;
            case 52:
                return 4;
            case 53:
                return 5;
            case 54:
                return 6;
            case 55:
                return 7;
            case 56:
                return 8;
            case 57:
                return 9;


            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;

            case FullCanvas.KEY_SOFT_LEFT:
                return 12;

            case FullCanvas.KEY_SOFT_RIGHT:
                return 13;

            // The negative codes fill the slots used by the direction and select arrays: 15 up
            // group, 16 down, 17 left, 18 right, 19 select, plus slot 22.
            case -3:
                return 17;
            case -1:
                return 15;

            case -4:
                return 18;
            case -2:
                return 16;

            case -11:
                return 22;
            case -5:
                return 19;


        }

        // Unmapped codes give -1, and both key handlers then ignore the event.
        return -1;
    }

    /**
     * Runs on the event thread and only sets bits. Slot states change later in updateKeys, so a
     * press lands at a frame boundary.
     */
    public final void keyPressed(int keyCode) {
        int internalKey;

        // Soft keys also set their own flags, which the menu reads directly without waiting for
        // updateKeys.
        if (keyCode == FullCanvas.KEY_SOFT_LEFT) {
            leftSoftPressed = true;
        } else if (keyCode == FullCanvas.KEY_SOFT_RIGHT) {
            rightSoftPressed = true;
        }
        if ((internalKey = keyToAction(keyCode)) != -1) {
            keysPressed |= 1 << internalKey;
        }
    }

    /**
     * A release only sets its bit. updateKeys clears the slot, ahead of any press bit for the same
     * slot in that frame.
     */
    public final void keyReleased(int keyCode) {
        int internalKey;

        if ((internalKey = keyToAction(keyCode)) != -1) {
            keysReleased |= 1 << internalKey;
            return;
        }
    }

    /**
     * Call once per frame. For each slot: a release clears it to 0. Otherwise a state with the
     * new-press bit drops to held (4), and a fresh press on a slot not held becomes 6. A press is
     * therefore "just pressed" for exactly one call and then held until released.
     */
    public static final void updateKeys() {
        int mask = 1;
        for (int i = 0; i < Display2.keyCount; i++) {
            // mask walks bit i in step with slot i, so slot 5 tests 1 << 5.
            if ((Display2.keysReleased & mask) != 0) {
                Display2.keyStates[i] = 0;
            } else {
                // This runs before the press test, so a slot pressed last frame loses bit 2 now. A
                // repeated press bit while held cannot restore it because the slot already has bit
                // 4.
                if ((Display2.keyStates[i] & 0x2) != 0) {
                    Display2.keyStates[i] = 4;
                }

                // Slot must not already be held. A new press needs a release in between.
                if ((Display2.keysPressed & mask) != 0 && (Display2.keyStates[i] & 0x4) == 0) {
                    Display2.keyStates[i] = 6;
                }
            }

            mask <<= 1;
        }
        Display2.keysReleased = 0;
        Display2.keysPressed = 0;

        // A fresh press in one direction clears the opposite group. Up is checked first, so if up
        // and down are newly pressed together, down is cleared and its own check then finds
        // nothing.
        if (anyKeyJustPressed(menuUpKeys)) {
            clearKeys(menuDownKeys);
        }

        if (anyKeyJustPressed(menuDownKeys)) {
            clearKeys(menuUpKeys);
        }

        if (anyKeyJustPressed(leftKeys)) {
            clearKeys(rightKeys);
        }

        if (anyKeyJustPressed(rightKeys)) {
            clearKeys(leftKeys);
        }
    }

    /**
     * Zeroes each listed slot. A key still physically down stays at 0 until pressed again, because
     * updateKeys needs a new press bit to set it.
     */
    public static final void clearKeys(int[] array) {
        for (int i = 0; i < array.length; i++) {
            Display2.keyStates[array[i]] = 0;
        }
    }

    /**
     * Zeroes all slot states and also drops events not yet processed.
     */
    public static final void clearAllKeys() {
        for (int i = 0; i < Display2.keyCount; i++) {
            Display2.keyStates[i] = 0;
        }
        Display2.keysReleased = 0;
        Display2.keysPressed = 0;
    }

    /**
     * True when any listed slot has bit 4, which includes a press made this frame.
     */
    public static final boolean anyKeyHeld(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if ((Display2.keyStates[keys[i]] & 0x4) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isKeyHeld(int slot) {
        if ((Display2.keyStates[slot] & 0x4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only on the frame a listed slot was newly pressed.
     */
    public static final boolean anyKeyJustPressed(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            if ((Display2.keyStates[keys[i]] & 0x2) != 0) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isKeyJustPressed(int slot) {
        if ((Display2.keyStates[slot] & 0x2) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Loads images and frame data, then wraps texts 0..47 to 53 pixels and three others to 70 or
     * 80. It needs the text table and the resource index to be loaded already. Each logoTarget
     * increment moves a progress counter kept in GameScreen.
     */
    public static final void loadTexts() {
        GameScreen.logoTarget++;

        initImages();
        GameScreen.logoTarget++;

        // Each wrapped text gains '|' breaks and a trailing "||", so calling this twice would wrap
        // already wrapped texts again.
        for (int i = 0; i < 48; i++) {
            texts[i] = wrapText(texts[i], font, 53);
        }

        texts[132] = wrapText(texts[132], font, 70);
        texts[122] = wrapText(texts[122], font, 70);
        texts[14] = wrapText(texts[14], font, 80);
        GameScreen.logoTarget++;
    }


    /**
     * Order matters: defaults from resetState are overwritten by loadSave when a record exists.
     * saveGame then writes the result back, creating the record on first run.
     */
    public static final void initGame() {
        setLineHeight();
        GameScreen.loadObjectData();
        resetState();
        loadSave();
        saveGame();
    }

    /**
     * Drops image, frame and index arrays. getImageId and drawFrame need initImages again before
     * use.
     */
    public static final void releaseGame() {
        releaseImages();
        clearIndex();
    }

    /**
     * Loads the table from resource "tx" and appends "v", the MIDlet-Version property and "|||" to
     * text 90.
     */
    public static final void loadVersionText() {

        loadTextFile("tx");
        texts[90] = new StringBuffer(texts[90]).append("v").append(midlet.getAppProperty("MIDlet-Version")).append("|||").toString();
    }

    /**
     * Replaces the whole table with 139 entries of " ", then reads up to 138 lines. A line that
     * fails keeps " ", and index 138 is never read from the file. Returns false when the resource
     * is missing or the read fails.
     */
    private static boolean loadTextFile(String name) {
        InputStream inputStream = null;
        texts = new String[139];
        for (int i = 0; i < 139; i++) {
            texts[i] = " ";
        }


        try {
            if ((inputStream = name.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString())) == null) {
                return false;
            }

            for (int i = 0; i < 138; i++) {
                try {
                    // readLine builds one char per byte. getBytes turns them back into bytes with
                    // the platform default encoding, and the String constructor decodes them as
                    // UTF-8.
                    texts[i] = new String(Display2.readLine(inputStream).getBytes(), "UTF-8");
                } catch (Exception ex) {
                }
            }

            texts[0] = texts[0].substring(1);
            inputStream.close();
            System.gc();
        } catch (Exception exception) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception exception2) {
            }
            return false;
        }
        return true;
    }


    /**
     * Reads bytes up to a CR (13), each byte becoming one char, then skips one more byte after the
     * CR. So "ab\r\n" returns "ab" and leaves the stream after the line feed.
     */
    public static final String readLine(InputStream inputStream) throws Exception {
        String str = "";
        int read;
        do {
            // In a do-while, continue jumps to the loop test, and that test ends the loop on 13,
            // so the CR is never appended.
            if ((read = inputStream.read()) == 13) {
                continue;
            }

            str = new StringBuffer(String.valueOf(str)).append((char) read).toString();
        }
        while (read != 13);

        inputStream.skip(1);

        return str;
    }

    /**
     * Inserts '|' wherever the running width of a line would exceed width, breaking between
     * characters rather than words, then returns the text ending in "||". Example with 6-pixel
     * characters and width 53: eight characters make 48, the ninth would make 54, so a '|' goes
     * before it.
     */
    public static final String wrapText(String string, Font font, int width) {
        StringBuffer wrapped;
        (wrapped = new StringBuffer(string)).append('|');
        wrapped.append('|');
        int strWidth = 0;
        // i moves forward by hand. After an insert, i++ steps past the new '|' and the same
        // character is measured again on the new line.
        for (int i = 0; i < wrapped.length(); ) {
            char ch;
            if ((ch = wrapped.charAt(i)) == '|') {
                strWidth = 0;
            } else if ((strWidth += font.charWidth(ch)) > width) {

                wrapped.insert(i, '|');
                strWidth = 0;
            } else {
                i++;
                continue;
            }
            i++;
        }


        return wrapped.toString();
    }


    /**
     * Reads bytes from index until a CR (13), one char per byte. The caller must supply data
     * containing a CR at or after index.
     */
    public static final String readLineAt(byte[] data, int index) {
        char kar;
        StringBuffer sb = new StringBuffer("");

        while ((kar = (char) data[index]) != 13) {
            sb.append(kar);
            index++;
        }

        return sb.toString();
    }


    /**
     * Reads the text index: data size, entry count, then for each entry a name line and three
     * numbers (size, bin number, offset). Each value is a CR-terminated line followed by one extra
     * byte. A missing resource or a read error leaves earlier index arrays in place.
     */
    public static final void loadIndex(String path) {
        try {
            InputStream idx;
            if ((idx = midlet.getClass().getResourceAsStream(path)) != null) {

                Display2.dataSize = Display2.readInt(idx);

                Display2.entryCount = Display2.readInt(idx);

                Display2.entryNames = new String[Display2.entryCount];

                Display2.entrySizes = new int[Display2.entryCount];

                Display2.entryBins = new int[Display2.entryCount];

                Display2.entryOffsets = new int[Display2.entryCount];


                for (int i = 0; i < Display2.entryCount; i++) {
                    Display2.entryNames[i] = Display2.readLine(idx);
                    Display2.entrySizes[i] = Display2.readInt(idx);
                    Display2.entryBins[i] = Display2.readInt(idx);
                    Display2.entryOffsets[i] = Display2.readInt(idx);

                }
                idx.close();
            }
            System.gc();
        } catch (Exception ex) {
        }
    }

    public static final void clearIndex() {
        Display2.entryNames = null;
        Display2.entrySizes = null;
        Display2.entryBins = null;
        Display2.entryOffsets = null;

    }

    /**
     * Parses one CR-terminated decimal line and skips the byte after the CR. For "345\r\n" the
     * steps are 3, 34, 345. There is no sign or check for other characters.
     */
    private static int readInt(InputStream inputStream) throws Exception {
        int result = 0;
        int read;
        do {
            if ((read = inputStream.read()) == 13) {
                continue;
            }
            // Each digit byte minus 48 gives its value, so '7' (55) adds 7.
            result = (result * 10) + read - 48;
        }
        while (read != 13);
        inputStream.read();
        return result;
    }

    /**
     * Linear search by exact name, -1 when not found.
     */
    private static int findIndex(String name) {
        for (int i = 0; i < Display2.entryCount; i++) {
            if (Display2.entryNames[i] != null && name.equals(Display2.entryNames[i])) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the bytes of a named entry, which may continue across bin files "/bin<n>",
     * "/bin<n+1>" and so on. An unknown name makes openResource throw, which is caught, leaving
     * the result null. Example with dataSize 1000: an entry of 250 bytes at offset 900 reads 100
     * bytes from its bin and 150 from the start of the next.
     */
    public static final byte[] readResource(String name) {
        byte[] data = null;
        try {
            int remaining, fileOffset;
            // Opens the entry and sizes the array. The first chunk is the smaller of the entry
            // size and the bytes left in this bin after the offset.
            int size = (remaining = (data = new byte[Display2.openResource(name)]).length) <= Display2.dataSize - Display2.binPos ? remaining : Display2.dataSize - Display2.binPos;

            fileOffset = 0;
            for (; ; ) {
                do {
                    // InputStream.read may return fewer bytes than asked, so the inner loop
                    // repeats until the chunk is complete.
                    int read = Display2.binStream.read(data, fileOffset, size);
                    fileOffset += read;
                    size -= read;
                    remaining -= read;
                }
                while (size > 0);
                Display2.closeBin();
                // After each chunk the bin is closed, and the next bin opens only when bytes
                // remain.
                if (remaining <= 0) {
                    return data;
                }
                // the entry continues in the next bin file
                Display2.binIndex++;
                Display2.binStream = Display2.midlet.getClass().getResourceAsStream(new StringBuffer("/bin").append(Display2.binIndex).toString());
                Display2.binPos = 0;
                // Later chunks start at position 0 and take at most one full bin.
                size = remaining < Display2.dataSize ? remaining : Display2.dataSize;
            }
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Looks up the entry, opens its bin, advances byte by byte to its offset and returns its size.
     * Sets entryIndex, binIndex, binPos and binStream for readResource.
     */
    public static final int openResource(String name) throws Exception {
        Display2.entryIndex = findIndex(name);


        Display2.binStream = Display2.midlet.getClass().getResourceAsStream(new StringBuffer("/bin").append(Display2.entryBins[Display2.entryIndex]).toString());
        Display2.binIndex = Display2.entryBins[Display2.entryIndex];


        if (Display2.binStream != null) {
            // Skips by single reads, so the cost grows with the offset.
            for (int i = 0; i < Display2.entryOffsets[Display2.entryIndex]; i++) {
                Display2.binStream.read();
            }
            Display2.binPos = Display2.entryOffsets[Display2.entryIndex];
        }

        return Display2.entrySizes[Display2.entryIndex];
    }

    /**
     * Closes and forgets the current bin stream, if any.
     */
    public static final void closeBin() throws Exception {
        if (Display2.binStream != null) {
            Display2.binStream.close();
            Display2.binStream = null;
        }

        System.gc();
    }



    /**
     * Defaults used on first run and before loading: no save, stage 0, music and sound off, hints
     * on.
     */
    public static final void resetState() {
        hasSave = false;

        progress = 0;
        musicOn = 0;
        soundOn = 0;
        hintOn = 1;

        GameScreen.stage = 0;
    }


    /**
     * Record 1 of store "DH" uses bytes 0..15 of 20. stateFlags and ammo are stored big-endian in
     * bytes 4-5 and 10-11. Without a record, the values from resetState remain.
     */
    public static final boolean loadSave() {
        // Only bytes 0..15 of the 20-byte buffer are read. If the store has no records, every
        // field keeps the value it had before the call.
        byte[] buf = new byte[20];

        RecordStore rs;
        int slotCount;
        try {
            slotCount = (rs = RecordStore.openRecordStore("DH", true)).getNumRecords();
        } catch (Exception ex) {
            return false;
        }

        if (slotCount != 0) {
            try {
                rs.getRecord(1, buf, 0);
            } catch (Exception ex) {
                return false;
            }

            // Only a stored 1 counts as having a save.
            hasSave = buf[0] == 1;


            musicOn = buf[1];
            soundOn = buf[2];
            hintOn = buf[3];

            // Masking with 0xff prevents sign extension. Bytes 0x01 and 0x80 give 0x0180 = 384;
            // without the mask the 0x80 byte would be -128 and spoil the upper bits.
            GameScreen.stateFlags = (short) (((buf[4] & 0xff) << 8) | (buf[5] & 0xff));

            progress = buf[6];
            GameScreen.stage = progress;

            GameScreen.shotDamage = buf[7];

            GameScreen.maxAmmo = buf[8];
            GameScreen.grenades = buf[9];

            // Same big-endian reassembly as stateFlags, from bytes 10 and 11.
            GameScreen.ammo = (short) (((buf[10] & 0xff) << 8) | (buf[11] & 0xff));

            GameScreen.lives = buf[12];

            GameScreen.bonusActive = buf[13] != 0;


            GameScreen.attackLevel = buf[14];
            GameScreen.speedLevel = buf[15];

        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Packs the same 16 bytes loadSave reads into a 20-byte record: single bytes narrowed with
     * casts, and the two shorts high byte first. Returns false if the store cannot be opened or
     * written.
     */
    public static final boolean saveGame() {
        byte[] buf;
        (buf = new byte[20])[0] = Display2.hasSave ? (byte) 1 : 0;
        boolean status;
        buf[1] = (byte) Display2.musicOn;
        buf[2] = (byte) Display2.soundOn;
        buf[3] = (byte) Display2.hintOn;



        buf[4] = (byte) ((GameScreen.stateFlags >> 8) & 0xff);
        buf[5] = (byte) (GameScreen.stateFlags & 0xff);

        buf[6] = (byte) Display2.progress;
        buf[7] = GameScreen.shotDamage;
        buf[8] = GameScreen.maxAmmo;
        buf[9] = GameScreen.grenades;

        buf[10] = (byte) ((GameScreen.ammo >> 8) & 0xff);
        buf[11] = (byte) (GameScreen.ammo & 0xff);
        buf[12] = GameScreen.lives;

        buf[13] = GameScreen.bonusActive ? (byte) 1 : 0;

        buf[14] = GameScreen.attackLevel;
        buf[15] = GameScreen.speedLevel;

        RecordStore rs = null;
        try {
            int count = (rs = RecordStore.openRecordStore("DH", true)).getNumRecords();


            // With exactly one record it is overwritten. Otherwise a record is added, which on an
            // empty store becomes record 1, the one loadSave reads.
            if (count == 1) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
            status = true;
        } catch (Exception e) {
            status = false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        return status;
    }


    /**
     * Returns a value from min up to max - 1. nextInt() % range lies between -(range - 1) and
     * range - 1, and abs folds it to 0..range-1. Example: min 2, max 5 gives 2, 3 or 4. min equal
     * to max returns min.
     */
    public static final int randomRange(int min, int max) {
        int range = max - min;
        if (range == 0) {
            return min;
        }

        return Math.abs(random.nextInt() % range) + min;
    }

    /**
     * A short tone per sound id, only while the sound setting (musicOn) is on. Tones do not queue,
     * so the priority flag has nothing to choose between. A failure to play is ignored.
     */
    public static final void playSound(int id, boolean priority) {
        if (musicOn != 1) {
            return;
        }
        try {
            // Manager.playTone takes a MIDI note, a duration in ms and a volume 0..100, so id 0
            // plays note 64 and id 3 note 76, each for 100 ms.
            Manager.playTone(64 + id * 4, 100, 80);
        } catch (Exception e) {
        }
    }


    /**
     * Allocates per-resource image slots, all empty until getImageId fills them, then loads frame
     * data for every named resource.
     */
    public static final void initImages() {
        GameScreen.logoTarget++;
        imageData = new short[resourceCount][];
        imageWidths = new int[resourceCount];
        GameScreen.logoTarget++;
        loadFrameData();
        GameScreen.logoTarget++;

    }

    /**
     * Returns the resource id for name, loading and converting "<name>.png" into pixels on first
     * use and reusing the cached pixels later. Names starting with '*', names not in
     * resourceNames, and PNGs that cannot be read or decoded give -1.
     */
    public static final int getImageId(String name, byte index) {
        int resId;
        // A leading '*' marks a name that has no image.
        if (name.charAt(0) == '*') {
            return -1;
        }
        for (resId = 0; resId < resourceNames.length; resId++) {
            if (resourceNames[resId].compareTo(name) == 0) {
                break;
            }
        }
        if (resId == resourceNames.length) {
            return -1;
        }
        // Cached pixels are returned without another read, so an image is decoded once until
        // unloadImage or releaseImages.
        if (imageData[resId] != null) {
            return resId;
        }
        if (imageData[resId] == null) {
            try {
                pendingPng = null;
                loadPngTo(name, 0);
                if (pendingPng != null) {
                    Image img;
                    // Converted with transparency, so pixels matching the fill color become fully
                    // transparent.
                    Display2.imageData[resId] = Display2.imageToPixels(img = Image.createImage(pendingPng, 0, pendingPng.length), true);

                    Display2.imageWidths[resId] = img.getWidth();
                    return resId;
                }
            } catch (Exception e) {
                Display2.imageData[resId] = null;
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns an Image from "<name>.png" without caching or pixel conversion, or null on failure
     * or a '*' name.
     */
    public static final Image loadImage(String name, byte index, boolean preload) {
        if (name.charAt(0) == '*') {
            return null;
        }
        try {
            pendingPng = null;
            loadPngTo(name, 0);
            if (pendingPng != null) {
                return Image.createImage(pendingPng, 0, pendingPng.length);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Turns an Image into a width*height array of 4444 ARGB values, row by row through a
     * one-pixel-high mutable image and DirectGraphics.getPixels.
     */
    public static final short[] imageToPixels(Image image, boolean transparent) {
        int index;
        short[] pixels;
        int width = image.getWidth();
        int height = image.getHeight();
        System.gc();

        Image row;
        Graphics g;
        // A mutable image one pixel high receives each source row in turn.
        DirectGraphics db = DirectUtils.getDirectGraphics(g = (row = Image.createImage(width, 1)).getGraphics());
        pixels = new short[width * height];
        // dest starts at the last pixel and moves backwards as rows are copied.
        int dest = pixels.length - 1;

        // each row is read into the start of the buffer, then copied to its place from the end
        for (int y = height - 1; y >= 0; y--) {


            g.setColor(3855);
            g.fillRect(0, 0, width, 1);
            // Drawing the image shifted up by y puts its row y at row 0 of the strip. Anchor 0x10
            // | 0x4 is top-left.
            g.drawImage(image, 0, -y, 0x10 | 0x4);
            // The row lands in the first width slots of pixels. Those slots are the final place of
            // row 0, which is handled last, so no finished row is overwritten.
            db.getPixels(pixels, 0, width, 0, 0, width, 1, 4444);

            for (index = width - 1; index >= 0; index--) {
                // Copies backwards to the row's final slots. For the last row of a 4 by 3 image,
                // slots 0..3 go to slots 8..11.
                pixels[dest--] = pixels[index];
            }
        }

        // the 3855 fill color marks transparent pixels
        if (transparent) {
            for (index = 0; index < pixels.length; index++) {
                // The test uses only the 12 color bits. A matching pixel becomes 0, fully
                // transparent; any other pixel gets alpha 0xF. So an opaque source pixel of
                // exactly the fill color also becomes transparent.
                if ((pixels[index] & 0xfff) == 3855) {
                    pixels[index] = 0;
                } else {
                    pixels[index] |= 0xf000;
                }
            }
        }
        System.gc();
        return pixels;
    }

    /**
     * Reads a list of pairs: an image name line and a decimal id line, each ending in CR plus one
     * more byte. Each named image is loaded into the cache through getImageId.
     */
    public static final void loadSpriteTable(String name) {
        int i = 0;
        byte[] data = readResource(name);
        while (i < data.length) {
            int id;
            int index = i;
            String imageName = readLineAt(data, index);
            // The +2 skips the CR and the byte after it, so the next line starts right after that
            // pair.
            i = index + (imageName.length() + 2);
            String idStr = readLineAt(data, i);
            id = Byte.parseByte(idStr);
            i += idStr.length() + 2;
            getImageId(imageName, (byte) id);
        }
    }

    /**
     * Drops the cached pixels for the first resource with this exact name. An unknown name does
     * nothing.
     */
    public static final void unloadByName(String name) {
        for (int index = 0; index < resourceCount; index++) {
            if (resourceNames[index].compareTo(name) == 0) {
                unloadImage(index);
                return;
            }
        }
    }

    public static final void unloadImage(int id) {
        imageData[id] = null;
        System.gc();
    }

    /**
     * Drops all image and frame arrays. initImages must run again before drawing.
     */
    public static final void releaseImages() {
        imageData = null;
        imageWidths = null;
        frameData = null;
        frameIndex = null;
    }



    /**
     * Reads frames.bin into frameIndex and "<name>.fr" for each named resource into frameData.
     * Empty names keep a null slot.
     */
    public static final void loadFrameData() {
        GameScreen.logoTarget++;
        frameIndex = readResource("frames.bin");
        frameData = new byte[resourceNames.length][];
        GameScreen.logoTarget++;
        for (int index = 0; index < resourceNames.length; index++) {
            if (resourceNames[index].length() != 0) {
                frameData[index] = readResource(new StringBuffer(String.valueOf(resourceNames[index])).append(".fr").toString());
                GameScreen.logoTarget++;
            }
        }

    }


    /**
     * Draws one frame of uid facing dir (0..7) with its pivot at screenX, screenY. Directions
     * above 4 reuse the data of 8 - dir, so 5, 6 and 7 use 3, 2 and 1. Drawing goes through
     * GameScreen.directGraphics, not g.
     */
    public static final void drawFrame(Graphics g, int uid, int dir, int screenX, int screenY) {
        // frameIndex gives a base resource id and a record number. The record sits at record * 6
        // in the data of resource base + dir, so record 3 starts at byte 18.
        frameBase = frameIndex[uid << 1];
        frameOffset = frameIndex[(uid << 1) + 1] * 6;
        frameDir = (byte) dir;
        // The image resource for each of directions 0..4 sits at its own id after the base.
        if (dir > 4) {
            dir = 8 - dir;
        }
        // Source x and y are read unsigned (0..255). Width, height and pivot stay signed bytes.
        ox = (short) (frameData[frameBase + dir][frameOffset++] & 0xff);
        oy = (short) (frameData[frameBase + dir][frameOffset++] & 0xff);
        ow = frameData[frameBase + dir][frameOffset++];
        oh = frameData[frameBase + dir][frameOffset++];
        px = frameData[frameBase + dir][frameOffset++];
        py = frameData[frameBase + dir][frameOffset];
        if (frameDir <= 4) {
            drawX = screenX - px;
            drawY = screenY - py;

            // A negative draw position shrinks the drawn width or height by the overshoot, skips
            // as many source pixels and clamps the position to 0.
            if (drawX < 0) {
                ow = (byte) (ow + drawX);
                ox -= drawX;
                drawX = 0;
            }
            if (drawY < 0) {
                oh = (byte) (oh + drawY);
                oy -= drawY;
                drawY = 0;
            }

            // Draw nothing when the shrunken width or height leaves the frame fully off the left
            // or top edge.
            if (drawX + ow < 0) {
                return;
            }
            if (drawY + oh < 0) {
                return;
            }

            // The pixel offset addresses the frame's top-left in the source image. Example: ox 10,
            // oy 2 in an image 64 wide starts at 138, with the image width as scan length.
            GameScreen.directGraphics.drawPixels(imageData[frameBase + dir], true, ox + (imageWidths[frameBase + dir] * oy), imageWidths[frameBase + dir], drawX, drawY, ow, oh, 0, 4444);

        }
        else {
            // Directions 5..7 draw the folded frame mirrored, its pivot measured from the frame's
            // right edge, as queueSprite places them.
            GameScreen.directGraphics.drawPixels(imageData[frameBase + dir], true, ox + (imageWidths[frameBase + dir] * oy), imageWidths[frameBase + dir], screenX - (ow - px), screenY - py, ow, oh, 8192, 4444);
        }

    }


    /**
     * Returns the frame width byte from the direction-0 record of uid. It overwrites the same
     * static frameBase and frameOffset as drawFrame.
     */
    public static final int getFrameWidth(int uid) {
        frameBase = frameIndex[uid << 1];
        frameOffset = frameIndex[(uid << 1) + 1] * 6;
        return frameData[frameBase][frameOffset + 2];
    }


    /**
     * Clears pendingPng first, so a failed read leaves it null for the caller to test.
     */
    private static void loadPngTo(String name, int index) {
        pendingPng = null;
        pendingPng = Display2.readResource(new StringBuffer(String.valueOf(name)).append(".png").toString());

    }


    /**
     * Draws num in decimal with drawShadowText's black offset copy.
     */
    public static final void drawNumber(Graphics g, int x, int y, int num) {
        drawShadowText(g, new StringBuffer(String.valueOf(num)).toString(), x, y, 0);
    }


    public static final void setLineHeight() {
        lineHeight = 13;
    }


    /**
     * Draws text in black one pixel to the right, then in white at x, y. The pad argument has no
     * effect on the result.
     */
    public static final void drawShadowText(Graphics g, String text, int x, int y, int pad) {
        g.setFont(font);
        g.setColor(0xff000000);
        g.drawString(text, x + 1, y, 0x10 | 0x4);
        g.setColor(0xffffffff);
        g.drawString(text, x, y, 0x10 | 0x4);
    }

    /**
     * Draws '|'-separated lines centered on centerX from startY, one lineHeight apart, and returns
     * the y after the last line. Like drawWrappedLeft, it counts but skips empty segments and
     * lines outside limitTop to limitBottom - lineHeight, so clipping and scrolling keep the
     * spacing.
     */
    public static final int drawWrappedCentered(Graphics g, String text, int centerX, int startY, int pad, int limitTop, int limitBottom) {
        int lastPipe = 0;
        int prevPipe = 0;
        int cx = centerX;
        int textLen = text.length();

        for (int index = 0; index <= textLen; ) {

            // The end of the text acts as a final '|', so an unterminated last line is still
            // drawn.
            char ch = (index != textLen) ? text.charAt(index) : '|';
            if (ch == '|') {
                lastPipe = prevPipe;
                prevPipe = index;
            }

            if (lastPipe != prevPipe) {
                // prevPipe - lastPipe == 1 is an empty line between two adjacent bars, such as
                // wrapText's "||".
                if (!(prevPipe - lastPipe == 1 || startY < limitTop || startY > limitBottom - lineHeight)) {
                    drawShadowText(g, text.substring(lastPipe == 0 ? 0 : lastPipe + 1, prevPipe), cx - (font.stringWidth(text.substring(lastPipe, prevPipe)) >> 1), startY, 0);
                }
                startY += lineHeight;

                lastPipe = prevPipe;
            }
            index++;
        }

        return startY;
    }

    /**
     * Left-aligned version of drawWrappedCentered with the same break handling: a segment runs
     * from after one '|' to the next, and the first starts at index 0. Callers read the returned y
     * to decide whether more text lies below.
     */
    public static final int drawWrappedLeft(Graphics g, String text, int x, int startY, int pad, int limitTop, int limitBottom) {
        int last;
        int prev;
        int ch;
        int i;

        int cx = x;
        last = prev = 0;
        int textLen = text.length();
        for (i = 0; i <= textLen; ) {

            ch = (i != textLen) ? text.charAt(i) : '|';
            if (ch == '|') {
                last = prev;
                prev = i;
            }

            if (last != prev) {
                // Lines above limitTop or too low to fit are not drawn but still advance startY,
                // which is how a negative scroll hides lines above the box.
                if (!(prev - last == 1 || startY < limitTop || startY > limitBottom - lineHeight)) {
                    drawShadowText(g, text.substring(last == 0 ? 0 : last + 1, prev), cx, startY, 0);
                }
                startY += lineHeight;
                last = prev;
            }
            i++;
        }
        return startY;
    }


    /**
     * Marks no popup open and resets scrolling. For a popup that was not timed, key states are
     * cleared too, so the key that closed it does not act again.
     */
    public static final void closePopup() {
        popupText = null;

        GameScreen.popupOpen = false;
        scrollOffset = 0;
        if (!popupTimed) {
            clearAllKeys();

        }
    }

    /**
     * Sets timed mode and restarts the tick counter. drawPopup advances it.
     */
    public static final void openPopup(boolean timed, int duration) {
        popupTimed = timed;
        timerTicks = 0;
        timerLimit = duration;
    }

    /**
     * Counts '|' characters. A wrapped single line ends in "||", so it counts 2.
     */
    public static final int countLines(String str) {
        int lines = 0;
        for (int index = 0; index < str.length(); index++) {
            if (str.charAt(index) == '|') {
                lines++;
            }
        }
        return lines;
    }


    /**
     * popupTable row: [0] is the title (texts[64 + value]) or -1, [1] is the text index read
     * unsigned, [2] and [3] are the left and right actions, and a nonzero [4] is the tick count
     * for a timed popup with no actions. The call is ignored while a popup is open.
     */
    public static final void showPopup(int table, int width, int height, int padding, boolean timed) {
        if (popupText != null) {

            return;
        }

        // Clears key states so the key that opened the popup is not read by it.
        clearAllKeys();


        popupTimed = false;
        GameScreen.popupOpen = true;
        if (GameScreen.popupTable[table][0] != -1) {

            iconIndex = -1;
            titleIndex = 64 + GameScreen.popupTable[table][0];
            popupIndent = 0;
        } else {
            iconIndex = -1;
            titleIndex = -1;

            popupIndent = 0;
        }
        popupWidth = width;
        popupPad = padding;


        // Text index is popupTable[table][1] read as unsigned, so a stored -1 means 255. Wrap
        // width is the popup width minus padding on both sides and the indent: width 70 with
        // padding 4 wraps at 62.
        popupText = wrapText(texts[GameScreen.popupTable[table][1] & 0xff], font, width - (padding << 1) - popupIndent);
        popupHeight = height;
        canScrollUp = false;
        canScrollDown = false;

        // A nonzero tick count makes the popup timed, with no actions, and returns before the
        // table's action columns are read.
        if (GameScreen.popupTable[table][4] != 0) {

            openPopup(true, GameScreen.popupTable[table][4]);
            rightAction = leftAction = -1;
            return;
        }
        Display2.leftAction = GameScreen.popupTable[table][2];
        Display2.rightAction = GameScreen.popupTable[table][3];
    }

    public static final void showPopupSimple(int table, int width, int height, int padding) {
        showPopup(table, width, height, padding, false);
    }

    /**
     * Direction 0 moves the text down by one line when canScrollUp is set. Any other direction
     * moves it up when canScrollDown is set. The offset is then clamped to 0 at most and -(lines -
     * 1) * lineHeight at least.
     */
    public static final void scrollPopup(byte direction) {
        if (direction == 0) {
            if (Display2.canScrollUp) {
                Display2.scrollOffset += Display2.lineHeight;
            }
        } else if (Display2.canScrollDown) {
            Display2.scrollOffset -= Display2.lineHeight;
        }


        if (Display2.scrollOffset > 0) {
            Display2.scrollOffset = 0;
        }

        // With 5 bars and lineHeight 13, the offset cannot go below -52.
        if (Display2.scrollOffset < -(countLines(Display2.popupText) - 1) * Display2.lineHeight) {
            Display2.scrollOffset = -(countLines(Display2.popupText) - 1) * Display2.lineHeight;
        }

    }

    /**
     * Side 0 picks the left action and side 1 the right one. An absent action (-1) does nothing;
     * otherwise GameScreen.handleEvent gets its index.
     */
    public static final void activatePopupAction(byte side) {
        int action = -1;
        if (side == 0 && Display2.leftAction != -1) {
            action = Display2.leftAction;
        }
        if (side == 1 && Display2.rightAction != -1) {
            action = Display2.rightAction;
        }

        if (action == -1) {
            return;
        }

        GameScreen.handleEvent(action);

    }

    /**
     * Draws the open popup: it advances and checks the timer, fills and outlines the box, draws
     * the scrolled text, title, scroll arrows and action boxes, and updates canScrollUp and
     * canScrollDown for the next scrollPopup. Drawing is shifted 4 pixels up, and the shift is
     * undone on both exits.
     */
    public static final void drawPopup(Graphics g, int x, int y, byte style) {
        g.translate(0, -4);
        int titleH = 0;
        int contentH = Display2.popupHeight;
        Display2.popupX = x;
        Display2.popupY = y;

        // A timed popup closes on the draw after timerTicks passes timerLimit. With a limit of 10
        // it is drawn 11 times and closes on the 12th call.
        if (Display2.popupTimed) {
            if (Display2.timerTicks > Display2.timerLimit) {
                Display2.timerTicks = 0;
                closePopup();
                g.translate(0, 4);
                return;
            }
            Display2.timerTicks++;
        }
        if (Display2.titleIndex != -1) {
            titleH = Display2.lineHeight + 4;
            contentH = Display2.popupHeight + titleH;
            Display2.popupY -= titleH;
        }
        // The box centers on column 40, half the 80-pixel panel, with its top at 4. Width 60 gives
        // popupX 10.
        Display2.popupX = 40 - (Display2.popupWidth >> 1);
        Display2.popupY = 4;
        g.setColor(2236962);
        g.fillRect(Display2.popupX, Display2.popupY, Display2.popupWidth, contentH - 4);
        g.setColor(13421772);
        g.drawRect(Display2.popupX, Display2.popupY, Display2.popupWidth, contentH - 4);

        // Text starts 7 pixels below the box top plus the title height, moved by scrollOffset.
        // Lines above that start or too near the box bottom are skipped.
        int lastY = Display2.drawWrappedLeft(g, Display2.popupText, Display2.popupX + Display2.popupPad + Display2.popupIndent, Display2.popupY + 7 + titleH + Display2.scrollOffset, Display2.popupX + Display2.popupPad + Display2.popupIndent, Display2.popupY + 7 + titleH, (Display2.popupY + contentH - 7 - (Display2.lineHeight - 2)) + 0);

        Display2.scrollDownShown = false;
        Display2.scrollUpShown = false;
        // If the text continues to the box bottom, more lines are hidden below and scrolling down
        // is enabled.
        if (lastY >= Display2.popupY + contentH - (7 - (Display2.lineHeight - 2))) {
            Display2.canScrollDown = true;
        } else {
            Display2.canScrollDown = false;
        }
        if (Display2.titleIndex != -1) {
            g.setColor(13421772);
            g.drawLine(Display2.popupX + Display2.popupIndent, Display2.popupY, Display2.popupX + Display2.popupIndent, Display2.popupY + contentH);
            g.drawLine(Display2.popupX + Display2.popupIndent, Display2.popupY + titleH, Display2.popupX + Display2.popupIndent + (Display2.popupWidth - Display2.popupIndent), Display2.popupY + titleH);
            drawShadowText(g, Display2.texts[Display2.titleIndex], Display2.popupX + Display2.popupIndent + Display2.popupPad, Display2.popupY + 2, 0);
            if (Display2.iconIndex != -1) {
                drawFrame(g, Display2.iconIndex, 0, Display2.popupX + 3, Display2.popupY + 3);
                clipFull(g);

            }
        }
        // Scrolling up is possible only while the text has moved up (offset below 0).
        if (Display2.scrollOffset == 0) {
            canScrollUp = false;
        }
        if (Display2.scrollOffset < 0) {
            canScrollUp = true;
        }
        if (Display2.canScrollUp) {
            // Both arrows center on the box's text area, shifted by half the indent.
            drawArrow(g, 0, 5, (Display2.popupX + (Display2.popupWidth >> 1)) + (Display2.popupIndent >> 1), Display2.popupY + titleH, 13421772);
        }
        if (Display2.canScrollDown) {
            drawArrow(g, 1, 5, (Display2.popupX + (Display2.popupWidth >> 1)) + (Display2.popupIndent >> 1), (Display2.popupY + titleH) - 4, 13421772);
        }
        g.translate(0, 4);
        if (Display2.leftAction != -1) {
            drawTitleBoxBottom(g, GameScreen.actionLabels[Display2.leftAction]);
        }
        if (Display2.rightAction != -1 && !Display2.popupTimed) {
            drawTitleBox(g, GameScreen.actionLabels[Display2.rightAction]);
        }
    }


    /**
     * Draws the label text index in a 45 by 15 box at the screen's bottom right, centered by its
     * width. A 25-pixel label starts at 83 + 10 = 93. Clip is set to the full screen and left on
     * the panel clip.
     */
    public static final void drawTitleBox(Graphics g, int index) {
        if (!Display2.popupTimed) {
            clipFull(g);
            g.setColor(2236962);
            g.fillRect(83, 113, 45, 15);
            g.setColor(13421772);
            g.drawRect(83, 113, 45, 15);
            // In 45 - w >> 1 the shift applies to the difference, since >> binds looser than -.
            drawShadowText(g, Display2.texts[index], 83 + (45 - font.stringWidth(Display2.texts[index]) >> 1), 115, 0);
            clipPanel(g);
        }
    }

    /**
     * Like drawTitleBox, but at the panel's bottom left (0, 73) under the panel clip, and it
     * leaves that clip set.
     */
    public static final void drawTitleBoxBottom(Graphics g, int index) {
        if (!Display2.popupTimed) {
            clipPanel(g);
            g.setColor(2236962);
            g.fillRect(0, 73, 45, 15);
            g.setColor(13421772);
            g.drawRect(0, 73, 45, 15);
            drawShadowText(g, Display2.texts[index], 45 - font.stringWidth(Display2.texts[index]) >> 1, 75, 0);
        }
    }


    /**
     * Draws a small triangle of lines: type 0 points up, 1 down, 2 left, 3 right. Lines grow or
     * shrink by 2 per step up to size. Nothing is drawn while a timed popup is open, menu arrows
     * included. Type 1's top row is at y + 1 + popupHeight - size.
     */
    public static final void drawArrow(Graphics g, int type, int size, int x, int y, int color) {
        // Every arrow is drawn one pixel lower than the y passed in.
        y++;
        if (Display2.popupTimed) {
            return;
        }
        int lineX = x;
        int lineY = y;
        g.setColor(color);
        switch (type) {
            // Up arrow with size 5: rows of length 0, 2 and 4, each a pixel lower and starting a
            // pixel further left.
            case 0: /* 0x00 */ {
                int rowY = lineY + 2;
                for (int len = 0; len <= size; len += 2) {
                    g.drawLine(lineX, rowY, lineX + len, rowY);
                    lineX--;
                    rowY++;
                }

                return;
            }
            // Down arrow: rows of length 5, 3 and 1 narrowing toward the tip, starting half the
            // size to the left.
            case 1: /* 0x01 */ {
                lineX -= size >> 1;
                int rowY = (lineY + Display2.popupHeight) - size;
                int len = size;
                while (len >= 0) {
                    g.drawLine(lineX, rowY, lineX + len, rowY);
                    lineX++;
                    rowY++;
                    len -= 2;
                }
                return;
            }
            // Left arrow: vertical lines growing 0, 2, 4, each a pixel right and starting a pixel
            // higher.
            case 2: /* 0x02 */
            {
                int rowY = lineY + (size >> 1);
                int len = 0;
                while (len <= size) {
                    g.drawLine(lineX, rowY, lineX, rowY + len);
                    lineX++;
                    rowY--;
                    len += 2;
                }

                return;
            }
            // Right arrow: vertical lines shrinking 5, 3, 1, each a pixel right and a pixel lower.
            case 3: /* 0x03 */ {
                int len = size;

                while (len >= 0) {
                    g.drawLine(lineX, lineY, lineX, lineY + len);
                    lineX++;
                    lineY++;
                    len -= 2;
                }
            }
        }

    }

    /**
     * Items with flag 0 or 3 are left unchanged. Others return to position 72 - 10 * index with a
     * 60 timer. With slide, item 0 gets flag 0 and the rest flag 2; without it, flag 3. Item 0
     * always ends with position 90 and timer 4.
     */
    public static final void updateItem(int index, boolean slide) {
        if (Display2.itemFlags[index] == 0 || Display2.itemFlags[index] == 3) {
            return;
        }

        // Positions are spaced 10 apart: item 0 at 72, item 6 at 12.
        Display2.itemStates[index] = 72 - (index * 10);
        Display2.itemTimers[index] = 60;

        if (slide) {
            if (index == 0) {
                Display2.itemFlags[index] = 0;

            } else {
                Display2.itemTimers[index] = 60;
                Display2.itemFlags[index] = 2;

            }
        } else {
            Display2.itemTimers[index] = 60;
            Display2.itemFlags[index] = 3;
        }

        if (index == 0) {
            Display2.itemTimers[index] = 4;
            Display2.itemStates[index] = 90;
        }
    }

    /**
     * Allocates the seven-slot item and HUD arrays and gives every item timer 80, its spaced
     * position, flag 4 and count 2.
     */
    public static final void initItems() {
        Display2.itemTimers = new int[7];

        Display2.itemStates = new int[7];

        Display2.itemFlags = new int[7];

        Display2.hudKeys = new int[7];
        Display2.hudIds = new int[7];
        Display2.hudValues = new int[7];

        Display2.itemCounts = new int[7];
        Display2.panelX = 28;
        Display2.panelY = 28;
        for (int index = 0; index < Display2.itemTimers.length; index++) {
            Display2.itemTimers[index] = 80;
            Display2.itemStates[index] = 72 - (10 * index);
            Display2.itemFlags[index] = 4;

            Display2.hudIds[index] = 0;
            Display2.hudValues[index] = 0;
            Display2.hudKeys[index] = 0;
            Display2.itemCounts[index] = 2;
        }

    }


    //----------     Draw HUD
    public static final void drawHud(Graphics g) {
        // Refreshes the seven HUD value slots from GameScreen, then draws four labeled values in
        // the right column and a health bar below the panel. Each label is drawn twice, dark and
        // one pixel off, then light, for a shadow.
        hudIds[0] = 9;
        hudValues[0] = GameScreen.player.health;
        hudIds[1] = 10;
        hudValues[1] = GameScreen.grenades;
        hudIds[2] = 11;
        hudValues[2] = GameScreen.ammo;
        hudIds[3] = 12;
        hudValues[3] = GameScreen.doorKeys;
        hudIds[4] = 13;
        hudValues[4] = GameScreen.lives;
        hudIds[5] = 14;
        hudValues[5] = GameScreen.ammo;
        hudIds[6] = 15;
        hudValues[6] = GameScreen.ammo;


        clipFull(g);
        g.setFont(font);

        // The four strings show, top to bottom, lives, door keys, ammo and grenades, each as a
        // fixed label, a colon and the number.
        String health = "\u751f\u547d" + ":" + hudValues[4];
        String skey = "\u94a5\u5319" + ":" + hudValues[3];
        String bullet = "\u5f39\u836f" + ":" + hudValues[2];
        String bomb = "\u624b\u96f7" + ":" + hudValues[1];

        g.setColor(100, 100, 100);
        g.drawString(health, 86, 6, 0x10 | 0x4);
        g.drawString(skey, 86, 28, 0x10 | 0x4);
        g.drawString(bullet, 86, 50, 0x10 | 0x4);
        g.drawString(bomb, 86, 72, 0x10 | 0x4);


        g.setColor(200, 200, 200);
        g.drawString(health, 85, 5, 0x10 | 0x4);
        g.drawString(skey, 85, 27, 0x10 | 0x4);
        g.drawString(bullet, 85, 49, 0x10 | 0x4);
        g.drawString(bomb, 85, 71, 0x10 | 0x4);


        // A vertical divider at x 80 and horizontal lines every 22 pixels split the right column
        // into four cells.
        g.drawLine(80, 0, 80, 87);
        g.drawLine(80, 22, 128, 22);
        g.drawLine(80, 44, 128, 44);
        g.drawLine(80, 66, 128, 66);
        g.drawLine(80, 87, 128, 87);


        //Health
        g.setColor(200, 200, 200);
        g.drawRect(13, 97, 101, 6);
        g.setColor(255, 50, 50);
        // Fill width is health halved, so 100 health fills 50 pixels. The 101-wide frame holds up
        // to 200.
        g.fillRect(14, 98, hudValues[0] >> 1, 5);

    }

    /**
     * Draws the 72 by 72 inventory panel with a double border, two text labels, four
     * icon-and-number pairs and a right-hand label box using text 58.
     */
    public static final void drawInventory(Graphics g) {
        panelX = 4;
        panelY = 4;

        g.setColor(2236962);
        g.fillRect(panelX, panelY, 72, 72);

        g.setColor(13421772);
        g.drawRect(panelX, panelY, 72, 72);
        g.drawRect(panelX + 2, panelY + 2, 72 - 4, 72 - 4);
        clipFull(g);

        // With lineHeight 13 the first label is at y 10 and the second at 23 + 14 = 37.
        int dy = (12 - (lineHeight + 3)) + 38 - 24;
        drawShadowText(g, texts[101], 4 + 8, dy, 0);
        int n = 36 - (lineHeight + 0);
        drawShadowText(g, texts[100], 4 + 8, n + 6 + 8, 0);
        clipFull(g);
        // Icon positions are relative to the panel's inner corner. The translate is reversed
        // before drawTitleBox so that box uses screen positions.
        g.translate(panelX + 4, panelY + 8);
        GameScreen.drawIconWithNumber(g, 4, 39, GameScreen.attackLevel, 21);
        GameScreen.drawIconWithNumber(g, 40, 39, GameScreen.speedLevel, 23);

        GameScreen.drawIconWithNumber(g, 4, 12, GameScreen.hostagesLeft, 14);
        GameScreen.drawIconWithNumber(g, 40, 12, GameScreen.objectivesLeft, 15);

        if (GameScreen.bonusActive) {
            GameScreen.drawIconWithNumber(g, 4, 48, -1, 19);
        }
        g.translate(-(panelX + 4), -(panelY + 8));
        drawTitleBox(g, 58);
    }

    /**
     * Opens menu 0 (or 1 when a save exists) and sets the text page layout. rowHeight is 17 with
     * lineHeight 13, so the selector bar starts at 126 - 34 = 92.
     */
    public static final void initMenu() {
        setMenu(0);
        actionCount = 0;
        rowHeight = lineHeight + 4;
        textX = 4;
        textY = 12;
        textWidth = 80;
        textHeight = 96;
        menuX = 4;
        menuY = 4;
    }


    /**
     * Makes newPos the current menu. 0 becomes 1 when a save exists, and 7 becomes 9 when
     * GameScreen.cheatUnlocked is set. Selector menus start on their first entry, and text pages
     * wrap their text and have no selection.
     */
    public static final void setMenu(int newPos) {

        // Menu 10 is rebuilt from progress each time: type and code from its old row, then one
        // entry per stage from progress down to 0, each with text byte 119 and the stage as action
        // byte.
        if (newPos == 10) {
            menuId = newPos;
            menuType = menuScripts[menuId][0];
            menuCode = menuScripts[menuId][1];
            // Progress 2 gives three entries and the script {type, code, 119, 2, 119, 1, 119, 0}.
            menuLength = progress + 1;
            int progressNum = progress;

            // one entry per reached stage, counting down from the current one
            byte[] script = new byte[2 + menuLength * 2];

            script[0] = menuType;
            script[1] = menuCode;
            for (int i = 2; i < script.length; i += 2) {
                script[i] = 119;
                script[i + 1] = (byte) progressNum;
                progressNum--;
            }
            menuScripts[menuId] = script;

            System.gc();


            scrollPos = 0;
            scrollUpShown = (scrollDownShown = false);
            selIndex = 3;

            selPos = 0;
            return;
        }
        // Opening menu 7 resets the back counter, so the right soft key cannot leave it until
        // another submenu is entered.
        if (newPos == 7) {
            actionCount = 0;
            if (GameScreen.cheatUnlocked) {
                newPos = 9;
            }
        }
        menuId = newPos;

        if (menuId == 0) {
            if (hasSave) {
                menuId = 1;
            } else {
                menuId = 0;
            }
        }
        menuType = menuScripts[menuId][0];
        menuCode = menuScripts[menuId][1];
        // A 12-byte row has (12 - 2) >> 1 = 5 entries.
        menuLength = menuScripts[menuId].length - 2 >> 1;
        scrollPos = 0;
        scrollUpShown = (scrollDownShown = false);
        // Code 51 pages take their text from the byte after the code and wrap it at 40 + textWidth
        // = 120 pixels.
        if (menuCode == 51) {
            menuText = wrapText(texts[menuScripts[menuId][2]], font, 40 + textWidth);
            selIndex = -1;
            selPos = -1;
        } else {
            selIndex = 3;
            selPos = 0;
        }
    }

    /**
     * Draws the current menu over the full screen: a bottom selector bar with left and right
     * arrows for code 50, or a black page of scrollable text with up and down arrows for code 51,
     * then the soft key labels along the bottom.
     */
    public static final void drawMenu(Graphics g) {
        if (GameScreen.screenMode == 5) {
            g.translate(0, 0);
        }

        clipFull(g);
        // Selector bar: one entry at a time, centered in a band two rows high at the bottom.
        if (menuCode == 50) {
            int i;
            // Even byte of the selected entry, its text index.
            i = menuScripts[menuId][2 + (selPos << 1)];
            g.setColor(0);
            g.fillRect(-2, 126 - (rowHeight << 1), 130, rowHeight << 1);

            g.setColor(8947848);
            g.drawRect(-2, 126 - (rowHeight << 1), 130, 2 + (lineHeight + 1));

            if (menuId == 8) {
                drawShadowText(g, texts[111], 64 - (font.stringWidth(texts[111]) >> 1), (126 - (rowHeight << 1)) + 2, 0);
            } else if (menuId == 10) {

                String text = "";
                // Stage entries show text 121 for 0, text 120 for 1, and otherwise the number
                // followed by text 119.
                if (menuScripts[menuId][selIndex] == 0) {
                    text = texts[121];
                } else if (menuScripts[menuId][selIndex] == 1) {
                    text = texts[120];
                } else {
                    text = new StringBuffer(String.valueOf(menuScripts[menuId][selIndex])).append(" ").append(texts[119]).toString();
                }

                drawShadowText(g, text, 64 - (font.stringWidth(text) >> 1), (126 - (rowHeight << 1)) + 2, 0);
            } else {
                drawShadowText(g, texts[i], 64 - (font.stringWidth(texts[i]) >> 1), (126 - (rowHeight << 1)) + 2, 0);
            }
            // Arrows are red and turn white while their direction slot is held. Each shows only
            // when there is an entry that way.
            int color = 0xff0000;
            if (isKeyHeld(17)) {
                color = 0xffffff;
            }
            if (selPos > 0) {
                drawArrow(g, 2, 5, 2, (126 - (rowHeight << 1)) + 2 + 2, color);
            }
            int color2 = 0xff0000;
            if (isKeyHeld(18)) {
                color2 = 0xffffff;
            }
            if (selPos < menuLength - 1) {
                drawArrow(g, 3, 5, 121, (126 - (rowHeight << 1)) + 2 + 2, color2);
            }
            // Entries whose action toggles music (39) or hints (40) also show the current setting
            // as text 96 or 97.
            String addText = null;
            if (menuScripts[menuId][selIndex] == 39) {
                addText = texts[96 + musicOn];
            }
            if (menuScripts[menuId][selIndex] == 40) {
                addText = texts[96 + hintOn];
            }
            if (addText != null) {
                drawShadowText(g, addText, 64 - (font.stringWidth(addText) >> 1), 126 - (lineHeight + 2), 0);
            }
        } else


        if (menuCode == 51) {
            // Text page: clears the screen, draws menuText from menuY moved by scrollPos, and
            // keeps only lines between textY and 20 pixels above textY + textHeight.
            if (menuText != null) {
                int lastY;
                g.setColor(0);
                g.setClip(0, 0, 128, 128);
                g.fillRect(0, 0, 128, 128);

                lastY = drawWrappedLeft(g, menuText, menuX, scrollPos + menuY, textWidth, textY, (textY + textHeight) - 20);
                scrollDownShown = (scrollUpShown = false);
                // With the default layout the first test needs lastY at least 73 and the second
                // hides the arrow below 126, so the down arrow shows only when lastY is 126 or
                // more.
                if (lastY >= textY + textHeight + -20 - (lineHeight + 2)) {
                    scrollDownShown = true;
                }
                if (lastY < textY + textHeight - 20 + 38) {
                    scrollDownShown = false;
                }
                if (scrollPos < 0) {
                    scrollUpShown = true;
                }
                if (scrollUpShown) {
                    int color = 0xff0000;
                    if (anyKeyHeld(menuUpKeys)) {
                        color = 0xffffff;
                    }
                    drawArrow(g, 0, 5, Display2.textX + (Display2.textWidth >> 1), Display2.textY - 8, color);
                }
                if (scrollDownShown) {
                    int color = 0xff0000;
                    if (anyKeyHeld(menuDownKeys)) {
                        color = 0xffffff;
                    }
                    drawArrow(g, 1, 5, Display2.textX + (Display2.textWidth >> 1), (Display2.textY + Display2.textHeight) + 8, color);
                }


                g.setColor(8947848);
                g.drawLine(-2, (126 - rowHeight), 130, (126 - rowHeight));
            }
        }

        // Bottom labels: menu 8 shows texts 59 and 60. Other menus show text 98 at the right once
        // a submenu was entered, and text 99 at the left for selector bars.
        String rightAction = texts[98];
        if (menuId == 8) {
            drawShadowText(g, texts[59], 2, (126 - (lineHeight + 2)), 0);
            String leftAction = texts[60];
            drawShadowText(g, leftAction, (128 - 2) - font.stringWidth(leftAction), (126 - (lineHeight + 2)), 0);
        } else {
            if (actionCount > 0) {
                if (GameScreen.screenMode == 5) {
                    drawShadowText(g, rightAction, (128 - 2) - font.stringWidth(rightAction), (126 - (lineHeight + 2)), 0);
                } else {
                    drawShadowText(g, rightAction, (128 - 2) - font.stringWidth(rightAction), (126 - (lineHeight + 2)), 0);
                }
            }
            if (menuCode == 50) {
                drawShadowText(g, texts[99], 2, (126 - (lineHeight + 2)), 0);
            }
        }

        if (GameScreen.screenMode == 5) {
            g.translate(0, 0);

        }
    }

    /**
     * Runs the action byte at position of the current script: values 0..29 open that menu and
     * count toward actionCount, and values 30..49 go to runOpcode. Other values do nothing.
     */
    public static final void runScript(int position) {
        byte fx = menuScripts[menuId][position];

        // values below 30 open another menu, 30..49 are commands
        if (fx >= 0 && fx < 30) {
            setMenu(fx);
            actionCount++;
        }
        if (fx >= 30 && fx < 50) {
            runOpcode(fx);
        }
    }

    /**
     * Carries out a menu command. Mode and phase numbers are passed to GameScreen as they stand.
     */
    public static final void runOpcode(int fx) {
        switch (fx) {
            // Start: with a save this only opens confirmation menu 8. Without one it resets stage
            // and progress, starts mode 5 and saves right away.
            case 32:
            {
                if (hasSave) {
                    setMenu(8);
                    return;
                }

                hasSave = false;
                GameScreen.stage = 0;
                progress = 0;
                GameScreen.levelActive = false;

                GameScreen.setMode(5, 5, false);
                saveGame();
                return;
            }

            // From the main menus (0 or 1) it switches to mode 7. From any other menu it sets
            // phase 5 instead.
            case 33:
                if (menuId != 0 && menuId != 1) {
                    GameScreen.phase = 5;
                    GameScreen.levelActive = false;
                    return;
                }

                GameScreen.levelActive = false;
                GameScreen.setMode(7, 7, false);
                return;

            case 34:
            case 35:
            case 36:
            case 37:
                return;

            case 38:
                GameScreen.resume();
                GameScreen.needsRedraw = false;
                return;
            // Flips the setting between 0 and 1 and saves at once, so the choice survives a
            // restart.
            case 39:
                musicOn = 1 - musicOn;
                saveGame();
                return;
            case 40: {
                hintOn = 1 - hintOn;
                saveGame();
                return;
            }

            case 41:
                GameScreen.levelActive = false;
                GameScreen.setMode(5, 5, false);
                return;

            case 42:
                GameScreen.levelActive = false;
                return;
            // Resumes with phase 0 unless the stage is 4, which sets phase 5.
            case 43:
                GameScreen.resume();
                GameScreen.levelActive = false;
                GameScreen.phase = 0;
                if (GameScreen.stage != 4) {
                    break;
                }

                GameScreen.phase = 5;
                GameScreen.levelActive = false;
                return;
            // Sets stage 127 and starts mode 5.
            case 44:
                GameScreen.stage = 127;
                GameScreen.levelActive = false;

                GameScreen.setMode(5, 5, false);
                break;

            default:
                break;

        }
    }

    /**
     * Per-frame menu input, read after updateKeys. Held up or down keys scroll a text page 15
     * pixels per frame, but only toward a shown arrow. A fresh left or right press moves the
     * selection, and select or the left soft key confirms. The right soft key goes back.
     */
    public static final void updateMenu() {
        // Up takes precedence when both vertical groups are held.
        if (anyKeyHeld(menuUpKeys)) {
            if (scrollUpShown) {
                scrollPos += 2 + lineHeight;
            }
        } else if (anyKeyHeld(menuDownKeys) && scrollDownShown) {
            scrollPos -= 2 + lineHeight;
        }
        // selIndex moves by 2 between odd action bytes. In a 12-byte row it stays between 3 and
        // 11, since it may step only while below length - 2 = 10.
        if (anyKeyJustPressed(leftKeys)) {
            if (selIndex > 3) {
                selIndex -= 2;
                selPos--;
            }
        } else if (anyKeyJustPressed(rightKeys) && selIndex < menuScripts[menuId].length - 2) {
            selIndex += 2;
            selPos++;
        }
        // Both soft flags are cleared on confirm, so one left soft press confirms once.
        if (anyKeyJustPressed(selectKeys) || leftSoftPressed) {
            rightSoftPressed = false;
            leftSoftPressed = false;
            // Menu 8 confirms a new game by wiping the save flag and progress, starting mode 5 and
            // saving.
            if (menuId == 8) {
                hasSave = false;
                GameScreen.stage = 0;
                progress = 0;
                GameScreen.levelActive = false;
                GameScreen.setMode(5, 5, false);
                saveGame();
            } else if (menuId == 10) {
                System.out.println(new StringBuffer("m_nCurrentItem=").append(selIndex).toString());
                GameScreen.stage = menuScripts[menuId][selIndex];
                GameScreen.levelActive = false;
                GameScreen.setMode(5, 5, false);
            } else if (selIndex > -1) {
                runScript(selIndex);
            }
        }
        // Slot 13 is the right soft key.
        if (isKeyJustPressed(13)) {
            // Going back works only from menus 2, 3, 4, 8 and 10, and, except on menu 8, only
            // after a submenu was entered. It goes to the pause menu while paused and to the main
            // menu otherwise.
            if ((actionCount > 0 || menuId == 8) && (menuId == 8 || menuId == 4 || menuId == 10 || menuId == 3 || menuId == 2)) {
                if (GameScreen.paused) {
                    actionCount = 0;
                    setMenu(7);
                } else {
                    actionCount = 0;
                    setMenu(0);
                }
            }
        }
    }
}
