package com.wellaren.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

/** Shows one module: the one of the "ModuleId" extra, else the first of the app's data. */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ApplicationContext) getApplicationContext()).themeManager.applyTo(getSupportActionBar());
		if (savedInstanceState == null)
			refresh();
	}

	/** A successful sign-in (3) or sign-up (7) started by the account card shows the module again. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 3 || requestCode == 7) && resultCode == RESULT_OK)
			refresh();
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/** Puts a new fragment for the module in place. */
	public void refresh() {
		ApplicationContext app = (ApplicationContext) getApplicationContext();
		long moduleId = getIntent().getLongExtra("ModuleId", app.dataManager.getModules().get(0).id);
		Module module = app.dataManager.getModule(moduleId);
		Fragment fragment;
		Bundle arguments = new Bundle();
		if ("forum".equals(module.type)) {
			fragment = new ForumAccountFragment();
			arguments.putLong("ARG_MODULE_ID", moduleId);
		} else {
			fragment = new WebFragment();
			arguments.putLong("ModuleId", moduleId);
		}
		fragment.setArguments(arguments);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}
}
