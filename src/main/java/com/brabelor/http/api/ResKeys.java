/*
 * The keys answer for a partner: three key strings, each null when the server leaves it out.
 */
package com.brabelor.http.api;

public class ResKeys extends BaseResult {
    private String encKey;
    private String authKey;
    private String googleApiKey;

    public String getEncKey() {
        return encKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getGoogleApiKey() {
        return googleApiKey;
    }
}
