package com.brabelor.lib;

import android.content.Context;

import k4.a_2;
import k4.c_2;

public class AppSetId {
    public static void init(Context context, final AppSetIdCallback callback) {
        a_2.a(context).getAppSetIdInfo()
                .addOnSuccessListener((c_2 appSetIdInfo) -> callback.onResult(appSetIdInfo.a()));
    }
}
