/*
 * Reports an installation to the app server and records in "is_app_registered" whether a reply
 * came back. Each register call builds its own OkHttp client with basic request logging, then a
 * Retrofit instance on baseUrl() with a Gson converter and an Api proxy. The request is sent
 * asynchronously, and only the callbacks touch preferences, through the context kept from
 * construction.
 */
package veltafen.blocker.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import veltafen.blocker.BusProvider;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class InstallationRegistrar {

    public static final String TAG = InstallationRegistrar.class.getSimpleName();
    private final Context context;

    public InstallationRegistrar(Context context) {
        this.context = context;
        // Registers this instance with BusProvider's shared bus as soon as it is built.
        BusProvider.bus.register(this);
    }

    /**
     * The app server's base URL, shared by every Api call: the installs.url system property, else
     * https://installs.example/.
     */
    public static String baseUrl() {
        return System.getProperty("installs.url", "https://installs.example/");
    }

    public void register(String deviceModel, String osVersion, String appVersion, int labelId, String isoLanguage, String languageName, String deviceId, int isInstall) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // The proxy fills form fields by parameter position, so deviceId is sent as "mac",
        // isoLanguage as "isolang" and languageName as "langstr".
        Api service = retrofit.create(Api.class);

        // "mark" is always 0, and machineid joins the device model and the OS version with a
        // colon: "Acme X1" and "28 9" give "Acme X1:28 9".
        Call<Object> call = service.registerInstallation(0, deviceModel + ":" + osVersion, appVersion
                , labelId, deviceId, isInstall, isoLanguage, languageName);
        // enqueue returns at once; on Android, Retrofit delivers both callbacks on the main
        // thread.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Retrofit calls onResponse for any HTTP reply, error statuses included, so any
                // answer from the server marks the app registered; commit() writes synchronously.
                Log.e(TAG, "onResponse: " + response.message());
                SharedPreferences.Editor editor = context.getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE).edit();
                editor.putBoolean("is_app_registered", true);
                editor.commit();
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                // Reached when no usable reply arrives, such as on a network or conversion error;
                // the flag is then stored as false.
                Log.e(TAG, "onFailure: ");
                t.printStackTrace();

                SharedPreferences.Editor editor = context.getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE).edit();
                editor.putBoolean("is_app_registered", false);
                editor.commit();
            }
        });
    }
}
