/*
 * Opens an ad's detail screen through the handler's navigator, then reports success to the
 * listener; navigation always comes before the callback.
 */
package com.tnkfactory.ad.handler

import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdListVo

class MoveToDetailCoroutine(
    private val handler: AdEventHandler,
    private val adVo: AdListVo,
    private val listener: AdEventListener
) {
    operator fun invoke() {
        handler.navi.moveToDetail(handler.mActivity, adVo)
        listener.onComplete(adVo, true)
    }
}
