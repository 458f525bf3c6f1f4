/*
 * Sends a last OpenTok status change to the server when the user removes the app's task.
 * onStartCommand keeps the starting intent, and onTaskRemoved reads its user, call log, job and
 * status extras to build the request; the service stops itself once the request finishes, whatever
 * the result.
 */
package com.obvalin.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.obvalin.R;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForceDisconnectionService extends Service {

    /**
     * Set only by onStartCommand and read in onTaskRemoved, so the service must have been started,
     * not just bound, before the task is removed.
     */
    private Intent intent;
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.intent = intent;
        // The system does not restart the service after killing it, so the intent field is not
        // refilled.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Toast.makeText(this, getString(R.string.text_disconnected), Toast.LENGTH_SHORT).show();

        // Report the OpenTok status change when the app's task is removed
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("user_id", intent.getStringExtra("user_id"));
        builder.add("call_log_id", intent.getStringExtra("call_log_id"));
        builder.add("job_id", intent.getStringExtra("job_id"));
        builder.add("opentok_status", intent.getStringExtra("opentok_status"));

        Call<CommonResponse> call = RestClient.getApiInterface(ForceDisconnectionService.this).changeOpenTokStatus(Dependencies.getStringLocale(ForceDisconnectionService.this), builder.build().getMap());
        // Sent asynchronously; stopSelf in both callbacks ends the service whether the request
        // succeeds or fails.
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                stopSelf();
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                stopSelf();
            }
        });

    }

}
