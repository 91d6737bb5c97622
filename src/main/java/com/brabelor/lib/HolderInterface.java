/*
 * Implemented by AdSyncFragment; the ad, completed and footer holders call it back on a tap.
 */
package com.brabelor.lib;

import com.brabelor.http.api.AdItem;

/**
 * What the list's rows report their taps to.
 */
public interface HolderInterface {
    void startDetailWeb(String url, int adNo);

    void setCpi(AdItem adItem);
}
