/*
 * Each run asks MainActivity.showKeyboardFor and reposts itself on the listener's handler only
 * while the answer is -1. The first run is called directly, so a keyboard that keeps refusing gets
 * eleven tries in all.
 */
package com.mivazo.radio.radios93fm;

// Retries showing the keyboard every 200 ms, up to 10 times
class FocusRetryTask implements Runnable {
    final DialogShowListener listener;
    int attempts;

    FocusRetryTask(final DialogShowListener listener) {
        this.listener = listener;
        attempts = 0;
    }

    @Override
    public void run() {
        if (MainActivity.showKeyboardFor(listener.mainActivity, listener.editText) == -1 && attempts < 10) {
            listener.handler.postDelayed(this, 200);
            ++attempts;
        }
    }
}
