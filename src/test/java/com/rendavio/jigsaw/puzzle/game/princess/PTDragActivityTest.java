/*
 * Plays the drag puzzle through Robolectric against a local game server. A level's picture is
 * downloaded once into a cache folder and reused, and Start shuffles the 4x4 board. Dragging a
 * piece onto another cell swaps the two and counts a step, and the timer counts only while the
 * screen runs. Wins save records and unlock levels, the level buttons follow the lock states, and
 * the key, settings, save and wallpaper buttons act on the current picture. setUp empties the
 * cache folder and starts the server, so each test begins with no cached picture.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static com.rendavio.jigsaw.puzzle.game.princess.Harness.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import gameserver.GameServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PTDragActivityTest {
	static final String PACKAGE = "com.rendavio.jigsaw.puzzle.game.princess";
	/**
	 * Folder where pictures are cached, one file per level named by its id with a .detail suffix.
	 */
	static final File CACHE = new File("/sdcard/pz/local/" + PACKAGE);
	/**
	 * The served picture for level 1; the downloaded, cached and saved copies are compared with
	 * its size.
	 */
	static final File PICTURE_ONE = new File("stubs/server/www/pictures/1301718.jpg");
	private Harness tasks;
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		// listFiles returns null when the folder does not exist yet, hence the null check in the
		// loop.
		File[] cached = CACHE.listFiles();
		for (int i = 0; cached != null && i < cached.length; i++) {
			cached[i].delete();
		}
		tasks = new Harness();
		server = Harness.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private PTDragActivity open() {
		return tasks.openLevelOne(ListDragActivity.class, PTDragActivity.class);
	}

	/**
	 * Settles after Start so any tasks and posted messages it set off have run before the board is
	 * checked.
	 */
	private void start(PTDragActivity activity) {
		activity.findViewById(R.id.btn_start).performClick();
		tasks.settle();
	}

	/**
	 * Down on a cell of the first row, move to the target cell, up there. The pieces swap only
	 * when the drag ends on another cell of the board.
	 */
	private static void drag(PTDragActivity activity, int fromCol, int toCol, int toRow) {
		touch(activity, MotionEvent.ACTION_DOWN, fromCol, 0);
		touch(activity, MotionEvent.ACTION_MOVE, toCol, toRow);
		touch(activity, MotionEvent.ACTION_UP, toCol, toRow);
	}

	/** Puts the board in order but for swaps of the first row's first piece with the next ones. */
	private static void nearlySolve(PTDragActivity activity, int swaps) {
		activity.cutBPs.clear();
		activity.cutBPs.addAll(activity.resultBPS);
		for (int i = 1; i <= swaps; i++) {
			PTDragActivity.swap(activity.cutBPs, 0, i);
		}
	}

	/**
	 * Reads level id's row as ints from the locked column up to index 16; earlier entries stay 0,
	 * and the MyDatabase index constants pick fields out of the array.
	 */
	static int[] level(int id) {
		MyDatabase db = new MyDatabase(RuntimeEnvironment.getApplication());
		Cursor cursor = db.getImageById(id);
		cursor.moveToNext();
		int[] row = new int[17];
		for (int i = MyDatabase.IndexROWImageLocked; i < row.length; i++) {
			row[i] = cursor.getInt(i);
		}
		cursor.close();
		db.close();
		return row;
	}

	@Test
	public void theLevelsPictureIsDownloadedOnceThenReadFromTheCache() {
		PTDragActivity first = open();
		// length is the downloaded byte count, equal to the served file and to its cached copy.
		assertEquals(PICTURE_ONE.length(), first.length);
		assertEquals(PICTURE_ONE.length(), new File(CACHE, "1.detail").length());
		assertEquals(16, first.cutBPs.size());
		first.finish();

		// With the server stopped, the second open can only read the picture from the cache, and
		// no network toast appears.
		server.stop();
		PTDragActivity second = open();
		assertNotNull(second.thisBP);
		assertEquals(16, second.cutBPs.size());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoServerAndNoCacheItAsksForTheNetwork() {
		// With no server and an empty cache there is no picture to cut.
		server.stop();
		PTDragActivity activity = open();
		assertEquals(null, activity.thisBP);
		assertEquals("Need network support.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startShufflesAndDraggingAPieceOntoAnotherSwapsThem() {
		ActivityController<PTDragActivity> screen =
				tasks.startLevel(tasks.openList(ListDragActivity.class), 0, PTDragActivity.class);
		PTDragActivity activity = screen.get();
		// before Start the pieces stay put, so swapping two and back wins nothing
		drag(activity, 0, 1, 0);
		drag(activity, 0, 1, 0);
		assertFalse(activity.successGame);
		assertEquals(0, activity.totalMoves);
		start(activity);
		assertEquals(16, activity.cutBPs.size());
		// A shuffled board differs from the solved order.
		assertNotEquals(activity.resultBPS, activity.cutBPs);
		Bitmap first = activity.cutBPs.get(0), second = activity.cutBPs.get(1);

		// Dragging cell 0 onto cell 1 swaps the two bitmaps, redraws the first image view and
		// shows one step.
		drag(activity, 0, 1, 0);
		assertSame(second, activity.cutBPs.get(0));
		assertSame(first, activity.cutBPs.get(1));
		assertSame(second, ((BitmapDrawable) activity.iVs.get(0).getDrawable()).getBitmap());
		TextView moves = activity.findViewById(R.id.result_moves_txt);
		assertEquals("1 Steps", moves.getText().toString());

		// Dropping on the cell it came from, or on row 4, below the 4x4 board, changes nothing and
		// counts no step.
		drag(activity, 0, 0, 0);
		drag(activity, 0, 1, 4);
		assertEquals(1, activity.totalMoves);
		assertSame(second, activity.cutBPs.get(0));

		// seconds idles the looper one second at a time. The check leaves a few seconds of slack
		// below 75, and the text gives minutes and seconds, so 75 seconds would read 01:15.
		Harness.seconds(75);
		int time = activity.totalTime;
		assertTrue(time >= 70);
		assertEquals(String.format("%02d:%02d", time / 60, time % 60),
				((TextView) activity.findViewById(R.id.result_time_txt)).getText().toString());

		// time away from the screen doesn't count; back on it, the clock runs on
		screen.pause().stop();
		Harness.seconds(5);
		assertEquals(time, activity.totalTime);
		screen.restart().resume();
		Harness.seconds(3);
		assertEquals(time + 3, activity.totalTime);
	}

	@Test
	public void theFirstWinSavesItsRecordAndUnlocksTheLevelALaterSlowerOneNothing() {
		PTDragActivity activity = open();
		// Level 2 is still locked, so next is off before the win.
		assertFalse(activity.btnPtNext.isClickable());
		start(activity);
		Harness.seconds(5);
		// One swap from solved, so the drag below wins in 1 step.
		nearlySolve(activity, 1);
		drag(activity, 0, 1, 0);

		assertTrue(activity.successGame);
		// No record was stored before, so both steps and time are new and the toast lists the
		// steps first.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("4x4 Mode New records!!!1 Steps"));
		assertEquals(ListDragActivity.RESULT_PZ_SUCCESS, shadowOf(activity).getResultCode());
		int[] won = level(1);
		// The 4x4 drag columns hold the win, the slide columns stay 0 and level 2 becomes
		// openable, which turns next on.
		assertEquals(PTDragActivity.UNLOCKED, won[MyDatabase.IndexROWImageLocked]);
		assertEquals(1, won[MyDatabase.IndexROWImageS4Moves]);
		assertEquals(activity.totalTime, won[MyDatabase.IndexROWImageS4Time]);
		assertTrue(activity.totalTime >= 5);
		assertEquals(0, won[MyDatabase.IndexROWImageD4Moves]);
		assertEquals(PTDragActivity.CANOPEN, level(2)[MyDatabase.IndexROWImageLocked]);
		assertTrue(activity.btnPtNext.isClickable());

		int toasts = ShadowToast.shownToastCount();
		start(activity);
		// Waits past the stored time, and two drags make 2 steps, so this win is worse on both
		// counts.
		Harness.seconds(won[MyDatabase.IndexROWImageS4Time] + 5);
		nearlySolve(activity, 2);
		drag(activity, 0, 2, 0);
		drag(activity, 0, 1, 0);
		assertTrue(activity.successGame);
		// Neither value is lower than the record, so no toast is shown and the row keeps 1 step
		// and the first time.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(won[MyDatabase.IndexROWImageS4Time], level(1)[MyDatabase.IndexROWImageS4Time]);
		assertEquals(1, level(1)[MyDatabase.IndexROWImageS4Moves]);

		// a win on level 99 opens level 100, the last one, and the list shows it as openable
		Harness.setLocked(99, PTDragActivity.CANOPEN);
		// Paging down 19 times reaches 96-100, where position 3 is level 99.
		ListDragActivity list = tasks.openList(ListDragActivity.class);
		for (int i = 0; i < 19; i++) {
			list.findViewById(R.id.btn_pageDown).performClick();
			tasks.settle();
		}
		PTDragActivity last = tasks.openLevel(list, 3, PTDragActivity.class);
		assertEquals(99, last.selectId);
		start(last);
		nearlySolve(last, 1);
		drag(last, 0, 1, 0);
		// Winning level 99 makes level 100 openable.
		assertEquals(PTDragActivity.CANOPEN, level(100)[MyDatabase.IndexROWImageLocked]);
		// Delivers the success result so the list rereads its last page.
		shadowOf(list).receiveResult(last.getIntent(), ListDragActivity.RESULT_PZ_SUCCESS, null);
		tasks.settle();
		View hundred = Harness.row(list, 4);
		assertEquals(R.drawable.thumb_canopen, Harness.shown((ImageView) hundred.findViewById(R.id.adpater_out)));

		// next on the last level finds no row: the puzzle fails, and takes no other level's picture
		Harness.setLocked(100, PTDragActivity.UNLOCKED);
		// With level 100 unlocked, the first next opens it; the second asks for 101, which has no
		// row.
		last.btnPtNext.performClick();
		tasks.settle();
		assertTrue(last.btnPtNext.isClickable());
		last.btnPtNext.performClick();
		tasks.settle();
		assertEquals(101, last.selectId);
		assertNull(last.selectImage);
		// No file is cached for 101 and the network toast shows, so no other level's picture was
		// used.
		assertFalse(new File(CACHE, "101.detail").exists());
		assertEquals("Need network support.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelButtonsFollowTheLocks() {
		// Level 1 is only openable before any win, so all five of these buttons are off.
		PTDragActivity locked = open();
		assertFalse(locked.btnPtNext.isClickable());
		assertFalse(locked.btnPtPrev.isClickable());
		assertFalse(locked.btnRandom.isClickable());
		assertFalse(locked.btnDownload.isClickable());
		assertFalse(locked.btnWallpaper.isClickable());
		locked.finish();

		// Level 1 unlocked and level 2 openable: next goes to 2 and downloads its picture. On
		// level 2, with level 3 still locked, next turns off and prev on.
		Harness.setLocked(1, PTDragActivity.UNLOCKED);
		Harness.setLocked(2, PTDragActivity.CANOPEN);
		PTDragActivity activity = open();
		assertTrue(activity.btnPtNext.isClickable());
		activity.btnPtNext.performClick();
		tasks.settle();
		assertEquals(2, activity.selectId);
		assertEquals(3, activity.nextId);
		assertEquals(new File("stubs/server/www/pictures/1367192.jpg").length(), new File(CACHE, "2.detail").length());
		assertTrue(activity.btnPtPrev.isClickable());
		assertFalse(activity.btnPtNext.isClickable());

		activity.btnPtPrev.performClick();
		tasks.settle();
		assertEquals(1, activity.selectId);
		// Each of ten random picks lands on level 1 or 2, the only levels not locked.
		for (int i = 0; i < 10; i++) {
			activity.btnRandom.performClick();
			tasks.settle();
			assertTrue(activity.selectId == 1 || activity.selectId == 2);
		}
	}

	@Test
	public void keySettingsSaveAndWallpaper() {
		ListDragActivity list = tasks.openList(ListDragActivity.class);
		Harness.setLocked(1, PTDragActivity.UNLOCKED);
		PTDragActivity activity = tasks.openLevelOne(list, PTDragActivity.class);
		// level 1 is read from the cache after level 2's download: the save below must not take level 2's bytes
		activity.btnPtNext.performClick();
		tasks.settle();
		activity.btnPtPrev.performClick();
		tasks.settle();

		activity.btnKey.performClick();
		AlertDialog key = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView whole = key.findViewById(R.id.alert_image);
		// The key dialog shows the whole picture, the same bitmap the puzzle was cut from.
		assertSame(activity.thisBP, ((BitmapDrawable) whole.getDrawable()).getBitmap());
		key.dismiss();

		activity.btnSettings.performClick();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner grid = settings.findViewById(R.id.gameMode);
		// Position 1 is the 4x4 grid. Choosing 3x3 and turning sound off, then OK, stores them in
		// slideMode and gameSoundOn and rebuilds a 9-piece board.
		assertEquals(1, grid.getSelectedItemPosition());
		assertEquals("3x3", grid.getItemAtPosition(0).toString());
		grid.setSelection(0);
		CheckedTextView sound = settings.findViewById(R.id.gameSound);
		assertTrue(sound.isChecked());
		sound.performClick();
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tasks.settle();
		AppValues values = (AppValues) activity.getApplication();
		assertEquals(0, values.slideMode);
		assertFalse(values.gameSoundOn);
		assertEquals(9, activity.cutBPs.size());
		// The rebuilt board is not stopped, so play can go on at once.
		assertFalse(activity.stopGame);

		// Deletes any earlier save so the size check sees this one. It must match level 1's
		// picture, not the level 2 bytes downloaded last.
		File saved = new File("/sdcard/totopz/" + PACKAGE + "/1.jpg");
		saved.delete();
		activity.btnDownload.performClick();
		assertEquals(PICTURE_ONE.length(), saved.length());
		assertEquals("File Has saved to /sdcard/totopz/" + PACKAGE + "/", ShadowToast.getTextOfLatestToast());

		activity.btnWallpaper.performClick();
		assertEquals("Have Set Wallpaper!", ShadowToast.getTextOfLatestToast());
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The wallpaper is set from a bitmap as tall as the screen.
		assertEquals(activity.screenHeight, wallpaper.getHeight());
	}
}
