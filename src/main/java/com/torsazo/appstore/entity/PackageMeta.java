/*
 * Node subtype for one package's metadata. The version code and package name can be read back;
 * ABI, signature, SDK levels, SHA-1 and install location can only be set here. It shares nothing
 * with AppInfo or WatchApp beyond Node and sets no type tag.
 */
package com.torsazo.appstore.entity;

public class PackageMeta extends Node {
    int versionCode;
    String packageName;
    String abi;
    String signature;
    int minSdk;
    String sha1;
    int targetSdk;
    String installLocation;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setMinSdk(int minSdk) {
        this.minSdk = minSdk;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public void setAbi(String abi) {
        this.abi = abi;
    }

    public void setInstallLocation(String installLocation) {
        this.installLocation = installLocation;
    }

}
