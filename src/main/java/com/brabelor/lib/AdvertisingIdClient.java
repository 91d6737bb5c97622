/*
 * Wraps the Play services advertising ID lookup in the SDK's own AdInfo, which keeps the ID and
 * the limit-tracking flag. Any failure of the lookup reaches the caller as the thrown exception.
 */
package com.brabelor.lib;

import android.content.Context;

/**
 * The SDK's view of the Google advertising ID. Blocks, so it must not run on the main thread.
 */
public class AdvertisingIdClient {
    /**
     * Both values are set once in the constructor and never change.
     */
    public static class AdInfo {
        private final String mId;
        private final boolean mLimitAdTracking;

        public AdInfo(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }
    }

    public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info =
                com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);
        return new AdInfo(info.getId(), info.isLimitAdTrackingEnabled());
    }
}
