/*
 * Launches MainActivity through the package's launcher intent and checks tab switching and the
 * type extra, the drawer entries when logged out and logged in, logout, the day/night switch that
 * recreates the screen, back twice to exit, the timed launch tasks against the test server, and
 * the home-watcher receiver's lifetime. The @Before method resets login, theme and static
 * ResourceUtils fields, because singletons and statics outlive each test. Time is moved with the
 * main looper shadow, and some checks need real sleeps.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AppCompatDelegate;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.bean.KtPatch;
import com.nornenix.ebook.app.bean.News;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.receiver.HomeWatcherReceiver;
import com.nornenix.ebook.app.ui.activity.ChangeNightModeActivity;
import com.nornenix.ebook.app.ui.activity.DownloadManagerActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.MyBookListActivity;
import com.nornenix.ebook.app.ui.activity.MyFootprintActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.SetActivity;
import com.nornenix.ebook.app.ui.activity.TopRankFragment;
import com.nornenix.ebook.app.ui.book.ReadSettings;
import com.nornenix.ebook.app.ui.fragment.CityFragment;
import com.nornenix.ebook.app.ui.fragment.DiscoverFragment;
import com.nornenix.ebook.app.ui.fragment.ShelfFragment;
import com.nornenix.ebook.app.utils.PreferenceUtils;
import com.nornenix.ebook.app.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity from the launcher: tabs, drawer, day/night, back, launch tasks, home watcher. */
public class MainScreenTest extends AppTest {

    /**
     * Each test starts logged out and in day mode. themeChanging and lastTabIndex are statics that
     * the day/night test changes, so they are reset here before the next launch reads them.
     */
    @Before
    public void loggedOutDay() {
        if (UserManager.getInstance().isLogin()) {
            UserManager.getInstance().logout(null);
        }
        PreferenceUtils.getInstance().putBoolean("SP_THEME_MODE_KEY", false);
        ResourceUtils.themeChanging = false;
        ResourceUtils.lastTabIndex = 0;
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static ActivityController<MainActivity> launch() {
        // The launcher intent is resolved from the package manifest, so asserting its class also
        // checks that the manifest's launcher entry is MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks a view past the click guard and returns the activity it started. */
    private static Intent click(Activity activity, int id) {
        // 600 ms passes first so the click guard lets the click through. The 10 ms after lets a
        // posted start run before the queue is read.
        idle(600);
        activity.findViewById(id).performClick();
        idle(10);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * At most one added, non-hidden fragment is allowed, and the method asserts this. It returns
     * null when no tab is shown.
     */
    private static Fragment shown(MainActivity activity) {
        Fragment visible = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isHidden()) {
                assertNull("one tab shown", visible);
                visible = f;
            }
        }
        return visible;
    }

    /**
     * The texts of every dialog still showing are joined together; dismissed dialogs are skipped.
     */
    private static String shownDialogText() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                sb.append(texts(d.getWindow().getDecorView()));
            }
        }
        return sb.toString();
    }

    @Test
    public void tabsAndIntentTypes() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        idle(10);
        // The shelf is the tab shown on launch.
        assertTrue(shown(a) instanceof ShelfFragment);
        // Buttons and tab classes are paired by index. Each click must show exactly that fragment
        // and mark its own button selected.
        int[] buttons = {R.id.main_book_city_bt, R.id.main_book_list_bt, R.id.main_book_discover_bt, R.id.main_book_shelf_bt};
        Class<?>[] tabs = {CityFragment.class, TopRankFragment.class, DiscoverFragment.class, ShelfFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            a.findViewById(buttons[i]).performClick();
            idle(10);
            assertTrue(tabs[i].isInstance(shown(a)));
            assertTrue(a.findViewById(buttons[i]).isSelected());
        }
        assertEquals(View.GONE, a.findViewById(R.id.main_book_discover_bt_tag_image).getVisibility());

        // The types map to tabs by index: 1002 to the book city, 1001 to the shelf, and both 1003
        // and an unknown 4711 to the book city. The loop before ends on the shelf, so the first
        // switch is a real change of tab.
        int[] types = {1002, 1001, 1003, 4711};
        Class<?>[] opened = {CityFragment.class, ShelfFragment.class, CityFragment.class, CityFragment.class};
        for (int i = 0; i < types.length; i++) {
            c.newIntent(new Intent(a, MainActivity.class).putExtra("type", types[i]));
            idle(10);
            assertTrue("type " + types[i], opened[i].isInstance(shown(a)));
        }
    }

    @Test
    public void drawerItems() throws Exception {
        MainActivity a = launch().get();
        // While logged out, both the login entry and the book-list entry open LoginActivity.
        assertEquals(LoginActivity.class.getName(), click(a, R.id.function_navigation_login).getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), click(a, R.id.function_navigation_mybooklist).getComponent().getClassName());
        assertEquals(MyFootprintActivity.class.getName(), click(a, R.id.function_navigation_myfootprint).getComponent().getClassName());
        assertEquals(DownloadManagerActivity.class.getName(), click(a, R.id.function_navigation_cache_manager).getComponent().getClassName());
        assertEquals(MyNewsActivity.class.getName(), click(a, R.id.function_navigation_news).getComponent().getClassName());
        assertEquals(SetActivity.class.getName(), click(a, R.id.function_navigation_set).getComponent().getClassName());
        Intent share = click(a, R.id.function_navigation_share_friend);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        Intent feedback = click(a, R.id.function_navigation_feedback);
        // The feedback entry opens a URI on the test server whose path starts with
        // /feedback?content=.
        assertTrue(feedback.getDataString(), feedback.getDataString().startsWith(server.baseUrl() + "/feedback?content="));
        assertEquals("market://details?id=" + a.getPackageName(), click(a, R.id.function_navigation_evaluate).getDataString());

        // After login the drawer head shows the user name and its tag dot, and the book-list entry
        // opens the list itself.
        UserManager.getInstance().login("reader", "reader123");
        waitFor(() -> a.findViewById(R.id.function_navigation_head_layout).getVisibility() == View.VISIBLE);
        assertTrue(texts(a.findViewById(R.id.function_navigation_head_layout)).contains("reader"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.function_navigation_tag_image).getVisibility());
        assertEquals(MyBookListActivity.class.getName(), click(a, R.id.function_navigation_mybooklist).getComponent().getClassName());
        idle(600);
        a.findViewById(R.id.function_navigation_user_info_layout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult account = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MyAccountActivity.class.getName(), account.intent.getComponent().getClassName());
        // The account screen is started for a result with request code 100.
        assertEquals(100, account.requestCode);

        click(a, R.id.function_navigation_logout);
        // Logout asks first, and only the dialog's confirm logs out and shows the login layout
        // again.
        assertTrue(shownDialogText().contains(a.getString(R.string.main_is_logout_txt)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tips_confirm).performClick();
        idle(10);
        assertFalse(UserManager.getInstance().isLogin());
        assertEquals(View.VISIBLE, a.findViewById(R.id.function_navigation_login_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.function_navigation_tag_image).getVisibility());
    }

    @Test
    public void dayNightToggle() throws Exception {
        // Push is turned on here so the test can check later that recreating the screen does not
        // stop push work.
        ReadSettings.getInstance().setPushEnabled(true);
        ActivityController<MainActivity> first = launch();
        MainActivity a = first.get();
        // The list tab is chosen before the switch, and the recreated screen must show that tab
        // again with the drawer open.
        a.findViewById(R.id.main_book_list_bt).performClick();
        idle(600);
        a.findViewById(R.id.function_navigation_mode_layout).performClick();
        idle(10);
        assertTrue(a.isFinishing());
        assertTrue(PreferenceUtils.getInstance().getBoolean("SP_THEME_MODE_KEY", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        List<String> started = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        // Every queued started activity is drained, since the switch starts both a new
        // MainActivity and ChangeNightModeActivity.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
            intents.add(i);
        }
        assertTrue(started.toString(), started.contains(MainActivity.class.getName()));
        assertTrue(started.toString(), started.contains(ChangeNightModeActivity.class.getName()));

        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                intents.get(started.indexOf(MainActivity.class.getName()))).setup();
        MainActivity b = again.get();
        assertTrue(((DrawerLayout) b.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        assertTrue(shown(b) instanceof TopRankFragment);
        assertEquals(Configuration.UI_MODE_NIGHT_YES, b.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(b.getString(R.string.app_model_day_txt), texts(b.findViewById(R.id.function_navigation_mode_txt)).get(0));
        // The old screen goes while the new one, which skipped push setup, takes over: push stays on.
        first.pause().stop().destroy();
        // Destroying the old screen must not log stopWork under the PushManager tag.
        assertFalse(ShadowLog.getLogsForTag("PushManager").toString().contains("stopWork"));
        // Window focus on the new screen clears the themeChanging flag.
        again.windowFocusChanged(true);
        assertFalse(ResourceUtils.themeChanging);

        ActivityController<ChangeNightModeActivity> mode = Robolectric.buildActivity(ChangeNightModeActivity.class,
                intents.get(started.indexOf(ChangeNightModeActivity.class.getName()))).setup();
        ImageView moon = (ImageView) mode.get().findViewById(R.id.change_night_mode_imageview);
        assertEquals(R.drawable.moon, shadowOf(moon.getDrawable()).getCreatedFromResId());
        // The mode screen stays up after gaining focus, and it finishes once 2100 ms of looper
        // time have passed.
        mode.windowFocusChanged(true);
        assertFalse(mode.get().isFinishing());
        idle(2100);
        assertTrue(mode.get().isFinishing());
    }

    @Test
    public void backClosesDrawerThenExitsOnSecondPress() throws Exception {
        MainActivity a = launch().get();
        Activity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        a.findViewById(R.id.main_toolbar_head_layout).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back press only closes the drawer, so no exit toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());

        a.onBackPressed();
        // With the drawer shut, one back press shows the exit hint. A second press inside the
        // window finishes this screen and the other activity and kills the process.
        assertEquals(a.getString(R.string.main_logout_txt), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertTrue(other.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as frames would. */
    private static void settle(DrawerLayout drawer) {
        // 100 steps of 16 ms give the drawer 1.6 s of frames to finish sliding.
        for (int i = 0; i < 100; i++) {
            idle(16);
            drawer.computeScroll();
        }
    }

    @Test
    public void lateSecondBackOnlyToastsAgain() throws Exception {
        MainActivity a = launch().get();
        a.onBackPressed();
        // A real 2.1 s sleep, not looper time, passes the exit window, so the second press only
        // shows the toast again.
        Thread.sleep(2100);
        a.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(a.isFinishing());
    }

    @Test
    public void launchTasksReachTheServer() throws Exception {
        CollectBook book = new CollectBook();
        book.setCollectId("1001");
        book.setName("青锋录");
        // A shelf book saved before launch gives the later sync upload an id, 1001, to contain.
        book.save();
        UserManager.getInstance().login("reader", "reader123");
        waitFor(() -> UserManager.getInstance().isLogin());
        ReadSettings.getInstance().setPushEnabled(true);
        ShadowLog.clear();

        MainActivity a = launch().get();
        // Launch shows dialogs with the server's notices, and push work is started because push
        // was turned on.
        waitFor(() -> shownDialogText().contains("书城改版") && shownDialogText().contains("雨夜谜案"));
        assertTrue(ShadowLog.getLogsForTag("PushManager").toString().contains("startWork"));

        // 50 s of looper time reaches the patch task, which must store two KtPatch rows and write
        // patch-2.apk into the app's data dir.
        idle(50000);
        File patch = new File(a.getApplicationInfo().dataDir, "patch-2.apk");
        waitFor(() -> DataSupport.findAll(KtPatch.class).size() == 2 && patch.isFile());

        View navNews = a.findViewById(R.id.function_navigation_news_tag_image);
        assertEquals(View.GONE, navNews.getVisibility());
        // 20 more seconds reach the news check. After it, both the drawer and toolbar dots show
        // and two News rows are stored.
        idle(20000);
        waitFor(() -> navNews.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
        assertEquals(2, DataSupport.findAll(News.class).size());

        assertNull(server.syncedData("reader"));
        // 110 more seconds, 180 s after launch in all, bring the sync that sends the reader's
        // data, including the book id, to the server.
        idle(110000);
        waitFor(() -> server.syncedData("reader") != null);
        assertTrue(server.syncedData("reader").contains("1001"));

        // A second start finds the unread news in the store; with push off it loads the server's
        // push setting (on), stores it and starts push work.
        ReadSettings.getInstance().setPushEnabled(false);
        // The log is cleared so that the startWork from the first launch cannot satisfy the next
        // wait.
        ShadowLog.clear();
        MainActivity b = launch().get();
        waitFor(() -> b.findViewById(R.id.function_navigation_news_tag_image).getVisibility() == View.VISIBLE);
        waitFor(() -> ShadowLog.getLogsForTag("PushManager").toString().contains("startWork"));
        assertTrue(ReadSettings.getInstance().isPushEnabled());
    }

    @Test
    public void homeWatcherRegisteredWhileScreenLives() throws Exception {
        ActivityController<MainActivity> c = launch();
        // A live screen registers exactly one HomeWatcherReceiver, and destroying the screen
        // unregisters it.
        assertEquals(1, homeWatchers());
        c.destroy();
        assertEquals(0, homeWatchers());
    }

    private static int homeWatchers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            // Only a HomeWatcherReceiver whose filter has both the close-system-dialogs and
            // screen-off actions is counted.
            if (w.getBroadcastReceiver() instanceof HomeWatcherReceiver && f.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
                    && f.hasAction(Intent.ACTION_SCREEN_OFF)) {
                n++;
            }
        }
        return n;
    }

    /** Type 1003 loads the shown book city again from the server; 1002 only shows it. */
    @Test
    public void type1003ReloadsTheBookCity() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.findViewById(R.id.main_book_city_bt).performClick();
        waitFor(() -> a.findViewById(R.id.fragment_city_main_recyclerview) != null
                && ((RecyclerView) a.findViewById(R.id.fragment_city_main_recyclerview)).getAdapter().getItemCount() > 0);
        // The request count for /api/home is taken as a baseline once the book city has shown its
        // items.
        int loads = server.requests("/api/home");
        c.newIntent(new Intent(a, MainActivity.class).putExtra("type", 1003));
        waitFor(() -> server.requests("/api/home") == loads + 1);
        c.newIntent(new Intent(a, MainActivity.class).putExtra("type", 1002));
        // A real sleep followed by idling gives a reload time to reach the server, so an unchanged
        // count shows that 1002 did not reload.
        Thread.sleep(500);
        idle(10);
        assertEquals(loads + 1, server.requests("/api/home"));
    }
}
