/*
 * Base fragment for the account screens that ties the page lifecycle to the shared PageTracker,
 * using the subclass's page id for create, show, hide and destroy events. It also forwards
 * progress and title requests to the host activity when that activity is a BaseActivity, and sends
 * one-off events through AccountTracker tagged with this page's id. AccountTracker.init must have
 * run before any subclass is created.
 */
package com.torsazo.assistant.account.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.assistant.account.tracking.AccountTracker;
import com.torsazo.log.Properties;
import com.torsazo.log.tracker.PageTracker;

public abstract class BaseFragment extends Fragment {

  private PageTracker pageTracker;

  @LayoutRes
  public abstract int getLayoutId();

  public abstract String getPageId();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Throws IllegalStateException here if AccountTracker has not been initialized.
    pageTracker = AccountTracker.getInstance().getEventTracker();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Show and hide events are paired on resume and pause, so each visible period is reported
    // once.
    pageTracker.onShow(getPageId());
  }

  @Override
  public void onPause() {
    super.onPause();
    pageTracker.onHide(getPageId());
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      Bundle savedInstanceState) {
    // The create event is skipped for a null page id, but show, hide and destroy are still sent
    // with that null id.
    if (getPageId() != null) {
      pageTracker.onCreate(getPageId());
    }
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(getLayoutId(), container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    pageTracker.onDestroy(getPageId());
  }

  protected void showProgress(@StringRes int resId) {
    Activity activity = getActivity();
    // The progress helpers do nothing while the fragment is detached or when the host is not a
    // BaseActivity.
    if (activity != null && activity instanceof BaseActivity) {
      ((BaseActivity) activity).showProgress(activity.getString(resId));
    }
  }

  protected void showProgressMessage(String message) {
    Activity activity = getActivity();
    if (activity != null && activity instanceof BaseActivity) {
      ((BaseActivity) activity).showProgress(message);
    }
  }

  protected void dismissProgress() {
    Activity activity = getActivity();
    if (activity != null && activity instanceof BaseActivity) {
      ((BaseActivity) activity).dismissProgress();
    }
  }

  protected void setActivityTitle(@StringRes int titleResId) {
    Activity activity = getActivity();
    if (activity instanceof BaseActivity) {
      // Goes to BaseActivity's setTitle override, so the text lands in its title_tv.
      activity.setTitle(titleResId);
    }
  }

  protected void setTitleText(String title) {
    Activity activity = getActivity();
    if (activity instanceof BaseActivity) {
      ((BaseActivity) activity).setTitleText(title);
    }
  }

  protected PageTracker getTracker() {
    return pageTracker;
  }

  protected void trackPage(@NonNull String eventId) {
    // A null params value makes AccountTracker send the event with only its common params.
    trackEvent(eventId, null);
  }

  protected void trackEvent(@NonNull String eventId, @Nullable Properties params) {
    // The event is tagged with this fragment's page id.
    AccountTracker.getInstance().trackEvent(eventId, getPageId(), params);
  }

}
