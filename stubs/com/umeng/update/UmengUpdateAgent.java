/*
 * Stand-in for the update-check service: there is no update server here, so a check always
 * finds the running version current and shows nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
		System.out.println("UmengUpdateAgent.update: no newer version");
	}
}
