/*
 * Common startup for the app's screens, built on template methods. onCreate calls the subclass's
 * setContentView() before it touches the action bar, and onPostCreate passes theme colours to
 * onToolbarSwatchReady only while isToolbarEnabled is true. The boolean hooks have fixed defaults
 * here and are meant to be overridden per screen. Up handling combines isParentReachable with
 * getParentClassNamesArray.
 */
package app.priletor.murottalJuz29MP3;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the content, sets up the action bar with Up to the start screen,
 * reports the toolbar colours and posts the delayed ad load once.
 */
public abstract class AndromoActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkState.setContext(this);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is shown only when isParentReachable agrees, and the base class always
				// answers false.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		// The hook is posted rather than called, so it runs after onCreate returns. The
		// isFinishing check skips it if the screen was finished in the meantime.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The array order fixes the indexes read below: 0 is colorPrimary and 1 is
			// textColorPrimaryInverse.
			TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
			int backgroundColor = colors.getColor(0, -1);
			int textColor = colors.getColor(1, -1);
			colors.recycle();
			onToolbarSwatchReady(backgroundColor, textColor);
		}
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Returns true and leaves the menu alone; Audio479072 ends its onCreateOptionsMenu with this
	 * call.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return true;
	}

	/**
	 * Posted once after onCreate; screens load their ads here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's background and text colours; -1 means none.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/**
	 * The classes the parent screen lists; Up goes back to that screen when this one is among them.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both conditions are needed. A Home press on a screen whose parent is not reachable falls
		// through to the framework.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			for (String className : getParentClassNamesArray()) {
				if (className.equals(getClass().getName())) {
					Intent intent = new Intent(this, Activity000.class);
					// CLEAR_TOP with SINGLE_TOP goes back to an existing start screen instead of
					// stacking a new one, and finish then removes this screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finish();
					return true;
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent can be reached in the given theme: in the "material" theme
	 * it can, when the start screen lists the screen.
	 */
	public static class ThemeChecker {

		public boolean check(Context context, String theme) {
			// The theme name must be exactly "material", and resolve(context) must find the
			// context's own class in the start screen's list.
			return "material".equals(theme) && ActivityIndexResolver.resolve(context) != -1;
		}
	}
}
