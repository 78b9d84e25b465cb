/*
 * Activity driven by intents that carry account, folder, action, notification and server message
 * extras. checkIntent copies these extras into preferences and cancels the given notification.
 * startApplication runs it and then opens NaviDrawerActivity. close first clears the activity
 * stack down to NaviDrawerActivity, then runs it and tells every ChangeSettingsListener to refresh
 * the accounts list. Core.writeLog traces each step.
 */
package com.elratra.emailsecure.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.SettingsBean;

public class AppBackActivity extends BaseAppCompatActivity {

    private static final String TAG = AppBackActivity.class.getSimpleName();
    /**
     * Names of the intent extras that checkIntent reads from the launching intent.
     */
    public static final String ACTION = "ACTION";
    public static final String ACCOUNT = "ACCOUNT";
    public static final String FOLDER = "FOLDER";
    public static final String ANSWER = "ANSWER";
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String SERVER_MESSAGE_ID = "SERVER_MESSAGE_ID";
    public static final String REMOVE = "REMOVE";
    public static final String READ = "READ";
    private String account;
    private String folder;
    private String action;
    private String notificationId;
    private String serverMessageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_back);
    }

    public void close() {
        Core.writeLog(TAG, "close", Log.ASSERT);

        // The same notif step runs whether clearing succeeds or fails, so the intent is still
        // applied and listeners still refreshed after an error.
        clearActivityStackTo(NaviDrawerActivity.class, new ClearActivityStackListener() {
            @Override
            public void clearActivityStackSuccess() {
                notif();
            }

            @Override
            public void clearActivityStackError(Exception e) {
                notif();
            }

            private void notif() {
                AppBackActivity.this.checkIntent();
                // A fresh SettingsBean with only refreshAccountsList set tells each listener that
                // the accounts list needs reloading.
                SettingsBean settingsBean = new SettingsBean();
                settingsBean.setRefreshAccountsList(true);
                for(ChangeSettingsListener listener : getListenerByClass(ChangeSettingsListener.class)){
                    listener.settingsRefreshed(settingsBean);
                }
            }
        });
    }

    /**
     * Stores the account as the "user"/"current_account" text and the folder under
     * "user_to_folder", keyed by that account name, so the folder is remembered per account.
     */
    private void checkIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            account = intent.getStringExtra(ACCOUNT);
            prefsManager.saveText("user", "current_account", account);
            Core.writeLog(TAG, "prefsManager.saveText " + account, Log.ASSERT);

            folder = intent.getStringExtra(FOLDER);
            prefsManager.saveText("user_to_folder", account, folder);
            Core.writeLog(TAG, "prefsManager.saveText " + folder, Log.ASSERT);

            action = intent.getStringExtra(ACTION);
            // When the intent carries no action, the previously stored action is left unchanged.
            if (action != null) {
                prefsManager.saveText("user", "current_action", action);
            }
            Core.writeLog(TAG, "action " + action, Log.ASSERT);

            notificationId = intent.getStringExtra(NOTIFICATION_ID);
            Core.writeLog(TAG, "notificationId " + notificationId, Log.ASSERT);
            if (notificationId != null) {
                //clear the notification
                NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The extra holds the notification id as a decimal string, which is parsed back to
                // the int that NotificationManager.cancel expects.
                nMgr.cancel(Integer.parseInt(notificationId));
            }
            serverMessageId = intent.getStringExtra(SERVER_MESSAGE_ID);
            if (action != null) {
                prefsManager.saveText("user", "CURRENT_SERVER_MESSAGE_ID", serverMessageId);
            }
        }
    }

    public void startApplication() {
        Core.writeLog(TAG, "startApplication", Log.ASSERT);
        // checkIntent runs before the navigation is posted, so the values are handed to
        // prefsManager before NaviDrawerActivity is started.
        checkIntent();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppBackActivity.this, NaviDrawerActivity.class);
                startActivity(intent);
                // Finishing here removes this activity, so going back from NaviDrawerActivity does
                // not return to it.
                finish();
            }
        });
    }
}
