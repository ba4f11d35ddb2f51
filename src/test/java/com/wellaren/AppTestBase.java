/*
 * Gives Robolectric tests shared helpers. They can get the application, run the forum server from
 * its data file, and launch a screen with both module-id extras. They can also wait for background
 * results, and collect a screen's visible texts.
 */
package com.wellaren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellaren.context.ApplicationContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;

/** Starts screens as the app does, and the forum stand-in server on the shipped forum's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Module ids passed to launch.
	 */
	protected static final long LINK = 1, HTML = 2, FORUM = 3;
	protected ForumServer server;

	protected ApplicationContext app() {
		return (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	protected JSONObject startServer() throws Exception {
		server = new ForumServer(8765, ForumServer.load(ForumServer.DATA_FILE));
		// Returned so tests can compare screens against the data the server serves.
		return server.data;
	}

	@After
	public void stopServer() {
		// Only tests that started the server stop it.
		if (server != null)
			server.stop();
	}

	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, long moduleId) {
		// Both extras are set because MainActivity reads "ModuleId" and the forum screens read
		// "ARG_MODULE_ID".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("ModuleId", moduleId)
				.putExtra("ARG_MODULE_ID", moduleId);
		// setup drives the activity through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void await(BooleanSupplier condition) {
		// Up to 500 rounds with a 10 ms sleep each, so at least 5 seconds before failing.
		for (int i = 0; i < 500; i++) {
			// Idling runs queued main-thread posts, such as BackgroundTask results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
		fail("timed out");
	}

	/** The texts shown under a view, in order. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Hidden views and their children are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// Buttons are TextViews, so their labels count too. Empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			// Depth-first in child order, so texts come out in layout order.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
