/*
 * Base screen for the account UI: subclasses supply a layout id, and the optional toolbar and
 * title_tv views found in it become the action bar and the title target. Up navigation goes
 * through onBackPressed, which pops the platform fragment back stack while more than one entry
 * remains and otherwise finishes the activity. One reusable progress dialog is shown and hidden
 * for fragments through showProgress and dismissProgress.
 */
package com.torsazo.assistant.account.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.torsazo.assistant.account.R;

public abstract class BaseActivity extends AppCompatActivity {

  @Nullable
  private Toolbar toolbar;

  @Nullable
  private TextView titleView;

  @Nullable
  private ProgressDialog progressDialog;

  @Override
  @CallSuper
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
    // Both views are optional; when the layout lacks one it stays null, and the title setters then
    // do nothing.
    titleView = (TextView) findViewById(R.id.title_tv);
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);
      // The built-in title is hidden so that only title_tv shows the screen title.
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  @LayoutRes
  protected abstract int getLayoutId();

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The toolbar's up arrow acts like the back key, and the event is reported as handled.
    boolean handled = item.getItemId() == android.R.id.home;
    if (handled) {
      onBackPressed();
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Uses the platform fragment manager, matching BaseFragment's base class; a count of 2 pops
    // back to 1, while a count of 1 finishes the activity instead of leaving it empty.
    if (getFragmentManager().getBackStackEntryCount() > 1) {
      getFragmentManager().popBackStack();
    } else {
      ActivityCompat.finishAfterTransition(this);
    }
  }

  protected void showProgress(String message) {
    // Any dialog already showing is closed first, and the same dialog is reused with only its
    // message replaced.
    dismissProgress();
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      // The back key can cancel the dialog, but a touch outside it cannot.
      progressDialog.setCancelable(true);
      progressDialog.setCanceledOnTouchOutside(false);
    }
    progressDialog.setMessage(message);
    progressDialog.show();
  }

  protected void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.cancel();
    }
  }

  public void setTitleText(@NonNull String text) {
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  @Override
  public void setTitle(@StringRes int titleId) {
    if (titleView != null) {
      titleView.setText(titleId);
    }
  }
}
