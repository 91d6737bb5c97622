/*
 * Holds one banner of the ad list, read by Gson.
 */
package com.brabelor.http.api;

public class BannerItem {
    private int seq;
    private String title;

    public int getSeq() {
        return seq;
    }

    public String getTitle() {
        return title;
    }
}
