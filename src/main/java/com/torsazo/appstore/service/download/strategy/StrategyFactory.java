/*
 * The type is ignored; every call returns a new DownloadStrategy.
 */
package com.torsazo.appstore.service.download.strategy;

import com.torsazo.appstore.service.download.DownloadProxy.DownType;

/**
 * 按下载类型给出下载策略；各类型都是下载文件
 */
public final class StrategyFactory {
    public static DownloadStrategy create(DownType type) {
        return new DownloadStrategy();
    }
}
