/*
 * Builds one activity under Robolectric for a module id taken from system properties, after
 * optionally starting the bundled forum server on the module's forum URL port and storing
 * credentials from the user property. It then idles the main looper in short rounds so background
 * loads can post their results, walks the view tree with print(), can write the window to a PNG,
 * and stops the server at the end.
 */
package com.wellaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.Module;
import com.wellaren.model.forum.ForumState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;

import forumserver.ForumServer;

/**
 * The start: runs an activity under Robolectric with a module id, prints what its screen shows and
 * writes a screenshot. mvn -q test -Dtest=Launch -Dmodule=3 [-Dactivity=class] [-Duser=name:password] [-Dshot=file.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		// The module id defaults to 1 when the property is absent.
		long moduleId = Long.getLong("module", 1);
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		Module module = app.dataManager.getModule(moduleId);
		// The server starts only for modules with a forum URL, on that URL's port, serving the
		// data file, and runs before the activity is built so the first load reaches it.
		ForumServer server = module.forumUrl == null ? null
				: new ForumServer(Uri.parse(module.forumUrl).getPort(), ForumServer.load(ForumServer.DATA_FILE));
		String user = System.getProperty("user");
		if (user != null) {
			ForumState state = app.forumRepository.getState(moduleId);
			// The property is split at each ':'; only the first two parts are used, as name and
			// password.
			String[] nameAndPassword = user.split(":");
			app.credentials.setUsername(state, nameAndPassword[0]);
			app.credentials.setPassword(state, nameAndPassword[1]);
		}
		// The activity defaults to MainActivity; asSubclass rejects a named class that is not an
		// Activity.
		Class<? extends Activity> type = Class.forName(System.getProperty("activity", MainActivity.class.getName()))
				.asSubclass(Activity.class);
		// The id goes under both keys so screens reading either one find it.
		Intent intent = new Intent(app, type).putExtra("ModuleId", moduleId).putExtra("ARG_MODULE_ID", moduleId);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Forty rounds of idling with 50 ms sleeps give background work about two seconds to post
		// back to the main thread.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + type.getSimpleName() + ", module " + moduleId + ": " + activity.getTitle());
		print(decor);
		String shot = System.getProperty("shot");
		if (shot != null) {
			// The bitmap takes the decor view's laid-out size, so the screenshot covers the whole
			// window.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(shot)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + shot);
		}
		if (server != null)
			server.stop();
	}

	/**
	 * Depth-first over shown views: menu items print their title after [menu], non-empty text
	 * views print their text, and web views print their last URL or loaded HTML after [web]; a
	 * hidden view and all its children are skipped.
	 */
	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof ActionMenuItemView)
			System.out.println("[menu] " + ((ActionMenuItemView) view).getItemData().getTitle());
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			System.out.println("[web] " + (web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
					: web.getLastLoadDataWithBaseURL().data));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		}
	}
}
