/*
 * Comment tab for one app, built directly with the app id and a context. getHostView inflates the
 * list once, wires the adapter and scroll paging, and attaches the fragment to the shared
 * controller. The controller answers with setApp, setComments, showError and showNoMoreComments,
 * and scrolling to the end asks the callbacks for more comments. A click checks the login and the
 * app's load state, then opens a CommentDialog, whose save is sent back through the callbacks. The
 * registered flag keeps attach and detach paired. onLegacyUpdate drops the root view so that the
 * next getHostView rebuilds it.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.CommentDialog;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.LoginLauncher;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.AppListBase;
import com.torsazo.appstore.ui.adapter.CommentAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;
import com.torsazo.companion.base.ui.ConfirmDialog;

public class CommentListFragment extends AbstractTabFragment implements View.OnClickListener,
        CommentDialog.CommentCallback, AppListController.CommentView, AppListBase.AppListCallback,
        ContentStateManager.ContentStateListener {
    
   private ViewGroup rootView;
   private PlayRecyclerView recyclerView;
   CommentAdapter commentAdapter;
   private ProgressBar progressBar;
   private AppListController.ItemActions callbacks;
   private ContentStateManager stateManager;
   private SwipeRefreshLayout swipeRefreshLayout;
   /**
    * The last non-empty ranking shown; empty or null results never replace it.
    */
   private Ranking comments;
   /**
    * A new dialog is built on every accepted click.
    */
   private CommentDialog commentDialog;
   private ConfirmDialog expiredDialog;
   String appId;
   private WatchApp appInfo;
   /**
    * Guards attach and detach so neither runs twice in a row.
    */
   private boolean registered = false;
   private boolean hasLoadedData = false;
   private boolean hasError = false;
   
   /**
    * Pages by asking for more comments; it reports a load as started only when callbacks are
    * bound.
    */
   private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
       @Override
       protected boolean loadMore() {
           boolean loadMore = false;
           if (callbacks != null) {
               callbacks.loadMoreComments(CommentListFragment.this);
               loadMore = true;
           }
           return loadMore;
       }

       @Override
       public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
           super.onScrolled(recyclerView, dx, dy);
       }
   };
   @Override
   public void setCallbacks(Object callback) {
       setController((AppListController.ItemActions) callback);
   }

   /**
    * The app id is kept for getRequestParameter; everything else goes to the base constructor.
    */
   public CommentListFragment(String appId,
           Context context, NavigationManager navigationManager, LayoutInflater inflater,
           TabPagerAdapter.PageInfo info, ActionBarHost actionBarHost,
           TabPagerAdapter.PageListener adapter, ListLayoutConfig config) {
         super(context,navigationManager,inflater, info, actionBarHost, adapter, config);
         this.appId = appId;
   }

   @Override
   public void onRetry() {
       if (callbacks != null) {
           callbacks.reload();
       }
   }

   /**
    * Tells whether the list is scrolled away from its top by comparing screen positions. For
    * example, with the list at y 200 and top padding 10, parentTop is 210; a first child at y 180
    * gives true. An empty list gives false.
    */
   @Override
   public boolean hasMore() {
       View firstView = recyclerView.getChildAt(0);
       if (firstView == null) {
           return false;
       }
       int [] loc = new int[2];
       firstView.getLocationOnScreen(loc);
       int viewTop = loc[1];
       recyclerView.getLocationOnScreen(loc);
       int parentTop = loc[1] + recyclerView.getPaddingTop();
       return viewTop < parentTop;
   }

   @Override
  public View getHostView() {
      // Built once and reused until onLegacyUpdate clears it.
      if (rootView == null) {
          try {
              rootView = (ViewGroup) inflater.inflate(
                      R.layout.list_tab_wrapper, null);
          } catch (OutOfMemoryError e) {
              // On OutOfMemoryError, runs a garbage collection and tries the inflate once more.
              System.gc();
              rootView = (ViewGroup) inflater.inflate(
                      R.layout.list_tab_wrapper, null);
          }
          rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, null);
          // This fragment is the state listener, so retry from the error view calls onRetry, which
          // reloads through the callbacks.
          stateManager = new ContentStateManager(rootView, R.id.tab_recycler_view,
                  R.id.main_error_indicator, R.id.lists_loading_indicator, this,
                  2);
          progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
          recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
          recyclerView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
          // Scroll state is not restored; content comes from the controller.
          recyclerView.setSaveEnabled(false);
          LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        commentAdapter = new CommentAdapter(context);

        recyclerView.setAdapter(commentAdapter);
        recyclerView.addOnScrollListener(scrollListener);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
        // Pull-to-refresh is turned off for comments.
        swipeRefreshLayout.setEnabled(false);

        // Attaches to the controller as soon as the view exists, so setApp and setComments can
        // arrive.
        register();
      }

      return rootView;
    }
   
    @Override
    public void restoreState(ExtraStore extra) {

    }

    @Override
    public void setActive(boolean active) {

    }
    
    /**
     * Attaches this view to the shared controller at most once until unregister.
     */
    public void register() {
        if (!registered) {
          controller.attach(this);
          registered = true;
        }
    }
    
    public void unregister() {
        if (registered) {
            controller.detach(this);
            registered = false;
        }
    }
    
    @Override
    public void onLegacyUpdate() {
        // Detaching first and then dropping the root means the next getHostView inflates afresh
        // and attaches again.
        unregister();
        rootView = null;
    }

    @Override
    public ExtraStore saveState() {
        // Nothing is saved; leaving the tab only detaches from the controller.
        unregister();
        return null;
    }


    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_COMMENT;
    }


    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Stores the item callbacks, which are separate from the inherited controller field.
     */
    public void setController(AppListController.ItemActions controller) {
        this.callbacks = controller;
    }
    
  @Override
  public void showSecondaryLoadingProgress(boolean isLoading) {
      if (isLoading) {
          progressBar.setVisibility(View.VISIBLE);
      } else {
          progressBar.setVisibility(View.GONE);
      }
      
  }
  
    @Override
    public void showError(String message) {
            stateManager.showErrorView(message);
    }
    

    @Override
    public void showLoadingProgress(boolean isLoading) {
       
    }

    @Override
    public void setComments(Ranking comments) {
        // The content view is shown even when the ranking is empty, so the previous comments, if
        // any, stay visible.
        stateManager.showContentView();
        if(comments != null && !CollectionUtil.isNullOrEmpty(comments.getSlots())){
            this.comments = comments;
            commentAdapter.setComments(comments);
            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setApp(WatchApp app) {
        appInfo = app;
    }

    @Override
    public void onClick(View v) {
        UsageTracker.logClickAddComment(context.getApplicationContext());
        // An empty user id means no login, so the login screen opens instead of the dialog.
        String account = com.torsazo.assistant.account.data.info.AccountInfo.getUserId();
        if (TextUtils.isEmpty(account)) {
            LoginLauncher.launch(context, null);
        } else {
            // Commenting is allowed only with an app whose loadState is 1 or 4; anything else
            // shows the comment tip.
            if (appInfo == null
                    || (!(appInfo.loadState == 1 || appInfo.loadState == 4))) {
                Toast.makeText(context, R.string.comment_tip, Toast.LENGTH_SHORT).show();
            } else {
                // An existing slot is edited. Otherwise a new one starts at rank 5, with the app's
                // id as columns and the user id as weight.
                Slot slot = appInfo.userComment;
                if (slot == null) {
                    slot = new Slot();
                    slot.setRank(5);
                    slot.setColumns(appInfo.appInfo.getAppId());
                    // The user id must be numeric text, or parseInt throws NumberFormatException.
                    slot.setWeight(Integer.parseInt(account));
                } else {
                    UsageTracker.logModifyComment(context.getApplicationContext());
                }
                // This fragment is the dialog's callback, so a save comes back through
                // onCommentSaved.
                commentDialog = new CommentDialog(context, slot, CommentListFragment.this);

                commentDialog.show();
            }
        }
    }

    /**
     * Requires setController to have supplied callbacks before a dialog can save.
     */
    @Override
    public void onCommentSaved(Slot slot) {
        UsageTracker.logAddComment(context.getApplicationContext());
        callbacks.submitComment(slot, this);
    }

    @Override
    public void showNoMoreComments() {
        // The controller sends this when the server refuses a saved comment (expired session).
        // The dialog is built once and reused, and the isShowing check keeps it from being shown
        // twice.
        if (expiredDialog == null) {
            expiredDialog = new ConfirmDialog(context);
            expiredDialog.setMessage(context.getString(R.string.comment_expired_msg));
            expiredDialog.setButtonTexts(context.getString(R.string.comment_expired_cancel_text),
                    context.getString(R.string.comment_expired_login_text));
            ConfirmDialog.ButtonListener listener = new ConfirmDialog.ButtonListener() {

                @Override
                public void onCancelClicked() {
                    expiredDialog.dismiss();

                }

                @Override
                public void onConfirmClicked() {
                    expiredDialog.dismiss();
                    LoginLauncher.launch(context, null);
                }
            };
            expiredDialog.setButtonListener(listener);
        }
        // Shows the existing dialog only if it is not already on screen.
        if (!expiredDialog.isShowing()) {
            expiredDialog.show();
        }
    }

    @Override
    public String getRequestParameter() {
        // The app id given at construction, sent with every comment request.
        return appId;
    }

    @Override
    public void setHeaderExpanded(boolean expanded) {
        
    }
}
