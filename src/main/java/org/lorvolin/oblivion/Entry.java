package org.lorvolin.oblivion;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import io.avm.r7.PanelRef;

import java.lang.ref.WeakReference;

/**
 * Application shell: when the game's NativeActivity resumes it runs the update
 * check and shows a one-time launch toast once the window has focus.
 */
public final class Entry extends Application implements Application.ActivityLifecycleCallbacks {

    /** The activity a pending/visible toast belongs to; stale → suppressed. */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    /** The toast has been SHOWN in this process — the once-ever latch. */
    private static boolean shown;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the game's NativeActivity is handled.
        if (!activity.getClass().getName().equals("android.app.NativeActivity")) return;

        // The newest resumed activity replaces any earlier one; a toast still pending for an older
        // one is suppressed.
        current = new WeakReference<Activity>(activity);

        try {
            PanelRef.checkForUpdate(activity);
        } catch (RuntimeException e) {
            Log.w("MOD-OBLIVION", "Update check unavailable", e);
        }

        // After 700 ms, show the toast once the window has focus, re-checking
        // every 250 ms up to 20 times.
        final Activity host = activity;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            private int checks;

            @Override public void run() {
                // Stops if already shown, or if the activity was paused, stopped, destroyed,
                // finishing or replaced since posting.
                if (shown || current.get() != host
                        || host.isFinishing() || host.isDestroyed())
                    return;
                if (!host.hasWindowFocus()) {
                    // After 20 retries, about 5.7 s after resume, this attempt gives up; a later
                    // resume posts a new one.
                    if (checks++ < 20) handler.postDelayed(this, 250);
                    return;
                }
                Toast.makeText(host, "SAMPLEHOST.EXAMPLE", Toast.LENGTH_LONG).show();
                // Static, so it survives activity recreation within the process; it is only
                // touched on the main thread.
                shown = true;
            }
        }, 700);
    }

    private void forget(Activity a) {
        // Clears only on a match, so pausing an older activity does not drop a newer current one.
        if (current.get() == a) current = new WeakReference<Activity>(null);
    }

    @Override public void onActivityPaused(Activity activity)    { forget(activity); }
    @Override public void onActivityStopped(Activity activity)   { forget(activity); }
    @Override public void onActivityDestroyed(Activity activity) { forget(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle b) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle b) {}
}
