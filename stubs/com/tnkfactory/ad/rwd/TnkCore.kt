// Stand-in for the ad SDK's core and its repository (not served by any registry). An install
// reward pays once per app and campaign.
package com.tnkfactory.ad.rwd

import androidx.lifecycle.MutableLiveData
import com.tnkfactory.ad.TnkError

object TnkCore {
    val offRepository = OffRepository()
}

class OffRepository {
    val dataChanged = MutableLiveData<Boolean>()
    private val paid = HashSet<Pair<Long, Int>>()

    fun requestRewardForInstall(appId: Long, campaignId: Int) = RewardRequest { synchronized(paid) { paid.add(appId to campaignId) } }
}

class PayResult(val pay_yn: String)

class RewardRequest(private val pay: () -> Boolean) {
    private var onSuccess: (PayResult) -> Unit = {}
    private var onError: (TnkError) -> Unit = {}

    fun setOnSuccess(block: (PayResult) -> Unit) = apply { onSuccess = block }

    fun setOnError(block: (TnkError) -> Unit) = apply { onError = block }

    fun execute() {
        onSuccess(PayResult(if (pay()) "Y" else "N"))
    }
}
