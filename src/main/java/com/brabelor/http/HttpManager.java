/*
 * Holds one API client for the SDK's server and rebuilds it only when the chosen URL changes.
 * setServerUrl reads the URL property when it is called, so a changed property has no effect until
 * setServerUrl runs again. The first getInstance picks the production URL.
 */
package com.brabelor.http;

import android.os.Handler;
import android.os.Looper;

import com.brabelor.http.api.AdSyncApiService;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds the API client of the SDK's server. The production and the test server addresses are
 * settings (system properties brabelor.server_url and brabelor.test_server_url). Every request
 * carries the headers last given to setHeader, and callbacks run on the main looper.
 */
public class HttpManager {
    private static HttpManager sInstance;

    private Map<String, String> mHeaders = new HashMap<>();
    private String mBaseUrl;
    private AdSyncApiService mApiService;

    public static synchronized HttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpManager();
            sInstance.setServerUrl(false);
        }
        return sInstance;
    }

    public void setServerUrl(boolean isTest) {
        String url = isTest ? System.getProperty("brabelor.test_server_url", "https://test-api.offerwall.example/")
                : System.getProperty("brabelor.server_url", "https://api.offerwall.example/");
        // When the URL is the same, the client and its interceptor stay as they are.
        if (url.equals(mBaseUrl)) return;
        mBaseUrl = url;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // Reads mHeaders on every request, so a map passed to setHeader applies from the next
            // request on; header replaces any header of the same name.
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            return chain.proceed(request.build());
        }).build();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Retrofit requires the base URL to end with "/". Callbacks are posted to the main looper.
        mApiService = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AdSyncApiService.class);
    }

    public void setHeader(Map<String, String> headers) {
        // Keeps the caller's map itself, not a copy, so later changes to that map show up in
        // requests.
        mHeaders = headers;
    }

    public AdSyncApiService getApiService() {
        return mApiService;
    }
}
