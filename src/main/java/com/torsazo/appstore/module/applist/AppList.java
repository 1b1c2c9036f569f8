/*
 * Declares a Retrofit service with one GET call that returns an RxJava Observable list of
 * AppListEntry. The list type, id, page index and page size fill the URL path, and the map adds
 * query parameters.
 */
package com.torsazo.appstore.module.applist;

import java.util.List;
import java.util.Map;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

import rx.Observable;

import com.torsazo.appstore.entity.AppListEntry;

public interface AppList {
    @GET("/{app_list}/{list_id}/{page_index}/{page_size}/")
    public Observable<List<AppListEntry>> appListByCategory(@Path("app_list") String appListType
            , @Path("list_id") String listId
            , @Path("page_index") String pageIndex
            , @Path("page_size") String pageSize
            , @QueryMap Map<String, String> map);
}
