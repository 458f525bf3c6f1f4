package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obvalin.appdata.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the app's server (Config.getServerUrl) and for the Google web APIs
 * (Config.getGoogleApiUrl). Callbacks run on the main thread.
 */
public final class RestClient {

    private static final long TIMEOUT_SECONDS = 60;

    private static final Map<String, ApiInterface> CLIENTS = new HashMap<>();
    private static OkHttpClient httpClient;

    private RestClient() {
    }

    /**
     * @return the API of the server the app is set to (the URL is read on every call, so a change of
     * server takes effect at once)
     */
    public static ApiInterface getApiInterface(Context context) {
        return getApiInterface(Config.getServerUrl(context));
    }

    /**
     * @return the API of Google's web services (Config.getGoogleApiUrl), for the place search calls
     */
    public static ApiInterface getGoogleApiInterface(Context context) {
        return getApiInterface(Config.getGoogleApiUrl(context));
    }

    private static synchronized ApiInterface getApiInterface(String baseUrl) {
        String url = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        ApiInterface apiInterface = CLIENTS.get(url);
        if (apiInterface == null) {
            Gson gson = new GsonBuilder().setLenient().create();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(getHttpClient())
                    .callbackExecutor(new MainThreadExecutor())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
            apiInterface = retrofit.create(ApiInterface.class);
            CLIENTS.put(url, apiInterface);
        }
        return apiInterface;
    }

    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    private static final class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
