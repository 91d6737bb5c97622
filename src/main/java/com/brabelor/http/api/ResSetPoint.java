/*
 * The answer to setPoint, with the resulting point as an int.
 */
package com.brabelor.http.api;

public class ResSetPoint extends BaseResult {
    private int point;

    public int getPoint() {
        return point;
    }
}
