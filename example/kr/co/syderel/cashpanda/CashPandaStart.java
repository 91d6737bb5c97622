/*
 * Drives the app's startup end to end under Robolectric and prints every reply. It starts the
 * local ad server and gives the ad network its list before MainActivity is built. It then sends
 * channel calls through DartSide.call, which idles the main looper until each reply lands. The
 * f_pang steps must run in order: init, a wait for the SDK's keys, getAdList, the consent dialog's
 * positive button, and then the started list screen, whose rows are bound one by one and printed.
 */
package kr.co.syderel.cashpanda;

import static kr.co.syderel.cashpanda.DartSide.call;
import static kr.co.syderel.cashpanda.DartSide.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.lib.AES_Util;
import com.brabelor.lib.AdSyncList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: Android launches MainActivity, then the Dart side sends each channel's calls.
 * Every reply, and the ad list screen that opens, is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class CashPandaStart {
    @Test
    public void run() throws Exception {
        // Runs first, so the server URL properties are set before anything can build HttpManager,
        // which reads them when its instance is first made.
        DartSide.server();
        DartSide.giveNasWallAds();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        print("get_app_data", "getTelecome", call(app, "get_app_data", "getTelecome"));
        print("get_app_data", "getAppUrl", call(app, "get_app_data", "getAppUrl", "url",
                "intent://open#Intent;scheme=cashslot;package=com.example.cashslot;S.browser_fallback_url=https%3A%2F%2Fcashslot.example%2F;end"));
        print("get_app_data", "isEmulator", call(app, "get_app_data", "isEmulator"));
        print("get_app_data", "setAdNo", call(app, "get_app_data", "setAdNo"));
        print("get_app_data", "getAdNo", call(app, "get_app_data", "getAdNo"));

        print("nas_wall", "init", call(app, "nas_wall", "init"));
        print("nas_wall", "getAdList", call(app, "nas_wall", "getAdList", "userIdx", "1001"));
        print("nas_wall", "click", call(app, "nas_wall", "click", "idx", "0"));
        print("nas_wall", "click", call(app, "nas_wall", "click", "idx", "1"));
        // getCsImage must reply with a byte array; an error or not-implemented reply is a String,
        // and the cast would then throw.
        print("nas_wall", "getCsImage", ((byte[]) call(app, "nas_wall", "getCsImage")).length + " bytes of PNG");

        call(app, "f_pang", "init", "userIdx", "1001");
        // The init reply is not printed; the flow goes on once AES_Util.key is set, after waiting
        // up to five seconds.
        idleUntil(() -> AES_Util.key != null, 5000);
        print("f_pang", "init", "the SDK has its keys from the server");
        call(app, "f_pang", "getAdList");
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        print("f_pang", "getAdList", "consent dialog: " + shadowOf(consent).getMessage() + " -> 허용");
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting starts the list screen through the main looper, so the looper is idled until
        // the start is recorded.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);

        // getNextStartedActivity takes the intent off the queue; building AdSyncList from it gives
        // the screen the same extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        AdSyncList list = Robolectric.buildActivity(AdSyncList.class, started).setup().get();
        RecyclerView rows = list.findViewById(R.id.as2_sdk_ad_list);
        idleUntil(() -> rows.getAdapter() != null, 5000);
        System.out.println("Screen: " + started.getComponent().getShortClassName() + " \"" + started.getStringExtra("com.brabelor.title") + "\"");
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rows.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row gets a fresh holder bound outside any layout pass, so rows beyond the
            // screen are read too.
            RecyclerView.ViewHolder row = adapter.createViewHolder(rows, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            System.out.println("  row " + i + ": " + texts(row.itemView));
        }
    }

    private static void print(String channel, String method, Object reply) {
        System.out.println("[" + channel + "] " + method + " -> " + reply);
    }

    /**
     * Joins the texts of all TextViews under view, depth first, with " | " between them, and
     * treats any other view as a ViewGroup. The separator goes in only when something is already
     * collected, so children "A" and "" give "A | ", while "" and "B" give "B".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(all.length() > 0 ? " | " : "").append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
