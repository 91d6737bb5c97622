/*
 * Reads the "final" field as ResActionCompleted does, because final is a Java keyword.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResAppStarted extends BaseResult {
    @SerializedName("final")
    private int finalValue;

    public int getFinal() {
        return finalValue;
    }
}
