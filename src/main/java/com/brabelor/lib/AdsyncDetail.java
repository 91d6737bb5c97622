/*
 * Hosts a full-screen WebView that loads either the page named by the det_url extra or a main page
 * whose URL is built from intent extras and the title_bar_color meta-data. A WebChromeClient turns
 * page alerts, confirms and geolocation requests into native dialogs, except that alert messages
 * Utils recognises as app commands are handed to Utils. WebViewExtend keeps http and https pages
 * inside the WebView, sends other schemes to an Intent, and shows a progress dialog while pages
 * load. The progress and dialog fields hold the last dialogs shown so onDestroy can dismiss them
 * before it destroys the WebView.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class AdsyncDetail extends Activity {
    /**
     * The prefix of the main page URL built in onCreate.
     */
    private final String HOME_HOST = "https://partner.";

    private LinearLayout mRootView;
    private WebView mWebView;
    /**
     * The one loading dialog, created in onPageStarted and dismissed when a page finishes or
     * fails.
     */
    private ProgressDialog progress = null;
    /**
     * The last geolocation, alert or confirm dialog shown; only the most recent one is kept for
     * onDestroy.
     */
    private Dialog dialog = null;

    /**
     * Bound to this WebView and used by onJsAlert to handle app-command messages.
     */
    private Utils utils;

    /**
     * Back steps through the WebView history. It leaves the screen instead when there is no page,
     * when there is no history, or on any cpn_detail.php page.
     */
    @Override
    public void onBackPressed() {
        String url = mWebView.getUrl();

        // Without a page or a page to go back to, back leaves the screen.
        if (url == null || url.indexOf("cpn_detail.php") >= 0 || !mWebView.canGoBack()) {
            super.onBackPressed();
        } else {
            mWebView.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mRootView = new LinearLayout(this);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackgroundColor(Color.WHITE);
        mRootView.setLayoutParams(params);

        mWebView = new WebView(this);
        mRootView.addView(mWebView);

        this.setContentView(mRootView);

        // Built after the WebView exists, because it takes the WebView.
        utils = new Utils(this, getPackageManager(), mWebView);

        // Stays empty when the meta-data cannot be read; both failures are only logged.
        String titleColor = "";
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle everyMetaData = ai.metaData;
            titleColor = everyMetaData.getString("title_bar_color");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtil.e("Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Each extra is URL-encoded so its value cannot break the query string.
        String url = HOME_HOST + "offerwall.example/partner/api_main.php?partner_id=" + Uri.encode(getIntent().getStringExtra("com.brabelor.partner_id"))
                + "&cust_id=" + Uri.encode(getIntent().getStringExtra("com.brabelor.cust_id")) + "&market=" + Uri.encode(getIntent().getStringExtra("com.brabelor.market"))
                + "&sdk_ver=5.8.0" + "&sdk_os=A" + "&ad_no=" + Uri.encode(getIntent().getStringExtra("com.brabelor.ad_no"))
                + "&title_bar_color=" + Uri.encode(titleColor);
        // A caller that names a page (an ad's detail, the enquiry page) opens that page instead.
        if (getIntent().getStringExtra("com.brabelor.det_url") != null) {
            url = getIntent().getStringExtra("com.brabelor.det_url");
        }
        WebSettings settings = mWebView.getSettings();
        // Pages may run scripts, open new windows and ask for location; the location prompt is
        // handled below.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setGeolocationEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setHorizontalScrollBarEnabled(false);

        //권한저장위치 설정
        settings.setGeolocationDatabasePath(getApplicationContext().getDir("geolocation", Context.MODE_PRIVATE).getPath());

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AdsyncDetail.this);
                builder.setTitle("알림")
                        .setMessage(origin + " 에서 위치 정보 사용을 요청합니다.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setCancelable(false);

                dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // App commands go to Utils without showing a dialog; confirming the result resumes
                // the page's script.
                if (utils.isAppCommand(message)) {
                    utils.doAlert();
                    result.confirm();
                    return true;
                }
                // Other alerts block the page's script until the user taps OK, because the result
                // is confirmed only in that handler.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false);

                dialog = builder.create();
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                        .setCancelable(false);

                dialog = builder.create();
                dialog.show();
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewExtend());
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.loadUrl(url);
    }

    /**
     * Dismisses any open dialogs before the window goes away. The WebView is detached from its
     * parent before destroy.
     */
    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (mWebView != null) {
            mRootView.removeView(mWebView);
            mWebView.removeAllViews();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Decides where each link opens and shows a loading dialog while a page is being loaded.
     */
    private class WebViewExtend extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView appView, String url) {
            // Web links load in this same WebView; returning true means the WebView does not also
            // load them itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                appView.loadUrl(url);
                return true;
            }
            // Other schemes (market:, intent:, ...) open the app that handles them, as a browser
            // link would.
            try {
                // Parses the URL as an intent URI, adds the browsable category, and clears the
                // component and selector, so only apps that accept browsable links can handle it.
                // A bad URI or a missing handler is logged, and the link is still treated as
                // handled.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.e("Failed to open " + url + " : " + e.getMessage());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // only make a progress dialog
            if (view == null)
                return;

            // Shows a new dialog only when none is showing, so redirects do not stack several
            // dialogs.
            if (progress == null || !progress.isShowing()) {
                progress = ProgressDialog.show(
                        view.getContext(), "로딩 중", "잠시만 기다려주세요.");
            }

            super.onPageStarted(view, url, favicon);
        }

        /**
         * Closes the loading dialog once the page finishes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Closes the loading dialog when a load fails, so it does not stay on screen.
            if (progress.isShowing()) {
                progress.dismiss();
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }
}
