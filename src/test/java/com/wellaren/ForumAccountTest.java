/*
 * Drives the forum account screen of MainActivity under Robolectric against the local test server
 * and checks which rows the account and forum cards show, where each row leads, and how sign-in,
 * sign-out, search and refresh behave. Each test starts the server, can store credentials with
 * signInAlice before open(), then reads card rows as lists of text and taps rows by label. Tests
 * share state through app(): the forum repository's per-module state, the stored credentials and
 * the cached session, which they read and edit directly. After editing the server's forum flags, a
 * test sets state().forumInfo to null before activity.refresh() and then waits for the cards to
 * change.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.designboom.rss.reader.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.model.forum.ForumState;
import com.wellaren.util.BackgroundTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ForumAccountTest extends AppTestBase {
	private MainActivity activity;

	/**
	 * Per-module forum state for FORUM from the app's repository; credentials are stored and read
	 * against this object.
	 */
	private ForumState state() {
		return app().forumRepository.getState(FORUM);
	}

	/**
	 * Waits until the account card is visible, so rows read afterwards come from a finished load
	 * rather than an empty layout.
	 */
	private void open() {
		activity = launch(MainActivity.class, FORUM).get();
		await(() -> activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
	}

	/**
	 * Texts of every text view inside the card, in the order texts() gives them; for the account
	 * card the first entry is the header, "Account" when signed out or the user name when signed
	 * in.
	 */
	private List<String> rows(int card) {
		return texts(activity.findViewById(card));
	}

	/**
	 * Clicks every direct child of the card whose texts include the label: two matching children
	 * are both clicked, and no match clicks nothing.
	 */
	private void tap(int card, String label) {
		ViewGroup cardView = activity.findViewById(card);
		for (int i = 0; i < cardView.getChildCount(); i++) {
			if (texts(cardView.getChildAt(i)).contains(label))
				cardView.getChildAt(i).performClick();
		}
	}

	/**
	 * Assumes the account fragment is the first fragment the activity's manager holds; the cast
	 * fails otherwise.
	 */
	private ForumAccountFragment fragment() {
		return (ForumAccountFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	/**
	 * Only stores a user name and password for the forum's state; the account rows change only
	 * once a later load runs.
	 */
	private void signInAlice() {
		state();
		app().credentials.setUsername(state(), "alice");
		app().credentials.setPassword(state(), "wonderland");
	}

	@Test
	public void signsInWithStoredCredentialsAndShowsTheSignedInCardsWhoseRowsOpenTheirScreens() throws Exception {
		startServer();
		signInAlice();
		open();
		// Stored credentials give the signed-in card: the user name as header, then Messages,
		// Profile and Sign out, while the forum card gains People.
		assertEquals(Arrays.asList("alice", "Messages", "Profile", "Sign out"), rows(R.id.card_account));
		assertEquals(Arrays.asList("Forum", "People", "Statistics"), rows(R.id.card_forum));
		ImageView avatar = activity.findViewById(R.id.card_header_ico);
		assertEquals(R.drawable.default_avatar_light, shadowOf(avatar.getDrawable()).getCreatedFromResId());
		// Advancing the main looper by one second lets pending UI work run, after which the
		// progress view must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

		tap(R.id.card_account, "Profile");
		Intent profile = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen receives the user name and id as extras; the id asserted for alice is
		// 1.
		assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
		assertEquals(1, profile.getLongExtra("ARG_USER_ID", 0));
		tap(R.id.card_forum, "Statistics");
		Intent statistics = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
		assertEquals(FORUM, statistics.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void showsOnlyTheRowsTheForumAllows() throws Exception {
		JSONObject forum = startServer().getJSONObject("forum");
		open();
		// Signed out with the server's default flags, Sign up is offered and People is not listed.
		assertEquals(Arrays.asList("Account", "Sign in", "Sign up"), rows(R.id.card_account));
		assertEquals(Arrays.asList("Forum", "Statistics"), rows(R.id.card_forum));

		// With signUp off and guestPeople on, the guest card loses Sign up and the forum card
		// gains People.
		forum.put("signUp", "0").put("guestPeople", "1").put("restricted", "0");
		state().forumInfo = null;
		activity.refresh();
		// Waiting on People confirms the refresh has finished before the account rows are checked.
		await(() -> rows(R.id.card_forum).contains("People"));
		assertEquals(Arrays.asList("Account", "Sign in"), rows(R.id.card_account));

		// With messages off and conversations on, the signed-in row reads Conversations instead of
		// Messages; with restricted on, People is not listed even though guestPeople is still on
		// and the user is signed in.
		forum.put("restricted", "1").put("messages", "0").put("conversations", "1");
		state().forumInfo = null;
		signInAlice();
		activity.refresh();
		await(() -> rows(R.id.card_account).contains("alice"));
		assertEquals(Arrays.asList("alice", "Conversations", "Profile", "Sign out"), rows(R.id.card_account));
		assertEquals(Arrays.asList("Forum", "Statistics"), rows(R.id.card_forum));
	}

	@Test
	public void signInShowsTheServersMessageOrStoresTheCredentialsAndReturnsToTheSignedInCard() throws Exception {
		startServer();
		open();
		tap(R.id.card_account, "Sign in");
		// Sign in is started for a result, so the captured request intent both builds the sign-in
		// activity and later carries its result back.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request).setup().get();
		ViewGroup form = signIn.findViewById(android.R.id.content);
		// The form is the first child of the content frame; its children are, in order, the name
		// field, the password field and the submit button.
		form = (ViewGroup) form.getChildAt(0);
		((TextView) form.getChildAt(0)).setText("bob");
		((TextView) form.getChildAt(1)).setText("wrong");
		form.getChildAt(2).performClick();
		// A rejected login keeps the screen open and toasts the server's message.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
		((TextView) form.getChildAt(1)).setText("builder42");
		form.getChildAt(2).performClick();
		// A correct password finishes the activity with RESULT_OK after storing both credentials
		// for the forum state.
		await(signIn::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		assertEquals("bob", app().credentials.getUsername(state()));
		assertEquals("builder42", app().credentials.getPassword(state()));

		// The test hands the sign-in result to MainActivity itself, after which the account card
		// is rebuilt with bob's rows.
		shadowOf(activity).receiveResult(request, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
		await(() -> rows(R.id.card_account).contains("bob"));
		assertEquals(Arrays.asList("bob", "Messages", "Profile", "Sign out"), rows(R.id.card_account));
	}

	@Test
	public void signOutAsksThenEndsTheSessionAndShowsTheSignedOutCard() throws Exception {
		startServer();
		signInAlice();
		open();
		// The session is saved before signing out so it can be put back below.
		String session = app().forumRepository.cachedSession;
		tap(R.id.card_account, "Sign out");
		// Sign out first asks for confirmation; only the positive button goes on to end the
		// session.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> rows(R.id.card_account).contains("Sign in"));
		assertNull(app().credentials.getUsername(state()));
		assertNull(app().credentials.getPassword(state()));
		assertNull(app().forumRepository.cachedSession);
		// Putting the old session back and loading account data again must still leave the state
		// signed out.
		app().forumRepository.cachedSession = session;
		app().forumRepository.loadAccountData(FORUM);
		assertFalse(state().isSignedIn());
	}

	/** The activity's own options menu, on its action bar. */
	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
	}

	@Test
	public void searchShowsAfterTheLoadWhenAllowedOrSignedInAndOpensTheSearchScreenWithTheQuery() throws Exception {
		// With search off and no user signed in, the search item stays hidden.
		startServer().getJSONObject("forum").put("search", "0");
		open();
		assertFalse(menu().findItem(R.id.menu_search).isVisible());

		signInAlice();
		// A background task waiting on this latch for up to five seconds is queued before the
		// refresh; one second later search is still hidden, and releasing the latch lets the
		// signed-in load finish.
		CountDownLatch slowServer = new CountDownLatch(1);
		new BackgroundTask() {
			@Override
			protected Object doInBackground() {
				try {
					return slowServer.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					return null;
				}
			}
		}.execute();
		activity.refresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(menu().findItem(R.id.menu_search).isVisible());
		slowServer.countDown();
		// Once signed in, search shows even though the forum's search flag is off.
		await(() -> menu().findItem(R.id.menu_search).isVisible());
		menu().findItem(R.id.menu_search).expandActionView();
		((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery("garden", true);
		Intent search = shadowOf(app()).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("garden", search.getStringExtra("ARG_SEARCH_QUERY"));
		assertEquals(FORUM, search.getLongExtra("ARG_MODULE_ID", 0));
	}

	@Test
	public void refreshLoadsAgainButNeverTwiceAtOnce() throws Exception {
		startServer();
		open();
		signInAlice();
		// Building the item on a MenuBuilder lets onOptionsItemSelected be called directly without
		// the action bar.
		fragment().onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.menu_refresh, 0, "Refresh"));
		// loadTask is private, so it is read by reflection; a second refresh while the first is
		// still loading must keep the same task object.
		java.lang.reflect.Field loadTask = ForumAccountFragment.class.getDeclaredField("loadTask");
		loadTask.setAccessible(true);
		Object task = loadTask.get(fragment());
		fragment().onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.menu_refresh, 0, "Refresh"));
		assertSame(task, loadTask.get(fragment()));
		// Waiting for alice's row lets the single load finish before the test ends.
		await(() -> rows(R.id.card_account).contains("alice"));
	}
}
