// Stand-in for the ad SDK's ad data (not served by any registry): an app's ad with its campaigns.
package com.tnkfactory.ad.off.data

import android.content.Context
import android.content.pm.PackageManager

class AdListVo(val appId: Long, val app_pkg: String, val actionId: Int, val campaignItems: List<CampaignItem>) {
    var dayLimited = false
    var onError = false
}

/** actionId 0 is the install campaign. */
class CampaignItem(val campaignId: Int, val actionId: Int, var payYn: Boolean = false)

/** The join answer of the ad's server: errorCode 0 lets the user join. */
class AdJoinInfoVo(val errorCode: Int = 0, val message: String? = null)

/** The ad's app is installed and its install campaign is not paid yet. */
fun AdListVo.isInstallComplete(context: Context): Boolean {
    try {
        context.packageManager.getPackageInfo(app_pkg, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        return false
    }
    return campaignItems.any { it.actionId == 0 && !it.payYn }
}
