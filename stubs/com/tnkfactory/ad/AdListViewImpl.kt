// Stand-in for the ad SDK's list view (not served by any registry): it counts its
// initialisations.
package com.tnkfactory.ad

open class AdListViewImpl {
    var initCount = 0

    fun viewInit() {
        initCount++
    }
}
