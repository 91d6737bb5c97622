/*
 * Gson leaves fields missing from the answer at false, 0 or null, so an answer without result
 * reads as a failure.
 */
package com.brabelor.http.api;

/**
 * Fields every answer of the server carries.
 */
public class BaseResult {
    private boolean result;
    private int resultCode;
    private String resultMesg;
    private int resultOpen;

    public boolean getResult() {
        return result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMesg() {
        return resultMesg;
    }

    public int getResultOpen() {
        return resultOpen;
    }
}
