/*
 * Implements DeviceBlocker on the application context. Enabling writes the active_protection flag
 * and then starts or stops AppInstalledService. The current version comes from a string resource,
 * and the latest from a Retrofit call to InstallationRegistrar's base URL. Both outcomes of that
 * call pass through deliver, so the callback always runs on the main handler.
 */
package veltafen.blocker.blocking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import veltafen.blocker.PSApplication;
import veltafen.blocker.R;
import veltafen.blocker.realtime.AppInstalledService;
import veltafen.blocker.retrofit.Api;
import veltafen.blocker.retrofit.InstallationRegistrar;

/**
 * DeviceBlocker that keeps protection in AppInstalledService and asks the app's server for the
 * latest version.
 */
class ServiceDeviceBlocker implements DeviceBlocker {

    private static final String TAG = ServiceDeviceBlocker.class.getSimpleName();

    @Override
    public void setBlockingEnabled(boolean enabled) {
        Context context = PSApplication.getAppContext();
        // commit, unlike apply, finishes the write before the service call below, so the flag is
        // saved before the service starts or stops.
        context.getSharedPreferences("state_shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("active_protection", enabled)
                .commit();
        // A service that already runs only refreshes its notification on a new start.
        Intent service = new Intent(context, AppInstalledService.class);
        if (enabled) {
            context.startService(service);
        } else {
            context.stopService(service);
        }
    }

    @Override
    public void getCurrentVersion(VersionCallback callback) {
        callback.onResult(PSApplication.getAppContext().getString(R.string.app_version));
    }

    @Override
    public void getLatestVersion(final VersionCallback callback) {
        // A new Retrofit client is built on every call; nothing is kept between lookups.
        Api service = new Retrofit.Builder()
                .baseUrl(InstallationRegistrar.baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(Api.class);
        service.getLatestVersion().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                Map<String, String> body = response.body();
                // A reply with no body, or a body without a "version" key, gives null, just as a
                // failed call does.
                deliver(callback, body == null ? null : body.get("version"));
            }

            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                Log.e(TAG, "getLatestVersion: " + t);
                deliver(callback, null);
            }
        });
    }

    private void deliver(final VersionCallback callback, final String version) {
        // Posting queues the result on the main thread, so onResult never runs inside the network
        // callback itself.
        PSApplication.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(version);
            }
        });
    }

    @Override
    public void startUpdate() {
        Context context = PSApplication.getAppContext();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // NEW_TASK is needed because the application context, not an activity, starts the store
        // screen.
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(store);
    }
}
