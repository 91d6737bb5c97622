// Stand-in for the ad SDK's helpers (not served by any registry).
package com.tnkfactory.ad.rwd

import android.content.Context
import android.content.Intent

object Utils {
    fun isNull(value: String?) = value.isNullOrEmpty()

    fun getLaunchIntent(context: Context, packageName: String): Intent? =
        context.packageManager.getLaunchIntentForPackage(packageName)
}
