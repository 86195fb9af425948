/*
 * Gson-mapped envelope for the device report call. It holds a status code, a message and a Data
 * payload. Data carries management, group, provider, online and app-count fields plus a nested
 * Channel. Snake_case JSON keys reach camelCase fields through @SerializedName; fields without it
 * match the JSON key by their own name. The two label methods turn raw values into display text.
 */
package com.lanvalin.appstore;

import com.google.gson.annotations.SerializedName;

/**
 * 设备上报接口响应
 *
 * 字段：
 * - is_added        int 0/1（未纳管/已纳管）
 * - group_id        Integer（整数，缺省 null）
 * - group_name      String（分组名称）
 * - provider_name   String（供应商名称，缺省 null/空串时 UI 兜底展示 "-"）
 * - app_count       Integer 分配应用总数
 * - channel         渠道状态对象
 * - device_status   int
 * - online          boolean 在线状态
 */
public class DeviceReportResponse {
    /**
     * Primitive, so a response without "code" leaves it at 0 rather than null.
     */
    private int code;
    private String message;
    /**
     * Stays null when the JSON has no "data" object, so callers must null-check before reading any
     * payload field.
     */
    private Data data;

    public int getCode() { return code; }
    public void setCode(int code) { this.code = code; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }

    public static class Data {
        private boolean reported;
        @SerializedName("auth_code_status")
        private String authCodeStatus;
        private String status;
        @SerializedName("is_added")
        private int isAdded;
        @SerializedName("group_id")
        private Integer groupId;
        @SerializedName("group_name")
        private String groupName;
        @SerializedName("provider_name")
        private String providerName;
        @SerializedName("device_status")
        private int deviceStatus;
        private boolean online;
        @SerializedName("app_count")
        private Integer appCount;
        /**
         * Null when the response has no "channel" object.
         */
        private Channel channel;

        public boolean isReported() { return reported; }
        public void setReported(boolean reported) { this.reported = reported; }

        public String getAuthCodeStatus() { return authCodeStatus; }
        public void setAuthCodeStatus(String authCodeStatus) { this.authCodeStatus = authCodeStatus; }

        public String getStatus() { return status; }
        public void setStatus(String status) { this.status = status; }

        public int getIsAdded() { return isAdded; }
        public void setIsAdded(int isAdded) { this.isAdded = isAdded; }

        public Integer getGroupId() { return groupId; }
        public void setGroupId(Integer groupId) { this.groupId = groupId; }

        public String getGroupName() { return groupName; }
        public void setGroupName(String groupName) { this.groupName = groupName; }

        public String getProviderName() { return providerName; }
        public void setProviderName(String providerName) { this.providerName = providerName; }

        public int getDeviceStatus() { return deviceStatus; }
        public void setDeviceStatus(int deviceStatus) { this.deviceStatus = deviceStatus; }

        public boolean isOnline() { return online; }
        public void setOnline(boolean online) { this.online = online; }

        public Integer getAppCount() { return appCount; }
        public void setAppCount(Integer appCount) { this.appCount = appCount; }

        public Channel getChannel() { return channel; }
        public void setChannel(Channel channel) { this.channel = channel; }

        /** 纳管状态展示文本：1 → 已纳管，其余 → 未纳管 */
        public String managementLabel() {
            // Only the exact value 1 counts as managed; 0, a missing field, and any other number
            // such as 2 all yield the unmanaged label.
            return isAdded == 1 ? "已纳管" : "未纳管";
        }

        /**
         * 供应商展示文本：缺省返回 "-"。
         */
        public String providerLabel() {
            // A whitespace-only name counts as missing, so "   " gives "-" while "  X  " gives
            // "X".
            if (providerName == null || providerName.trim().isEmpty()) {
                return "-";
            }
            return providerName.trim();
        }
    }

    /** 渠道状态 */
    public static class Channel {
        private boolean enabled;
        private boolean collect;
        private String unmatched;
        @SerializedName("online_minutes")
        private int onlineMinutes;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public boolean isCollect() { return collect; }
        public void setCollect(boolean collect) { this.collect = collect; }

        public String getUnmatched() { return unmatched; }
        public void setUnmatched(String unmatched) { this.unmatched = unmatched; }

        public int getOnlineMinutes() { return onlineMinutes; }
        public void setOnlineMinutes(int onlineMinutes) { this.onlineMinutes = onlineMinutes; }
    }
}
