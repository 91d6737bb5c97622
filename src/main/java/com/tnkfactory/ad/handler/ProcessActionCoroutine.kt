/*
 * Holds an ad, its join info and a listener so that a later call with no arguments passes them
 * unchanged to the handler's requestJoin.
 */
package com.tnkfactory.ad.handler

import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdJoinInfoVo
import com.tnkfactory.ad.off.data.AdListVo

class ProcessActionCoroutine(
    private val handler: AdEventHandler,
    private val adVo: AdListVo,
    private val joinInfo: AdJoinInfoVo,
    private val listener: AdEventListener
) {
    operator fun invoke() {
        handler.requestJoin(adVo, joinInfo, listener)
    }
}
