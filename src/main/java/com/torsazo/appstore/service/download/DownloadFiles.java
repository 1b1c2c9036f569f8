/*
 * Names download cache files by the hex MD5 of their url, under the public download folder. It
 * also supplies the digest and hex helpers that the download code reuses for file checksums.
 */
package com.torsazo.appstore.service.download;

import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;

/**
 * 下载文件的位置
 */
public final class DownloadFiles {
    /**
     * Public folder of the downloaded APKs; the unfinished ones lie there as "<md5 of url>.dat".
     */
    static final String FOLDER = "companion/download";

    /**
     * Path helpers for the download cache.
     */
    public static final class Paths {
        /**
         * The cache file a download of this url writes to until it is complete.
         */
        public static String toCachePath(String url) {
            MessageDigest digest = newDigest();
            // The same url always gives the same file name, which lets a later download of that
            // url find its cache; getBytes uses the platform charset.
            digest.update(url.getBytes());
            File dir = Environment.getExternalStoragePublicDirectory(FOLDER);
            return new File(dir, toHex(digest) + ".dat").getAbsolutePath();
        }
    }

    /**
     * The checked lookup exception is rethrown as an IllegalStateException, so callers need no try
     * block.
     */
    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(MessageDigest digest) {
        StringBuilder sb = new StringBuilder();
        // digest() finishes the hash and resets the digest, so each digest can be turned into hex
        // only once. The mask makes each byte unsigned: -1 becomes 255, written "ff", and the 16
        // bytes of an MD5 give 32 characters.
        for (byte b : digest.digest()) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
