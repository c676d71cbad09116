/*
 * Finds whichever activity the manifest marks as the launcher, brings it up, and prints its
 * visible view tree. Each view gets one indented line with its class, id name, shown image and
 * position.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (mvn -q test -Dtest=Start): launches the app's launcher activity under
 * Robolectric, as the host would, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The launcher is asked from the package manager rather than named, so the test follows
		// any change of launcher activity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup runs create, start and resume, so the views are laid out before they are printed.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + activity.getLocalClassName() + ", its screen:");
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	private static void print(View view, String indent) {
		// INVISIBLE and GONE views are skipped together with all of their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = indent + view.getClass().getSimpleName();
		if (view.getId() != View.NO_ID) {
			line += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			// Robolectric's shadow keeps the resource id the drawable was loaded from, which gives
			// its entry name.
			int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
			line += " showing " + view.getResources().getResourceEntryName(image);
		}
		System.out.println(line + " at " + view.getLeft() + "," + view.getTop() + " " + view.getWidth() + "x" + view.getHeight());
		if (view instanceof ViewGroup) {
			// Each level deeper adds two spaces of indent.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
