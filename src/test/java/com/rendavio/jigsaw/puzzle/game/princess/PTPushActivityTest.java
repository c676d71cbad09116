/*
 * Drives the slide-puzzle activity under Robolectric at level one with the local game server
 * running, and each test starts from a freshly shuffled board after the start button is clicked.
 * Taps are simulated as a down and an up touch on one grid cell. The tests read the activity's
 * piece lists, move counter and result views directly, then check the level records stored in the
 * database and how the settings dialog changes the grid size.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import static com.rendavio.jigsaw.puzzle.game.princess.PTDragActivityTest.level;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.Spinner;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PTPushActivityTest {
	private Harness tasks;
	private GameServer server;
	private PTPushActivity activity;

	@Before
	public void setUp() throws Exception {
		tasks = new Harness();
		// The server is started before the level opens and is stopped after every test in
		// tearDown.
		server = Harness.startServer();
		activity = tasks.openLevelOne(ListPushActivity.class, PTPushActivity.class);
		activity.findViewById(R.id.btn_start).performClick();
		tasks.settle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void tap(int index) {
		// The index is read row by row with cutXs columns, so on a 4-wide board index 6 gives
		// column 2, row 1.
		Harness.touch(activity, MotionEvent.ACTION_DOWN, index % activity.cutXs, index / activity.cutXs);
		Harness.touch(activity, MotionEvent.ACTION_UP, index % activity.cutXs, index / activity.cutXs);
	}

	@Test
	public void startTakesOutOnePieceAndOnlyAPieceBesideTheGapSlides() {
		assertEquals(16, activity.cutBPs.size());
		assertEquals(1, Collections.frequency(activity.cutBPs, null));
		assertNull(activity.resultBPS.get(15));
		ArrayList<Bitmap> pieces = new ArrayList<Bitmap>(activity.cutBPs);
		pieces.remove(null);
		assertTrue(pieces.containsAll(activity.resultBPS.subList(0, 15)));
		// solvable: each slide swaps two cells and moves the gap one cell, so the board's parity
		// matches the parity of the gap's distance from its home cell
		int swaps = 0;
		// cellOf maps each board position to the cell its piece belongs in. The gap is null and
		// maps to cell 15, because the solved list holds null there.
		int[] cellOf = new int[16];
		for (int i = 0; i < 16; i++) {
			cellOf[i] = activity.resultBPS.indexOf(activity.cutBPs.get(i));
		}
		for (int i = 0; i < 16; i++) {
			// Each swap settles one entry in its home cell, so the count is the number of
			// transpositions that sort the permutation.
			while (cellOf[i] != i) {
				int j = cellOf[i];
				cellOf[i] = cellOf[j];
				cellOf[j] = j;
				swaps++;
			}
		}
		int gap = activity.cutBPs.indexOf(null);
		// The left side is the gap's row-plus-column distance from cell 15 on the 4x4 board. A gap
		// at cell 0 is 6 away, so an even number of swaps is needed.
		assertEquals((3 - gap % 4 + 3 - gap / 4) % 2, swaps % 2);

		int empty = activity.cutBPs.indexOf(null);
		// This is the gap's left neighbour, or its right one when the gap sits in column 0.
		int beside = empty % 4 > 0 ? empty - 1 : empty + 1;
		Bitmap piece = activity.cutBPs.get(beside);
		tap(beside);
		assertSame(piece, activity.cutBPs.get(empty));
		assertNull(activity.cutBPs.get(beside));
		assertEquals(1, activity.totalMoves);
		assertEquals("1 Steps", activity.resultMovesTV.getText().toString());

		// This cell is two rows from where the gap now sits, so it is not beside it and the tap
		// must change nothing.
		int far = beside < 8 ? beside + 8 : beside - 8;
		ArrayList<Bitmap> before = new ArrayList<Bitmap>(activity.cutBPs);
		tap(far);
		assertEquals(before, activity.cutBPs);
		assertEquals(1, activity.totalMoves);
	}

	@Test
	public void solvingSavesTheSlideRecordAndUnlocksTheLevel() {
		// Lets time pass so that the recorded time is at least three seconds.
		Harness.seconds(3);
		activity.cutBPs.clear();
		activity.cutBPs.addAll(activity.resultBPS);
		// This is the solved order with the last two cells swapped: the gap is at 14 and the piece
		// for 14 sits at 15, so one tap on 15 solves the board.
		PTDragActivity.swap(activity.cutBPs, 14, 15);
		tap(15);

		assertTrue(activity.successGame);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("4x4 Mode New records!!!1 Steps"));
		assertEquals(ListPushActivity.RESULT_PZ_SUCCESS, shadowOf(activity).getResultCode());
		int[] won = level(1);
		assertEquals(PTDragActivity.UNLOCKED, won[MyDatabase.IndexROWImageLocked]);
		assertEquals(1, won[MyDatabase.IndexROWImageD4Moves]);
		assertEquals(activity.totalTime, won[MyDatabase.IndexROWImageD4Time]);
		assertTrue(activity.totalTime >= 3);
		// Only this mode's record is written, and the other record columns stay at zero.
		assertEquals(0, won[MyDatabase.IndexROWImageS4Moves]);
		assertEquals(0, won[MyDatabase.IndexROWImageD3Moves]);
		// Winning also opens the next level.
		assertEquals(PTDragActivity.CANOPEN, level(2)[MyDatabase.IndexROWImageLocked]);
	}

	@Test
	public void settingsChangeTheSlideGridAndRestart() {
		activity.btnSettings.performClick();
		AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) settings.findViewById(R.id.gameMode)).setSelection(2);
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tasks.settle();

		AppValues values = (AppValues) activity.getApplication();
		assertEquals(2, values.pushMode);
		assertEquals(1, values.slideMode);
		assertEquals(25, activity.cutBPs.size());
		assertEquals(1, Collections.frequency(activity.cutBPs, null));
	}
}
