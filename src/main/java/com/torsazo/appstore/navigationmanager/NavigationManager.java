/*
 * Keeps a MainActivity's page navigation as two stacks in step: this class's own stack of
 * NavigationState entries, and the support FragmentManager back stack. Each open method builds a
 * fragment, records stats where needed, and calls push. push adds the fragment to the content
 * frame in one transaction, pauses the old top fragment and records a new entry. back, popCurrent,
 * goBack and clearStack shrink the stacks, and the setters write UI flags into the top entry.
 * setActivity must run first, since fragmentManager comes from the activity, and push drops
 * requests between pause and resume.
 */
package com.torsazo.appstore.navigationmanager;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.stats.StatsTracker.ListPage;
import com.torsazo.appstore.activity.AboutActivity;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.activity.base.BrowserActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.ui.fragment.AppDetailFragment;
import com.torsazo.appstore.ui.fragment.AppListFragment;
import com.torsazo.appstore.ui.fragment.AppStoreSettingFragment;
import com.torsazo.appstore.ui.fragment.AppSubListFragment;
import com.torsazo.appstore.ui.fragment.AppVersionListFragment;
import com.torsazo.appstore.ui.fragment.BaseFragment;
import com.torsazo.appstore.ui.fragment.DownloadListFragment;
import com.torsazo.appstore.ui.fragment.HistoryBannerFragment;
import com.torsazo.appstore.ui.fragment.MineFragment;
import com.torsazo.appstore.ui.fragment.RecommendListFragment;
import com.torsazo.appstore.ui.fragment.SearchFragment;
import com.torsazo.appstore.ui.fragment.SpecialTopicFragment;
import com.torsazo.appstore.ui.fragment.TabbedBrowseFragment;
import com.torsazo.appstore.util.MainThreadStack;

import java.util.EmptyStackException;
import java.util.Stack;

public class NavigationManager {
	public MainActivity activity;
	public FragmentManager fragmentManager;
	private boolean suspended = false;
	/**
	 * Set by pause and cleared by resume; push reads it and returns without touching either stack
	 * while it is true.
	 */
	boolean paused = false;
	/**
	 * The top of this stack is the page shown. push and popCurrent change both this stack and the
	 * fragment back stack, while popStack changes only this one, so the two counts can differ.
	 */
	public final Stack<NavigationState> backStack = new MainThreadStack<NavigationState>();

	private static final boolean jellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	private boolean needsReset = false;

	public NavigationManager(final MainActivity activity) {
		setActivity(activity);
	}

	/**
	 * A page opened while paused is dropped, not queued, because push checks this flag first.
	 */
	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	/**
	 * Empties both stacks the same way clearStack does, then clears needsReset.
	 */
	public final void reset() {
		clearStack();
		needsReset = false;
	}

	/**
	 * popBackStackImmediate runs each pop at once, so the count drops on every pass and the loop
	 * ends at zero. A push that follows starts from an empty fragment back stack.
	 */
	public final void clearStack() {
		backStack.removeAllElements();
		while (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStackImmediate();
		}
	}

	/**
	 * The FragmentManager is read again from each new activity, so both stacks are tied to
	 * whichever activity was set last.
	 */
	public void setActivity(final MainActivity activity) {
		this.activity = activity;
		fragmentManager = activity.getSupportFragmentManager();
	}

	public final boolean isActivityAlive() {
		return activity != null && !activity.destroyed;
	}

	/**
	 * Unwinds to the bottom page unless home is on top. With four entries on each stack, the
	 * fragment pop at entry 1 inclusive leaves entry 0, and popStack(3) leaves one
	 * NavigationState.
	 */
	public final void goBack() {
		if (isActivityAlive()) {
			if (!isHomeShowing()) {

				final int cnt = fragmentManager.getBackStackEntryCount();
				// Pops entry 1 and everything above it, leaving only the bottom fragment. With
				// fewer than two fragment back stack entries there is nothing above the bottom.
				if (cnt > 1) {
					final FragmentManager.BackStackEntry entry = fragmentManager
							.getBackStackEntryAt(1);
					fragmentManager.popBackStack(entry.getId(),
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}

				// popStack trims only this class's stack and resumes the new top, since the
				// fragment side was popped just above.
				popStack(backStack.size() - 1);
			}
		} else {
			activity.onBackUnavailable();
		}
	}

	/**
	 * A null or empty package name does nothing. Otherwise the visit is logged and a detail page
	 * is pushed with type code 3.
	 */
	public final void openAppDetail(final String pkgName, View view) {
		if (!TextUtils.isEmpty(pkgName)) {
			UsageTracker.logIntoAppPage(activity.getApplicationContext());
			push(3, null,
					AppDetailFragment.newInstance(pkgName, null), false, view);
		}
	}

	/**
	 * Stats for the app are recorded with the caller's page and group before the detail page
	 * opens; a null appInfo is ignored.
	 */
	public final void openAppInfo(final AppInfo appInfo, View icon, String page,
			String group) {
		if (appInfo == null) {
			return;
		}

		StatsTracker.getInstance().trackApp(appInfo.getPackageName(),
				new ListPage(page, group));
		openAppDetail(appInfo.getPackageName(), icon);
	}

	/**
	 * Home is rebuilt from empty stacks rather than popped back to. push adds TabbedBrowseFragment
	 * without the slide animations it uses for other pages.
	 */
	public final void openHome() {
		if (!isHomeShowing()) {
			clearStack();
			push(1, null, new TabbedBrowseFragment(), true);
		}
	}

	/**
	 * Reads the top entry of this class's stack, not the fragment manager. An empty stack, or a
	 * restored entry with a null fragment, gives false.
	 */
	public final boolean isHomeShowing() {
		final BaseFragment currentFragment = currentFragment();
		return currentFragment instanceof TabbedBrowseFragment;
	}

	public final void openHistoryBanner() {
		if (!isActivityAlive()) {
			return;
		}

		// Opening a page that is already on top does nothing, so repeated taps never stack
		// duplicates.
		if (!(currentFragment() instanceof HistoryBannerFragment)) {
			push(9, null,
					new HistoryBannerFragment(), false);
		}
	}

	public final void openSettings() {
		if (!isActivityAlive()) {
			return;
		}

		// The same guard as openHistoryBanner, so settings is never pushed on top of itself.
		if (!(currentFragment() instanceof AppStoreSettingFragment)) {
			push(6, null,
					new AppStoreSettingFragment(), false);
		}
	}

	/**
	 * The badge type picks the action, and unknown types do nothing. For the two app types, the
	 * badge level turned into a string is used as the package name. banner_list passes the level
	 * as subListId, which routes to AppSubListFragment in createListFragment.
	 */
	public final void openBanner(Badge badge) {
		if ("banner_app".equals(badge.getType())
				|| "week_rec".equals(badge.getType())) {
			StatsTracker.getInstance().trackApp(String.valueOf(badge.getLevel()),
					new ListPage(badge.getType(), badge.getName()));
			openAppDetail(String.valueOf(badge.getLevel()), null);
		} else if ("banner_list".equals(badge.getType())) {
			openAppList(
					"推荐列表",
					"banner_list",
					String.valueOf(badge.getLevel()),
					new ListPage(badge.getType(), badge.getName()));
		} else if ("more_rec".equals(badge.getType())) {
			openAppList("更多推荐", "weekrecommend", null,
					new ListPage(badge.getType(), badge.getName()));
		} else if ("banner_jump".equals(badge.getType())) {
			// The badge label is handed to BrowserActivity under the "url" extra; the navigation
			// stacks are untouched.
			Intent browser = new Intent(activity, BrowserActivity.class);
			browser.putExtra("url", badge.getLabel());
			activity.startActivity(browser);
		}
	}

	/**
	 * Unlike the guarded open methods, this does not check that the activity is alive.
	 */
	public final void openAppVersions(final String pkgName) {
		push(5, null,
				AppVersionListFragment.newInstance(pkgName), false);
	}

	/**
	 * Delegates with hasHeader set to true.
	 */
	public final void openAppList(final String title,
			final String categoryId,
			final String subListId, final ListPage source) {
		openAppList(title, categoryId, subListId, source, true);
	}

	public final void openAppList(final String title,
			final String categoryId,
			final String subListId, final ListPage source,
			boolean hasHeader) {
		// The stats page id is derived from the category. For example, "banner_list" gives
		// "app_list_banner_list", and a null category gives "app_list_null" by Java string
		// concatenation.
		String pageId = "app_list_" + categoryId;
		StatsTracker.getInstance().trackList(
				new StatsTracker.ListPage(pageId, title),
				source);
		BaseFragment baseFragment = createListFragment(title, categoryId,
				subListId, pageId, hasHeader);
		// Stats are already recorded at this point, so a null fragment still leaves a tracked
		// visit without opening a page.
		if (baseFragment != null) {
			push(5, null, baseFragment, false);
		}
	}

	public final void openSpecialTopic(final String title, final String extra,
			final int id, final ListPage source) {
		StatsTracker.getInstance().trackList(
				new ListPage("special_topic", title),
				source);
		SpecialTopicFragment topicFragment = SpecialTopicFragment.newInstance(
				id, title);
		if (topicFragment != null) {
			push(8, null, topicFragment, false);
		}
	}

	public final void openRecommendList(final String pkgName, final String title,
			final String packageVersion) {
		push(5, null,
				RecommendListFragment.newInstance(pkgName, title, packageVersion), false);
	}

	/**
	 * Only "banner_list" uses subListId, and it ignores hasHeader. Every other category gets an
	 * AppListFragment that ignores subListId.
	 */
	private BaseFragment createListFragment(final String title,
			final String categoryId, final String subListId, final String pageId,
			boolean hasHeader) {
		if ("banner_list".equals(categoryId)) {
			return AppSubListFragment.newInstance(title, categoryId, subListId,
					pageId);
		} else {
			return AppListFragment.newInstance(title, categoryId, pageId,
					hasHeader);
		}
	}

	public final void openDownloadList() {
		if (!isActivityAlive()) {
			return;
		}

		if (!(currentFragment() instanceof DownloadListFragment)) {
			push(2, null,
					new DownloadListFragment(), false);
		}
	}

	public final void openMine() {
		if (!isActivityAlive()) {
			return;
		}

		if (!(currentFragment() instanceof MineFragment)) {
			push(4, null,
					MineFragment.newInstance("local"),
					false);
		}
	}

	public final void search(final String keyword) {
		if (!isActivityAlive()) {
			return;
		}

		final BaseFragment currentFragment = currentFragment();
		// An open search page is reused with the new keyword instead of stacking a second search
		// page.
		if (currentFragment instanceof SearchFragment) {
			((SearchFragment) currentFragment).performSearch(keyword);
		} else {
			push(7, null,
					SearchFragment.newInstance(keyword), false);
		}
	}

	/**
	 * Opens a separate activity, so neither navigation stack changes.
	 */
	public final void openAbout() {
		final Intent about = new Intent(activity, AboutActivity.class);
		activity.startActivity(about);
	}

	public final int currentType() {
		// 0 stands for an empty stack. Otherwise the value is the type code given to push.
		return backStack.isEmpty() ? 0 : backStack.peek().type;
	}

	/**
	 * Returns true only if an entry remains after the pop.
	 */
	public boolean back() {
		return tryPop(true);
	}

	/**
	 * pop throws EmptyStackException on an empty stack, and peek throws it when the pop removed
	 * the last entry. Both cases return false, but in the second one the pop has already happened.
	 */
	private boolean tryPop(final boolean animated) {
		boolean doPop = false;
		if (activity != null && !activity.destroyed) {
			try {
				popAndResume();
				backStack.peek();
				doPop = true;
			} catch (EmptyStackException ignored) {
			}
		}

		return doPop;
	}

	/**
	 * popBackStack is asynchronous, so onResume is called on the new top of this class's stack
	 * before the fragment transaction runs.
	 */
	private void popAndResume() {
		backStack.pop();
		fragmentManager.popBackStack();

		final Fragment currentFragment = currentFragment();
		if (currentFragment != null) {
			currentFragment.onResume();
		}
	}

	/**
	 * Asks the fragment manager what sits in content_frame. This can differ from currentFragment
	 * while a pop is still pending.
	 */
	public BaseFragment findContentFragment() {
		return (BaseFragment) fragmentManager.findFragmentById(R.id.content_frame);
	}

	public BaseFragment currentFragment() {
		// Null when the stack is empty or the top entry was restored without a fragment.
		return backStack.size() > 0 ? backStack.get(backStack.size() - 1).fragment
				: null;
	}

	/**
	 * A fragment is added, the entry second from top is hidden, the previous top fragment gets
	 * onPause, and the new entry is pushed before the transaction commits asynchronously.
	 */
	public final void push(final int type, final String name,
			final BaseFragment fragment, final boolean clearTask,
			View... views) {
		if (!paused) {
			final FragmentTransaction ft = fragmentManager.beginTransaction();
			if (!(fragment instanceof TabbedBrowseFragment)) {
				ft.setCustomAnimations(R.anim.slide_right_in,

				R.anim.slide_left_out,

				R.anim.slide_left_in,

				R.anim.slide_right_out);
			}

			// add, not replace, keeps earlier fragments attached so that popping can show them
			// again.
			ft.add(R.id.content_frame, fragment);

			if (clearTask) {
				// With clearTask, the current top is removed from both stacks before the entry to
				// hide is chosen.
				popCurrent();
			}

			// Hides the entry just below the current top, after any clearTask pop. Entries with a
			// null fragment are skipped.
			if (backStack.size() > 1 && backStack.get(backStack.size() - 2).fragment != null) {
				ft.hide(backStack.get(backStack.size() - 2).fragment);
			}

			// The caller's name goes into the group slot and the state's name is null. The
			// constructor then generates a random name, which becomes the fragment back stack tag.
			final NavigationState nav = new NavigationState(type, null, name, fragment);
			ft.addToBackStack(nav.name);

			// Read before backStack.push, so onPause goes to the page being covered and not to the
			// new one.
			final Fragment currentFragment = currentFragment();
			if (currentFragment != null) {
				currentFragment.onPause();
			}
			backStack.push(nav);
			ft.commit();
		}
	}

	public static boolean isLollipopMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	public boolean canNavigate() {
		return true;
	}

	/**
	 * Pops at most count entries and stops quietly when the stack runs out; the fragment manager
	 * is left alone. For example, count 3 with two entries leaves an empty stack, and no onResume
	 * is called.
	 */
	void popStack(final int count) {
		for (int i = 0; i < count; i++) {
			if (backStack.size() > 0) {
				backStack.pop();
			}
		}

		final Fragment currentFragment = currentFragment();
		if (currentFragment != null) {
			currentFragment.onResume();
		}
	}

	/**
	 * This setter and those below write into the top entry only, and do nothing on an empty stack.
	 */
	public final void setHidden(final boolean hidden) {
		if (!backStack.isEmpty()) {
			backStack.peek().hidden = hidden;
		}
	}

	public final void setTransparentStatusBar(final boolean transparentStatusBar) {
		if (!backStack.isEmpty()) {
			backStack.peek().transparentStatusBar = transparentStatusBar;
		}
	}

	public final void setScrollPosition(final int scrollPosition) {
		if (!backStack.isEmpty()) {
			backStack.peek().scrollPosition = scrollPosition;
		}
	}

	public final void setRefreshed(final boolean refreshed) {
		if (!backStack.isEmpty()) {
			backStack.peek().refreshed = refreshed;
		}
	}

	public final void setSelectedTab(final int selectedTab) {
		if (!backStack.isEmpty()) {
			backStack.peek().selectedTab = selectedTab;
		}
	}

	public final void setTransparentBar(final boolean transparentBar) {
		if (!backStack.isEmpty()) {
			backStack.peek().transparentBar = transparentBar;
		}
	}

	/**
	 * True when an entry was restored from saved state; such entries have no fragment.
	 */
	public final boolean hasRestoredState() {
		for (NavigationState state : backStack) {
			if (state.fragment == null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reloads the page on top through its retry action.
	 */
	public final void refreshCurrentPage() {
		final BaseFragment fragment = currentFragment();
		if (fragment != null) {
			fragment.onRetry();
		}
	}

	public final void setTitle(final String title) {
		if (!backStack.isEmpty()) {
			backStack.peek().title = title;
		}
	}

	/**
	 * Unlike popAndResume, no fragment is resumed. The fragment pop is requested even when this
	 * class's stack is already empty.
	 */
	public final void popCurrent() {
		if (!backStack.isEmpty()) {
			backStack.pop();
		}

		fragmentManager.popBackStack();
	}

	public void addBackStackListener(
			final FragmentManager.OnBackStackChangedListener listener) {
		// The listener sees only fragment manager changes, so popStack, which touches only this
		// class's stack, does not trigger it.
		fragmentManager.addOnBackStackChangedListener(listener);
	}

	public boolean isBackStackEmpty() {
		// Counts fragment manager entries, which can disagree with backStack after popStack.
		return fragmentManager.getBackStackEntryCount() == 0;
	}

}
