/*
 * Drives the account flows end to end under Robolectric. Each test builds MainActivity, clicks
 * through the navigation drawer into LoginActivity and the screens it starts, types into their
 * EditTexts, then waits for the toast the app shows once BookServer answers. open() turns the last
 * intent an activity started into a real activity. receiveResult hands a finished screen's result
 * back to its caller by hand, since Robolectric does not deliver it. The @Before logout resets the
 * shared UserManager singleton, and every click first advances the main looper so a guarded click
 * is not dropped.
 */
package com.nornenix.ebook.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.ebook.app.bean.CollectBook;
import com.nornenix.ebook.app.config.UserManager;
import com.nornenix.ebook.app.ui.activity.ForgetPasswordActivity;
import com.nornenix.ebook.app.ui.activity.LoginActivity;
import com.nornenix.ebook.app.ui.activity.MainActivity;
import com.nornenix.ebook.app.ui.activity.MyAccountActivity;
import com.nornenix.ebook.app.ui.activity.MyNewsActivity;
import com.nornenix.ebook.app.ui.activity.RegisterActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, password reset, register, account, logout and the user-data sync. */
public class AccountTest extends AppTest {

    /** Each test starts logged out, as the drawer's login button is shown only then. */
    @Before
    public void loggedOut() {
        // UserManager comes from getInstance(), so its login state outlives a test; without this a
        // previous test's login would hide the entry that login() clicks.
        UserManager.getInstance().logout(null);
    }

    static MainActivity main() {
        // The package's own launch intent starts MainActivity as a launcher would; setup() takes
        // it through create, start, resume and visible before get() returns it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Clicks past SafeClickListener's interval. */
    static void click(Activity a, int id) {
        // idleFor moves the shared main-looper clock on by a second and runs everything that falls
        // due, so pending posts from the previous step also run before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        a.findViewById(id).performClick();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent from the shadow's queue, so each call takes
        // the oldest start not yet taken; the class check fails early when a different screen was
        // opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static void toast(String expected) throws Exception {
        // Polls until the latest toast has exactly this text; any other text keeps the wait going
        // until waitFor's limit throws.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Lets background work finish and runs what it posted. */
    static void settle() throws Exception {
        // Four rounds of a 300 ms real sleep, each followed by an idle of the main looper, give
        // other threads about 1.2 s to post results and have those posts run.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(300);
            waitFor(() -> true);
        }
    }

    static String str(int id) {
        // Reads the app's string resource, so assertions on local checks follow the resource text
        // instead of copying it.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Opens LoginActivity from the drawer's login entry, fills both fields and presses login, then
     * returns without waiting; callers check the outcome with toast().
     */
    private LoginActivity login(MainActivity main, String account, String password) throws Exception {
        click(main, R.id.function_navigation_login);
        LoginActivity login = open(main, LoginActivity.class);
        type(login, R.id.login_account_et, account);
        type(login, R.id.login_password_et, password);
        click(login, R.id.login_login_bt);
        return login;
    }

    @Test
    public void loginShowsUserInDrawerAndWrongPasswordShowsServerError() throws Exception {
        MainActivity main = main();
        // An empty password is rejected before any request, with the app's own null-field message
        // from resources.
        LoginActivity login = login(main, "reader", "");
        toast(str(R.string.login_account_or_pwd_null_txt));
        // A wrong password does reach the server, and the server's error text comes back as the
        // toast while the screen stays open for another try.
        type(login, R.id.login_password_et, "wrong");
        click(login, R.id.login_login_bt);
        toast("账号或密码错误");
        assertFalse(login.isFinishing());
        // Logged in by e-mail, the drawer shows the server's user name.
        type(login, R.id.login_account_et, "reader@example.com");
        type(login, R.id.login_password_et, "reader123");
        click(login, R.id.login_login_bt);
        toast(str(R.string.login_login_success_txt));
        // A successful login finishes LoginActivity and shows the drawer head with the user's
        // name.
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_head_layout).getVisibility());
        assertEquals("reader", ((TextView) main.findViewById(R.id.function_navigation_name_txt)).getText().toString());
        assertFalse(UserManager.getInstance().isPurchased());
    }

    @Test
    public void forgetPasswordChecksFieldsResetsAndNewPasswordLogsIn() throws Exception {
        MainActivity main = main();
        // Both fields are empty only to get onto LoginActivity; the null-field toast this produces
        // is not checked.
        LoginActivity login = login(main, "", "");
        click(login, R.id.forget_password_bt);
        ForgetPasswordActivity forget = open(login, ForgetPasswordActivity.class);
        // The forget screen's checks, traced in this order: empty account or e-mail, missing new
        // password, then mismatched confirmation. All three are local and are answered from
        // resources.
        click(forget, R.id.login_login_bt);
        toast(str(R.string.login_account_or_email_null_txt));
        type(forget, R.id.login_account_et, "bookworm");
        type(forget, R.id.login_email_et, "worm@example.com");
        click(forget, R.id.login_login_bt);
        toast(str(R.string.please_input_new_password));
        type(forget, R.id.register_password_et, "new5555");
        type(forget, R.id.register_password_affirm_et, "new5556");
        click(forget, R.id.login_login_bt);
        toast(str(R.string.register_pwd_inconformity_txt));
        // The e-mail changes and the confirmation is fixed in one step, so the remaining failure
        // can only be the server's account and e-mail match.
        type(forget, R.id.login_email_et, "other@example.com");
        type(forget, R.id.register_password_affirm_et, "new5555");
        click(forget, R.id.login_login_bt);
        toast("账号与邮箱不匹配");
        assertFalse(forget.isFinishing());
        type(forget, R.id.login_email_et, "worm@example.com");
        click(forget, R.id.login_login_bt);
        toast("密码已重置，请用新密码登录");
        assertTrue(forget.isFinishing());
        // Takes the request LoginActivity sent and passes it ForgetPasswordActivity's result code
        // and intent; the login screen fills its account field from that result.
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(sent.intent, shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
        assertEquals("bookworm", ((EditText) login.findViewById(R.id.login_account_et)).getText().toString());
        type(login, R.id.login_password_et, "new5555");
        click(login, R.id.login_login_bt);
        toast(str(R.string.login_login_success_txt));
        assertEquals("bookworm", ((TextView) main.findViewById(R.id.function_navigation_name_txt)).getText().toString());
    }

    @Test
    public void registerReturnsTheNewAccountToLogin() throws Exception {
        MainActivity main = main();
        LoginActivity login = login(main, "", "");
        click(login, R.id.login_register_bt);
        RegisterActivity register = open(login, RegisterActivity.class);
        type(register, R.id.register_account_et, "newbie");
        type(register, R.id.register_email_et, "newbie@example.com");
        type(register, R.id.register_password_et, "nb12345");
        type(register, R.id.register_password_affirm_et, "nb12345");
        click(register, R.id.register_submit_bt);
        toast("注册成功");
        // The server gives a newly registered account three recommend tickets.
        assertEquals(3, server.tickets("newbie"));
        // As in the password reset, the register screen's result is delivered to LoginActivity by
        // hand. It carries the account name only, so the password is typed again.
        ShadowActivity.IntentForResult sent = shadowOf(login).getNextStartedActivityForResult();
        shadowOf(login).receiveResult(sent.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("newbie", ((EditText) login.findViewById(R.id.login_account_et)).getText().toString());
        type(login, R.id.login_password_et, "nb12345");
        click(login, R.id.login_login_bt);
        toast(str(R.string.login_login_success_txt));
    }

    @Test
    public void accountScreenAndLogoutWithConfirmation() throws Exception {
        MainActivity main = main();
        login(main, "alice", "alice2024");
        toast(str(R.string.login_login_success_txt));
        click(main, R.id.function_navigation_user_info_layout);
        MyAccountActivity account = open(main, MyAccountActivity.class);
        // The first row of the account screen's list names the logged-in user.
        assertTrue(((ListView) account.findViewById(R.id.screen_listview)).getAdapter().getItem(0).toString().contains("alice"));
        // The drawer click still reaches MainActivity while the account screen exists. Because
        // open() consumed the account screen's intent, the next started intent here is the
        // book-list one.
        click(main, R.id.function_navigation_mybooklist);
        // Compares only the part of the class name after the last dot, so the check does not
        // depend on the package path.
        assertEquals("MyBookListActivity", shadowOf(main).getNextStartedActivity().getComponent().getShortClassName()
                .replaceAll(".*\\.", ""));
        click(main, R.id.function_navigation_logout);
        // Logout first shows a tips dialog; only its confirm button logs out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_tips_confirm).performClick();
        // waitFor idles the looper between checks, so this passes whether the drawer switches back
        // at once or in posted work.
        waitFor(() -> main.findViewById(R.id.function_navigation_login_layout).getVisibility() == View.VISIBLE);
        assertFalse(UserManager.getInstance().isLogin());
        assertNull(UserManager.getInstance().getUser());
        // Logged out, the same book-list entry now starts LoginActivity instead.
        click(main, R.id.function_navigation_mybooklist);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user "reader" has a notice; its dots go once the account screen's messages are opened. */
    @Test
    public void noticeDotsClearAfterTheAccountScreensMessages() throws Exception {
        MainActivity main = main();
        login(main, "reader", "reader123");
        toast(str(R.string.login_login_success_txt));
        // After this account logs in, both notice dots show, one in the drawer and one on the
        // toolbar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.function_navigation_tag_image).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
        click(main, R.id.function_navigation_user_info_layout);
        MyAccountActivity account = open(main, MyAccountActivity.class);
        ListView list = (ListView) account.findViewById(R.id.screen_listview);
        // getView builds the row for position 1 fresh, because the row need not be laid out; 1 is
        // passed as both position and id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(MyNewsActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
        // MainActivity gets the account screen's result code with its own launch intent as the
        // request and no data. That alone hides both dots.
        shadowOf(main).receiveResult(account.getIntent(), shadowOf(account).getResultCode(), null);
        assertEquals(View.GONE, main.findViewById(R.id.function_navigation_tag_image).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_toolbar_news_tag_image).getVisibility());
    }

    /** After a restart the stored user is logged in again; a lost connection toasts. */
    @Test
    public void storedUserIsLoggedInAgainAfterARestart() throws Exception {
        // Logs in through UserManager directly, without any screen, so the login is stored before
        // the restart.
        UserManager.getInstance().login("alice", "alice2024");
        waitFor(() -> UserManager.getInstance().isLogin());
        // The restart: a new process has a new UserManager; Android hands the connection state to a new receiver.
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field instance to null makes the next getInstance() build a fresh
        // UserManager, which must restore the user from storage by itself.
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast stays after it is sent, so a receiver that the new MainActivity
        // registers later still gets it; without EXTRA_NO_CONNECTIVITY it reads as connected.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MainActivity main = main();
        // The login is restored asynchronously, so the test waits for the drawer head rather than
        // asserting at once.
        waitFor(() -> main.findViewById(R.id.function_navigation_head_layout).getVisibility() == View.VISIBLE);
        assertEquals("alice", ((TextView) main.findViewById(R.id.function_navigation_name_txt)).getText().toString());
        // This sticky broadcast reports no connectivity, which the app answers with the
        // network-change toast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        toast(str(R.string.app_network_change_txt));
    }

    @Test
    public void mainSyncsTheShelfToTheServerWhenNeeded() throws Exception {
        MainActivity main = main();
        login(main, "reader", "reader123");
        toast(str(R.string.login_login_success_txt));
        // Saving the CollectBook through LitePal puts a shelf entry in the local database without
        // the UI, which is enough to make needSyncData() true.
        CollectBook book = new CollectBook();
        book.setCollectId("1002");
        book.setName("synced book");
        book.save();
        assertTrue(UserManager.getInstance().needSyncData());
        // Advances the main-looper clock by 181 seconds so that work posted with a delay up to
        // that span runs; the test relies on the sync being started within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        // The upload arrives on another thread, so the test waits until the server holds data for
        // the user, then checks that collect id 1002 is in it.
        waitFor(() -> server.syncedData("reader") != null);
        assertTrue(server.syncedData("reader").contains("1002"));
        // After a successful upload the sync flag goes back to false.
        waitFor(() -> !UserManager.getInstance().needSyncData());
    }
}
