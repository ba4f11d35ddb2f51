/*
 * Shows a forum module's statistics as a single list card. onActivityCreated reads the module id,
 * looks up the forum state and starts a StatisticsTask. The task fetches statistics from the
 * repository in the background, and onPostExecute turns each non-null count into a labelled row,
 * builds a new StatisticsCard from those rows and shows either the card or the empty view. The
 * refresh menu item and an activity result with request code 111 start the task again. Layouts,
 * title colours and the refresh icon follow the app theme, and the dark variants are used only
 * when the primary background colour is "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.model.forum.ForumState;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumRepository;
import com.wellaren.util.BackgroundTask;
import com.designboom.rss.reader.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
	protected ApplicationContext appContext;
	/**
	 * The card view and the empty view come from the activity's view tree, and each result shows
	 * one of them while hiding the other.
	 */
	private CardViewNative statisticsCard;
	private TextView emptyView;

	protected long forumModuleId;
	/**
	 * Holds the most recent task, so the refresh handler can check whether it has finished before
	 * starting another one.
	 */
	private StatisticsTask statisticsTask;
	private ForumState forumState;
	

	/**
	 * The items field must be set before init(), because initChildren iterates it and a null list
	 * would throw there.
	 */
	public final class StatisticsCard extends CardWithList {
		private List<ListObject> rowItems;
		List<StatisticItem> items;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected final List<ListObject> initChildren() {
			rowItems = new ArrayList<ListObject>();
			// Builds one row per statistic, in list order, and gives every row the same list icon.
			for (StatisticItem item : this.items) {
				StatisticsRowItem statisticsRowItem = new StatisticsRowItem(this);
				statisticsRowItem.label = item.label;
				statisticsRowItem.value = item.value;
				statisticsRowItem.iconResId = R.drawable.ic_view_list_grey600_18dp;
				rowItems.add(statisticsRowItem);
			}
			return rowItems;
		}

		@Override
		protected final CardHeader initCardHeader() {
			StatisticsHeaderCard header = new StatisticsHeaderCard(
					getContext());
			header.setTitle(ForumStatisticsFragment.this
					.getString(R.string.statistics));
			return header;

		}

		@Override
		protected final void initCard() {
			setShadow(false);
		}

		public final class StatisticsHeaderCard extends CardHeader {
			public String imageUrl;

			public StatisticsHeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			/**
			 * A null or empty imageUrl hides the icon. Otherwise the image is loaded through the
			 * drawee pipeline, and the view's current controller is passed as the old controller.
			 * Any exception is logged and leaves the icon as it was.
			 */
			@Override
			public final void setupInnerViewElements(View view) {
				if (view != null) {

					SimpleDraweeView cardProfilePicView = (SimpleDraweeView) view
							.findViewById(R.id.card_header_ico);
					if (cardProfilePicView != null) {
						if (TextUtils.isEmpty(imageUrl)) {
							cardProfilePicView.setVisibility(View.GONE);
						} else {
							try {
								AbstractDraweeControllerBuilder controllerBuilder = Fresco
										.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder
										.newBuilderWithSource(Uri.parse(imageUrl)).build());
								controllerBuilder.d = false;
								cardProfilePicView.setController(controllerBuilder
										.setOldController(cardProfilePicView.getController()).build());
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}

					TextView titleTextView = (TextView) view
							.findViewById(R.id.card_header_title);
					if (titleTextView != null) {
						titleTextView.setText(mTitle);
						// Any theme value other than "DARK" gets the light title colour.
						if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
							titleTextView.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_title));
						} else {
							titleTextView.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_title));
						}
					}
				}
			}
		}

		public final class StatisticsRowItem extends DefaultListObject {
			public String label;
			public String value;
			public int iconResId; // Drawable resource id

			public StatisticsRowItem(Card parentCard) {
				super(parentCard);
				// Tapping a row shows its full value in a long toast, which matters because
				// setupChildView may cut the value short.
				setOnItemClickListener(new OnItemClickListener() {
					@Override
					public final void onItemClick(ListObject card) {
						StatisticsRowItem cardItem = (StatisticsRowItem) card;
						Toast.makeText(appContext, cardItem.value,
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public final View setupChildView(ListObject card, View view) {
			TextView labelTextView = (TextView) view
					.findViewById(R.id.row_label);
			TextView valueTextView = (TextView) view
					.findViewById(R.id.row_value);
			ImageView thumb = (ImageView) view
					.findViewById(R.id.icon);

			final StatisticsRowItem cardItem = (StatisticsRowItem) card;
			labelTextView.setText(cardItem.label);

			// Values longer than 20 characters are cut to their first 19 characters plus "...". A
			// 25-character value therefore shows as 22 characters, while a value of exactly 20
			// characters is shown whole.
			if (cardItem.value.length() > 20) {
				valueTextView.setText(cardItem.value.substring(0, 19) + "...");
			} else {
				valueTextView.setText(cardItem.value);
			}
			thumb.setImageResource(cardItem.iconResId);
			// Every row icon gets the same fixed, partly transparent colour filter, whatever the
			// theme.
			thumb.setColorFilter(Color.argb(200, 60, 178, 239));
			return view;
		}

		@Override
		public final int getChildLayoutId() {
			// The row layout matches the theme chosen in onCreateView, so rows follow the dark or
			// light page.
			if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The application context is cached here, and every later callback relies on it through
		// themeManager and forumRepository.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (appContext.themeManager.theme.PrimaryBgColor.equals("DARK")) {
			// The view is inflated with a null parent, so it takes no layout params from the
			// container.
			view = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return view;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments must be present. If the ARG_MODULE_ID key is missing, getLong returns 0 and
		// that id is used.
		forumModuleId = getArguments().getLong("ARG_MODULE_ID");
		forumState = appContext.forumRepository.getState(forumModuleId);

		// Both views are hidden until the first result arrives, so neither a stale card nor the
		// empty view shows while loading.
		statisticsCard = (CardViewNative) getActivity().findViewById(
				R.id.card_statistics_stats);
		statisticsCard.setVisibility(View.GONE);
		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		statisticsTask = new StatisticsTask();
		statisticsTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		try {
			MenuItem refreshItem = menu.findItem(R.id.menu_refresh);

			// Picks a white or black refresh icon by the contrast colour of the action bar
			// background. If the colour string fails to parse, the error is logged and the menu's
			// default icon stays.
			int contrastColor = ColorUtils.getContrastColor(Color
					.parseColor(appContext.themeManager.theme.ActionBarBgColor));
			if (contrastColor == Color.WHITE) {
				refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh) {
			// A new task starts only when there is none or the last one has finished, so repeated
			// taps while loading do not stack requests. The super result is returned even when
			// refresh was handled.
			if (statisticsTask == null
					|| statisticsTask.status == BackgroundTask.TaskStatus.FINISHED) {
				statisticsTask = new StatisticsTask();
				statisticsTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Unlike the menu refresh, this path restarts the task without checking whether one is
		// still running.
		if (requestCode == 111) {
			statisticsTask = new StatisticsTask();
			statisticsTask.execute();
		}
	}
	
	/**
	 * Hides the progress bar once its fade-out ends, so it does not stay on screen after the fade.
	 */
	final class FadeOutListener implements Animation.AnimationListener {
		private ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	}

	
	private final class StatisticsTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			return fetchStatistics();
		}

		/**
		 * Any exception is logged and turned into null, which onPostExecute handles like a failed
		 * result but without a toast.
		 */
		private ForumRepository.Result<ForumStatistics> fetchStatistics() {
			try {
				// The forum info is loaded first when missing, so getStatistics runs with it in
				// place.
				if (forumState.forumInfo == null) {
					appContext.forumRepository.ensureState(forumModuleId);
				}

				return appContext.forumRepository.getStatistics(forumModuleId);

			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return null;
		}

		@Override
		protected final void onPreExecute() {
			try {
				// If the fragment has no view yet, the lookup throws. The error is logged and
				// loading continues without the progress bar.
				ProgressBar progress = (ProgressBar) getView().findViewById(
						R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			ForumRepository.Result<ForumStatistics> renderResult = (ForumRepository.Result<ForumStatistics>) result;
			// If the fragment has been detached by the time the result arrives, it is dropped,
			// because getString and the views below need an attached fragment.
			if (!isAdded()) {
				return;
			}

			if (renderResult != null && renderResult.success
					&& renderResult.data != null) {

				// Uses the default locale's pattern with grouping, so 1234567 is shown as
				// "1,234,567" in a US locale.
				DecimalFormat df = new DecimalFormat();

				List<StatisticItem> items = new ArrayList<StatisticItem>();
				// Rows appear in a fixed order: threads, posts, members, active members, online,
				// guests. A null count is skipped, so a partial result gives fewer rows.
				if (renderResult.data.totalThreads != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.total_threads);
					item.value = df.format(renderResult.data.totalThreads);
					items.add(item);
				}
				if (renderResult.data.totalPosts != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.total_posts);
					item.value = df.format(renderResult.data.totalPosts);
					items.add(item);
				}
				if (renderResult.data.totalMembers != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.total_members);
					item.value = df.format(renderResult.data.totalMembers);
					items.add(item);
				}
				if (renderResult.data.activeMembers != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.active_members);
					item.value = df.format(renderResult.data.activeMembers);
					items.add(item);
				}
				if (renderResult.data.totalOnline != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.total_online);
					item.value = df.format(renderResult.data.totalOnline);
					items.add(item);
				}
				if (renderResult.data.guestOnline != null) {
					StatisticItem item = new StatisticItem();
					item.label = ForumStatisticsFragment.this
							.getString(R.string.guest_online);
					item.value = df.format(renderResult.data.guestOnline);
					items.add(item);
				}

				// A successful result in which every count is null still shows the empty view.
				if (items.size() > 0) {
					StatisticsCard statisticsCard = new StatisticsCard(appContext);
					statisticsCard.items = items;
					statisticsCard.init();

					// The first load sets the card, and later loads replace it, so a refresh swaps
					// in the new rows.
					if (ForumStatisticsFragment.this.statisticsCard.getCard() == null) {
						ForumStatisticsFragment.this.statisticsCard.setCard(statisticsCard);
					} else {
						ForumStatisticsFragment.this.statisticsCard.replaceCard(statisticsCard);
					}
					ForumStatisticsFragment.this.statisticsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					ForumStatisticsFragment.this.statisticsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				ForumStatisticsFragment.this.statisticsCard
						.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// On failure, a message is toasted only when the result carries a non-empty one. A
				// null result, from an exception, shows only the empty view.
				if (renderResult != null && renderResult.message != null
						&& renderResult.message.length() > 0) {
					Toast.makeText(getActivity(), renderResult.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// The progress bar fades out after both success and failure, and FadeOutListener
				// hides it once the fade completes.
				if (getView() != null) {
					ProgressBar progress = (ProgressBar) getView()
							.findViewById(R.id.progress);
					Animation fadeOutAnim = AnimationUtils.loadAnimation(
							getActivity(), R.anim.fade_out_fast);
					fadeOutAnim.setAnimationListener(new FadeOutListener(
							progress));
					progress.startAnimation(fadeOutAnim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

}
