/*
 * Reads colours and resource ids from theme attributes. getAttrColor and getAttrResourceId look in
 * the context's current theme. obtainTheme builds a separate theme from a style, which
 * getPrimaryColor and getSecondaryColor then read, the secondary colour falling back to a value
 * computed from the primary one.
 */
package app.priletor.murottalJuz29MP3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the app's theme attributes.
 */
public class ThemeUtils {

	/**
	 * The colour a colour attribute of the context's theme holds; 0 when it is not set.
	 */
	public static int getAttrColor(Context context, int attr) {
		// A one-element attribute array, so the value sits at index 0; the array is recycled after
		// reading for later reuse and must not be touched afterwards.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * The resource id a reference attribute of the context's theme holds; 0 when it is not set.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is false, so a reference is not followed: its id may be left in data rather
		// than resourceId, and the fallback below takes it from there.
		if (!context.getTheme().resolveAttribute(attr, value, false)) {
			return 0;
		}
		return value.resourceId != 0 ? value.resourceId : value.data;
	}

	/**
	 * A new theme with the given style applied.
	 */
	public static Resources.Theme obtainTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// force is true, so the style's values replace any the new theme already holds.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The active colour of controls in the theme: its primary text colour.
	 */
	public static int getPrimaryColor(Resources.Theme theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/**
	 * The inactive colour of controls in the theme: its secondary text colour, or the primary colour
	 * at half opacity when the theme has none.
	 */
	public static int getSecondaryColor(Resources.Theme theme, int primary) {
		// Keeps the RGB bits and halves the alpha; for opaque white 0xFFFFFFFF, 255 / 2 = 127
		// gives 0x7FFFFFFF.
		int halfPrimary = (primary & 0x00FFFFFF) | ((Color.alpha(primary) / 2) << 24);
		return getThemeColor(theme, android.R.attr.textColorSecondary, halfPrimary);
	}

	/**
	 * The same single-attribute lookup as getAttrColor, but on the given theme and with a
	 * caller-chosen default.
	 */
	private static int getThemeColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, defaultColor);
		values.recycle();
		return color;
	}
}
