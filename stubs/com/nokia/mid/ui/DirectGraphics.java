package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the handset's Nokia UI API: pixel drawing and reading in format 4444 (ARGB, 4 bits
 * each) and the horizontal flip (manipulation 8192), done through MIDP on the Graphics it is bound
 * to. Pixels are read from the image behind that Graphics: MicroEmulator's Graphics hands it out
 * through getImage(), reached by reflection since a MIDlet's class loader hides the emulator's own
 * classes.
 */
public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        // Only the horizontal flip is honoured here. The Nokia API's vertical flip and rotations
        // are ignored in this stub.
        int transform = (manipulation & 8192) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flip = (manipulation & 8192) != 0;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xffff;
                int argb = ((p >> 12) & 0xf) * 0x11000000 | ((p >> 8) & 0xf) * 0x110000
                        | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                if (!transparency) {
                    argb |= 0xff000000;
                }
                rgb[row * width + (flip ? width - 1 - col : col)] = argb;
            }
        }
        // The emulator's drawRGB writes outside the clip (and fails past the image's edge), so
        // only the part inside the clip is handed on.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (left < right && top < bottom) {
            g.drawRGB(rgb, (top - y) * width + left - x, width, left, top, right - left, bottom - top, true);
        }
    }

    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                          int format) {
        // The format argument is ignored, and pixels always come back as 4444.
        int[] rgb = new int[width * height];
        Image image;
        try {
            image = (Image) g.getClass().getMethod("getImage").invoke(g);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        image.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int argb = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((argb >>> 28) << 12 | ((argb >> 20) & 0xf) << 8
                        | ((argb >> 12) & 0xf) << 4 | ((argb >> 4) & 0xf));
            }
        }
    }
}
