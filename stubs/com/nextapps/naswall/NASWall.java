// Stand-in for the NASWall ad SDK (not served by any registry), under the names the app calls.
// Its ads are what the host hands to setAds (the start example, a test), never a list of its own.
// Listing before init (g) fails with -1; joining answers the ad's URL, or -10001 for an ended
// ad and -20001 for an ad already joined.
package com.nextapps.naswall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class NASWall {
    private static final ArrayList<com.nextapps.naswall.a_2> ads = new ArrayList<>();
    private static String csUrl;
    private static boolean initialized;

    public interface a_2 {
        void OnSuccess(ArrayList<com.nextapps.naswall.a_2> list);

        void OnError(int errorCode);
    }

    public interface d_2 {
        void OnSuccess(com.nextapps.naswall.a_2 adInfo, String url);

        void OnError(com.nextapps.naswall.a_2 adInfo, int errorCode);

        void OnComplete(com.nextapps.naswall.a_2 adInfo);
    }

    public static void setAds(List<com.nextapps.naswall.a_2> list, String csPageUrl) {
        ads.clear();
        ads.addAll(list);
        csUrl = csPageUrl;
    }

    /** Init. */
    public static void g(Activity activity, boolean testMode) {
        initialized = true;
    }

    /** The ad list of a user. */
    public static void e(Activity activity, String userId, a_2 listener) {
        if (!initialized) {
            listener.OnError(-1);
            return;
        }
        listener.OnSuccess(new ArrayList<>(ads));
    }

    /** Joins an ad. */
    public static void i(Activity activity, com.nextapps.naswall.a_2 adInfo, d_2 listener) {
        if (adInfo.ended) {
            listener.OnError(adInfo, -10001);
        } else if (adInfo.joined) {
            listener.OnError(adInfo, -20001);
        } else {
            adInfo.joined = true;
            listener.OnSuccess(adInfo, adInfo.url);
        }
    }

    /** The CS image: a solid placeholder. */
    public static Bitmap f() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x1E, 0x4F, 0x91));
        return bitmap;
    }

    /** Opens the CS page. */
    public static void j(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(csUrl)));
    }
}
