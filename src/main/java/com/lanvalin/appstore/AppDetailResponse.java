/*
 * Gson target for the detail reply: code and message give the status, data holds the app itself,
 * and versions holds further App entries of the same shape.
 */
package com.lanvalin.appstore;

import java.util.List;

/**
 * 应用详情接口响应（app_detail.php）：应用本身与其历史版本
 */
public class AppDetailResponse {
    private int code;
    private String message;
    private App data;
    private List<App> versions;

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public App getData() { return data; }

    public List<App> getVersions() { return versions; }
}
