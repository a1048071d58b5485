/*
 * Handles the result of the flexible in-app update flow that MainActivity starts through its
 * intent-sender launcher. When the user accepts, it shows a toast and registers for install state
 * changes on the activity's AppUpdateManager. Once the download completes, it shows a black
 * snackbar that stays until the user taps restart, and that tap calls completeUpdate to install.
 */
package com.mivazo.radio.radios93fm;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.InstallStatus;

// Uses custom class for inApp update to use in flexible way
class InstallResultListener implements ActivityResultCallback<ActivityResult> {
    final MainActivity mainActivity;

    /**
     * Reached through MainActivity.getUpdateManager, which reads the manager that
     * setupUpdateManager created.
     */
    private void onSnackbarAction(View v) {
        MainActivity.getUpdateManager(mainActivity).completeUpdate();
    }
    // Handle install state
    private void onInstallState(InstallState s) {
        // Other states, such as downloading or installed, are ignored. The snackbar anchors to the
        // activity's main_layout view.
        if (s.installStatus() == InstallStatus.DOWNLOADED) {
            // Offer to restart once the update is downloaded
            Snackbar snackbar = Snackbar.make(mainActivity.findViewById(R.id.main_layout),
                    mainActivity.getString(R.string.update_downloaded), Snackbar.LENGTH_INDEFINITE);
            // Set snackbar colors
            snackbar.setAction(mainActivity.getText(R.string.restart), this::onSnackbarAction);
            snackbar.setBackgroundTint(Color.BLACK);
            snackbar.setTextColor(Color.WHITE);
            snackbar.setActionTextColor(Color.WHITE);
            // Show snackbar
            snackbar.show();
        }
    }
    @Override
    public void onActivityResult(ActivityResult s) {
        // Any other result code, such as the user declining the update, does nothing.
        if (s.getResultCode() == Activity.RESULT_OK) {
            MainActivity.showToastFor(mainActivity,
                    mainActivity.getString(R.string.update_started));

            // Listen for install state changes
            MainActivity.getUpdateManager(mainActivity).registerListener(this::onInstallState);
        }
    }

    /**
     * Built while MainActivity's fields are initialised, before onCreate runs. It keeps the
     * activity and looks up the manager only when a callback fires.
     */
    InstallResultListener(MainActivity m) {
        mainActivity = m;
    }
}
