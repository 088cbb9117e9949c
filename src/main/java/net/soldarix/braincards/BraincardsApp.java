/*
 * Creates one analytics Tracker when the application process starts and keeps it in a static field
 * that any code can reach.
 */
package net.soldarix.braincards;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class BraincardsApp extends Application {
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = new Tracker();
    }
}
