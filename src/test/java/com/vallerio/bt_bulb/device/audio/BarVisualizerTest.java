/*
 * Renders BarVisualizer output into a 64 by 400 bitmap and reads back pixels. The first part
 * checks the exact colour and reach of the bar drawn from one PCM frame; the second checks that a
 * level render colours part of the bottom row.
 */
package com.vallerio.bt_bulb.device.audio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.vallerio.bt_bulb.AppTestCase;
import com.vallerio.bt_bulb.device.audio.visualizer.BarVisualizer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BarVisualizerTest extends AppTestCase {

    @Test
    public void drawsColouredBars() {
        Bitmap bitmap = Bitmap.createBitmap(64, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, 64, 400);
        BarVisualizer visualizer = new BarVisualizer(2);

        // power 100 * 100 gives intensity 200: the first bar reaches from the bottom to y = 10
        visualizer.renderPcm(canvas, new PcmFrame(new byte[]{100, 0, 0, 0}), rect);
        // Row 200 lies inside the first bar, which spans from the bottom up to y = 10, so the
        // pixel carries the bar colour.
        assertEquals(Color.rgb(10, 68, 245), bitmap.getPixel(0, 200));
        // Row 5 is above the bar's top at y = 10, so it stays fully transparent.
        assertEquals(0, bitmap.getPixel(0, 5));

        // Clearing to transparent ensures only the level render can colour the bottom row checked
        // next.
        bitmap.eraseColor(0);
        visualizer.renderLevel(canvas, 0.5f, rect);
        int coloured = 0;
        for (int x = 0; x < 64; x++) {
            if (bitmap.getPixel(x, 399) != 0) coloured++;
        }
        // Only some non-zero coverage of row 399 is required for level 0.5, not a particular
        // width.
        assertTrue(coloured > 0);
    }
}
