/*
 * Draws audio as coloured vertical bars, each a line from the bottom of the rect upward, spaced
 * four times the stride apart, with colours taken in turn from a fixed table. drawLevel draws
 * random heights and refreshes them only on alternate calls, so barHeights and frameCount carry
 * state between frames. drawPcm reads two bytes per bar, derives the height from their squared
 * magnitude on a log scale, and writes the coordinates into the pcmPoints buffer that renderPcm
 * sizes.
 */
package com.vallerio.bt_bulb.device.audio.visualizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.vallerio.bt_bulb.device.audio.AudioFrame;
import com.vallerio.bt_bulb.device.audio.PcmFrame;

import java.util.Random;

public class BarVisualizer extends AudioRenderer {
	final static public String TAG = "BarVisualizer";

	final int[] colors = new int[]{Color.rgb(10, 238, 245), Color.rgb(10, 68, 245), Color.rgb(24, 10, 177), Color.rgb(67, 10, 171), Color.rgb(238, 10, 10), Color.rgb(242, 10, 10), Color.rgb(199, 16, 10), Color.rgb(152, 198, 10), Color.rgb(67, 199, 23), Color.rgb(50, 207, 10), Color.rgb(10, 212, 72)};
	int[] barHeights;
	private int stride;
	int barCount;
	private Paint paint;
	private Random random = new Random();

	public BarVisualizer(int stride) {
		Paint paint = new Paint();
		paint.setStrokeWidth(12f);
		paint.setAntiAlias(false);

		this.stride = stride;
		// Integer division: stride 4 gives 256 bars, a stride above 1024 gives none, and a stride
		// of 0 throws ArithmeticException.
		this.barCount = 1024 / this.stride;
		this.barHeights = new int[barCount];
		this.paint = paint;
	}

	@Override
	public void drawLevel(Canvas canvas, float level, Rect rect) {
		// bar heights are re-randomized on every other frame
		boolean changeLevel = true;

		// frameCount alternates 1, 0: one call makes it 1 and keeps changeLevel true, the next
		// makes it 2, clears changeLevel and resets it to 0.
		frameCount++;
		if (frameCount % 2 == 0) {
			changeLevel = false;
			frameCount = 0;
		}

		int colorId = 0;

		for (int i = 0; i < 1024 / stride; i++) {
			if (colorId > colors.length) {
				colorId = 0;
			}

			// Pre-increment gives the first bar colors[1]; with eleven colours, bar 10 wraps to
			// colors[0].
			paint.setColor(colors[(++colorId % colors.length)]);

			// x1 equals x2, so each bar is vertical at x = 4 * stride * i; stride 2 puts bar 3 at
			// x 24.
			float x1 = stride * i * 4;
			float y1 = rect.height();
			float x2 = (i * 4) * stride;
			if (changeLevel) {
				// New height lies in [0, height); Random.nextInt throws IllegalArgumentException
				// when the rect has zero height.
				barHeights[i] = random.nextInt(rect.height());
			}

			float y2 = rect.height() - barHeights[i];
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	/**
	 * Toggled by drawLevel to decide on which calls bar heights change.
	 */
	private int frameCount;

	@Override
	public void drawPcm(Canvas canvas, PcmFrame pcmFrame, Rect rect) {
		int colorId = 0;

		for (int i = 0; i < pcmFrame.data.length / stride; i++) {
			if (colorId > colors.length) {
				colorId = 0;
			}
			// Requires renderPcm to have allocated pcmPoints, which holds data.length * 4 floats,
			// more than the loop needs.
			this.pcmPoints[i * 4] = stride * i * 4;
			this.pcmPoints[i * 4 + 2] = stride * i * 4;

			byte rfk = pcmFrame.data[stride * i];
			byte ifk = pcmFrame.data[stride * i + 1];
			// Treats two signed bytes as a pair: 3 and 4 give power 25, log10 about 1.40,
			// intensity 69, and a bar 128 pixels tall (69 * 2 - 10).
			int power = rfk * rfk + ifk * ifk;
			int intensity = (int) (Math.log10(power) * 50);
			this.pcmPoints[i * 4 + 1] = rect.height();
			this.pcmPoints[i * 4 + 3] = rect.height() - (intensity * 2 - 10);
			paint.setColor(colors[((++colorId) % colors.length)]);
			canvas.drawLine(
					pcmPoints[i * 4],
					pcmPoints[i * 4 + 1],
					pcmPoints[i * 4 + 2],
					pcmPoints[i * 4 + 3],
					paint
			);
		}
	}

	@Override
	public void drawRaw(Canvas canvas, AudioFrame audioFrame, Rect rect) {
	}
}
