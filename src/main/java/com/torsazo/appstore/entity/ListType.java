/*
 * Names the two download lists, downloading and finished. Each gives a fixed type-name string from
 * the constants below and a Chinese label for display.
 */
package com.torsazo.appstore.entity;

public enum ListType {

    /**
     * 应用正在下载列表
     */
    LIST_APP_DOWNLOAD_UNFINISHED {
        @Override
        public String getTypeName() {
            return LIST_NAME_DOWNLOAD_UNFINIST;
        }

        @Override
        public String getTypeShowName() {
            return "正在下载";
        }
    },

    /**
     * 应用下载已完成列表
     */
    LIST_APP_DOWNLOAD_FINISHED {
        @Override
        public String getTypeName() {
            return LIST_NAME_DOWNLOAD_FINIST;
        }

        @Override
        public String getTypeShowName() {
            return "已下载";
        }
    };

    /**
     * Each constant's getTypeName returns one of these. The method bodies run only after class
     * setup, so reading constants declared later works.
     */
    public static final String LIST_NAME_DOWNLOAD_FINIST = "app.download.finish";
    public static final String LIST_NAME_DOWNLOAD_UNFINIST = "app.download.unfinish";

    /**
     * 获取应用列表类型名称
     */
    public abstract String getTypeName();

    /**
     * 获取类型显示名称
     */
    public abstract String getTypeShowName();
}
