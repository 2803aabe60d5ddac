/*
 * Retrofit interface describing the server's POST endpoints: login, the global area list, paged
 * SumurBor lists and details, and progress lists, details and uploads. Each method returns a Call
 * whose body is parsed into one of the callback classes. All methods except login and global send
 * an api_key. Most send form-encoded fields, while the progress upload uses multipart parts so
 * that a photo file can travel with the text values.
 */
package com.dsi.sidata.network;

import com.dsi.sidata.network.callbacks.AuthCallback;
import com.dsi.sidata.network.callbacks.GlobalCallback;
import com.dsi.sidata.network.callbacks.ProgressSumurBorCallback;
import com.dsi.sidata.network.callbacks.SumurBorCallback;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface API {

    @FormUrlEncoded
    @POST("login/")
    Call<AuthCallback> login(
            @Field("username") String username,
            @Field("password") String password
    );

    @POST("global/")
    Call<GlobalCallback> global();

    @FormUrlEncoded
    @POST("sumur_bor/")
    Call<SumurBorCallback> sumurBor(
            @Field("api_key") String api_key,
            @Field("page") int page
    );

    /**
     * The caller must wrap each text value in a RequestBody, and foto is a ready-made
     * MultipartBody.Part that carries its own part name.
     */
    @Multipart
    @POST("sumur_bor/progress/add/")
    Call<ProgressSumurBorCallback> addSumurBorProgress(
            @Part("api_key") RequestBody api_key,
            @Part("sumur_bor_id") RequestBody sumur_bor_id,
            @Part("persentase") RequestBody persentase,
            @Part("keterangan") RequestBody keterangan,
            @Part("koordinat") RequestBody koordinat,
            @Part MultipartBody.Part foto
    );

    @FormUrlEncoded
    @POST("sumur_bor/detail/")
    Call<SumurBorCallback> sumurBorDetail(
            @Field("api_key") String api_key,
            @Field("id") int id
    );

    @FormUrlEncoded
    @POST("sumur_bor/progress/")
    Call<ProgressSumurBorCallback> sumurBorProgress(
            @Field("api_key") String api_key,
            @Field("id") int id,
            @Field("page") int page
    );

    @FormUrlEncoded
    @POST("sumur_bor/progress/detail/")
    Call<ProgressSumurBorCallback> sumurBorProgressDetail(
            @Field("api_key") String api_key,
            @Field("sumur_bor_id") int sumur_bor_id,
            @Field("id") int id
    );


}
