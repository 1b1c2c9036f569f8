/*
 * States of an app download; Waiting and Downloading count as running.
 */
package com.torsazo.appstore.module.download;

/**
 * 应用下载的状态
 */
public enum DownloadState {
    Waiting, Downloading, Paused, Finished, Failed
}
