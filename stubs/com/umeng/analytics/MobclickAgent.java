/*
 * Stand-in for the analytics service's agent: the service is not rebuilt here. It only keeps
 * count of the sessions the app reports, so the app's calls run.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private static int resumed = 0;
	private static int paused = 0;

	public static void onResume(Context context) {
		resumed++;
		System.out.println("MobclickAgent.onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		paused++;
		System.out.println("MobclickAgent.onPause " + context.getClass().getSimpleName());
	}

	public static int getResumeCount() {
		return resumed;
	}

	public static int getPauseCount() {
		return paused;
	}
}
