/*
 * Stand-in for the support library's v7 ActionBar, because the v7 library is not served here:
 * hands each call on to the framework action bar of the activity. Tab callbacks get a support-v4
 * FragmentTransaction of the activity, committed after the callback when it holds anything.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.SpinnerAdapter;

/**
 * Unlike the support library's ActionBar, which is abstract and has many more members, this is a
 * concrete class with only these calls. Each call goes to one framework action bar, and each
 * framework tab is wrapped in a support Tab that also acts as that tab's framework listener.
 */
public class ActionBar {
	public static final int NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD;
	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;
	public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

	private final FragmentActivity mActivity;
	private final android.app.ActionBar mBar;

	ActionBar(FragmentActivity activity, android.app.ActionBar bar) {
		mActivity = activity;
		mBar = bar;
	}

	public void setDisplayShowHomeEnabled(boolean show) {
		mBar.setDisplayShowHomeEnabled(show);
	}

	public void setDisplayShowTitleEnabled(boolean show) {
		mBar.setDisplayShowTitleEnabled(show);
	}

	public void setTitle(CharSequence title) {
		mBar.setTitle(title);
	}

	public void setTitle(int resId) {
		mBar.setTitle(resId);
	}

	public void setSubtitle(CharSequence subtitle) {
		mBar.setSubtitle(subtitle);
	}

	public CharSequence getSubtitle() {
		return mBar.getSubtitle();
	}

	public void setNavigationMode(int mode) {
		mBar.setNavigationMode(mode);
	}

	public void setSelectedNavigationItem(int position) {
		mBar.setSelectedNavigationItem(position);
	}

	public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
		mBar.setListNavigationCallbacks(adapter, new android.app.ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return callback.onNavigationItemSelected(itemPosition, itemId);
			}
		});
	}

	public Tab newTab() {
		return new Tab(mBar.newTab());
	}

	public void addTab(Tab tab) {
		mBar.addTab(tab.mTab);
	}

	public void selectTab(Tab tab) {
		mBar.selectTab(tab.mTab);
	}

	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int itemPosition, long itemId);
	}

	public interface TabListener {
		void onTabSelected(Tab tab, FragmentTransaction ft);
		void onTabUnselected(Tab tab, FragmentTransaction ft);
		void onTabReselected(Tab tab, FragmentTransaction ft);
	}

	public class Tab implements android.app.ActionBar.TabListener {
		final android.app.ActionBar.Tab mTab;
		private TabListener mListener;

		Tab(android.app.ActionBar.Tab tab) {
			mTab = tab;
		}

		public Tab setText(int resId) {
			mTab.setText(resId);
			return this;
		}

		/** The framework tab needs a listener before it is added, so this tab is always its listener. */
		public Tab setTabListener(TabListener listener) {
			mListener = listener;
			mTab.setTabListener(this);
			return this;
		}

		public int getPosition() {
			return mTab.getPosition();
		}

		@Override
		public void onTabSelected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction unused) {
			dispatch(0);
		}

		@Override
		public void onTabUnselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction unused) {
			dispatch(1);
		}

		@Override
		public void onTabReselected(android.app.ActionBar.Tab tab, android.app.FragmentTransaction unused) {
			dispatch(2);
		}

		private void dispatch(int event) {
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction().disallowAddToBackStack();
			if (event == 0) {
				mListener.onTabSelected(this, ft);
			} else if (event == 1) {
				mListener.onTabUnselected(this, ft);
			} else {
				mListener.onTabReselected(this, ft);
			}
			if (!ft.isEmpty()) {
				ft.commit();
			}
		}
	}
}
