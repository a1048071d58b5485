/*
 * Runs the splash screen: it spins the logo, asks the consent service whether a form must be
 * shown, then has AppOpenManager load an app-open ad before moving to MainActivity. A background
 * thread sets minDelayElapsed about 3.1 seconds after the window attaches. The two waitForSplash
 * methods poll that flag once a second from their own threads, so neither the ad nor the move
 * happens before the spin has had time to run. goToMain is the only place the activity finishes.
 */
package com.mivazo.radio.radios93fm;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class AnimacijaActivity extends AppCompatActivity {

    private AppOpenManager appOpenManager;
    private ConsentInformation consentInformation;
    /**
     * Written by the animation thread and read by the polling threads; it only ever goes from
     * false to true.
     */
    private boolean minDelayElapsed = false;
    private ConsentForm consentForm;


    /**
     * Shows the form only while consent is still REQUIRED. The show callback re-enters this method
     * when the form closes, so the form is reloaded and shown again until consent is no longer
     * REQUIRED, and then the ad is loaded. A load error skips straight to the ad.
     */
    public void showConsentForm() {

        UserMessagingPlatform.loadConsentForm(
                this,
                consentForm -> {
                    AnimacijaActivity.this.consentForm = consentForm;

                    // Ako je potrebna saglasnost
                    if (consentInformation.getConsentStatus() ==
                            ConsentInformation.ConsentStatus.REQUIRED) {
                        consentForm.show(this,
                                formError -> showConsentForm()

                        );
                    } else {

                        appOpenManager.loadAd();
                    }
                },
                loadError -> {
                    // Error loading form, load ad
                    appOpenManager.loadAd();
                }
        );
    }

    /**
     * Sleeps before each check, so even with the flag already set the move takes about a second;
     * after ten checks without the flag the thread ends without calling goToMain.
     */
    public void waitForSplashThenGoToMain() {
        new Thread(() -> {
            for (int i = 0; i < 10; i++) {
                try { Thread.sleep(1000); } catch (InterruptedException e) {}
                if (minDelayElapsed) {
                    runOnUiThread(()->{
                        goToMain();
                    });
                    break;
                }
            }
        }).start();
    }

    public void waitForSplashThenShowAd() {
        new Thread(() -> {
            // Checks the flag before sleeping, so an ad that loads after the splash delay is shown
            // at once; showing must happen on the UI thread.
            for (int i = 0; i < 10; i++) {
                if (minDelayElapsed) {

                    runOnUiThread(()-> {
                        appOpenManager.showAdIfAvailable();
                    });
                    break;
                }
                else {
                    try { Thread.sleep(1000); } catch (InterruptedException e) {}
                }
            }
        }).start();
    }

    /**
     * Rotates to the given absolute angle in degrees with a decelerating curve while scale is
     * animated to 1.
     */
    public void animateView(View view, float offset, int duration) {
        ViewCompat.animate(view)
                .rotation(offset)
                .scaleX(1)
                .scaleY(1)
                .setInterpolator(new DecelerateInterpolator(1.8f))
                .setDuration(duration)
                .start();
    }


    public void goToMain() {

        // Setting showingAd makes showAdIfAvailable do nothing from here on. Clearing the handler
        // drops AppOpenManager's 16-second fallback, so that fallback cannot call this method
        // again.
        appOpenManager.showingAd = true;
        appOpenManager.handler.removeCallbacksAndMessages(null);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }


    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();


        // Pokrecemo paralelni thread
        // prvo kratka pauza pa rotacija loga, zatim pauza do isteka minimalnog trajanja
        new Thread(() -> {


            ImageView splashLogo = findViewById(R.id.splash_logo);

            // Mala pauza prije pocetka rotacije
            try { Thread.sleep(100); } catch (InterruptedException e) {}


            runOnUiThread(()->{

                // 1080 degrees is three full turns over 3500 ms; the flag is set after 100 + 3000
                // ms, so the last half second of the slowing spin can overlap the next step.
                animateView(splashLogo, 1080, 3500);
            });

            try { Thread.sleep(3000); } catch (InterruptedException e) {}

            minDelayElapsed = true;

        }).start();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {}
        });


        appOpenManager = new AppOpenManager(this);

        setContentView(R.layout.activity_animacija);

        // Authorise the instantiation of advertisements



        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)

                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // A form is offered only when one is available; every other path,
                        // including a failed update, goes straight to loading the ad.
                        if (consentInformation.isConsentFormAvailable()) {

                            showConsentForm();
                        } else {

                            appOpenManager.loadAd();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(@NonNull FormError requestConsentError) {
                        appOpenManager.loadAd();
                    }
                });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is consumed; held-down repeats with a repeat count above zero get
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // The back button is ignored on the splash screen.
            return true; // Consume the back key event
        }
        // For all other keys and events, let the system handle them as usual.
        return super.onKeyDown(keyCode, event);
    }
}
