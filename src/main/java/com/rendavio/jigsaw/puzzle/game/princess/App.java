/*
 * Record for one entry in the more-games grid; MoreGamesActivity sets installed to 1 or 0
 * depending on whether the package is found.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

public class App {
		
		String name; 
		String iconPath;
		String packageName;
		int installed; 
	}
