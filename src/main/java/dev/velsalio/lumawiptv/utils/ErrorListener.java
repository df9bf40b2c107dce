/*
 * Handles Volley request failures by showing an AlertDialog built around the dialog_volley_error
 * layout. onErrorResponse inflates a new view for each error, then routes by HTTP status when a
 * response body exists. Codes 400 and 401 go through clientErrors, 500 and 502 are shown directly,
 * and other codes show nothing. Without a response or body, it consults the ConnectivityManager to
 * choose between a 502 message and a timeout message. The view and its text field are shared
 * fields, so clientErrors and the getters rely on onErrorResponse having run first.
 */
package dev.velsalio.lumawiptv.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import dev.velsalio.lumawiptv.R;

public class ErrorListener implements Response.ErrorListener {

    /**
     * Assigned only in onErrorResponse, and null until the first error arrives.
     */
    View error_view;
    TextView error_text;

    Context context;

    /**
     * The context both inflates the layout and hosts the AlertDialogs, so it must be one that can
     * show a dialog, such as an Activity.
     */
    public ErrorListener(Context mCtx) {
        this.context = mCtx;
    }

    /**
     * Empty hook called after the view is inflated and before any dialog is built. An overriding
     * subclass can adjust error_view or error_text here.
     */
    public void responsePreparation() {

    }

    /**
     * Writes into error_text and reuses error_view, so it works only after onErrorResponse has
     * inflated them. Codes other than 400 and 401 show nothing.
     */
    public void clientErrors(int statusCode) {

        switch (statusCode) {
            case 400:
                error_text.setText("ERR::400");

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("400 Bad Request error");
                builder.setView(error_view);
                builder.create();
                builder.show();
                break;

            case 401:
                error_text.setText("ERR::401");
                AlertDialog.Builder unAuthorized = new AlertDialog.Builder(context);
                unAuthorized.setTitle("Unauthorized error!");
                unAuthorized.setView(error_view);
                unAuthorized.create();
                unAuthorized.show();
                break;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;

        // Inflated fresh for each error, because a view can have only one parent and the previous
        // dialog may still hold the earlier one.
        error_view = View.inflate(this.context, R.layout.dialog_volley_error, null);

        // Dialog TextView reference
        error_text = error_view.findViewById(R.id.error_dialog_text);

        responsePreparation();

        // A response whose data array is null is treated like no response at all and falls through
        // to the connectivity check.
        if (networkResponse != null && networkResponse.data != null) {
            Log.v("Status code", String.valueOf(error.networkResponse.statusCode));
            switch (networkResponse.statusCode) {

                case 400:
                case 401:
                    clientErrors(networkResponse.statusCode);
                    break;

                case 500:
                    error_text.setText("ERR::500");

                    AlertDialog.Builder serverError = new AlertDialog.Builder(context);
                    serverError.setTitle("Bad Gateway Error!");
                    serverError.setView(error_view);
                    serverError.create();
                    serverError.show();
                    break;
                case 502:
                    error_text.setText("ERR::502");

                    AlertDialog.Builder badGateway = new AlertDialog.Builder(context);
                    badGateway.setTitle("Bad Gateway Error");
                    badGateway.setView(error_view);
                    badGateway.create();
                    badGateway.show();
                    break;
            }
        } else {

            // An active, connected and available network makes the failure show as 502; without
            // one it shows as a server timeout.
            if (checkConnection()) {
                error_text.setText("ERR::502");

                AlertDialog.Builder badGateway = new AlertDialog.Builder(context);
                badGateway.setTitle("Error 502: Bad Gateway Error!");
                badGateway.setView(error_view);
                badGateway.create();
                badGateway.show();
            } else {
                error_text.setText("Server took too long to respond");

                AlertDialog.Builder timeOutError = new AlertDialog.Builder(context);
                timeOutError.setTitle("Server Timeout Error");
                timeOutError.setView(error_view);
                timeOutError.create();
                timeOutError.show();
            }

        }

    }

    public View getDialogView() {
        return error_view;
    }

    public TextView getErrorText() {
        return error_text;
    }

    /**
     * Needs an active network that is both connected and available. A null active network, as when
     * there is no connection, gives false.
     */
    private Boolean checkConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected() && activeNetwork.isAvailable();

    }
}
