package com.brilavex.moodid.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * One mood bubble of the grid. The colours are shared by every circle: r,g,b triples from 0 to
 * 255, level 0 the strongest, set per grid mode by MoodGridController.
 */
public class Circle2 {

	private static volatile float[] circleColors = null;

	public static void setCircleColors(float[] colors) {
		circleColors = colors;
	}

	/**
	 * Returns the colour of the given level, or grey before any colours are set.
	 */
	static int getColor(int level) {
		// The volatile field is read once, so a concurrent setCircleColors cannot swap the array
		// between the check and the reads.
		float[] colors = circleColors;
		if (colors == null) {
			return Color.GRAY;
		}
		// The level is clamped to the palette: with 15 floats, that is 5 colours, level 9 uses
		// colour 4 and level -1 uses colour 0. i is the red index.
		int i = Math.max(0, Math.min(level, colors.length / 3 - 1)) * 3;
		return Color.rgb((int) colors[i], (int) colors[i + 1], (int) colors[i + 2]);
	}

	static void draw(Canvas canvas, Paint paint, float cx, float cy, float radius, int level) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getColor(level));
		canvas.drawCircle(cx, cy, radius, paint);
	}
}
