/*
 * Broadcast receiver that hands the current active network info to every ConnectionServiceI
 * listener registered with Core. Any exception during the dispatch is logged, not rethrown.
 */
package com.elratra.emailsecure.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elratra.emailsecure.model.Core;

public class NetworkChangeReceiver extends BroadcastReceiver {

    /*Network status:*/
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static final String TAG = NetworkChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Core core = ((Core) context.getApplicationContext());
            // The lookup is repeated on each broadcast, so services registered since the last one
            // are included.
            for (ConnectionServiceI listener : core.getListenerByClass(ConnectionServiceI.class)) {
                // getActiveNetworkInfo returns null when no network is active, so listeners must
                // accept null.
                listener.changeNetworkStatus(cm.getActiveNetworkInfo());
            }

        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }
}
