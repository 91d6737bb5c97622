/*
 * Error callback for an action request: it flags the ad by error code, then forwards the error to
 * the listener on the main dispatcher.
 */
package com.tnkfactory.ad.handler

import androidx.lifecycle.lifecycleScope
import com.tnkfactory.ad.TnkError
import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdListVo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RequestActionErrorHandler(
    private val adVo: AdListVo,
    private val handler: AdEventHandler,
    private val listener: AdEventListener
) : (TnkError) -> Unit {

    override fun invoke(e: TnkError) {
        // Code 12 sets dayLimited; code 5, for example, sets onError, while code 7 changes neither
        // flag and is only forwarded.
        if (e.code == 12) {
            adVo.dayLimited = true
        } else if (e.code < 6) {
            adVo.onError = true
        }

        handler.lifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            listener.onError(e)
        }
    }
}
