package com.brilavex.views;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Card-flip animations: a view turns about its vertical axis.
 */
public class AnimationFactory {

	// Each half of an in-place flip (out to edge-on, then back).
	private static final int FLIP_HALF_MS = 200;

	public enum FlipDirection {
		LEFT_RIGHT,
		RIGHT_LEFT;

		// The angle the view turns to as it goes edge-on.
		float outAngle() {
			return (this == LEFT_RIGHT) ? 90f : -90f;
		}
	}

	/**
	 * Turns the view edge-on over the given time, then starts the intent in its place with no
	 * window animation, and finishes the activity when asked (or else stands the view back up).
	 */
	public static void flipActivityOut(final View v, FlipDirection dir, int durationMs, final Activity act,
			final Intent i, final boolean finish) {
		// Cancelling first drops a running flip's end action, which the animator does not run
		// after a cancel, so two end actions never pile up.
		v.animate().cancel();
		// A distant camera keeps the edge-on view from stretching in perspective. The distance is
		// in pixels, so it is scaled by density to look the same on every screen.
		v.setCameraDistance(8000 * v.getResources().getDisplayMetrics().density);
		v.animate().rotationY(dir.outAngle()).setDuration(durationMs).setInterpolator(new AccelerateInterpolator())
			.withEndAction(new Runnable() {
				public void run() {
					act.startActivity(i);
					// Passing 0, 0 turns off the window animation, leaving the flip as the only
					// transition.
					act.overridePendingTransition(0, 0);
					if (finish) {
						act.finish();
					}
					else {
						// Stands the view back up for when this activity is shown again.
						v.setRotationY(0f);
					}
				}
			});
	}

	/**
	 * Flips the view in place: it turns edge-on and comes back round from the other side.
	 */
	public static void flipView(final View v, final FlipDirection dir) {
		v.animate().cancel();
		// Starting from 0 keeps an interrupted flip from leaving the view part-turned.
		v.setRotationY(0f);
		v.setCameraDistance(8000 * v.getResources().getDisplayMetrics().density);
		v.animate().rotationY(dir.outAngle()).setDuration(FLIP_HALF_MS).setInterpolator(new AccelerateInterpolator())
			.withEndAction(new Runnable() {
				public void run() {
					// The view jumps to the opposite edge-on angle, so it seems to keep turning
					// one way. For example, LEFT_RIGHT goes from 0 to 90, then from -90 back to 0.
					v.setRotationY(-dir.outAngle());
					v.animate().rotationY(0f).setDuration(FLIP_HALF_MS).setInterpolator(new DecelerateInterpolator());
				}
			});
	}
}
