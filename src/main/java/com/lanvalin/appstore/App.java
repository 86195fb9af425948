/*
 * Plain data holder that Gson fills from the server's JSON: fields whose JSON keys are snake_case
 * carry @SerializedName, and the rest bind by field name. Getters expose the values to adapters
 * and screens. Category, description and creation time have no setters, so only parsing sets them.
 */
package com.lanvalin.appstore;

import com.google.gson.annotations.SerializedName;

/**
 * 应用条目：列表、详情与版本列表共用
 */
public class App {
    private int id;
    private String name;
    @SerializedName("package_name")
    private String packageName;
    private String version;
    private String size;
    private int downloads;
    private String icon;
    private String category;
    private String description;
    @SerializedName("download_url")
    private String downloadUrl;
    /**
     * Kept as the raw server text; the home screen orders its latest list by comparing this text
     * in descending order.
     */
    @SerializedName("created_at")
    private String createdAt;
    /** 仅客户端使用：应用更新列表里的服务端新版本号 */
    private transient String updateVersion;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }

    public int getDownloads() { return downloads; }
    public void setDownloads(int downloads) { this.downloads = downloads; }

    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }

    public String getCategory() { return category; }

    public String getDescription() { return description; }

    public String getDownloadUrl() { return downloadUrl; }
    public void setDownloadUrl(String downloadUrl) { this.downloadUrl = downloadUrl; }

    public String getCreatedAt() { return createdAt; }

    /**
     * Because the field is transient, Gson skips it in both directions, so it stays null until
     * client code sets it.
     */
    public String getUpdateVersion() { return updateVersion; }
    public void setUpdateVersion(String updateVersion) { this.updateVersion = updateVersion; }
}
