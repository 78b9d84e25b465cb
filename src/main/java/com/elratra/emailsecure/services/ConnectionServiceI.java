/*
 * Contract for a connection service that reacts to network changes and alarms, synchronizes
 * folders, deletes mail and closes its connections.
 */
package com.elratra.emailsecure.services;

import android.net.NetworkInfo;

import com.elratra.emailsecure.controller.DataCallback;

public interface ConnectionServiceI {
    void changeNetworkStatus(NetworkInfo networkInfo);

    void closeConnections();

    void receiveAlarm();

    void synchronizeFolder(String emailAddress, String folder, DataCallback<Void> callback);

    void deleteEmail(String emailAddres, String dbFolderName, String uid);

    void startDestroingDb();
}
