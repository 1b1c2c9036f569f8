package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;

/**
 * 推荐数据列表
 */
public class RecommendListFragment extends AppListFragment implements
		                                                          AppListController.RecommendListView {
	// 应用id
	protected String appId;

	/**
	 * 根据tag名称创建fragment
	 * 
	 * @param title
	 *            tab标题
	 * @param category
	 *            tab名称
	 * @param appId
	 *            应用id
	 */
	public static RecommendListFragment newInstance(String title,
			String category, String appId) {
		// 创建fragment实例
		RecommendListFragment fragment = new RecommendListFragment();
		// 构造参数
		Bundle args = new Bundle();
		// These keys must match the ones read back; "app_id" is read in onActivityCreated and
		// saved in onSaveInstanceState, "page_type" and "can_refresh" in AppListFragment.
		args.putString("category", category);
		args.putString("title", title);
		args.putString("app_id", appId);
		args.putString("page_type", "recommend_list");
		args.putBoolean("can_refresh", true);
		// 添加参数到fragment中
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onCreate, so the argument value always replaces any appId restored from
		// saved state.
		appId = getArguments().getString("app_id");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// appId is still unset here after recreation, so it is taken from the saved bundle.
		if (TextUtils.isEmpty(appId) && savedInstanceState != null) {
			appId = savedInstanceState.getString("app_id");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty id is not saved, so restore leaves appId empty.
		if (!TextUtils.isEmpty(appId)) {
			outState.putString("app_id", appId);
		}
	}

	@Override
	public AppQueryType getAppQueryType() {
		return AppQueryType.RECOMMEND_LIST;
	}

	@Override
	public String getRecommendType() {
		return appId;
	}
}
