/*
 * Shows the ad list screen and keeps the server informed about which of its listed packages are
 * installed. On the first onResume, checkPackages("61") fetches a package list, reports one
 * install flag per package, then calls reload, which fetches the ads and binds them to an
 * AdAdapter; later resumes call reload directly. The close buttons and back key run
 * checkPackages(null), which reports the flags and then finishes. The adapter calls back through
 * HolderInterface (setCpi, startDetailWeb), which opens AdsyncDetail with this screen's extras and
 * toolbar colour. onCreate also closes the screen when the decrypted advertising id differs from
 * the stored one.
 */
package com.brabelor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.api.ResGetPackages;
import com.brabelor.http.util.DialogUtil;

import java.net.URLDecoder;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AdSyncList extends Activity implements HolderInterface {

    /**
     * Cleared in onDestroy; reload looks it up again if a response arrives while it is null.
     */
    private RecyclerView mRvAdList;
    private RelativeLayout mRootView;
    /**
     * Created by the first successful ad list response and reused after that, so it is null until
     * then.
     */
    private AdAdapter mAdAdapter;

    private String mPartnerId;
    private String mUid;
    private String mPubIdx;
    private String mAdId;
    /**
     * Customer-service URL from the latest ad list response, handed to the adapter's holder
     * listener.
     */
    private String mCsUrl;
    /**
     * Six uppercase hex digits of the toolbar colour with alpha dropped, forwarded to
     * AdsyncDetail; it stays null when the title_bar_color meta-data is absent or zero.
     */
    private String mTitleColor;

    private boolean mIsVideoView = false;
    /**
     * True only until the first onResume, which uses it to choose between the package check and a
     * plain reload.
     */
    private boolean mIsStart = true;

    /**
     * Returns true only for an active Wi-Fi or mobile network; no network and every other
     * connection type count as offline.
     */
    private boolean isConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null) {
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return true;
                case ConnectivityManager.TYPE_MOBILE:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Styles the toolbar from the app's manifest meta-data, where each key that is missing or zero
     * leaves the layout's own value in place.
     */
    private void initLayout() {
        Toolbar toolbar = findViewById(R.id.a2_sdk_toolbar);

        final TextView tvTitle = toolbar.findViewById(R.id.as2_sdk_title);
        tvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        tvTitle.setText(getIntent().getStringExtra("com.brabelor.title"));

        mRvAdList = findViewById(R.id.as2_sdk_ad_list);

        mRvAdList.setLayoutManager(new LinearLayoutManager(this));

        ImageView closeBtn = findViewById(R.id.as2_sdk_close);
        final ImageView closeBtnL = findViewById(R.id.as2_sdk_close_l);
        // Both close buttons report installed packages with a null target, which finishes the
        // screen once the report completes.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });
        closeBtnL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPackages(null);
            }
        });

        // Zero means "not configured" for every value below, so a meta-data value of exactly 0
        // cannot be applied.
        int bgColor = 0;
        int fontColor = 0;
        int fontSize = 0;
        String closePosStr = "R";
        int closeMargin = 0;
        int closeWidth = 0;
        int closeHeight = 0;
        int height = 0;
        try {
            // Absent keys give 0 or null, and a missing meta-data bundle throws a
            // NullPointerException that is caught here, leaving all the defaults.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle everyMetaData = ai.metaData;
            bgColor = everyMetaData.getInt("title_bar_color");
            fontColor = everyMetaData.getInt("title_color");
            fontSize = everyMetaData.getInt("title_size");
            closePosStr = everyMetaData.getString("title_close_pos");
            closeMargin = everyMetaData.getInt("title_close_margin");
            closeWidth = everyMetaData.getInt("title_close_width");
            closeHeight = everyMetaData.getInt("title_close_height");
            height = everyMetaData.getInt("title_height");
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            e.printStackTrace();
        }
        if (bgColor != 0) {
            toolbar.setBackgroundColor(bgColor);
            // For example, bgColor 0xFF3366CC gives "3366CC".
            mTitleColor = String.format("%06X", (0xFFFFFF & bgColor));
        }
        if (fontColor != 0) tvTitle.setTextColor(fontColor);
        if (fontSize != 0) tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        // "L" shows the left button instead, and closeBtn is reassigned so the image, margin and
        // size below apply to the visible button.
        if (closePosStr != null && closePosStr.equals("L")) {
            closeBtn.setVisibility(View.INVISIBLE);
            closeBtnL.setVisibility(View.VISIBLE);
            closeBtn = closeBtnL;
        }

        // The width-to-height ratio of the custom close image; it stays 1 (square) when no custom
        // image is set.
        float ratio = 1;
        if (BrabelorSession.mCloseBtnId > 0) {
            BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(BrabelorSession.mCloseBtnId);
            // A 60x30 bitmap gives ratio 2.0.
            ratio = (float) bd.getBitmap().getWidth() / bd.getBitmap().getHeight();
            closeBtn.setImageResource(BrabelorSession.mCloseBtnId);
        }

        // The margin is given in dp and applied equally to the left and right sides.
        ViewGroup.MarginLayoutParams p = (Toolbar.LayoutParams) closeBtn.getLayoutParams();
        if (closeMargin != 0) {
            int sideMargin = Utils.dpToPx(closeMargin);
            p.setMargins(sideMargin, 0, sideMargin, 0);
            closeBtn.setLayoutParams(p);
        }

        if (height != 0) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = Utils.dpToPx(height);
            toolbar.requestLayout();
        }

        // The larger configured side wins and the other is derived from the image ratio; on a tie
        // the height wins. With ratio 2, width 40 and height 10 give height 20, while width 20 and
        // height 30 give width 60.
        if (closeWidth != 0 || closeHeight != 0) {
            if (closeWidth > closeHeight) {
                closeHeight = (int)(closeWidth / ratio);
            } else {
                closeWidth = (int)(closeHeight * ratio);
            }
            closeBtn.getLayoutParams().width = Utils.dpToPx(closeWidth);
            closeBtn.getLayoutParams().height = Utils.dpToPx(closeHeight);
        }
    }

    /**
     * Back takes the same report-then-finish path as the close buttons instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        checkPackages(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance requests to be finished instead of being restored.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.as2_sdk_ad_list);

        mRootView = findViewById(R.id.root_layout);
        initLayout();

        // The advertising id arrives URL-encoded and encrypted; it is compared with the value
        // stored under pref_key_adver_id after both are decoded and decrypted.
        mAdId = getIntent().getStringExtra("com.brabelor.advertising_id");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String preAdId = pref.getString("pref_key_adver_id", "");
        try {
            String inputAdid = URLDecoder.decode(mAdId, "UTF-8");
            String preInputAdid = URLDecoder.decode(preAdId, "UTF-8");
            String clientAdid = AES_Util.decrypt(inputAdid);
            String clientPreAdid = AES_Util.decrypt(preInputAdid);
            // When the ids differ, a toast is shown and the screen closes. Any exception, such as
            // a missing extra or a failed decrypt, is only logged, and the screen stays open.
            if (!clientPreAdid.equals(clientAdid)) {
                Toast.makeText(this, "속성변경으로 광고가 종료됩니다", Toast.LENGTH_LONG).show();
                finish();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // These ids are sent with every API call below.
        mPartnerId = getIntent().getStringExtra("com.brabelor.partner_no");
        mUid = getIntent().getStringExtra("com.brabelor.uid_num");
        mPubIdx = getIntent().getStringExtra("com.brabelor.pub_idx");

        BrabelorSession.setIsStartedAdList(false);
    }

    @Override
    protected void onDestroy() {
        mRvAdList = null;
        // Resets the shared session state when the list screen goes away.
        BrabelorSession.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Filters the adapter by the tapped radio button's id; any other id leaves the current filter
     * unchanged.
     */
    public void onRadioButtonClicked(View view) {
        if (view.getId() == R.id.select_all) {
            mAdAdapter.filterListData(AdAdapter.ListType.ALL);
        } else if (view.getId() == R.id.select_cpa) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPA);
        } else if (view.getId() == R.id.select_cpi) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPI);
        } else if (view.getId() == R.id.select_cps) {
            mAdAdapter.filterListData(AdAdapter.ListType.CPS);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume reports packages before loading, since checkPackages with a non-null
        // target calls reload itself. Later resumes, such as returning from the detail page, only
        // refresh the list.
        if (mIsStart) {
            checkPackages("61");
            mIsStart = false;
        } else {
            reload();
        }
    }

    /**
     * Chains two calls. getPackages returns the packages to test, and setPackages sends back their
     * install flags along with the package number. After setPackages, whether it succeeds or
     * fails, a null target finishes the screen and any other target reloads the list. A failed
     * getPackages always finishes.
     */
    private void checkPackages(final String target) {
        final AdSyncApiService service = HttpManager.getInstance().getApiService();

        service.getPackages(mUid, mAdId, target).enqueue(new Callback<ResGetPackages>() {
            @Override
            public void onResponse(Call<ResGetPackages> call, Response<ResGetPackages> response) {
                ResGetPackages getPackages = response.body();
                // An error status has no body: handled as a failed request.
                if (getPackages == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A server-side failure shows the server's error and closes the screen without
                // reporting anything.
                if (!getPackages.getResult()) {
                    LogUtil.e("get packages API Failed : " + getPackages.getResultMesg());
                    Utils.showErrorToast(AdSyncList.this, getPackages);

                    finish();
                    return;
                }

                String res = checkInstallPackage(getPackages.getData());
                
                service.setPackages(getPackages.getPackageNum(), mUid, mAdId, res).enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        LogUtil.d("set packages success");
                        if (target == null) finish();
                        else reload();
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        LogUtil.e("set packages API Failed : " + t.getMessage());

                        if (target == null) finish();
                        else reload();
                    }
                });
            }

            @Override
            public void onFailure(Call<ResGetPackages> call, Throwable t) {
                LogUtil.e("get packages API Failed : " + t.getMessage());

                finish();
            }
        });
    }
    
    /**
     * Builds one character per package in list order: '1' when PackageManager knows the package
     * and '0' when it does not. For ["a", "b"] with only b installed, the result is "01". A null
     * list gives "", and an empty list also gives "".
     */
    private String checkInstallPackage(List<String> listPackages) {
        if (listPackages == null) return "";
        String res = "";

        PackageManager pm = getPackageManager();
        for (String packageName : listPackages) { 
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                res += "1";
            } catch (PackageManager.NameNotFoundException nnfe) {
                res += "0";
            }
        }

        return res;
    }

    /**
     * Offline closes the screen at once. Otherwise it fetches the ad list, and both callbacks hide
     * the progress bar.
     */
    private void reload() {

        if (!isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final AdSyncApiService service = HttpManager.getInstance().getApiService();

        final ProgressBar spinner = findViewById(R.id.progressBar);

        service.getAdList(mPartnerId, mUid, mPubIdx).enqueue(new Callback<ResAdList>() {
            @Override
            public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                spinner.setVisibility(View.INVISIBLE);
                ResAdList resAdList = response.body();
                if (resAdList == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The session is told of success first and then overwritten with 0 if the body
                // reports failure. A failed body keeps the old list on screen.
                BrabelorSession.onAdListResponse(1);
                if (!resAdList.getResult()) {
                    BrabelorSession.onAdListResponse(0);
                    LogUtil.e("Get AdList API Error : " + resAdList.getResultMesg());

                    Utils.showErrorToast(AdSyncList.this , resAdList);
                    return;
                }

                if (mRvAdList == null) {
                    mRvAdList = findViewById(R.id.as2_sdk_ad_list);
                }

                // The first response builds and attaches the adapter; later ones swap its data and
                // redraw every row.
                if (mAdAdapter == null) {
                    mAdAdapter = new AdAdapter(AdSyncList.this, resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(),
                                                resAdList.getSavePoint(), resAdList.getPointName());
                    mRvAdList.setAdapter(mAdAdapter);
                } else {
                    mAdAdapter.setData(resAdList.getAdList(), resAdList.getBannerList(), resAdList.getCompleteList(), resAdList.getSavePoint(), resAdList.getPointName());
                    mAdAdapter.notifyDataSetChanged();
                }

                mCsUrl = resAdList.getCsUrl();
                // The listener is set again on each response so the adapter always holds this
                // activity and the newest CS URL.
                mAdAdapter.setHolderListener(AdSyncList.this, mCsUrl);
            }

            @Override
            public void onFailure(Call<ResAdList> call, Throwable t) {
                spinner.setVisibility(View.INVISIBLE);
                BrabelorSession.onAdListResponse(0);
                LogUtil.e("get AdList API Fail : " + t.getMessage());
                Toast.makeText(AdSyncList.this, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When an age limit is set, the detail page opens only after the user confirms the ad's alert
     * message; the negative button has no listener and simply closes the dialog.
     */
    private void checkAgeLimitAndStartDetail(final AdItem adItemDTO) {
        if (adItemDTO.getAgeLimit() > 0) {
            DialogUtil.getInstance(this).showMessageConfirm(adItemDTO.getAlertMsg(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startDetailWeb(adItemDTO.getDetailUrl(), adItemDTO.getAdNo());
                }
            }, null);
        } else {
            startDetailWeb(adItemDTO.getDetailUrl(), adItemDTO.getAdNo());
        }
    }

    /**
     * Reports a CPI click, then opens the detail page. A network failure, a true result, or a
     * result code of 3000 or higher still continues to the page. Only a false result below 3000
     * shows the server's error instead.
     */
    @Override
    public void setCpi(final AdItem adItemDTO) {
        AdSyncApiService service = HttpManager.getInstance().getApiService();
        service.setCpi(String.valueOf(adItemDTO.getAdNo()), mUid, mPartnerId, getIntent().getStringExtra("com.brabelor.device_id"), mAdId)
            .enqueue(new Callback<BaseResult>() {
                @Override
                public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                    BaseResult baseResult = response.body();
                    if (baseResult == null) {
                        onFailure(call, new HttpException(response));
                        return;
                    }

                    LogUtil.d("set cpi API Res = " + baseResult.getResult());
                    // result codes of 3000 and above still open the detail page
                    if (baseResult.getResult() || baseResult.getResultCode() >= 3000) {
                        checkAgeLimitAndStartDetail(adItemDTO);
                    } else {
                        LogUtil.e("Set CPI API Failed : " + baseResult.getResultMesg());
                        Utils.showErrorToast(AdSyncList.this , baseResult);
                    }
                }

                @Override
                public void onFailure(Call<BaseResult> call, Throwable t) {
                    LogUtil.e("set cpi API Failed : " + t.getMessage());
                    checkAgeLimitAndStartDetail(adItemDTO);
                }
            });
    }

    /**
     * Opening a detail page while offline closes the list screen too.
     */
    @Override
    public void startDetailWeb(String url, int adNo) {

        if (!isConnectedNetwork()) {
            Toast.makeText(this, getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        Intent i = new Intent(this, AdsyncDetail.class);

        // AdsyncDetail loads this URL in place of the main page it would otherwise build.
        i.putExtra("com.brabelor.det_url", url);
        i.putExtra("com.brabelor.cust_id", getIntent().getStringExtra("com.brabelor.cust_id"));
        i.putExtra("com.brabelor.pub_idx", mPubIdx);
        i.putExtra("com.brabelor.uid_num", mUid);
        i.putExtra("com.brabelor.title", getIntent().getStringExtra("com.brabelor.title"));
        i.putExtra("com.brabelor.ad_no", adNo);
        // Null when the toolbar colour was not configured.
        i.putExtra("com.brabelor.title_color", mTitleColor);
        i.putExtra("com.brabelor.test", getIntent().getBooleanExtra("com.brabelor.test", false));

        startActivity(i);
    }
}
