/*
 * Drives the drag and slide level lists through Robolectric. Opening a list copies the bundled
 * database, and the page buttons move five levels at a time. Tapping an openable level starts the
 * matching puzzle for a result, and a success result reloads the page. Each test gets its own
 * Harness, whose paused executor holds the lists' AsyncTasks, so a test can run their background
 * work alone and check that the page changes only once the main thread is idled. Records are
 * written straight into the database with Harness.updateLevel, in the columns a won puzzle fills,
 * before the success result is delivered.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static com.rendavio.jigsaw.puzzle.game.princess.Harness.row;
import static com.rendavio.jigsaw.puzzle.game.princess.Harness.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListActivitiesTest {
	/**
	 * A new Harness in each setUp overrides the AsyncTask executor with a fresh paused one, so
	 * tasks from one test are not run by another.
	 */
	private Harness tasks;

	@Before
	public void setUp() {
		tasks = new Harness();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String pageInfo(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txt_pageInfo)).getText().toString();
	}

	/**
	 * Settles after the click, since a page or home button may start background work whose result
	 * reaches the views only once settle has run it and idled the main looper.
	 */
	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		tasks.settle();
	}

	/** Stores a won level as a puzzle would, through the app's own database class. */
	private static void storeRecord(int id, boolean slide, int time, int moves) {
		// Slide wins go to the d3 columns and drag wins to the s3 columns, the 3x3 pair each list
		// shows as txt_3x3_time and txt_3x3_moves. The level is also marked unlocked, which hides
		// its lock badge in the list.
		Harness.updateLevel(id, image -> {
			image.locked = PTDragActivity.UNLOCKED;
			if (slide) {
				image.d3time = time;
				image.d3moves = moves;
			} else {
				image.s3time = time;
				image.s3moves = moves;
			}
		});
	}

	@Test
	public void dragListCopiesTheDatabaseAndPagesThroughTheLevels() {
		ListDragActivity activity = tasks.openList(ListDragActivity.class);
		// The copied file in the app's database path must have more than a token size, showing the
		// bundled database was written out on the first open.
		assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(MyDatabase.DBName).length() > 3096);
		assertEquals("Drag Mode", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		// 100 levels at five per page, so the first page reads 1-5.
		assertEquals("1-5 of 100", pageInfo(activity));
		ImageView pageUp = activity.findViewById(R.id.btn_pageUp);
		ImageView pageDown = activity.findViewById(R.id.btn_pageDown);
		// On the first page page-up is not clickable and shows its _c drawable, while page-down
		// shows the normal one.
		assertFalse(pageUp.isClickable());
		assertEquals(R.drawable.btn_pageup_c, shown(pageUp));
		assertEquals(R.drawable.btn_pagedown, shown(pageDown));

		// Only level 1 starts openable: its row has the canopen badge, its picture and dashes for
		// every record not yet set. Levels 2 to 5 show the locked badge and the placeholder
		// picture.
		View first = row(activity, 0);
		assertEquals("1", text(first, R.id.adpater_level));
		assertEquals(R.drawable.thumb_canopen, shown((ImageView) first.findViewById(R.id.adpater_out)));
		assertEquals(R.drawable.i1301718, shown((ImageView) first.findViewById(R.id.adapter_image)));
		assertEquals("--:--", text(first, R.id.txt_3x3_time));
		assertEquals("-- Steps", text(first, R.id.txt_5x5_moves));
		for (int i = 1; i < 5; i++) {
			View locked = row(activity, i);
			assertEquals("" + (i + 1), text(locked, R.id.adpater_level));
			assertEquals(R.drawable.thumb_locked, shown((ImageView) locked.findViewById(R.id.adpater_out)));
			assertEquals(R.drawable.puz, shown((ImageView) locked.findViewById(R.id.adapter_image)));
		}

		// Without settle the page read runs, but its hand-over to the main thread waits.
		activity.findViewById(R.id.btn_pageDown).performClick();
		tasks.runBackground();
		// the next page is read off the main thread; the list shows it only once it is handed over
		assertEquals("1", text(row(activity, 0), R.id.adpater_level));
		tasks.settle();
		assertEquals("6-10 of 100", pageInfo(activity));
		assertEquals("6", text(row(activity, 0), R.id.adpater_level));
		assertTrue(pageUp.isClickable());
		click(activity, R.id.btn_pageUp);
		assertEquals("1-5 of 100", pageInfo(activity));

		// From 1-5, 19 more page-downs reach 96-100, the last page, where page-down turns
		// unclickable and shows its _c drawable.
		for (int i = 0; i < 19; i++) {
			click(activity, R.id.btn_pageDown);
		}
		assertEquals("96-100 of 100", pageInfo(activity));
		assertEquals("100", text(row(activity, 4), R.id.adpater_level));
		assertFalse(pageDown.isClickable());
		assertEquals(R.drawable.btn_pagedown_c, shown(pageDown));

		// The banner layout holds an ad view as its first child, and it stays hidden here.
		View banner = activity.findViewById(R.id.adLayout);
		assertTrue(((android.view.ViewGroup) banner).getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());

		// Home finishes the list.
		click(activity, R.id.btn_home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingAnOpenableLevelStartsTheDragPuzzleAndALockedOneNothing() {
		ListDragActivity activity = tasks.openList(ListDragActivity.class);
		ListView list = activity.findViewById(R.id.list);
		ShadowActivity shadow = shadowOf(activity);

		// Position 1 is level 2, still locked, so nothing starts.
		list.performItemClick(null, 1, 1);
		assertNull(shadow.getNextStartedActivity());

		list.performItemClick(null, 0, 0);
		// Level 1 starts the drag puzzle for a result, with selectid 1 and nextid 2, the level
		// after it.
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(PTDragActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("selectid", 0));
		assertEquals(2, started.intent.getIntExtra("nextid", 0));
		assertEquals(ListDragActivity.REQUEST_PZ_SUCCESS, started.requestCode);

		// a won puzzle saves its record; its success result reloads the page
		storeRecord(1, false, 125, 30);
		// Delivers the puzzle's success result to the list as if the puzzle had just closed; the
		// list rereads its page and so picks up the stored record.
		shadow.receiveResult(started.intent, ListDragActivity.RESULT_PZ_SUCCESS, null);
		tasks.settle();
		View first = row(activity, 0);
		assertEquals(View.GONE, first.findViewById(R.id.adpater_out).getVisibility());
		// 125 seconds shows as minutes and seconds, 02:05. The 4x4 pair was never written, so it
		// stays as dashes.
		assertEquals("02:05", text(first, R.id.txt_3x3_time));
		assertEquals("30 Steps", text(first, R.id.txt_3x3_moves));
		assertEquals("--:--", text(first, R.id.txt_4x4_time));
	}

	@Test
	public void slideListShowsTheSlideRecordsAndStartsTheSlidePuzzle() {
		// The slide list has its own title but the same levels and lock badges as the drag list.
		ListPushActivity activity = tasks.openList(ListPushActivity.class);
		assertEquals("Slide Mode", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("1-5 of 100", pageInfo(activity));
		assertEquals(R.drawable.thumb_canopen, shown((ImageView) row(activity, 0).findViewById(R.id.adpater_out)));
		assertEquals(R.drawable.thumb_locked, shown((ImageView) row(activity, 1).findViewById(R.id.adpater_out)));

		((ListView) activity.findViewById(R.id.list)).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The slide list starts the slide puzzle with the same selectid and nextid extras.
		assertEquals(PTPushActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1, started.intent.getIntExtra("selectid", 0));
		assertEquals(2, started.intent.getIntExtra("nextid", 0));

		// Stored in the d3 columns, the ones the slide list reads; 65 seconds should show as
		// 01:05.
		storeRecord(1, true, 65, 12);
		shadowOf(activity).receiveResult(started.intent, ListPushActivity.RESULT_PZ_SUCCESS, null);
		tasks.runBackground();
		// the page is reread off the main thread; the list shows it only once it is handed over
		assertEquals("--:--", text(row(activity, 0), R.id.txt_3x3_time));
		tasks.settle();
		View first = row(activity, 0);
		// After the reload the now unlocked level shows its own picture instead of the
		// placeholder.
		assertEquals(R.drawable.i1301718, shown((ImageView) first.findViewById(R.id.adapter_image)));
		assertEquals("01:05", text(first, R.id.txt_3x3_time));
		assertEquals("12 Steps", text(first, R.id.txt_3x3_moves));
	}
}
