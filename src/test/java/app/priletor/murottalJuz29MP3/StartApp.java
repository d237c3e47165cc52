/*
 * Opens one activity under Robolectric and dumps it to files. start() picks either the start
 * screen or the named class. write() lays out the decor view at a fixed 480x800 and walks it with
 * collect(). It then saves the visible text and a PNG, both named after the activity's class.
 */
package app.priletor.murottalJuz29MP3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * Starts the app under Robolectric: launches the start screen from the real manifest and
 * resources, opens the screen named by -Dscreen (a class's simple name) when given, and writes
 * the screen's visible text and a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	@Test
	public void start() throws Exception {
		ScreenTestSupport device = new ScreenTestSupport();
		// An empty value means the start screen. Any other value is joined to the package name,
		// and Class.forName throws ClassNotFoundException for an unknown name, which fails the
		// test.
		String screen = System.getProperty("screen", "");
		Activity activity;
		if (screen.isEmpty()) {
			activity = Robolectric.buildActivity(Activity000.class).setup().get();
		} else {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName("app.priletor.murottalJuz29MP3." + screen);
			activity = device.open(type).get();
			// Only a named screen gets this wait; the start-screen path goes straight to writing.
			device.settle(Duration.ofSeconds(2));
		}
		write(activity);
	}

	private static void write(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Exact specs make the text dump and the picture independent of the configured display
		// size. They also make the layout match the 480x800 bitmap drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder text = new StringBuilder();
		collect(root, text);
		File dir = new File("target");
		// The result of mkdirs is ignored, since a directory that already exists is all that
		// matters.
		dir.mkdirs();
		String name = activity.getClass().getSimpleName();
		try (PrintWriter out = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
			out.print(text);
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(text);
	}

	private static void collect(View view, StringBuilder text) {
		// An INVISIBLE or GONE view is skipped together with every view below it.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty TextViews add no blank line, and subclasses such as Button are included.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			// Children are visited in index order, so the text comes out in depth-first pre-order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
