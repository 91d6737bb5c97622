package com.brabelor.http.api;

public class BannerItem {
    private int seq;
    private String title;
    private String linkUrl;

    public int getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
