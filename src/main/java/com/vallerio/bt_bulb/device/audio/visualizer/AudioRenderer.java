/*
 * Base for canvas audio renderers: each final render method makes sure the matching point buffer
 * holds at least four floats per input sample, then hands off to the subclass draw hook. Buffers
 * only grow, so a smaller frame after a large one reuses the longer array. renderLevel has no
 * buffer and passes straight through.
 */
package com.vallerio.bt_bulb.device.audio.visualizer;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.vallerio.bt_bulb.device.audio.AudioFrame;
import com.vallerio.bt_bulb.device.audio.PcmFrame;

public abstract class AudioRenderer {

	/**
	 * Scratch line coordinates for drawPcm, allocated by renderPcm before each call.
	 */
	protected float[] pcmPoints;
	protected float[] rawPoints;

	public final void render(Canvas canvas, AudioFrame audioFrame, Rect rect) {
		float[] points = rawPoints;
		if (points == null || points.length < audioFrame.data.length * 4) {         // four line coordinates per sample
			rawPoints = new float[audioFrame.data.length * 4];
		}

		drawRaw(canvas, audioFrame, rect);
	}

	public final void renderLevel(Canvas canvas, float level, Rect rect) {
		drawLevel(canvas, level, rect);
	}

	public final void renderPcm(Canvas canvas, PcmFrame pcmFrame, Rect rect) {
		float[] points = pcmPoints;
		if (points == null || points.length < pcmFrame.data.length * 4) {         // four line coordinates per sample
			pcmPoints = new float[pcmFrame.data.length * 4];
		}

		drawPcm(canvas, pcmFrame, rect);
	}

	public abstract void drawPcm(Canvas canvas, PcmFrame pcmFrame, Rect rect);

	public abstract void drawRaw(Canvas canvas, AudioFrame audioFrame, Rect rect);

	public abstract void drawLevel(Canvas canvas, float level, Rect rect);
}
