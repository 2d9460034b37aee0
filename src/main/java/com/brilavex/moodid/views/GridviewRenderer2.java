package com.brilavex.moodid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.brilavex.mediamodel.MoodGridEnums;
import com.brilavex.moodid.controllers.MoodGridController;
import com.brilavex.moodid.models.MoodGrid;

import java.util.Map;

/**
 * Draws the mood grid with Canvas, for the GridView on screen and into the grid's picture.
 * Each mood of the current level (MoodGridEnums' simplified or detailed XY map) gets one circle
 * centred at its gridX/gridY (-1..1, y up), scaled by half the shorter side about the centre:
 * px = width/2 + gridX * min(width,height)/2, py = height/2 - gridY * min(width,height)/2.
 * A circle's size and colour level grow with its song count against the grid's largest count.
 */
public class GridviewRenderer2 {

	// Distance between neighbouring circle centres, in grid units, per level.
	private static final float SIMPLE_SPACING = 0.3477f;
	private static final float DETAILED_SPACING = 0.1805f;

	private static GridviewRenderer2 instance = null;

	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// The grid view on screen, between its onResume() and onPause().
	private volatile GridView gridView = null;

	private GridviewRenderer2(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * This is synchronized so that two first calls cannot create two renderers.
	 */
	public static synchronized GridviewRenderer2 getInstance(Context context) {
		if (instance == null) {
			instance = new GridviewRenderer2(context.getApplicationContext());
		}
		return instance;
	}

	void attach(GridView view) {
		gridView = view;
	}

	void detach(GridView view) {
		// Only the view that attached may detach, so an older view pausing late does not drop a
		// newer one that has already resumed.
		if (gridView == view) {
			gridView = null;
		}
	}

	/**
	 * Redraws the grid's picture straight into a bitmap, without waiting for the next frame on
	 * screen, hands it to the view's ScreenshotListener and has the view redrawn. Does nothing
	 * while no grid view is shown or laid out.
	 */
	public void makeGridBitmapSkipFrame() {
		GridView view = gridView;
		// Bitmap.createBitmap throws for a zero width or height.
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
			return;
		}
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		drawGrid(new Canvas(bm), view.getMoodGrid(), bm.getWidth(), bm.getHeight());
		ScreenshotListener listener = view.getScreenshotListener();
		if (listener != null) {
			listener.onScreenshotAvailable(bm);
		}
		view.postInvalidate();
	}

	static float toScreenX(float gridX, int w, int h) {
		// Example: with w=1080 and h=1920 the scale is 540, so gridX 0.5 gives 540 + 270 = 810.
		return w / 2f + gridX * Math.min(w, h) / 2f;
	}

	static float toScreenY(float gridY, int w, int h) {
		// With the same size, gridY 0.5 gives 960 - 270 = 690; a positive gridY points up the
		// screen.
		return h / 2f - gridY * Math.min(w, h) / 2f;
	}

	static float toGridX(float screenX, int w, int h) {
		// This is the inverse of toScreenX: 810 on a 1080x1920 view gives (810 - 540) / 540 = 0.5.
		return (screenX - w / 2f) / (Math.min(w, h) / 2f);
	}

	static float toGridY(float screenY, int w, int h) {
		return (h / 2f - screenY) / (Math.min(w, h) / 2f);
	}

	/**
	 * This is synchronized because onDraw and makeGridBitmapSkipFrame may draw at the same time
	 * with the one shared Paint.
	 */
	synchronized void drawGrid(Canvas canvas, MoodGrid grid, int w, int h) {
		if (grid == null || w <= 0 || h <= 0) {
			return;
		}
		int level = grid.getMoodIDController().getMoodGridController().getMoodGridLevel();
		Map<String, ? extends MoodGridEnums.MoodGridInfo> cells;
		int largest;
		float maxRadius;
		if (level == 1) {
			cells = MoodGridEnums.getSimplifiedXYGridMap();
			largest = grid.getLargestCountSimple();
			maxRadius = SIMPLE_SPACING;
		}
		else {
			cells = MoodGridEnums.getDetailedXYGridMap();
			largest = grid.getLargestCountDetailed();
			maxRadius = DETAILED_SPACING;
		}
		// Example: at the detailed level on a 1080-wide view, the spacing is 0.1805 * 540 ≈ 97.5
		// px and maxRadius ≈ 43.9 px. The largest diameter is therefore 90% of the spacing, and
		// neighbours do not touch.
		maxRadius *= 0.45f * Math.min(w, h) / 2f;
		int lastColorLevel = MoodGridController.NUM_MOOD_CIRCLES - 1;

		for (MoodGridEnums.MoodGridInfo info : cells.values()) {
			// Grid cells are 0-based, the tables' energy/valence 1-based; the 0@0 entry is no mood.
			int x = info.energy() - 1;
			int y = info.valence() - 1;
			if (x < 0 || y < 0) {
				continue;
			}
			int count = grid.getCount(x, y, level);
			// A count above the stored largest is clamped to 1. A largest of 0 gives a share of 0,
			// so there is no division by zero.
			float share = (largest > 0) ? Math.min(1f, (float) count / largest) : 0f;
			float radius;
			int colorLevel;
			if (count > 0) {
				// The radius is 35% to 100% of maxRadius, and the square root makes the area grow
				// roughly with the count. For example, a share of 0.25 gives 0.35 + 0.65 * 0.5 =
				// 0.675.
				radius = maxRadius * (0.35f + 0.65f * (float) Math.sqrt(share));
				// A share of 1 gives colour 0, the strongest, and a tiny share gives
				// lastColorLevel - 1. The last colour is kept for moods with no songs.
				colorLevel = Math.round((1f - share) * (lastColorLevel - 1));
			}
			else {
				radius = maxRadius * 0.2f;
				colorLevel = lastColorLevel;
			}
			float cx = toScreenX(info.gridX(), w, h);
			float cy = toScreenY(info.gridY(), w, h);
			Circle2.draw(canvas, paint, cx, cy, radius, colorLevel);

			boolean selected = (x == grid.getSelectedX() && y == grid.getSelectedY());
			boolean highlighted = (x == grid.getHighlightedX() && y == grid.getHighlightedY());
			if (selected || highlighted) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(2 * density);
				paint.setColor(highlighted ? Color.LTGRAY : Color.WHITE);
				// The ring is at least half the largest radius, so it stays visible around small
				// circles. 2 * density gives 2 dp.
				canvas.drawCircle(cx, cy, Math.max(radius, maxRadius * 0.5f) + 2 * density, paint);
			}
		}
	}
}
