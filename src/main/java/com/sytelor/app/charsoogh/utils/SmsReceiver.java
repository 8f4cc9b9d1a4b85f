/*
 * Unpacks an SMS retriever broadcast. It requires extras and a success status, then passes the
 * consent intent to the registered listener. Nothing is passed when the extras, status, intent or
 * listener is missing.
 */
package com.sytelor.app.charsoogh.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS User Consent broadcast and hands the consent intent to listener, which starts
 * it to read the message. A timeout is ignored.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Set by the owner. A broadcast that arrives while it is null is dropped.
     */
    public SmsListener listener;

    public interface SmsListener {
        void onSmsRetrieved(Intent intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null)
            return;

        // The status is read through the untyped get and cast. A missing status or any code other
        // than success leaves the broadcast unhandled.
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consentIntent != null && listener != null)
                listener.onSmsRetrieved(consentIntent);
        }
    }
}
