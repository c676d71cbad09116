/*
 * Shows a paged list of puzzle pictures read from a local SQLite database, five rows per page,
 * with each row's best time and move count for three grid sizes. onCreate fills a map from picture
 * key to drawable, wires the views and a banner ad, then starts PrepareTask. PrepareTask copies
 * the pzs.db asset into the databases folder if needed and reads the current page off the UI
 * thread into loadedImages and loadedBitmaps. Its onPostExecute swaps those into images and
 * bitmaps, which MyAdapter reads. The paging buttons move pageIndex and run GetImagesTask, which
 * reads a page the same way. Tapping a row that is not locked opens PTDragActivity for a result,
 * and a success result reloads the page.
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
 * @category Drag drop mode activity
 */
public class ListDragActivity extends Activity {

    /**
     * Replaced by a new MyDatabase at the start of getImages, reWriteDBFile and writeMapsTxt, and
     * closed at the end of each.
     */
    MyDatabase mDB;
    ImageView btnHome;
    ImageView btnPageUp, btnPageDown;
    TextView txtPageInfo, txtTitle;
    LinearLayout adLayout;
    /**
     * Built in init as a smart banner and added to adLayout, which stays hidden until adListener
     * reports a loaded ad.
     */
    private AdView adView;
    
    ListView listView;
    MyAdapter adapter;    
    ArrayList<Image> images = new ArrayList<Image>();
    /**
     * A page read off the UI thread waits here until the task's onPostExecute shows it, so the list
     * and bitmaps that the adapter reads change only on the UI thread.
     */
    ArrayList<Image> loadedImages = new ArrayList<Image>();
    /**
     * Index-aligned with loadedImages: slot i holds the drawable key taken from row i's detail
     * path, or null when detail is null.
     */
    String[] loadedBitmaps;
    
    /**
     * Saved only when scrolling goes idle, and passed back to scrollTo in onActivityResult.
     */
    int scrollX, scrollY;
    /**
     * True only while the list is flinging; touch scrolling and idle both set it false.
     */
    boolean scrollBusy = false;

    /**
     * Zero-based page number. onClick changes it just before a GetImagesTask starts, and the
     * background read uses the value it sees then.
     */
    int pageIndex = 0;
    /**
     * 5 rows per page. The "+5" in renewView assumes this same page size.
     */
    int numPerPage = 5;
    /**
     * Fixed at 100 rather than counted from the database; it sets the page count (100/5 = 20) and
     * the "of" part of the page text.
     */
    int totalCount = 100;
    
    /**
     * Both codes are 1; onActivityResult reloads only when the request and result codes both
     * match.
     */
    public static int REQUEST_PZ_SUCCESS = 1;
    public static int RESULT_PZ_SUCCESS = 1;
    
    /**
     * Shared by both load tasks: each onPreExecute stores a new dialog here and each onPostExecute
     * dismisses it if it is still showing.
     */
    ProgressDialog progressDialog;
    
    /**
     * Drawable keys for the page on screen, index-aligned with images. getView looks each one up
     * in bitmaps2.
     */
    String[] bitmaps;
	/**
	 * Filled once by initDatas. Any key shown must be present, because get returns null for a
	 * missing or null key and unboxing that null for setImageResource throws.
	 */
	HashMap<String, Integer> bitmaps2;
    
    /**
     * Keeps the ad row out of the layout unless an ad actually arrived; a later failure hides it
     * again.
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
	 * Order matters: the window feature is requested before setContentView, views are looked up
	 * after it, and the key map exists before any load can reach getView.
	 */
	protected void onCreate(Bundle savedInstanceState) {
    	
		// requestWindowFeature must run before content is set on the window, so this call stays
		// ahead of setContentView.
		fullScreen();
        setContentView(R.layout.list_activity);
        
        initDatas();

        init(); 

	    // The list starts empty because images is empty; rows appear only when this task's
	    // onPostExecute swaps in the page it read.
	    new PrepareTask().execute();
        
        super.onCreate(savedInstanceState);
    } 
                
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
     * Both paging buttons are made unclickable before a load starts, so repeated taps cannot queue
     * overlapping loads; renewView in GetImagesTask.onPostExecute sets them again from the new
     * pageIndex.
     */
    View.OnClickListener onClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_home: finish(); break;
			case R.id.btn_pageUp:
			{
				// Page 0 is the first page, so paging up needs pageIndex of 1 or more.
				if(pageIndex>=1){
					--pageIndex;
					btnPageDown.setClickable(false);
					btnPageUp.setClickable(false);					
					new GetImagesTask().execute();
				}
			}break;
			case R.id.btn_pageDown:
			{
				// With totalCount 100 and numPerPage 5 this is 20, so the last pageIndex is 19.
				int pageCount = totalCount/numPerPage ;
				if(pageIndex<pageCount-1)
				{
					++pageIndex; 
					btnPageDown.setClickable(false);
					btnPageUp.setClickable(false);					
					new GetImagesTask().execute();
				}
			}break;
			default:break;
			}
		}
    };
        
    /**
     * Must run after setContentView, since every view here is found by id in that layout; the
     * adapter starts with the empty images list.
     */
    public void init() {        
    	btnHome = (ImageView)findViewById(R.id.btn_home);
    	btnHome.setOnClickListener(onClickListener); 
    	btnPageUp = (ImageView)findViewById(R.id.btn_pageUp);
    	btnPageUp.setOnClickListener(onClickListener);
    	btnPageDown = (ImageView)findViewById(R.id.btn_pageDown);
    	btnPageDown.setOnClickListener(onClickListener);
    	txtPageInfo = (TextView)findViewById(R.id.txt_pageInfo);
    	txtTitle = (TextView)findViewById(R.id.txt_title);
    	txtTitle.setText("Drag Mode");
    	listView = (ListView)findViewById(R.id.list); 
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(onScrollListener);
        listView.setOnItemClickListener(onItemClickListener);


        adView =new AdView(this);//载入AdView对象
        adView.setAdSize(AdSize.SMART_BANNER);//设置adView的尺寸
        adView.setAdUnitId(AppValues.AID);//设置广告ID
        adView.setAdListener(adListener);
        adLayout = (LinearLayout) findViewById(R.id.adLayout);//获取父使用的LinearLayout布局
        adLayout.addView(adView);//添加到LinearLayout布局中
        adLayout.setVisibility(View.GONE);//设定可见性为GONE，不可显示

        // The emulator is registered as a test device, so ad requests from an emulator get test
        // ads.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        adView.loadAd(adRequest);
	}
    
    /**
     * Sets each paging button's clickability and picture from pageIndex, then writes the range
     * text. For pageIndex 0 the up button is greyed and the text is "1-5 of 100"; for pageIndex 19
     * the down button is greyed and the text is "96-100 of 100".
     */
    public void renewView(){
    	int pageCount = totalCount/numPerPage;
    	if(pageIndex<=0){
			btnPageUp.setClickable(false);
			btnPageUp.setImageResource(R.drawable.btn_pageup_c);
    	}else{
    		btnPageUp.setClickable(true);
			btnPageUp.setImageResource(R.drawable.btn_pageup);
    	}
    	if(pageIndex>=pageCount-1){
			btnPageDown.setClickable(false);
			btnPageDown.setImageResource(R.drawable.btn_pagedown_c);    		
    	}else{
    		btnPageDown.setClickable(true);
			btnPageDown.setImageResource(R.drawable.btn_pagedown);
    	}
    	int from = (pageIndex*numPerPage)+1;
    	int end = (pageIndex*numPerPage)+5;
    	txtPageInfo.setText(from + "-" + end + " of " + totalCount);
    }

    /**
     * Reloads the page so that scores or unlock changes stored by the puzzle screen show up.
     * scrollTo runs right after the task is started, not after its load finishes.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PZ_SUCCESS && resultCode == ListDragActivity.RESULT_PZ_SUCCESS) {
        	// PrepareTask also rechecks the database file, then reads whatever page pageIndex
        	// currently names.
        	new PrepareTask().execute();
			listView.scrollTo(scrollX, scrollY);  	
        }
    }

	 /**
	  * Loads the page named by pageIndex off the UI thread behind a progress dialog, then
	  * refreshes the buttons and list on the UI thread.
	  */
	 class GetImagesTask extends AsyncTask<String,Integer,Boolean> {  
		 protected void onPreExecute()   
		    {  
			progressDialog = ProgressDialog.show(ListDragActivity.this, "Loading", "Loading data,Please wait.");  
			super.onPreExecute();
		    }  
		 @Override
		protected Boolean doInBackground(String... params) {
            // Reads the pageIndex and numPerPage fields as they stand when the background work
            // runs.
            getImages(pageIndex,numPerPage);
			// An empty page leaves the list as it was; renewView still runs, so the paging
			// buttons that onClick disabled come back.
			return loadedImages.size()>0;
		}
      
       protected void onPostExecute(Boolean result)   
        {
    	  // Guards against the dialog having been dismissed already, so dismissing twice is
    	  // avoided.
    	  if(progressDialog!=null&&progressDialog.isShowing())progressDialog.dismiss();  
    	  renewView();
    	  if(result){
    		// Swaps references rather than copying; images and bitmaps change together so the
    		// adapter never pairs rows with another page's keys.
    		images = loadedImages;
    		bitmaps = loadedBitmaps;
            adapter.notifyDataSetChanged();
    	  }
    	  super.onPostExecute(result);
        }  
	}

	 /**
	  * 将资源中的数据库复制到数据库目录（不存在或过小时），然后载入当前页
	  */
	public  void prepareData() {
		// try-with-resources closes the asset stream on every path, including when the copy or the
		// page read throws.
		try (InputStream is = getAssets().open("pzs.db")) {
			
			// The databases folder under the app's data directory; its parent folders are made if
			// missing.
			String dbFilePathStr = getApplicationInfo().dataDir + "/databases/";
            
			File dbFilePath = new File(dbFilePathStr);
			
			if (!dbFilePath.exists())
				dbFilePath.mkdirs();
			
			String dbFileStr = dbFilePathStr + "pzs.db";
			
            File dbFile = new File(dbFileStr);
            
            // A missing file is filled straight from the asset; an existing file larger than 3096
            // bytes is kept as it is.
            if (!dbFile.exists()) {
                                
                try (FileOutputStream fos = new FileOutputStream(dbFile)) {
                    byte[] buffer = new byte[1024];
                    int length = -1;
                    
                    // Copies in 1 KB chunks until read returns -1, writing only the bytes each
                    // read returned.
                    while ((length = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                }
            }else{   //check file length,remove it then.
                // A file of 3096 bytes or less is replaced by a fresh copy: a 2048-byte file is
                // deleted and recopied, while a 4096-byte file is kept.
                if(dbFile.length()<=3096){
                	boolean isDeleted = dbFile.delete();
                	// If the delete fails, the small file stays and the page is still read from it
                	// below.
                	if(isDeleted){
                		dbFile.createNewFile();
                        try (FileOutputStream fos = new FileOutputStream(dbFile)) {
                            byte[] buffer = new byte[1024];
                            int length = -1;
                            while ((length = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, length);
                            }
                        }
                	}
                }
            }
           // Loads the current page after the file check. Any exception is only printed, which
           // leaves loadedImages as it was and the list unchanged.
           getImages(pageIndex,numPerPage);
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Reads one page of rows into loadedImages, where the offset is pageIndex*numPerPage (page 3
	 * starts at row 15). Column 0 is the id, 1-3 are name, thumb and detail, 4 is locked, and
	 * 11-16 are the s3/s4/s5 time and moves pairs.
	 */
	public void getImages(int pageIndex,int numPerPage){
		// A new list each call, so the list that images may still reference is left unchanged
		// until onPostExecute swaps it.
		loadedImages = new ArrayList<Image>();
		mDB = new MyDatabase(ListDragActivity.this);
		// Offset is pageIndex*numPerPage and the count is numPerPage, so page 2 asks for rows
		// starting at 10.
		Cursor cursor = mDB.getImages(pageIndex*numPerPage, numPerPage);
        // Counts rows as they are read so each key lands in the slot that matches its row in
        // loadedImages.
        int i=0;
        final int SIZE = cursor.getCount();
        // Sized to the cursor so that indexes line up with loadedImages. A row with a null detail
        // leaves its slot null.
        loadedBitmaps = new String[SIZE];
        
        MyLog.v("*****SIZE:" + SIZE);
        
		while(cursor.moveToNext()){                
			Image imageUnit = new Image();
            imageUnit.id = cursor.getInt(MyDatabase.IndexROWImageID);
            imageUnit.name= cursor.getString(MyDatabase.IndexROWImageName);
            imageUnit.thumb= cursor.getString(MyDatabase.IndexROWImageThumb);
            imageUnit.detail= cursor.getString(MyDatabase.IndexROWImageDetail); 
            imageUnit.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);
            imageUnit.s3time= cursor.getInt(MyDatabase.IndexROWImageS3Time);
            imageUnit.s3moves= cursor.getInt(MyDatabase.IndexROWImageS3Moves); 
            imageUnit.s4time= cursor.getInt(MyDatabase.IndexROWImageS4Time);
            imageUnit.s4moves= cursor.getInt(MyDatabase.IndexROWImageS4Moves); 
            imageUnit.s5time= cursor.getInt(MyDatabase.IndexROWImageS5Time);
            imageUnit.s5moves= cursor.getInt(MyDatabase.IndexROWImageS5Moves);
            
            // Reduces the detail path to a bare name: "a/b/x.png" loses everything up to the last
            // slash to give "x.png", then everything from the first dot to give "x". A name with
            // no slash or dot is kept whole.
            String detail = imageUnit.detail;
            String detailBitmap = null;
                    
            if(detail != null) {         	
            	detailBitmap = detail;
            
	            int i2 = detailBitmap.lastIndexOf("/");
	            
	            if(i2 != -1) {
	            	detailBitmap = detailBitmap.substring(i2 + 1);
	            }
	                        
	            i2 = detailBitmap.indexOf(".");
	            
	            if(i2 != -1) {
	            	detailBitmap = detailBitmap.substring(0, i2);
	            }
	            loadedBitmaps[i]= detailBitmap;
            }
			loadedImages.add(imageUnit); 
			i++;
		}
		// The cursor is closed before the database that produced it.
		cursor.close();        
		mDB.close();		
	}
	 
	/**
	 * Copies the prepare.db asset when the file is missing or 6080 bytes or smaller. It then reads
	 * every row, including the d3-d5 columns 5-10, into a list of its own and rewrites the table
	 * through deleteAllImages and insertAllImages.
	 */
	public void reWriteDBFile() {
		// Uses a fixed /data/data/<package>/databases/ path built from the package name rather
		// than the data directory from application info.
		try (InputStream is = getAssets().open("prepare.db")) {
			String dbFilePathStr = "/data/data/"+getPackageName()+"/databases/";
            
			File dbFilePath = new File(dbFilePathStr);
			
			if(!dbFilePath.exists())
				dbFilePath.mkdirs();
			
			String dbFileStr = dbFilePathStr+"prepare.db";
			
            File dbFile = new File(dbFileStr);
            
            // Unlike prepareData, the file is overwritten in place with no delete: a missing file
            // or one of 6080 bytes or less gets the asset copied in.
            if(!dbFile.exists() || dbFile.length()<=6080) {
            	
            	dbFile.createNewFile();
            	
                FileOutputStream fos = new FileOutputStream(dbFile);
                
                byte[] buffer = new byte[1024];
                int length = -1;
                
                while((length = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, length);
                }
                
                fos.close();
            }
            
			mDB = new MyDatabase(ListDragActivity.this);
            
			Cursor cursor = mDB.getAllImages();
			// Only name through d5 moves are copied; the id column is not read, so insertAllImages
			// gets rows without ids from here.
			ArrayList<Image> allImages = new ArrayList<Image>();
            
			while(cursor.moveToNext()) {
                
				Image imageUnit = new Image();
                imageUnit.name= cursor.getString(MyDatabase.IndexROWImageName);
                imageUnit.thumb= cursor.getString(MyDatabase.IndexROWImageThumb);
                imageUnit.detail = cursor.getString(MyDatabase.IndexROWImageDetail); 
                imageUnit.locked = cursor.getInt(MyDatabase.IndexROWImageLocked);
                
                imageUnit.s3time = cursor.getInt(MyDatabase.IndexROWImageS3Time);
                imageUnit.s3moves = cursor.getInt(MyDatabase.IndexROWImageS3Moves); 
                imageUnit.s4time = cursor.getInt(MyDatabase.IndexROWImageS4Time);
                imageUnit.s4moves = cursor.getInt(MyDatabase.IndexROWImageS4Moves); 
                imageUnit.s5time = cursor.getInt(MyDatabase.IndexROWImageS5Time);
                imageUnit.s5moves = cursor.getInt(MyDatabase.IndexROWImageS5Moves);
                
                imageUnit.d3time = cursor.getInt(MyDatabase.IndexROWImageD3Time);
                imageUnit.d3moves = cursor.getInt(MyDatabase.IndexROWImageD3Moves); 
                imageUnit.d4time = cursor.getInt(MyDatabase.IndexROWImageD4Time);
                imageUnit.d4moves = cursor.getInt(MyDatabase.IndexROWImageD4Moves); 
                imageUnit.d5time = cursor.getInt(MyDatabase.IndexROWImageD5Time);
                imageUnit.d5moves = cursor.getInt(MyDatabase.IndexROWImageD5Moves);
                                
				allImages.add(imageUnit); 
			}
            
			cursor.close();
            // Every row is in memory and the cursor is closed before the table is cleared, so the
            // insert does not depend on the old rows.
            mDB.deleteAllImages();
            mDB.insertAllImages(allImages);
            
			mDB.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one "put(key, drawable)" line per row in the same form as the entries in initDatas,
	 * taking each key from detail with the slash and dot rule used in getImages, and writes them
	 * to txt.txt in the app's data folder.
	 */
	public void writeMapsTxt(){
		mDB = new MyDatabase(ListDragActivity.this);
		Cursor cursor = mDB.getAllImages();
		// Rows whose detail is null add no line.
		String text = "";
		while(cursor.moveToNext()){                
            String detail = cursor.getString(MyDatabase.IndexROWImageDetail);
            String detailBitmap = null;
            
            if(detail != null) {         	
            	detailBitmap = detail;                        
	            int i = detailBitmap.lastIndexOf("/");
	            if(i != -1) {
	            	detailBitmap = detailBitmap.substring(i + 1);
	            }                        
	            i = detailBitmap.indexOf(".");               
	            if(i != -1) {
	            	detailBitmap = detailBitmap.substring(0, i);
	            }
	            text += "put(\""+detailBitmap+"\",R.drawable.i"+detailBitmap+");\n";
            }
		}
		cursor.close();     
		mDB.close();
		
		try {
			File txtFile = new File("/data/data/"+getPackageName()+"/txt.txt");
			txtFile.createNewFile();
			// writeBytes writes only the low byte of each char, which holds all of the text for
			// plain ASCII keys and names.
			RandomAccessFile raf = new RandomAccessFile(txtFile, "rw");
			raf.writeBytes(text);
			raf.close();
		}catch(Exception e){}
	}
	
    /**
     * Records fling state and the idle scroll position, and rebinds every visible row on each
     * scroll-state change.
     */
    AbsListView.OnScrollListener onScrollListener=new AbsListView.OnScrollListener(){
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:{				
				scrollBusy = false;
			}break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:{
				scrollBusy = true;				
			}break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:{
				scrollBusy = false;	
				// Stored for onActivityResult, which scrolls back to this position after a puzzle
				// is solved.
				scrollX = view.getScrollX();
				scrollY = view.getScrollY();
			}break;
			default:break;
			}
			adapter.notifyDataSetChanged();
		}
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		
    };
    
    /**
     * Locked rows do nothing. Others open the puzzle with this row's id and the next row's id on
     * the same page; the last row on a page, such as position 4 of 5, sends -1 even when a later
     * page exists.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> adapter, View c, int position, long id) {
        	// position indexes images, the list the adapter is showing.
        	Image imageUnit = images.get(position);   
        	
        if(imageUnit.locked!=PTDragActivity.LOCKED){
		      Intent intent = new Intent(ListDragActivity.this, PTDragActivity.class);
		      intent.putExtra("selectid", imageUnit.id);  //startid
		      if(position<images.size()-1) {
		    	  intent.putExtra("nextid", images.get(position+1).id);  //nextid
		      } else {
		    	  intent.putExtra("nextid", -1);  //nextid
		      }

		      startActivityForResult(intent, REQUEST_PZ_SUCCESS);
        }
        }
    };
   
    /**
     * Backed by images and bitmaps; both must refer to the same page, because getView indexes
     * bitmaps with the row's position in images.
     */
    class MyAdapter extends BaseAdapter {
    	public int getCount() {
    		return images.size();
    	}
    	public Object getItem(int position) {
    		// Positions outside images give null instead of throwing.
    		return (position>=0&&position<images.size())?images.get(position):null;    		
    	}
    	public long getItemId(int position) {
    		return position;
    	}
    	public View getView(int position, View c , ViewGroup parent) {
    		ViewHolder viewHolder;
            // A recycled row reuses its ViewHolder; a new row inflates the layout and caches each
            // child view once.
            if (c == null) {

            	c = LayoutInflater.from(ListDragActivity.this).inflate(R.layout.list_adapter, null);
                viewHolder = new ViewHolder();
            	
                viewHolder.adapter_image = (ImageView)c.findViewById(R.id.adapter_image);

                viewHolder.adapter_out = (ImageView)c.findViewById(R.id.adpater_out);
                viewHolder.txt_level = (TextView)c.findViewById(R.id.adpater_level);
                viewHolder.txt_3x3_time = (TextView)c.findViewById(R.id.txt_3x3_time);
                viewHolder.txt_4x4_time = (TextView)c.findViewById(R.id.txt_4x4_time);
                viewHolder.txt_5x5_time = (TextView)c.findViewById(R.id.txt_5x5_time);
                viewHolder.txt_3x3_moves = (TextView)c.findViewById(R.id.txt_3x3_moves);
                viewHolder.txt_4x4_moves = (TextView)c.findViewById(R.id.txt_4x4_moves);
                viewHolder.txt_5x5_moves = (TextView)c.findViewById(R.id.txt_5x5_moves);
                                
                c.setTag(viewHolder); // associate the holder with the view for later reuse
                }else{
                    viewHolder = (ViewHolder)c.getTag();
                }
            	Image imageUnit = (Image)getItem(position);
                viewHolder.imageUnit = imageUnit;
            	viewHolder.pos = position;
                viewHolder.txt_level.setText(""+imageUnit.id);
                                                
            	// Three cases from the locked value: UNLOCKED shows the picture and scores, LOCKED
            	// shows a placeholder with a lock overlay, and any other value shows the picture
            	// with an open overlay and blank scores.
            	if(imageUnit.locked==PTDragActivity.UNLOCKED) {
                    // If position falls outside bitmaps, the recycled row keeps the picture and
                    // texts it showed before.
                    if(position>=0&&position<bitmaps.length){
		                viewHolder.adapter_out.setVisibility(View.GONE);
		                viewHolder.adapter_image.setImageResource(bitmaps2.get(bitmaps[position]));
		                
		                // Values of 0 or less show placeholders; positive times go through
		                // formatTime, so 75 seconds shows "01:15".
		                if(imageUnit.s3time>0){viewHolder.txt_3x3_time.setText(formatTime(imageUnit.s3time));}else{viewHolder.txt_3x3_time.setText("--:--");}
		                if(imageUnit.s4time>0){viewHolder.txt_4x4_time.setText(formatTime(imageUnit.s4time));}else{viewHolder.txt_4x4_time.setText("--:--");}
		                if(imageUnit.s5time>0){viewHolder.txt_5x5_time.setText(formatTime(imageUnit.s5time));}else{viewHolder.txt_5x5_time.setText("--:--");}
		                if(imageUnit.s3moves>0){viewHolder.txt_3x3_moves.setText(imageUnit.s3moves+" Steps");}else{viewHolder.txt_3x3_moves.setText("-- Steps");}
		                if(imageUnit.s4moves>0){viewHolder.txt_4x4_moves.setText(imageUnit.s4moves+" Steps");}else{viewHolder.txt_4x4_moves.setText("-- Steps");}
		                if(imageUnit.s5moves>0){viewHolder.txt_5x5_moves.setText(imageUnit.s5moves+" Steps");}else{viewHolder.txt_5x5_moves.setText("-- Steps");}
	                
                    }
            	}else{
                    // Every score text is reset, because a recycled row may still hold another
                    // row's values.
                    viewHolder.txt_3x3_time.setText("--:--");
                    viewHolder.txt_4x4_time.setText("--:--");
                    viewHolder.txt_5x5_time.setText("--:--");
                    viewHolder.txt_3x3_moves.setText("-- Steps");
                    viewHolder.txt_4x4_moves.setText("-- Steps");
                    viewHolder.txt_5x5_moves.setText("-- Steps");
                    
            		if(imageUnit.locked==PTDragActivity.LOCKED){
			                viewHolder.adapter_out.setVisibility(View.VISIBLE);
			                viewHolder.adapter_out.setImageResource(R.drawable.thumb_locked);
			                viewHolder.adapter_image.setImageResource(R.drawable.puz);
		                }else{
		                viewHolder.adapter_out.setVisibility(View.VISIBLE);
			                viewHolder.adapter_out.setImageResource(R.drawable.thumb_canopen);
			                viewHolder.adapter_image.setImageResource(bitmaps2.get(bitmaps[position]));
            		}                    
            	}
            return c;
    	}
    }
     
    /**
     * Caches a row's child views so getView avoids repeated findViewById; pos and imageUnit record
     * which row it last showed.
     */
    class ViewHolder {
    	ImageView adapter_image,adapter_out;
    	TextView txt_level,txt_3x3_time,txt_4x4_time,txt_5x5_time,txt_3x3_moves,txt_4x4_moves,txt_5x5_moves;
    	int pos;
    	Image imageUnit;
    }
    
    /**
     * Takes the text after the last underscore of the holder's detail, such as "x_y" becoming "y",
     * stores it in bitmaps at the holder's pos, then refreshes the list. Its key rule differs from
     * the slash and dot rule in getImages.
     */
    class UpdateViewHolderTask extends AsyncTask<ViewHolder,Integer,Boolean>{
    	protected Boolean doInBackground(ViewHolder... params) {
			ViewHolder viewHolder = params[0];
			Image imageUnit = viewHolder.imageUnit;
			if(imageUnit!=null){
        	String detail = imageUnit.detail;
            String detailBitmap = null;
            
            if(detail != null){         	
            	detailBitmap = detail;
            
	            int i = detailBitmap.lastIndexOf("_");
	            if(i != -1)
	            	detailBitmap = detailBitmap.substring(i + 1);
	            
            	bitmaps[viewHolder.pos] = detailBitmap; 
            }
			}
			return true;
		}
		protected void onPostExecute(Boolean result)   {  
			adapter.notifyDataSetChanged();
			super.onPostExecute(result);
        }  
    }
	  /**
	   * Runs prepareData off the UI thread behind a progress dialog. Unlike GetImagesTask, it
	   * calls renewView only when rows were loaded, so on an empty result the buttons keep their
	   * state.
	   */
	  class PrepareTask extends AsyncTask<String,Integer,Boolean> {
    	   protected void onPreExecute()   
           {  
    		   progressDialog = ProgressDialog.show(ListDragActivity.this, "Loading", "Loading,wait please.");  
               super.onPreExecute();  
           }  

		  @Override
		  protected Boolean doInBackground(String... params) {
              prepareData();
			// If prepareData threw before reading, loadedImages still holds the last page read, or
			// the initial empty list.
			return loadedImages.size()>0;
		}
          
           protected void onPostExecute(Boolean result)   
           {
        	 if(progressDialog!=null&&progressDialog.isShowing())progressDialog.dismiss();  	   
        	 if(result){
        		images = loadedImages;
        		bitmaps = loadedBitmaps;
                renewView();
                adapter.notifyDataSetChanged();
        	 }
        	 super.onPostExecute(result); 
           }  
       }
    
    /**
     * Splits seconds into minutes and seconds, each padded to two digits: 605 gives "10:05".
     * Minutes are not capped at 59, so 3725 gives "62:05".
     */
    public String formatTime(int second){
    	int inMinute = second/60;
		String minuteStr;
		if(inMinute<10){
			minuteStr="0"+Integer.toString(inMinute);
		}else{
			minuteStr=Integer.toString(inMinute);
		}
		int inSec = second%60;
		String secStr;
		if(inSec<10){
			secStr="0"+Integer.toString(inSec);
		}else{
			secStr=Integer.toString(inSec);
		}
		return minuteStr+":"+secStr;
	}
    
	 /**
	  * A double-brace anonymous HashMap subclass, hence the serial warning suppression. It holds
	  * 100 entries, matching totalCount; each key is a detail base name as made by getImages, and
	  * each value is the drawable named "i" plus that key.
	  */
	 @SuppressWarnings("serial")
	public void initDatas(){ 
		 bitmaps2 = new HashMap<String, Integer>() {{
	       	put("1301718",R.drawable.i1301718);put("1367192",R.drawable.i1367192);put("1433360",R.drawable.i1433360);put("1797407",R.drawable.i1797407);put("1717808",R.drawable.i1717808);
	       	put("1269326",R.drawable.i1269326);put("1284342",R.drawable.i1284342);put("1509644",R.drawable.i1509644);put("1282150",R.drawable.i1282150);put("1282542",R.drawable.i1282542);
	       	put("1313197",R.drawable.i1313197);put("1444870",R.drawable.i1444870);put("1404524",R.drawable.i1404524);put("1413344",R.drawable.i1413344);put("1509579",R.drawable.i1509579);
	       	put("1882429",R.drawable.i1882429);put("1828466",R.drawable.i1828466);put("1565576",R.drawable.i1565576);put("1737457",R.drawable.i1737457);put("1740639",R.drawable.i1740639);
	       	put("1304139",R.drawable.i1304139);put("1692062",R.drawable.i1692062);put("1410737",R.drawable.i1410737);put("1514503",R.drawable.i1514503);put("1575432",R.drawable.i1575432);
	       	put("1371687",R.drawable.i1371687);put("1652376",R.drawable.i1652376);put("1666297",R.drawable.i1666297);put("1323816",R.drawable.i1323816);put("1403496",R.drawable.i1403496);
	       	put("1678253",R.drawable.i1678253);put("1283307",R.drawable.i1283307);put("1728404",R.drawable.i1728404);put("1767644",R.drawable.i1767644);put("1413831",R.drawable.i1413831);
	       	put("1695101",R.drawable.i1695101);put("1667640",R.drawable.i1667640);put("1657304",R.drawable.i1657304);put("1476059",R.drawable.i1476059);put("1383466",R.drawable.i1383466);
	       	put("1324317",R.drawable.i1324317);put("1564910",R.drawable.i1564910);put("1303526",R.drawable.i1303526);put("1565830",R.drawable.i1565830);put("1741702",R.drawable.i1741702);
	       	put("1289568",R.drawable.i1289568);put("1335772",R.drawable.i1335772);put("1615130",R.drawable.i1615130);put("1516217",R.drawable.i1516217);put("1764590",R.drawable.i1764590);
	       	put("1302463",R.drawable.i1302463);put("1565077",R.drawable.i1565077);put("1342781",R.drawable.i1342781);put("1379764",R.drawable.i1379764);put("1741357",R.drawable.i1741357);
	       	put("1681686",R.drawable.i1681686);put("1616788",R.drawable.i1616788);put("1869039",R.drawable.i1869039);put("1416324",R.drawable.i1416324);put("1317547",R.drawable.i1317547);
	       	put("1392016",R.drawable.i1392016);put("1562464",R.drawable.i1562464);put("1271212",R.drawable.i1271212);put("1601632",R.drawable.i1601632);put("1289567",R.drawable.i1289567);
	       	put("1592801",R.drawable.i1592801);put("1374644",R.drawable.i1374644);put("1510173",R.drawable.i1510173);put("1438838",R.drawable.i1438838);put("1550930",R.drawable.i1550930);
	       	put("1754084",R.drawable.i1754084);put("1820373",R.drawable.i1820373);put("1892122",R.drawable.i1892122);put("1430958",R.drawable.i1430958);put("1308341",R.drawable.i1308341);
	       	put("1738253",R.drawable.i1738253);put("1327803",R.drawable.i1327803);put("1544764",R.drawable.i1544764);put("1546035",R.drawable.i1546035);put("1870503",R.drawable.i1870503);
	       	put("1570739",R.drawable.i1570739);put("1795804",R.drawable.i1795804);put("1279602",R.drawable.i1279602);put("1512901",R.drawable.i1512901);put("1631961",R.drawable.i1631961);
	       	put("1496328",R.drawable.i1496328);put("1539245",R.drawable.i1539245);put("1873871",R.drawable.i1873871);put("1470953",R.drawable.i1470953);put("1843984",R.drawable.i1843984);
	       	put("1491227",R.drawable.i1491227);put("1737138",R.drawable.i1737138);put("1646680",R.drawable.i1646680);put("1651251",R.drawable.i1651251);put("1842753",R.drawable.i1842753);
	       	put("1432212",R.drawable.i1432212);put("1774264",R.drawable.i1774264);put("1648215",R.drawable.i1648215);put("1663912",R.drawable.i1663912);put("1622775",R.drawable.i1622775);
		 }};
	 }
}
