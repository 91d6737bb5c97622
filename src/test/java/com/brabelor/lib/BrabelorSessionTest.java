/*
 * Robolectric tests for the static BrabelorSession entry points, run against a local test server
 * reached through DartSide.server(). They cover the consent dialog, point lookup and withdrawal,
 * install and action reports, the offerwall fragment and web screen, and encryption of the account
 * name. Each test waits for asynchronous work with idleUntil, which idles the looper until a
 * condition holds or the time runs out. Results come back through one shared callback that keeps
 * only the latest value. Setup must first initialise the session with the host activity and wait
 * for AES_Util.key, because later calls and assertions encrypt or decrypt with that key. Two tests
 * redirect brabelor.test_server_url to force network failures and restore it in a finally block.
 */
package com.brabelor.lib;

import static kr.co.syderel.cashpanda.DartSide.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.CSyncApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import kr.co.syderel.cashpanda.DartSide;
import kr.co.syderel.cashpanda.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BrabelorSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity host;
    /**
     * A one-slot array lets the lambda write the latest value; awaitResult clears it, so each
     * assertion sees only the value from its own call.
     */
    private final Object[] result = {null};
    private final SessionCallback callback = (context, value) -> result[0] = value;

    @Before
    public void initWithKeys() throws Exception {
        // This touches the test server before the activity is built; the tests later call the same
        // method to read the requests it recorded.
        DartSide.server();
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrabelorSession.init(host);
        // init fetches the key asynchronously, and setup fails if AES_Util.key is still null after
        // five seconds, so no test runs without it.
        assertTrue(idleUntil(() -> AES_Util.key != null, 5000));
    }

    /**
     * Idles for up to five seconds for the callback, then returns the value and clears the slot.
     * It does not assert itself: on a timeout it returns null, and the caller's assertEquals then
     * fails.
     */
    private Object awaitResult() {
        idleUntil(() -> result[0] != null, 5000);
        Object value = result[0];
        result[0] = null;
        return value;
    }

    /**
     * Waits for an alert dialog and clicks the given button. It then resets ShadowAlertDialog so
     * that the next lookup cannot find this same dialog.
     */
    private static void answerDialog(int button) {
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowAlertDialog.reset();
    }

    @Test
    public void initReportsTheConsentAnswer() {
        // A refusal reports false and does not stop the next init from showing the dialog again,
        // which answerDialog checks by waiting for it.
        BrabelorSession.init(host, callback);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(false, awaitResult());
        BrabelorSession.init(host, callback);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(true, awaitResult());
        // Consent is remembered, so no dialog asks again.
        BrabelorSession.getUserAgreement(callback);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(true, awaitResult());
    }

    @Test
    public void pointsComeFromTheServerWithGenderAndAgeAndFailAsMinusOne() throws Exception {
        BrabelorSession.setGender("m");
        BrabelorSession.setAge("27");
        // A non-numeric age is ignored: the check request later carries "27" from the previous
        // call, not "twenty".
        BrabelorSession.setAge("twenty");
        BrabelorSession.setUserId("point-user");
        BrabelorSession.getUserPoint(host, callback);
        assertEquals(500, awaitResult());
        List<Map<String, String>> checks = DartSide.server().requests("check");
        assertEquals("27", checks.get(checks.size() - 1).get("age"));
        // Gender is sent upper-cased, so "m" arrives as "M".
        assertEquals("M", checks.get(checks.size() - 1).get("gender"));

        // The description travels unchanged as the desc field of the point request. The withdrawal
        // reports 0, and the next lookup shows a balance of 0.
        BrabelorSession.withdrawUserPoint(host, callback, "편의점 상품권");
        assertEquals(0, awaitResult());
        List<Map<String, String>> withdrawals = DartSide.server().requests("point");
        assertEquals("편의점 상품권", withdrawals.get(withdrawals.size() - 1).get("desc"));
        BrabelorSession.getUserPoint(host, callback);
        assertEquals(0, awaitResult());

        // The saved value lets the finally block put the property back for the other tests.
        String testServer = System.getProperty("brabelor.test_server_url");
        // This points the endpoints at an address where the connection is expected to fail. The
        // lookup and the withdrawal then both report -1 instead of leaving the callback silent.
        System.setProperty("brabelor.test_server_url", "http://127.0.0.1:1/");
        try {
            BrabelorSession.getUserPointTest(host, callback);
            assertEquals(-1, awaitResult());
            BrabelorSession.withdrawUserPointTest(host, callback, "편의점 상품권");
            assertEquals(-1, awaitResult());
            // A new customer goes through the check first, which fails as well.
            BrabelorSession.init(host);
            BrabelorSession.setUserId("offline-user");
            BrabelorSession.getUserPointTest(host, callback);
            assertEquals(-1, awaitResult());
        } finally {
            System.setProperty("brabelor.test_server_url", testServer);
        }
    }

    @Test
    public void appStartedWaitsForTheAdvertisingIdThenReportsTheFinalValue() throws Exception {
        // Clearing this static flag makes appStarted treat the advertising id as not yet read, so
        // it has to wait.
        ReflectionHelpers.setStaticField(BrabelorSession.class, "mIsCheckedAdId", false);
        int reports = DartSide.server().requests("app_started").size();
        BrabelorSession.appStarted(host, "101", "1", callback);
        // For 300 ms no callback arrives and the server's app_started count stays the same, which
        // shows the report is held rather than sent.
        assertFalse(idleUntil(() -> result[0] != null, 300));
        assertEquals(reports, DartSide.server().requests("app_started").size());

        // Reading the advertising id releases the held report, and the callback then receives 1.
        BrabelorSession.advertisingId(host);
        assertEquals(1, awaitResult());
        // For both app_started and actionCompleted, the Test variant reports 0 where the plain
        // call reports 1.
        BrabelorSession.appStartedTest(host, "101", "1", callback);
        assertEquals(0, awaitResult());

        BrabelorSession.actionCompleted(host, "103", "2", "signup", callback);
        assertEquals(1, awaitResult());
        BrabelorSession.actionCompletedTest(host, "103", "2", "signup", callback);
        assertEquals(0, awaitResult());
        // Numbers that do not parse send nothing.
        BrabelorSession.actionCompleted(host, "103", "", "signup", callback);
        // No callback arrives within 300 ms, so the empty count is rejected before any request or
        // reply.
        assertFalse(idleUntil(() -> result[0] != null, 300));

        // With no one waiting, a failed report is only dropped.
        String testServer = System.getProperty("brabelor.test_server_url");
        System.setProperty("brabelor.test_server_url", "http://127.0.0.1:1/");
        try {
            // With a null callback, the only sign of completion is the static mCtx being cleared,
            // which happens even though the request fails.
            BrabelorSession.appStartedTest(host, "101", "1", null);
            assertTrue(idleUntil(() -> ReflectionHelpers.getStaticField(BrabelorSession.class, "mCtx") == null, 5000));
        } finally {
            System.setProperty("brabelor.test_server_url", testServer);
        }
    }

    @Test
    public void showAdSyncFragmentFillsTheContainerOrShowsTheRefusal() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The fragment is placed by container id, so this id must match the one passed to
        // showAdSyncFragment.
        container.setId(4321);
        activity.setContentView(container);
        BrabelorSession.setUserId("fragment-user");

        BrabelorSession.showAdSyncFragment(activity, 4321, "AdSync");
        // Refusing the advertising-id dialog puts a TextView with the adid_cancelled text into the
        // container instead of the list.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(idleUntil(() -> container.getChildCount() > 0, 5000));
        assertEquals(activity.getString(R.string.adid_cancelled), ((TextView) container.getChildAt(0)).getText().toString());

        BrabelorSession.showAdSyncFragmentTest(activity, 4321, "AdSync", callback);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // Accepting shows a RecyclerView. The wait also requires its adapter, which can be
        // attached later than the view itself.
        assertTrue(idleUntil(() -> container.getChildAt(0) instanceof RecyclerView
                && ((RecyclerView) container.getChildAt(0)).getAdapter() != null, 5000));
        assertEquals(9, ((RecyclerView) container.getChildAt(0)).getAdapter().getItemCount());
        // Only the Test variant takes a callback, and here it reports 1.
        assertEquals(1, awaitResult());
    }

    @Test
    public void showAdsyncListWebOpensTheWebOfferwall() {
        BrabelorSession.setUserId("web-user");
        BrabelorSession.setMarket("onestore");
        // The Test variant starts AdsyncDetail with the user id and market as extras, the test
        // flag set and the blind flag cleared. It also switches CSyncApi into test mode.
        BrabelorSession.showAdsyncListWebTest(host, "AdSync");
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(AdsyncDetail.class.getName(), web.getComponent().getClassName());
        assertEquals("web-user", web.getStringExtra("com.brabelor.cust_id"));
        assertEquals("onestore", web.getStringExtra("com.brabelor.market"));
        assertTrue(web.getBooleanExtra("com.brabelor.test", false));
        assertFalse(web.getBooleanExtra("com.brabelor.blind", true));
        assertTrue(CSyncApi.isTest);

        AdsyncDetail screen = Robolectric.buildActivity(AdsyncDetail.class, web).setup().get();
        WebView page = AdSyncListTest.webView(screen);
        String url = shadowOf(page).getLastLoadedUrl();
        // Only the start of the URL is checked: partner id, then cust_id and market in that order.
        // The rest of the query is not compared.
        assertTrue(url, url.startsWith("https://partner.offerwall.example/partner/api_main.php?partner_id=cashpanda&cust_id=web-user&market=onestore&"));
        assertEquals(WebSettings.LOAD_DEFAULT, page.getSettings().getCacheMode());
        // A store link opens the store, not an error page.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "intent://details?id=com.example.puzzle#Intent;scheme=market;end"));
        assertEquals(Uri.parse("market://details?id=com.example.puzzle"), shadowOf(app).getNextStartedActivity().getData());
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        // Back on the first page leaves the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The plain variant switches CSyncApi back out of test mode.
        BrabelorSession.showAdsyncListWeb(host, "AdSync");
        assertFalse(CSyncApi.isTest);
    }

    @Test
    public void getUsernameEncryptsTheGoogleAccountsName() throws Exception {
        // With no account on the device, the name is an empty string.
        assertEquals("", BrabelorSession.getUsername());
        shadowOf(AccountManager.get(host)).addAccount(new Account("panda@gmail.com", "com.google"));
        // Only the part before the @ of the com.google account is kept, and it is returned
        // encrypted with the current key.
        assertEquals("panda", AES_Util.decrypt(BrabelorSession.getUsername()));
    }
}
