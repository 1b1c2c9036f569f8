/*
 * Download error for a target file that is already present; it carries only a message, so getExtra
 * returns null.
 */
package com.torsazo.appstore.service.download;

@SuppressWarnings("serial")
public class FileAlreadyExistException extends DownloadException {

    public FileAlreadyExistException(String message) {
        super(message);
    }
}
