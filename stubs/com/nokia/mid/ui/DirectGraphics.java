/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * flipped and rotated images and ARGB polygons, drawn through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia declares DirectGraphics as an interface; here it is a class that wraps one Graphics.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;

    public static final int FLIP_VERTICAL = 16384;

    /** Rotations are counter-clockwise, in degrees. */
    public static final int ROTATE_90 = 90;

    public static final int ROTATE_180 = 180;

    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL | FLIP_VERTICAL:
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            // A flip combined with a rotation falls here and is drawn untransformed, while Nokia's
            // DirectGraphics applies both.
            default:
                transform = Sprite.TRANS_NONE;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon scan line by scan line, blending the ARGB colour over what is drawn. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int[] crossings = new int[nPoints];
        int[] span = new int[0];
        for (int y = top; y < bottom; y++) {
            int n = 0;
            for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                int x2 = xPoints[xOffset + j], y2 = yPoints[yOffset + j];
                if ((y1 <= y) != (y2 <= y)) {
                    crossings[n++] = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                }
            }
            java.util.Arrays.sort(crossings, 0, n);
            for (int k = 0; k + 1 < n; k += 2) {
                int width = crossings[k + 1] - crossings[k];
                if (width <= 0) {
                    continue;
                }
                if (span.length < width) {
                    span = new int[width];
                    java.util.Arrays.fill(span, argbColor);
                }
                g.drawRGB(span, 0, width, crossings[k], y, width, 1, true);
            }
        }
    }
}
