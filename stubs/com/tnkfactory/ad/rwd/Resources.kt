// Stand-in for the ad SDK's texts (not served by any registry).
package com.tnkfactory.ad.rwd

class Resources {
    val info_check_run = "설치한 앱을 실행하면 적립이 완료됩니다. 지금 실행하시겠습니까?"
    val error_not_installed_through_market = "마켓을 통해 설치한 앱이 아닙니다."
    val error_check_run_failed = "앱을 실행하지 못했습니다."

    companion object {
        private val resources = Resources()

        fun getResources() = resources
    }
}
