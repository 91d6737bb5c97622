/*
 * Tests for the handler objects that take an ad (AdListVo) and drive the ad SDK's AdEventHandler.
 * They cover the join lambda choosing between the install, attendance and action flows, the error
 * handler flagging ads by code, the pay-for-install dialog, and the detail, news and view-init
 * tasks. Setup wraps AdEventHandler in a subclass that records each entry point in calls before
 * delegating to super, so the real flow still runs and the dispatch order can be checked. Outcomes
 * reach the shared listener, which writes "complete <success>" or "error <code>" into events. Most
 * outcomes are posted to the main looper, so tests idle it or wait before reading events.
 */
package com.tnkfactory.ad.handler;

import static kr.co.syderel.cashpanda.DartSide.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.tnkfactory.ad.AdListViewImpl;
import com.tnkfactory.ad.TnkError;
import com.tnkfactory.ad.off.AdEventHandler;
import com.tnkfactory.ad.off.AdEventListener;
import com.tnkfactory.ad.off.data.AdJoinInfoVo;
import com.tnkfactory.ad.off.data.AdListVo;
import com.tnkfactory.ad.off.data.CampaignItem;
import com.tnkfactory.ad.rwd.Resources;
import com.tnkfactory.ad.rwd.TnkCore;
import com.tnkfactory.ad.view.ViewInitTask;
import com.tnkfactory.ad.view.ViewInitTask2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final AdEventListener listener = new AdEventListener() {
        @Override
        public void onComplete(AdListVo adVo, boolean success) {
            events.add("complete " + success);
        }

        @Override
        public void onError(TnkError error) {
            events.add("error " + error.getCode());
        }
    };
    private FragmentActivity activity;
    private AdEventHandler handler;

    /** The ad SDK's handler, noting which of its entries the project's handlers call. */
    @Before
    public void handler() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        handler = new AdEventHandler(activity, activity) {
            @Override
            public void requestJoin(AdListVo adVo, AdJoinInfoVo joinInfo, AdEventListener l) {
                calls.add("requestJoin");
                super.requestJoin(adVo, joinInfo, l);
            }

            @Override
            public void processPayForInstall(AdListVo adVo, AdEventListener l) {
                calls.add("processPayForInstall");
                super.processPayForInstall(adVo, l);
            }

            @Override
            public void processAction(AdListVo adVo, AdJoinInfoVo joinInfo, AdEventListener l) {
                calls.add("processAction");
                super.processAction(adVo, joinInfo, l);
            }

            @Override
            public void processPayForAttend(AdListVo adVo, AdEventListener l) {
                calls.add("processPayForAttend");
                super.processPayForAttend(adVo, l);
            }
        };
    }

    /**
     * Builds an ad with the fixed first value 7, the given package and action id, and any number
     * of campaigns, including none.
     */
    private static AdListVo ad(String pkg, int actionId, CampaignItem... campaigns) {
        return new AdListVo(7L, pkg, actionId, Arrays.asList(campaigns));
    }

    /**
     * Installs a package with a launcher activity so that it can be started, and records its
     * installer. A null installer fails the market check in the pay-for-install test.
     */
    private void install(String pkg, String installer) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.getPackageManager().setInstallerPackageName(pkg, installer);
    }

    /**
     * Clears both logs and marks the ad day-limited before invoking the join lambda. The assert
     * right after shows that invoke clears the day limit synchronously. It then waits up to two
     * seconds for an event or a dialog and returns a copy of calls, because the next join clears
     * that list.
     */
    private List<String> join(AdListVo adVo, AdJoinInfoVo joinInfo) {
        calls.clear();
        events.clear();
        adVo.setDayLimited(true);
        new RequestActionJoinLambda(adVo, handler, listener).invoke(joinInfo);
        assertFalse(adVo.getDayLimited());
        idleUntil(() -> !events.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        return new ArrayList<>(calls);
    }

    @Test
    public void joinLambdaDispatchesByInstallStateAndActionId() {
        install("com.example.puzzle", "com.android.vending");
        // A store-installed package with action id 1 goes to pay-for-install, which shows the
        // info_check_run dialog.
        assertEquals(Arrays.asList("processPayForInstall"), join(ad("com.example.puzzle", 1, new CampaignItem(11, 0, false)), new AdJoinInfoVo(0, null)));
        assertEquals(Resources.Companion.getResources().getInfo_check_run(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.reset();

        // A package that is not installed, with action id 3, goes straight to requestJoin, which
        // completes with true.
        assertEquals(Arrays.asList("requestJoin"), join(ad("com.example.shop", 3), new AdJoinInfoVo(0, null)));
        assertEquals(Arrays.asList("complete true"), events);

        // Action id 101 selects the attendance flow. The campaign's third argument is the paid
        // flag that getPayYn reads back.
        CampaignItem attend = new CampaignItem(21, 101, false);
        AdListVo attendance = ad("com.example.shop", 101, attend);
        assertEquals(Arrays.asList("processPayForAttend"), join(attendance, new AdJoinInfoVo(0, null)));
        assertEquals(Arrays.asList("complete true"), events);
        assertTrue(attend.getPayYn());
        // A second attendance on the now-paid campaign reports error 12 instead of paying again.
        join(attendance, new AdJoinInfoVo(0, null));
        assertEquals(Arrays.asList("error 12"), events);

        // A non-zero join code, 7 here, runs processAction and then requestJoin, and the same code
        // comes back as the listener's error.
        assertEquals(Arrays.asList("processAction", "requestJoin"), join(ad("com.example.shop", 1), new AdJoinInfoVo(7, "closed")));
        assertEquals(Arrays.asList("error 7"), events);
    }

    @Test
    public void errorHandlerFlagsTheAdByCodeThenTellsTheListenerOnMain() {
        AdListVo limited = ad("com.example.shop", 1);
        // Code 12 sets only dayLimited. The listener call is posted to the main looper, so events
        // stays empty until the looper is idled.
        new RequestActionErrorHandler(limited, handler, listener).invoke(new TnkError(12, "day limit", null));
        assertTrue(limited.getDayLimited());
        assertFalse(limited.getOnError());
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error 12"), events);

        AdListVo failed = ad("com.example.shop", 1);
        // Code 5 sets onError instead, and other codes such as 6 set neither flag.
        new RequestActionErrorHandler(failed, handler, listener).invoke(new TnkError(5, "failed", null));
        assertTrue(failed.getOnError());
        assertFalse(failed.getDayLimited());

        AdListVo other = ad("com.example.shop", 1);
        new RequestActionErrorHandler(other, handler, listener).invoke(new TnkError(6, "other", null));
        assertFalse(other.getOnError() || other.getDayLimited());
    }

    /**
     * Resets dialogs so the dialog found is the one this invoke shows, clicks the button, then
     * idles the main looper so that posted work runs.
     */
    private void payForInstall(AdListVo adVo, int button) {
        ShadowAlertDialog.reset();
        new ProcessPayForInstallDialog(handler, adVo, listener).invoke();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payForInstallChecksTheInstallerLaunchesTheAppAndIsRewardedOnce() {
        // A null installer fails the market check: the not-installed error toast appears and
        // nothing is launched.
        install("com.example.sideloaded", null);
        payForInstall(ad("com.example.sideloaded", 1, new CampaignItem(31, 0, false)), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Resources.Companion.getResources().getError_not_installed_through_market(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.example.puzzle", "com.android.vending");
        CampaignItem install = new CampaignItem(41, 0, false);
        // The negative button starts nothing.
        payForInstall(ad("com.example.puzzle", 1, new CampaignItem(40, 5, false), install), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The positive button launches the app and completes with true. Of the two campaigns, the
        // one whose second value is 0 is marked paid.
        payForInstall(ad("com.example.puzzle", 1, new CampaignItem(40, 5, false), install), DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.example.puzzle", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(idleUntil(() -> !events.isEmpty(), 3000));
        assertEquals(Arrays.asList("complete true"), events);
        assertTrue(install.getPayYn());

        events.clear();
        CampaignItem again = new CampaignItem(41, 0, false);
        // A new campaign with the same first value 41 is not paid again: the listener hears back,
        // but the flag stays false.
        payForInstall(ad("com.example.puzzle", 1, again), DialogInterface.BUTTON_POSITIVE);
        assertTrue(idleUntil(() -> !events.isEmpty(), 3000));
        assertFalse(again.getPayYn());

        // Every install campaign paid: the app runs and nothing is asked for or crashes.
        events.clear();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads go to the default handler, so it is swapped to collect
        // them and restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            payForInstall(ad("com.example.puzzle", 1, new CampaignItem(41, 0, true)), DialogInterface.BUTTON_POSITIVE);
            assertEquals("com.example.puzzle", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
            // When every install campaign is already paid, neither a crash nor a listener event
            // may appear within one second.
            assertFalse(idleUntil(() -> !crashes.isEmpty() || !events.isEmpty(), 1000));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void detailNewsAndViewTasks() {
        AdListVo adVo = ad("com.example.puzzle", 1);
        new MoveToDetailCoroutine(handler, adVo, listener).invoke();
        assertEquals(Uri.parse("market://details?id=com.example.puzzle"), shadowOf(app).getNextStartedActivity().getData());
        // News processing marks the repository data as changed and completes. Together with the
        // detail move, that yields two "complete true" events once the main looper runs.
        new NewsProcessCoroutine(listener, adVo).invoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, TnkCore.INSTANCE.getOffRepository().getDataChanged().getValue());
        assertEquals(Arrays.asList("complete true", "complete true"), events);

        AdListViewImpl view = new AdListViewImpl();
        new ViewInitTask(view).invoke();
        new ViewInitTask2(view).invoke();
        // Each init task counts once on the view, so the two tasks give a count of 2.
        assertEquals(2, view.getInitCount());
    }
}
