/*
 * The integrity answer; its deviceIntegrity array stays null when the field is missing.
 */
package com.brabelor.http.api;

public class ResGetIntegrityToken extends BaseResult {
    private String[] deviceIntegrity;

    public String[] getDeviceIntegrity() {
        return deviceIntegrity;
    }
}
