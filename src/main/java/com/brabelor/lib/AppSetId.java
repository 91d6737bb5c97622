/*
 * Fetches the app set ID asynchronously from Google Play services and passes it to the callback; a
 * failed fetch never calls it.
 */
package com.brabelor.lib;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;

public class AppSetId {
    public static void init(Context context, final AppSetIdCallback callback) {
        AppSet.getClient(context).getAppSetIdInfo()
                .addOnSuccessListener((AppSetIdInfo appSetIdInfo) -> callback.onResult(appSetIdInfo.getId()));
    }
}
