/*
 * Drives the paid-app flow for GOLF. setUp starts the app, opens the app's detail and waits until
 * its button shows the price "6.00". buyWith signs a user in, taps the price and checks the
 * started intent. It then builds that PaymentActivity by hand, picks a pay method and taps pay.
 * Each test steers the outcome with PayTask's static result status and the server's paid mark for
 * WWID. Success shows as the payment screen finishing, a toast, and a download request reaching
 * the server.
 */
package com.torsazo.appstore.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.LoginActivity;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    /**
     * The same WWID goes to signIn and to the server's markPaid, so the paid mark belongs to the
     * signed-in user.
     */
    private static final String WWID = "20002";
    private StoreServer server;
    private Application app;
    private MainActivity main;
    private TextView button;

    @Before
    public void setUp() throws Exception {
        DownloadsTestApp t = new DownloadsTestApp().start();
        server = t.server;
        app = t.app;
        main = t.main;
        main.getNavigationManager().openAppDetail(PaymentTestSupport.GOLF, null);
        final String price = app.getString(R.string.app_price, "6.00");
        // The button is looked up again every round because it may not exist until the detail
        // fragment has inflated.
        AppStart.waitFor("the golf app's price", () -> {
            button = (TextView) main.findViewById(R.id.app_detail_opt);
            return button != null && price.equals(button.getText().toString());
        });
    }

    @After
    public void tearDown() {
        // The result status is set through a static call, so it is reset after every test to keep
        // a value from leaking into the next one.
        PayTask.setResultStatus("4000");
        server.stop();
    }

    /** Taps the price and pays with Alipay on the payment screen it opens. */
    private PaymentActivity buyWith(int payView) {
        PaymentTestSupport.signIn(app, "2002", WWID);
        button.performClick();
        // Robolectric only records started activities, so the PaymentActivity is built from the
        // recorded intent after checking its class and its key_pkg_name extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PaymentTestSupport.GOLF, intent.getStringExtra("key_pkg_name"));
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
        payment.findViewById(payView).performClick();
        payment.findViewById(R.id.btn_pay).performClick();
        return payment;
    }

    private PaymentActivity buyWithAlipay() {
        return buyWith(R.id.alipay_view);
    }

    @Test
    public void buyingSignedOutOpensTheLogin() {
        // No signIn came first, so the price tap starts LoginActivity.
        button.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weChatPayNeedsTheWeChatApp() {
        // The app this pay method needs is not installed on the test device, so the
        // wexin_not_installed toast is expected.
        buyWith(R.id.weixin_pay_view);
        assertEquals(app.getString(R.string.wexin_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseAsShippedEndsUnpaid() throws Exception {
        final PaymentActivity payment = buyWithAlipay();
        final String failed = app.getString(R.string.pay_fail);
        // With no result status set, the payment ends with the pay_fail toast, the screen stays
        // open and the button keeps the price.
        AppStart.waitFor("the payment to fail", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertEquals(app.getString(R.string.app_price, "6.00"), button.getText().toString());
    }

    @Test
    public void paidPurchaseMarksTheAppPaidAndStartsItsDownload() throws Exception {
        PayTask.setResultStatus("9000");
        // The server marks the purchase paid before paying, so the app's confirmation succeeds and
        // a request under "/api/download/106/" follows.
        server.data().markPaid(WWID, PaymentTestSupport.GOLF);
        final PaymentActivity payment = buyWithAlipay();
        AppStart.waitFor("the payment to be confirmed", payment::isFinishing);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pay_success)));
        AppStart.waitFor("the download to start", () -> {
            for (StoreServer.Request request : server.requests()) {
                if (request.path.startsWith("/api/download/106/")) {
                    return true;
                }
            }
            return false;
        });
        assertNotEquals(app.getString(R.string.app_price, "6.00"), button.getText().toString());
    }

    @Test
    public void unconfirmedPaymentOffersToCheckAgain() throws Exception {
        PayTask.setResultStatus("9000");
        final PaymentActivity payment = buyWithAlipay();
        final String notConfirmed = app.getString(R.string.check_app_paid_fail);
        // The status reports success, but the server has no paid mark yet, so the confirmation
        // fails and a dialog with the check_app_paid_fail message appears.
        AppStart.waitFor("the check-again dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && notConfirmed.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        assertFalse(payment.isFinishing());

        // Once the server marks the purchase paid, the dialog's positive button checks again and
        // the payment screen finishes.
        server.data().markPaid(WWID, PaymentTestSupport.GOLF);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.waitFor("the payment to be confirmed", payment::isFinishing);
    }
}
