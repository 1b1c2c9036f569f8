/*
 * Download error carrying only a message, so getExtra returns null.
 */
package com.torsazo.appstore.service.download;

@SuppressWarnings("serial")
public class NoMemoryException extends DownloadException {
    public NoMemoryException(String message) {
        super(message);
    }
}
