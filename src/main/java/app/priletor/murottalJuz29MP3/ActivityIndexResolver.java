/*
 * Maps between screens and their positions in R.array.activity_000_classes, and turns a position
 * into a display title. Both methods read the array again on every call, so they always follow the
 * current resources.
 */
package app.priletor.murottalJuz29MP3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Finds a screen among the start screen's classes (R.array.activity_000_classes) and its title.
 */
public class ActivityIndexResolver {

	/**
	 * The index of the context's screen among the start screen's classes; -1 when it is not listed.
	 */
	public static int resolve(Context context) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// The match is on the fully qualified runtime class name, so a subclass of a listed screen
		// gets -1 unless it is listed itself.
		return Arrays.asList(classes).indexOf(context.getClass().getName());
	}

	/**
	 * The title of the screen at the index: its label in the manifest; the app's name for -1.
	 */
	public static String resolve(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return context.getString(R.string.app_name);
		}
		PackageManager packageManager = context.getPackageManager();
		try {
			return packageManager.getActivityInfo(new ComponentName(context, classes[index]), 0)
					.loadLabel(packageManager).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// An unregistered class falls back to its raw class name as the title.
			return classes[index];
		}
	}
}
