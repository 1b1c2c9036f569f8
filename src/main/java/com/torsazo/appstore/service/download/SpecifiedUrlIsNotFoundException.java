/*
 * Download error carrying only a message, so getExtra returns null.
 */
package com.torsazo.appstore.service.download;

@SuppressWarnings("serial")
public class SpecifiedUrlIsNotFoundException extends DownloadException {
    public SpecifiedUrlIsNotFoundException(String message) {
        super(message);
    }
}
