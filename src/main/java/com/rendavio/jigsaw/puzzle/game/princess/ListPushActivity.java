/*
 * Shows a paged list of pictures with their saved times and step counts, read from a database file
 * that is first copied out of the app's assets. onCreate builds the views and starts PrepareTask,
 * which copies the file if needed and reads the first page in the background. GetImagesTask reads
 * other pages when the paging buttons are tapped. Both tasks fill loadedImages and loadedBitmaps
 * off the UI thread and swap them into images and bitmaps in onPostExecute, after which MyAdapter
 * draws each row from those parallel arrays and the bitmaps2 key-to-drawable map. Tapping a row
 * that is not LOCKED starts PTPushActivity for a result, and a success result reloads the page.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity owns the adapter, the paging state and both loading tasks; every view field is set
 * in init, so init must run before any task's onPostExecute touches btnPageUp, txtPageInfo or
 * adapter.
 */
public class ListPushActivity extends Activity {
	/**
	 * The list MyAdapter draws; it is only ever replaced, never added to, and only from a task's
	 * onPostExecute together with bitmaps.
	 */
	ArrayList<Image> images = new ArrayList<Image>();
	/**
	 * A page read off the UI thread waits here until the task's onPostExecute shows it, so the list
	 * and bitmaps that the adapter reads change only on the UI thread.
	 */
	ArrayList<Image> loadedImages = new ArrayList<Image>();
	String[] loadedBitmaps;
	/**
	 * Each loading method opens a new MyDatabase and closes it when done.
	 */
	MyDatabase mDB;
	ImageView btnHome, btnPageDown, btnPageUp;
	TextView txtTitle, txtPageInfo;
	ListView listView;
	/**
	 * Drawable keys parallel to images, where bitmaps[i] is the file name part of
	 * images[i].detail; it stays null until the first page loads, and getCount is zero until then,
	 * so getView does not read it early.
	 */
	String[] bitmaps;
	/**
	 * Last resting scroll offset, saved when scrolling goes idle and applied again in
	 * onActivityResult.
	 */
	int scrollX, scrollY;
	/**
	 * True only while the list is flinging.
	 */
	boolean scrollBusy = false;
	MyAdapter adapter;
	/**
	 * Maps each drawable key to its resource id; filled once by initDatas.
	 */
	HashMap<String, Integer> bitmaps2;
	/**
	 * Zero-based page number; the page shown starts at row pageIndex * numPerPage.
	 */
	int pageIndex = 0;
	int numPerPage = 5;
	/**
	 * Fixed total used for paging and the page label, not read from the database; 100 / 5 gives 20
	 * pages.
	 */
	int totalCount = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView or requestWindowFeature throws,
		// so fullScreen runs first.
		fullScreen();

		setContentView(R.layout.list_activity);

		// bitmaps2, the views and the adapter are all in place before the task starts, since its
		// onPostExecute uses them.
		initDatas();
		init();

		// The list stays empty until PrepareTask.onPostExecute swaps in the first page.
		new PrepareTask().execute();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	void fullScreen() {
		noTitle();
		noStatus();
	}

	void noStatus() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	void noTitle() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Looks up every control, attaches the shared listeners and the adapter, and starts the banner
	 * request.
	 */
	public void init() {
		btnHome = (ImageView) findViewById(R.id.btn_home);
		btnHome.setOnClickListener(onClickListener);

		btnPageUp = (ImageView) findViewById(R.id.btn_pageUp);
		btnPageUp.setOnClickListener(onClickListener);

		btnPageDown = (ImageView) findViewById(R.id.btn_pageDown);
		btnPageDown.setOnClickListener(onClickListener);

		txtPageInfo = (TextView) findViewById(R.id.txt_pageInfo);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("Slide Mode");

		listView = (ListView) findViewById(R.id.list);
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(onScrollListener);
		listView.setOnItemClickListener(onItemClickListener);

		adView = new AdView(this);

		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adView.setAdListener(adListener);

		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		adLayout.addView(adView);

		// The banner area stays hidden until adListener reports a loaded ad.
		adLayout.setVisibility(View.GONE);

		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				AdRequest.DEVICE_ID_EMULATOR).build();

		// Start loading the ad.
		adView.loadAd(adRequest);
	}

	/**
	 * Sets each paging button clickable, with its normal or _c image, by whether a page exists on
	 * that side, then writes the range label; with pageIndex 2 it shows 11-15 of 100 and both
	 * buttons are enabled.
	 */
	public void renewView() {
		int pageCount = totalCount / numPerPage;// 每页显示5个,分页数目

		if (pageIndex <= 0) {

			btnPageUp.setClickable(false);

			btnPageUp.setImageResource(R.drawable.btn_pageup_c);
		} else {
			btnPageUp.setClickable(true);

			btnPageUp.setImageResource(R.drawable.btn_pageup);
		}

		if (pageIndex >= pageCount - 1) {
			btnPageDown.setClickable(false);

			btnPageDown.setImageResource(R.drawable.btn_pagedown_c);
		} else {
			btnPageDown.setClickable(true);

			btnPageDown.setImageResource(R.drawable.btn_pagedown);
		}

		// The range is one-based: page 0 gives 1-5 and page 19 gives 96-100.
		int from = pageIndex * numPerPage + 1;
		int end = pageIndex * numPerPage + 5;

		txtPageInfo.setText(from + "-" + end + " of " + totalCount);
	}

	/**
	 * Both codes are 1; onActivityResult reloads only when request and result both match.
	 */
	public static int RESULT_PZ_SUCCESS = 1;
	public static int REQUEST_PZ_SUCCESS = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PZ_SUCCESS
				&& resultCode == RESULT_PZ_SUCCESS) {
			new PrepareTask().execute();

			listView.scrollTo(scrollX, scrollY);
		}
	}

	// 准备数据
	public void prepareData() {
		// Runs on PrepareTask's worker thread: places pzs.db from the assets into the app's
		// databases directory, then reads the current page into loadedImages and loadedBitmaps.
		try (InputStream is = getAssets().open("pzs.db")) {

			String dbFilePathStr = getApplicationInfo().dataDir
					+ "/databases/";

			File dbFilePath = new File(dbFilePathStr);
			// mkdirs creates the directory and any missing parents on first run.
			if (!dbFilePath.exists()) {
				dbFilePath.mkdirs();
			}

			String dbFileStr = dbFilePathStr + "pzs.db";
			File dbFile = new File(dbFileStr);
			// On first run the asset is streamed in 1024-byte chunks, and try-with-resources
			// closes both streams.
			if (!dbFile.exists()) {
				try (FileOutputStream fos = new FileOutputStream(dbFile)) {
					int read = 0;
					byte[] data = new byte[1024];
					while ((read = is.read(data)) != -1) {
						fos.write(data, 0, read);
					}
				}

			} else {
				// An existing file of 3096 bytes or fewer is replaced by the asset; a larger one
				// is left as it is, so its contents stay across launches.
				if (dbFile.length() <= 3096) {
					boolean isDeleted = dbFile.delete();
					// If delete fails nothing is copied and the existing small file is used as is.
					if (isDeleted) {
						dbFile.createNewFile();
						try (FileOutputStream fos = new FileOutputStream(dbFile)) {
							int read = 0;
							byte[] data = new byte[1024];
							while ((read = is.read(data)) != -1) {
								fos.write(data, 0, read);
							}
						}
					}
				}
			}

			// Loading the current page runs only after the database file is in place. Any
			// exception above skips this step, so loadedImages stays as it was and the list
			// unchanged.
			getImages(pageIndex, numPerPage);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh loadedImages and loadedBitmaps for one page rather than clearing the old
	 * ones, so the lists the adapter holds are untouched until a task's onPostExecute swaps them
	 * in. Called from both tasks' worker threads.
	 */
	public void getImages(int pageIndex, int numPerPage) {
		loadedImages = new ArrayList<Image>();

		mDB = new MyDatabase(this);

		// Asks for numPerPage rows starting at row pageIndex * numPerPage; page 3 asks for 5 rows
		// from offset 15.
		Cursor cursor = mDB.getImages(pageIndex * numPerPage, numPerPage);

		int i = 0;
		int size = cursor.getCount();
		// loadedBitmaps runs parallel to loadedImages: index i holds the drawable key for
		// loadedImages[i]. A row with a null detail leaves its slot null.
		loadedBitmaps = new String[size];

		while (cursor.moveToNext()) {
			Image image = new Image();
			image.id = cursor.getInt(MyDatabase.IndexROWImageID);

			image.name = cursor.getString(MyDatabase.IndexROWImageName);
			image.thumb = cursor.getString(MyDatabase.IndexROWImageThumb);
			image.detail = cursor.getString(MyDatabase.IndexROWImageDetail);
			image.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);

			image.d3time = cursor.getInt(MyDatabase.IndexROWImageD3Time);
			image.d3moves = cursor.getInt(MyDatabase.IndexROWImageD3Moves);

			image.d4time = cursor.getInt(MyDatabase.IndexROWImageD4Time);
			image.d4moves = cursor.getInt(MyDatabase.IndexROWImageD4Moves);

			image.d5time = cursor.getInt(MyDatabase.IndexROWImageD5Time);
			image.d5moves = cursor.getInt(MyDatabase.IndexROWImageD5Moves);

			String detail = image.detail;
			if (detail != null) {
				// Keeps only the file name, then cuts at its first dot: a detail of a/b/name.x.png
				// becomes name.
				int start = detail.lastIndexOf("/");
				if (start != -1) {
					detail = detail.substring(start + 1);
				}

				int end = detail.indexOf(".");
				if (end != -1) {
					detail = detail.substring(0, end);
				}

				loadedBitmaps[i] = detail;
			}

			loadedImages.add(image);
			// i advances for every row, including those with a null detail, keeping both arrays
			// aligned.
			i++;
		}

		cursor.close();
		mDB.close();
	}

	/**
	 * This copies "prepare.db" whenever it is missing or 4096 bytes or smaller, reads every row
	 * including the s* columns 11-16 into a list of its own, then replaces all stored images with
	 * that list.
	 */
	public void reWriteDBFile() {
		try (InputStream is = getAssets().open("prepare.db")) {

			// This builds the databases path from the package name, where prepareData uses
			// dataDir.
			String dbFilePathStr = "/data/data/" + getPackageName()
					+ "/databases/";

			File dbFilePath = new File(dbFilePathStr);
			if (!dbFilePath.exists()) {
				dbFilePath.mkdirs();
			}

			String dbFileStr = dbFilePathStr + "prepare.db";
			File dbFile = new File(dbFileStr);
			if (!dbFile.exists() || dbFile.length() <= 4096) {
				// createNewFile does nothing for an existing file and FileOutputStream truncates
				// it, so a small file is fully replaced by the asset.
				dbFile.createNewFile();
				FileOutputStream fos = new FileOutputStream(dbFile);
				int read = 0;
				byte[] data = new byte[1024];
				while ((read = is.read(data)) != -1) {
					fos.write(data, 0, read);
				}
				fos.close();
			}

			mDB = new MyDatabase(this);

			// Every row is read into memory and the cursor closed before the delete, since the
			// delete removes the rows being read.
			Cursor cursor = mDB.getAllImages();
			ArrayList<Image> allImages = new ArrayList<Image>();

			while (cursor.moveToNext()) {
				Image image = new Image();

				image.name = cursor.getString(MyDatabase.IndexROWImageName);
				image.thumb = cursor.getString(MyDatabase.IndexROWImageThumb);
				image.detail = cursor.getString(MyDatabase.IndexROWImageDetail);
				image.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);

				image.s3time = cursor.getInt(MyDatabase.IndexROWImageS3Time);
				image.s3moves = cursor.getInt(MyDatabase.IndexROWImageS3Moves);

				image.s4time = cursor.getInt(MyDatabase.IndexROWImageS4Time);
				image.s4moves = cursor.getInt(MyDatabase.IndexROWImageS4Moves);

				image.s5time = cursor.getInt(MyDatabase.IndexROWImageS5Time);
				image.s5moves = cursor.getInt(MyDatabase.IndexROWImageS5Moves);

				image.d3time = cursor.getInt(MyDatabase.IndexROWImageD3Time);
				image.d3moves = cursor.getInt(MyDatabase.IndexROWImageD3Moves);

				image.d4time = cursor.getInt(MyDatabase.IndexROWImageD4Time);
				image.d4moves = cursor.getInt(MyDatabase.IndexROWImageD4Moves);

				image.d5time = cursor.getInt(MyDatabase.IndexROWImageD5Time);
				image.d5moves = cursor.getInt(MyDatabase.IndexROWImageD5Moves);

				allImages.add(image);
			}

			cursor.close();

			mDB.deleteAllImages();
			mDB.insertAllImages(allImages);
			mDB.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one line per stored row, of the same put(...) form as the entries in initDatas, from
	 * each detail's file name without extension, and writes the text to txt.txt in the app's data
	 * directory; a detail ending in name.png gives put("name",R.drawable.iname);.
	 */
	public void writeMapsTxt() {
		mDB = new MyDatabase(this);

		Cursor cursor = mDB.getAllImages();

		String s = "";

		while (cursor.moveToNext()) {
			String detail = cursor.getString(MyDatabase.IndexROWImageDetail);

			int start = detail.lastIndexOf("/");
			if (start != -1) {
				detail = detail.substring(start + 1);
			}

			int end = detail.indexOf(".");
			if (end != -1) {
				detail = detail.substring(0, end);
			}

			s += "put(\"" + detail + "\",R.drawable.i" + detail + ");\n";
		}
		cursor.close();
		mDB.close();

		try {
			File file = new File("/data/data/" + getPackageName() + "/txt.txt");
			file.createNewFile();

			// writeBytes writes only the low eight bits of each char.
			RandomAccessFile raf = new RandomAccessFile(file, "rw");

			raf.writeBytes(s);

			raf.close();

		} catch (Exception ex) {

		}
	}

	/**
	 * Treats time as seconds and returns zero-padded minutes and seconds: 125 gives 02:05 and 59
	 * gives 00:59; minutes are not capped, so 6000 gives 100:00.
	 */
	public String formatTime(int time) {
		int minute = time / 60;

		String minuteStr;
		if (minute < 10) {
			minuteStr = "0" + Integer.toString(minute);
		} else {
			minuteStr = Integer.toString(minute);
		}

		int second = time % 60;

		String secondStr;
		if (second < 10) {
			secondStr = "0" + Integer.toString(second);
		} else {
			secondStr = Integer.toString(second);
		}

		return minuteStr + ":" + secondStr;
	}

	/**
	 * Fills bitmaps2 through an anonymous HashMap subclass whose instance initializer runs the
	 * puts. Every key the adapter draws must be present: get returns null for a missing key, and
	 * unboxing that for setImageResource throws NullPointerException.
	 */
	public void initDatas() {
		bitmaps2 = new HashMap<String, Integer>() {
			{
				put("1301718", R.drawable.i1301718);
				put("1367192", R.drawable.i1367192);
				put("1433360", R.drawable.i1433360);
				put("1797407", R.drawable.i1797407);
				put("1717808", R.drawable.i1717808);
				put("1269326", R.drawable.i1269326);
				put("1284342", R.drawable.i1284342);
				put("1509644", R.drawable.i1509644);
				put("1282150", R.drawable.i1282150);
				put("1282542", R.drawable.i1282542);
				put("1313197", R.drawable.i1313197);
				put("1444870", R.drawable.i1444870);
				put("1404524", R.drawable.i1404524);
				put("1413344", R.drawable.i1413344);
				put("1509579", R.drawable.i1509579);
				put("1882429", R.drawable.i1882429);
				put("1828466", R.drawable.i1828466);
				put("1565576", R.drawable.i1565576);
				put("1737457", R.drawable.i1737457);
				put("1740639", R.drawable.i1740639);
				put("1304139", R.drawable.i1304139);
				put("1692062", R.drawable.i1692062);
				put("1410737", R.drawable.i1410737);
				put("1514503", R.drawable.i1514503);
				put("1575432", R.drawable.i1575432);
				put("1371687", R.drawable.i1371687);
				put("1652376", R.drawable.i1652376);
				put("1666297", R.drawable.i1666297);
				put("1323816", R.drawable.i1323816);
				put("1403496", R.drawable.i1403496);
				put("1678253", R.drawable.i1678253);
				put("1283307", R.drawable.i1283307);
				put("1728404", R.drawable.i1728404);
				put("1767644", R.drawable.i1767644);
				put("1413831", R.drawable.i1413831);
				put("1695101", R.drawable.i1695101);
				put("1667640", R.drawable.i1667640);
				put("1657304", R.drawable.i1657304);
				put("1476059", R.drawable.i1476059);
				put("1383466", R.drawable.i1383466);
				put("1324317", R.drawable.i1324317);
				put("1564910", R.drawable.i1564910);
				put("1303526", R.drawable.i1303526);
				put("1565830", R.drawable.i1565830);
				put("1741702", R.drawable.i1741702);
				put("1289568", R.drawable.i1289568);
				put("1335772", R.drawable.i1335772);
				put("1615130", R.drawable.i1615130);
				put("1516217", R.drawable.i1516217);
				put("1764590", R.drawable.i1764590);
				put("1302463", R.drawable.i1302463);
				put("1565077", R.drawable.i1565077);
				put("1342781", R.drawable.i1342781);
				put("1379764", R.drawable.i1379764);
				put("1741357", R.drawable.i1741357);
				put("1681686", R.drawable.i1681686);
				put("1616788", R.drawable.i1616788);
				put("1869039", R.drawable.i1869039);
				put("1416324", R.drawable.i1416324);
				put("1317547", R.drawable.i1317547);
				put("1392016", R.drawable.i1392016);
				put("1562464", R.drawable.i1562464);
				put("1271212", R.drawable.i1271212);
				put("1601632", R.drawable.i1601632);
				put("1289567", R.drawable.i1289567);
				put("1592801", R.drawable.i1592801);
				put("1374644", R.drawable.i1374644);
				put("1510173", R.drawable.i1510173);
				put("1438838", R.drawable.i1438838);
				put("1550930", R.drawable.i1550930);
				put("1754084", R.drawable.i1754084);
				put("1820373", R.drawable.i1820373);
				put("1892122", R.drawable.i1892122);
				put("1430958", R.drawable.i1430958);
				put("1308341", R.drawable.i1308341);
				put("1738253", R.drawable.i1738253);
				put("1327803", R.drawable.i1327803);
				put("1544764", R.drawable.i1544764);
				put("1546035", R.drawable.i1546035);
				put("1870503", R.drawable.i1870503);
				put("1570739", R.drawable.i1570739);
				put("1795804", R.drawable.i1795804);
				put("1279602", R.drawable.i1279602);
				put("1512901", R.drawable.i1512901);
				put("1631961", R.drawable.i1631961);
				put("1496328", R.drawable.i1496328);
				put("1539245", R.drawable.i1539245);
				put("1873871", R.drawable.i1873871);
				put("1470953", R.drawable.i1470953);
				put("1843984", R.drawable.i1843984);
				put("1491227", R.drawable.i1491227);
				put("1737138", R.drawable.i1737138);
				put("1646680", R.drawable.i1646680);
				put("1651251", R.drawable.i1651251);
				put("1842753", R.drawable.i1842753);
				put("1432212", R.drawable.i1432212);
				put("1774264", R.drawable.i1774264);
				put("1648215", R.drawable.i1648215);
				put("1663912", R.drawable.i1663912);
				put("1622775", R.drawable.i1622775);
			}
		};
	}

	/**
	 * Draws images through a recycled row layout; getView reads images, bitmaps and bitmaps2, so
	 * images and bitmaps must always be swapped together.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position gives null rather than throwing.
			if (position >= 0 && position < images.size()) {
				return images.get(position);
			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position on the current page, not the image id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated and its child views cached in a ViewHolder tag; a recycled row
			// reuses the tag and skips findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(ListPushActivity.this).inflate(
						R.layout.list_adapter, null);

				holder = new ViewHolder();

				holder.adapter_image = (ImageView) convertView
						.findViewById(R.id.adapter_image);
				holder.adapter_out = (ImageView) convertView
						.findViewById(R.id.adpater_out);
				holder.txt_level = (TextView) convertView
						.findViewById(R.id.adpater_level);

				holder.txt_3x3_time = (TextView) convertView
						.findViewById(R.id.txt_3x3_time);
				holder.txt_4x4_time = (TextView) convertView
						.findViewById(R.id.txt_4x4_time);
				holder.txt_5x5_time = (TextView) convertView
						.findViewById(R.id.txt_5x5_time);

				holder.txt_3x3_moves = (TextView) convertView
						.findViewById(R.id.txt_3x3_moves);
				holder.txt_4x4_moves = (TextView) convertView
						.findViewById(R.id.txt_4x4_moves);
				holder.txt_5x5_moves = (TextView) convertView
						.findViewById(R.id.txt_5x5_moves);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Image imageUnit = (Image) getItem(position);

			holder.imageUnit = imageUnit;
			holder.pos = position;

			// The level label shows the image id from the database.
			holder.txt_level.setText("" + imageUnit.id);

			// Three cases by locked: UNLOCKED shows the picture and saved scores, LOCKED shows the
			// lock overlay over the puz placeholder, and any other value shows the can-open
			// overlay over the picture with empty scores.
			if (imageUnit.locked == PTDragActivity.UNLOCKED) {
				// The picture and scores are set only when position is inside bitmaps; otherwise
				// this row's image and score views are not set here.
				if (position >= 0 && position < bitmaps.length) {
					holder.adapter_out.setVisibility(View.GONE);
					holder.adapter_image.setImageResource(bitmaps2
							.get(bitmaps[position]));

					// A time or step count of zero or less shows dashes; a time of 125 shows
					// 02:05.
					if (imageUnit.d3time > 0) {
						holder.txt_3x3_time.setText(formatTime(imageUnit.d3time));
					} else {
						holder.txt_3x3_time.setText("--:--");
					}

					if (imageUnit.d4time > 0) {
						holder.txt_4x4_time.setText(formatTime(imageUnit.d4time));
					} else {
						holder.txt_4x4_time.setText("--:--");
					}

					if (imageUnit.d5time > 0) {
						holder.txt_5x5_time.setText(formatTime(imageUnit.d5time));
					} else {
						holder.txt_5x5_time.setText("--:--");
					}

					if (imageUnit.d3moves > 0) {
						holder.txt_3x3_moves.setText(imageUnit.d3moves + " Steps");
					} else {
						holder.txt_3x3_moves.setText("-- Steps");
					}

					if (imageUnit.d4moves > 0) {
						holder.txt_4x4_moves.setText(imageUnit.d4moves + " Steps");
					} else {
						holder.txt_4x4_moves.setText("-- Steps");
					}

					if (imageUnit.d5moves > 0) {
						holder.txt_5x5_moves.setText(imageUnit.d5moves + " Steps");
					} else {
						holder.txt_5x5_moves.setText("-- Steps");
					}
				}
			} else {
				// Scores show as dashes for any row that is not UNLOCKED.
				holder.txt_3x3_time.setText("--:--");
				holder.txt_4x4_time.setText("--:--");
				holder.txt_5x5_time.setText("--:--");

				holder.txt_3x3_moves.setText("-- Steps");
				holder.txt_4x4_moves.setText("-- Steps");
				holder.txt_5x5_moves.setText("-- Steps");

				if (imageUnit.locked == PTDragActivity.LOCKED) {
					holder.adapter_out.setVisibility(View.VISIBLE);
					holder.adapter_out
							.setImageResource(R.drawable.thumb_locked);
					holder.adapter_image.setImageResource(R.drawable.puz);

				} else {

					holder.adapter_out.setVisibility(View.VISIBLE);
					holder.adapter_out
							.setImageResource(R.drawable.thumb_canopen);

					holder.adapter_image.setImageResource(bitmaps2
							.get(bitmaps[position]));
				}
			}

			return convertView;
		}
	}

	/**
	 * Cached child views of one row, plus the image and position it last showed; getView updates
	 * imageUnit and pos each time the row is used.
	 */
	class ViewHolder {
		ImageView adapter_image, adapter_out;
		TextView txt_level;

		TextView txt_3x3_time, txt_4x4_time, txt_5x5_time;

		TextView txt_3x3_moves, txt_4x4_moves, txt_5x5_moves;

		Image imageUnit;

		int pos;
	}

	/**
	 * Derives the drawable key for one holder's image in the background, the same way getImages
	 * does, and stores it in bitmaps at the holder's position, then refreshes the list on the UI
	 * thread. bitmaps must be non-null and longer than pos.
	 */
	class UpdateViewHolderTask extends AsyncTask<ViewHolder, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(ViewHolder... params) {

			ViewHolder viewHolder = params[0];

			Image imageUnit = viewHolder.imageUnit;

			if (imageUnit != null) {
				String detail = imageUnit.detail;
				if (detail != null) {
					int start = detail.lastIndexOf("/");
					if (start != -1) {
						detail = detail.substring(start + 1);
					}

					int end = detail.indexOf(".");
					if (end != -1) {
						detail = detail.substring(0, end);
					}
					bitmaps[viewHolder.pos] = detail;
				}

			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			adapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}
	}

	/**
	 * Shared by both tasks; each onPreExecute replaces it, so onPostExecute dismisses whichever
	 * dialog was shown last.
	 */
	ProgressDialog progressDialog;

	/**
	 * onPreExecute shows a dialog on the UI thread, doInBackground copies the database and reads
	 * the page, and onPostExecute swaps in the results.
	 */
	class PrepareTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ListPushActivity.this,
					"Loading", "Loading,wait please.");

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			prepareData();

			// True only when the page read has rows.
			return loadedImages.size() > 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// With no rows, neither the lists nor the paging controls change, since renewView is
			// inside this branch.
			if (result) {
				// Both assignments happen on the UI thread before notifyDataSetChanged, so the
				// adapter sees the new images and bitmaps together.
				images = loadedImages;
				bitmaps = loadedBitmaps;
				renewView();
				adapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Reads the page pageIndex names after a paging tap, which has already moved pageIndex and
	 * disabled both buttons.
	 */
	class GetImagesTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ListPushActivity.this,
					"Loading", "Loading data,Please wait.");

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			getImages(pageIndex, numPerPage);

			// An empty page leaves the list as it was; renewView still runs, so the paging
			// buttons that onClick disabled come back.
			return loadedImages.size() > 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			renewView();
			if (result) {
				images = loadedImages;
				bitmaps = loadedBitmaps;
				adapter.notifyDataSetChanged();
			}

			super.onPostExecute(result);
		}
	}

	private AdView adView;
	LinearLayout adLayout;

	/**
	 * Shows the banner area only while an ad is loaded; a failed load hides it again.
	 */
	AdListener adListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			adLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			adLayout.setVisibility(View.GONE);
		}
	};

	/**
	 * Home closes the activity; page up and page down move pageIndex first and then load that
	 * page.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_home:
				finish();
				break;
			case R.id.btn_pageUp:
				if (pageIndex >= 1) {
					pageIndex--;

					// set locked
					btnPageDown.setClickable(false);
					btnPageUp.setClickable(false);

					// Both buttons stay unclickable until GetImagesTask.onPostExecute calls
					// renewView, so another tap cannot start a second load meanwhile.
					new GetImagesTask().execute();
				}
				break;
			case R.id.btn_pageDown: {
				// With 100 rows at 5 per page this is 20, so pageIndex can reach 19.
				int pageCount = totalCount / numPerPage;

				// Paging forward stops at the last page, pageCount - 1, which renewView also
				// makes unclickable.
				if (pageIndex < pageCount - 1) {
					pageIndex++;

					// set locked
					btnPageDown.setClickable(false);
					btnPageUp.setClickable(false);

					new GetImagesTask().execute();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Idle saves the offsets onActivityResult uses, fling sets scrollBusy, and every state change
	 * redraws the visible rows.
	 */
	OnScrollListener onScrollListener = new OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				scrollBusy = false;

				// These are the view's own scroll offsets, the values scrollTo later applies.
				scrollX = view.getScrollX();
				scrollY = view.getScrollY();
				break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrollBusy = false;
				break;
			case OnScrollListener.SCROLL_STATE_FLING:
				scrollBusy = true;
				break;
			}

			adapter.notifyDataSetChanged();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * position indexes the current page's images; a row that is not LOCKED opens PTPushActivity
	 * with its id and the next row's id.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Image imageUnit = images.get(position);

			if (imageUnit.locked != PTDragActivity.LOCKED) {
				Intent intent = new Intent(ListPushActivity.this,
						PTPushActivity.class);

				intent.putExtra("selectid", imageUnit.id);

				// The last row on a page gets nextid -1 even when a later page exists, since only
				// the current page is loaded.
				if (position < images.size() - 1) {
					intent.putExtra("nextid", images.get(position + 1).id);
				} else {
					intent.putExtra("nextid", -1);
				}

				// The request code ties this launch to onActivityResult, which reloads the page
				// when RESULT_PZ_SUCCESS comes back.
				startActivityForResult(intent, REQUEST_PZ_SUCCESS);
			}
		}
	};
}
