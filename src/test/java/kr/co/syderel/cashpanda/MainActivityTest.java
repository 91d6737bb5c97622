/*
 * Robolectric tests that drive MainActivity through DartSide.call, passing a channel name, a
 * method name and key-value argument pairs, then check the reply and any activity start that the
 * shadow application recorded. Every test gets a freshly built activity from launch, and
 * DartSide.server runs before that build. getNextStartedActivity removes the intent it returns, so
 * consecutive checks in one test each see the next start in order. Package manager entries made
 * with activityInfo decide which intents resolve, and playStoreReferrerService provides the
 * install referrer answer that the setAdNo test waits for.
 */
package kr.co.syderel.cashpanda;

import static kr.co.syderel.cashpanda.DartSide.call;
import static kr.co.syderel.cashpanda.DartSide.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.lib.AES_Util;
import com.brabelor.lib.AdSyncList;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Runs ahead of building the activity; its return value is dropped here and fetched again
        // where a test counts requests.
        DartSide.server();
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume before any test calls it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void nasWallListsJoinsAndShowsItsCsPage() throws Exception {
        // The ads are given first, but the list call below still expects the string "null" because
        // init has not run yet; only after init replies true does the same call reply a JSON
        // array.
        DartSide.giveNasWallAds();
        assertEquals("null", call(activity, "nas_wall", "getAdList", "userIdx", "1001"));
        assertEquals(true, call(activity, "nas_wall", "init"));

        // The reply is a JSON array inside a string; the first ad's idx is the string "0", which
        // is the value the click calls below pass back.
        JSONArray ads = new JSONArray((String) call(activity, "nas_wall", "getAdList", "userIdx", "1001"));
        assertEquals(2, ads.length());
        assertEquals("0", ads.getJSONObject(0).getString("idx"));
        assertEquals("캐시 슬롯 설치", ads.getJSONObject(0).getString("title"));
        assertEquals(150, ads.getJSONObject(0).getInt("rewardPrice"));

        // A successful join replies result "Y" with the join URL; the repeated click and the click
        // on idx "1" still use the url key, but put the error code in brackets followed by its
        // message there.
        JSONObject joined = new JSONObject((String) call(activity, "nas_wall", "click", "idx", "0"));
        assertEquals("Y", joined.getString("result"));
        assertEquals("https://ads.naswall.example/join/1", joined.getString("url"));
        assertEquals("[-20001] 이미 참여한 캠페인입니다", new JSONObject((String) call(activity, "nas_wall", "click", "idx", "0")).getString("url"));
        assertEquals("[-10001] 종료된 캠페인입니다", new JSONObject((String) call(activity, "nas_wall", "click", "idx", "1")).getString("url"));
        // Without an idx argument the reply is a plain string starting with "error", not JSON, so
        // it is checked by prefix only.
        assertTrue(((String) call(activity, "nas_wall", "click")).startsWith("error"));

        byte[] png = (byte[]) call(activity, "nas_wall", "getCsImage");
        // Only the first four bytes are compared, 0x89 then P, N, G, which open every PNG file, so
        // the check holds whatever the image shows.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
        call(activity, "nas_wall", "clickCsImage");
        // clickCsImage must start an intent whose data is the CS page URL; only the data URI is
        // checked.
        assertEquals(Uri.parse("https://cs.naswall.example/"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void isEmulatorFollowsTheBuildProperties() {
        // Robolectric's default Build values are expected to count as a device, so the first reply
        // is false.
        assertEquals(false, call(activity, "get_app_data", "isEmulator"));
        // All four properties change together, so the test shows that these values give true, but
        // not which single property decides it.
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic");
        ShadowBuild.setHardware("goldfish");
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86");
        assertEquals(true, call(activity, "get_app_data", "isEmulator"));
    }

    @Test
    public void getTelecomeRepliesTheOperatorName() {
        // The operator name is set on the shadow TelephonyManager, and getTelecome must reply it
        // unchanged.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("SKTelecom");
        assertEquals("SKTelecom", call(activity, "get_app_data", "getTelecome"));
    }

    @Test
    public void getAppUrlLaunchesWhatResolvesElseRepliesTheFallback() {
        // An intent: URI naming scheme cashslot and a package; the intent registered below carries
        // the data, BROWSABLE category and package that launching this URI is expected to use.
        String resolving = "intent://open#Intent;scheme=cashslot;package=com.example.cashslot;end";
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse("cashslot://open")).addCategory(Intent.CATEGORY_BROWSABLE)
                .setPackage("com.example.cashslot");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browsable, activityInfo("com.example.cashslot"));
        assertNull(call(activity, "get_app_data", "getAppUrl", "url", resolving));
        assertEquals(Uri.parse("cashslot://open"), shadowOf(app).getNextStartedActivity().getData());

        // Nothing handles scheme missing, so the reply is the S.browser_fallback_url value with
        // its percent-encoding undone; the S. prefix marks a string extra in Android's intent URI
        // form.
        assertEquals("https://cashslot.example/", call(activity, "get_app_data", "getAppUrl", "url",
                "intent://open#Intent;scheme=missing;S.browser_fallback_url=https%3A%2F%2Fcashslot.example%2F;end"));
        // A plain URL that does not resolve and carries no fallback is replied as given.
        assertEquals("missing://open", call(activity, "get_app_data", "getAppUrl", "url", "missing://open"));
    }

    @Test
    public void moveLinkTriesThePackageThenTheStoreAppThenTheStorePage() {
        // With activity checking on, a start succeeds only for an intent registered with the
        // package manager, so the test sees which of the three targets was reached.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Intent inPackage = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/event")).setPackage("com.example.shop");
        pm.addResolveInfoForIntent(inPackage, activityInfo("com.example.shop"));
        // The URL's intent, limited to the package, resolves, so it is launched and the reply is
        // null.
        assertNull(call(activity, "get_app_data", "moveLink", "url", "https://shop.example/event", "packageName", "com.example.shop"));
        assertEquals("com.example.shop", shadowOf(app).getNextStartedActivity().getPackage());

        // com.example.game has no entry for its URL, so the expected next try is the market
        // details intent for that package, registered here to resolve to the store app.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        pm.addResolveInfoForIntent(store, activityInfo("com.android.vending"));
        call(activity, "get_app_data", "moveLink", "url", "https://game.example/", "packageName", "com.example.game");
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());

        // Removing the store's entry leaves the market intent unresolved, so the same call is
        // expected to end at the store's web page for the package.
        pm.removeResolveInfosForIntent(store, "com.android.vending");
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
        pm.addResolveInfoForIntent(web, activityInfo("com.android.browser"));
        call(activity, "get_app_data", "moveLink", "url", "https://game.example/", "packageName", "com.example.game");
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void setAdNoStoresTheReferrersAdNoForGetAdNo() {
        // Set up before any call, answering a referrer in which ad_no is 12 among other
        // parameters.
        playStoreReferrerService("ad_no=12&utm=x");
        // Before setAdNo runs, getAdNo replies an empty string.
        assertEquals("", call(activity, "get_app_data", "getAdNo"));
        // setAdNo itself replies an empty string at once; the number shows up only later, so
        // getAdNo is polled through idleUntil with a limit of 3000.
        assertEquals("", call(activity, "get_app_data", "setAdNo"));
        idleUntil(() -> "12".equals(call(activity, "get_app_data", "getAdNo")), 3000);
        // Only the value of ad_no is kept, not the rest of the referrer.
        assertEquals("12", call(activity, "get_app_data", "getAdNo"));
    }

    @Test
    public void fPangInitAndGetAdListOpenTheAdListAfterConsent() throws Exception {
        call(activity, "f_pang", "init", "userIdx", "2001");
        // init finishes in the background; the test waits for the static AES_Util.key to be set
        // before asking for the list.
        assertTrue(idleUntil(() -> AES_Util.key != null, 5000));
        // The count of check requests is taken after init, so the check below proves exactly one
        // more request came after consent.
        int checks = DartSide.server().requests("check").size();
        call(activity, "f_pang", "getAdList");
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.guide_ad_confirm), shadowOf(consent).getMessage().toString());
        // Pressing the positive button leads on to the request and the list screen; the test waits
        // for the start rather than expecting it at once.
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        assertEquals(checks + 1, DartSide.server().requests("check").size());
        Intent started = shadowOf(app).getNextStartedActivity();
        // The list screen is AdSyncList, titled AdSync, with cust_id carrying the userIdx 2001
        // that was given to init.
        assertEquals(AdSyncList.class.getName(), started.getComponent().getClassName());
        assertEquals("AdSync", started.getStringExtra("com.brabelor.title"));
        assertEquals("2001", started.getStringExtra("com.brabelor.cust_id"));

        // The list activity is built from the very intent that was started, so it gets the same
        // extras.
        AdSyncList list = Robolectric.buildActivity(AdSyncList.class, started).setup().get();
        RecyclerView rows = list.findViewById(R.id.as2_sdk_ad_list);
        // The adapter is set only after loading, hence the wait before item types are read.
        assertTrue(idleUntil(() -> rows.getAdapter() != null, 5000));
        int[] types = new int[rows.getAdapter().getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = rows.getAdapter().getItemViewType(i);
        // header, ad, banner at its seq 2, ad, ad, completed header, two completed, footer
        assertArrayEquals(new int[]{0, 1, 2, 1, 1, 3, 4, 4, 5}, types);
    }

    /**
     * A minimal ResolveInfo for an activity in the given package; the activity name is the package
     * plus .Main, and the application info repeats the package.
     */
    private static ResolveInfo activityInfo(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /** Plays the Play Store's install referrer service, which answers the given referrer. */
    private void playStoreReferrerService(String referrer) {
        // Installed in the shadow package manager, so the store package is reported as present.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 83000000;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        // The component that a bind for the install referrer service resolves to and is bound
        // with.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = service.getPackageName();
        info.serviceInfo.name = service.getClassName();
        // The bind action resolves to that component only through this entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), info);
        // Binding to the component hands the stub below to the service connection, so no real
        // store is needed.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                return answer;
            }
        });
    }
}
