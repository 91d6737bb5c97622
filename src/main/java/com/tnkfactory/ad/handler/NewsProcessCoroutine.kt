/*
 * Flags the shared offer repository's data as changed via postValue, which works from any thread,
 * then reports success to the listener.
 */
package com.tnkfactory.ad.handler

import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.rwd.TnkCore

class NewsProcessCoroutine(
    private val listener: AdEventListener,
    private val adVo: AdListVo
){
    operator fun invoke() {
        TnkCore.offRepository.dataChanged.postValue(true)
        listener.onComplete(adVo, true)
    }
}
