/*
 * Holds one detail-page result as a NodeGroup. It carries paging, query, search-hint, source and
 * sort settings, which this class only lets callers set, plus a readable share URL and a nested
 * Sponsor record. Children and the group name come from NodeGroup. No type tag is set, so
 * getType() stays null unless a caller sets one.
 */
package com.torsazo.appstore.entity;

public class AppDetail extends NodeGroup {

    private int page;
    private int pageSize;
    private String query;
    private String searchHint;
    private String sourceUrl;
    private String shareUrl;
    private String sortKey;

    private Sponsor app;

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Sponsor getApp() {
        return app;
    }

    public void setApp(Sponsor app) {
        this.app = app;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setSearchHint(String searchHint) {
        this.searchHint = searchHint;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Static nested holder, so it can be built without an AppDetail. Name and URL are readable,
     * while email and phone have only setters.
     */
    public static class Sponsor {
        private String name;
        private String url;
        private String email;
        private String phone;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
