package com.norteren.piano2.activity;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
