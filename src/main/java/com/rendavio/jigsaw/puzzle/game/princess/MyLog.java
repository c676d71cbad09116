/*
 * Verbose logging under the tag MyLog, emitted only while BuildConfig.DEBUG is true.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.util.Log;

public class MyLog {
	public static void v(String msg){
		if(BuildConfig.DEBUG){
			Log.v("MyLog", msg);
		}
	}
}
