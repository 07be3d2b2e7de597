/*
 * Stand-in for the app-recommendation service's view manager: it keeps the button it is given,
 * with its image, and a tap on it tells that there are no recommendations to show.
 */
package com.umeng.xp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import com.umeng.xp.controller.ExchangeDataService;

public class ExchangeViewManager {

	private final Context context;

	public ExchangeViewManager(Context context, ExchangeDataService service) {
		this.context = context;
	}

	public void addView(int type, View view, Drawable drawable) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, "No recommended apps", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
