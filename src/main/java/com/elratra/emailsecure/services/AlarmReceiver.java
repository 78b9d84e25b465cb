package com.elratra.emailsecure.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elratra.emailsecure.model.Core;

/**
 * Receives the ping alarm set by ConnectionService and passes it to Core.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * The application context is cast to Core; if it were anything else, the ClassCastException
     * would land in the catch below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception is logged and swallowed so the broadcast never crashes the app.
        try {
            ((Core) context.getApplicationContext()).receiveAlarm();
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }
}
