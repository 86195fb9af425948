/*
 * Gson target for the announcement list: each Notice entry carries a title and content, and beian
 * comes back in the same reply.
 */
package com.lanvalin.appstore;

import java.util.List;

/**
 * 公告列表接口响应（announcement_list.php），顺带返回平台备案号
 */
public class NoticeListResponse {
    private int code;
    private String message;
    private List<Notice> data;
    /**
     * May be null after parsing, so read it through getBeian.
     */
    private String beian;

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public List<Notice> getData() { return data; }

    /** 备案号，缺省为空串 */
    public String getBeian() { return beian == null ? "" : beian; }

    public static class Notice {
        private String title;
        private String content;

        public String getTitle() { return title; }

        public String getContent() { return content; }
    }
}
