/*
 * Declares the SDK server's endpoints for Retrofit. Paths are relative and resolve against the
 * base URL that HttpManager chose. GET parameters go in the query string and POST parameters as
 * form fields, and Gson reads each answer into a BaseResult subtype. A call is sent only when the
 * caller enqueues or executes it.
 */
package com.brabelor.http.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AdSyncApiService {
    @GET("keys")
    Call<ResKeys> getKeys(@Query("pn") String partnerId);

    @GET("check")
    Call<ResGetCheck> getCheck(@Query("pn_key") String pnKey, @Query("key") String key, @Query("sign") String sign,
                               @Query("sdk_ver") String sdkVersion, @Query("age") int age, @Query("gender") String gender);

    /**
     * Its pn, uid and pub_idx come from the list's arguments, and the answer fills the whole list.
     */
    @GET("ad_list")
    Call<ResAdList> getAdList(@Query("pn") String partnerId, @Query("uid") String uid, @Query("pub_idx") String pubIdx);

    /**
     * GET and POST share the packages path, so a server counting requests on it sees both kinds.
     */
    @GET("packages")
    Call<ResGetPackages> getPackages(@Query("uid") String uid, @Query("adid") String adId, @Query("target") String target);

    @FormUrlEncoded
    @POST("packages")
    Call<BaseResult> setPackages(@Field("package_num") int packageNum, @Field("uid") String uid, @Field("adid") String adId,
                                 @Field("installed") String installed);

    /**
     * Sent on an ad tap. ad_no travels as text here, while appStarted and actionCompleted send it
     * as an int; either way it ends up as the same text in the form body.
     */
    @FormUrlEncoded
    @POST("cpi")
    Call<BaseResult> setCpi(@Field("ad_no") String adNo, @Field("uid") String uid, @Field("pn") String partnerId,
                            @Field("device_id") String deviceId, @Field("adid") String adId);

    @GET("point")
    Call<ResGetPoint> getPoint(@Query("pn") String partnerId, @Query("uid") String uid, @Query("ci") String ci);

    @FormUrlEncoded
    @POST("point")
    Call<ResSetPoint> setPoint(@Field("pn") String partnerId, @Field("uid") String uid, @Field("ci") String ci,
                               @Field("desc") String desc);

    @FormUrlEncoded
    @POST("app_started")
    Call<ResAppStarted> appStarted(@Field("ad_no") int adNo, @Field("adid") String adId, @Field("d_key") String deviceKey,
                                   @Field("grp_no") int grpNo);

    @FormUrlEncoded
    @POST("action_completed")
    Call<ResActionCompleted> actionCompleted(@Field("ad_no") int adNo, @Field("adid") String adId, @Field("d_key") String deviceKey,
                                             @Field("grp_no") int grpNo, @Field("action") String actionName);

    @FormUrlEncoded
    @POST("integrity")
    Call<ResGetIntegrityToken> getIntegrityToken(@Field("package") String packageName, @Field("token") String token,
                                                 @Field("uid") String uid);
}
