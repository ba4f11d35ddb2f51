/*
 * Hosts the statistics fragment and passes it the extra's module id, which is 0 when absent. The
 * action bar is coloured from the theme first.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumStatisticsFragment;

/** Hosts ForumStatisticsFragment for the module of its ARG_MODULE_ID extra. */
public class ForumStatisticsActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ApplicationContext) getApplicationContext()).themeManager.applyTo(getSupportActionBar());
		// After re-creation the fragment manager restores the fragment itself, so adding one again
		// would stack a second copy.
		if (savedInstanceState == null) {
			ForumStatisticsFragment fragment = new ForumStatisticsFragment();
			Bundle arguments = new Bundle();
			arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}
}
