/*
 * Puts the mood grid on screen and turns touches into grid selections. The grid and the screenshot
 * listener sit in volatile fields that the shared renderer reads back when it draws or builds the
 * grid's picture; onResume attaches this view to that renderer and builds the picture at once,
 * while onPause and onDestroy detach it. A touch is mapped from pixels to grid units with the
 * renderer's inverse of its own layout, so drawn circles and hit-testing always agree.
 */
package com.brilavex.moodid.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilavex.moodid.models.MoodGrid;
import com.brilavex.utils.OurLogger;

/**
 * The mood grid on screen: GridviewRenderer2 draws the active MoodGrid's circles over this view
 * (see there for where each circle sits). Pressing highlights the nearest circle and broadcasts
 * SET_TITLE; lifting the finger selects it in the MoodGrid and broadcasts GRID_SELECTED, both with
 * its 1-based GridX and GridY.
 */
public class GridView extends View {

	private static final String TAG = "GridView";

	private final GridviewRenderer2 renderer;
	/**
	 * postInvalidate rather than invalidate queues the redraw, so setMoodGrid can be called from
	 * any thread.
	 */
	private volatile MoodGrid moodGrid = null;
	private volatile ScreenshotListener screenshotListener = null;

	public GridView(Context context) {
		this(context, null);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The renderer is one instance for all grid views; only the attached view gets
		// screenshots.
		renderer = GridviewRenderer2.getInstance(context.getApplicationContext());
	}

	public void setMoodGrid(MoodGrid grid) {
		moodGrid = grid;
		postInvalidate();
	}

	MoodGrid getMoodGrid() {
		return moodGrid;
	}

	public void setScreenshotListener(ScreenshotListener listener) {
		screenshotListener = listener;
	}

	ScreenshotListener getScreenshotListener() {
		return screenshotListener;
	}

	public void onResume() {
		renderer.attach(this);
		// Does nothing until the view is laid out, so onSizeChanged makes the picture again once
		// the size is known.
		renderer.makeGridBitmapSkipFrame();
	}

	public void onPause() {
		renderer.detach(this);
	}

	public void onDestroy() {
		renderer.detach(this);
		moodGrid = null;
		screenshotListener = null;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		renderer.makeGridBitmapSkipFrame();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		renderer.drawGrid(canvas, moodGrid, getWidth(), getHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MoodGrid grid = moodGrid;
		// With no grid yet, the touch goes to View's default handling.
		if (grid == null) {
			return super.onTouchEvent(event);
		}
		// Nearest circle, as 1-based {GridX, GridY}.
		int[] cell = grid.getMoodNumber(GridviewRenderer2.toGridX(event.getX(), getWidth(), getHeight()),
				GridviewRenderer2.toGridY(event.getY(), getWidth(), getHeight()));
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (cell != null) {
				// Cells are 0-based in MoodGrid; e.g. a 1-based cell {3, 2} highlights cell 2@1.
				grid.setHighlighted(cell[0] - 1, cell[1] - 1);
				broadcast("SET_TITLE", cell);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting always clears the highlight, even when no circle was hit.
			grid.setHighlighted(-1, -1);
			if (cell != null) {
				OurLogger.info(TAG, "onTouchEvent(): selected " + cell[0] + "@" + cell[1]);
				grid.setSelected(cell[0] - 1, cell[1] - 1);
				// The picture is rebuilt at once so the screenshot listener sees the new
				// selection.
				renderer.makeGridBitmapSkipFrame();
				broadcast("GRID_SELECTED", cell);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			grid.setHighlighted(-1, -1);
			break;
		}
		invalidate();
		// Consuming every event, including ACTION_DOWN, makes the view receive the MOVE and UP
		// events of the gesture that follow.
		return true;
	}

	private void broadcast(String action, int[] cell) {
		Intent i = new Intent(action);
		i.putExtra("GridX", cell[0]);
		i.putExtra("GridY", cell[1]);
		// Sent through the application context, so receivers registered anywhere in the app get
		// it.
		getContext().getApplicationContext().sendBroadcast(i);
	}
}
