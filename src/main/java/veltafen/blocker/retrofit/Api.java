/*
 * Declares the app server's Retrofit endpoints, each path resolved against the base URL of the
 * Retrofit instance that creates the proxy. The two form-encoded POSTs send their parameters as
 * the named form fields, and Gson parses their replies into an untyped Object. getLatestVersion is
 * a GET whose reply becomes a string map.
 */
package veltafen.blocker.retrofit;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface Api {

    @FormUrlEncoded
    @POST("appinstallation.php")
    Call<Object> registerInstallation(
            @Field("mark") int mark,
            @Field("machineid") String machineId,
            @Field("appver") String appver,
            @Field("labelid") int labelId,
            @Field("mac") String mac,
            @Field("isinstall") int isInstall,
            @Field("isolang") String isolang,
            @Field("langstr") String langstr);

    @FormUrlEncoded
    @POST("codeverification.php")
    Call<Object> verify(
            @Field("code") String code,
            @Field("mac") String mac,
            @Field("labelid") String labelId);

    /**
     * The latest version of the app, as {"version": "..."}.
     */
    @GET("latestversion.php")
    Call<Map<String, String>> getLatestVersion();
}
