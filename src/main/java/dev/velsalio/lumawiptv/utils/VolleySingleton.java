package dev.velsalio.lumawiptv.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * One request queue for the whole app. utils.Volley shadows the library's Volley class by name,
 * so the library's is named in full here.
 */
public class VolleySingleton {
    private static VolleySingleton instance;
    private final RequestQueue requestQueue;

    private VolleySingleton(Context context) {
        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
