/*
 * Stand-in for Google's analytics tracker, which the package registries here do not serve.
 * Analytics is a service that is not rebuilt: send logs the hit with android.util.Log and sends
 * nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    public void send(Map<String, String> hit) {
        Log.i(TAG, hit.toString());
    }
}
