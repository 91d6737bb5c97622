/*
 * Holds one completed ad. point stays text and is shown as sent, without the number formatting
 * that AdHolder applies.
 */
package com.brabelor.http.api;

public class CompleteItem {
    private int adNo;
    private String title;
    private String point;
    private String detailUrl;

    public int getAdNo() {
        return adNo;
    }

    public String getTitle() {
        return title;
    }

    public String getPoint() {
        return point;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
