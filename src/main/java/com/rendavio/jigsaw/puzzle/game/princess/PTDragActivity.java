/*
 * Runs a drag-to-swap jigsaw screen: it loads a level's picture from a local cache or through a
 * native download call, scales it to fit the free screen area, cuts it into an N by N grid of
 * ImageViews, and lets the player drop one cell onto another to swap their pieces. DownloadTask
 * and ResetGameTask prepare bitmaps off the UI thread, and their onPostExecute then calls
 * initImage, shuffle (on reset only) and findImageView. MyHandler posts messages to itself to run
 * a one-second game clock and a download progress poll. A win compares the piece order with the
 * solved order, stores new best steps and seconds for the current grid size in MyDatabase, and may
 * unlock the next level.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class PTDragActivity extends Activity {
	/**
	 * Margin in pixels. It is taken off both sides for screenX and is subtracted from every touch
	 * x and y.
	 */
	public static final int border = 10;
	/**
	 * Counted twice when screenY is derived and once in the touch y offset.
	 */
	public static final int barHeight = 32;
	AbsoluteLayout mainLayout;
	/**
	 * selectId is the level that DownloadTask loads into selectImage. The level methods keep
	 * nextId one above it.
	 */
	int selectId = 0, nextId = 0;
	int screenWidth = 320, screenHeight = 480;
	/**
	 * Free area for the puzzle, set in initData. On a 480x800 screen it is 480 - 20 = 460 by 800 -
	 * 64 - 10 = 726.
	 */
	int screenX = 320, screenY = 480;
	/**
	 * Size of the fitted picture, worked out in DownloadTask from the picture bounds. initImage
	 * divides it into cells.
	 */
	int viewWidth = 320, viewHeight = 480;
	/**
	 * Size of one cell, set in initImage as viewWidth / cutXs and viewHeight / cutYs. The touch
	 * hit tests divide by these values.
	 */
	int eachWidth = 106, eachHeight = 160;
	/**
	 * Offset of the grid inside mainLayout. Piece placement and both hit tests in onTouchEvent use
	 * it.
	 */
	int startX = 0, startY = 0;
	/**
	 * Layout position of the dragged piece, saved on ACTION_DOWN so that ACTION_UP can put the
	 * view back.
	 */
	int beforeClickX = 0, beforeClickY = 0;
	/**
	 * Grid index 0, 1 or 2. cutXs = gameMode + 3 turns this into 3x3, 4x4 or 5x5, and
	 * gameSuccessful picks its record fields from it.
	 */
	int gameMode = 1;
	int cutXs = 4, cutYs = 4;
	/**
	 * Grid index of the piece being dragged, or -1 while no drag is in progress.
	 */
	int clickIndex = -1;
	private int picWidth, picHeight;
	/**
	 * Raw bytes of the last download for this level. download() saves them only when there are
	 * more than 1024 bytes.
	 */
	byte[] data;
	/**
	 * orgBP is the full-resolution decode used for the wallpaper. thisBP is the subsampled decode
	 * that initImage rescales and cuts.
	 */
	Bitmap orgBP = null;
	Bitmap thisBP = null;
	/**
	 * For each index i, cutBPs.get(i) is the bitmap shown in iVs.get(i), and paramss.get(i) is
	 * that view's layout params. A swap only reorders cutBPs.
	 */
	ArrayList<Bitmap> cutBPs = new ArrayList<Bitmap>();
	ArrayList<Bitmap> resultBPS = new ArrayList<Bitmap>();
	ArrayList<ImageView> iVs = new ArrayList<ImageView>();
	ArrayList<AbsoluteLayout.LayoutParams> paramss = new ArrayList<AbsoluteLayout.LayoutParams>();
	/**
	 * stopDownloading ends the read loop and the progress poll. stopGame blocks touches and ends
	 * the clock chain. successGame blocks touches after a win.
	 */
	boolean stopDownloading = true, stopGame = true, successGame = false;
	boolean needUpdate = false;
	String rootDirStr;
	LinearLayout adLayout;
	/**
	 * Download progress from 0 to 100. The background loop writes it and the handler reads it.
	 */
	int percent = 0;
	View downloadingView;
	private AdView adView;
	AlertDialog downloadingDialog;
	LinearLayout resultLayout;
	ProgressBar imageProgress;
	SoundPool soundPool;
	HashMap<Integer, Integer> soundPoolMap;
	Image selectImage;
	Image nextImage;
	int totalMoves = 0, totalTime = 0, retryCount = 0;
	TextView resultTimeTV, resultMovesTV;
	ImageView btnDownload, btnWallpaper, btnKey, btnRandom, btnPtNext,
			btnPtPrev, btnHome, btnSettings, btnStart;
	TextView txtDownload, txtWallpaper, txtRandom, txtStatus;
	ImageView ivStatus;
	/**
	 * Fit ratios kept from DownloadTask. initIVs declares locals with the same names and does not
	 * touch these.
	 */
	float rateWidth, rateHeight;
	TextView progressTxt;
	boolean gameSoundOn = true;
	/**
	 * Byte count that DownloadTask uses to size data. While it is not above zero, the download
	 * branch keeps nothing and the attempt fails.
	 */
	int length = -1;
	/**
	 * Values of Image.locked. renewView enables the download, wallpaper and next buttons only for
	 * UNLOCKED.
	 */
	static final public int LOCKED = 0;
	static final public int UNLOCKED = 1;
	static final public int CANOPEN = 2;
	static {
		// Loads the native library behind downloadImage. A static initializer runs it before any
		// instance can call the native method.
		System.loadLibrary("clib");
	}

	/**
	 * Returns a stream for the given file key. DownloadTask treats null as a failed attempt.
	 */
	public native InputStream downloadImage(Context context, String fileName);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags must be set before setContentView, because Android rejects
		// requestWindowFeature once content has been added.
		fullScreen();
		setContentView(R.layout.pt_activity);
		// initData must run before initViews, because renewView reads selectId, and DownloadTask
		// reads selectId and screenX.
		initData();
		initViews();
		new DownloadTask().execute();
	}

	@Override
	protected void onStop() {
		// This flag stops the download loop, and dropping the pending tick pauses the timer chain
		// until onRestart. The bitmaps are recycled, so any later use must check for null, as
		// initImage and showFullPuzzle do.
		stopDownloading = true;
		mHandler.removeMessages(MyHandler.START_COUNT_TIME);
		if (thisBP != null) {
			thisBP.recycle();
			thisBP = null;
		}
		if (orgBP != null) {
			orgBP.recycle();
			orgBP = null;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A game that was running when the screen stopped goes on, and so does its clock.
		if (!stopGame) {
			mHandler.startCountTime();
		}
	}

	@Override
	protected void onDestroy() {
		// Frees the sound streams loaded in initSounds. playSound must not run after this.
		soundPool.release();
		super.onDestroy();
	}

	public void initData() {
		// Cache folder for downloaded pictures. Each level is stored as <selectId>.detail.
		rootDirStr = "/sdcard/pz/local/" + this.getPackageName() + "/";
		AppValues appValues = ((AppValues) getApplication());
		gameSoundOn = appValues.gameSoundOn;
		gameMode = getModeSetting(appValues);
		// Example: slideMode 1 gives a 4x4 grid, so 16 pieces.
		cutXs = gameMode + 3;
		cutYs = gameMode + 3;
		getScreenInfo();
		// Must follow getScreenInfo, since it derives the free area from the measured screen size.
		screenX = screenWidth - border * 2;
		screenY = screenHeight - barHeight * 2 - border;
		Intent intent = this.getIntent();
		if (intent != null) {
			// Both ids fall back to 0 when the extra is missing.
			selectId = intent.getIntExtra("selectid", 0);
			nextId = intent.getIntExtra("nextid", 0);
		}
		initSounds();
	}

	/** The grid setting this puzzle plays by: AppValues.slideMode for the drag puzzle. */
	int getModeSetting(AppValues appValues) {
		return appValues.slideMode;
	}

	/**
	 * Counterpart of getModeSetting. The settings dialog writes the chosen grid through it.
	 */
	void setModeSetting(AppValues appValues, int mode) {
		appValues.slideMode = mode;
	}

	public void initSounds() {
		// Up to four sounds can play at once. The map keys 1 (slide) and 2 (success) are the
		// values playSound accepts.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(this, R.raw.slide, 1));
		soundPoolMap.put(2, soundPool.load(this, R.raw.success, 2));
	}

	public void playSound(int sound) {
		if (gameSoundOn) {
			/* 取得声音管理器 */
			AudioManager mgr = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			/*
			 * 返回当前系统的音量 getStreamVolume(int
			 * streamType)返回某种音频流当前的音量值 Stream_Music 音乐回放即媒体音量
			 */
			float streamVolumeCurrent = mgr
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			/*
			 * 返回指定音频流的最大音量 音乐回放即媒体音量的最大音量
			 */
			float streamVolumeMax = mgr
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			/* 计算得到播放音量 */
			float volume = streamVolumeCurrent / streamVolumeMax;
			// The sound argument must be a key in soundPoolMap. Example: media volume 6 of 15
			// plays at 0.4 on both channels, priority 1, no loop, normal rate.
			soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1.0f);
		}
	}

	/**
	 * Finds the widgets, wires every button to onClickListener and refreshes the button states.
	 * The banner stays hidden until adListener reports a loaded ad.
	 */
	public void initViews() {
		mainLayout = (AbsoluteLayout) findViewById(R.id.mainLayout);
		resultLayout = (LinearLayout) findViewById(R.id.result_layout);
		imageProgress = (ProgressBar) findViewById(R.id.image_progress);
		progressTxt = (TextView) findViewById(R.id.progress_txt);
		resultTimeTV = (TextView) findViewById(R.id.result_time_txt);
		resultMovesTV = (TextView) findViewById(R.id.result_moves_txt);
		btnHome = (ImageView) findViewById(R.id.btn_home);
		btnHome.setOnClickListener(onClickListener);
		ivStatus = (ImageView) findViewById(R.id.status);
		btnPtNext = (ImageView) findViewById(R.id.btn_ptNext);
		btnPtNext.setOnClickListener(onClickListener);
		btnPtPrev = (ImageView) findViewById(R.id.btn_ptPrev);
		btnPtPrev.setOnClickListener(onClickListener);
		btnSettings = (ImageView) findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(onClickListener);
		btnStart = (ImageView) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(onClickListener);
		btnKey = (ImageView) findViewById(R.id.btn_key);
		btnKey.setOnClickListener(onClickListener);
		btnDownload = (ImageView) findViewById(R.id.btn_download);
		btnDownload.setOnClickListener(onClickListener);
		btnWallpaper = (ImageView) findViewById(R.id.btn_wallpaper);
		btnWallpaper.setOnClickListener(onClickListener);
		btnRandom = (ImageView) findViewById(R.id.btn_random);
		btnRandom.setOnClickListener(onClickListener);
		txtWallpaper = (TextView) findViewById(R.id.txt_wallpaper);
		txtDownload = (TextView) findViewById(R.id.txt_download);
		txtRandom = (TextView) findViewById(R.id.txt_random);
		txtStatus = (TextView) findViewById(R.id.txt_status);
		// selectImage is still null at this point, so only the previous-button state is set. Later
		// calls from DownloadTask set the rest.
		renewView();
		adView = new AdView(this);   
	    adView.setAdSize(AdSize.SMART_BANNER);   
	    adView.setAdUnitId(AppValues.AID);   
	    adView.setAdListener(adListener);   
	    adLayout =  (LinearLayout) this.findViewById(R.id.adLayout);
	    adLayout.addView(adView);   
	    adLayout.setVisibility(View.GONE);
	    // The request marks the emulator as a test device.
	    AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();   
	    adView.loadAd(adRequest);
	}

	/**
	 * Sets button images, clickability and text colors from the loaded level. Nothing changes when
	 * selectImage is null, apart from the previous button.
	 */
	public void renewView() {
		if (selectImage != null) {
			// Only UNLOCKED enables saving, wallpaper and the next level. LOCKED and CANOPEN both
			// show the disabled look.
			if (selectImage.locked == UNLOCKED) {
				btnDownload.setClickable(true);
				btnDownload.setBackgroundResource(R.drawable.btn_download);
				txtDownload.setTextColor(0xFFFFFFFF);
				btnWallpaper.setClickable(true);
				btnWallpaper.setBackgroundResource(R.drawable.btn_wallpaper);
				txtWallpaper.setTextColor(0xFFFFFFFF);
				txtStatus.setText(R.string.status_unlocked);
				btnPtNext.setClickable(true);
				btnPtNext.setBackgroundResource(R.drawable.btn_pagedown);
				ivStatus.setImageResource(R.drawable.status_unlocked);
			} else {
				btnDownload.setClickable(false);
				btnDownload.setBackgroundResource(R.drawable.btn_download_c);
				txtDownload.setTextColor(0xFFA8A8A8);
				btnWallpaper.setClickable(false);
				btnWallpaper.setBackgroundResource(R.drawable.btn_wallpaper_c);
				txtWallpaper.setTextColor(0xFFA8A8A8);
				txtStatus.setText(R.string.status_locked);
				btnPtNext.setClickable(false);
				btnPtNext.setBackgroundResource(R.drawable.btn_pagedown_c);
				ivStatus.setImageResource(R.drawable.status_canopen);
			}
			// Random is greyed out only on level 1 while that level is still CANOPEN.
			if (selectId == 1 && selectImage.locked == CANOPEN) {
				btnRandom.setClickable(false);
				btnRandom.setBackgroundResource(R.drawable.btn_random_c);
				txtRandom.setTextColor(0xFFA8A8A8);
			} else {
				btnRandom.setClickable(true);
				btnRandom.setBackgroundResource(R.drawable.btn_random);
				txtRandom.setTextColor(0xFFFFFFFF);
			}
		}
		// The previous button works only above level 1, so using it keeps selectId at 1 or more.
		if (selectId > 1) {
			btnPtPrev.setClickable(true);
			btnPtPrev.setBackgroundResource(R.drawable.btn_pageup);
		} else {
			btnPtPrev.setClickable(false);
			btnPtPrev.setBackgroundResource(R.drawable.btn_pageup_c);
		}
	}

	/**
	 * Resets moves, time and the labels, and drops the pending clock tick before it loads the
	 * random level. The next and previous level methods use the same reset.
	 */
	public void randomLevel() {
		MyDatabase mDB = new MyDatabase(PTDragActivity.this);
		selectId = mDB.getRandomLevelId();
		mDB.close();
		nextId = selectId + 1;
		totalMoves = 0;
		totalTime = 0;
		resultTimeTV.setText("00:00");
		resultMovesTV.setText("0 Steps");
		successGame = false;
		mHandler.removeMessages(MyHandler.START_COUNT_TIME);
		new DownloadTask().execute();
	}

	/**
	 * Reachable through btnPtNext, which renewView makes clickable only when the current level is
	 * UNLOCKED.
	 */
	public void nextLevel() {
		selectId++;
		nextId++;
		totalMoves = 0;
		totalTime = 0;
		resultTimeTV.setText("00:00");
		resultMovesTV.setText("0 Steps");
		successGame = false;
		mHandler.removeMessages(MyHandler.START_COUNT_TIME);
		new DownloadTask().execute();
	}

	/**
	 * Reachable through btnPtPrev, which is clickable only while selectId is above 1.
	 */
	public void prevLevel() {
		selectId--;
		nextId--;
		totalMoves = 0;
		totalTime = 0;
		resultTimeTV.setText("00:00");
		resultMovesTV.setText("0 Steps");
		successGame = false;
		mHandler.removeMessages(MyHandler.START_COUNT_TIME);
		new DownloadTask().execute();
	}

	/**
	 * 获得当前屏幕信息
	 */
	void getScreenInfo() {
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// The density is fixed at 1, so every size in this class is in raw pixels.
		float density = 1;
		screenWidth = Math.round((outMetrics.widthPixels) * density);
		screenHeight = Math.round((outMetrics.heightPixels) * density);
	}

	/**
	 * 隐藏状态栏和标题栏
	 */
	void fullScreen() {
		noStatus();
		noTitle();
	}

	/**
	 * 隐藏状态栏
	 */
	void noStatus() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 隐藏标题栏
	 */
	void noTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Rescales thisBP to the fitted size and rebuilds all views and lists in solved order.
	 * Example: a 1200x1600 picture on a 460x726 area was decoded at 600x800; scaleWidth 0.767 is
	 * below scaleHeight 0.9075, so it becomes about 460x613, with cells 115x153 for 4x4.
	 */
	public void initImage() {
		if (this.thisBP != null) {
			picWidth = this.thisBP.getWidth();
			picHeight = this.thisBP.getHeight();
			// The bitmap is scaled by the same smaller ratio used in DownloadTask, so its size
			// should match viewWidth by viewHeight. The crops below rely on that and would
			// throw if the bitmap were smaller than the grid.
			float scaleWidth = ((float) screenX / picWidth);
			float scaleHeight = ((float) screenY / picHeight);
			// 按比例缩放图片
			if (scaleWidth > scaleHeight) {
				Matrix m = new Matrix();
				m.postScale(scaleHeight, scaleHeight);// 长和宽放大缩小的比例
				this.thisBP = Bitmap.createBitmap(this.thisBP, 0, 0, picWidth,
						picHeight, m, true);
			} else {
				Matrix m = new Matrix();
				m.postScale(scaleWidth, scaleWidth);// 长和宽放大缩小的比例
				this.thisBP = Bitmap.createBitmap(this.thisBP, 0, 0, picWidth,
						picHeight, m, true);
			}
			// Leftover pixels are dropped. Example: 613 / 4 = 153 leaves one pixel row unused.
			eachWidth = viewWidth / cutXs;
			eachHeight = viewHeight / cutYs;
			// Clearing all three lists together keeps index i pointing at the same cell in iVs,
			// paramss and cutBPs.
			mainLayout.removeAllViews();
			iVs.clear();
			paramss.clear();
			cutBPs.clear();
			for (int y = 0; y < cutYs; y++) {
				int toY;
				// Both branches give the same size, so every cell, the last row and column too, is
				// exactly eachWidth by eachHeight.
				if (y == cutYs - 1) {
					toY = eachHeight;
				} else {
					toY = eachHeight;
				}
				for (int x = 0; x < cutXs; x++) {
					int toX;
					if (x == cutXs - 1) {
						toX = eachWidth;
					} else {
						toX = eachWidth;
					}
					ImageView iV = new ImageView(this);
					AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
							toX, toY, startX + (eachWidth * x), startY
									+ (eachHeight * y));
					iV.setLayoutParams(params);
					iV.setScaleType(ScaleType.CENTER_INSIDE);
					// The crop starts at the cell's corner in the bitmap. startX and startY move
					// only the view, not the crop.
					Bitmap bp = Bitmap.createBitmap(this.thisBP, eachWidth * x,
							eachHeight * y, toX, toY);
					mainLayout.addView(iV);
					// The stored params object is the one set on the view, so onTouchEvent can
					// reposition the view by editing paramss.
					paramss.add(params);
					iVs.add(iV);
					cutBPs.add(bp);
				}
			}
			// resultBPS keeps the solved order. Its elements are the same Bitmap objects as in
			// cutBPs, so the equals check in onTouchEvent compares the order of those objects, not
			// their pixels.
			resultBPS = (ArrayList<Bitmap>) cutBPs.clone();
		}
	}

	/**
	 * Views keep their grid positions, and only their bitmaps change. Call this after every change
	 * to cutBPs so the screen matches the order.
	 */
	public void findImageView() {
		for (int i = 0; i < iVs.size(); i++) {
			ImageView iV = iVs.get(i);
			Bitmap bp = cutBPs.get(i);
			iV.setImageBitmap(bp);
		}
	}

	/**
	 * Makes total*total random swaps, each of slot j with a random slot. For 4x4 that is 256
	 * swaps.
	 */
	public void shuffle() {
		Random ran = new Random();
		int total = cutXs * cutYs;
		for (int i = 0; i < total; i++) {
			for (int j = 0; j < total; j++) {
				int num = ran.nextInt(total);
				swap(cutBPs, j, num);
			}
		}
		// Reopens touches. The caller sets stopGame to false itself.
		successGame = false;
	}

	public static void swap(ArrayList<Bitmap> cutBPs, int index1, int index2) {
		// Out-of-range upper indexes leave the list unchanged. A negative index would make get
		// throw.
		if (cutBPs != null && index1 < cutBPs.size() && index2 < cutBPs.size()) {
			Bitmap bp1 = cutBPs.get(index1);
			Bitmap bp2 = cutBPs.get(index2);
			cutBPs.set(index1, bp2);
			cutBPs.set(index2, bp1);
		}
	}

	// 用户每次触摸屏幕时调用
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pieces move only while a game runs: from Start until the win or a new level.
		if (!successGame && !stopGame) {
			// Moves the touch point into mainLayout's coordinates, so it can be compared with
			// startX and the cell sizes.
			float x = event.getX() - border;
			float y = event.getY() - barHeight - border;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new drag starts only while no piece is held.
				if (clickIndex < 0) {
					// Example: x 250, y 400 with startX 0, startY 0, cells 115x153 gives column 2
					// and row 2, so clickIndex = 2*4 + 2 = 10. A point outside the grid matches no
					// column or row and leaves clickIndex at -1.
					int rowX = (int) Math.floor((x - startX) / eachWidth);
					int rowY = (int) Math.floor((y - startY) / eachHeight);
					for (int yy = 0; yy < cutYs; yy++) {
						if (rowY == yy) {
							for (int xx = 0; xx < cutXs; xx++) {
								if (rowX == xx) {
									clickIndex = yy * cutXs + xx;
									break;
								}
							}
							break;
						}
					}
					if (clickIndex >= 0 && clickIndex < iVs.size()) {
						ImageView iV = iVs.get(clickIndex);
						AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) iV
								.getLayoutParams();
						beforeClickX = params.x;
						beforeClickY = params.y;
					}
				}
				break;
			// 移动时触发
			case MotionEvent.ACTION_MOVE:
				if (clickIndex >= 0 && clickIndex < iVs.size()) {
					ImageView moveIV = iVs.get(clickIndex);
					AbsoluteLayout.LayoutParams moveParams = (AbsoluteLayout.LayoutParams) moveIV
							.getLayoutParams();
					// Centers the piece under the finger. bringToFront draws it above the other
					// pieces while it moves.
					moveParams.x = (int) (x - (eachWidth / 2));
					moveParams.y = (int) (y - (eachHeight / 2));
					moveIV.bringToFront();
					moveIV.setLayoutParams(moveParams);
				}
				break;
			// 触点松开时触发
			case MotionEvent.ACTION_UP:
				// The drop cell is found the same way as the pressed cell.
				int rowX = (int) Math.floor((x - startX) / eachWidth);
				int rowY = (int) Math.floor((y - startY) / eachHeight);
				int changeIndex = -1;
				for (int yy = 0; yy < cutYs; yy++) {
					if (rowY == yy) {
						for (int xx = 0; xx < cutXs; xx++) {
							if (rowX == xx) {
								changeIndex = yy * cutXs + xx;
								break;
							}
						}
						break;
					}
				}
				// Swaps only when the drop lands on a valid, different cell. Any other drop just
				// snaps the piece back.
				if (changeIndex >= 0 && changeIndex < cutBPs.size()
						&& clickIndex != changeIndex) {
					if (clickIndex >= 0 && clickIndex < cutBPs.size()) {
						Bitmap clickBP = cutBPs.get(clickIndex);
						Bitmap changeBP = cutBPs.get(changeIndex);
						// The bitmaps change places in cutBPs, and the dragged view goes back to
						// its saved spot. The swap shows only after findImageView rebinds the
						// bitmaps.
						cutBPs.set(clickIndex, changeBP);
						ImageView iV = iVs.get(clickIndex);
						AbsoluteLayout.LayoutParams params = paramss.get(clickIndex);
						params.x = beforeClickX;
						params.y = beforeClickY;
						iV.setLayoutParams(params);
						cutBPs.set(changeIndex, clickBP);
						findImageView();
						// Only real swaps count as steps.
						totalMoves++;
						resultMovesTV.setText(totalMoves + " Steps");
						playSound(1);
						if (cutBPs.equals(resultBPS)) {
							gameSuccessful();
						}
					}
				} else {
					if (clickIndex >= 0 && clickIndex < iVs.size()) {
						ImageView iV = iVs.get(clickIndex);
						AbsoluteLayout.LayoutParams params = paramss.get(clickIndex);
						params.x = beforeClickX;
						params.y = beforeClickY;
						iV.setLayoutParams(params);
						findImageView();
					}
				}
				// Ends the drag, so the next ACTION_DOWN can pick a piece.
				clickIndex = -1;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Ends the game and its clock and plays the success sound. It then saves any better result for
	 * the current grid size. A stored 0 means no record yet, and a smaller number is better.
	 * Example: stored s4moves 40, s4time 90, and a win in 35 steps and 120 seconds saves only the
	 * steps and shows "35 Steps ".
	 */
	public void gameSuccessful() {
		stopGame = true;
		successGame = true;
		playSound(2);
		String result = "";
		needUpdate = false;
		// A gameMode outside 0 to 2 saves nothing.
		switch (gameMode) {
		case 0:
			if (selectImage != null) {
				if (selectImage.s3moves == 0
						|| selectImage.s3moves > totalMoves) {
					selectImage.s3moves = totalMoves;
					result += totalMoves + " Steps ";
					needUpdate = true;
				}
				if (selectImage.s3time == 0 || selectImage.s3time > totalTime) {
					selectImage.s3time = totalTime;
					result += totalTime + " Seconds";
					needUpdate = true;
				}
				if (needUpdate) {
					// The first record on a level that can be opened unlocks it. The next level is
					// only marked as openable when selectId is below totalImages, so the last level
					// opens none.
					if (selectImage.locked == CANOPEN) {
						selectImage.locked = UNLOCKED;
						AppValues appValues = ((AppValues) getApplication());
						int maxCount = appValues.totalImages;
						if (selectId < maxCount) {
							MyDatabase mDB = new MyDatabase(PTDragActivity.this);
							mDB.updateNextCanOpen(selectId);
							mDB.close();
						}
					}
					MyDatabase mDB = new MyDatabase(PTDragActivity.this);
					mDB.updateAImage(selectImage);
					mDB.close();
					// Runs after the lock change, so the buttons for an unlocked level turn on
					// right away.
					renewView();
					Toast.makeText(PTDragActivity.this,
							"3x3 Mode New records!!!" + result, Toast.LENGTH_LONG).show();
					// Tells the launching screen that a record was saved.
					setResult(ListDragActivity.RESULT_PZ_SUCCESS);
				}
			}
			break;
		// Same rules as the 3x3 case, using the s4 fields.
		case 1:
			if (selectImage != null) {
				if (selectImage.s4moves == 0
						|| selectImage.s4moves > totalMoves) {
					result += totalMoves + " Steps ";
					selectImage.s4moves = totalMoves;
					needUpdate = true;
				}
				if (selectImage.s4time == 0 || selectImage.s4time > totalTime) {
					selectImage.s4time = totalTime;
					result += totalTime + " Seconds";
					needUpdate = true;
				}
				if (needUpdate) {
					if (selectImage.locked == CANOPEN) {
						selectImage.locked = UNLOCKED;
						AppValues appValues = ((AppValues) getApplication());
						int maxCount = appValues.totalImages;
						if (selectId < maxCount) {
							MyDatabase mDB = new MyDatabase(PTDragActivity.this);
							mDB.updateNextCanOpen(selectId);
							mDB.close();
						}
					}
					renewView();
					MyDatabase mDB = new MyDatabase(PTDragActivity.this);
					mDB.updateAImage(selectImage);
					mDB.close();
					Toast.makeText(PTDragActivity.this,
							"4x4 Mode New records!!!" + result, Toast.LENGTH_LONG).show();
					setResult(ListDragActivity.RESULT_PZ_SUCCESS);
				}
			}
			break;
		// Same rules as the 3x3 case, using the s5 fields.
		case 2:
			if (selectImage != null) {
				if (selectImage.s5moves == 0
						|| selectImage.s5moves > totalMoves) {
					selectImage.s5moves = totalMoves;
					result += totalMoves + " Steps ";
					needUpdate = true;
				}
				if (selectImage.s5time == 0 || selectImage.s5time > totalTime) {
					result += totalTime + " Seconds";
					selectImage.s5time = totalTime;
					needUpdate = true;
				}
				if (needUpdate) {
					if (selectImage.locked == CANOPEN) {
						selectImage.locked = UNLOCKED;
						AppValues appValues = ((AppValues) getApplication());
						int maxCount = appValues.totalImages;
						if (selectId < maxCount) {
							MyDatabase mDB = new MyDatabase(PTDragActivity.this);
							mDB.updateNextCanOpen(selectId);
							mDB.close();
						}
					}
					renewView();
					MyDatabase mDB = new MyDatabase(PTDragActivity.this);
					mDB.updateAImage(selectImage);
					mDB.close();
					Toast.makeText(PTDragActivity.this,
							"5x5 Mode New records!!!" + result, Toast.LENGTH_LONG).show();
					setResult(ListDragActivity.RESULT_PZ_SUCCESS);
				}
			}
			break;
		}
	}

	/**
	 * Builds a fitted grid of empty ImageViews over the free area, centered along the spare axis.
	 * The last row and column take the leftover pixels. Example: width 460 with 3 columns gives
	 * 153, 153 and 154. Its local startX and startY hide the fields, and it does not fill paramss
	 * or cutBPs.
	 */
	public void initIVs() {
		int thisBPWidth = thisBP.getWidth();
		int thisBPHeight = thisBP.getHeight();
		float rateWidth = ((float) screenX / thisBPWidth);
		float rateHeight = ((float) screenY / thisBPHeight);
		int startX = 0, totalWidth;
		int startY = 0, totalHeight;
		if (rateWidth > rateHeight) {
			totalHeight = screenY;
			totalWidth = (int) (thisBPWidth * rateHeight);
			startY = 0;
			startX = (screenX - totalWidth) / 2;
		} else {
			totalWidth = screenX;
			totalHeight = (int) (thisBPHeight * rateWidth);
			startX = 0;
			startY = (screenY - totalHeight) / 2;
		}
		iVs.clear();
		int eachWidth = totalWidth / cutXs;
		int eachHeight = totalHeight / cutYs;
		int remainX = totalWidth % cutXs;
		int remainY = totalHeight % cutYs;
		for (int y = 0; y < cutYs; y++) {
			int toY = startY + y * eachHeight;
			int iVHeight;
			if (y == cutYs - 1) {
				iVHeight = eachHeight + remainY;
			} else {
				iVHeight = eachHeight;
			}
			for (int x = 0; x < cutXs; x++) {
				int toX = startX + x * eachWidth;
				int iVWidth;
				if (x == cutXs - 1) {
					iVWidth = eachWidth + remainX;
				} else {
					iVWidth = eachWidth;
				}
				ImageView iV = new ImageView(this);
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
						iVWidth, iVHeight, toX, toY);
				iV.setLayoutParams(params);
				iVs.add(iV);
				mainLayout.addView(iV);
			}
		}
	}

	/**
	 * Cuts bp into cutXs by cutYs pieces in row order and replaces cutBPs with them. The last row
	 * and column take the leftover pixels: 460 wide in 3 columns gives 153, 153 and 154. resultBPS
	 * is left as it is.
	 */
	public void cutBitmap(Bitmap bp, int cutXs, int cutYs) {
		int width = bp.getWidth();
		int height = bp.getHeight();
		int eachX = width / cutXs;
		int eachY = height / cutYs;
		int remainX = width % cutXs;
		int remainY = height % cutYs;
		cutBPs.clear();
		for (int y = 0; y < cutYs; y++) {
			int toY;
			if (y == cutYs - 1) {
				toY = eachY + remainY;
			} else {
				toY = eachY;
			}
			for (int x = 0; x < cutXs; x++) {
				int toX;
				if (x == cutXs - 1) {
					toX = eachX + remainX;
				} else {
					toX = eachX;
				}
				Bitmap toBP = Bitmap.createBitmap(bp, x * eachX, y * eachY, toX,
						toY);
				cutBPs.add(toBP);
			}
		}
	}

	/**
	 * Saves the level picture once as <selectId>.jpg in a public folder, then asks the media
	 * scanner to index it. If the file already exists, nothing is written and no message appears.
	 */
	public void download() {
		try {
			String folderDirStr = "/sdcard/totopz/" + this.getPackageName()
					+ "/";
			File folderDir = new File(folderDirStr);
			if (!folderDir.exists()) {
				folderDir.mkdirs();
			}
			String fileStr = folderDirStr + selectId + ".jpg";
			File file = new File(fileStr);
			if (!file.exists()) {
				file.createNewFile();
				// Prefers the bytes from this screen's download. Otherwise it copies the cached
				// .detail file.
				if (data != null && data.length > 1024) {
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(data);
					fos.close();
					new FileScanner(this, file);
					Toast.makeText(this, "File Has saved to " + folderDirStr,
							Toast.LENGTH_LONG).show();
				} else {
					String savedFilePath = rootDirStr + selectId + ".detail";
					File savedFile = new File(savedFilePath);
					if (savedFile.exists()) {
						FileOutputStream fos = new FileOutputStream(file);
						FileInputStream fis = new FileInputStream(savedFile);
						int k = 0;
						byte[] buffer = new byte[1024];
						// Copies in 1 KB chunks until read returns -1 at end of file.
						while ((k = fis.read(buffer)) != -1) {
							fos.write(buffer, 0, k);
						}
						fis.close();
						fos.close();
						new FileScanner(this, file);
						Toast.makeText(this, "File Has saved to " + folderDirStr,
								Toast.LENGTH_LONG).show();
					} else {
						// With nothing to save, no empty file may block a later save.
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			// Errors are only printed, and the user sees no message.
			e.printStackTrace();
		}
	}

	/**
	 * Connects to the media scanner, scans the one file once connected, and disconnects when the
	 * scan completes.
	 */
	class FileScanner implements MediaScannerConnectionClient {
		private MediaScannerConnection mMs;
		private File mFile;

		public FileScanner(Context context, File f) {
			mFile = f;
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}
	}

	/**
	 * Scales orgBP so its height matches the screen height, keeping the aspect ratio, and sets it
	 * as the wallpaper. Example: 1200x1600 on an 800-pixel screen uses 0.5 and gives 600x800.
	 * Nothing happens while orgBP is null, as after onStop.
	 */
	public void setWallpaper() {
		if (orgBP != null) {
			int width = orgBP.getWidth();
			int height = orgBP.getHeight();
			float sh =(float)screenHeight/height;
			Matrix mt = new Matrix();
			mt.postScale(sh, sh);// 长和宽放大缩小的比例
			Bitmap bitmap = Bitmap.createBitmap(orgBP, 0, 0, width, height, mt,
					true);
			if (bitmap != null) {
				try {
					this.setWallpaper(bitmap);
					Toast.makeText(this, "Have Set Wallpaper!", Toast.LENGTH_LONG)
							.show();
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Clears the counters and the pending tick, then lets ResetGameTask reshuffle the loaded
	 * picture or load it again.
	 */
	public void reStartGame() {
		totalMoves = 0;
		totalTime = 0;
		resultTimeTV.setText("00:00");
		resultMovesTV.setText("0 Steps");
		successGame = false;
		mHandler.removeMessages(MyHandler.START_COUNT_TIME);
		new ResetGameTask().execute();
	}

	/**
	 * Shows the whole current picture as a hint. After initImage, thisBP is the fitted copy, not
	 * the full decode.
	 */
	public void showFullPuzzle() {
		if (thisBP != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.alert_image, null);
			ImageView iv = (ImageView) view.findViewById(R.id.alert_image);
			iv.setImageBitmap(thisBP);
			builder.setTitle("Point");
			builder.setView(view);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		}
	}

	/**
	 * Works only once a picture is loaded. The dialog starts from the current settings. On OK it
	 * writes the sound flag and grid size back to AppValues and to the fields.
	 */
	public void showSettingsAlert() {
		if (thisBP != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.alert_settings, null);
			final AppValues appValues = ((AppValues) getApplication());
			final boolean orgGameSoundOn = appValues.gameSoundOn;
			final boolean backgroundSoundOn = appValues.backgroundSoundOn;
			final int orgGameMode = getModeSetting(appValues);
			final CheckedTextView gameSoundBox = (CheckedTextView) view
					.findViewById(R.id.gameSound);
			gameSoundBox.setOnClickListener(checkBoxListener);
			gameSoundBox.setChecked(orgGameSoundOn);
			final Spinner gameModeSpinner = (Spinner) view
					.findViewById(R.id.gameMode);
			// The spinner position is the mode index, so position 0 is 3x3.
			gameModeSpinner.setSelection(orgGameMode);
			builder.setTitle("Settings");
			builder.setView(view);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							appValues.gameSoundOn = gameSoundBox.isChecked();
							gameSoundOn = appValues.gameSoundOn;
							int oldMode = getModeSetting(appValues);
							setModeSetting(appValues, gameModeSpinner
									.getSelectedItemPosition());
							gameMode = getModeSetting(appValues);
							cutXs = gameMode + 3;
							cutYs = gameMode + 3;
							// Only a changed grid restarts the game. The new cutXs is in place
							// before ResetGameTask rebuilds the pieces.
							if (oldMode != gameMode) {
								reStartGame();
							}
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.create().show();
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_start:
				reStartGame();
				break;
			case R.id.btn_random:
				randomLevel();
				break;
			case R.id.btn_ptNext:
				nextLevel();
				break;
			case R.id.btn_ptPrev:
				prevLevel();
				break;
			case R.id.btn_home:
				// Closes the screen. setResult may have been set earlier by a win.
				finish();
				break;
			case R.id.btn_download:
				download();
				break;
			case R.id.btn_wallpaper:
				setWallpaper();
				break;
			case R.id.btn_key:
				showFullPuzzle();
				break;
			case R.id.btn_settings:
				showSettingsAlert();
				break;
			}
		}
	};

	View.OnClickListener checkBoxListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckedTextView checkedView = (CheckedTextView) v;
			// CheckedTextView does not toggle itself on click, so this listener flips the check
			// mark.
			checkedView.setChecked(!checkedView.isChecked());
		}
	};

	/**
	 * Makes a new progress dialog on each call and keeps it in downloadingDialog, which both tasks
	 * dismiss in onPostExecute.
	 */
	public void showDownloadingAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		downloadingView = LayoutInflater.from(this).inflate(
				R.layout.alert_downloading, null);
		builder.setTitle("Downloading");
		builder.setView(downloadingView);
		downloadingDialog = builder.create();
		downloadingDialog.show();
	}

	AdListener adListener = new AdListener() {   
	    @Override  
	    public void onAdLoaded(){   
	     // Shows the banner row only after an ad has arrived. A failed load keeps it hidden.
	     adLayout.setVisibility(View.VISIBLE);  
	    }   
	    @Override  
	    public void onAdFailedToLoad(int errorCode) {   
	    	adLayout.setVisibility(View.GONE);
	    }
	};

	/**
	 * Created while the activity is built on the main thread, so every message below is handled on
	 * the UI thread.
	 */
	MyHandler mHandler = new MyHandler();

	/**
	 * Runs two self-posting loops: a progress poll every 500 ms and a game clock every 1000 ms.
	 */
	class MyHandler extends Handler {
		static final int SHOW_DOWNLOAD_PROGRESS = 1;
		static final int START_COUNT_TIME = 2;
		boolean startDownloading = false;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DOWNLOAD_PROGRESS:
				// After the first progress message, any later showDownloadProgress call waits 500
				// ms.
				startDownloading = true;
				// The poll stops once percent reaches 100, the download is stopped, or the dialog
				// view is missing.
				if (percent < 100 && !stopDownloading
						&& downloadingView != null) {
					TextView progressTxt = (TextView) downloadingView
							.findViewById(R.id.progress_txt);
					if (progressTxt != null) {
						progressTxt.setText("" + percent);
						showDownloadProgress();
					}
				}
				break;
			case START_COUNT_TIME:
				// Each tick adds one second and queues the next while stopGame is false. Example:
				// totalTime 75 shows "01:15".
				if (!stopGame) {
					totalTime++;
					int minute = totalTime / 60;
					int second = totalTime % 60;
					String minuteStr, secondStr;
					if (minute < 10) {
						// Pads to two digits. Minutes above 99 show as three digits.
						minuteStr = "0" + Integer.toString(minute);
					} else {
						minuteStr = Integer.toString(minute);
					}
					if (second < 10) {
						secondStr = "0" + Integer.toString(second);
					} else {
						secondStr = Integer.toString(second);
					}
					resultTimeTV.setText(minuteStr + ":" + secondStr);
					startCountTime();
				}
				break;
			}
			super.handleMessage(msg);
		}

		public void showDownloadProgress() {
			if (startDownloading) {
				sendEmptyMessageDelayed(SHOW_DOWNLOAD_PROGRESS, 500);
			} else {
				sendEmptyMessage(SHOW_DOWNLOAD_PROGRESS);
			}
		}

		public void startCountTime() {
			sendEmptyMessageDelayed(START_COUNT_TIME, 1000);
		}
	}

	/**
	 * Restarts the game on the loaded picture without reading storage or the network.
	 */
	class ResetGameTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDownloadingAlert();
			resultLayout.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The background step only checks whether a picture is in memory.
			return thisBP != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (downloadingDialog != null && downloadingDialog.isShowing()) {
				downloadingDialog.dismiss();
			}
			if (result) {
				// thisBP already has the fitted size, so initImage scales it by about 1 before
				// cutting new pieces.
				initImage();
				shuffle();
				findImageView();
				resultLayout.setVisibility(View.VISIBLE);
				// The first tick comes 1000 ms later on the same thread. By then stopGame is
				// already false, so the count goes on.
				mHandler.startCountTime();
				stopGame = false;
			} else {
				// Without a picture it falls back to a full load. That path does not shuffle or
				// start the clock, so the player presses Start again.
				new DownloadTask().execute();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the level row and its picture, from the cache file or by download. It then shows the
	 * pieces in solved order. A failed attempt is retried up to three times.
	 */
	class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// Blocks touches and ends the clock chain while loading.
			stopGame = true;
			showDownloadingAlert();
			resultLayout.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Only bytes downloaded for this level may be saved as its picture.
			data = null;
			InputStream is = null;
			File localFile = null;
			try {
				MyDatabase mDB = new MyDatabase(PTDragActivity.this);
				Cursor cursor = mDB.getImageById(selectId);
				// Cleared first so that a missing row leaves it null and fails the attempt.
				selectImage = null;
				if (cursor.moveToNext()) {
					selectImage = new Image();
					// Copies every column, the d fields too. This screen reads only locked, detail
					// and the s fields.
					selectImage.id = cursor.getInt(MyDatabase.IndexROWImageID);
					selectImage.name = cursor.getString(MyDatabase.IndexROWImageName);
					selectImage.thumb = cursor.getString(MyDatabase.IndexROWImageThumb);
					selectImage.detail = cursor.getString(MyDatabase.IndexROWImageDetail);
					selectImage.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);
					selectImage.s3time = cursor.getInt(MyDatabase.IndexROWImageS3Time);
					selectImage.s3moves = cursor.getInt(MyDatabase.IndexROWImageS3Moves);
					selectImage.s4time = cursor.getInt(MyDatabase.IndexROWImageS4Time);
					selectImage.s4moves = cursor.getInt(MyDatabase.IndexROWImageS4Moves);
					selectImage.s5time = cursor.getInt(MyDatabase.IndexROWImageS5Time);
					selectImage.s5moves = cursor.getInt(MyDatabase.IndexROWImageS5Moves);
					selectImage.d3time = cursor.getInt(MyDatabase.IndexROWImageD3Time);
					selectImage.d3moves = cursor.getInt(MyDatabase.IndexROWImageD3Moves);
					selectImage.d4time = cursor.getInt(MyDatabase.IndexROWImageD4Time);
					selectImage.d4moves = cursor.getInt(MyDatabase.IndexROWImageD4Moves);
					selectImage.d5time = cursor.getInt(MyDatabase.IndexROWImageD5Time);
					selectImage.d5moves = cursor.getInt(MyDatabase.IndexROWImageD5Moves);
				}
				cursor.close();
				mDB.close();
				// If the cursor had no row, selectImage is null here. That throws, and the catch
				// below turns it into a failed attempt.
				String detail = selectImage.detail;
				if (detail != null) {
					// The file key is the last path part up to its first dot, so "path/name.jpg"
					// becomes "name".
					int start = detail.lastIndexOf("/");
					if (start != -1) {
						detail = detail.substring(start + 1);
					}
					int end = detail.indexOf(".");
					if (end != -1) {
						detail = detail.substring(0, end);
					}
					File rootDir = new File(rootDirStr);
					if (!rootDir.exists()) {
						rootDir.mkdirs();
					}
					// The cache file is named by selectId, not by the key passed to downloadImage.
					localFile = new File(rootDirStr + selectId + ".detail");
					if (localFile.exists()) {
						String filePath = rootDirStr + selectId + ".detail";
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, this call only fills outWidth and outHeight
						// and returns null, so orgBP stays null until the full decode below.
						orgBP = BitmapFactory
								.decodeFile(filePath, options);
						picWidth = options.outWidth;
						picHeight = options.outHeight;
						rateWidth = ((float) screenX / picWidth);
						rateHeight = ((float) screenY / picHeight);

						// Same fit rule as initImage. When the picture is centered horizontally,
						// startX also adds the border.
						if (rateWidth > rateHeight) {
							viewHeight = (int) (picHeight * rateHeight);
							viewWidth = (int) (picWidth * rateHeight);
							startY = 0;
							startX = (screenX - viewWidth) / 2 + border;
						} else {
							viewHeight = (int) (picHeight * rateWidth);
							viewWidth = (int) (picWidth * rateWidth);
							startX = 0;
							startY = 0;
						}
						options.inJustDecodeBounds = false;
						// Decodes at roughly the fitted height. Example: 1600 / 613 gives 2. A
						// picture smaller than the view gives 0, which becomes 1.
						int be = (int) (options.outHeight / (float) viewHeight);
						if (be <= 0)
							be = 1;
						options.inSampleSize = be;
						thisBP = BitmapFactory
								.decodeFile(filePath, options);
						// A second full-size decode is kept for the wallpaper.
						orgBP = BitmapFactory.decodeFile(filePath);
						if (thisBP != null && orgBP != null) {
							return true;
						} else {
							// An unreadable cache file is removed, so the next attempt downloads
							// again.
							new File(filePath).delete();
						}
					} else {
						// The placeholder file is made before the download starts. If the download
						// brings nothing, it is deleted below; if an exception follows, the catch
						// block deletes it. Either way the next attempt downloads again.
						localFile.createNewFile();
						// Enables the read loop and the progress poll for this download.
						stopDownloading = false;
						is = downloadImage(PTDragActivity.this, detail);
						if (is != null && length > 0) {
							// Starts the progress poll, which then updates the dialog text every
							// 500 ms.
							mHandler.showDownloadProgress();
							float pcent = 0;
							int i = 0, k = 0;
							byte[] buffer = new byte[1024];
							// The buffer is sized from the length field, which downloadImage sets
							// to the body's length. Each chunk is copied at offset i, so a stream
							// longer than length would overflow the array.
							data = new byte[length];
							while ((k = is.read(buffer)) != -1
									&& !stopDownloading) {
								System.arraycopy(buffer, 0, data, i, k);
								i = i + k;
								pcent = ((float) i / length);
								// Example: 30720 of 102400 bytes gives 30.
								percent = (int) (pcent * 100);
							}
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							// Same two-step decode as for the cache file, reading only the first
							// length bytes of data.
							orgBP = BitmapFactory.decodeByteArray(data, 0,
									length, options);
							picWidth = options.outWidth;
							picHeight = options.outHeight;
							rateWidth = ((float) screenX / picWidth);
							rateHeight = ((float) screenY / picHeight);

							if (rateWidth > rateHeight) {
								viewHeight = (int) (picHeight * rateHeight);
								viewWidth = (int) (picWidth * rateHeight);
								startY = 0;
								startX = (screenX - viewWidth) / 2 + border;
							} else {
								viewHeight = (int) (picHeight * rateWidth);
								viewWidth = (int) (picWidth * rateWidth);
								startX = 0;
								startY = 0;
							}
							options.inJustDecodeBounds = false;
							int be = (int) (options.outHeight / (float) viewHeight);
							if (be <= 0)
								be = 1;
							options.inSampleSize = be;
							thisBP = BitmapFactory.decodeByteArray(data,
									0, length,
									options);
							orgBP = BitmapFactory.decodeByteArray(data,
									0, length);
							// k is -1 only when the stream reached its end. If stopDownloading
							// ended the loop early, the partial bytes are not written, and the
							// empty placeholder made above is marked for removal when the
							// process exits.
							if (k == -1) {
								FileOutputStream fos = new FileOutputStream(localFile);
								fos.write(data);
								fos.close();
							} else {
								localFile.deleteOnExit();
							}
							return true;
						}
						// Reached when the stream is null or length is not positive. The empty
						// placeholder is removed so the cache check does not accept it later.
						localFile.delete();
					}
				}
			} catch (Exception e) {
				// Removes a partly written or empty cache file, so the next attempt does not treat
				// it as a picture.
				if (localFile != null) {
					localFile.delete();
				}
				e.printStackTrace();
			} finally {
				// The stream is closed on every path, also when length is not positive.
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (downloadingDialog != null && downloadingDialog.isShowing()) {
				downloadingDialog.dismiss();
			}
			if (result) {
				// A success resets the retry count, so the next failure gets three retries again.
				retryCount = 0;
				resultLayout.setVisibility(View.VISIBLE);
				// Pieces appear in solved order with no clock running. Play starts from the Start
				// button.
				initImage();
				findImageView();
				renewView();
			} else {
				// One first attempt plus three retries gives at most four loads before the network
				// message is shown.
				if (retryCount < 3) {
					retryCount++;
					new DownloadTask().execute();
				} else {
					Toast.makeText(PTDragActivity.this, "Need network support.",
							Toast.LENGTH_LONG).show();
					retryCount = 0;
				}
			}
			super.onPostExecute(result);
		}
	}
}
