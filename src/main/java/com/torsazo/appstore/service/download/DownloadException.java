package com.torsazo.appstore.service.download;

/**
 * Basic exception type that can carry an extra detail string.
 */
@SuppressWarnings("serial")
public class DownloadException extends Exception {
    /**
     * Optional detail; stays null unless the two-argument constructor is used.
     */
    private String extra;

    public DownloadException(String message) {
        super(message);
    }
    
    public DownloadException(String message, String extra) {
        super(message);
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
