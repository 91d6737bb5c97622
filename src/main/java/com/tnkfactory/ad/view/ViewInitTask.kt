package com.tnkfactory.ad.view

import com.tnkfactory.ad.AdListViewImpl

/**
 *  Re-initializes the ad list view.
 */
class ViewInitTask(private val view: AdListViewImpl) : () -> Unit {
    /**
     * Lets viewInit be passed wherever a no-argument callback is expected.
     */
    override operator fun invoke() {
        view.viewInit()
    }
}
