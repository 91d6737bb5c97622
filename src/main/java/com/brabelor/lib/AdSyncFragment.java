/*
 * Shows the ad list inside a host container instead of on a screen of its own. onCreateView
 * returns a RecyclerView at once and fills it when the ad list request answers. A tap on an ad row
 * goes through setCpi, then the age check, then the detail page; the other tappable rows call
 * startDetailWeb directly. Everything the requests and the detail page need is read back from the
 * fragment's arguments, which newInstance writes under the same keys.
 */
package com.brabelor.lib;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brabelor.R;
import com.brabelor.http.HttpManager;
import com.brabelor.http.api.AdItem;
import com.brabelor.http.api.AdSyncApiService;
import com.brabelor.http.api.BaseResult;
import com.brabelor.http.api.ResAdList;
import com.brabelor.http.util.DialogUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * The ad list inside a container of the host's screen. Its arguments carry the same keys as
 * AdSyncList's intent; taps are handled as AdSyncList handles them. Made with the code "999"
 * after the user refused the advertising ID, it shows only that message.
 */
public class AdSyncFragment extends Fragment implements HolderInterface {
    private static final String ARG_CODE = "com.brabelor.code";
    private static final String CODE_REFUSED = "999";

    /**
     * Carries only the code, so a fragment made this way has none of the list's other arguments.
     */
    public static AdSyncFragment newInstance(String code) {
        Bundle args = new Bundle();
        args.putString(ARG_CODE, code);
        AdSyncFragment fragment = new AdSyncFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the keys that onCreateView, setCpi and startDetailWeb read back.
     */
    public static AdSyncFragment newInstance(String adverId, String partnerId, String uid, String pubIdx, String deviceId,
                                             String title, String customerId, boolean isTest) {
        Bundle args = new Bundle();
        args.putString("com.brabelor.advertising_id", adverId);
        args.putString("com.brabelor.partner_no", partnerId);
        args.putString("com.brabelor.uid_num", uid);
        args.putString("com.brabelor.pub_idx", pubIdx);
        args.putString("com.brabelor.device_id", deviceId);
        args.putString("com.brabelor.title", title);
        args.putString("com.brabelor.cust_id", customerId);
        args.putBoolean("com.brabelor.test", isTest);
        AdSyncFragment fragment = new AdSyncFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The refused case returns before any request is sent, so no list and no taps can follow.
        if (CODE_REFUSED.equals(args.getString(ARG_CODE))) {
            TextView message = new TextView(getContext());
            message.setText(R.string.adid_cancelled);
            return message;
        }
        BrabelorSession.setIsStartedAdList(false);
        final RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The view is returned before the answer arrives. The callback then sets the adapter on
        // the main thread, because HttpManager posts callbacks to the main looper.
        HttpManager.getInstance().getApiService()
                .getAdList(args.getString("com.brabelor.partner_no"), args.getString("com.brabelor.uid_num"), args.getString("com.brabelor.pub_idx"))
                .enqueue(new Callback<ResAdList>() {
                    @Override
                    public void onResponse(Call<ResAdList> call, Response<ResAdList> response) {
                        ResAdList res = response.body();
                        // Retrofit also calls onResponse for HTTP error statuses, with a null
                        // body, so a 500 lands here and is reported as 0, the same as a failed
                        // answer.
                        if (res == null || !res.getResult()) {
                            BrabelorSession.onAdListResponse(0);
                            return;
                        }
                        BrabelorSession.onAdListResponse(1);
                        AdAdapter adapter = new AdAdapter(list.getContext(), res.getAdList(), res.getBannerList(), res.getCompleteList(),
                                res.getSavePoint(), res.getPointName());
                        // Rows report their taps back to this fragment.
                        adapter.setHolderListener(AdSyncFragment.this, res.getCsUrl());
                        list.setAdapter(adapter);
                    }

                    @Override
                    public void onFailure(Call<ResAdList> call, Throwable t) {
                        LogUtil.e("get AdList API Fail : " + t.getMessage());
                        BrabelorSession.onAdListResponse(0);
                    }
                });
        return list;
    }

    /**
     * Registers the click and then opens the ad whatever the outcome, except when the server
     * answers result false with a code under 3000; then only an error toast shows. For example,
     * result false with code 3001 still opens the page, while code 1001 does not.
     */
    @Override
    public void setCpi(final AdItem adItem) {
        Bundle args = getArguments();
        AdSyncApiService service = HttpManager.getInstance().getApiService();
        service.setCpi(String.valueOf(adItem.getAdNo()), args.getString("com.brabelor.uid_num"), args.getString("com.brabelor.partner_no"),
                args.getString("com.brabelor.device_id"), args.getString("com.brabelor.advertising_id"))
                .enqueue(new Callback<BaseResult>() {
                    @Override
                    public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                        BaseResult res = response.body();
                        // An empty body, which includes HTTP error statuses, takes the failure
                        // path and so still opens the page.
                        if (res == null) {
                            onFailure(call, new HttpException(response));
                            return;
                        }
                        if (res.getResult() || res.getResultCode() >= 3000) {
                            checkAgeLimitAndStartDetail(adItem);
                        } else {
                            Utils.showErrorToast(getContext(), res);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResult> call, Throwable t) {
                        checkAgeLimitAndStartDetail(adItem);
                    }
                });
    }

    /**
     * An ad with ageLimit above 0 opens only after the user confirms its alertMsg; nothing is
     * passed as the second listener.
     */
    private void checkAgeLimitAndStartDetail(final AdItem adItem) {
        if (adItem.getAgeLimit() > 0) {
            DialogUtil.getInstance(getContext()).showMessageConfirm(adItem.getAlertMsg(),
                    (dialog, which) -> startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo()), null);
        } else {
            startDetailWeb(adItem.getDetailUrl(), adItem.getAdNo());
        }
    }

    /**
     * Copies the list's arguments into the detail page's extras; a missing "com.brabelor.test"
     * reads as false. Footer taps arrive here with adNo 0.
     */
    @Override
    public void startDetailWeb(String url, int adNo) {
        Bundle args = getArguments();
        Intent i = new Intent(getContext(), AdsyncDetail.class);
        i.putExtra("com.brabelor.det_url", url);
        i.putExtra("com.brabelor.cust_id", args.getString("com.brabelor.cust_id"));
        i.putExtra("com.brabelor.pub_idx", args.getString("com.brabelor.pub_idx"));
        i.putExtra("com.brabelor.uid_num", args.getString("com.brabelor.uid_num"));
        i.putExtra("com.brabelor.title", args.getString("com.brabelor.title"));
        i.putExtra("com.brabelor.ad_no", adNo);
        i.putExtra("com.brabelor.test", args.getBoolean("com.brabelor.test"));
        startActivity(i);
    }
}
