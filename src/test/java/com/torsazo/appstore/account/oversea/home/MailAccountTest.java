/*
 * Drives the oversea e-mail account screens through their views against the account endpoints of a
 * StoreServer. Each test gets a fresh AccountTestServer, types into fields by view id and clicks
 * buttons. It then uses waitFor to poll for a dialog, a started activity or tip text. Codes sent
 * by mail are read back from rig.accounts instead of being typed from a known value.
 */
package com.torsazo.appstore.account.oversea.home;

import static com.torsazo.appstore.account.AccountTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.account.AccountTestServer;
import com.torsazo.appstore.activity.MailSentDialog;
import com.torsazo.appstore.activity.ProfileEntryActivity;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * E-mail sign-up, login and password reset against the stand-in account server.
 */
@RunWith(RobolectricTestRunner.class)
public class MailAccountTest {
    private static final String EMAIL = "ann+watch@example.com";
    /**
     * Recreated before each test and closed after it, so every test starts logged out with its own
     * server.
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

    /**
     * The helpers cast without checks, so a wrong id or view type fails the test with a
     * NullPointerException or ClassCastException.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signUpByMailThenLogIn() throws Exception {
        OverseaSignupActivity signup = Robolectric.setupActivity(OverseaSignupActivity.class);
        type(signup, R.id.email, EMAIL);
        signup.findViewById(R.id.acquire_captcha).performClick();
        // The MailSentDialog marks the captcha request as answered. Only after it appears does the
        // endpoint hold a code for EMAIL to read back.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MailSentDialog);
        type(signup, R.id.captcha, rig.accounts.captcha(EMAIL));
        type(signup, R.id.password, "secret1");
        type(signup, R.id.repassword, "secret1");
        signup.findViewById(R.id.accept_signup).performClick();
        // A one-element array lets the lambda, which can capture only effectively final locals,
        // hand the started intent out of waitFor.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the intent is kept in next[0]
        // on the same poll that sees it.
        waitFor(() -> (next[0] = shadowOf(signup).getNextStartedActivity()) != null);

        OverseaLoginActivity login = Robolectric.buildActivity(OverseaLoginActivity.class, next[0]).setup().get();
        // The login screen opened by the sign-up must arrive with the new address already filled
        // in.
        assertEquals(EMAIL, text(login, R.id.phone_number));
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ProfileEntryActivity.class.getName(), next[0].getComponent().getClassName());
        // The session id the app now holds must be one the server created.
        assertTrue(rig.server.data().sessions().containsKey(AccountInfo.getSessionId()));
    }

    @Test
    public void invalidMailIsRefusedBeforeAnyRequest() {
        OverseaLoginActivity login = Robolectric.setupActivity(OverseaLoginActivity.class);
        type(login, R.id.phone_number, "ann.example.com");
        type(login, R.id.password, "secret1");
        login.findViewById(R.id.login).performClick();
        // The error appears synchronously on the click, so no waitFor is needed.
        assertEquals(login.getString(R.string.error_invalid_email), text(login, R.id.tips));
        // Any request whose path begins with /account/ would mean the address was sent despite
        // failing the check. Other recorded requests are allowed.
        for (StoreServer.Request request : rig.server.requests()) {
            assertFalse(request.path.startsWith("/account/"));
        }
    }

    @Test
    public void resetNeedsANewPassword() {
        OverseaResetPasswordActivity reset = Robolectric.setupActivity(OverseaResetPasswordActivity.class);
        type(reset, R.id.email, EMAIL);
        type(reset, R.id.captcha, "123456");
        // With only the address and captcha filled, the button stays disabled. Filling both
        // password fields with the same value then enables it.
        assertFalse(reset.findViewById(R.id.accept_signup).isEnabled());
        type(reset, R.id.password, "secret2");
        type(reset, R.id.repassword, "secret2");
        assertTrue(reset.findViewById(R.id.accept_signup).isEnabled());
    }

    @Test
    public void refusedResetMailShowsTheErrorAndNoMailSentDialog() throws Exception {
        OverseaResetPasswordActivity reset = Robolectric.setupActivity(OverseaResetPasswordActivity.class);
        type(reset, R.id.email, EMAIL);
        reset.findViewById(R.id.acquire_captcha).performClick();
        // No user was added for EMAIL, so the server refuses the request and the tip shows its
        // message.
        waitFor(() -> text(reset, R.id.tips).equals("No such account"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be null or an earlier one. The check fails only if a
        // MailSentDialog is currently showing.
        assertFalse(dialog instanceof MailSentDialog && dialog.isShowing());
        // A refused request leaves no code stored for the address.
        assertNull(rig.accounts.captcha(EMAIL));
    }
}
