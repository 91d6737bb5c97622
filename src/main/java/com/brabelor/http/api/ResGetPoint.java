/*
 * The point answer: the point as an int, 0 when the field is missing.
 */
package com.brabelor.http.api;

public class ResGetPoint extends BaseResult {
    private int point;

    public int getPoint() {
        return point;
    }
}
