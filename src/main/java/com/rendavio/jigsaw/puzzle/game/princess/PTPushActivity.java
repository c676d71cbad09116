package com.rendavio.jigsaw.puzzle.game.princess;

import android.view.MotionEvent;
import android.widget.Toast;

import java.util.Random;

/**
 * Slide mode: the drag puzzle's screen, download, buttons, timer and dialogs, with the slide rules.
 * Start takes the bottom-right piece out; a tap on a piece beside the empty cell slides it in. The
 * grid comes from AppValues.pushMode and the records go to the d* columns.
 */
public class PTPushActivity extends PTDragActivity {

	@Override
	int getModeSetting(AppValues appValues) {
		return appValues.pushMode;
	}

	@Override
	void setModeSetting(AppValues appValues, int mode) {
		appValues.pushMode = mode;
	}

	/**
	 * Empties the bottom-right cell, in the board and in the solved order, then makes random legal
	 * slides, so that every board can be solved.
	 */
	@Override
	public void shuffle() {
		int total = cutXs * cutYs;
		int empty = total - 1;
		cutBPs.set(empty, null);
		resultBPS.set(empty, null);
		Random ran = new Random();
		for (int i = 0; i < total * 100; i++) {
			int next = empty + new int[] { -1, 1, -cutXs, cutXs }[ran.nextInt(4)];
			if (next >= 0 && next < total && isNeighbour(next, empty)) {
				swap(cutBPs, next, empty);
				empty = next;
			}
		}
		successGame = false;
	}

	/** Cells side by side in a row, or one above the other. */
	boolean isNeighbour(int index1, int index2) {
		int row1 = index1 / cutXs, col1 = index1 % cutXs;
		int row2 = index2 / cutXs, col2 = index2 % cutXs;
		return Math.abs(row1 - row2) + Math.abs(col1 - col2) == 1;
	}

	/** A tap on a piece beside the empty cell slides it in and counts a step; other taps do nothing. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int empty = cutBPs.indexOf(null);
		if (!successGame && empty >= 0 && event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX() - border - startX;
			float y = event.getY() - barHeight - border - startY;
			int col = (int) (x / eachWidth);
			int row = (int) (y / eachHeight);
			int index = row * cutXs + col;
			if (x >= 0 && y >= 0 && col < cutXs && row < cutYs && isNeighbour(index, empty)) {
				swap(cutBPs, index, empty);
				findImageView();
				totalMoves++;
				resultMovesTV.setText(totalMoves + " Steps");
				playSound(1);
				if (cutBPs.equals(resultBPS)) {
					gameSuccessful();
				}
			}
		}
		return false;
	}

	/**
	 * Records the win in the d* columns of the grid played: 0 means no record, and time and steps
	 * are each replaced only when lower. A new record unlocks an openable level and makes the next
	 * one openable, as the drag puzzle does.
	 */
	@Override
	public void gameSuccessful() {
		stopGame = true;
		successGame = true;
		playSound(2);
		if (selectImage == null) {
			return;
		}
		int[][] records = { { selectImage.d3time, selectImage.d3moves },
				{ selectImage.d4time, selectImage.d4moves },
				{ selectImage.d5time, selectImage.d5moves } };
		int[] record = records[gameMode];
		String result = "";
		needUpdate = false;
		if (record[1] == 0 || record[1] > totalMoves) {
			record[1] = totalMoves;
			result = result + totalMoves + " Steps ";
			needUpdate = true;
		}
		if (record[0] == 0 || record[0] > totalTime) {
			record[0] = totalTime;
			result = result + totalTime + " Seconds";
			needUpdate = true;
		}
		if (!needUpdate) {
			return;
		}
		selectImage.d3time = records[0][0];
		selectImage.d3moves = records[0][1];
		selectImage.d4time = records[1][0];
		selectImage.d4moves = records[1][1];
		selectImage.d5time = records[2][0];
		selectImage.d5moves = records[2][1];
		MyDatabase mDB = new MyDatabase(this);
		if (selectImage.locked == CANOPEN) {
			selectImage.locked = UNLOCKED;
			if (selectId < ((AppValues) getApplication()).totalImages) {
				mDB.updateNextCanOpen(selectId);
			}
		}
		mDB.updateAImage(selectImage);
		mDB.close();
		renewView();
		Toast.makeText(this, cutXs + "x" + cutYs + " Mode New records!!!" + result,
				Toast.LENGTH_LONG).show();
		setResult(ListPushActivity.RESULT_PZ_SUCCESS);
	}
}
