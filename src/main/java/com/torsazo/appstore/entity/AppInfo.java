/*
 * Carries one store app's catalogue data as a Node tagged "type_app": package name, app id,
 * version name and code, MD5, texts, sizes, counts, rating, image URLs, and lists of AppGroup and
 * AppInfo. Most string fields start as "" and a few start as null; mergeFrom treats both as unset
 * when it tops up this instance from another one. WatchApp holds an instance in its appInfo field
 * and maps part of these fields to and from LocalAppEntity records.
 */
package com.torsazo.appstore.entity;

import android.text.TextUtils;

import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：描述应用信息
 */
public class AppInfo extends Node {

    /**
     * App entity. getPackageName and setPackageName reach the packageName field, which mergeFrom
     * and the record mapping use.
     */
    private List<AppGroup> groups;
    /**
     * Null until set, and mergeFrom never fills it.
     */
    private List<AppInfo> versions;
    private String packageName = "";
    private String categoryName = "";
    /**
     * Starts null, unlike the "" defaults around it. fromRecord and toRecord carry it, but
     * mergeFrom does not.
     */
    private String apkMd5;
    private String description = "";
    /**
     * Starts as an empty list, but the setter stores whatever it is given, including null.
     * getSnapshotUrls returns this same list, so edits through it change this object.
     */
    private List<String> snapshotUrls = new ArrayList<String>();
    private String developerEmail = "";
    private String company = "";
    private String intro = "";
    private String developerName = "";
    private String createTime = "";
    private String versionName = "";
    /**
     * fileSize, downloadCount and appId start at 0. mergeFrom reads 0 as missing for the first two
     * but never touches appId.
     */
    private long fileSize = 0;
    private int downloadCount = 0;
    private int appId = 0;
    private String editorComment;
    private String releaseNotes = "";
    private String changeLog = "";
    private String iconUrl;
    private String bannerUrl;
    private String hardwareTips;
    private float rating;
    private String source;
    private String supportHardware;
    private long updateTime;
    private int versionCode = 0;

    public AppInfo() {
        // The tag is "type_app", not "type_watch_app", so AppGroup.getWatchApps never picks an
        // AppInfo child unless setType changes the tag.
        setType("type_app");
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * hardwareTips, categoryName, developerEmail and createTime have setters but no getters here,
     * so neither mergeFrom nor the record mapping carries them.
     */
    public void setHardwareTips(String hardwareTips) {
        this.hardwareTips = hardwareTips;
    }

    public List<AppGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<AppGroup> groups) {
        this.groups = groups;
    }

    public List<AppInfo> getVersions() {
        return versions;
    }

    public void setVersions(List<AppInfo> versions) {
        this.versions = versions;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSupportHardware() {
        return supportHardware;
    }

    public void setSupportHardware(String supportHardware) {
        this.supportHardware = supportHardware;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getEditorComment() {
        return editorComment;
    }

    public void setEditorComment(String editorComment) {
        this.editorComment = editorComment;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<String> getSnapshotUrls() {
        return snapshotUrls;
    }

    public void setSnapshotUrls(List<String> snapshotUrls) {
        this.snapshotUrls = snapshotUrls;
    }

    public void setDeveloperEmail(String developerEmail) {
        this.developerEmail = developerEmail;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    /**
     * Holds the app's name (the API's "name" and the record's name).
     */
    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    /**
     * Fills only the fields that are unset here from byId, and keeps every value already present.
     * Empty strings, null, and 0 all count as unset, so a real rating or downloadCount of 0 is replaced
     * by byId's value. byId must not be null. The groups list is taken by reference, not copied.
     */
    public void mergeFrom(AppInfo byId) {
        // Only packageName, editorComment, rating, intro, name, changeLog, downloadCount, fileSize
        // and groups are topped up. Description, version fields, images, apkMd5 and the rest keep
        // this object's values even when empty.
        if(TextUtils.isEmpty(packageName)){
            packageName = byId.getPackageName();
        }
        if(TextUtils.isEmpty(editorComment)){
            editorComment = byId.getEditorComment();
        }
        // Example: rating 0 here and 4.5 in byId gives 4.5, while rating 3.0 here stays 3.0
        // whatever byId holds.
        if(rating == 0){
            rating = byId.getRating();
        }
        if(TextUtils.isEmpty(intro)){
            intro = byId.getIntro();
        }
        // name is Node's package-private field and is written directly, not through setName.
        if(TextUtils.isEmpty(name)){
            name = byId.getName();
        }
        if(TextUtils.isEmpty(changeLog)){
            changeLog = byId.getChangeLog();
        }
        if(downloadCount == 0){
            downloadCount = byId.getDownloadCount();
        }

        if(fileSize == 0){
            fileSize = byId.getFileSize();
        }

        // When this branch runs and byId's groups are null, this object's groups become null.
        if(CollectionUtil.isNullOrEmpty(groups)){
            groups = byId.getGroups();
        }
    }
}
