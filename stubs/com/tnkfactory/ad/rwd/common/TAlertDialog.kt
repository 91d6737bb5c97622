// Stand-in for the ad SDK's dialog (not served by any registry): a message with OK and Cancel.
package com.tnkfactory.ad.rwd.common

import android.app.AlertDialog
import android.content.Context

class TAlertDialog(private val context: Context) {
    private var message: String? = null
    private var onConfirm: () -> Unit = {}
    private var onCancel: () -> Unit = {}

    fun setMessage(text: String) {
        message = text
    }

    fun setOnConfirm(block: () -> Unit) {
        onConfirm = block
    }

    fun setOnCancel(block: () -> Unit) {
        onCancel = block
    }

    fun show() {
        AlertDialog.Builder(context).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> onConfirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
    }
}
