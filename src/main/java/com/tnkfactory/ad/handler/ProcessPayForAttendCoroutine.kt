/*
 * Deferred call to the handler's sendPayForAttend for one ad and listener; invoke suspends, so it
 * must run inside a coroutine or another suspending function.
 */
package com.tnkfactory.ad.handler

import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdListVo

class ProcessPayForAttendCoroutine(
    private val handler: AdEventHandler,
    private val adVo: AdListVo,
    private val listener: AdEventListener
){
    suspend operator fun invoke() {
        handler.sendPayForAttend(adVo, listener)
    }
}
