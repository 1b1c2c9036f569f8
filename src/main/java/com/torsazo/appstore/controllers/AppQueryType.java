package com.torsazo.appstore.controllers;

/**
 * Constants are appended at the end so existing ordinal values stay unchanged.
 */
public enum AppQueryType {
	APP_CALL_BACK, // 回调
	APP_LIST, // 应用列表
	APP_VERSION_LIST, // 应用版本列表
	RECOMMEND_LIST,
	APP_SUB_LIST, // 应用二级列表页
	APP_HISTORY_BANNER, // 下载历史的banner
	APP_DETAIL, // 应用的详情
	APP_DETAIL_INFO, // 应用的详情中的详细信息
	APP_DISCOVER, // 应用发现列表
	APP_SEARCH_MAIN, // 应用搜索主页
    APP_SEARCH_RESULT, // 应用搜索结果页面
    APP_LOCAL_LIST, //读取本地app列表
	APP_DOWNLOAD_LIST, // 下载列表
	APP_MINE, //我的应用列表页
	APP_HOME_PAGE, //app入口列表页
	APP_MINE_TIP, //我的应用提示
	APP_COMMENT,  //应用评论数据
	SPECIAL_TOPIC, //专题数据
	APP_PAID, //收费应用
};
