// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what the app calls.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

/** What the app-open and interstitial stand-ins share: loading and showing a full-screen ad. */
public abstract class StandInAd {
    private FullScreenContentCallback callback;

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        return manager != null && manager.getActiveNetwork() != null;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Answers on the main thread: the ad, or the failure a real load meets without a network. */
    protected static void load(Context context, Runnable loaded, AdLoadFailure failure) {
        boolean online = isOnline(context);
        post(() -> {
            if (online) loaded.run();
            else failure.onAdFailedToLoad(new LoadAdError(2, "No network"));
        });
    }

    protected interface AdLoadFailure {
        void onAdFailedToLoad(LoadAdError error);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Reports the ad shown, then closed on the next turn of the main looper. */
    public void show(Activity activity) {
        FullScreenContentCallback shown = callback;
        if (shown == null) return;
        shown.onAdShowedFullScreenContent();
        post(shown::onAdDismissedFullScreenContent);
    }
}
