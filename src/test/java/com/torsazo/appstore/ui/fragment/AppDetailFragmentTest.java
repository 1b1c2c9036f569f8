/*
 * Exercises the app detail page: its screenshots, update button, similar apps, cached reopening,
 * comments and version history. Most tests install version 6 of the heart-rate package and start
 * the app. They then open the hot list, tap the row, and wait until the detail fragment is resumed
 * and shows its developer text. logIn writes an account to AccountStore and, when asked, registers
 * its session with the server, which decides whether a saved comment is accepted. started() drains
 * the recorded activity starts to find a given screen, and tearDown overwrites the stored account
 * with an empty one.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.R;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.activity.BigPictureActivity;
import com.torsazo.appstore.activity.LoginActivity;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.ui.adapter.CommentAdapter;
import com.torsazo.appstore.ui.adapter.VersionListAdapter;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.companion.base.ui.ConfirmDialog;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppDetailFragmentTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        // An empty AccountInfo replaces the stored account so that no later test starts signed in.
        AccountStore.getInstance(t.app).write(new AccountInfo());
        t.server.stop();
    }

    /** Signs in user 7 with a session the server knows, or with one it does not. */
    private void logIn(boolean known) {
        AccountInfo info = new AccountInfo();
        info.sessionId = "session-7";
        info.account.accountId = "7";
        info.account.wwid = "wwid-7";
        info.account.nickName = "Kim";
        // With known false, the session is stored only on the device; the server has no entry for
        // it, which the refused-comment test relies on.
        if (known) {
            JSONObject session = new JSONObject();
            session.put("uid", 7);
            session.put("nickname", "Kim");
            t.server.data().sessions().put(info.sessionId, session);
        }
        AccountStore.getInstance(t.app).write(info);
    }

    /** Heart Rate (its older version installed: a comment needs that) opened from the hot list. */
    private View openDetail() throws Exception {
        startApp();
        return openFromHotList();
    }

    private void startApp() throws Exception {
        // Version 6 on the device is what the detail button and comments work against; the update
        // test expects the button to read "Update".
        t.install("com.example.watch.heartrate", 6);
        t.start();
    }

    private View openFromHotList() throws Exception {
        t.nav.openAppList("Hot", "hot_download", null, new StatsTracker.ListPage("test", "test"));
        return tapInList();
    }

    private View tapInList() throws Exception {
        t.row("Heart Rate").performClick();
        // The fragment resumes before its data arrives, so the wait continues until the developer
        // name is shown.
        waitFor(() -> t.nav.currentFragment() instanceof AppDetailFragment && t.nav.currentFragment().isResumed());
        View root = t.nav.currentFragment().getView();
        waitFor(() -> text(root, "Pulse Labs Team") != null);
        return root;
    }

    /** The next screen the app started of this type, skipping others (such as permission requests). */
    private Intent started(Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Activity starts of other types, and those with no component, are consumed and
            // dropped; the found[0] check stops the draining once a match is found, so later
            // starts stay queued.
            for (Intent i; found[0] == null && (i = shadowOf(t.app).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static RecyclerView openComments(View root, int rows) throws Exception {
        root.findViewById(R.id.tab_app_comment).performClick();
        return list(root, CommentAdapter.class, rows);
    }

    /** Rates the app with three stars and saves the text, as the user does in the dialog. */
    private static void writeComment(View root, String text) {
        root.findViewById(R.id.app_comment_opt).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.score_panel)).getChildAt(2).performClick();
        ((EditText) dialog.findViewById(R.id.content)).setText(text);
        dialog.findViewById(R.id.save).performClick();
    }

    @Test
    public void detailShowsTheAppAndATapOnAScreenshotOpensItFullScreen() throws Exception {
        View root = openDetail();
        assertEquals("Heart Rate", ((TextView) root.findViewById(R.id.app_detail_name)).getText().toString());
        TextView intro = (TextView) root.findViewById(R.id.app_detail_intro_expend);
        waitFor(() -> intro.getText().toString().startsWith("Reads the heart rate sensor"));
        LinearLayout shots = (LinearLayout) root.findViewById(R.id.app_detail_img_panel);
        // Four screenshots are expected; tapping the one at index 2 must open BigPictureActivity's
        // pager, taken as the first child of its content view, on item 2 of 4.
        assertEquals(4, shots.getChildCount());

        shots.getChildAt(2).performClick();
        Intent big = started(BigPictureActivity.class);
        ViewPager pictures = (ViewPager) ((ViewGroup) Robolectric.buildActivity(BigPictureActivity.class, big)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, pictures.getAdapter().getCount());
        assertEquals(2, pictures.getCurrentItem());
    }

    @Test
    public void detailButtonUpdatesTheAppThroughTheInstaller() throws Exception {
        View root = openDetail();
        TextView button = (TextView) root.findViewById(R.id.app_detail_opt);
        assertEquals("Update", button.getText().toString());
        button.performClick();
        // The installer must receive exactly the bytes that server.data().apk(104, 7) returns.
        assertArrayEquals(t.server.data().apk(104, 7), t.installedApk());
    }

    @Test
    public void aSimilarAppOnTheDetailOpensItsOwnDetail() throws Exception {
        View root = openDetail();
        waitFor(() -> text(root, "Golf Caddie") != null);
        ((View) text(root, "Golf Caddie").getParent()).findViewById(R.id.item_icon_panel).performClick();
        // Done when the current fragment's view is a different one from root and shows the similar
        // app's developer text.
        waitFor(() -> t.nav.currentFragment().getView() != root
                && text(t.nav.currentFragment().getView(), "Fairway Team") != null);
    }

    @Test
    public void reopeningTheDetailShowsItAndItsCommentsFromTheCache() throws Exception {
        openComments(openDetail(), 4);
        t.main.onBackPressed();
        openComments(tapInList(), 4);
        // Only requests under "/api/detail_package/" are counted; exactly one after two openings
        // means the second opening sent no detail request.
        int details = 0;
        for (StoreServer.Request r : t.server.requests()) {
            details += r.path.startsWith("/api/detail_package/") ? 1 : 0;
        }
        assertEquals(1, details);
    }

    @Test
    public void commentsPageListsTheCommentsAndASavedCommentJoinsThem() throws Exception {
        startApp();
        logIn(true);
        View root = openFromHotList();
        RecyclerView rows = openComments(root, 4);
        waitFor(() -> text(rows, "Use it every day.") != null);
        assertTrue(text(rows, "Average score 4.7 from 3 people") != null);

        writeComment(root, "Keeps my pace honest");
        // After saving, the list must hold 5 items, one more than the 4 it opened with, and one of
        // them must be the new text.
        waitFor(() -> rows.getAdapter().getItemCount() == 5 && text(rows, "Keeps my pace honest") != null);
    }

    @Test
    public void writingACommentNeedsALoginAndARefusedOneAsksForItAgain() throws Exception {
        View root = openDetail();
        openComments(root, 4);
        // No one is signed in yet, so the comment button starts LoginActivity.
        root.findViewById(R.id.app_comment_opt).performClick();
        started(LoginActivity.class);

        // The server does not know this session, so saving is refused with a ConfirmDialog, whose
        // positive button leads to LoginActivity again.
        logIn(false);
        writeComment(root, "Lost");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ConfirmDialog expired = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(LoginActivity.class);
    }

    /** Opens the app's version history from its detail and returns the row of this version. */
    private View versionRow(View detail, String version) throws Exception {
        View history = detail.findViewById(R.id.app_history_version);
        waitFor(history::isShown);
        history.performClick();
        waitFor(() -> t.nav.currentFragment() instanceof AppVersionListFragment && t.nav.currentFragment().isResumed());
        RecyclerView rows = list(t.nav.currentFragment().getView(), VersionListAdapter.class, 2);
        waitFor(() -> text(rows, version) != null);
        // The version text's grandparent is taken as the whole row, which holds the
        // app_list_item_opt2 button.
        return (View) text(rows, version).getParent().getParent();
    }

    @Test
    public void aVersionTapDownloadsThatVersionAndReturnsToTheDetail() throws Exception {
        View row = versionRow(openDetail(), "V3.0.0");
        TextView title = (TextView) t.nav.currentFragment().getView().findViewById(R.id.tv_main_list_title);
        assertEquals("Heart Rate", title.getText().toString());

        row.findViewById(R.id.app_list_item_opt2).performClick();
        // The tap must produce a request under "/api/download/104/" whose apk_version_code
        // parameter is "6", and the detail page must be current again afterwards.
        waitFor(() -> {
            for (StoreServer.Request r : t.server.requests()) {
                if (r.path.startsWith("/api/download/104/") && "6".equals(r.param("apk_version_code"))) {
                    return true;
                }
            }
            return false;
        });
        assertTrue(t.nav.currentFragment() instanceof AppDetailFragment);
    }

    @Test
    public void aPricedAppsVersionIsRefusedToAUserWhoHasNotPaid() throws Exception {
        t.start();
        // The golf app is opened directly, with no sign-in, so downloading its version must fail
        // with the "Download failed" toast and never start the installer.
        t.nav.openAppDetail("com.example.watch.golf", null);
        waitFor(() -> t.nav.currentFragment() instanceof AppDetailFragment
                && text(t.nav.currentFragment().getView(), "Fairway Team") != null);
        versionRow(t.nav.currentFragment().getView(), "V1.2.0").findViewById(R.id.app_list_item_opt2).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(t.installs().isEmpty());
    }
}
