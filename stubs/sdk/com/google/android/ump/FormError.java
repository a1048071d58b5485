// Stand-in for the Google User Messaging Platform (consent) SDK, which no registry here serves: only what the app calls.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
