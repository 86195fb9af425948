/*
 * Gson target for the category list: data holds the category names, and show_all and blocked are
 * flags that stay false when the JSON omits them.
 */
package com.lanvalin.appstore;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 分类列表接口响应（category_list.php）
 */
public class CategoryResponse {
    private int code;
    private String message;
    private List<String> data;
    /** 是否显示「全部」 */
    @SerializedName("show_all")
    private boolean showAll;
    /** 渠道未开放：分类页显示屏蔽提示 */
    private boolean blocked;

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public List<String> getData() { return data; }

    public boolean isShowAll() { return showAll; }

    public boolean isBlocked() { return blocked; }
}
