/*
 * Replacement for the phone maker's com.nokia.mid.ui.DirectGraphics, which no registry serves:
 * draws and reads 4444 ARGB pixels (4 bits a channel in a short) on a MIDP 2.0 Graphics. Drawing
 * goes through an RGB image, which the Graphics blends and clips; reading takes the pixels of the
 * mutable image that the Graphics draws on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws width x height pixels from offset, scanlength apart a row. Without transparency every
     * pixel is drawn opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] argb = new int[width * height];
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12 & 0xf) * 0x11 : 0xff;
                argb[row * width + (flip ? width - 1 - col : col)] =
                        a << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads width x height pixels of the image under the Graphics into pixels, as 4444 ARGB. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = argb[row * width + col];
                pixels[offset + row * scanlength + col] =
                        (short) ((p >>> 28) << 12 | (p >> 20 & 0xf) << 8 | (p >> 12 & 0xf) << 4 | (p >> 4 & 0xf));
            }
        }
    }
}
