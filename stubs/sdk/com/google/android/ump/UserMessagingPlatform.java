// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves: only what the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.StandInAd;

/**
 * Consent is required until the form has been shown once; closing the form gives it, and it is
 * kept in the app's preferences. With no network the consent update fails.
 */
public class UserMessagingPlatform {

    public static ConsentInformation getConsentInformation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
        return new ConsentInformation() {
            private boolean updated;

            @Override
            public int getConsentStatus() {
                if (!updated) return ConsentStatus.UNKNOWN;
                return prefs.getBoolean("given", false) ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
            }

            @Override
            public boolean isConsentFormAvailable() {
                return updated;
            }

            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                boolean online = StandInAd.isOnline(activity);
                StandInAd.post(() -> {
                    updated = online;
                    if (online) onSuccess.onConsentInfoUpdateSuccess();
                    else onFailure.onConsentInfoUpdateFailure(new FormError(2, "No network"));
                });
            }
        };
    }

    /** The form closes by itself on the next turn of the main looper, giving consent. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
            OnConsentFormLoadFailureListener onFailure) {
        SharedPreferences prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
        StandInAd.post(() -> onSuccess.onConsentFormLoadSuccess((activity, listener) -> {
            prefs.edit().putBoolean("given", true).apply();
            StandInAd.post(() -> listener.onConsentFormDismissed(null));
        }));
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }
}
