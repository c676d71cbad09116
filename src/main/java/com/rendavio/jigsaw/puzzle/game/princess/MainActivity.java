/*
 * Start screen: it sets the window to full screen, inflates the main layout and routes its three
 * image buttons to the drag list, the push list and the more-games screen. The back key is
 * intercepted to ask for confirmation, and confirming ends the whole process.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class MainActivity extends Activity {
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog; the activity caches the built dialog
	 * per id, so it is created once and then reused.
	 */
	static final int DIALOG = 1;
	ImageView btnDragMode;
	ImageView btnSlideMode;
	ImageView btnMoreGames;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requestWindowFeature is rejected once content
		// has been set.
		fullScreen(); // remove title and status bar
		setContentView(R.layout.main_activity);
		// Needs the layout in place; otherwise findViewById returns null and setOnClickListener
		// throws.
		init();
	}
	
	public void init(){
		btnDragMode = (ImageView) this.findViewById(R.id.btn_drag_mode);
		btnDragMode.setOnClickListener(onClickListener);
		btnSlideMode = (ImageView) this.findViewById(R.id.btn_slide_mode);
		btnSlideMode.setOnClickListener(onClickListener);
		btnMoreGames = (ImageView) this.findViewById(R.id.btn_more_games);
		btnMoreGames.setOnClickListener(onClickListener);
	}
	
	/**
	 * click event by all buttons
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves all three buttons, and the clicked view's id picks which screen
			// to start.
			switch (v.getId()) {
				case R.id.btn_drag_mode:
					Intent intent = new Intent(MainActivity.this, ListDragActivity.class);
					startActivity(intent);
					break;
				case R.id.btn_slide_mode:
					Intent intent1 = new Intent(MainActivity.this, ListPushActivity.class);
					startActivity(intent1);
					break;
				case R.id.btn_more_games:
					Intent intent2 = new Intent(MainActivity.this, MoreGamesActivity.class);
					startActivity(intent2);
					break;
				default:
					break;
			}
		}
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Returning true consumes Back, so the activity is not finished here; only the
			// dialog's YES ends the app.
			case KeyEvent.KEYCODE_BACK:
				showDialog(DIALOG);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("Really want to exit game?")
					.setPositiveButton("YES",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ends the whole process, including activities started from this
								// screen, not just this activity.
								System.exit(0);
							}
						})
					.setNegativeButton("NO",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// nothing
							}
						}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	// full screen, remove title bar and status bar
	void fullScreen(){
		this.noTitle();
		this.noStatus();
	}
	
	void noStatus() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // remove status bar
	}
	
	void noTitle() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove app bar
	}
}
