/*
 * Sends form-encoded POST requests through a shared Volley queue, each with a header carrying the
 * MD5 hex of the key. On success the body goes into one of two static fields and the caller's
 * callback runs, so callers read getResult or getResultBG from inside that callback. The two entry
 * points differ in how they run the callback and in their retry policy: doPostRequest hops to the
 * Activity's UI thread, while doPostRequestInBG calls it directly and allows a long timeout. Both
 * route HTTP 400 and 401 failures to an alert dialog via ErrorListener and only log other status
 * codes.
 */
package dev.velsalio.lumawiptv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class Volley {

    /**
     * Holds only the latest doPostRequest body; a later response overwrites it, so an earlier
     * callback that reads it late may see newer data.
     */
    private static String result;
    /**
     * Same role as result but filled only by doPostRequestInBG, so the two kinds of request never
     * overwrite each other.
     */
    private static String resultBG;

    private static void setResult(String res) {
        Log.i("rrLOG", res);
        result = res;
    }

    public static String getResult() {
        return result;
    }

    /**
     * Keeps each log call at 4000 characters or fewer by recursing on the remainder, e.g. 9000
     * characters log as 4000, 4000 and 1000.
     */
    public static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }


    private static void setResultBG(String res) {
        largeLog("rrLOG", "BG Result=" + res);
        resultBG = res;
    }

    public static String getResultBG() {
        return resultBG;
    }


    public static void doPostRequest(Activity activity, String url, Map<String, String> params, Runnable callback) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Bearer", Security.hashApiKey());

        // making a StringRequest for posting data
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stored before the callback is queued, so getResult already holds this
                        // body when the callback runs.
                        setResult(response);
                        // The callback is posted to the Activity's UI thread so it can update
                        // views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.run();
                            }
                        });
                    }

                }, new ErrorListener(activity) {
            @Override
            public void clientErrors(int statusCode) {
                Log.v("Error message", String.valueOf(statusCode));
                switch (statusCode) {
                    case 400:
                        getErrorText().setText("ERR:400");

                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("400 Bad Request error");
                        dialog.setView(getDialogView());
                        dialog.create();
                        dialog.show();
                        break;
                    case 401:
                        getErrorText().setText("ERR::401");

                        dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("Unauthorized error!");
                        dialog.setView(getDialogView());
                        dialog.create();
                        dialog.show();

                        break;
                    default:
                        break;
                }
            }
            @Override
            public void responsePreparation(){}
        }

        ) {
            // Use this method to pass the parameters to the server
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body; the caller's map is used as
                // passed.
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        // Caching is off so every call reaches the server. The retry policy that follows starts
        // with a timeout of 0 ms and allows zero retries, so any failure goes straight to the
        // error listener.
        stringRequest.setShouldCache(false);
        // No timeout retries
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(activity).addToRequestQueue(stringRequest);
    }


    public static void doPostRequestInBG(Context context, String url, Map<String, String> params, Runnable callback) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Bearer", Security.hashApiKey());

        // making a StringRequest for posting data
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setResultBG(response);
                        // No thread hop here: the callback runs on whatever thread Volley uses to
                        // deliver responses.
                        callback.run();
                    }

                }, new ErrorListener(context) {
            @Override
            public void clientErrors(int statusCode) {
                Log.v("Error message", String.valueOf(statusCode));
                switch (statusCode) {
                    case 400:
                        getErrorText().setText("ERR:400");

                        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("400 Bad Request error");
                        dialog.setView(getDialogView());
                        dialog.create();
                        dialog.show();
                        break;
                    case 401:
                        getErrorText().setText("ERR::401");

                        dialog = new AlertDialog.Builder(context);
                        dialog.setTitle("Unauthorized error!");
                        dialog.setView(getDialogView());
                        dialog.create();
                        dialog.show();

                        break;
                    default:
                        break;
                }
            }
            @Override
            public void responsePreparation(){}
        }

        ) {
            // Use this method to pass the parameters to the server
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };

        // With a 120000 ms timeout, one retry and the default backoff multiplier of 1, the retry
        // waits 120000 + 120000 × 1 = 240000 ms.
        stringRequest.setShouldCache(false);
        // 120 second timeout, one retry
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The singleton is looked up with the given context, so this variant can run without an
        // Activity.
        VolleySingleton.getInstance(context).addToRequestQueue(stringRequest);
    }
}
