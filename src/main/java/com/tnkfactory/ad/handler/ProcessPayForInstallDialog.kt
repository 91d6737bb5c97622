/*
 * Shows a confirm dialog for an installed ad's app. On confirm it checks for a recorded installer,
 * launches the app, and then requests the reward for the first unpaid campaign item with actionId
 * 0 in the background. Results and errors go to the listener. A paid reply marks that item on the
 * shared ad object, so a repeat confirm targets the next unpaid item, or nothing.
 */
package com.tnkfactory.ad.handler

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.tnkfactory.ad.TnkError
import com.tnkfactory.ad.off.AdEventHandler
import com.tnkfactory.ad.off.AdEventListener
import com.tnkfactory.ad.off.data.AdListVo
import com.tnkfactory.ad.rwd.Resources
import com.tnkfactory.ad.rwd.TnkCore
import com.tnkfactory.ad.rwd.Utils
import com.tnkfactory.ad.rwd.common.TAlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 *  Asks the user to run the installed app, then requests the install reward.
 */
class ProcessPayForInstallDialog(
    private val handler: AdEventHandler,
    private val adVo: AdListVo,
    private val listener: AdEventListener
) {
    operator fun invoke() {
        val tDialog = TAlertDialog(handler.mActivity)
        tDialog.setMessage(Resources.getResources().info_check_run)

        // Cancel is a no-op, so dismissing the dialog reports nothing to the listener.
        tDialog.setOnCancel(DialogCancelAction)
        tDialog.setOnConfirm {
            val installerPkg = handler.mActivity.packageManager.getInstallerPackageName(adVo.app_pkg)
            // With no installer name, the user gets a toast and the listener is never called, so
            // the caller receives no result for this confirm.
            if (Utils.isNull(installerPkg)) {
                Toast.makeText(
                    handler.mActivity,
                    Resources.getResources().error_not_installed_through_market,
                    Toast.LENGTH_LONG
                ).show()
                return@setOnConfirm
            }

            try {
                val i = Utils.getLaunchIntent(handler.mActivity, adVo.app_pkg)
                if (i != null) {
                    handler.mActivity.startActivity(i)

                    // The reward request starts only after startActivity returns, on the IO
                    // dispatcher inside the lifecycle scope, so destroying the owner cancels it.
                    handler.lifecycleOwner.lifecycleScope.launch (Dispatchers.IO){
                        // first install campaign that has not been paid yet; with none, nothing is owed
                        val action = adVo.campaignItems.firstOrNull {
                            (it.actionId == 0 && !it.payYn)
                        } ?: return@launch
                        TnkCore.offRepository.requestRewardForInstall(adVo.appId, action.campaignId)
                            .setOnSuccess {
                                // Only a pay_yn of "Y" marks the item paid; any other reply still
                                // reports success with true.
                                if ("Y" == it.pay_yn) {
                                    action.payYn = true
                                }
                                listener.onComplete(adVo, true)
                            }
                            .setOnError {
                                listener.onError(it)
                            }
                            .execute()
                    }
                } else {
                    // No launchable activity: reported as a launch failure.
                    listener.onError(TnkError(99, Resources.getResources().error_check_run_failed, null))
                }
            } catch (e: Exception) {
                // Failures while resolving or starting the launch intent end here and are reported
                // with the same error as a missing intent.
                e.printStackTrace()
                listener.onError(TnkError(99, Resources.getResources().error_check_run_failed, null))
            }
        }

        tDialog.show()
    }
}
