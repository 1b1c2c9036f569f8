/*
 * Exception with a message and an optional extra string; unlike the other download errors it
 * extends Exception directly, so catching DownloadException does not catch it.
 */
package com.torsazo.appstore.service.download;

@SuppressWarnings("serial")
public class OperatorsHijackingException extends Exception {

    private String extra;

    public OperatorsHijackingException(String message) {
        super(message);
    }

    public OperatorsHijackingException(String message, String extra) {
        super(message);
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }
}
