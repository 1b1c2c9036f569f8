/*
 * Download error with a message and, through the second constructor, an extra string returned by
 * getExtra.
 */
package com.torsazo.appstore.service.download;

@SuppressWarnings("serial")
public class OtherHttpErrorException extends DownloadException {
    public OtherHttpErrorException(String message) {
        super(message);
    }

    public OtherHttpErrorException(String message, String extra) {
        super(message, extra);
    }
}
