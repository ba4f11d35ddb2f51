// Stand-in for the ad service, which is not rebuilt here: loadBanner puts one plain placeholder
// banner into the container.
package com.wellaren.helper;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdHelper {
	private final Activity activity;

	public AdHelper(Activity activity) {
		this.activity = activity;
	}

	public void loadBanner(ViewGroup container) {
		TextView banner = new TextView(activity);
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setBackgroundColor(Color.rgb(255, 224, 130));
		banner.setTextColor(Color.BLACK);
		container.removeAllViews();
		container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (50 * activity.getResources().getDisplayMetrics().density)));
	}
}
