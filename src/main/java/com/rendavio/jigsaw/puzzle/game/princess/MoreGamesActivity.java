package com.rendavio.jigsaw.puzzle.game.princess;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MoreGamesActivity extends Activity {
	// define some static values
	static final int DOWNLOAD = 0;
	static final int OPEN = 1;
	static final int ALERT_DIALOG = 3;
	
	GridView mGridView;
	ImageView mBtnHome;
	ProgressDialog progressDialog;
	
	MyAdapter mAdapter;
	List<App> mApps;
	/** The list read off the UI thread; onPostExecute hands it to the grid. */
	List<App> loadedApps;
	InstallReceiver receiver = new InstallReceiver();
	MyHandler mHandler = new MyHandler();
	
	static { // load c library
		// The library must load before getApps is called; if it is missing the class fails to
		// initialise.
		System.loadLibrary("clib");
	}
	/**
	 * Implemented in native code; the result may be null or empty, which the sync task treats as
	 * nothing to show.
	 */
	public native ArrayList<App> getApps(Context context);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full screen goes first for the same reason as in MainActivity: window features must be
		// requested before content is set.
		fullScreen();
		setContentView(R.layout.more_activity);
		
		// init application data
		this.initData();
		
		// init view
		this.initView();
		
		// The receiver is registered here and unregistered in onDestroy.
		this.registerReceiver(); // register receiver to monitor package installs and removals
		
		// Runs after initView so that mAdapter already exists when onPostExecute calls
		// notifyDataSetChanged.
		new SyncAppsDataFromRemote().execute();
	}
	
	/**
	 * Set view to appear on full screen
	 **/
	void fullScreen() {
		this.noTitle();
		this.noStatus();
	}
	
	void noStatus() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // remove status bar
	}
	
	void noTitle() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // remove app bar
	}
	
	/**
	 * Init application data
	 **/
	void initData() {
		mApps = new ArrayList<App>();
	}
	
	// refresh installed application
	void refreshList() {
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Init View
	 **/
	void initView() {
		mGridView = (GridView) findViewById(R.id.appgrid);
		mBtnHome = (ImageView) findViewById(R.id.btn_home);
		mBtnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mAdapter = new MyAdapter();
		
		mGridView.setAdapter(mAdapter); // bind adapter to grid view
		// add listener to grid view
		mGridView.setOnItemClickListener(onItemClickListener);
		
	}
	
	
	/** grid view click listner **/
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
		}
		
	};
	
	/** install or update receiver **/
	class InstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only reacts when the receiving context is this activity; any install or removal
			// simply redraws the list, which checks install state again.
			if (intent != null && context instanceof MoreGamesActivity) {
				final String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) { // install
					refreshList();
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) { // delete
					refreshList();
				}
			}
		}
	}
	
	
	void registerReceiver() { // register receiver function
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		filter.addDataScheme("package");// filter receiver other intent messages
		
		registerReceiver(receiver, filter); // register broadcast receiver
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	/**
	 * Controll grid view
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns 0 for a null list, so the grid draws nothing until the sync task has filled
			// mApps.
			return (mApps != null && mApps.size() > 0) ? mApps.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return (position >= 0 && position < mApps.size()) ? mApps.get(position) : null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater layoutInflater = LayoutInflater.from(MoreGamesActivity.this);
			// A new row is inflated on every call and convertView is ignored, so rows are never
			// reused.
			convertView = layoutInflater.inflate(R.layout.more_grid_adapter, null);
			
			// bind item views and data
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.appNameTextView = (TextView) convertView.findViewById(R.id.name);
			viewHolder.appIconImageView = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.installedButton = (ImageView) convertView.findViewById(R.id.btn);
			viewHolder.installedButton.setOnClickListener(new ItemViewOnclickListener(position));
			
			App appUnit = mApps.get(position); // get each data
			viewHolder.appNameTextView.setText(appUnit.name);
			convertView.setTag(viewHolder);
			
			// get application description
			PackageManager manager = getPackageManager();
			PackageInfo pkgInfo = null;
			try {
				// A missing package throws NameNotFoundException, which leaves pkgInfo null and
				// marks the app as not installed.
				pkgInfo = manager.getPackageInfo(appUnit.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (pkgInfo == null) { // if there is not apk information
				mApps.get(position).installed = 0; // set values not install
				viewHolder.installedButton.setImageResource(R.drawable.btn_app_download);
			} else {
				mApps.get(position).installed = 1; // set value has installed
				viewHolder.installedButton.setImageResource(R.drawable.btn_app_open);
			}
			
			final String iconURL = appUnit.iconPath;
			String iconName = iconURL;
			int beginIndex = iconName.lastIndexOf("/");
			if (beginIndex != -1) {
				iconName = iconName.substring(beginIndex + 1);
			}
			int endIndex = iconName.lastIndexOf(".");
			if (endIndex != -1) {
				iconName = iconName.substring(0, endIndex);
			}
			
			String iconFileDir = getApplicationInfo().dataDir + "/" + iconName;
			final File file = new File(iconFileDir); // cached icon file in the app data directory
			// If the icon is not cached yet, a background thread downloads it and then posts a
			// refresh so the row is redrawn with the file.
			if (file.exists()) { // if found icon is existed
				try {
					Bitmap bitmap = BitmapFactory.decodeFile(iconFileDir);
					if (bitmap != null) {
						viewHolder.appIconImageView.setImageBitmap(bitmap);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else { // download image from network URL
				
				new Thread() {
					@Override
					public void run() {
						try {
							URL url = new URL(iconURL);
							URLConnection conn = url.openConnection();
							conn.connect();
							
							try (InputStream is = conn.getInputStream();
									FileOutputStream fos = new FileOutputStream(file)) {
								byte[] buffer = new byte[1024];
								int k;
								while (true) {
									k = is.read(buffer);
									if (k == -1) {
										break;
									}
									fos.write(buffer, 0, k);
								}
							}
							// call callback function
							mHandler.refreshAppsList();
						} catch (Exception e) {
							e.printStackTrace();
							// a partial icon is not kept, so a later draw fetches it again
							file.delete();
							
						}
					}
				}.start();
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView appNameTextView;
			ImageView appIconImageView;
			ImageView installedButton;
		}
		
		/**
		 * Listen event when icon clicked
		 **/
		class ItemViewOnclickListener implements View.OnClickListener {
			int pos = 0;
			
			public ItemViewOnclickListener(int position) {
				pos = position;
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					// If download or view app button clicked
					case R.id.btn: {
						App app = (App) getItem(pos);
						// Installed apps are launched; uninstalled ones open the store page for
						// the package.
						if (app != null && app.installed == 1) { // we have installed this apk
							PackageManager pm = getPackageManager();
							Intent intent = pm.getLaunchIntentForPackage(app.packageName);
							// A package with no launcher activity gives a null intent, and then
							// the click does nothing.
							if (intent != null) {
								startActivity(intent);
							}
						} else if (app != null && app.installed == 0) {
							startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ app.packageName)));
						}
						break;
					}
					default:
						break;
				}
				
			}
			
		}
	}
	
	
	/**
	 * callback function that system processes download application, if
	 * successful to refresh application list
	 */
	class MyHandler extends Handler {
		static final int MSG_REFRESH = 0;
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REFRESH: // refresh application lists
					refreshList();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		
		public void refreshAppsList() {
			this.sendEmptyMessage(MSG_REFRESH);
		}
		
	}
	
	class SyncAppsDataFromRemote extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(MoreGamesActivity.this, "Loading", "wait a minute...");
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// The list is read on the background thread; mApps, which the adapter reads, changes
			// only on the UI thread in onPostExecute.
			loadedApps = getApps(MoreGamesActivity.this);
			// An empty or null result counts as a failure and shows the toast instead.
			return loadedApps != null && loadedApps.size() > 0;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The dialog is only dismissed if it is still showing, so this step is skipped if the
			// window has already gone.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (result) {
				mApps = loadedApps;
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(MoreGamesActivity.this, "More app will add soon.", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	public String transIs(InputStream is) throws Exception {
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder data = new StringBuilder();
		String line = null;
		// Line breaks are dropped; the lines are joined with no separator.
		while ((line = bufferReader.readLine()) != null) {
			data.append(line);
		}
		return data.toString();
	}
}
