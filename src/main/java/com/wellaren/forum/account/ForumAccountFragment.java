/*
 * Shows a forum module's account and forum menus as two list cards, built after a background load
 * makes sure forum info, a session and account data are present. onActivityCreated reads the
 * module id argument, fetches the repository's ForumState for it, hides both card views and starts
 * LoadAccountTask. That task's onPostExecute builds a fresh AccountCard and ForumCard from the
 * shared state, shows them, rebuilds the options menu and fades out the progress bar. Each card
 * picks its rows from ForumState when it is built, and each row's click listener starts the
 * matching forum activity with the module id. The options menu reruns the load on refresh and
 * sends a submitted search query to ForumSearchActivity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.model.forum.ForumState;
import com.wellaren.context.ApplicationContext;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumRepository;
import com.wellaren.util.BackgroundTask;
import com.wellaren.util.BackgroundTask.TaskStatus;
import com.wellaren.web.BaseFragment;
import com.designboom.rss.reader.R;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
	/**
	 * Most recent load task. The refresh menu item starts a new one only when none exists or this
	 * one has finished, so refresh taps cannot run loads side by side.
	 */
	private LoadAccountTask loadTask;
	protected ApplicationContext appContext;
	/**
	 * Read from the ARG_MODULE_ID argument and passed as the same extra to every activity this
	 * fragment starts, and to the repository calls.
	 */
	protected long moduleId;
	/**
	 * Shared state object from the repository for this module. The cards read it when they are
	 * built, the load task checks its forumInfo and account, and the sign-out dialog sets its
	 * account to null.
	 */
	private ForumState forumState;
	/**
	 * Set in onCreateOptionsMenu; onQueryTextSubmit collapses it after starting a search.
	 */
	protected MenuItem searchItem = null;
	private SearchView searchView;

	/**
	 * Card views from the layout. They stay hidden until the first load finishes, then take a
	 * newly built card on each load.
	 */
	private CardViewNative accountCard;
	private CardViewNative forumCard;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The application object is cast to ApplicationContext, which supplies the theme,
		// repository and credentials used throughout.
		appContext = (ApplicationContext) this.getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A PrimaryBgColor of exactly "DARK" picks the dark layout; any other value picks the
		// light one.
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
			return inflater.inflate(R.layout.forum_account_dark, null);
		else
			return inflater.inflate(R.layout.forum_account_light, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment must be created with arguments. If the key is absent, Bundle.getLong gives
		// 0, and that id is used for the state lookup.
		moduleId = this.getArguments().getLong("ARG_MODULE_ID");
		forumState = appContext.forumRepository.getState(moduleId);
		
		accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
		// Both cards stay hidden until LoadAccountTask has built their contents, so stale or empty
		// rows never show.
		accountCard.setVisibility(View.GONE);
		forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
		forumCard.setVisibility(View.GONE);
		
		loadTask = new LoadAccountTask();
		loadTask.execute();
	}

	// Account
	public final class AccountCard extends CardWithList {
		/**
		 * Rows for this card. initChildren recreates the list, so each new AccountCard reflects
		 * the state at the time it is built.
		 */
		private List<ListObject> cardItems;

		public AccountCard(Context context) {
			super(context);
		}

		// HEADER
		public final class AccountCardHeader extends CardHeader {
			/**
			 * Set only for a signed-in user with a non-empty name. Otherwise it stays null, and
			 * setupInnerViewElements falls back to a bundled avatar.
			 */
			public String avatarUrl;
			public AccountCardHeader(final Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}
			@Override
			public void setupInnerViewElements(View view) {
				// The header may be bound without an inflated view; in that case there is nothing
				// to fill.
				if (view == null)
					return;

				// load header avatar
				SimpleDraweeView thumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (thumbnail != null) {
					try {
						// An empty or null URL loads the theme's default avatar from a resource
						// URI; otherwise the URL string is parsed and loaded.
						if (TextUtils.isEmpty(avatarUrl)) {
							if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
								AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder
												.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
												.build());
								controllerBuilder.d = false;
								// Passing the view's current controller lets Fresco reuse it
								// instead of building new state each time the header is bound.
								thumbnail.setController(controllerBuilder.setOldController(thumbnail.getController()).build());
							} else {
								AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
										.setImageRequest(ImageRequestBuilder
												.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
												.build());
								controllerBuilder.d = false;
								thumbnail.setController(controllerBuilder.setOldController(thumbnail.getController()).build());
							}
						} else {
							AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build());
							controllerBuilder.d = false;
							thumbnail.setController(controllerBuilder.setOldController(thumbnail.getController()).build());
						}
					} catch (Exception ex) {
						// Any exception while setting the image is logged, and the title below is
						// still set.
						ErrorLogger.log(ex);
					}
				}

				// load header title
				TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
				if (mTitleHeader != null) {
					// mTitle is the header's own title field from CardHeader, filled by setTitle
					// in initCardHeader.
					mTitleHeader.setText(mTitle);
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						mTitleHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						mTitleHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		@Override
		protected CardHeader initCardHeader() {
			AccountCardHeader header = new AccountCardHeader(getContext());
			// The generic "account" title is used when the user is signed out or has an empty
			// name. For example, a signed-in user "ana" gets the title "ana" and her avatar URL.
			if (!forumState.isSignedIn() || TextUtils.isEmpty(forumState.account.userName)) {
				header.setTitle(getString(R.string.account));
			} else {
				header.setTitle(forumState.account.userName);
				header.avatarUrl = forumState.account.avatarUrl;
			}
			return header;
		}

		@Override
		protected void initCard() {
			// Shadow is turned off; the card is otherwise left at its defaults.
			setShadow(false);

		}

		@Override
		protected List<ListObject> initChildren() {
			// Rows depend on sign-in state. A signed-out user on a forum whose signUp is "1" gets
			// Sign in and Sign up. A signed-in user with message and conversation rights gets
			// Messages, Conversations, Profile and Sign out.
			cardItems = new ArrayList<ListObject>();

			if (!forumState.isSignedIn()) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.sign_in);
				item.action = "SIGNIN";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				cardItems.add(item);
			}

			// Sign up is offered only when forumInfo is loaded and signUp is exactly the string
			// "1". A null forumInfo, for example after a failed load, leaves only Sign in.
			if (!forumState.isSignedIn() && forumState.forumInfo != null && forumState.forumInfo.signUp != null
					&& forumState.forumInfo.signUp.equals("1")) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.sign_up);
				item.action = "SIGNUP";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				cardItems.add(item);
			}

			// Messages and Conversations each need their own permission check, so a signed-in user
			// may see neither, one or both.
			if (forumState.isSignedIn() && forumState.canMessage()) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.messages);
				item.action = "MESSAGE";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				cardItems.add(item);
			}

			if (forumState.isSignedIn() && forumState.canConverse()) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.conversations);
				item.action = "CONVERSATION";
				item.iconRes = R.drawable.ic_message_grey600_18dp;
				cardItems.add(item);
			}

			if (forumState.isSignedIn()) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.profile);
				item.action = "PROFILE";
				item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
				cardItems.add(item);
			}

			if (forumState.isSignedIn()) {
				AccountCardItem item = new AccountCardItem(this);
				item.label = getString(R.string.sign_out);
				item.action = "SIGNOUT";
				item.iconRes = R.drawable.ic_person_grey600_18dp;
				cardItems.add(item);
			}

			return cardItems;
		}

		@Override
		public View setupChildView(ListObject cardItem, View view) {
			TextView mTitle = (TextView) view.findViewById(R.id.row_label);
			TextView mSubTitle = (TextView) view.findViewById(R.id.row_value);
			ImageView mIcon = (ImageView) view.findViewById(R.id.icon);

			// The cast holds because initChildren adds only AccountCardItem rows to this card.
			AccountCardItem rowItem = (AccountCardItem) cardItem;

			mTitle.setText(rowItem.label);
			mSubTitle.setText(rowItem.value);
			mIcon.setImageResource(rowItem.iconRes);
			// Every icon gets the same tint, a blue at alpha 200 of 255, whatever the theme.
			mIcon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		/**
		 * Row holding display text, an icon and an action code. The listener set in its
		 * constructor dispatches on that code.
		 */
		public final class AccountCardItem extends DefaultListObject {
			public String label;
			public String value;
			public String action;
			public int iconRes;

			public AccountCardItem(Card parent) {
				super(parent);

				// Dispatch compares the action string exactly, and an unmatched code does nothing.
				// Most targets are started from the application context, while sign-in and sign-up
				// go through the activity with startActivityForResult.
				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardItem) {
						AccountCardItem menuCardItem = (AccountCardItem) cardItem;
						if (menuCardItem.action.equals("MESSAGE")) {
							Intent i = new Intent(appContext, ForumMessageActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						} else if (menuCardItem.action.equals("CONVERSATION")) {
							Intent i = new Intent(appContext, ForumConversationActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						} else if (menuCardItem.action.equals("SETTINGS")) {
							Intent i = new Intent(appContext, ForumSettingsActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						} else if (menuCardItem.action.equals("PEOPLE")) {
							Intent i = new Intent(appContext, ForumPeopleActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						} else if (menuCardItem.action.equals("PROFILE")) {
							// Sign-in state is checked again at tap time, because the row was
							// chosen when the card was built and the state may have changed since
							// then.
							if (forumState.isSignedIn()) {
								Intent i = new Intent(appContext, ForumProfileActivity.class);
								i.putExtra("ARG_MODULE_ID", moduleId);
								i.putExtra("ARG_USER_NAME", forumState.account.userName);
								i.putExtra("ARG_USER_ID", forumState.account.userId);
								appContext.startActivity(i);
							}
						} else if (menuCardItem.action.equals("SIGNIN")) {
							Intent i = new Intent(appContext, ForumSignInActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							// Started from the host activity, so the result comes back to it with
							// request code 3; sign-up uses 7.
							getActivity().startActivityForResult(i, 3);
						} else if (menuCardItem.action.equals("SIGNUP")) {
							Intent i = new Intent(appContext, ForumSignUpActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							getActivity().startActivityForResult(i, 7);
						} else if (menuCardItem.action.equals("SIGNOUT")) {
							// Sign-out asks for confirmation first. "No" only closes the dialog.
							new AlertDialog.Builder(getActivity())
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setMessage(getString(R.string.sign_out_prompt))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											// The local account and stored credentials are cleared
											// before the sign-out task runs and the host
											// refreshes. The cast requires the host to be
											// MainActivity.
											forumState.account = null;
											appContext.credentials.setUsername(forumState, null);
											appContext.credentials.setPassword(forumState, null);
											new SignOutTask().execute();
											((MainActivity) getActivity()).refresh();
										}
									}).setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
		}

		@Override
		public int getChildLayoutId() {
			// Rows use the same theme rule as the fragment layout: dark only for "DARK".
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}
	}

	// Forum
	public final class ForumCard extends CardWithList {
		/**
		 * Rows for the forum card, rebuilt by initChildren each time a new ForumCard is made.
		 */
		private List<ListObject> cardItems;

		public ForumCard(Context context) {
			super(context);
		}

		// HEADER
		public final class ForumCardHeader extends CardHeader {
			/**
			 * When this is empty or null, the header hides its icon view instead of showing a
			 * placeholder.
			 */
			public String iconUrl;

			public ForumCardHeader(Context context) {
				super(context, R.layout.forum_account_cardwithlist_header_main);
			}

			@Override
			public void setupInnerViewElements(View view) {
				if (view == null)
					return;

				// load header icon, hidden when there is none
				SimpleDraweeView thumbnail = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (thumbnail != null) {
					if (TextUtils.isEmpty(iconUrl)) {
						// The icon is hidden rather than left blank, so the title sits without a
						// gap.
						thumbnail.setVisibility(View.GONE);
					} else {
						try {
							AbstractDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build());
							controllerBuilder.d = false;
							thumbnail.setController(controllerBuilder.setOldController(thumbnail.getController()).build());
						} catch (Exception ex) {
							ErrorLogger.log(ex);
						}
					}
				}

				// load header title
				TextView mTitleHeader = (TextView) view.findViewById(R.id.card_header_title);
				if (mTitleHeader != null) {
					mTitleHeader.setText(mTitle);
					if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
						mTitleHeader.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						mTitleHeader.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

		@Override
		protected CardHeader initCardHeader() {
			ForumCardHeader header = new ForumCardHeader(getContext());
			// The title is fixed, unlike the account card's title, which depends on the user.
			header.setTitle(getString(R.string.forum));
			return header;
		}

		@Override
		protected void initCard() {
			setShadow(false);

		}

		@Override
		protected List<ListObject> initChildren() {
			cardItems = new ArrayList<ListObject>();

			// People is shown when forumInfo is loaded, the forum is not restricted, and either
			// guests may see people (guestPeople "1") or the user is signed in. A restricted
			// forum, or a null forumInfo, hides the row even for a signed-in user.
			if (forumState.forumInfo != null && !forumState.isRestricted()
					&& ((forumState.forumInfo.guestPeople != null && forumState.forumInfo.guestPeople.equals("1"))
							|| forumState.isSignedIn())) {
				ForumCardItem item = new ForumCardItem(this);
				item.label = getString(R.string.people);
				item.action = "PEOPLE";
				item.iconRes = R.drawable.ic_group_grey600_48dp;
				cardItems.add(item);
			}

			// Statistics is added unconditionally, so this card has one or two rows.
			ForumCardItem item = new ForumCardItem(this);
			item.label = getString(R.string.statistics);
			item.action = "STATISTICS";
			item.iconRes = R.drawable.ic_view_list_grey600_18dp;
			cardItems.add(item);

			return cardItems;
		}

		@Override
		public View setupChildView(ListObject cardItem, View view) {
			TextView mTitle = (TextView) view.findViewById(R.id.row_label);
			TextView mSubTitle = (TextView) view.findViewById(R.id.row_value);
			ImageView mIcon = (ImageView) view.findViewById(R.id.icon);

			ForumCardItem rowItem = (ForumCardItem) cardItem;

			mTitle.setText(rowItem.label);
			mSubTitle.setText(rowItem.value);
			mIcon.setImageResource(rowItem.iconRes);
			mIcon.setColorFilter(Color.argb(200, 60, 178, 239));

			return view;
		}

		public final class ForumCardItem extends DefaultListObject {
			public String label;
			public String value;
			public int iconRes;

			public String action;

			public ForumCardItem(Card parent) {
				super(parent);

				this.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(ListObject cardItem) {
						ForumCardItem menuCardItem = (ForumCardItem) cardItem;
						// Only STATISTICS and PEOPLE are handled; both start their activity with
						// the module id.
						if (menuCardItem.action.equals("STATISTICS")) {
							Intent i = new Intent(appContext, ForumStatisticsActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						} else if (menuCardItem.action.equals("PEOPLE")) {
							Intent i = new Intent(appContext, ForumPeopleActivity.class);
							i.putExtra("ARG_MODULE_ID", moduleId);
							appContext.startActivity(i);
						}
					}
				});
			}
		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK"))
				return R.layout.forum_account_cardwithlist_item_dark;
			else
				return R.layout.forum_account_cardwithlist_item_light;
		}
	}

	/**
	 * Shows the progress bar, runs loadAccount in doInBackground, then rebuilds both cards and
	 * hides the bar.
	 */
	private final class LoadAccountTask extends BackgroundTask {
		@Override
		protected void onPreExecute() {
			try {
				// getView may still be null when the task starts. That exception is caught and
				// logged, and the load goes on.
				ProgressBar mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
				mProgressBar.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected Object doInBackground() {
			return loadAccount();
		}

		/**
		 * Fetches forum info if it is missing. If there is no account, it logs in with the stored
		 * user name and password (unless the repository already has a session), then loads account
		 * data. Returns false on any exception after logging it.
		 */
		private Boolean loadAccount() {
			try {
				if (forumState.forumInfo == null)
					appContext.forumRepository.ensureState(moduleId);
				if (forumState.account == null) {
					if (!appContext.forumRepository.hasSession()) {
						String userName = appContext.credentials.getUsername(forumState);
						String password = appContext.credentials.getPassword(forumState);
						appContext.forumRepository.login(userName, password);
					}
					appContext.forumRepository.loadAccountData(moduleId);
				}

				return true;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// A detached fragment has no activity or cards to update, so results that arrive late
			// are dropped.
			if (!isAdded())
				return;
			
			// Cards are built whatever loadAccount returned, so after a failure the rows reflect
			// whatever state is present.
			AccountCard accountCardView = new AccountCard(appContext);
			accountCardView.init();
			// The first load sets the card; later loads replace it in the same view.
			if (accountCard.getCard() == null) {
				accountCard.setCard(accountCardView);
			} else {
				accountCard.replaceCard(accountCardView);
			}
			accountCard.setVisibility(View.VISIBLE);

			ForumCard forumCardView = new ForumCard(appContext);
			forumCardView.init();
			if (forumCard.getCard() == null) {
				forumCard.setCard(forumCardView);
			} else {
				forumCard.replaceCard(forumCardView);
			}
			forumCard.setVisibility(View.VISIBLE);
			// The menu is rebuilt so search visibility follows the newly loaded sign-in and search
			// rights.
			getActivity().supportInvalidateOptionsMenu();

			try {
				// The bar fades out first, and HideProgressListener sets it to GONE when the fade
				// ends.
				if (getView() != null) {
					ProgressBar mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
					Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					fadeOutAnimation.setAnimationListener(new HideProgressListener(mProgressBar));
					mProgressBar.startAnimation(fadeOutAnimation);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_browse_option_menu, menu);
		try {
			MenuItem menuRefreshItem = menu.findItem(R.id.menu_refresh);
			searchItem = menu.findItem(R.id.menu_search);

			// Search shows only when the forum allows search or the user is signed in, and the
			// host is MainActivity. Otherwise the method returns early, leaving the refresh icon
			// untouched.
			if (!((forumState.canSearch() || forumState.isSignedIn()) && getActivity() instanceof MainActivity)) {
				searchItem.setVisible(false);
				return;
			} else {
				searchItem.setVisible(true);
			}

			searchView = (SearchView) searchItem.getActionView();
			try {
				searchView.setIconifiedByDefault(true);
				searchView.setQueryHint(getString(R.string.search_hint));

				SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
				if (null != searchManager) {
					// Searchable info comes from the host activity's component, so the SearchView
					// uses that activity's search configuration.
					SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
					searchView.setSearchableInfo(searchInfo);
				}
				searchView.setOnQueryTextListener(this);
				searchView.setOnCloseListener(this);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}

			// A brightness level of -1 marks a dark action bar and selects white icons; any other
			// level selects black. A color string Color.parseColor cannot read throws, and the
			// outer catch logs it.
			if (ColorUtils.getBrightnessLevel(Color.parseColor(appContext.themeManager.theme.ActionBarBgColor)) == -1) {
				// dark
				menuRefreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
				searchItem.setIcon(R.drawable.ic_search_white_24dp);
			} else {
				// light
				menuRefreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
				searchItem.setIcon(R.drawable.ic_search_black_24dp);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// A load still pending or running blocks a new one; the menu event is still passed to
			// the superclass.
			if (loadTask == null || loadTask.status == TaskStatus.FINISHED) {
				loadTask = new LoadAccountTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 111 triggers a reload; other results reach the superclass alone.
		if (requestCode == 111) {
			loadTask = new LoadAccountTask();
			loadTask.execute();
		}
	}

	@Override
	public boolean onClose() {
		// Returning false lets SearchView do its default close handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// Returning false leaves text changes to SearchView's default handling.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Returning true marks the query as handled, so SearchView does not also launch its own
		// search intent.
		Intent i = new Intent(appContext, ForumSearchActivity.class);
		i.putExtra("ARG_MODULE_ID", moduleId);
		i.putExtra("ARG_SEARCH_QUERY", query);
		appContext.startActivity(i);
		// The action view is collapsed, so returning to this screen shows the icon rather than the
		// old query.
		searchItem.collapseActionView();
		return true;
	}

	/**
	 * Runs the repository sign-out for this module, then drops the repository's cached session and
	 * account.
	 */
	private final class SignOutTask extends BackgroundTask {
		private boolean cleared;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground() {
			cleared = appContext.forumRepository.signOut(moduleId);
			ForumRepository repository = appContext.forumRepository;
			// The caches are cleared after the sign-out call returns, whatever it reported. If
			// that call throws, this line is not reached.
			repository.cachedSession = null;
			repository.cachedAccount = null;
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				// Nothing is updated here; the check only ends early when the fragment is
				// detached.
				if (!isAdded())
					return;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				return;
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Hides the progress bar at the end of its fade. A view animation does not change visibility,
	 * so without this the bar would show again once the fade finishes.
	 */
	final class HideProgressListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
