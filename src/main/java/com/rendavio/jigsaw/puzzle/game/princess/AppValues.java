/*
 * Application subclass whose public fields hold process-wide settings: the slide and push modes,
 * the game and background sound switches, and the total image count.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

import android.app.Application;

public class AppValues extends Application {
	public static final String AID = "ca-app-pub-0000000000000000/0000000000";
	public int slideMode = 1;
	public int pushMode = 1;
	public boolean gameSoundOn = true;
	public boolean backgroundSoundOn = true;
	public int totalImages = 100;
}
