/*
 * Gson target for one page of the app list: code and message give the status, data holds that
 * page's apps, page is the page number, and total_pages (read into totalPages) is how many pages
 * exist.
 */
package com.lanvalin.appstore;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 应用列表接口响应（app_list.php）
 */
public class AppListResponse {
    private int code;
    private String message;
    private List<App> data;
    private int page;
    @SerializedName("total_pages")
    private int totalPages;

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public List<App> getData() { return data; }

    public int getPage() { return page; }

    public int getTotalPages() { return totalPages; }
}
