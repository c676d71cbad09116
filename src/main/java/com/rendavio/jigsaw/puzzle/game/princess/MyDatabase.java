/*
 * Wraps one writable SQLite connection to pzs.db for the PZs table. Rows go in as Image objects,
 * come out as raw cursors, and their lock and score columns are rewritten by id. The connection
 * opens in the constructor and stays open until close, and callers own and must close every
 * returned cursor. DatabaseHelper creates no schema, so every query here needs PZs to exist in the
 * file already.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class MyDatabase {
	public static final String DBName = "pzs.db";
	public static final int DBVersion = 1;

	public static final String TABLEImages      = "PZs";
	public static final String ROWImageID       = "id";
	public static final String ROWImageName     = "name";
	public static final String ROWImageThumb    = "thumb";
	public static final String ROWImageDetail   = "detail"; 
	public static final String ROWImageLocked   = "locked";
	
	public static final String ROWImageD3Time      = "d3time";
	public static final String ROWImageD3Moves     = "d3moves";
	public static final String ROWImageD4Time      = "d4time";
	public static final String ROWImageD4Moves     = "d4moves";
	public static final String ROWImageD5Time      = "d5time";
	public static final String ROWImageD5Moves     = "d5moves";
	public static final String ROWImageS3Time      = "s3time";
	public static final String ROWImageS3Moves     = "s3moves";
	public static final String ROWImageS4Time      = "s4time";
	public static final String ROWImageS4Moves     = "s4moves";
	public static final String ROWImageS5Time      = "s5time";
	public static final String ROWImageS5Moves     = "s5moves";
	
	/**
	 * These positions assume SELECT * returns columns in this order, so they are only meaningful
	 * on cursors from the SELECT * queries below.
	 */
	public static final int IndexROWImageID     = 0;
	public static final int IndexROWImageName   = 1;
	public static final int IndexROWImageThumb  = 2;
	public static final int IndexROWImageDetail = 3;
	public static final int IndexROWImageLocked = 4;
	
	public static final int IndexROWImageD3Time = 5;
	public static final int IndexROWImageD3Moves = 6;
	public static final int IndexROWImageD4Time = 7;
	public static final int IndexROWImageD4Moves = 8;
	public static final int IndexROWImageD5Time = 9;
	public static final int IndexROWImageD5Moves = 10;
	public static final int IndexROWImageS3Time = 11;
	public static final int IndexROWImageS3Moves = 12;
	public static final int IndexROWImageS4Time = 13;
	public static final int IndexROWImageS4Moves = 14;
	public static final int IndexROWImageS5Time = 15;
	public static final int IndexROWImageS5Moves = 16;

	Context context;
	SQLiteDatabase mDB;
	
	public MyDatabase(Context ctx){	
		this.context = ctx;
		DatabaseHelper mHelper = new DatabaseHelper(this.context);
		mDB = mHelper.getWritableDatabase();
	}
	
	public void close(){
		mDB.close();
	}
	
	public void insertAllImages(List<Image> images){
		// All rows share one transaction: if any insert throws, setTransactionSuccessful is
		// skipped and endTransaction rolls every insert back.
		mDB.beginTransaction();
		try{
			for(Image image : images){
				insertAImage(image);
			}
			mDB.setTransactionSuccessful();
		}finally {
			mDB.endTransaction();
		}
	}
	
	public void insertAImage(Image image){
		if(image != null){
			ContentValues cv = new ContentValues();
			cv.put(ROWImageName, image.name);
			cv.put(ROWImageThumb, image.thumb);
			cv.put(ROWImageDetail, image.detail);
			cv.put(ROWImageLocked, image.locked);
			
			// Only name, thumb, detail and locked are set; id and the time and moves columns take
			// whatever the table supplies, and a failed insert returns -1 rather than throwing.
			mDB.insert(TABLEImages, null, cv);
		}
	}
	
	public void updateAImage(Image image){
		if(image != null){
			ContentValues cv = new ContentValues();
			cv.put(ROWImageName, image.name);
			cv.put(ROWImageThumb, image.thumb);
			cv.put(ROWImageDetail, image.detail);
			cv.put(ROWImageLocked, image.locked);
			
			cv.put(ROWImageD3Time, image.d3time);
			cv.put(ROWImageD3Moves, image.d3moves);
			cv.put(ROWImageD4Time, image.d4time);
			cv.put(ROWImageD4Moves, image.d4moves);
			cv.put(ROWImageD5Time, image.d5time);
			cv.put(ROWImageD5Moves, image.d5moves);
			cv.put(ROWImageS3Time, image.s3time);
			cv.put(ROWImageS3Moves, image.s3moves);
			cv.put(ROWImageS4Time, image.s4time);
			cv.put(ROWImageS4Moves, image.s4moves);
			cv.put(ROWImageS5Time, image.s5time);
			cv.put(ROWImageS5Moves, image.s5moves);
			
			// The row is chosen by id alone; if no row has that id, nothing changes and no error
			// is raised.
			mDB.update(TABLEImages, cv, ROWImageID + " = " + image.id, null);
		}
	}

	public void updateNextCanOpen(int currentID){
		ContentValues cv = new ContentValues();
		cv.put(ROWImageLocked, PTDragActivity.CANOPEN);
		// Targets the row after the current one: currentID 7 sets locked on id 8 to
		// PTDragActivity.CANOPEN, and past the last id the update matches nothing.
		int nextID = currentID + 1;
		mDB.update(TABLEImages, cv, ROWImageID + " = " + nextID, null);
	}

	public Cursor getAllImages(){		
		Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLEImages, null);
						
		return cursor;
	}
	
	public Cursor getImages(int fromIndex, int count){
		// LIMIT offset,count: getImages(20, 10) skips 20 rows and returns at most 10.
		Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLEImages + " limit " + fromIndex + "," + count, null);				
		return cursor;
	}
	
	public Cursor getImageById(int id){
		Cursor cursor = mDB.rawQuery("SELECT * FROM " + TABLEImages + " WHERE " + ROWImageID + " = " + id, null);
		return cursor;
	}

	public int getRandomLevelId(){
		// Picks one random id among the rows whose locked value is not zero.
		Cursor cursor = mDB.rawQuery("SELECT " + ROWImageID + " FROM " + TABLEImages + " WHERE " + ROWImageLocked + " != 0 ORDER BY RANDOM() LIMIT 1", null);
		// Kept when no row has a non-zero locked value, so the method still returns 1.
		int level = 1;
		while(cursor.moveToNext()){
			level = cursor.getInt(0);
		}
		cursor.close();

		return level;
	}
	
	public int getTotalCount(){
		Cursor cursor = mDB.rawQuery("SELECT COUNT(*) FROM " + TABLEImages, null);
		// COUNT(*) yields exactly one row, so this 0 is replaced by the real count.
		int count = 0;
		while(cursor.moveToNext()){
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}
	
	public void deleteAllImages(){
		// The id > -1 condition matches every row with a non-negative id.
		mDB.delete(TABLEImages, ROWImageID + " > " + -1, null);
	}
	
	public void deleteImage(Image image){
		// A null image throws NullPointerException here, unlike the insert and update methods,
		// which skip null.
		mDB.delete(TABLEImages, ROWImageID + " = " + image.id, null);
	}
	
	class DatabaseHelper extends SQLiteOpenHelper{

		public DatabaseHelper(Context context) {
			super(context, DBName, null, DBVersion);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// no tables are created here
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {			
			// Because onCreate does nothing, raising DBVersion leaves the schema untouched.
			onCreate(db);
		}

		
		
	}
	
}
