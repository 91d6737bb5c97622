/*
 * Success callback for an action request. It clears the dayLimited flag that the error handler
 * sets, then, on the main dispatcher, picks the next handler step from the ad's install state and
 * actionId.
 */
package com.tnkfactory.ad.handler

import androidx.lifecycle.lifecycleScope
import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdJoinInfoVo
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.off.data.isInstallComplete
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RequestActionJoinLambda(
    private val adVo: AdListVo,
    private val handler: AdEventHandler,
    private val listener: AdEventListener
) : (AdJoinInfoVo) -> Unit {

    override fun invoke(joinInfo: AdJoinInfoVo) {
        adVo.dayLimited = false
        handler.lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {

            // Install completion is checked first, so it wins over any actionId. Otherwise
            // actionId 3 joins, 150 goes to processPayForAttend, and 100 falls through to
            // processAction.
            if (adVo.isInstallComplete(handler.mActivity)) {
                handler.processPayForInstall(adVo, listener)
            } else if (adVo.actionId == 3) {
                handler.requestJoin(adVo, joinInfo, listener)
            } else if (adVo.actionId > 100) {
                handler.processPayForAttend(adVo, listener)
            } else {
                handler.processAction(adVo, joinInfo, listener)
            }
        }
    }
}
