/*
 * Holds a song's file name, title and two scores; prints as filename.
 */
package com.norteren.piano2.activity;

public class SongInfo {

	String filename;
	String title;
	int maxScore;	
	int highestScore;

	@Override
	public String toString(){
		return filename;
	}
}
