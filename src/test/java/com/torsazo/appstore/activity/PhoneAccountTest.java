/*
 * Drives the phone account screens through their views against the account endpoints of a
 * StoreServer, covering sign-up with an SMS captcha, login, password reset and logout. A fresh
 * AccountTestServer per test gives each test its own server and a logged-out start. Users are
 * seeded through rig.accounts with PasswordEncoder.encode. Each step clicks a button, waits with
 * nextStarted for the activity that the click starts, and builds that activity from the intent, so
 * the screens chain as the app chains them.
 */
package com.torsazo.appstore.activity;

import static com.torsazo.appstore.account.AccountTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.AccountTestServer;
import com.torsazo.appstore.account.util.PasswordEncoder;
import com.torsazo.appstore.ui.drawer.PlayDrawerProfileInfoView;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/**
 * Phone sign-up, login, password reset and logout against the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {
    private static final String PHONE = "13800000001";
    /**
     * Recreated before each test and closed after it, so sessions from one test never reach the
     * next.
     */
    private AccountTestServer rig;

    @Before
    public void setUp() throws Exception {
        rig = new AccountTestServer();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads through the decor view so the same lookup also serves the drawer header, which is
     * inflated outside any activity.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Polls until the activity starts another one. getNextStartedActivity removes what it returns,
     * so the intent is kept from that poll. If nothing is started, the call fails once waitFor's
     * ten seconds run out.
     */
    private static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * setup runs the lifecycle through resume and visible, so the screen has built its views
     * before the test types into them.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through LoginActivity and returns the profile screen it opens. */
    private ProfileEntryActivity logIn(String password) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phone_number, PHONE);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        // If the password is refused, nothing is started and this fails by timeout.
        return start(ProfileEntryActivity.class, nextStarted(login));
    }

    @Test
    public void signUpWithSmsCaptchaLogsInAndShowsProfile() throws Exception {
        // Granted before the screen is created, so the permission is already present at its first
        // lifecycle call.
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_SMS);
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        type(signup, R.id.phone_number, PHONE);
        signup.findViewById(R.id.acquire_captcha).performClick();
        // A parenthesis in the button text marks the running countdown. The test reads the code
        // from the endpoint only after it appears.
        waitFor(() -> text(signup, R.id.acquire_captcha).contains("("));
        type(signup, R.id.captcha, rig.accounts.captcha(PHONE));
        // no second code can be asked for while the countdown runs
        assertFalse(signup.findViewById(R.id.acquire_captcha).isEnabled());
        signup.findViewById(R.id.accept_signup).performClick();

        // The password screen opened by the sign-up. Its reset button completes registration and
        // opens the profile.
        SignupCaptchaActivity password = start(SignupCaptchaActivity.class, nextStarted(signup));
        type(password, R.id.password, "secret1");
        type(password, R.id.confirm_password, "secret1");
        password.findViewById(R.id.reset).performClick();
        ProfileEntryActivity profile = start(ProfileEntryActivity.class, nextStarted(password));

        assertFalse(profile.isFinishing());
        // The profile's id line must match the user id now held by AccountInfo.
        assertEquals("ID: " + AccountInfo.getUserId(), text(profile, R.id.account_id));
        assertTrue(rig.server.data().sessions().containsKey(AccountInfo.getSessionId()));
    }

    @Test
    public void loginShowsServerErrorThenLogsInAndReloadsPaidApps() throws Exception {
        // The user is seeded with the encoded form of "secret1", so that password can log in and
        // "wrong-1" cannot.
        rig.accounts.addUser(PHONE, PasswordEncoder.encode("secret1"));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.phone_number, PHONE);
        type(login, R.id.password, "wrong-1");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> text(login, R.id.tips).equals("Wrong account or password"));
        // A refused login leaves no session behind.
        assertNull(AccountInfo.getSessionId());

        ProfileEntryActivity profile = logIn("secret1");
        assertFalse(profile.isFinishing());
        // OnLogin: the app reloads the paid apps of the user that just logged in
        waitFor(() -> hasRequest("get_user_paid_apps", "user_wwid=" + AccountInfo.getWwid()));
    }

    /**
     * Returns true if any recorded request has a path containing path and a query containing
     * query. Requests without a query are skipped rather than matched.
     */
    private boolean hasRequest(String path, String query) {
        for (StoreServer.Request request : rig.server.requests()) {
            if (request.path.contains(path) && request.query != null && request.query.contains(query)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        rig.accounts.addUser(PHONE, PasswordEncoder.encode("secret1"));
        // The captcha screen is opened with the number in the extra_phone extra, which is what it
        // sends the captcha to.
        ResetPwdCaptchaActivity captcha = start(ResetPwdCaptchaActivity.class,
                new Intent(rig.app, ResetPwdCaptchaActivity.class).putExtra("extra_phone", PHONE));
        captcha.findViewById(R.id.acquire_captcha).performClick();
        // during the countdown no second captcha is asked for, and the reset goes on with the
        // number the captcha was sent to
        waitFor(() -> text(captcha, R.id.acquire_captcha).contains("("));
        type(captcha, R.id.phone_number, "13800000002");
        assertFalse(captcha.findViewById(R.id.acquire_captcha).isEnabled());
        type(captcha, R.id.captcha, rig.accounts.captcha(PHONE));
        captcha.findViewById(R.id.btn_ok).performClick();

        ResetPasswordActivity reset = start(ResetPasswordActivity.class, nextStarted(captcha));
        type(reset, R.id.password, "secret2");
        type(reset, R.id.confirm_password, "secret2");
        reset.findViewById(R.id.reset).performClick();
        LoginActivity login = start(LoginActivity.class, nextStarted(reset));
        // The login screen shows PHONE, not the different number typed into the field after the
        // code was sent.
        assertEquals(PHONE, text(login, R.id.phone_number));

        type(login, R.id.password, "secret2");
        login.findViewById(R.id.login).performClick();
        // The started screen is not opened; reaching it is enough before the session check.
        nextStarted(login);
        assertTrue(rig.server.data().sessions().containsKey(AccountInfo.getSessionId()));
    }

    @Test
    public void logoutEndsTheSessionEverywhere() throws Exception {
        rig.accounts.addUser(PHONE, PasswordEncoder.encode("secret1"));
        // the profile's own refresh, sent as it opens, is answered only after the logout
        CountDownLatch loggedOut = new CountDownLatch(1);
        // Replaces the account-info handler. It copies the session's data before waiting, so the
        // reply carries the account as it was before logout, and it holds that reply on the latch
        // until the test counts down.
        rig.server.route("/account/info/get", ex -> {
            String id = StoreServer.request(ex).param("sessionId");
            JSONObject result = new JSONObject();
            result.putAll(rig.server.data().sessions().get(id));
            result.put("session_id", id);
            try {
                loggedOut.await();
            } catch (InterruptedException e) {
                // An interrupt drops the exchange without sending a reply.
                return;
            }
            StoreServer.json(ex, new JSONObject().fluentPut("status", "success").fluentPut("result", result));
        });
        ProfileEntryActivity profile = logIn("secret1");
        String session = AccountInfo.getSessionId();
        boolean[] refreshed = new boolean[1];
        // Registered after login, so only requests finishing from here on are seen. The |= keeps
        // the flag true once any info/get request has finished.
        rig.app.requestQueue.addRequestFinishedListener(request -> refreshed[0] |= request.getUrl().contains("info/get"));
        // Inflated outside any activity and fed the account through configure, so the header's
        // text depends only on what AccountInfo.getAccount returns.
        PlayDrawerProfileInfoView header = (PlayDrawerProfileInfoView) View.inflate(rig.app, R.layout.play_drawer_profile_info, null);
        header.configure(AccountInfo.getAccount());
        assertEquals(PHONE, text(header, R.id.display_name));

        profile.findViewById(R.id.logout).performClick();
        // The held refresh is released only after the profile has closed, so it finishes after the
        // logout. The checks below show that its outdated reply does not bring the session back.
        waitFor(profile::isFinishing);
        loggedOut.countDown();
        waitFor(() -> refreshed[0]);
        assertNull(AccountInfo.getSessionId());
        // The server has dropped the old session as well.
        assertFalse(rig.server.data().sessions().containsKey(session));
        header.configure(AccountInfo.getAccount());
        // With no account, the header falls back to the login tip.
        assertEquals(rig.app.getString(R.string.account_profile_login_tip), text(header, R.id.display_name));
        boolean broadcast = false;
        // Scans every broadcast the application sent during the test for the logout action.
        for (Intent intent : shadowOf(rig.app).getBroadcastIntents()) {
            broadcast |= "android.intent.third.logout".equals(intent.getAction());
        }
        assertTrue(broadcast);
    }

    @Test
    public void thirdPartyButtonShowsTheSdkAnswer() throws Exception {
        shadowOf(rig.app).grantPermissions(Manifest.permission.READ_SMS);
        SignupActivity signup = Robolectric.setupActivity(SignupActivity.class);
        // The button reports its result by toast, and no session results from it.
        signup.findViewById(R.id.login_weibo).performClick();
        assertEquals("Weibo sign-in is not available", ShadowToast.getTextOfLatestToast());
        assertNull(AccountInfo.getSessionId());
    }
}
