/*
 * Shows a grid of posts for either a selected settings entry or a search query, with a right-hand
 * drawer for picking settings or typing a search, a parallax header built from the newest post,
 * and a banner ad. Every load goes through loadArticles, which starts one or two web requests;
 * each callback clears its own loading flag, and the results are merged into the adapter only once
 * both flags are clear. Grid scrolling moves the header and fades the action bar through
 * setActionBarAlpha, which also records savedAlpha so the drawer can restore it on close.
 * cachedArticles carries the adapter's list across opening an article, so the recreated view fills
 * at once, while pendingRefresh makes only the first view start with an empty grid and a spinner.
 */
package com.pelnenia.pelnenia.article;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavonix.database.modelobjects.QueryParam;
import com.quavonix.helpers.UiHandler;
import com.pelnenia.pelnenia.AppDelegate;
import com.pelnenia.pelnenia.activities.LeftMenuActivity;
import com.pelnenia.pelnenia.adapters.ArticleListAdapter;
import com.pelnenia.pelnenia.adapters.SettingsListAdapter;
import com.pelnenia.pelnenia.api.WebServiceHelper;
import com.pelnenia.pelnenia.database.Post;
import com.pelnenia.pelnenia.database.modelobjects.Settings;
import com.pelnenia.pelnenia.base.ScrollStateFragment;
import com.pelnenia.pelnenia.helpers.ColorUtils;
import com.pelnenia.pelnenia.helpers.ImageLoader;
import com.pelnenia.pelnenia.helpers2.Analytics;
import com.pelnenia.pelnenia.helpers2.AppSettings;
import com.pelnenia.pelnenia.helpers2.FontLoader;
import com.pelnenia.raptorsrapture.R;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ArticleGridFragment extends ScrollStateFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ObservableScrollViewCallbacks {
	/**
	 * Search text takes priority over either value when loading; Setting enables the
	 * settings-based load, and SearchQuery makes an emptied search field fall back to searchQuery
	 * when the drawer closes.
	 */
	public enum FeedType {
		Setting, SearchQuery
	}

	/**
	 * feedType, rootSettings and searchQuery are read in onCreateView, so they must be set before
	 * the view is created.
	 */
	public FeedType feedType = FeedType.Setting;
	public Settings rootSettings;
	/**
	 * Secondary navigation entry of rootSettings; while it is the selected setting, the title
	 * shows the root's name instead of its own.
	 */
	private Settings firstSettings;
	public String searchQuery;

	private SwipeRefreshLayout refreshLayout;
	private EditText searchField;
	private DrawerLayout drawerLayout;
	private ListView menuList;
	private ActionBarDrawerToggle drawerToggle;

	private SettingsListAdapter menuAdapter;
	private ArticleListAdapter articleAdapter;

	/**
	 * Adapter list kept while an article is open, restored once by the next onCreateView and then
	 * replaced with an empty list.
	 */
	private List<Post> cachedArticles = new ArrayList<Post>();
	/**
	 * Results of the settings or query request; secondaryArticles holds the search request's
	 * results, and the two are merged for display.
	 */
	private List<Post> primaryArticles = new ArrayList<Post>();
	private List<Post> secondaryArticles = new ArrayList<Post>();
	/**
	 * One flag per outstanding request; a merge or stopping the spinner waits until both are
	 * false.
	 */
	private boolean loadingSettings = false;
	private boolean loadingSearch = false;
	/**
	 * Set when an article is opened, so the rate prompt can only appear on the following resume.
	 */
	private boolean showRatePrompt = false;

	private Button leftMenuButton;
	private PublisherAdView adView;
	private ImageView parallaxImage;
	private View parallaxView;
	private View parallaxSpacer;
	private View parallaxFilterView;
	private TextView titleLabel;
	private Settings lastSettings;
	private Post headerArticle;
	/**
	 * With 500, the bar stays clear up to scroll 350, fades in from 350 to 450 and is opaque from
	 * 450 on.
	 */
	private int scrollThreshold = 500;
	/**
	 * Not a valid alpha, so the next setActionBarAlpha call always repaints the bar; onResume
	 * resets it for the same reason.
	 */
	private int actionBarAlpha = -100;
	/**
	 * Last alpha set while the drawer was closed, restored when the drawer closes.
	 */
	private int savedAlpha = 0;

	private boolean drawerOpen = false;
	/**
	 * Set in onCreate and cleared at the end of onCreateView, so only the first view of a new
	 * fragment starts empty with a spinner.
	 */
	private boolean pendingRefresh = false;
	private int pageSize = 30;
	/**
	 * Number of posts requested so far; starts at one page and grows by pageSize per
	 * loadMoreArticles call, e.g. 30 then 60.
	 */
	private int loadedCount = pageSize;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_grid, null);
		// The host activity must be a LeftMenuActivity, because its title button is faded together
		// with the action bar.
		leftMenuButton = ((LeftMenuActivity)getActivity()).titleButton;

		// find views
		parallaxImage = (ImageView) view.findViewById(R.id.paralax_image_view);
		parallaxView = view.findViewById(R.id.paralax_view);
		drawerLayout = (DrawerLayout) view.findViewById(R.id.menu_layout);
		searchField = (EditText) view.findViewById(R.id.right_menu_search);
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.article_list_refreshControl);

		view.findViewById(R.id.right_menu_background).setBackgroundColor(getActivity().getResources().getColor(R.color.main));
		view.findViewById(R.id.right_menu_search_background).setBackgroundColor(ColorUtils.shade(getActivity().getResources().getColor(R.color.main)));

		// set articles list
		refreshLayout.setOnRefreshListener(this);
		UiHandler.postDelayed(0, new UiHandler.UiTask() {
			@Override
			public void run() {
				refreshLayout.setProgressViewOffset(false, 150, 250);
			}
		});

		articleAdapter = new ArticleListAdapter(getActivity(), getActivity().getLayoutInflater(), this);

		// Shows the posts that were on screen before an article was opened, without waiting for
		// the network.
		if (cachedArticles != null) {
			articleAdapter.setArticles(cachedArticles, true);
			cachedArticles = new ArrayList<Post>();
		}

		// set up the grid
		gridView = (ObservableGridView) view.findViewById(R.id.article_grid);
		gridView.setOnItemClickListener(this);
		gridView.setScrollViewCallbacks(this);

		// initialize parallax
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);

		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		parallaxImage.setColorFilter(filter);
		parallaxImage.setImageAlpha(128);

		parallaxFilterView = view.findViewById(R.id.paralax_filter_view);
		// Transparent until updateActionBarTitle paints it with the main color for a settings
		// feed.
		parallaxFilterView.setBackgroundColor(0);

		titleLabel = (TextView) view.findViewById(R.id.paralax_title_label);
		titleLabel.setTypeface(FontLoader.getOswaldLight(getActivity()));

		// add the spacer to the top of the grid view
		parallaxSpacer = view.findViewById(R.id.paralax_spacer);
		View spacerView = view.findViewById(R.id.paralax_spacer_view);
		ViewGroup vg = (ViewGroup) spacerView.getParent();
		vg.removeView(spacerView);
		gridView.addHeaderView(spacerView);
		gridView.setAdapter(articleAdapter);

		// Both stay hidden until updateParallaxHeader decides whether this feed shows a header.
		parallaxSpacer.setVisibility(View.GONE);
		parallaxView.setVisibility(View.GONE);

		updateColumnCount();

		// set up the navigation drawer
		menuAdapter = new SettingsListAdapter(getActivity(), getActivity().getLayoutInflater());
		// The drawer adapter selects the root's secondary navigation entry, or the root itself
		// when there is none.
		menuAdapter.mode = feedType;
		menuAdapter.searchText = searchQuery;
		menuAdapter.selectedGroup = rootSettings;

		if (rootSettings != null) {
			firstSettings = rootSettings.findSecondaryNav();
			menuAdapter.selectedSetting = firstSettings;
		}

		if (menuAdapter.selectedSetting == null)
			menuAdapter.selectedSetting = rootSettings;

		menuAdapter.loadSettings();
		searchField.setText(searchQuery);
		menuList = (ListView) view.findViewById(R.id.right_menu_list);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(this);
		searchField.setHint(getString(R.string.search_favorites, getString(R.string.app_search_name)));
		// The search key only closes the drawer; the search runs from onDrawerClosed.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					closeSearchDrawer();
					return true;
				}
				return false;
			}
		});
		// Opening forces an opaque bar; closing restores the saved alpha, hides the keyboard and
		// reloads only if the search text really changed.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.open_favorites, R.string.close_favorites) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				drawerOpen = true;
				setActionBarAlpha(255);
				((LeftMenuActivity)ArticleGridFragment.this.getActivity()).setSearchMenuOpen(true);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				drawerOpen = false;
				setActionBarAlpha(savedAlpha);

				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager) ArticleGridFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

				// process the search query
				boolean searchChanged;
				// Compared case-insensitively, so changing "Hawks" to "hawks" reloads nothing;
				// with no earlier text, any non-empty field counts as a change.
				if (menuAdapter.searchText == null)
					searchChanged = !searchField.getText().toString().isEmpty();
				else
					searchChanged = !menuAdapter.searchText.equalsIgnoreCase(searchField.getText().toString());

				menuAdapter.searchText = searchField.getText().toString();

				// An emptied field in a SearchQuery feed is set back to the original query, so
				// this feed never loses its search.
				if (feedType == FeedType.SearchQuery && menuAdapter.searchText.isEmpty()) {
					menuAdapter.searchText = searchQuery;
					searchField.setText(searchQuery);
				}

				menuAdapter.notifyDataSetChanged();

				// The ad is reloaded too, because its channel targeting depends on whether a
				// search is active.
				if (searchChanged) {
					reloadArticles();
					loadAd();
				}

				((LeftMenuActivity)ArticleGridFragment.this.getActivity()).setSearchMenuOpen(false);
				updateParallaxHeader();
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);
		RelativeLayout adContainer = (RelativeLayout)view.findViewById(R.id.articles_ad_view);
		adView = new PublisherAdView(getContext());

		adView.setAdSizes(AdSize.BANNER);

		// The banner uses a separate ad unit on tablets.
		if(getResources().getBoolean(R.bool.isTablet)) {
			adView.setAdUnitId(getString(R.string.google_ads_tablet));
		} else {
			adView.setAdUnitId(getString(R.string.google_ads));
		}

		adView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		adContainer.addView(adView);

		loadAd();

		// First view only: the grid is emptied and the spinner shown at 24dp; the load itself
		// comes from onRefresh in onResume.
		if (pendingRefresh) {
			articleAdapter.setArticles(null, false);
			refreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
			UiHandler.postDelayed(0, new UiHandler.UiTask() {
				@Override
				public void run() {
					refreshLayout.setRefreshing(true);
				}
			});
		}

		pendingRefresh = false;

		updateParallaxHeader();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only set here, so views recreated after returning from an article skip the empty-grid
		// start.
		pendingRefresh = true;
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu which provides us with the search bar on the AB
		inflater.inflate(R.menu.menu_search, menu);
		menu.findItem(R.id.menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		for (int index=0; index < menu.size(); index++) {
			Drawable item = menu.getItem(index).getIcon();

			if (item != null) {
				// mutate gives the menu its own drawable state, so the tint does not reach other
				// users of the same icon resource.
				item.mutate();
				item.setColorFilter(getResources().getColor(R.color.windowTint), PorterDuff.Mode.SRC_ATOP);
			}
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The column count follows the new width, and the adapter is refreshed after a 100 ms
		// delay.
		updateColumnCount();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				articleAdapter.notifyDataSetChanged();
			}
		}, 100);
	}

	@Override
	public void onResume() {
		super.onResume();

		actionBarAlpha = -100;
		updateActionBarTitle();
		menuAdapter.loadSettings();
		// Each resume reloads the current number of posts, so returning to the grid refreshes it
		// at the same depth.
		onRefresh();
		// Registered here and unregistered in onPause, so settings updates are only handled while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(settingsReceiver, new IntentFilter("SettingsUpdatedNotification"));

		// Shown at most once: the stored setting is cleared before the dialog appears.
		if (showRatePrompt && AppSettings.isShowRateAppScreen()) {
			AppSettings.setShowRateAppScreen(false);
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.rate_title)
					.setMessage(R.string.rate_message)
					.setPositiveButton(R.string.rate_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								getActivity().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getActivity().getPackageName())));
							} catch (ActivityNotFoundException anfe) {
								getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
							}
						}
					})
					.setNegativeButton(R.string.rate_cancel, null)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();

			Analytics.trackEvent("android-app-review-prompt", null, null, null);
		}

		// Cleared whether or not the prompt appeared, so only the resume right after opening an
		// article can show it.
		showRatePrompt = false;
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(settingsReceiver);
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();

		super.onDestroy();
	}

	/**
	 * Re-reads rootSettings by its primary key after a settings update; if it no longer exists,
	 * loadArticles looks up the first main-nav group again.
	 */
	private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// reload the root settings from the database
			if (rootSettings != null)
				rootSettings = (Settings) new Settings().findFirst(rootSettings.getPrimaryKey() + " == " + rootSettings.getPrimaryValue());

			if (rootSettings != null) {
				firstSettings = rootSettings.findSecondaryNav();
			} else {
				loadArticles(pageSize);
			}

			menuAdapter.loadSettings();
		}
	};

	/**
	 * Width in dp is pixels divided by density, e.g. 1080 px at density 3 gives 360 dp and one
	 * column; above 700 dp, or with the landscape flag, two columns are used.
	 */
	public void updateColumnCount() {
		Point p = new Point();
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getSize(p);

		// get actual available width
		float dpi = p.x / getResources().getDisplayMetrics().density;

		// set column count based on resolution and class
		if(dpi > 700 || getResources().getBoolean(R.bool.landscape)) {
			gridView.setNumColumns(2);
		} else {
			gridView.setNumColumns(1);
		}
	}

	/**
	 * During a search the bar shows the search text while analytics records "Search Feed"; with no
	 * selection the bar is blank and " Feed" is tracked.
	 */
	private void updateActionBarTitle() {
		String title = "";

		if (hasSearchQuery()) {
			title = "Search";
			((LeftMenuActivity)getActivity()).setActionBarTitle(menuAdapter.searchText);
		} else if (menuAdapter.selectedSetting != null) {
			if (menuAdapter.selectedSetting == firstSettings)
				title = rootSettings.name;
			else
				title = menuAdapter.selectedSetting.name;

			((LeftMenuActivity)getActivity()).setActionBarTitle(title);
			titleLabel.setText(title);
			titleLabel.setContentDescription(title + " Header");
			parallaxFilterView.setBackgroundColor(getActivity().getResources().getColor(R.color.main));
		} else {
			((LeftMenuActivity)getActivity()).setActionBarTitle("");
		}

		Analytics.trackScreen(title + " Feed");
	}

	/**
	 * An open drawer keeps the bar opaque; a settings feed without search shows the header; every
	 * other case hides it and makes the bar opaque.
	 */
	private void updateParallaxHeader() {
		if (drawerOpen) {
			setActionBarAlpha(255);
		} else if (feedType == FeedType.Setting && menuAdapter.selectedSetting != null && !hasSearchQuery()) {

			// A newly selected setting clears the old image and header post and makes the bar
			// transparent so the header shows through.
			if (lastSettings != menuAdapter.selectedSetting) {
				lastSettings = menuAdapter.selectedSetting;
				parallaxImage.setImageDrawable(null);
				headerArticle = null;
				setActionBarAlpha(0);
			}

			// Uses the adapter's latest post as the header; if that post is already chosen but the
			// image is gone, its logo is loaded again.
			if (headerArticle == null) {
				Post article = articleAdapter.findLatestArticle();

				if (article != null) {
					headerArticle = article;
					ImageLoader.loadLogo(headerArticle, parallaxImage, getActivity());
				}
			} else if(parallaxImage.getDrawable() == null) {
				ImageLoader.loadLogo(headerArticle, parallaxImage, getActivity());
			}

			parallaxSpacer.setVisibility(View.VISIBLE);
			parallaxView.setVisibility(View.VISIBLE);
		} else {
			lastSettings = null;
			setActionBarAlpha(255);

			parallaxSpacer.setVisibility(View.GONE);
			parallaxView.setVisibility(View.GONE);
		}
	}

	/**
	 * No-op when the alpha is unchanged; savedAlpha is only updated while the drawer is closed, so
	 * forcing 255 on open does not overwrite it.
	 */
	private void setActionBarAlpha(int alpha) {
		if (actionBarAlpha != alpha) {
			actionBarAlpha = alpha;

			if (!drawerOpen)
				savedAlpha = actionBarAlpha;

			if (getActivity() != null) {
				ActionBar bar = getActivity().getActionBar();

				if (bar != null) {
					ColorDrawable color = new ColorDrawable(getActivity().getResources().getColor(R.color.main));
					color.setAlpha(alpha);

					bar.setBackgroundDrawable(color);
					bar.setStackedBackgroundDrawable(color);
					// The title button follows the bar on a 0–1 scale, e.g. 128 gives about 0.5.
					leftMenuButton.setAlpha(alpha / 255f);
				}
			}
		}
	}

	/**
	 * Full reset: lists and adapter are emptied, the spinner shown, and one page requested, which
	 * also puts loadedCount back to pageSize.
	 */
	private void reloadArticles() {
		// reset page size
		cachedArticles.clear();
		primaryArticles.clear();
		secondaryArticles.clear();
		articleAdapter.setArticles(null, false);

		UiHandler.postDelayed(0, new UiHandler.UiTask() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
			}
		});

		loadArticles(pageSize);
		updateParallaxHeader();
		updateActionBarTitle();
	}

	/**
	 * Requests the whole list again at a larger size rather than just the next page, e.g. 30
	 * loaded leads to a request for 60.
	 */
	public void loadMoreArticles() {
		loadArticles(loadedCount + pageSize);
	}

	private void loadArticles(int count) {
		// With no root group yet, the first main-nav group ordered by sortOrder is used, and its
		// secondary navigation entry is selected.
		if (rootSettings == null) {
			rootSettings = (Settings)new Settings().findFirst(
					Arrays.asList(new QueryParam("sortOrder", true)),
					"lower(settingsGroup) == \"mainnav\"");
			menuAdapter.selectedGroup = rootSettings;

			if (rootSettings != null) {
				firstSettings = rootSettings.findSecondaryNav();
				menuAdapter.selectedSetting = firstSettings;
				updateActionBarTitle();
			}
		}

		if (menuAdapter.selectedSetting == null) {
			menuAdapter.selectedSetting = rootSettings;
			updateParallaxHeader();
			updateActionBarTitle();
		}

		// Recorded before the requests start, so the failure path can merge at the same count.
		loadedCount = count;

		refreshLayout.setEnabled(true);
		// Both flags are cleared first and each started request sets its own, so the both-finished
		// checks see only the requests from this call.
		loadingSettings = false;
		loadingSearch = false;

		// Shadows the field, so the callbacks compare results against the requested count rather
		// than the fixed page size of 30.
		final int pageSize = count;

		WebServiceHelper.ApiCallback primaryCallback = new WebServiceHelper.ApiCallback() {
			@Override
			public void onArticles(List<Post> posts) {
				onArticlesLoaded(posts, pageSize, false);
			}

			@Override
			public void onFailure(boolean isTimeout) {
				handleLoadFailure(isTimeout, false, false);
			}
		};

		WebServiceHelper.ApiCallback searchCallback = new WebServiceHelper.ApiCallback() {
			@Override
			public void onArticles(List<Post> posts) {
				onArticlesLoaded(posts, pageSize, true);
			}

			@Override
			public void onFailure(boolean isTimeout) {
				handleLoadFailure(isTimeout, false, true);
			}
		};

		// Search outranks feedType; the query request is skipped for a video-type setting, leaving
		// only the search request.
		if (hasSearchQuery()) {
			loadingSearch = true;

			WebServiceHelper.getInstance().loadSearchArticles(count, menuAdapter.searchText, searchCallback);

			if (menuAdapter.selectedSetting == null || !menuAdapter.selectedSetting.isVideoType()) {
				loadingSettings = true;

				WebServiceHelper.getInstance().loadArticlesByQuery(count, menuAdapter.searchText, primaryCallback);
			}
		} else if (feedType == FeedType.Setting && menuAdapter.selectedSetting != null) {
			loadingSettings = true;

			WebServiceHelper.getInstance().loadArticlesBySettings(count, menuAdapter.selectedSetting, primaryCallback);
		}
	}

	/**
	 * Shows a timeout or a general error alert unless canceled, then clears the flag of whichever
	 * request failed.
	 */
	private void handleLoadFailure(boolean isTimeout, boolean isCanceled, boolean searchResults) {
		if (!isCanceled) {
			if (isTimeout)
				AppDelegate.showAlert(R.string.global_timeout_title, R.string.global_timeout_message, getActivity());
			else
				AppDelegate.showAlert(R.string.articles_refresh_error_title, R.string.articles_refresh_error_message, getActivity());
		}

		if (searchResults)
			loadingSearch = false;
		else
			loadingSettings = false;

		// Stops the spinner only after both requests have finished, either way; a search shows
		// what the other request brought.
		if (!loadingSettings && !loadingSearch) {
			refreshLayout.setRefreshing(false);
			if (hasSearchQuery())
				articleAdapter.setArticles(Post.mergePosts(primaryArticles, secondaryArticles, loadedCount, false), false);
		}
	}

	/**
	 * Stores the posts in the list of the request that returned and merges both lists once neither
	 * request is still running.
	 */
	private void onArticlesLoaded(List<Post> posts, int pageSize, boolean searchResults) {
		if (searchResults) {
			loadingSearch = false;
			secondaryArticles = posts;
		} else {
			loadingSettings = false;
			primaryArticles = posts;
		}

		// True when the longer list came back full, e.g. a request for 60 returning 60 primary and
		// 12 search posts; 45 primary would give false, and so does a size of 0.
		boolean appendedToEnd = ((primaryArticles.size() >= secondaryArticles.size()) ?
				(primaryArticles.size() == pageSize && pageSize > 0) : (secondaryArticles.size() == pageSize && pageSize > 0));

		if (!loadingSettings && !loadingSearch) {
			articleAdapter.setArticles(Post.mergePosts(primaryArticles, secondaryArticles, pageSize, appendedToEnd), appendedToEnd);
			refreshLayout.setRefreshing(false);
			updateParallaxHeader();
		}
	}

	/**
	 * Null and empty text both count as no search.
	 */
	private boolean hasSearchQuery() {
		return (menuAdapter.searchText != null && !menuAdapter.searchText.isEmpty());
	}

	/**
	 * drawerOpen is cleared before updating the header, so the header decides the bar's alpha
	 * instead of the open-drawer rule.
	 */
	private void closeSearchDrawer() {
		drawerLayout.closeDrawer(Gravity.RIGHT);
		drawerOpen = false;
		updateParallaxHeader();
	}

	private void loadAd() {
		if (adView == null)
			return;

		PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

		// The channel key tells the ad request whether a search or a plain list is showing;
		// ad-free users get no request at all.
		if (hasSearchQuery())
			adRequestBuilder = adRequestBuilder.addCustomTargeting("channel", "search");
		else
			adRequestBuilder = adRequestBuilder.addCustomTargeting("channel", "list");

		if (!AppSettings.isAdFree()) {
			adView.loadAd(adRequestBuilder.build());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView == listView || adapterView == gridView) {
			// Taps on the grid are ignored while the search drawer is open.
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
				return;

			// With two columns one more position is removed before the header offset below, e.g.
			// tapped position 3 becomes 2 and opens item 1.
			if (gridView.getNumColumns() == 2)
				position -= 1;

			if (position > 0) {
				// Keeps the current list so onCreateView can show it again when the user comes
				// back.
				cachedArticles = articleAdapter.articles;

				final Post article = (Post) articleAdapter.getItem(position - 1);
				showRatePrompt = true;

				// A video opens alone; any other post opens a pager over the adapter's standard
				// posts, starting at this post's index.
				if (article.isVideo) {
					ArticleVideoFragment f = new ArticleVideoFragment();
					f.article = article;
					showFragment(f, "Videos");
				} else {
					ArticlePagerFragment f = new ArticlePagerFragment();
					f.articles = articleAdapter.standardArticles;
					f.currentPosition = articleAdapter.standardArticles.indexOf(article);
					showFragment(f, "Articles");
				}
			}
		} else {
			Object item = menuAdapter.getItem(position);

			if (item instanceof Settings) {
				Settings menuSetting = (Settings) item;

				// Tapping the already selected setting with an empty search field changes nothing;
				// otherwise the search is cleared and the feed reloaded.
				if (searchField.getText().toString().isEmpty() && menuAdapter.selectedSetting == menuSetting)
					return;

				searchField.setText("");
				menuAdapter.searchText = null;
				menuAdapter.selectedSetting = menuSetting;
				reloadArticles();
				closeSearchDrawer();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Toggles the drawer by hand with the same alpha and menu-state handling as the drawer
			// toggle's callbacks.
			case R.id.menu_search:
				if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					((LeftMenuActivity)getActivity()).setSearchMenuOpen(false);
					drawerLayout.closeDrawer(Gravity.RIGHT);
					drawerOpen = false;
					setActionBarAlpha(savedAlpha);
				} else {
					((LeftMenuActivity)getActivity()).setSearchMenuOpen(true);
					drawerLayout.openDrawer(Gravity.RIGHT);
					drawerOpen = true;
					setActionBarAlpha(255);
				}

				return true;
			case android.R.id.home:
				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads at least one page and otherwise the current depth, so posts
		// loaded by paging stay loaded.
		if (loadedCount < pageSize)
			loadedCount = pageSize;

		loadArticles(loadedCount);
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState observableScrollState) {

	}

	@Override
	public void onScrollChanged(int scrollPos, boolean firstScroll, boolean dragging) {

		// The header moves at half the scroll speed, e.g. scroll 200 moves it up 100 pixels.
		ViewCompat.setTranslationY(parallaxView, -scrollPos / 2);

		int alpha = 255;

		// fade the action bar in while the header scrolls out of view
		if (!drawerOpen && parallaxSpacer.getVisibility() == View.VISIBLE && scrollPos < (scrollThreshold - 50)) {
			alpha = 0;

			if (scrollPos > ((scrollThreshold - 50) - 100)) {
				// The ramp is capped at 100 pixels, e.g. scroll 400 gives 50 / 100 * 255, which is
				// 127.
				alpha = (int)(((scrollPos - ((scrollThreshold - 50) - 100)) > 100 ? 100 : (scrollPos - ((scrollThreshold - 50) - 100))) / 100d * 255);
			}
		}

		setActionBarAlpha(alpha);
	}

	/**
	 * Follows the same branches as loadArticles and builds the request URLs for the current
	 * loadedCount, leaving out any URL that comes back null.
	 */
	@Override
	public List<HashMap<String,String>> getRequestLog() {
		List<HashMap<String,String>> logs = new ArrayList<HashMap<String, String>>();

		if(hasSearchQuery()) {
			String searchUrl = WebServiceHelper.getInstance().buildSearchUrl(loadedCount, menuAdapter.searchText);

			if (searchUrl != null) {
				HashMap<String,String> searchLog = new HashMap<String, String>();
				searchLog.put("Articles Video Query URL", searchUrl);
				logs.add(searchLog);
			}

			if (menuAdapter.selectedSetting == null || !menuAdapter.selectedSetting.isVideoType()) {
				String mainUrl = WebServiceHelper.getInstance().buildQueryUrl(loadedCount, menuAdapter.searchText);

				if (mainUrl != null) {
					HashMap<String,String> mainLog = new HashMap<String, String>();
					mainLog.put("Articles Query URL", mainUrl);
					logs.add(mainLog);
				}
			}
		} else if (feedType == FeedType.Setting && menuAdapter.selectedSetting != null) {
			String searchUrl = WebServiceHelper.getInstance().buildLimitUrl(loadedCount, menuAdapter.selectedSetting);

			if (searchUrl != null) {
				HashMap<String,String> mainLog = new HashMap<String, String>();
				mainLog.put("Articles Settings URL", searchUrl);
				logs.add(mainLog);
			}
		}

		return logs;
	}
}
