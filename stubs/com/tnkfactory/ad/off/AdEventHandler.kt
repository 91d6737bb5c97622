// Stand-in for the ad SDK's event handler (not served by any registry). It hands installs,
// actions and attendance to the project's handlers; its own requests answer from the ad's data.
package com.tnkfactory.ad.off

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.tnkfactory.ad.TnkError
import com.tnkfactory.ad.handler.ProcessActionCoroutine
import com.tnkfactory.ad.handler.ProcessPayForAttendCoroutine
import com.tnkfactory.ad.handler.ProcessPayForInstallDialog
import com.tnkfactory.ad.off.data.AdJoinInfoVo
import com.tnkfactory.ad.off.data.AdListVo
import kotlinx.coroutines.launch

open class AdEventHandler(val mActivity: Activity, val lifecycleOwner: LifecycleOwner) {
    val navi = Navigator()

    open fun requestJoin(adVo: AdListVo, joinInfo: AdJoinInfoVo, listener: AdEventListener) {
        if (joinInfo.errorCode == 0) listener.onComplete(adVo, true)
        else listener.onError(TnkError(joinInfo.errorCode, joinInfo.message, null))
    }

    open fun processPayForInstall(adVo: AdListVo, listener: AdEventListener) {
        ProcessPayForInstallDialog(this, adVo, listener)()
    }

    open fun processAction(adVo: AdListVo, joinInfo: AdJoinInfoVo, listener: AdEventListener) {
        ProcessActionCoroutine(this, adVo, joinInfo, listener)()
    }

    open fun processPayForAttend(adVo: AdListVo, listener: AdEventListener) {
        lifecycleOwner.lifecycleScope.launch { ProcessPayForAttendCoroutine(this@AdEventHandler, adVo, listener)() }
    }

    /** Pays today's attendance: the ad's first unpaid campaign of its action, else error 12. */
    suspend fun sendPayForAttend(adVo: AdListVo, listener: AdEventListener) {
        val item = adVo.campaignItems.firstOrNull { it.actionId == adVo.actionId && !it.payYn }
        if (item == null) {
            listener.onError(TnkError(12, "already paid today", null))
        } else {
            item.payYn = true
            listener.onComplete(adVo, true)
        }
    }

    class Navigator {
        fun moveToDetail(activity: Activity, adVo: AdListVo) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + adVo.app_pkg)))
        }
    }
}
