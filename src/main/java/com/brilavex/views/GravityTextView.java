package com.brilavex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's own text view (the tablet's song list title), as GravityToggleButton is its button.
 */
public class GravityTextView extends TextView {

	public GravityTextView(Context context) {
		super(context);
	}

	public GravityTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The three constructors let the view be built in code, or inflated from XML with or without a
	 * style.
	 */
	public GravityTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
