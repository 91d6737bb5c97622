// Stand-in for the ad SDK's event listener (not served by any registry).
package com.tnkfactory.ad.off

import com.tnkfactory.ad.TnkError
import com.tnkfactory.ad.off.data.AdListVo

interface AdEventListener {
    fun onComplete(adVo: AdListVo, success: Boolean)

    fun onError(error: TnkError)
}
