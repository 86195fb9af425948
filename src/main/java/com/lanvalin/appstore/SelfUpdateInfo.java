/*
 * Gson target for the self-version check: code and message give the status, data nests the update
 * details, and booleans stay false when absent.
 */
package com.lanvalin.appstore;

import com.google.gson.annotations.SerializedName;

/**
 * 应用自身版本检查响应（app_version.php）
 */
public class SelfUpdateInfo {
    private int code;
    private String message;
    private Data data;

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("has_update")
        private boolean hasUpdate;
        private boolean force;
        private String url;
        @SerializedName("version_name")
        private String versionName;
        private String changelog;

        /**
         * Named hasUpdate rather than isHasUpdate; Gson binds the field, not this method, so the
         * name does not affect parsing.
         */
        public boolean hasUpdate() { return hasUpdate; }

        public boolean isForce() { return force; }

        /** 下载地址，缺省为空串 */
        public String getUrl() { return url == null ? "" : url; }

        public String getVersionName() { return versionName; }

        /** 更新内容，缺省为空串 */
        public String getChangelog() { return changelog == null ? "" : changelog; }
    }
}
