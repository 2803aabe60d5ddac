package com.dsi.sidata.network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the app. The backend's base URL is the setting
 * "sidata.base_url", by default the backend stand-in on this machine (stubs/backend).
 */
public class ServiceGenerator {

    public static final String BASE_URL_SETTING = "sidata.base_url";

    public static <S> S create(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_SETTING, "http://localhost:8765/"))
                .addConverterFactory(GsonConverterFactory.create())
                // Responses are handed to the screens on the main thread.
                .callbackExecutor(new Executor() {
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .build();
        return retrofit.create(serviceClass);
    }
}
