/*
 * Robolectric tests for helpers behind the offerwall web screen: the app_cmd messages a page sends
 * through JavaScript alerts, AES_Util encryption, and Utils.showErrorToast. Tests that need a
 * known key overwrite the static AES_Util.key, so the key present when the test instance is
 * created is saved and written back after each test. Debug mode is also static, so the toast test
 * turns it off again in a finally block.
 */
package com.brabelor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.brabelor.http.api.BaseResult;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test, so this captures the key before that test's body
     * changes it.
     */
    private final String serverKey = AES_Util.key;

    /** The keys the SDK got from its server stay for the other tests. */
    @After
    public void restoreKey() {
        AES_Util.key = serverKey;
    }

    @Test
    public void theWebPagesAppCommandsReachTheApp() throws Exception {
        // A fixed 32-character key lets the test encrypt and decrypt without the server.
        AES_Util.key = "0123456789abcdef0123456789abcdef";
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.puzzle";
        // Installing this package is what makes the later installed command answer true.
        shadowOf(app.getPackageManager()).installPackage(game);
        AdsyncDetail screen = Robolectric.buildActivity(AdsyncDetail.class,
                new Intent(app, AdsyncDetail.class).putExtra("com.brabelor.det_url", "https://ads.offerwall.example/detail/101")).setup().get();
        WebView page = AdSyncListTest.webView(screen);

        // A command is app_cmd> followed by a URL-encoded query; the percent-encoded text reaches
        // the toast decoded.
        alert(page, "app_cmd>action=toast&text=%EC%95%88%EB%85%95");
        assertEquals("안녕", ShadowToast.getTextOfLatestToast());
        alert(page, "app_cmd>action=clipboard&text=CODE%2012");
        assertEquals("CODE 12", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
        // set_ad stores the ad number on the screen's private Utils field, which is read here
        // through reflection.
        alert(page, "app_cmd>action=set_ad&ad_no=101");
        assertEquals("101", ((Utils) ReflectionHelpers.getField(screen, "utils")).getAdNo());
        alert(page, "app_cmd>action=installed&package_name=com.example.puzzle");
        // installed replies by loading a javascript: URL that calls confirm_coupon with the
        // result.
        assertEquals("javascript:confirm_coupon(true);", shadowOf(page).getLastLoadedUrl());
        alert(page, "app_cmd>action=packadd&package_name=com.example.puzzle");
        alert(page, "app_cmd>action=packadd&package_name=com.example.shop");
        // packadd appends to the PackageList preferences. PL_size holds the count and PN_<index>
        // holds each name from index 0, so the second package lands in PN_1.
        SharedPreferences packages = app.getSharedPreferences("PackageList", 0);
        assertEquals(2, packages.getInt("PL_size", 0));
        assertEquals("com.example.shop", packages.getString("PN_1", null));
        alert(page, "app_cmd>action=device_id");
        String call = shadowOf(page).getLastLoadedUrl();
        assertTrue(call, call.startsWith("javascript:setDeviceID('"));
        // The prefix is stripped along with the last three characters, which are quote,
        // parenthesis and semicolon. The rest is URL-decoded, and decrypting it must give the
        // device id.
        String id = URLDecoder.decode(call.substring("javascript:setDeviceID('".length(), call.length() - 3), "UTF-8");
        assertEquals(Utils.getDeviceId(app), AES_Util.decrypt(id));
        // Without Play services the integrity check asks for an update.
        alert(page, "app_cmd>action=integrity");
        assertEquals(app.getString(com.brabelor.R.string.safetynet_guide),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        alert(page, "app_cmd>action=close");
        assertTrue(screen.isFinishing());
    }

    /**
     * Delivers a message to the page's WebChromeClient as a JavaScript alert, the channel app
     * commands arrive on. The JsResult callback does nothing, and onJsAlert must return true to
     * show that the alert was handled.
     */
    private static void alert(WebView page, String message) {
        JsResult result = new JsResult(done -> { });
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, page.getUrl(), message, result));
    }

    @Test
    public void aesOpensOnlyWithItsKey() throws Exception {
        AES_Util.key = "0123456789abcdef0123456789abcdef";
        String sealed = AES_Util.encrypt("cust-1001");
        assertEquals("cust-1001", AES_Util.decrypt(sealed));
        // A null input gives an empty string rather than an exception.
        assertEquals("", AES_Util.encrypt(null));
        AES_Util.key = "fedcba9876543210fedcba9876543210";
        // A different key raises AEADBadTagException, so decryption uses an authenticated mode and
        // rejects a wrong key instead of returning wrong text.
        assertThrows(javax.crypto.AEADBadTagException.class, () -> AES_Util.decrypt(sealed));
    }

    @Test
    public void errorToastsShowOnlyInDebugMode() {
        // With resultOpen set to 1, the server's message is shown unchanged after the code in
        // brackets.
        BaseResult open = new Gson().fromJson("{\"result\":false,\"resultCode\":2001,\"resultMesg\":\"unknown ad\",\"resultOpen\":1}", BaseResult.class);
        // Without resultOpen, the server's message is replaced by a fixed help text that still
        // carries the code prefix.
        BaseResult closed = new Gson().fromJson("{\"result\":false,\"resultCode\":1001,\"resultMesg\":\"invalid key\"}", BaseResult.class);
        BrabelorSession.setDebug(false);
        Utils.showErrorToast(app, open);
        // With debug off, no toast is shown at all.
        assertNull(ShadowToast.getLatestToast());
        BrabelorSession.setDebug(true);
        try {
            Utils.showErrorToast(app, open);
            assertEquals("[2001] unknown ad", ShadowToast.getTextOfLatestToast());
            Utils.showErrorToast(app, closed);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("[1001] 궁금한 사항이 있으면"));
        } finally {
            // Debug is static state, so it is turned off again whether or not the assertions pass.
            BrabelorSession.setDebug(false);
        }
    }
}
