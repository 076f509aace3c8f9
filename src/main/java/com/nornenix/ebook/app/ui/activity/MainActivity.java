/*
 * Runs the app's home screen: four tabs backed by fragments that are hidden and shown rather than
 * replaced, a navigation drawer with account, message and settings entries, and a day/night switch
 * that restarts the activity. onCreate finds views first, then sets up fragments, then starts
 * launch-time background work. That order matters because switchTab, refreshLoginState and
 * updateModeLabel all use views found in initViews. Saved state, onNewIntent and tab clicks all
 * write selectedTab, and switchTab turns it into currentTab. The static
 * ResourceUtils.themeChanging flag links the old and new instances during a theme switch, so
 * one-time startup work is skipped and scheduled tasks stay alive until the new window gains
 * focus.
 */
package com.nornenix.ebook.app.ui.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.nornenix.ebook.app.R;
import com.nornenix.ebook.app.app.AppNavigator;
import com.nornenix.ebook.app.config.AppHelper;
import com.nornenix.ebook.app.config.CacheDownloader;
import com.nornenix.ebook.app.config.SiteConfig;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.bean.User;
import com.nornenix.ebook.app.data.loader.PromotionLoader;
import com.nornenix.ebook.app.receiver.HomeWatcherReceiver;
import com.nornenix.ebook.app.receiver.NetworkReceiver;
import com.nornenix.ebook.app.tinker.SampleApplicationLike;
import com.nornenix.ebook.app.ui.NoBackBaseActivity;
import com.nornenix.ebook.app.ui.book.BookTaskExecutor;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.fragment.CityFragment;
import com.nornenix.ebook.app.ui.fragment.DiscoverFragment;
import com.nornenix.ebook.app.ui.fragment.ShelfFragment;
import com.nornenix.ebook.app.utils.AppConstants;
import com.nornenix.ebook.app.utils.EventMessage;
import com.nornenix.ebook.app.utils.NetworkToast;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;
import com.nornenix.ebook.app.utils.SafeClickListener;
import com.nornenix.ebook.app.utils.ToastUtils;
import com.nornenix.ebook.app.widget.DialogTips;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MainActivity extends NoBackBaseActivity {
	
	/**
	 * Static, so delayed tasks posted by one instance outlive it across a theme restart; onDestroy
	 * clears its queue only outside a theme switch.
	 */
	private static Handler mainHandler = new Handler();
	private HomeWatcherReceiver homeWatcher;
	private NetworkReceiver networkReceiver = new NetworkReceiver();
	
	private LinearLayout headLayout;
	private LinearLayout loginLayout;
	private ImageView navHeadImage;
	private TextView nameText;
	private ImageView toolbarHeadImage;
	private RelativeLayout toolbarHeadLayout;
	private ImageView toolbarNewsTagImage;
	private ImageView navNewsTagImage;
	private ImageView navTagImage;
	private TextView modeText;

	/**
	 * selectedTab is the requested tab and currentTab the one on screen; -1 means none yet, so the
	 * first switchTab always commits a transaction and hides nothing.
	 */
	private int selectedTab = -1;
	private int currentTab = -1;
	/**
	 * Indexes match tabFragments: 0 shelf, 1 city, 2 rank list, 3 discover.
	 */
	private Button[] tabButtons;
	private Fragment[] tabFragments;
	private ShelfFragment bookShelfFragment;
	private CityFragment bookCityFragment;
	private TopRankFragment bookListFragment;
	private DiscoverFragment discoverFragment;
	private DrawerLayout drawerLayout;

	/**
	 * Milliseconds of the last back press that showed the exit toast; it starts at 0, so the first
	 * press always toasts.
	 */
	private long lastBackPressTime;
	private ImageView discoverTagImage;
	/**
	 * Mirrors the stored preference; true once the discover tab has been visited, after which its
	 * badge stays hidden.
	 */
	private boolean gameTagShown;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initWindow();
		setContentView(R.layout.activity_main);
		ResourceUtils.init(this);
		initViews();
		// Must run after initViews, because switchTab changes button selection and toolbar
		// visibility.
		initFragments(savedInstanceState);
		initThirdParty();
		// Relies on modeText, which initNavigationViews assigns during initViews.
		updateModeLabel();
		registerHomeWatcher();
		// Pairs with the unregister in onDestroy; every created instance registers both receivers
		// once.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private void registerHomeWatcher() {
		homeWatcher = new HomeWatcherReceiver();
		IntentFilter homeFilter = new IntentFilter();
		homeFilter.addAction(Intent.ACTION_SCREEN_ON);
		homeFilter.addAction(Intent.ACTION_SCREEN_OFF);
		homeFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(homeWatcher, homeFilter);
	}

	private void initThirdParty() {
		// Skipped while a theme restart is in progress, so the update check, patch check, news
		// sync, push setup, user-data sync and promotion load run once per real launch rather than
		// once per instance.
		if (!ResourceUtils.themeChanging) {
			AppHelper.checkAppUpdate(this, mainHandler,false);

			// The delays of 50 s, 70 s and 180 s stagger background work well after startup; all
			// three tasks run on mainHandler and can be cancelled together in onDestroy.
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppHelper.checkTinkerPatch(MainActivity.this);
				}
			}, 50000);

			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AppHelper.syncNews(true);
				}
			}, 70000);

			// When push is already enabled the service starts at once; otherwise the push config
			// is loaded with the shared handler.
			if (ReadSettings.getInstance().isPushEnabled()) {
				PushManager.startWork(getApplication(), 0, "YOUR_BAIDU_PUSH_API_KEY");
			} else {
				ReadSettings.getInstance().loadPushConfig(this, mainHandler);
			}

			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(UserManager.getInstance().needSyncData())
					AppHelper.syncUserData(MainActivity.this);
				}
			}, 180000);

			new PromotionLoader().load(this);
		}
		// Runs for every instance, theme restarts included, because the badge views belong to this
		// instance's layout.
		checkUnreadNews();
	}

	// 检测本地是否存在未读消息
	private void checkUnreadNews() {
		// The query runs on a background executor, and only the badge update is posted back to the
		// UI thread.
		BookTaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Loads every stored message; the first one whose delete field is the string
					// "false" and that is unread shows the badge and ends the scan. If none match,
					// the badge is left as it was.
					List<News> news = DataSupport.findAll(News.class);
					for (News n : news) {
						if ("false".equals(n.getDelete()) && !n.isRead()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setNewsTagVisible(true);
								}
							});
							return;
						}
					}
				} catch (Exception e) {
					// A failed query only logs, leaving the badge unchanged.
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A missing type defaults to 1001, which selects the shelf. 1002 selects the city tab, and
		// 1003 does the same but first reloads the city content. Any other value keeps the current
		// selection, and switchTab still runs.
		final int requestType = intent.getIntExtra("type", 1001);
		runOnUiThread(new Runnable() {
			public void run() {
				if (1001 == requestType) {
					selectedTab = 0;
				} else if(1002 == requestType) {
					selectedTab = 1;
				}else if(1003 == requestType) {
					selectedTab=1;
					if(bookCityFragment!=null) bookCityFragment.reload();
				}
				switchTab();
			}
		});
	}

	@Override
	protected void onEventCallback(EventMessage event) {
		String eventKey = event.getAction();
		// The Boolean events below unbox their data directly and so expect a non-null Boolean. The
		// news-message event alone checks for null, and null leaves the badges as they are.
		if ("main_headview_is_visible".equals(eventKey)) {
			boolean visible = (Boolean) event.getData();
			toolbarHeadLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		} else if ("login_action".equals(eventKey)) {
			refreshLoginState();
		} else if ("CONNECTION_CHANGE_KEY".equals(eventKey)) {
			if ((Boolean) event.getData()) {
				// 网络连接改变时尝试重新登录
				if (UserManager.getInstance().getUser() != null && !UserManager.getInstance().isLogin()) {
					UserManager.getInstance().login(UserManager.getInstance().getUser());
				}
			} else {
				NetworkToast.show(MainActivity.this, ResourceUtils.getString(R.string.app_network_change_txt));
			}
		} else if (AppConstants.EVENT_DRAWER_LOCK.equals(eventKey)) {
			if ((Boolean) event.getData()) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			} else {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		} else if (AppConstants.EVENT_REFRESH_THEME.equals(eventKey)) {
			// Resources are refreshed for this activity before the shelf re-themes, so the shelf
			// reads the updated values.
			SampleApplicationLike.getAppClient().refreshResources(this);
			if (bookShelfFragment != null) {
				bookShelfFragment.refreshTheme();
			}
		} else if (AppConstants.NEWS_NEW_MESSAGE_EVENT.equals(eventKey)) {
			if (event.getData() != null) {
				setNewsTagVisible((Boolean) event.getData());
			}
		}
	}

	/**
	 * The toolbar badge is shared by unread news and new notices, so hiding the news badge hides
	 * the toolbar one only when no notice is pending. The drawer's news badge follows the flag
	 * directly.
	 */
	private void setNewsTagVisible(boolean visible) {
		if (visible) {
			toolbarNewsTagImage.setVisibility(View.VISIBLE);
			navNewsTagImage.setVisibility(View.VISIBLE);
		} else {
			if (!UserManager.getInstance().hasNewNotice()) {
				toolbarNewsTagImage.setVisibility(View.GONE);
			}
			navNewsTagImage.setVisibility(View.GONE);
		}
	}

	@Override
	protected int getToolBarMenuView() {
		return 0;
	}

	@Override
	protected void onItemMenuSelected(MenuItem item) {
	}

	private void initViews() {
		tabButtons = new Button[4];
		tabButtons[0] = (Button) findViewById(R.id.main_book_shelf_bt);
		tabButtons[1] = (Button) findViewById(R.id.main_book_city_bt);
		tabButtons[2] = (Button) findViewById(R.id.main_book_list_bt);
		tabButtons[3] = (Button) findViewById(R.id.main_book_discover_bt);
		// The discover tab appears only when the site config enables it; otherwise its layout is
		// gone and discoverTagImage stays null.
		if (SiteConfig.getInstance().isDiscoverEnabled()) {
			tabButtons[3].setText(SiteConfig.getInstance().getDiscoverTitle());
			// Type "1" uses the discover icon and any other type uses the game icon.
			// setCompoundDrawables draws nothing without bounds, so the bounds are set to the
			// drawable's minimum size.
			if ("1".equals(SiteConfig.getInstance().getDiscoverType())) {
				Drawable drawable = getResources().getDrawable(R.drawable.selector_main_tab_discover);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tabButtons[3].setCompoundDrawables(null, drawable, null, null);
			} else {
				Drawable drawable = getResources().getDrawable(R.drawable.selector_main_tab_game);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				tabButtons[3].setCompoundDrawables(null, drawable, null, null);
			}
			findViewById(R.id.main_book_discover_layout).setVisibility(View.VISIBLE);

			discoverTagImage = (ImageView) findViewById(R.id.main_book_discover_bt_tag_image);
			gameTagShown = PreferenceUtils.getInstance().getBoolean("SP_IS_VISIBLE_GAME_TAG_VIEW_KEY", false);
			// The badge shows until the stored flag becomes true, which switchTab does on the
			// first visit to tab 3.
			discoverTagImage.setVisibility(gameTagShown ? View.GONE : View.VISIBLE);
		} else {
			findViewById(R.id.main_book_discover_layout).setVisibility(View.GONE);
		}

		toolbarNewsTagImage = (ImageView) findViewById(R.id.main_toolbar_news_tag_image);
		navNewsTagImage = (ImageView) findViewById(R.id.function_navigation_news_tag_image);
		toolbarHeadImage = (ImageView) findViewById(R.id.main_toolbar_head_image);
		toolbarHeadLayout = (RelativeLayout) findViewById(R.id.main_toolbar_head_layout);
		toolbarHeadLayout.setOnClickListener(navClickListener);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The mode toggle that triggers a theme restart sits in this drawer, so the new instance
		// reopens the drawer to keep the user where they were.
		if (ResourceUtils.themeChanging && !drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.openDrawer(Gravity.START);
		}

		initNavigationViews();
		// Runs after initNavigationViews because it uses the drawer's head, login and tag views.
		refreshLoginState();
	}

	private void initFragments(Bundle savedInstanceState) {
		// After a restore the old fragments are still in the FragmentManager under their
		// class-name tags, the same tags switchTab adds them with. Looking them up prevents a
		// second copy of each from being added.
		if (savedInstanceState != null) {
			FragmentManager fm = getSupportFragmentManager();
			bookShelfFragment = (ShelfFragment) fm.findFragmentByTag(ShelfFragment.class.getName());
			bookCityFragment = (CityFragment) fm.findFragmentByTag(CityFragment.class
					.getName());
			bookListFragment = (TopRankFragment) fm.findFragmentByTag(TopRankFragment.class
					.getName());
			discoverFragment = (DiscoverFragment) fm.findFragmentByTag(DiscoverFragment.class
					.getName());
			selectedTab = savedInstanceState.getInt("index");
		}

		if (bookShelfFragment == null) {
			bookShelfFragment = new ShelfFragment();
		}
		if (bookCityFragment == null) {
			bookCityFragment = new CityFragment();
		}
		if (bookListFragment == null) {
			bookListFragment = new TopRankFragment();
		}
		if (discoverFragment == null) {
			discoverFragment = new DiscoverFragment();
		}
		tabFragments = new Fragment[] { bookShelfFragment, bookCityFragment, bookListFragment,
				discoverFragment };

		// Without saved state, the tab comes from ResourceUtils.lastTabIndex, which the mode
		// toggle sets before restarting so the new instance reopens the same tab.
		if (selectedTab == -1) {
			selectedTab = ResourceUtils.lastTabIndex;
		}
		switchTab();
	}

	public void onTabClicked(View view) {
		int tabCount = tabButtons.length;
		for (int i = 0; i < tabCount; i++) {
			// A view that matches no tab button leaves the selection unchanged.
			if (view.getId() == tabButtons[i].getId()) {
				selectedTab = i;
				switchTab();
				break;
			}
		}
	}

	private void switchTab() {
		// Example: currentTab 0 and selectedTab 2 hide the shelf, add the rank list under its
		// class-name tag if it is not yet added, show it, and commit. commitAllowingStateLoss lets
		// this run even after state is saved, as a new intent can arrive then.
		if (currentTab != selectedTab) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (currentTab >= 0) {
				transaction.hide(tabFragments[currentTab]);
			}
			if (!tabFragments[selectedTab].isAdded()) {
				transaction.add(R.id.fragment_container, tabFragments[selectedTab],
						tabFragments[selectedTab].getClass().getName());
			}
			transaction.show(tabFragments[selectedTab]).commitAllowingStateLoss();
		}
		// Button highlighting is updated even when the tab has not changed, so a repeated
		// selection keeps the right button marked.
		if (currentTab >= 0) {
			tabButtons[currentTab].setSelected(false);
		}
		tabButtons[selectedTab].setSelected(true);
		currentTab = selectedTab;

		// The toolbar head is hidden on the city tab and shown elsewhere; the
		// main_headview_is_visible event can override this later.
		if (currentTab == 1) {
			toolbarHeadLayout.setVisibility(View.GONE);
		} else {
			toolbarHeadLayout.setVisibility(View.VISIBLE);
		}

		if (currentTab == 3 && !gameTagShown) {
			discoverTagImage.setVisibility(View.GONE);
			PreferenceUtils.getInstance().putBoolean("SP_IS_VISIBLE_GAME_TAG_VIEW_KEY", true);
			gameTagShown = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the requested tab under "index", which initFragments reads back.
		super.onSaveInstanceState(outState); outState.putInt("index", selectedTab);
	}

	/**
	 * Back first closes an open drawer, then leaves shelf edit mode, and only then counts toward
	 * exit.
	 */
	private void handleBack() {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
			return;
		}

		if (bookShelfFragment != null && bookShelfFragment.isEditMode()) {
			bookShelfFragment.setEditMode(false, -1);
			return;
		}

		// 两秒内再次按返回键才退出
		if (System.currentTimeMillis() - lastBackPressTime > 2000) {
			ToastUtils.show(MainActivity.this, ResourceUtils.getString(R.string.main_logout_txt));
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// The exit sequence finishes the activity, tells the analytics agent the process is
			// ending, stops all cache downloads, exits through the navigator, and finally kills
			// the process.
			super.onBackPressed();
			com.umeng.analytics.MobclickAgent.onKillProcess(this);
			CacheDownloader.getInstance().stopAll();
			AppNavigator.getInstance().exit(MainActivity.this);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	private void refreshLoginState() {
		if (UserManager.getInstance().isLogin()) {
			// INVISIBLE rather than GONE keeps the drawer header's size steady when switching
			// between the two layouts.
			headLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.INVISIBLE);

			User user = UserManager.getInstance().getUser();
			// An empty name leaves whatever text the view already holds.
			if (!TextUtils.isEmpty(user.getName())) {
				nameText.setText(user.getName());
			}
		} else {
			headLayout.setVisibility(View.INVISIBLE);
			loginLayout.setVisibility(View.VISIBLE);
			// When logged out, the toolbar avatar goes back to the default drawable.
			toolbarHeadImage.setImageResource(R.drawable.ham);
		}
		refreshTagState();
	}

	/**
	 * Mirrors setNewsTagVisible from the notice side: the toolbar badge is hidden only when the
	 * drawer's news badge is not showing, while navTagImage follows the notice flag alone.
	 */
	private void refreshTagState() {
		if (UserManager.getInstance().hasNewNotice()) {
			toolbarNewsTagImage.setVisibility(View.VISIBLE);
			navTagImage.setVisibility(View.VISIBLE);
		} else {
			if (navNewsTagImage.getVisibility() != View.VISIBLE) {
				toolbarNewsTagImage.setVisibility(View.GONE);
			}
			navTagImage.setVisibility(View.GONE);
		}
	}

	private void initNavigationViews() {
		headLayout = (LinearLayout) findViewById(R.id.function_navigation_head_layout);
		loginLayout = (LinearLayout) findViewById(R.id.function_navigation_login_layout);
		navHeadImage = (ImageView) findViewById(R.id.function_navigation_head_image);
		nameText = (TextView) findViewById(R.id.function_navigation_name_txt);

		navTagImage = (ImageView) findViewById(R.id.function_navigation_tag_image);

		modeText = (TextView) findViewById(R.id.function_navigation_mode_txt);

		TextView signText = (TextView) findViewById(R.id.function_navigation_login);
		// Selected state is set here, presumably for the view's selected styling or marquee
		// behavior.
		signText.setSelected(true);

		// Every drawer entry, plus the toolbar head set in initViews, goes to the single
		// navClickListener, which dispatches on view id.
		signText.setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_user_info_layout).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_logout).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_myfootprint).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_mybooklist).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_cache_manager).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_share_friend).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_feedback).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_news).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_evaluate).setOnClickListener(navClickListener);
		findViewById(R.id.function_navigation_set).setOnClickListener(navClickListener);

		findViewById(R.id.function_navigation_mode_layout).setOnClickListener(navClickListener);
	}

	private void updateModeLabel() {
		Drawable drawable;
		// The label offers the opposite mode: in night mode it shows the day icon and text, and
		// otherwise the night ones.
		if (SampleApplicationLike.getAppClient().isNight()) {
			drawable = getResources().getDrawable(R.drawable.lm_day);
			modeText.setText(ResourceUtils.getString(R.string.app_model_day_txt));
		} else {
			drawable = getResources().getDrawable(R.drawable.lm_night);
			modeText.setText(ResourceUtils.getString(R.string.app_model_night_txt));
		}
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		modeText.setCompoundDrawables(drawable, null, null, null);
	}

	private SafeClickListener navClickListener = new SafeClickListener() {
		@Override
		protected void onSafeClick(View view) {
			switch (view.getId()) {
			case R.id.main_toolbar_head_layout:
				drawerLayout.openDrawer(Gravity.START);
				break;
			case R.id.function_navigation_user_info_layout:
				Intent accountIntent = new Intent(MainActivity.this, MyAccountActivity.class);
				accountIntent.putExtra("isShowMessageTag", navNewsTagImage.getVisibility() == View.VISIBLE);
				// Request code 100 makes onActivityResult refresh the notice badges after the
				// account screen returns; the extra passes the current state of the news badge.
				AppNavigator.getInstance().startActivityForResult(MainActivity.this, accountIntent, 100);
				break;
			case R.id.function_navigation_logout:
				showTipsDialog(MainActivity.this, ResourceUtils.getString(R.string.main_is_logout_txt), new DialogTips.DialogConfirmListener() {
					@Override
					public void onConfirm() {
						UserManager.getInstance().logout(MainActivity.this);
					}
				}, null, true);
				break;
			case R.id.function_navigation_login:
				Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
				AppNavigator.getInstance().startActivity(MainActivity.this, loginIntent);
				break;
			case R.id.function_navigation_news:
				Intent messageIntent = new Intent(MainActivity.this, MyNewsActivity.class);
				AppNavigator.getInstance().startActivity(MainActivity.this, messageIntent);
				break;
			case R.id.function_navigation_myfootprint:
				Intent myFootprintIntent = new Intent(MainActivity.this, MyFootprintActivity.class);
				AppNavigator.getInstance().startActivity(MainActivity.this, myFootprintIntent);
				break;
			case R.id.function_navigation_mybooklist:
				// My book list needs a login, so logged-out users are sent to the login screen
				// instead.
				if (!UserManager.getInstance().isLogin()) {
					Intent bookLoginIntent = new Intent(MainActivity.this, LoginActivity.class);
					AppNavigator.getInstance().startActivity(MainActivity.this, bookLoginIntent);
				} else {
					Intent bookCollectIntent = new Intent(MainActivity.this, MyBookListActivity.class);
					AppNavigator.getInstance().startActivity(MainActivity.this, bookCollectIntent);
				}
				break;
			case R.id.function_navigation_cache_manager:
				Intent cacheIntent = new Intent(MainActivity.this, DownloadManagerActivity.class);
				MainActivity.this.startActivity(cacheIntent);
				break;
			case R.id.function_navigation_evaluate:
				SiteConfig.getInstance().openMarket(MainActivity.this);
				break;
			case R.id.function_navigation_share_friend:
				AppHelper.share(MainActivity.this, null, 1);
				break;
			case R.id.function_navigation_feedback:
				AppHelper.sendFeedback(MainActivity.this,ResourceUtils.getString(R.string.main_send_message_app_txt),"");
				break;
			case R.id.function_navigation_mode_layout:
				// Setting themeChanging makes the next instance skip initThirdParty and reopen the
				// drawer, and it keeps onDestroy from cancelling push work and delayed tasks.
				// lastTabIndex carries the current tab across the restart.
				ResourceUtils.themeChanging = true;
				ResourceUtils.lastTabIndex = currentTab;
				bookShelfFragment.prepareThemeChange();
				// The new mode is applied through AppCompatDelegate and saved under
				// SP_THEME_MODE_KEY, so the choice outlasts this session.
				if (SampleApplicationLike.getAppClient().isNight()) {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					PreferenceUtils.getInstance().putBoolean("SP_THEME_MODE_KEY", false);
				} else {
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					PreferenceUtils.getInstance().putBoolean("SP_THEME_MODE_KEY", true);
				}
				// This instance finishes without an exit animation, a new MainActivity starts with
				// a fade, and ChangeNightModeActivity is launched on top of it.
				finish();
				overridePendingTransition(0, 0);
				startActivity(new Intent(MainActivity.this, MainActivity.class));
				overridePendingTransition(R.anim.activity_enteralpha, R.anim.activity_exitalpha);
				startActivity(new Intent(MainActivity.this, ChangeNightModeActivity.class));
				overridePendingTransition(0, 0);
				break;
			case R.id.function_navigation_set:
				Intent setIntent = new Intent(MainActivity.this, SetActivity.class);
				AppNavigator.getInstance().startActivity(MainActivity.this, setIntent);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Focus arrives once the new instance is on screen, which ends the theme switch for later
		// onDestroy calls and later launches.
		if (hasFocus) {
			ResourceUtils.themeChanging = false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the account screen uses request code 100; other results are ignored here.
		if (requestCode == 100) {
			refreshTagState();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same condition that started push work in initThirdParty. On a theme switch the
		// new instance skips initThirdParty, so push work and the delayed launch tasks go on.
		if (ReadSettings.getInstance().isPushEnabled() && !ResourceUtils.themeChanging) {
			PushManager.stopWork(this);
		}
		if (!ResourceUtils.themeChanging) {
			mainHandler.removeCallbacksAndMessages(null);
		}
		unregisterReceiver(homeWatcher);
		unregisterReceiver(networkReceiver);
	}
}
