/*
 * Launches the app the way the package manager would and follows each activity it starts, in turn,
 * until one starts nothing more. It then writes the visible text of that last screen to standard
 * output. Each followed intent is built and fully set up before its own next started intent is
 * read. The test asserts nothing.
 */
package cn.mirarel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app (README): the backend stand-in, then the activity the manifest names
 * MAIN/LAUNCHER under Robolectric, and prints what the screen it lands on shows.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// The launch intent comes from the manifest Robolectric loaded; a package with no
		// MAIN/LAUNCHER activity gives null here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("backend stand-in: " + host);
		System.out.println("started: " + launcher.getSimpleName());
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Each pass replaces activity with the one just started, so the loop ends holding the
		// first screen whose setup starts nothing.
		while (next != null) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("it opened: " + cls.getSimpleName());
			activity = Robolectric.buildActivity(cls, next).setup().get();
			next = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("the screen shows:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View v) {
		// The early return comes before the ViewGroup recursion, so a hidden view and its whole
		// subtree are skipped; INVISIBLE and GONE are treated alike.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			// An empty field prints its hint in parentheses instead: an empty TextView with the
			// hint Phone prints (Phone), and one with no hint prints (null).
			String text = t.getText().length() > 0 ? t.getText().toString() : "(" + t.getHint() + ")";
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + text);
		}
		if (v instanceof ViewGroup) {
			for (int ii = 0; ii < ((ViewGroup) v).getChildCount(); ++ii) {
				print(((ViewGroup) v).getChildAt(ii));
			}
		}
	}
}
