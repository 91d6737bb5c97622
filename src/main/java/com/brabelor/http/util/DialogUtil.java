/*
 * Shows modal alert dialogs through one lazily created shared instance that holds the Context
 * passed to the most recent getInstance call. Each show method builds a fresh AlertDialog with
 * that Context, so getInstance must run before any of them.
 */
package com.brabelor.http.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
    private static DialogUtil sDialogUtil = null;
    private static Context sContext = null;

    public static DialogUtil getInstance(Context context) {
        if (sDialogUtil == null) {
            sDialogUtil = new DialogUtil();
        }
        // The Context is replaced on every call, even when the instance already exists, so dialogs
        // always attach to the latest caller's Context.
        sContext = context;
        return sDialogUtil;
    }

    /**
     * The message comes from a string resource id, and the buttons use fixed Korean labels. Unlike
     * the String overload, this dialog sets cancelable false, so the back key or an outside touch
     * cannot dismiss it.
     */
    public void showMessageConfirm(int id, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(sContext)
                .setMessage(id)
                .setPositiveButton("허용", positive)
                .setNegativeButton("거부", negative)
                .setCancelable(false)
                .create()
                .show();
    }

    public void showMessageConfirm(String msg, DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(sContext)
                .setMessage(msg)
                .setPositiveButton("OK", positive)
                .setNegativeButton("Cancel", negative)
                .create()
                .show();
    }

    public void showMessageOK(int id, DialogInterface.OnClickListener oklistener) {
        new AlertDialog.Builder(sContext)
                .setMessage(id)
                .setPositiveButton("OK", oklistener)
                .create()
                .show();
    }
}
