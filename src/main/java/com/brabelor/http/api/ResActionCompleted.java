/*
 * Reads the answer's "final" field through SerializedName, because final is a Java keyword.
 */
package com.brabelor.http.api;

import com.google.gson.annotations.SerializedName;

public class ResActionCompleted extends BaseResult {
    @SerializedName("final")
    private int finalValue;

    public int getFinal() {
        return finalValue;
    }
}
