/*
 * Mirrors one row of the PZs table in MyDatabase; each field matches a column, and updateAImage
 * writes the time and moves pairs.
 */
package com.rendavio.jigsaw.puzzle.game.princess;

public class Image {
	public int id;
	public String name;
	public String thumb;
	public String detail;
	public int locked;
	public int d3time;
	public int d3moves;
	public int d4time;
	public int d4moves;
	public int d5time;
	public int d5moves;
	public int s3time;
	public int s3moves;
	public int s4time;
	public int s4moves;
	public int s5time;
	public int s5moves;
}
