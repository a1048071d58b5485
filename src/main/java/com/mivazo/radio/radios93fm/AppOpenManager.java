/*
 * Loads one app-open ad for the splash activity and decides where the splash goes next. A loaded
 * ad is shown once the splash delay has passed. A load failure, a show failure or a dismissed ad
 * each lead to MainActivity through the activity's polling methods. A 16-second timer on the
 * main-thread handler sends the activity on if no ad has arrived by then. showingAd and handler
 * are public so the activity can block showing and cancel the timer when it leaves.
 */
package com.mivazo.radio.radios93fm;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver {

    private final AnimacijaActivity activity;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;

    public boolean showingAd=false;
    public boolean adFailed=false;

    public Handler handler = new Handler(Looper.getMainLooper());

    /** Konstruktor. */
    public AppOpenManager(@NonNull AnimacijaActivity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        // Do not load ad if there is an unused ad.
        if (isAdAvailable()) {
            // An ad is held only until it is dismissed, so returning here keeps the unshown ad and
            // also skips scheduling a second fallback timer.
            return;
        }


        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        adFailed = true;
                        activity.waitForSplashThenGoToMain();
                    }

                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;

                        activity.waitForSplashThenShowAd();
                    }
                };
        // The 15 s HTTP timeout sits just under the 16 s fallback below.
        AdRequest request = new AdRequest.Builder().setHttpTimeoutMillis(15000).build();

        AppOpenAd.load(
                activity, "ca-app-pub-0000000000000000/0000000000", request, loadCallback);
        // Ako se 16 sekundi nakon pocetka ucitavanja reklama jos nije ucitala,
        // pokrecemo MainActivity

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // If goToMain already ran, it removed this callback, so the fallback only
                    // fires while the splash is still waiting.
                    if (!isAdAvailable())
                        activity.goToMain();
                }
                catch (Exception e){}
            }
        }, 16000);
    }

    /** Check if ad exists and can be shown. */
    public boolean isAdAvailable(){
        return appOpenAd != null;
    }

    public void showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!showingAd && isAdAvailable()) {
            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {

                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            showingAd = false;

                            // Dismissal and show failure both hand control back to the splash,
                            // which moves to MainActivity after its next one-second check.
                            activity.waitForSplashThenGoToMain();
                        }



                        @Override
                        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {

                            adFailed = true;
                            activity.waitForSplashThenGoToMain();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            showingAd = true;
                        }
                    };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            appOpenAd.show(activity);
        }
    }


}
