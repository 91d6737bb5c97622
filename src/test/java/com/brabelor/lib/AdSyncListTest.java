/*
 * Checks the full-screen ad list against DartSide's local ad server. Most tests call open, which
 * builds the host, waits for the SDK's keys, sets a user and starts the list. The tests then read
 * rows by binding holders directly and follow taps through the started intents. The server records
 * each request, so tests count or inspect requests by path. BrabelorSession, HttpManager and the
 * URL properties are static and outlive a test, so whatever a test changes there is put back.
 */
package com.brabelor.lib;

import static kr.co.syderel.cashpanda.DartSide.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.ResAdList;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import kr.co.syderel.cashpanda.DartSide;
import kr.co.syderel.cashpanda.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AdSyncListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AdSyncList> listController;
    private AdSyncList list;
    private RecyclerView rows;

    /** Opens the list as the host app does: init, user, consent given before, showAdsyncList. */
    private void open() throws Exception {
        // Must come before anything builds HttpManager, whose first instance reads the URL
        // property set here.
        DartSide.server();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrabelorSession.init(host);
        // Waits up to five seconds for AES_Util.key and fails the test if it stays null.
        assertTrue(idleUntil(() -> AES_Util.key != null, 5000));
        BrabelorSession.setUserId("list-user");
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("pref_key_accept_adid", true).apply();
        BrabelorSession.showAdsyncList(host, "AdSync");
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        // getNextStartedActivity takes the intent off the queue, so later peeks see only newer
        // starts.
        listController = Robolectric.buildActivity(AdSyncList.class, shadowOf(app).getNextStartedActivity()).setup();
        list = listController.get();
        rows = list.findViewById(R.id.as2_sdk_ad_list);
        // The adapter arrives with the ad list answer, after setup has returned.
        assertTrue(idleUntil(() -> rows.getAdapter() != null, 5000));
    }

    @SuppressWarnings("unchecked")
    private View row(int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private int[] types() {
        // Lists the view type of every row. In these tests 1 marks an ad row and 2 a banner; with
        // no CPA ad, both disappear.
        int[] types = new int[rows.getAdapter().getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = rows.getAdapter().getItemViewType(i);
        return types;
    }

    private Intent startedWebScreen() {
        // Fails unless the next started screen is AdsyncDetail. The intent is taken off the queue,
        // so each tap is checked against its own start.
        assertTrue(idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AdsyncDetail.class.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The web screen's page: its only view, inside its root layout. */
    static WebView webView(AdsyncDetail web) {
        ViewGroup content = web.findViewById(android.R.id.content);
        // Depends on the layout: the content's first child is the root layout, and that layout's
        // first child is the WebView. Any other shape fails the cast.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @After
    public void defaultCloseButton() {
        // setCloseBtn sets static state, so 0 is put back to give the next test the default close
        // image.
        BrabelorSession.setCloseBtn(0);
    }

    @Test
    public void radioFiltersShowOnlyTheirActionTypeAndItsPoints() throws Exception {
        open();
        // CPI keeps one ad and one banner. The header's total_point reads 1,500 under CPI and
        // 5,000 with all ads.
        list.findViewById(R.id.select_cpi).performClick();
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 4, 5}, types());
        assertEquals("퍼즐 킹덤 설치하기", ((TextView) row(1).findViewById(R.id.ad_title)).getText().toString());
        assertEquals("최대 1,500캐시", ((TextView) row(0).findViewById(R.id.total_point)).getText().toString());

        list.findViewById(R.id.select_cps).performClick();
        assertEquals("쇼핑몰 첫 구매", ((TextView) row(1).findViewById(R.id.ad_title)).getText().toString());

        list.findViewById(R.id.select_all).performClick();
        assertArrayEquals(new int[]{0, 1, 2, 1, 1, 3, 4, 4, 5}, types());
        assertEquals("최대 5,000캐시", ((TextView) row(0).findViewById(R.id.total_point)).getText().toString());
    }

    @Test
    public void filtersMoveTheBannersAndTheCompletedRowsWithTheShownAds() {
        // The banners sit at seq 2 and 4 among three ads. With all ads shown, they fall at rows 2
        // and 4, between ads. With CPI's single ad, only the seq 2 banner follows it, and the seq
        // 4 banner is left out.
        ResAdList data = new Gson().fromJson("{\"adList\":[{\"adActionType\":\"CPI\",\"frontPoint\":\"100\"},"
                + "{\"adActionType\":\"CPS\",\"frontPoint\":\"200\"},{\"adActionType\":\"CPS\",\"frontPoint\":\"300\"}],"
                + "\"bannerList\":[{\"seq\":2},{\"seq\":4}],\"completeList\":[{\"point\":\"50\"}]}", ResAdList.class);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AdAdapter adapter = new AdAdapter(screen, data.getAdList(), data.getBannerList(), data.getCompleteList(), 600, "캐시");
        rows = new RecyclerView(screen);
        rows.setLayoutManager(new LinearLayoutManager(screen));
        rows.setAdapter(adapter);
        adapter.filterListData(AdAdapter.ListType.CPI);
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5}, types());
        // No CPA ad: neither ad rows nor banners, and every row binds.
        adapter.filterListData(AdAdapter.ListType.CPA);
        assertArrayEquals(new int[]{0, 3, 4, 5}, types());
        for (int i = 0; i < 4; i++) row(i);
        adapter.filterListData(AdAdapter.ListType.ALL);
        assertArrayEquals(new int[]{0, 1, 2, 1, 2, 1, 3, 4, 5}, types());
    }

    @Test
    public void adTapRegistersTheClickConfirmsTheAgeLimitAndOpensItsPage() throws Exception {
        open();
        // Row 1 is ad 101, which needs no confirmation, so its page opens straight away.
        row(1).performClick();
        Intent detail = startedWebScreen();
        assertEquals("https://ads.offerwall.example/detail/101", detail.getStringExtra("com.brabelor.det_url"));

        row(3).performClick();
        // Ad 102 asks for confirmation. The dialog shows only after the click registration
        // answers, so by then the server has recorded the cpi request.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing(), 5000));
        List<Map<String, String>> cpi = DartSide.server().requests("cpi");
        assertEquals("102", cpi.get(cpi.size() - 1).get("ad_no"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("19세 이상만 참여할 수 있습니다. 계속하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        detail = startedWebScreen();
        assertEquals(102, detail.getIntExtra("com.brabelor.ad_no", 0));

        AdsyncDetail web = Robolectric.buildActivity(AdsyncDetail.class, detail).setup().get();
        assertEquals("https://ads.offerwall.example/detail/102", shadowOf(webView(web)).getLastLoadedUrl());
    }

    @Test
    public void headerAndFooterTapsOpenTheEnquiryPage() throws Exception {
        open();
        // Row 0 is the first of the nine rows and row 8 the last; both open the server's cs URL as
        // a detail page.
        row(0).performClick();
        assertEquals("https://ads.offerwall.example/cs", startedWebScreen().getStringExtra("com.brabelor.det_url"));
        row(8).performClick();
        assertEquals("https://ads.offerwall.example/cs", startedWebScreen().getStringExtra("com.brabelor.det_url"));
    }

    @Test
    public void closeReportsTheInstalledPackagesAndCloses() throws Exception {
        // Installed before open, so the package is on the device when the list starts.
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        shadowOf(app.getPackageManager()).installPackage(shop);
        open();
        // Counted after open, so only the requests made by closing are compared.
        int reports = DartSide.server().requests("packages").size();
        list.findViewById(R.id.as2_sdk_close).performClick();
        assertTrue(idleUntil(() -> list.isFinishing(), 5000));
        List<Map<String, String>> packages = DartSide.server().requests("packages");
        // Closing adds two requests on the packages path, which the GET and the POST of
        // AdSyncApiService share.
        assertEquals(reports + 2, packages.size());
        assertEquals("010", packages.get(packages.size() - 1).get("installed"));
    }

    @Test
    public void serverErrorStatusesAreHandledAsFailedRequests() throws Exception {
        open();
        // Port 0 lets the system pick a free port. Every request gets status 500 and no body,
        // which the -1 declares.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // open has already set this property, so testServer is not null and can be put back in
        // finally.
        String testServer = System.getProperty("brabelor.test_server_url");
        System.setProperty("brabelor.test_server_url", "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        // HttpManager reads the property only in setServerUrl, so the failing server takes effect
        // from here.
        HttpManager.getInstance().setServerUrl(true);
        try {
            // The cpi request fails, yet the ad's page still opens.
            row(1).performClick();
            assertEquals("https://ads.offerwall.example/detail/101", startedWebScreen().getStringExtra("com.brabelor.det_url"));
            // Back from the page, the list reloads.
            listController.pause().resume();
            // The reloaded ad list request fails too, and the list shows the network error toast.
            assertTrue(idleUntil(() -> app.getString(R.string.err_network).equals(ShadowToast.getTextOfLatestToast()), 5000));
            list.findViewById(R.id.as2_sdk_close).performClick();
            assertTrue(idleUntil(() -> list.isFinishing(), 5000));
        } finally {
            System.setProperty("brabelor.test_server_url", testServer);
            // The URL now differs from the failing one, so the production client is rebuilt for
            // the next test.
            HttpManager.getInstance().setServerUrl(false);
            failing.stop(0);
        }
    }

    @Test
    public void theListOpensWithoutTheAppsMetaData() throws Exception {
        open();
        // Removes the app's meta-data after the first list has started; a second list built from
        // the same intent must still get its adapter.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        AdSyncList bare = Robolectric.buildActivity(AdSyncList.class, list.getIntent()).setup().get();
        RecyclerView bareRows = bare.findViewById(R.id.as2_sdk_ad_list);
        assertTrue(idleUntil(() -> bareRows.getAdapter() != null, 5000));
    }

    @Test
    public void setCloseBtnReplacesTheCloseImage() throws Exception {
        // Set before open, so the value is in place when the list is created.
        BrabelorSession.setCloseBtn(android.R.drawable.ic_delete);
        open();
        ImageView close = list.findViewById(R.id.as2_sdk_close);
        assertEquals(android.R.drawable.ic_delete, shadowOf(close.getDrawable()).getCreatedFromResId());
    }
}
