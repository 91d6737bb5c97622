/*
 * Callback that receives a Context and an untyped result object.
 */
package com.brabelor.lib;

import android.content.Context;

public interface SessionCallback {
    void onResult(Context context, Object result);
}
