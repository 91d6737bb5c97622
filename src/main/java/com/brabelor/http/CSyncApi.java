/*
 * Holds one static flag shared across the SDK, false until set.
 */
package com.brabelor.http;

public class CSyncApi {
    /**
     * Set by BrabelorSession when it opens the web offerwall.
     */
    public static boolean isTest;
}
