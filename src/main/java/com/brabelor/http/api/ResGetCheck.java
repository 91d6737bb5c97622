/*
 * The check answer, which carries a uid and pubIdx on top of the common fields.
 */
package com.brabelor.http.api;

public class ResGetCheck extends BaseResult {
    private String uid;
    private String pubIdx;

    public String getUid() {
        return uid;
    }

    public String getPubIdx() {
        return pubIdx;
    }
}
