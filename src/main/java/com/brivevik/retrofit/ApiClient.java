package com.brivevik.retrofit;

import android.content.Context;

import com.brivevik.FuguConfig;
import com.obvalin.appdata.Config;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the chat server's API. The server is the app's own, taken from the same setting as the
 * app's requests (Config.getServerUrl), so it follows a change of server.
 */
public class ApiClient {

    private static Retrofit retrofit;
    private static String retrofitBaseUrl;

    private ApiClient() {
    }

    /**
     * @throws IllegalStateException before FuguConfig.initReseller
     */
    public static synchronized ApiInterface getApiInterface() {
        Context context = FuguConfig.getInstance().getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("FuguConfig.initReseller is not called");
        }
        String baseUrl = Config.getServerUrl(context);
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }
        if (retrofit == null || !baseUrl.equals(retrofitBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            retrofitBaseUrl = baseUrl;
        }
        return retrofit.create(ApiInterface.class);
    }
}
