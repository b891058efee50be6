package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI API: a Canvas in full-screen mode, so the soft keys reach
 * keyPressed as KEY_SOFT_LEFT and KEY_SOFT_RIGHT.
 */
public abstract class FullCanvas extends Canvas {
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
