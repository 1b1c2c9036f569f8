/*
 * Plain data holder for one LOCAL_APP row. Nullable columns use wrapper types, so a missing value
 * maps to null. versionCode is a primitive int and so always holds a number. id is null for a new
 * entity until LocalAppDao writes back the row id after insert.
 */
package com.torsazo.appstore.database;

/**
 * Entity mapped to table
 * LOCAL_APP.
 */
public class LocalAppEntity {

    /**
     * Leaves every field at its default: versionCode is 0 and all other fields are null, including
     * the package name, version and APK MD5 that must be set before the entity is stored.
     */
    public LocalAppEntity() {
    }

    private Long id;
    private Integer onlineId;
    private Integer listId;
    private String company;
    private String name;
    private String logoUrl;
    private String description;
    private String developerName;
    private String packageName;
    private String version;
    private Long fileSize;
    /**
     * Primitive, so it reads as 0 until set.
     */
    private int versionCode;
    private String apkMd5;

    /**
     * Arguments follow the LOCAL_APP column order, so LocalAppDao.readEntity can pass cursor
     * values straight through in sequence.
     */
    public LocalAppEntity(Long id, Integer onlineId, Integer listId, String company, String name, String logoUrl, String description, String developerName, String packageName, String version, Long fileSize, int versionCode, String apkMd5) {
        this.id = id;
        this.onlineId = onlineId;
        this.listId = listId;
        this.company = company;
        this.name = name;
        this.logoUrl = logoUrl;
        this.description = description;
        this.developerName = developerName;
        this.packageName = packageName;
        this.version = version;
        this.fileSize = fileSize;
        this.versionCode = versionCode;
        this.apkMd5 = apkMd5;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getOnlineId() {
        return onlineId;
    }

    public void setOnlineId(Integer onlineId) {
        this.onlineId = onlineId;
    }

    public Integer getListId() {
        return listId;
    }

    public void setListId(Integer listId) {
        this.listId = listId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public void setDeveloperName(String developerName) {
        this.developerName = developerName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getApkMd5() {
        return apkMd5;
    }

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }
}
