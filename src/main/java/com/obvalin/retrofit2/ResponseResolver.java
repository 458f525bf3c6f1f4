/*
 * Turns Retrofit call outcomes into one of two abstract callbacks, success or failure, which a
 * subclass supplies. onResponse sends HTTP replies through resolve, which maps the body's status
 * to either success or an APIError, and onFailure sends transport throwables through resolveError,
 * which picks a status code and a localized description. Every error goes through fireError, which
 * may show a snackbar on the held activity before calling failure. A progress dialog shown by a
 * constructor is dismissed when either callback arrives, and the answered flag stops a throw after
 * an answer from producing a second one.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.util.Log;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * T must extend CommonResponse so that resolve can read a status and a message from the body.
 */
public abstract class ResponseResolver<T extends CommonResponse> implements Callback<T> {

    public static final String UNEXPECTED_ERROR_OCCURRED = "Something went wrong. Please try again later";
    private static final String TAG = ResponseResolver.class.getSimpleName();
    /**
     * Weak so a pending call does not keep a finished activity alive; get() can return null once
     * the activity is collected, which fireError checks before showing a snackbar.
     */
    private WeakReference<Activity> weakActivity;

    /**
     * These are boxed, so a null passed to a constructor throws NullPointerException when the if
     * test unboxes it. The one-argument constructor leaves both false, so it shows no dialog and
     * no snackbar.
     */
    private Boolean showLoading = false, showError = false;
    /** Set once success or failure has been called for a reply, so a later throw does not call failure too. */
    private boolean answered;

    public ResponseResolver(Activity activity) {
        this.weakActivity = new WeakReference<>(activity);
    }

    public ResponseResolver(Activity activity, Boolean showLoading) {
        this.weakActivity = new WeakReference<>(activity);
        this.showLoading = showLoading;
        // The dialog appears at construction, so build the resolver just before enqueuing;
        // onResponse and onFailure both dismiss it.
        if (showLoading) {
            ProgressDialog.show(activity);
        }
    }

    public ResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        this.weakActivity = new WeakReference<>(activity);
        this.showLoading = showLoading;
        this.showError = showError;
        if (showLoading) {
            ProgressDialog.show(activity);
        }
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        Log.e(TAG, "success: \t" + response.code());
        ProgressDialog.dismiss();
        answered = false; // one resolver may serve several calls
        try {
            resolve(call, response);
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "success: " + e.getMessage() + "\t" + response.code());
            // A throw from success or from the session's invalidation comes after the answer.
            if (!answered) fireError(new APIError(Codes.StatusCode.PARSING_ERROR.getStatusCode(), Constants.StatusDescription.PARSING_ERROR.getMessage(weakActivity.get())));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Log.e(TAG, "failure: \t" + t.getCause());
        ProgressDialog.dismiss();
        resolveError(t);
    }

    private void resolve(Call<T> call, Response<T> response) {
        // A non-2xx reply or an empty body becomes an error carrying the HTTP code and reason
        // phrase, for example 500 with "Internal Server Error"; the body's own status is not read
        // in that case.
        if (!response.isSuccessful() || response.body() == null) {
            fireError(new APIError(response.code(), response.message()));
        } else {
            CommonResponse jsonResponse = response.body();
            // The status inside the body decides the outcome, not the HTTP code: only the four
            // codes listed below reach success, and every other code, known or not, goes to
            // failure.
            final Codes.StatusCode statusCode = Codes.StatusCode.get(jsonResponse.getStatus());
            final APIError apiError = new APIError(jsonResponse.getStatus(), jsonResponse.getMessage());
            switch (statusCode) {

                case SHOW_ERROR_MESSAGE:
                case PARAMETER_MISSING:
                    fireError(apiError);
                    break;

                case INVALID_ACCESS_TOKEN:
                    fireError(apiError);
                    // Runs after failure has been called, so the subclass sees the error before
                    // the session is invalidated.
                    AppManager.getInstance().invalidateSession(weakActivity.get(), true);
                    break;

                case TASK_DELETED:
                case ACTION_COMPLETE:
                case PICK_UP_INCOMPLETE:
                case AVAIBALITY_STATUS_CHANGED:
                    // Set before success so that if success throws, the catch in onResponse does
                    // not also report a parsing error.
                    answered = true;
                    success(response.body());
                    break;

                default:
                    fireError(apiError);
                    break;
            }
        }
    }

    private void fireError(final APIError apiError) {
        if (showError) {
            // The snackbar is skipped for INVALID_ACCESS_TOKEN, because checkAuthorizationError
            // returns false for that code; failure is called whether or not showError is set.
            if (weakActivity.get() != null && checkAuthorizationError(apiError)) {
                // runOnUiThread runs the snackbar at once when already on the UI thread and posts
                // it otherwise.
                weakActivity.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.snackBar(weakActivity.get(), apiError.getMessage(), Utils.SNACKBAR_ERROR);
                    }
                });
            }
        }
        answered = true;
        failure(apiError);
    }

    private Boolean checkAuthorizationError(APIError apiError) {
        return apiError.getStatusCode() != Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode();
    }

    private void resolveError(Throwable t) {
        // NONE stays for any throwable other than the three network types and
        // IllegalStateException; for example an SSLHandshakeException gets status NONE but the
        // message SSL_HANDSHAKE_FAILED.
        Codes.StatusCode statusCode = Codes.StatusCode.NONE;
        Log.e("resolveNetworkError =",t.toString());
        if (t instanceof UnknownHostException
                || t instanceof SocketTimeoutException
                || t instanceof ConnectException) {
            statusCode = Codes.StatusCode.NETWORK_ERROR;
        } else if (t instanceof IllegalStateException) {
            statusCode = Codes.StatusCode.PARSING_ERROR;
        }
        fireError(new APIError(statusCode.getStatusCode(), resolveNetworkError(t).getMessage(weakActivity.get())));
    }

    private Constants.StatusDescription resolveNetworkError(Throwable t) {
        // The first match wins, and every class tested before IOException is one of its subtypes,
        // so IOException must stay last; SSLHandshakeException extends SSLException and is
        // therefore tested first.
        if (t instanceof UnknownHostException) return Constants.StatusDescription.NO_INTERNET;
        else if (t instanceof SocketTimeoutException) return Constants.StatusDescription.SOCKET_TIMED_OUT;
        else if (t instanceof ConnectTimeoutException) return Constants.StatusDescription.CONNECTION_TIMED_OUT;
        else if (t instanceof SSLHandshakeException) return Constants.StatusDescription.SSL_HANDSHAKE_FAILED;
        else if (t instanceof ConnectException) return Constants.StatusDescription.CONNECTION_REFUSED;
        else if (t instanceof SSLException) return Constants.StatusDescription.CONNECTION_RESET_BY_PEER;
        else if (t instanceof IOException) return Constants.StatusDescription.UNEXPECTED_END_OF_STREAM;
        else if (t instanceof IllegalStateException) return Constants.StatusDescription.PARSING_ERROR;
        else {
            com.obvalin.utility.Log.e(TAG, "resolveNetworkError: " + t.getMessage());
            com.obvalin.utility.Log.e(TAG, "resolveNetworkError: " + t);
            return Constants.StatusDescription.UNKNOWN_ERROR_OCCURRED;
        }
    }

    /**
     * Called only for the four success status codes, with the parsed body.
     */
    protected abstract void success(T jsonResponse);

    /**
     * Called for every other outcome: HTTP errors, empty bodies, other status codes, transport
     * failures and throws inside resolve.
     */
    protected abstract void failure(APIError error);
}
