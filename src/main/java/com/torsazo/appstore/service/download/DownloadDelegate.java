/*
 * Adapts the integer error code of IDownloadDelegate.onError to the ErrorCode enum, so subclasses
 * implement the typed overload instead.
 */
package com.torsazo.appstore.service.download;

/**
 * Download Delegate.
 */
public abstract class DownloadDelegate extends IDownloadDelegate.Stub {
    public abstract void onError(int id, ErrorCode error, String path);

    @Override
    public void onError(int id, int error, String path) {
        // The int is an ordinal: 0 is SUCCESS and 3 is IO_ERROR; a value outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        onError(id, ErrorCode.values()[error], path);
    }

    /**
     * The constant order is the wire format, so reordering or inserting constants changes how
     * every received code is read.
     */
    public enum ErrorCode {
        SUCCESS, NO_NET, NET_ERROR, IO_ERROR, NO_SDCARD, NOSPACE, OPERATORS, OTHERS,
    }
}
