package com.brivevik.retrofit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of a chat request: every HTTP answer with a body goes to onSuccess (which reads the
 * chat status code itself), anything else to onError. Both run on the main thread, after the
 * loading dialog, if any, is closed.
 */
public abstract class ResponseCallback<T> implements Callback<T> {

    private static final String NETWORK_ERROR = "Unable to connect to the server. Please try again.";

    private final WeakReference<Activity> weakActivity;
    private final boolean showError;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;

    /**
     * @param showLoading shows a loading dialog until the answer comes
     * @param showError   shows the error's message in a toast
     */
    public ResponseCallback(Activity activity, boolean showLoading, boolean showError) {
        this.weakActivity = new WeakReference<>(activity);
        this.showError = showError;
        if (showLoading && activity != null && !activity.isFinishing()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public abstract void onSuccess(T t);

    public abstract void onError(ApiError error);

    @Override
    public void onResponse(Call<T> call, final Response<T> response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                if (response.isSuccessful() && response.body() != null) {
                    onSuccess(response.body());
                } else {
                    fireError(new ApiError(response.code(), response.message()));
                }
            }
        });
    }

    @Override
    public void onFailure(Call<T> call, final Throwable t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                fireError(new ApiError(0, NETWORK_ERROR));
            }
        });
    }

    private void fireError(ApiError error) {
        Activity activity = weakActivity.get();
        if (showError && activity != null && !activity.isFinishing() && error.getMessage() != null && !error.getMessage().isEmpty()) {
            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
        }
        onError(error);
    }

    private void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the activity's window is already gone
            }
        }
        progressDialog = null;
    }
}
