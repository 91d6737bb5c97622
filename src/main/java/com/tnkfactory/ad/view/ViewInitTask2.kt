package com.tnkfactory.ad.view

import com.tnkfactory.ad.AdListViewImpl

/**
 *  Re-initializes the ad list view.
 */
class ViewInitTask2(private val view: AdListViewImpl) : () -> Unit {
    /**
     * Same as ViewInitTask; either can serve as a () -> Unit callback.
     */
    override operator fun invoke() {
        view.viewInit()
    }
}
