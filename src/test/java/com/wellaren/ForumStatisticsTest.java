/*
 * Opens ForumStatisticsActivity on the FORUM module against the test server and checks its
 * statistics card: one label and value per count in a fixed order, long values shortened with a
 * toast holding the full number, counts the server leaves out omitted, and the empty view with a
 * toast on failure. It also checks that the refresh icon contrasts with the action bar colour and
 * that a second refresh while one is running reuses the running task. open() waits until either
 * the empty view or the card is visible, so each test continues only after the first load has
 * ended.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.designboom.rss.reader.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.account.ForumStatisticsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ForumStatisticsTest extends AppTestBase {
	private ForumStatisticsActivity activity;

	private View card() {
		return activity.findViewById(R.id.card_statistics_stats);
	}

	private void open() {
		activity = launch(ForumStatisticsActivity.class, FORUM).get();
		await(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE
				|| card().getVisibility() == View.VISIBLE);
	}

	@Test
	public void showsOneRowPerCountInOrderAndToastsALongValue() throws Exception {
		// One thread's posts set to 1234567890123456 makes the total too long for its row, which
		// shows 1,234,567,890,123,5...; the toast gives the full total 1,234,567,890,123,546, so
		// the other threads add 90.
		startServer().getJSONArray("threads").getJSONObject(0).put("posts", 1234567890123456L);
		open();
		assertEquals(Arrays.asList("Statistics", "Threads", "3", "Posts", "1,234,567,890,123,5...", "Members", "3",
				"Active members", "2", "Online", "4", "Guests online", "4"), texts(card()));
		((android.view.ViewGroup) card()).getChildAt(2).performClick();
		assertEquals("1,234,567,890,123,546", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavesOutACountTheServerDoesNotGive() throws Exception {
		// Without guestsOnline the Guests online row is dropped, and Online then reads 0.
		startServer().remove("guestsOnline");
		open();
		assertEquals(Arrays.asList("Statistics", "Threads", "3", "Posts", "1,294", "Members", "3", "Active members",
				"2", "Online", "0"), texts(card()));
	}

	@Test
	public void showsTheEmptyViewAndTheMessageWhenTheServerIsUnreachable() {
		// No server is started, so the connection is refused: the card stays hidden and the toast
		// carries the error text.
		open();
		assertEquals(View.GONE, card().getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	@Test
	public void showsTheEmptyViewAndTheServersMessageForAFailure() throws Exception {
		// With restricted on and no one signed in, the empty view shows and the toast gives the
		// server's message.
		startServer().getJSONObject("forum").put("restricted", "1");
		open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
		assertEquals("Sign in to see this forum's statistics.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMalformedActionBarColourStillStartsBothScreens() throws Exception {
		// A colour string this short must not stop either the statistics screen or MainActivity
		// from starting.
		app().themeManager.theme.ActionBarBgColor = "#12";
		startServer();
		open();
		assertEquals(View.VISIBLE, card().getVisibility());
		launch(MainActivity.class, FORUM);
	}

	/**
	 * Builds a fresh menu through the fragment on each call, so the icon follows the theme colour
	 * set just before, and returns its drawable resource id.
	 */
	private int refreshIcon() {
		MenuBuilder menu = new MenuBuilder(activity);
		fragment().onCreateOptionsMenu(menu, activity.getMenuInflater());
		Drawable icon = menu.findItem(R.id.menu_refresh).getIcon();
		return shadowOf(icon).getCreatedFromResId();
	}

	private ForumStatisticsFragment fragment() {
		return (ForumStatisticsFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	@Test
	public void refreshIconContrastsWithTheActionBarAndRefreshFetchesAgainOnce() throws Exception {
		startServer();
		open();
		// The default action bar colour gives the black icon; a dark #212121 bar gives the white
		// one.
		assertEquals(R.drawable.ic_refresh_black_24dp, refreshIcon());
		app().themeManager.theme.ActionBarBgColor = "#212121";
		assertEquals(R.drawable.ic_refresh_white_24dp, refreshIcon());

		app().forumRepository.getState(FORUM);
		// Logging in through the repository changes the statistics the refresh fetches: Online
		// becomes 5.
		assertTrue(app().forumRepository.login("bob", "builder42").success);
		MenuItem refresh = new MenuBuilder(activity).add(0, R.id.menu_refresh, 0, "Refresh");
		fragment().onOptionsItemSelected(refresh);
		Object task = statisticsTask();
		// A second selection while the first fetch runs must keep the same statisticsTask object.
		fragment().onOptionsItemSelected(refresh);
		assertSame(task, statisticsTask());
		await(() -> texts(card()).contains("5"));
		assertEquals("Online", texts(card()).get(texts(card()).indexOf("5") - 1));
	}

	/**
	 * Reads the fragment's private statisticsTask field by reflection.
	 */
	private Object statisticsTask() throws Exception {
		java.lang.reflect.Field field = ForumStatisticsFragment.class.getDeclaredField("statisticsTask");
		field.setAccessible(true);
		return field.get(fragment());
	}
}
