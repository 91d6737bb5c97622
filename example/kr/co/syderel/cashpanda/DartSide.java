/*
 * Plays the world around MainActivity in tests: a local ad server read from example/ads.json, the
 * NASWall ad list, and Dart's method calls. server must run before HttpManager builds its client,
 * because it sets the URL properties that client reads. call and idleUntil rely on one rule: under
 * Robolectric, queued main-thread work runs only when the main looper is idled, so every wait
 * idles it.
 */
package kr.co.syderel.cashpanda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nextapps.naswall.NASWall;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import adserver.AdSyncServer;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays what runs around the app under Robolectric: the Dart side, which sends channel calls to
 * MainActivity and waits for their replies, and the ad networks, whose stand-ins get their ads
 * here (the SDK server's from example/ads.json).
 */
public class DartSide {
    /**
     * Marks a call that has no answer yet. The wait compares by reference, so any reply ends it,
     * including null.
     */
    public static final Object NO_REPLY = "(no reply)";

    private static AdSyncServer server;

    /** Starts the SDK server's stand-in once and points the SDK's server settings at it. */
    public static synchronized AdSyncServer server() throws IOException {
        // Later calls return the same server and leave the properties alone, so all tests share
        // one server and its recorded requests.
        if (server == null) {
            server = new AdSyncServer(new String(Files.readAllBytes(Paths.get("example/ads.json")), StandardCharsets.UTF_8));
            System.setProperty("brabelor.server_url", server.url());
            System.setProperty("brabelor.test_server_url", server.url());
        }
        return server;
    }

    /** NASWall's ads: one open, one ended. */
    public static void giveNasWallAds() {
        NASWall.setAds(Arrays.asList(
                new com.nextapps.naswall.a_2("캐시 슬롯 설치", "https://img.naswall.example/1.png", "설치 후 실행", 300, 150, "캐시",
                        "https://ads.naswall.example/join/1", false),
                new com.nextapps.naswall.a_2("지난 이벤트", "https://img.naswall.example/2.png", "참여 완료", 200, 100, "캐시",
                        "https://ads.naswall.example/join/2", true)), "https://cs.naswall.example/");
    }

    /** Sends a call on a channel, as Dart's invokeMethod does, and waits up to two seconds for the reply. */
    public static Object call(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as key, value pairs: ("userIdx", "1001") becomes {userIdx=1001}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The one-slot array lets the anonymous callback write the reply back to this method.
        final Object[] reply = {NO_REPLY};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply[0] = "error " + errorCode + ": " + errorMessage;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = "not implemented";
                    }
                });
        // If two seconds pass without a reply, the caller gets NO_REPLY, which prints as "(no
        // reply)".
        idleUntil(() -> reply[0] != NO_REPLY, 2000);
        return reply[0];
    }

    /** Runs the main looper, as the device would, until done holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        // Idles before each check, so a condition that already holds returns true after one pass.
        // The limit is wall-clock time and is checked only after a failed check. An interrupt ends
        // the wait with false.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
