/*
 * Serializable query payload holding the recognised keyword, its category and the app version
 * code.
 */
package com.torsazo.wear.voicesearch;

import java.io.Serializable;

public class QueryParam implements Serializable {
	public String keyword;        //表示语音识别结果
	public String queryType;      //表示查询分类类别
	public int versionCode;       //表示app versionCode
}
