/*
 * Button that keeps its own on/off flag and draws itself pressed while on. A click flips the flag,
 * notifies the OnToggleListener, then runs normal click handling. setChecked changes the flag
 * silently for code-driven updates.
 */
package com.brilavex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class GravityToggleButton extends Button {

	private boolean mIsChecked = false;
	protected OnToggleListener mOnToggleListener;
	
	public GravityToggleButton(Context context) {
		super(context);
	}
	
	public GravityToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GravityToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}	
	
	@Override
	public boolean performClick() {
		// The flag flips before the listener and super.performClick run, so both see the new
		// state.
		mIsChecked = !mIsChecked;
		if( mOnToggleListener != null ) {
			mOnToggleListener.onClickToggleListener( mIsChecked );
		}
		return super.performClick();
	}

	public void setChecked(boolean checked) {
		if (mIsChecked != checked) {
			mIsChecked = checked;
			// Reruns onCreateDrawableState so the look follows the flag. No listener is called.
			refreshDrawableState();
		}
	}
	
	public boolean isChecked() {
		return mIsChecked;
	}	
	
	public void setOnToggleListener( OnToggleListener l ) {
		if( ! isClickable() ) {
			setClickable( true );
		}
		
        mOnToggleListener = l;
	}
		
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// When checked, returns the fixed pressed-and-enabled set, ignoring extraSpace and any
		// other states.
		return mIsChecked ? Button.PRESSED_ENABLED_STATE_SET : super.onCreateDrawableState(extraSpace);
	}	
	

	public interface OnToggleListener {	
		public void onClickToggleListener( boolean on );
	}
}
