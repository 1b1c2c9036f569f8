/*
 * Tests the paid-apps tab of My apps and how paid state follows the account. setUp starts
 * DownloadsTestApp and keeps its server, application and main activity. Helpers open the tab by
 * clicking the first shown paid tab, find the tab's page through its list, and read the detail
 * page's action button. Tests cover the sign-in prompt starting LoginActivity, a signed-in user's
 * paid list, and sign-out turning the detail button from download back to the price. They also
 * check that a pull reload replaces the empty view with a newly paid app.
 */
package com.torsazo.appstore.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.activity.LoginActivity;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.payment.PaymentTestSupport;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.stub.server.StoreServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaidAppListFragmentTest {
    private StoreServer server;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        DownloadsTestApp t = new DownloadsTestApp().start();
        server = t.server;
        app = t.app;
        main = t.main;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View root() {
        return main.getWindow().getDecorView();
    }

    /** The paid tab's page: the list of AppListAdapter rows drawn last (My apps lies over home). */
    private View paidPage() {
        // A fresh empty View is returned when no list matches, so callers get a view with no text
        // instead of null.
        View page = new View(main);
        // Every shown match is visited and the last one kept, since My apps lies over home. The
        // page is the nearest ancestor of that list whose subtree holds a no_results_view.
        for (View list : PaymentTestSupport.shown(root(), R.id.tab_recycler_view)) {
            if (((RecyclerView) list).getAdapter() instanceof AppListAdapter) {
                page = list;
                while (page.findViewById(R.id.no_results_view) == null) {
                    page = (View) page.getParent();
                }
            }
        }
        return page;
    }

    private boolean detailButtonReads(String text) {
        TextView button = (TextView) main.findViewById(R.id.app_detail_opt);
        // The button is null while no detail page is shown, so a wait keeps polling.
        return button != null && text.equals(button.getText().toString());
    }

    private void openPaidTab() throws Exception {
        main.getNavigationManager().openMine();
        // The click waits until a paid tab is shown, as get(0) on an empty result would throw.
        AppStart.waitFor("my apps", () -> !PaymentTestSupport.shown(root(), R.id.tab_paid_app).isEmpty());
        PaymentTestSupport.shown(root(), R.id.tab_paid_app).get(0).performClick();
    }

    @Test
    public void signedOutItAsksToSignIn() throws Exception {
        openPaidTab();
        final String signIn = app.getString(R.string.account_profile_login_tip);
        final Button[] button = new Button[1];
        AppStart.waitFor("the sign-in prompt", () -> {
            for (View v : PaymentTestSupport.shown(root(), R.id.retry_button)) {
                // A retry button counts only when it reads the sign-in tip; the last shown match
                // is kept.
                if (signIn.equals(((Button) v).getText().toString())) {
                    button[0] = (Button) v;
                }
            }
            return button[0] != null;
        });
        button[0].performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingInListsTheUsersPaidApps() throws Exception {
        openPaidTab();
        PaymentTestSupport.signIn(app, "1001", "10001");
        AppStart.waitFor("the paid app", () -> DownloadsTestApp.shows(paidPage(), "Golf Caddie"));
    }

    @Test
    public void signingOutMarksPaidAppsUnpaid() throws Exception {
        // Signing in before opening the detail makes download the first label awaited for the paid
        // app.
        PaymentTestSupport.signIn(app, "1001", "10001");
        main.getNavigationManager().openAppDetail(PaymentTestSupport.GOLF, null);
        final String download = app.getString(R.string.app_download);
        final String price = app.getString(R.string.app_price, "6.00");
        AppStart.waitFor("the paid golf app", () -> detailButtonReads(download));

        // An empty AccountInfo is stored and a logout event is sent, after which the detail button
        // must show the 6.00 price again.
        AccountStore.getInstance(app).write(new AccountInfo());
        AccountManager.getInstance().notifyChanged(AccountManager.AccountChangeEvent.OnLogout);
        AppStart.waitFor("the price again", () -> detailButtonReads(price));
    }

    @Test
    public void pullReloadsAndHidesTheEmptyView() throws Exception {
        PaymentTestSupport.signIn(app, "2002", "20002");
        openPaidTab();
        final String empty = app.getString(R.string.paid_app_empty);
        AppStart.waitFor("the empty view", () -> DownloadsTestApp.shows(paidPage(), empty));

        // The app is marked paid only after the empty view is seen, so the row can appear only
        // through the reload.
        server.data().markPaid("20002", PaymentTestSupport.GOLF);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) paidPage().findViewById(R.id.content_swipe);
        // a pull: the layout hands it to its refresh listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppStart.waitFor("the paid app", () -> DownloadsTestApp.shows(paidPage(), "Golf Caddie"));
        // The empty view must also be gone, not just the new row added beside it.
        assertFalse(DownloadsTestApp.shows(paidPage(), empty));
    }
}
