package com.brabelor.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.brabelor.R;
import com.brabelor.http.CSyncApi;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.ResActionCompleted;
import com.brabelor.http.api.ResAppStarted;
import com.brabelor.http.api.ResGetCheck;
import com.brabelor.http.api.ResGetPoint;
import com.brabelor.http.api.ResKeys;
import com.brabelor.http.api.ResSetPoint;
import com.brabelor.http.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide SDK state: every field is static, so one session is shared by all callers. Each
 * public entry point stores its Context, test flag and callback before it starts the asynchronous
 * Retrofit requests that read them.
 */
public class BrabelorSession {
    public static final String ARG_AD_LIST = "com.brabelor.ad_list";
    public static final String ARG_AD_NO = "com.brabelor.ad_no";
    public static final String ARG_IMG_URL = "com.brabelor.img_url";
    public static final String ARG_LINK_URL = "com.brabelor.landing_url";
    public static final String ARG_OPEN_NO = "com.brabelor.open_no";

    public static final String SDK_VERSION = "5.8.0";
    private static final String PREF_KEY_ACCEPT_ADID = "pref_key_accept_adid";
    public static final String PREF_KEY_ADVER_ID = "pref_key_adver_id";
    public static final String PREF_KEY_UID = "pref_key_uid";
    public static final String PREF_KEY_CUSTOMER_ID = "pref_key_customer_id";
    private static int mKeyRetries = 3;
    private static Context mCtx;
    private static boolean mIsTest;
    private static int mFragmentResId;
    private static String mCustomerId;
    private static String mDeviceId;
    private static String mPartnerId;
    private static String mUid;
    private static String mPubIdx;
    private static String mAdverId;
    private static String mAdNo = "";
    private static String mGrpNo = "";
    private static boolean mIsBlind;
    private static String mGender = "";
    private static int mAge;
    private static String mWithdrawDesc = "";
    private static boolean mIsStartedAdList;
    public static int mCloseBtnId;
    private static boolean mIsCheckedAdId;
    private static boolean mRequestAppStart;

    private static SessionCallback mCallback;

    private static String mMarketId;

    public static void setMarket(String marketId) {
        mMarketId = marketId;
    }

    /**
     * Tells getCheck which request to continue once the uid and pub index have been obtained.
     */
    private enum Functype{
        ADLIST,
        GET_POINT,
        SET_POINT
    }

    public static void onAdListResponse(int result) {
        if (mCallback != null) {
            mCallback.onResult(mCtx, result);
        }
    }

    /**
     * Initialize SDK after getting the user's agreement for using the Advertising ID
     * The result can be returned via SessionCallback
     *
     * @param ctx Context of current App
     * @param callback result of initialization
     */
    public static void init(Context ctx, SessionCallback callback) {
        mCtx = ctx;
        mCallback = callback;
        // The user must agree before the device ID is read and the keys are fetched. A refusal
        // reports false. A missing partner ID shows only a toast and reports nothing.
        getUserAgreement((resultCtx,result)->{
            LogUtil.e("callback result = " + result);
            if ((Boolean)result) {
                mDeviceId = Utils.getDeviceId(ctx);
                if (checkPartner(mCtx)) {
                    getKeys();
                }
            } else {
                if (callback!=null) {
                    callback.onResult(ctx, false);
                }
            }
        });
    }

    /**
     * Skips the consent dialog and goes straight to key retrieval.
     */
    public static void init(Context ctx) {
        mCtx = ctx;
        mDeviceId = Utils.getDeviceId(ctx);
        if (checkPartner(mCtx)) {
            getKeys();
        }
    }

    /**
     * Destroy this SDK instance
     */
    public static void destroy() {
        // Only the Context and callback are released. Keys, uid, customer ID and the other
        // settings remain for later calls.
        LogUtil.i("Clean Up");
        mCtx = null;
        mCallback = null;
    }

// -----------------------------------------------------------------
// Below are User Info related functions

    /**
     * Set Customer ID
     * @param customerId ID of user. this should be provided.
     */
    public static void setUserId(String customerId) {
        LogUtil.e("setUserId = " + customerId);
        // setUserId needs a Context from init() first. customerId must not be null because equals
        // is called on it.
        if (mCtx == null) {
            LogUtil.e("먼저 init을 호출해야 합니다");
            throw new IllegalStateException("Please call init() first.");
        }
        mCustomerId = customerId;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
        String savedId = pref.getString(PREF_KEY_CUSTOMER_ID, "");
        // A different customer invalidates the cached uid, so the next request runs getCheck
        // again.
        if (!mCustomerId.equals(savedId)) {
            LogUtil.d("Customer Id changed");
            mUid = null;
        }
        savePreference(PREF_KEY_CUSTOMER_ID, customerId);
        LogUtil.e("savePreference = " + customerId);
    }

    /**
     * Encrypt the given value
     *
     * @param value value to encryption
     * @return encrypted value
     */
    private static String getEnc(String value) {
        // Returns "" for null input or when encryption throws, never null.
        String en = "";
        if (value == null) return en;
        try {
            en = AES_Util.encrypt(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return en;
    }

    /**
     * Set Gender of user
     * @param gender gender of user (converted to upper case)
     */
    public static void setGender(String gender) {
        // gender must not be null.
        mGender = gender.toUpperCase();
    }

    /**
     * Set age of user
     * @param age age of user
     */
    public static void setAge(int age) {
        mAge = age;
    }

    /**
     * Set age of user
     *
     * @param age age of user
     */
    public static void setAge(String age) {
        // An unparsable age is logged and the previous age is kept.
        try {
            setAge(Integer.parseInt(age));
        } catch (NumberFormatException e) {
            LogUtil.e("Not valid number for age");
        }
    }


    /**
     * Get encrypted user name of the Google account used on the device
     * @return encrypted user name of Google account
     */
    public static String getUsername() {

        String username = "";
        try {
            // Uses the first Google account and encrypts only the text before its first '@'.
            // Returns "" when there is no account, no '@', or on any exception.
            Account[] accounts = AccountManager.get(mCtx).getAccountsByType("com.google");

            List<String> possibleEmails = new LinkedList<>();

            for (Account account : accounts) {
                possibleEmails.add(account.name);
            }

            if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
                String email = possibleEmails.get(0);
                String[] parts = email.split("@");

                if (parts.length > 1)
                    username = getEnc(parts[0]);

            }

        } catch (Exception e) {
            LogUtil.e("getAccount Error : " + e.getMessage());
        }
        return username;
    }


    /**
     * Get Carrier of user's network
     * @return Carrier Name
     */
    private static String getCarrier(Context context) {
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }


    /**
     * Get user agreement for using Advirtising ID
     *
     * @param callback This will be called after user makes a decision
     */
    public static void getUserAgreement(SessionCallback callback) {
        // Needs mCtx to be set. Already-given consent answers true without showing the dialog.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        boolean ifAgree = pref.getBoolean(PREF_KEY_ACCEPT_ADID, false);
        if (ifAgree) {
            callback.onResult(mCtx, true);
        } else {
            DialogUtil.getInstance(mCtx).showMessageConfirm(R.string.guide_ad_confirm, (dialog, which) -> {
                LogUtil.e("first listener: which = " + which);
                // Only agreement is persisted. Declining leaves the flag false.
                pref.edit().putBoolean(PREF_KEY_ACCEPT_ADID, true).apply();
                callback.onResult(mCtx, true);
            }, (dialog, which) -> {
                LogUtil.e("second listener: which = " + which);
                callback.onResult(mCtx, false);
            });
        }
    }

// ----------------------------------------------------------------------
// Below are point handling related functions

    /**
     * Get num of point that user has
     *
     * @param ctx Context of current App
     * @param callback result of Point that user has
     */
    public static void getUserPoint(Context ctx, SessionCallback callback) {
        getUserPoint(ctx, callback, false);
    }

    /**
     * Get num of point that user has
     * For testing
     *
     * @param ctx Context of current App
     * @param callback result of Point that user has
     */
    public static void getUserPointTest(Context ctx, SessionCallback callback) {
        getUserPoint(ctx, callback, true);
    }

    /**
     * The partner ID comes from the manifest's partner_id meta-data on every call, and setUserId
     * must have been called first. An unknown uid sends the request through getCheck before
     * getPoint.
     */
    private static void getUserPoint(Context ctx, SessionCallback callback, boolean isTest) {
        mCtx = ctx;
        mIsTest = isTest;
        mCallback = callback;


        try {
            ApplicationInfo app = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
            mPartnerId = app.metaData.getString("partner_id");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtil.e("Exception : " + e.getMessage());
        }

        if (mPartnerId == null) {
            Toast.makeText(mCtx, "파트너 ID 가 설정되지 않았습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(mCustomerId)) {
            Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpManager.getInstance().setServerUrl(mIsTest);
        setHeader();
        if (mUid == null) {
            getCheck("", Functype.GET_POINT);
        } else {
            getPoint();
        }
    }

    /**
     * Subtract num of point
     *
     * @param context Context of current App
     * @param callback result of Point that user left
     * @param title text that user input for subtracting the point
     */
    public static void withdrawUserPoint(Context context, SessionCallback callback, String title) {
        // setPoint reads the description from this static field, so it has to be set before
        // delegating.
        mWithdrawDesc = title;
        withdrawUserPoint(context, callback, false);
    }

    /**
     * Subtract num of point
     * For testing
     *
     * @param context Context of current App
     * @param callback result of Point that user left
     * @param title text that user input for subtracting the point
     */
    public static void withdrawUserPointTest(Context context, SessionCallback callback, String title) {
        mWithdrawDesc = title;
        withdrawUserPoint(context, callback, true);
    }

    /**
     * Subtract Point of user
     *
     * @param context context of current App
     * @param callback result of Point that user has
     * @param isTest this will be true, if this function is for testing
     */
    private static void withdrawUserPoint(Context context, SessionCallback callback, boolean isTest) {
        mCtx = context;
        mIsTest = isTest;
        mCallback = callback;

        try {
            ApplicationInfo app = mCtx.getPackageManager().getApplicationInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
            mPartnerId = app.metaData.getString("partner_id");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtil.e("Exception : " + e.getMessage());
        }

        if (mPartnerId == null) {
            Toast.makeText(mCtx, "파트너 ID 가 설정되지 않았습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(mCustomerId)) {
            Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpManager.getInstance().setServerUrl(mIsTest);

        setHeader();

        if (mUid == null) {
            getCheck("", Functype.SET_POINT);
        } else {
            setPoint();
        }

    }

    static void savePreference(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx.getApplicationContext());
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Get encrypted Advertising Id of user
     * @param advertisingId which needed to be encrypted
     * @return encrypted Advertising Id
     */
    static String encodeAdvertisingId(String advertisingId) {
        // Encrypts the value, then URL-encodes it as UTF-8. If a step throws, the value from the
        // last step that succeeded is returned.
        if (advertisingId ==null) return null;
        try {
            advertisingId = AES_Util.encrypt(advertisingId);
            advertisingId = URLEncoder.encode(advertisingId, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return advertisingId;
    }

    // -----------------------------------------------------------------
// Below are internal functions for API calls
    private static void getCheck(final String title, Functype functype) {
        HttpManager httpManager = HttpManager.getInstance();
        String pnKey;
        String sign;
        String key;
        try {
            pnKey = AES_Util.encrypt(mPartnerId);
            key = AES_Util.encrypt(mPartnerId, true );
            sign = AES_Util.encrypt(mCustomerId);
        } catch (Exception e) {
            LogUtil.e("Encoding Exception : " + e.getMessage());
            // An encryption failure returns without a callback and without clearing
            // mIsStartedAdList.
            return;
        }

        httpManager.getApiService().getCheck(pnKey, key, sign, SDK_VERSION, mAge, mGender).enqueue(new Callback<ResGetCheck>() {
            @Override
            public void onFailure(Call<ResGetCheck> call, Throwable t) {
                LogUtil.e("Failed to get check : " + t.getMessage());
                mIsStartedAdList = false;
                // A point request reports its failure as -1, as getPoint and setPoint do.
                if (functype != Functype.ADLIST && mCallback != null) {
                    mCallback.onResult(mCtx, -1);
                    destroy();
                }
            }

            @Override
            public void onResponse(Call<ResGetCheck> call, Response<ResGetCheck> response) {
                try {
                    ResGetCheck res = response.body();
                    if (res == null) {
                        LogUtil.e("getCheck API Fail : response body is null");
                    } else {
                        if (res.getResult()) {
                            mUid = res.getUid();
                            mPubIdx = res.getPubIdx();
                            LogUtil.d("getCheck API ok");
                            savePreference(PREF_KEY_UID, mUid);
                            switch (functype) {
                                case ADLIST:
                                    getAdList(title);
                                    break;
                                case GET_POINT:
                                    getPoint();
                                    break;
                                case SET_POINT:
                                    setPoint();
                                    break;
                            }
                            // The success path returns here so that only error responses reach the
                            // reset below.
                            return;
                        } else {
                            LogUtil.e("Get Check API Error : " + res.getResultMesg());
                            Utils.showErrorToast(mCtx, res);
                        }
                    }
                    // Reached on an empty body or a server error, so a later showAdsyncList call
                    // is not blocked by the started flag.
                    mIsStartedAdList = false;
                    if (functype != Functype.ADLIST && mCallback != null) {
                        mCallback.onResult(mCtx, -1);
                        destroy();
                    }
                } catch (Exception e) {
                    LogUtil.e("Failed to get check : " + e.getMessage());
                }
            }
        });
    }

    /**
     * Get AD list...
     * This is for internal using
     *
     * @param title title of App
     */
    private static void getAdList(String title) {

        // In blind mode the web screen opens in its blind state instead of the native list.
        if (mIsBlind) {
            Intent intent = new Intent(mCtx, AdsyncDetail.class);
            intent.putExtra("com.brabelor.blind", mIsBlind);
            mCtx.startActivity(intent);
            return;
        }

        // Normalised so that the extras and the fragment never receive a null ID.
        if (mAdverId == null) {
            mAdverId = "";
        }

        // A container id of 0 means activity mode. Any other id adds the fragment to that
        // container, so mCtx must then be a FragmentActivity.
        if (mFragmentResId == 0) {
            Intent intent = new Intent(mCtx, AdSyncList.class);
            intent.putExtra("com.brabelor.cust_id", mCustomerId);
            intent.putExtra("com.brabelor.pub_idx", mPubIdx);
            intent.putExtra("com.brabelor.uid_num", mUid);
            intent.putExtra("com.brabelor.title", title);
            intent.putExtra("com.brabelor.partner_no", mPartnerId);
            intent.putExtra("com.brabelor.device_id", mDeviceId);
            intent.putExtra("com.brabelor.advertising_id", mAdverId);
            intent.putExtra("com.brabelor.test", mIsTest);
            mCtx.startActivity(intent);
        } else {
            AdSyncFragment fragment = AdSyncFragment.newInstance(mAdverId, mPartnerId, mUid, mPubIdx, mDeviceId, title, mCustomerId, mIsTest);
            ((FragmentActivity)mCtx).getSupportFragmentManager()
                    .beginTransaction()
                    .replace(mFragmentResId, fragment)
                    .commit();

        }
    }

    /**
     * Set Http header information By using mCtx
     * App Version, Device Id ... and so on
     */
    private static void setHeader() {

        // A fresh header map replaces the previous one on each call. If anything here throws,
        // HttpManager keeps the headers it already had.
        Map<String, String> headers = new HashMap<>();
        try {
            String pn = AES_Util.encrypt(mPartnerId);
            String key = AES_Util.encrypt(mPartnerId, true );
            String ci = getEnc(mCustomerId);

            LogUtil.e("pn = " + mPartnerId);
            LogUtil.e("ci = " + mCustomerId);
            LogUtil.e("di = " + mDeviceId);
            headers.put("pn", pn);
            headers.put("ci", ci);
            // mAdverId is already encrypted and URL-encoded by AdHandler.
            headers.put("adid", mAdverId != null ? mAdverId : "");
            headers.put("d_key", getEnc(mDeviceId));
            headers.put("os_type", "A");
            headers.put("os_ver", Build.VERSION.RELEASE);
            headers.put("kernel", System.getProperty("os.version"));
            headers.put("sdk_ver", SDK_VERSION);
            headers.put("key", key);
            headers.put("carrier", getCarrier(mCtx));
            headers.put("device_name", Build.MODEL);
            headers.put("appstore_id",getUsername());

            HttpManager.getInstance().setHeader(headers);

            LogUtil.d("header = " + headers);
        } catch (Exception e) {
            LogUtil.e("Exception : " + e.getMessage());
        }
    }

    /**
     * Sends the withdrawal with mWithdrawDesc and reports the server's point value. -1 means a
     * transport failure or an empty body.
     */
    private static void setPoint() {
        HttpManager httpManager = HttpManager.getInstance();
        LogUtil.d("mCustomerId = " + mCustomerId);
        String ci = "";
        try {
            ci = AES_Util.encrypt(mCustomerId);
        } catch (Exception e) {
            LogUtil.e("Encoding Exception : " + e.getMessage());
            return;
        }
        LogUtil.d("call getPoint : pn=" + mPartnerId + ", uid=" + mUid + ", ci=" + ci);
        Call<ResSetPoint> call = httpManager.getApiService().setPoint(mPartnerId, mUid, ci, mWithdrawDesc);
        call.enqueue(new Callback<ResSetPoint>() {
            @Override
            public void onFailure(Call<ResSetPoint> call, Throwable t) {
                if (mCallback != null) mCallback.onResult(mCtx, -1);
                // destroy() clears the Context and callback after every result, so each point
                // request must supply them again.
                destroy();
            }

            @Override
            public void onResponse(Call<ResSetPoint> call, Response<ResSetPoint> response) {
                if (mCallback != null) {
                    ResSetPoint res = response.body();
                    if (res != null) {
                        mCallback.onResult(mCtx, res.getPoint());
                    } else {
                        mCallback.onResult(mCtx, -1);
                        LogUtil.e("Server Response Error");
                    }
                }
                destroy();
            }
        });
    }

    /**
     * Same result contract as setPoint: the point value, or -1 on failure or an empty body.
     */
    private static void getPoint() {
        HttpManager httpManager = HttpManager.getInstance();
        LogUtil.d("mCustomerId = " + mCustomerId);
        String ci;
        try {
            ci = AES_Util.encrypt(mCustomerId);
        } catch (Exception e) {
            LogUtil.e("Encoding Exception : " + e.getMessage());
            return;
        }
        LogUtil.d("call getPoint : pn=" + mPartnerId + ", uid=" + mUid + ", ci=" + ci);
        Call<ResGetPoint> call = httpManager.getApiService().getPoint(mPartnerId, mUid, ci);
        call.enqueue(new Callback<ResGetPoint>() {
            @Override
            public void onFailure(Call<ResGetPoint> call, Throwable t) {
                if (mCallback != null) mCallback.onResult(mCtx, -1);
                destroy();
            }

            @Override
            public void onResponse(Call<ResGetPoint> call, Response<ResGetPoint> response) {
                if (mCallback != null) {
                    ResGetPoint res = response.body();
                    if (res != null) {
                        mCallback.onResult(mCtx, res.getPoint());
                    } else {
                        mCallback.onResult(mCtx, -1);
                        LogUtil.e("Server Response Error");
                    }
                }
                destroy();
            }
        });
    }


    // -----------------------------------------------------------------
// Below are for finding User's Advertising Info
//
    /**
     * Get Advertising ID of User
     *
     * @param ctx Context of current App
     */
    static void advertisingId(final Context ctx) {
        // The advertising ID client blocks, so the lookup runs on its own thread and hands the
        // result to mAdHandler.
        new Thread() {
            @Override
            public void run() {
                // Cannot be executed on UI Thread!!!
                // Pre-set to an empty AdInfo so that a failed lookup still leaves a non-null
                // object. Its null ID then falls through to the app set ID. Each lookup keeps its
                // own result, so lookups running at once do not reset each other's.
                AdvertisingIdClient.AdInfo adInfo = new AdvertisingIdClient.AdInfo(null, false);
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String advertId = adInfo.getId();
                // An all-zero advertising ID is treated like a missing one.
                if ( advertId == null || "00000000-0000-0000-0000-000000000000".equals(advertId) ) {
                    LogUtil.i( "Couldn't get Advertisement Id, using app set ID instead" );
                    AppSetId.init(ctx, appSetId -> sendAdId(appSetId));
                    return;
                }
                sendAdId(advertId);
            }
        }.start();

    }

    public static void setDebug(boolean tf) {
        LogUtil.setDebug(tf);
    }

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first initialises this class. It needs a Looper there, and messages are handled on that
     * thread.
     */
    static AdHandler mAdHandler = new AdHandler();

    /**
     * Receives the advertising ID (or app set ID) from the background lookup, encrypts it, and
     * resumes a deferred appStarted() request.
     */
    static class AdHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            mIsCheckedAdId = true;
            mAdverId = encodeAdvertisingId(bd.getString("adver_id"));
            if (mAdverId == null) {
                mAdverId = "";
            }
            if (mCtx != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mCtx);
                // Only the first ID is persisted. A stored non-empty value is never overwritten
                // here.
                if (TextUtils.isEmpty(pref.getString(PREF_KEY_ADVER_ID, ""))) {
                    savePreference(PREF_KEY_ADVER_ID, mAdverId);
                }
            }
            if (mRequestAppStart) {
                appStarted();
            }
        }
    }

    /**
     * for internal using
     * send message containing Ad Id
     *
     * @param id advertising Id
     */
    static void sendAdId(String id) {
        Bundle bd = new Bundle();
        bd.putString("adver_id", id);
        Message msg = mAdHandler.obtainMessage();
        msg.setData(bd);

        mAdHandler.sendMessage(msg);
    }

    private static final String[] QEMU_DRIVERS = {"goldfish"};

    private static final String[] PC_CPU= {"Intel", "AMD"};

    /**
     * Scores eight groups of Build properties, one vote per group that matches, and needs at least
     * 4 votes. For example, a generic brand, device, fingerprint and goldfish hardware give
     * exactly 4 and return true.
     */
    public static boolean isEmulator() {
        int vote = 0;
        String product = Build.PRODUCT;
        if (product.equals("sdk") || product.equals("google_sdk") || product.equals("sdk_phone_x86") || product.equals("sdk_google_phone_x86") || product.equals("sdk_phone_x86_64") || product.equals("sdk_x86") || product.toLowerCase().contains("nox") || product.toLowerCase().contains("a0001") || product.equals("vbox86p")) {
            vote++;
        }
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equals("unknown") || manufacturer.contains("Genymotion")) {
            vote++;
        }
        String brand = Build.BRAND;
        if (brand.equals("generic") || brand.equals("generic_x86") || brand.equals("Android") ) {
            vote++;
        }
        String device = Build.DEVICE;
        if (device.equals("generic") || device.equals("generic_x86") || device.equals("generic_x86_64") || device.equals("vbox86p")) {
            vote++;
        }
        String model = Build.MODEL;
        if (model.equals("sdk") || model.contains("google_sdk") || model.toLowerCase().contains("droid4x") || model.contains("Emulator") || model.equals("Android SDK built for x86") || model.equals("Android SDK built for x86_64")) {
            vote++;
        }
        String hardware = Build.HARDWARE;
        if (hardware.equals("goldfish") || hardware.equals("vbox86")) {
            vote++;
        }
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint.startsWith("generic") || fingerprint.contains("sdk_google_phone_x86/generic_x86") || fingerprint.contains("Android/sdk_phone_x86_64/generic_x86_64")) {
            vote++;
        }

        String board = Build.BOARD;
        String bootloader = Build.BOOTLOADER;
        String serial = Build.SERIAL;
        if (board.toLowerCase().contains("nox") || bootloader.toLowerCase().contains("nox") || hardware.toLowerCase().contains("nox") || serial.toLowerCase().contains("nox")) {
            vote++;
        }
        return vote >= 4;
    }

    /**
     * Only the first 1024 bytes of each file are searched. If the read fails, the buffer stays
     * zero-filled and cannot match.
     */
    private static boolean checkQEmuDrivers() {

        File[] driverFiles = {new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
        for (File file : driverFiles) {
            if (file.exists() && file.canRead()) {

                byte[] data = new byte[1024];
                try {
                    InputStream inStream = new FileInputStream(file);
                    inStream.read(data);
                    inStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String driverData = new String(data);
                for (String knownQemuDriver : QEMU_DRIVERS) {
                    if (driverData.indexOf(knownQemuDriver) != -1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Boolean  isNox() {
        File file = new File( "/ueventd.nox.rc" );
        // The non-short-circuit OR evaluates all three checks, and any one of them makes the
        // result true.
        return file.exists() | file.canRead() |file.isFile();
    }
    private static Boolean  isBlueStacks() {
        // Looks for a shared-folder path under external storage.
        File file = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
        return file.exists();
    }

    /**
     * Only the first 1024 bytes of /proc/cpuinfo are scanned for a PC CPU vendor name.
     */
    private static Boolean isPcCpu() {
        final File file = new File("/proc/cpuinfo");
        if (file.exists() && file.canRead()) {
            byte[] data = new byte[1024];
            try {
                InputStream inStream = new FileInputStream(file);
                inStream.read(data);
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            String cpuinfo = new String(data);
            LogUtil.d(cpuinfo);
            for (String cpu : PC_CPU) {
                if (cpuinfo.contains(cpu)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any installed package exactly matches a name in this list.
     */
    private static boolean checkPackageName(){
        List<String> packages = new ArrayList<>();

        packages.add("com.google.android.launcher.layouts.genymotion");
        packages.add("com.bluestacks");
        packages.add("com.bignox.app");
        packages.add("com.microvirt.memuime");
        packages.add("com.vphone.launcher");
        packages.add("org.greatfruit.andy.ime");
        packages.add("org.greatfruit.andy.clipboard");
        packages.add("org.greatfruit.andy.appmonitor");
        packages.add("com.kop.zkop");

        List<ApplicationInfo> packageInfo=mCtx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info: packageInfo) {
            if (packages.contains(info.packageName))return true;
        }
        return false;
    }

    /**
     * Returns false without a Context or an active network. Only the Wi-Fi type counts here.
     */
    private static boolean isOnlineToWifi() {
        if (mCtx == null) return false;
        ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            LogUtil.d("isOnline : TYPE_WIFI");
            return true;
        }
        return false;
    }

    /**
     * Returns false without a Context or an active network. Only the mobile type counts here.
     */
    private static boolean isOnlineToMobile() {
        if (mCtx == null) return false;
        ConnectivityManager manager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            LogUtil.d("isOnline : TYPE_MOBILE");
            return true;
        }
        return false;
    }

    /**
     * Reads partner_id from the manifest meta-data. mPartnerId is not cleared first, so a lookup
     * that throws keeps the earlier value.
     */
    private static boolean checkPartner(Context ctx) {
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            mPartnerId = app.metaData.getString("partner_id");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtil.e("Exception : " + e.getMessage());
        }

        if (mPartnerId == null) {
            Toast.makeText(ctx, "파트너 ID 가 설정되지 않았습니다.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * Fetches the encryption keys that every AES_Util call below depends on. If a key is already
     * present, success is reported at once and the callback is cleared so it fires only once.
     */
    private static void getKeys() {
        if (AES_Util.key != null) {
            if (mCallback!=null) {
                mCallback.onResult(mCtx, true);
                mCallback = null;
            }
            return;
        }
        HttpManager httpManager = HttpManager.getInstance();
        Call<ResKeys> call = httpManager.getApiService().getKeys(mPartnerId);
        call.enqueue(new Callback<ResKeys>() {
            @Override
            public void onFailure(Call<ResKeys> call, Throwable t) {
                Log.e("AdSync", "Get Encrypt Key error");
                // mKeyRetries is static and never reset in this class, so the retry budget is shared
                // by every getKeys call in the process. The post-decrement retries while it was 3,
                // 2 and 1, then stops at 0 without calling the callback.
                if (mKeyRetries-- > 0) {
                    Log.e("AdSync", "Retry to get Encrypt Key");
                    getKeys();
                }
            }

            @Override
            public void onResponse(Call<ResKeys> call, Response<ResKeys> response) {
                ResKeys res = response.body();
                LogUtil.e("reskeys = " + res);
                if (res != null) {
                    AES_Util.key = res.getEncKey();
                    AES_Util.key2 = res.getAuthKey();
                    Utils.setGoogleApiKey(res.getGoogleApiKey());
                    // The advertising-ID lookup and the success callback run only while a Context
                    // is held. After destroy() the keys are still stored, but no callback is
                    // reported.
                    if (mCtx != null) {
                        advertisingId(mCtx);
                        if (mCallback!=null) {
                            mCallback.onResult(mCtx, true);
                            mCallback = null;
                        }
                    }
                }
            }
        });
    }

    static void setIsStartedAdList(boolean isStarted) {
        mIsStartedAdList = isStarted;
    }

    /**
     * Stored in the public field mCloseBtnId.
     */
    public static void setCloseBtn(int resId) {
        mCloseBtnId = resId;
    }

    /**
     * Create Ad Sync List Fragment
     *
     * @param activity caller's activity
     * @param resId sub container id of UI
     * @param title title of App
     */
    public static void showAdSyncFragment(FragmentActivity activity, int resId, String title) {
        // A non-zero resId selects fragment mode in getAdList. Variants without a callback keep
        // whatever callback was set before.
        mFragmentResId = resId;
        showAdsyncList(activity, title, false);
    }

    /**
     * Create Ad Sync List Fragment
     *
     * @param activity caller's activity
     * @param resId sub container id of UI
     * @param title title of App
     * @param callback result of ad show activity
     */
    public static void showAdSyncFragment(FragmentActivity activity, int resId, String title, SessionCallback callback) {
        mFragmentResId = resId;
        mCallback = callback;
        showAdsyncList(activity, title, false);
    }

    /**
     * Create Ad Sync List Fragment
     * For testing
     *
     * @param activity caller's activity
     * @param resId sub container id of UI
     * @param title title of App
     */
    public static void showAdSyncFragmentTest(FragmentActivity activity, int resId, String title) {
        mFragmentResId = resId;
        showAdsyncList(activity, title, true);
    }

    /**
     * Create Ad Sync List Fragment
     * For testing
     *
     * @param activity caller's activity
     * @param resId sub container id of UI
     * @param title title of App
     * @param callback result of ad show activity
     */
    public static void showAdSyncFragmentTest(FragmentActivity activity, int resId, String title, SessionCallback callback) {
        mFragmentResId = resId;
        mCallback = callback;
        showAdsyncList(activity, title, true);
    }

    /**
     * Show Ad Sync List
     *
     * @param context ctx of App
     */
    public static void showAdsyncList(Context context) {
        showAdsyncList(context, "");
    }

    /**
     * Show Ad Sync List
     *
     * @param context ctx of App
     * @param title title of App
     */
    public static void showAdsyncList(Context context, String title) {
        // Resetting to 0 selects activity mode even after an earlier fragment call.
        mFragmentResId = 0;
        showAdsyncList(context, title, false);
    }

    /**
     * Show Ad Sync List
     * For testing
     *
     * @param context ctx of App
     * @param title title of App
     */
    public static void showAdsyncListTest(Context context, String title) {
        mFragmentResId = 0;
        showAdsyncList(context, title, true);
    }

    /**
     * Show Ad Sync List
     *
     * @param context ctx of App
     * @param title title of App
     * @param callback result of ad show activity
     */
    public static void showAdsyncList(Context context, String title, SessionCallback callback) {
        mFragmentResId = 0;
        mCallback = callback;
        showAdsyncList(context, title, false);
    }

    /**
     * Show Ad Sync List
     * For testing
     *
     * @param ctx ctx of App
     * @param title title of App
     * @param callback result of ad show activity
     */
    public static void showAdsyncListTest(Context ctx, String title, SessionCallback callback) {
        mFragmentResId = 0;
        mCallback = callback;
        showAdsyncList(ctx, title, true);
    }

    /**
     * Show Ad Sync List
     *
     * @param ctx ctx of App
     * @param title title of App
     * @param isTest this will be true, if this function is for testing
     */
    private static void showAdsyncList(Context ctx, String title, boolean isTest) {
        // Prevents the list from being opened twice. The flag is cleared by getCheck errors or
        // through setIsStartedAdList.
        if (mIsStartedAdList) {
            return;
        }

        mCtx = ctx;
        mIsTest = isTest;
        // Blind mode is switched on when any emulator check matches. mIsBlind is only ever set to
        // true in this class, so it stays on for the rest of the process.
        if (isEmulator() || isBlueStacks() || isNox() || checkQEmuDrivers() || checkPackageName()) {
            LogUtil.d("running Emulator!!!");
            mIsBlind = true;
        }
        if (!isOnlineToWifi() && !(isOnlineToMobile())) {
            Toast.makeText(mCtx, "네트워크가 연결되어 있지 않습니다. 확인 후 다시 실행 해 주세요", Toast.LENGTH_SHORT).show();
            LogUtil.d("showAdsyncList2>> Wifi 혹은 모바일 네트워크 연결 확인하세요!!!");
            return;
        }
        // An empty title is replaced by a default title. title must not be null.
        if (title.isEmpty()) {
            title = "무료충전소";
        }

        // Read partner ID from Manifest
        try {
            ApplicationInfo app = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            mPartnerId = app.metaData.getString("partner_id");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtil.e("Exception : " + e.getMessage());
        }

        if (mPartnerId == null) {
            Toast.makeText(ctx, "파트너 ID 가 설정되지 않았습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(mCustomerId)) {
            Toast.makeText(mCtx, "고객ID가 설정되지 않았습니다. 앱을 다시 시작해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        HttpManager.getInstance().setServerUrl(mIsTest);
        setHeader();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        LogUtil.e("pref.getBoolean = " + pref.getBoolean(PREF_KEY_ACCEPT_ADID, false));
        final String listTitle = title;
        // Consent is read from preferences. Without it, a dialog asks first, and only the positive
        // answer is stored, so a refusal shows the dialog again next time.
        if (pref.getBoolean(PREF_KEY_ACCEPT_ADID, false)) {
            // A missing uid or pub index means getCheck must run before the list can be shown.
            if (mUid == null || mPubIdx == null) {
                getCheck(title, Functype.ADLIST);
            } else {
                getAdList(title);
            }
        } else {
            DialogUtil.getInstance(ctx).showMessageConfirm(R.string.guide_ad_confirm, (dialog, which) -> {
                    pref.edit().putBoolean(PREF_KEY_ACCEPT_ADID, true).apply();
                    if (mUid == null || mPubIdx == null) {
                        getCheck(listTitle, Functype.ADLIST);
                    } else {
                        // Marked as started only on this path. The getCheck path and the consented
                        // path above leave the flag as it was.
                        mIsStartedAdList = true;
                        getAdList(listTitle);
                    }
            }, (dialog, which) -> {
                        // On refusal, activity mode only shows a toast. Fragment mode still fills
                        // the container, with a fragment created from the "999" argument.
                        if (mFragmentResId==0) {
                        Toast.makeText(ctx, R.string.adid_cancelled , Toast.LENGTH_LONG).show();

                        } else {
                            AdSyncFragment fragment = AdSyncFragment.newInstance("999");
                            (( FragmentActivity ) mCtx).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(mFragmentResId, fragment)
                                    .commit();
                        }
            });
        }

    }

    /**
     * Show Ad Sync Web
     *
     * @param context Context of App
     * @param title title of App
     */
    public static void showAdsyncListWeb(Context context, String title) {
        startFreePangPang(context, title, false);
    }


    /**
     * Show Ad Sync Web
     * For testing
     *
     * @param context Context of App
     * @param title title of App
     */
    public static void showAdsyncListWebTest(Context context, String title) {
        startFreePangPang(context, title, true);
    }

    /**
     * Move to webview
     *
     * @param context Context of App
     * @param title title of App
     * @param isTest this will be true, if this function is for testing
     */
    private static void startFreePangPang(Context context, String title, boolean isTest) {

        // A null Context returns before any state is changed.
        if (context == null) {
            LogUtil.e("showAdsyncList2>> Context is null!!");
            return;
        }

        mCtx = context;

        // This path checks only isEmulator and isBlueStacks before setting blind mode.
        if (isEmulator() || isBlueStacks()) {
            LogUtil.d("running Emulator!!");
            mIsBlind = true;
        }

        if (!isOnlineToWifi() && !(isOnlineToMobile())) {
            Toast.makeText(mCtx, mCtx.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            LogUtil.d("showAdsyncList2>> Wifi 혹은 모바일 네트워크 연결 확인하세요!!!");
            return;
        }
        // Starts an advertising-ID lookup on every call. The result reaches AdHandler
        // asynchronously, after the activity has already been started.
        advertisingId(mCtx);
        Intent intent = new Intent(mCtx, AdsyncDetail.class);
        intent.putExtra("com.brabelor.cust_id", mCustomerId);
        intent.putExtra("com.brabelor.partner_id", mPartnerId);

        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("com.brabelor.title", title);
        }
        CSyncApi.isTest = isTest;
        // mMarketId is whatever setMarket last stored, and it is null if setMarket was never
        // called.
        intent.putExtra("com.brabelor.market", mMarketId);
        intent.putExtra("com.brabelor.test", isTest);
        intent.putExtra("com.brabelor.blind", mIsBlind);
        context.startActivity(intent);
    }

    /**
     * Send message that app has started to server
     */
    private static void appStarted() {
        // appStarted waits until AdHandler has processed an advertising ID. The flag makes
        // AdHandler call this method again once it has, so mAdverId is never sent before the
        // lookup finishes. This method does not start the lookup itself.
        if (!mIsCheckedAdId) {
            mRequestAppStart = true;
            return;
        }
        mRequestAppStart = false;
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.setServerUrl(mIsTest);
        if (!checkPartner(mCtx)) {
            return;
        }
        setHeader();

        String encDeviceId = null;
        try {
            encDeviceId = AES_Util.encrypt(mDeviceId);
        } catch (Exception e1) {
            LogUtil.e("Encoding Exception : " + e1.getMessage());
            return;
        }
        int adNo;
        int grpNo;
        try {
            // Both numbers must parse as decimal ints, so "12" gives 12. An empty or non-numeric
            // value returns here without calling the callback.
            adNo = Integer.valueOf(mAdNo);
            grpNo = Integer.valueOf(mGrpNo);
        } catch (NumberFormatException e) {
            LogUtil.e("Illegal parameter Ad No and Group No : " + e.getMessage());
            return;
        }
        httpManager.getApiService().appStarted(adNo, mAdverId, encDeviceId, grpNo).enqueue(new Callback<ResAppStarted>() {
            @Override
            public void onFailure(Call<ResAppStarted> call, Throwable t) {
                // Reports -1 when the request fails, then releases the Context and callback.
                if (mCallback != null) mCallback.onResult(mCtx, -1);
                destroy();
            }

            @Override
            public void onResponse(Call<ResAppStarted> call, Response<ResAppStarted> response) {
                // Reports getFinal() from the response, or -1 for an empty body.
                if (mCallback != null) {
                    ResAppStarted res = response.body();
                    if (res != null) {
                        mCallback.onResult(mCtx, res.getFinal());
                    } else {
                        mCallback.onResult(mCtx, -1);
                        LogUtil.e("Server Response Error");
                    }
                }
                destroy();
            }
        });
    }

    /**
     * Send message that app has started to server
     *
     * @param ctx ctx of App
     * @param adNo ad no
     * @param grpNo group no
     * @param callback callback function
     */
    public static void appStarted(Context ctx, String adNo, String grpNo, SessionCallback callback) {

        mCtx = ctx;
        mAdNo = adNo;
        mGrpNo = grpNo;
        mCallback = callback;
        // The production server is used. appStartedTest is the same call with the test server.
        mIsTest = false;
        appStarted();
    }

    /**
     * Send message that app has started to server
     * For testing
     *
     * @param ctx ctx of App
     * @param adNo ad no
     * @param grpNo group no
     * @param callback callback function
     */
    public static void appStartedTest(Context ctx, String adNo, String grpNo, SessionCallback callback) {
        mCtx = ctx;
        mAdNo = adNo;
        mGrpNo = grpNo;
        mCallback = callback;
        mIsTest = true;
        appStarted();
    }

    /**
     * Send message that app has action completed to server
     *
     * @param ctx ctx of App
     * @param adNo ad no
     * @param grpNo group no
     * @param actionName action name
     * @param callback callback function
     */
    public static void actionCompleted(Context ctx, String adNo, String grpNo, String actionName , SessionCallback callback) {
        mCtx = ctx;
        mAdNo = adNo;
        mGrpNo = grpNo;
        mCallback = callback;
        mIsTest = false;
        actionCompleted(actionName);
    }

    /**
     * Send message that app has action completed to server
     * For Testing
     *
     * @param ctx ctx of App
     * @param adNo ad no
     * @param grpNo group no
     * @param actionName action name
     * @param callback callback function
     */
    public static void actionCompletedTest(Context ctx, String adNo, String grpNo,  String actionName, SessionCallback callback) {
        mCtx = ctx;
        mAdNo = adNo;
        mGrpNo = grpNo;
        mCallback = callback;
        mIsTest = true;
        actionCompleted(actionName);
    }

    /**
     * Send message that app has action completed to server
     *
     * @param actionName action name
     */
    private static void actionCompleted(String actionName) {

        // Unlike appStarted, this does not wait for the advertising-ID lookup. It sends whatever
        // mAdverId currently holds.
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.setServerUrl(mIsTest);
        if (!checkPartner(mCtx)) {
            return;
        }
        setHeader();

        String encDeviceId = null;
        try {
            encDeviceId = AES_Util.encrypt(mDeviceId);
        } catch (Exception e1) {
            LogUtil.e("Encoding Exception : " + e1.getMessage());
            return;
        }
        int adNo;
        int grpNo;
        try {
            // Same parsing rule as appStarted: non-numeric numbers return without a callback.
            adNo = Integer.valueOf(mAdNo);
            grpNo = Integer.valueOf(mGrpNo);
        } catch (NumberFormatException e) {
            LogUtil.e("Illegal parameter Ad No and Group No : " + e.getMessage());
            return;
        }
        httpManager.getApiService().actionCompleted(adNo, mAdverId, encDeviceId, grpNo , actionName).enqueue(new Callback<ResActionCompleted>() {
            @Override
            public void onFailure(Call<ResActionCompleted> call, Throwable t) {
                if (mCallback != null) mCallback.onResult(mCtx, -1);
                destroy();
            }

            @Override
            public void onResponse(Call<ResActionCompleted> call, Response<ResActionCompleted> response) {
                if (mCallback != null) {
                    ResActionCompleted res = response.body();
                    if (res != null) {
                        // The callback receives getFinal(), or -1 when the body is empty or the
                        // request fails.
                        mCallback.onResult(mCtx, res.getFinal());
                    } else {
                        mCallback.onResult(mCtx, -1);
                        LogUtil.e("Server Response Error");
                    }
                }
                destroy();
            }
        });
    }

}
