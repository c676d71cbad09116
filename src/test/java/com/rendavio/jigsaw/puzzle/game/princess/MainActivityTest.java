/*
 * Checks the main menu. The window is full screen, and each of the three buttons starts its own
 * screen. The back key opens an exit dialog, and its negative button closes that dialog without
 * finishing the activity.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuButtonsOpenTheirScreensAndBackAsksBeforeExit() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// Masks the window flags, since other flags may be set alongside full screen.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

		int[] buttons = { R.id.btn_drag_mode, R.id.btn_slide_mode, R.id.btn_more_games };
		Class<?>[] screens = { ListDragActivity.class, ListPushActivity.class, MoreGamesActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			activity.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// Back returns true, so the key is consumed and the dialog shows instead of the activity
		// closing.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Really want to exit game?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so any posted dismissal has run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
