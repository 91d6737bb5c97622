/*
 * Holds one ad of the ad list, filled by Gson from fields of the same names.
 */
package com.brabelor.http.api;

public class AdItem {
    private int adNo;
    private String title;
    private String adActionType;
    private String frontPoint;
    private int ageLimit;
    private String alertMsg;
    private String detailUrl;

    public int getAdNo() {
        return adNo;
    }

    public String getTitle() {
        return title;
    }

    public String getAdActionType() {
        return adActionType;
    }

    /**
     * The point as a number: the server may send it with grouping commas, as in "1,500".
     */
    public int getFrontPointInt() {
        // "1,500" becomes "1500" and then 1500; "300" parses unchanged.
        return Integer.parseInt(frontPoint.replace(",", ""));
    }

    public int getAgeLimit() {
        return ageLimit;
    }

    public String getAlertMsg() {
        return alertMsg;
    }

    public String getDetailUrl() {
        return detailUrl;
    }
}
