/*
 * Keeps mail connections open for the accounts that getNotNullPgpAccountsList returns, stores
 * incoming mail in the local database and raises notifications for it. onStartCommand loads those
 * accounts and opens a connection for each. When started from an activity it also fetches folders,
 * attaches a message-count listener per folder on its own thread and schedules a repeating alarm;
 * when woken through AWAKE_FROM_CORE it polls each stored folder at once. New messages go through
 * addNewMessagesAndNotify, which inserts them, filters repeat notifications through a bounded list
 * of server ids and tells registered listeners to refresh. Removals and finished polls call
 * synchronizeFolder, which reconciles a local folder with the server. accountList and
 * launchFromActivity are shared by every path and are set only once the account callback in
 * onStartCommand has run.
 */
package com.elratra.emailsecure.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.elratra.emailmodule.MessagesCountListener;
import com.elratra.emailmodule.ReceivingFoldersListener;
import com.elratra.emailmodule.ReceivingMessagesListener;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.SynchronizeFolderListener;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.AppBackActivity;
import com.elratra.emailsecure.activities.ChangeSettingsListener;
import com.elratra.emailsecure.activities.ConnectionServiceListenerI;
import com.elratra.emailsecure.activities.NaviDrawerActivity;
import com.elratra.emailsecure.controller.DataCallback;
import com.elratra.emailsecure.controller.ProcessListener;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.fragments.swiping.MailsPagerFragmentI;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.SettingsBean;
import com.elratra.gpgmodule.GPGManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Random;

public class ConnectionService extends BaseService implements ConnectionServiceI, ChangeSettingsListener {
    private static final String TAG = ConnectionService.class.getSimpleName();
    /**
     * Set together with pendingIntent by startAlarm, or lazily by stopAlarm so that a cancel works
     * even in an instance that never scheduled the alarm.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Replaced as a whole by the account callbacks in onStartCommand and settingsRefreshed, and
     * iterated by receiveAlarm, changeNetworkStatus and closeConnections. It stays null until the
     * first callback arrives.
     */
    private LinkedList<AccountBean> accountList;
    /**
     * Extra keys read with getBoolean in onStartCommand, so an intent without one of them reads it
     * as false.
     */
    public final static String LAUNCH_FROM_ACTIVIY = "LAUNCH_FROM_ACTIVIY";
    public final static String AWAKE_FROM_CORE = "AWAKE_FROM_CORE";
    /**
     * Server message ids that have already produced a notification, oldest first, capped at 100
     * entries by checkAnotherFoldersNotif. It lets a message seen twice, for instance once by a
     * push listener and once by a poll, notify only once.
     */
    private LinkedList<String> notifiedServerIdList;
    /**
     * Gates folder fetching, push listeners, the alarm and the reaction to network changes. It
     * keeps its last value when a start intent has no extras.
     */
    private boolean launchFromActivity;

    /**
     * Consulted only when launchFromActivity is false; it then makes the account callback poll all
     * accounts at once through receiveAlarm.
     */
    private boolean awakeFromCore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so the notification history survives repeated
        // onStartCommand calls but not a restart of the service.
        notifiedServerIdList = new LinkedList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Core.writeLog(TAG, "onStartCommand", Log.ASSERT);
        // NaviDrawerActivity closes this service's connections when it is destroyed.
        for (NaviDrawerActivity listener : getListenerByClass(NaviDrawerActivity.class)) {
            listener.setConnectionServiceI(this);
        }
        // The intent is null when the system restarts this sticky service, so both flags keep
        // their current values, which are false in a fresh instance.
        if (intent != null) {
            if (intent.getExtras() != null) {
                launchFromActivity = intent.getExtras().getBoolean(LAUNCH_FROM_ACTIVIY);
                awakeFromCore = intent.getExtras().getBoolean(AWAKE_FROM_CORE);
            }
        }
        // Everything after account loading runs inside this asynchronous callback, so
        // onStartCommand returns before any connection exists.
        dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
            @Override
            public void success(LinkedList<AccountBean> accountBeanLinkedList) {
                accountList = accountBeanLinkedList;
                for (AccountBean accountBean : accountList) {
                    // One try per account, so an account whose connection or folder request throws
                    // does not stop the accounts after it.
                    try {
                        connectionManagerI.createConnection(accountBean, gpgManagerI);
                        if (launchFromActivity) {
                            // Passes the resource array through to receiveFoldersOp unchanged.
                            tryingToGetFolders(accountBean.getEmail(), getResources().getStringArray(R.array.draft_variables));
                        }
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    }
                }

                // Both branches run after the loop, so the alarm or the immediate poll starts only
                // once every connection has been requested. If both flags are true, the launch
                // branch wins and no poll runs now.
                if (launchFromActivity) {
                    Core.writeLog(TAG, "launchFromActivity", Log.ASSERT);
                    startAlarm();
                } else if (awakeFromCore) {
                    Core.writeLog(TAG, "awakeFromCore", Log.ASSERT);
                    receiveAlarm();
                }
            }

            @Override
            public void error(Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    /**
     * Requests the folder list for one account. On success it stores the folders, tells every
     * ConnectionServiceListenerI to refresh its folder list, then starts a message-count listener
     * for each folder. A failure is only logged, and no listeners are started.
     */
    protected void tryingToGetFolders(final String email, String[] draftVariablesSet) {
        ReceivingFoldersListener receivingFoldersListener = new ReceivingFoldersListener() {
            @Override
            public void succeeded(LinkedList<MailsFolder> folderList) {
                // The folders are stored before listeners refresh, so the refreshed lists can read
                // them from the database.
                dbHelper.insertFolderList(folderList);
                for (ConnectionServiceListenerI connectionServiceListenerI : getListenerByClass(ConnectionServiceListenerI.class)) {
                    connectionServiceListenerI.refreshFoldersList();
                }
                for (final MailsFolder mailsFolder : folderList) {
                    // One thread per folder, so each folder's listener is registered apart from
                    // this callback and from the other folders.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startInboxListener(email, mailsFolder.getFolderName());
                        }
                    }).start();
                }
            }

            @Override
            public void failed(String reason) {
                Core.writeLogError(TAG, new Exception(reason));
            }
        };
        try {
            connectionManagerI.receiveFoldersOp(email, receivingFoldersListener, draftVariablesSet);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    private void startInboxListener(final String email, final String folder) {
        // Only an instance launched from an activity registers push listeners; an instance started
        // for polling leaves this method without doing anything.
        if (launchFromActivity) {
            connectionManagerI.messageCountListener(email, folder, new MessagesCountListener() {

                @Override
                public void messagesAdded(LinkedList<MailBean> emailBeanList) {
                    // Null and empty lists are dropped here because addNewMessagesAndNotify calls
                    // getFirst, which throws on an empty list.
                    if (emailBeanList != null && !emailBeanList.isEmpty()) {
                        addNewMessagesAndNotify(emailBeanList);
                    }
                }

                @Override
                public void messagesRemoved(LinkedList<MailBean> emailBeanList) {
                    // The removed messages themselves are not used; any removal triggers a full
                    // synchronizeFolder of this folder, and only its error is acted on, by
                    // logging.
                    synchronizeFolder(email, folder, new DataCallback<Void>() {
                        @Override
                        public void success(Void aVoid) {
                        }

                        @Override
                        public void error(final Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    });
                }

                @Override
                public void failed(Exception e) {
                    Core.writeLogError(TAG, e);
                }
            });
        }
    }

    private void startAlarm() {
        // Used as milliseconds by setRepeating. For example, 300000 fires the first alarm five
        // minutes from now and then every five minutes.
        long pingInterval = prefsManager.loadLong("user", "ping_interval");
        Core.writeLog(TAG, "startAlarm pingInterval " + pingInterval, Log.ASSERT);
        // A zero interval means polling is off, so any alarm already scheduled is cancelled
        // instead.
        if (pingInterval == 0) {
            stopAlarm();
        } else {
            Core.writeLog(TAG, "new alarmManager ", Log.ASSERT);
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intentNew = new Intent(getApplicationContext(), AlarmReceiver.class);
            // Request code 0 with no flags gives the same PendingIntent that stopAlarm builds.
            // AlarmManager replaces an alarm for an equal PendingIntent, so calling startAlarm
            // again reschedules the alarm rather than adding a second one.
            pendingIntent = PendingIntent.getBroadcast(this, 0, intentNew, 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + pingInterval, pingInterval, pendingIntent);
        }
    }

    /**
     * Cancels the alarm, also one that an earlier instance of this service set: the PendingIntent
     * built here equals the one startAlarm registers.
     */
    private void stopAlarm() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext(), AlarmReceiver.class), 0);
        }
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void stopBaseService() {
        // The alarm is cancelled before the base teardown, so no further poll is scheduled once
        // the service stops.
        stopAlarm();
        super.stopBaseService();
    }

    /**
     * Returns true on the first sighting of a server message id and records it; returns false for
     * an id already in the list. Once a 101st id is added, the oldest is evicted, so an id older
     * than the last 100 could notify again.
     */
    private boolean checkAnotherFoldersNotif(MailBean mailBean) {
        boolean resultFlag;
        if (notifiedServerIdList.contains(mailBean.getServerMessageId())) {
            resultFlag = false;
        } else {
            notifiedServerIdList.add(mailBean.getServerMessageId());
            // Size can exceed 100 only by one and only here, so a single removeFirst keeps the
            // cap.
            if (notifiedServerIdList.size() > 100) {
                notifiedServerIdList.removeFirst();
            }
            resultFlag = true;
        }
        return resultFlag;
    }

    /**
     * Needs a non-empty list, because the success callback calls getFirst. insertMailList returns
     * one result per message, in the same order, and -1 entries are skipped. Each inserted message
     * may raise its own notification, while listeners get a single refresh for the whole batch.
     */
    private void addNewMessagesAndNotify(final LinkedList<MailBean> emailBeanList) {
        dbHelper.insertMailList(emailBeanList, new DbHelper.InsertMailListListener() {
            @Override
            public void success(LinkedList<Long> longList) {
                // Only the first message's account and folder are used for the listener refresh
                // below.
                MailBean mailBean = emailBeanList.getFirst();
                Core.writeLog(TAG, "addNewMessagesAndNotify " + Arrays.toString(longList.toArray()), Log.ASSERT);
                boolean needNotifyListeners = false;
                for (int i = 0; i < longList.size(); i++) {
                    Long result = longList.get(i);
                    // Each notification is built from the message whose row this result is.
                    MailBean newMailBean = emailBeanList.get(i);
                    if (result != -1) {
                        needNotifyListeners = true;
                        if (isAppMinimized()) {
                        } else {
                            String currentAccount = prefsManager.loadText("user", "current_account");
                            String currentFolder = prefsManager.loadText("user_to_folder", currentAccount);
                            if (!mailBean.getFolder().equals(currentFolder) || !mailBean.getAccountEmailAdress().equals(currentAccount)) {
                            }
                        }
                        // The id is recorded before the own-address test, so a message the user
                        // sent still fills a slot in the history.
                        boolean needNotification = checkAnotherFoldersNotif(newMailBean);
                        // A message whose sender address equals the account's own address never
                        // notifies, even the first time it is seen.
                        if(newMailBean.getAccountEmailAdress().equals(newMailBean.getEmailAdress())){
                            needNotification = false;
                        }
                        if (needNotification) {
                            createNotification(newMailBean);
                        }
                    }
                }
                // Listeners refresh once, and only when at least one row was inserted; a batch in
                // which every result was -1 changes nothing on screen.
                if (needNotifyListeners) {
                    notifyConnectionServiceListener(mailBean);
                }
            }

            @Override
            public void error(Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    /**
     * Reads only the account address and folder from the bean, which is why startSynchronization
     * can pass a bean holding just those two fields.
     */
    private void notifyConnectionServiceListener(MailBean mailBean) {
        Core.writeLog(TAG, "notifyConnectionServiceListener " + mailBean.getFolder());
        for (ConnectionServiceListenerI connectionServiceListenerI : getListenerByClass(ConnectionServiceListenerI.class)) {
            // Each listener refreshes the mail list of that folder and then the folder list.
            connectionServiceListenerI.refreshMailsList(mailBean.getAccountEmailAdress(), mailBean.getFolder());
            connectionServiceListenerI.refreshFoldersList();
        }
    }

    /**
     * Polls every folder stored for one account. The first local message, which synchronizeFolder
     * treats as the newest, and the folder's stored message count go to receiveNewMessagesOp as
     * the reference point. A folder with no stored mail is skipped, so polling never fills an
     * empty folder.
     */
    private void checkNewMessages(final String email) {
        dbHelper.getFoldersList(email, new DbHelper.GetFolderListListener() {
            @Override
            public void success(LinkedList<MailsFolder> mailsFolders) {
                for (final MailsFolder mailsFolder : mailsFolders) {
                    dbHelper.getMailList(email, mailsFolder.getFolderName(), new DbHelper.GetMailListListener() {

                        @Override
                        public void success(LinkedList<MailBean> list) {
                            if (!list.isEmpty()) {
                                connectionManagerI.receiveNewMessagesOp(
                                        email,
                                        mailsFolder.getFolderName(),
                                        list.getFirst(),
                                        mailsFolder.getMessagesCount(),
                                        new ReceivingMessagesListener() {

                                            @Override
                                            public void succeeded(LinkedList<MailBean> emailBeanList, int newCountMessages, boolean end) {
                                                // Delegates to the two-argument form below; the new
                                                // message count is not used.
                                                succeeded(emailBeanList, end);
                                            }

                                            public void succeeded(LinkedList<MailBean> emailBeanList, boolean end) {
                                                if (emailBeanList != null && !emailBeanList.isEmpty()) {
                                                    addNewMessagesAndNotify(emailBeanList);
                                                    // Synchronization runs only after the last batch,
                                                    // marked by end, and only if that batch was
                                                    // non-empty, because the test for content comes
                                                    // first.
                                                    if (end) {
                                                        synchronizeFolder(email, mailsFolder.getFolderName(), new DataCallback<Void>() {
                                                            @Override
                                                            public void success(Void aVoid) {
                                                            }

                                                            @Override
                                                            public void error(final Exception e) {
                                                                Core.writeLogError(TAG, e);
                                                            }
                                                        });
                                                    }
                                                }
                                            }

                                            @Override
                                            public void failed(Exception e) {
                                                Core.writeLogError(TAG, e);
                                            }
                                        }, false);
                            }
                        }

                        @Override
                        public void error(Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    });

                }
            }

            @Override
            public void error(final Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    /**
     * Runs only when the "synchronization" preference is on. When it is off, the callback reports
     * success at once. An empty local folder reports success at once, with nothing to compare.
     */
    @Override
    public void synchronizeFolder(final String email, final String mailsFolder, final DataCallback<Void> dataCallback) {
        if (prefsManager.loadBoolean("user", "synchronization")) {
            dbHelper.getMailList(email, mailsFolder, new DbHelper.GetMailListListener() {
                @Override
                public void success(LinkedList<MailBean> mailBeanLinkedList) {
                    if (mailBeanLinkedList.isEmpty()) {
                        dataCallback.success(null);
                    } else {
                        // The last entry is passed as the oldest message and the first as the
                        // newest, matching the parameter order of startSynchronization.
                        startSynchronization(email, mailsFolder, mailBeanLinkedList.getLast(),
                                mailBeanLinkedList.getFirst(), new SynchronizeFolderListener() {

                                    @Override
                                    public void succeeded(LinkedList<MailBean> folderList) {
                                        dataCallback.success(null);
                                    }

                                    @Override
                                    public void failed(Exception exception) {
                                        // Failures are both reported to the caller and logged.
                                        dataCallback.error(exception);
                                        Core.writeLogError(TAG, exception);
                                    }
                                });
                    }

                }

                @Override
                public void error(Exception e) {
                    dataCallback.error(e);
                }
            });
        } else {
            dataCallback.success(null);
        }
    }

    @Override
    public void receiveAlarm() {
        Core.writeLog(TAG, "receiveAlarm ", Log.ASSERT);
        // Runs on a new thread so the database requests for all accounts start away from the
        // caller's thread. This needs accountList to be loaded already.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (AccountBean accountBean : accountList) {
                    checkNewMessages(accountBean.getEmail());
                }
            }
        }).start();
    }

    @Override
    public void changeNetworkStatus(NetworkInfo activeNetwork) {
        Core.writeLog(TAG, "changeNetworkStatus ", Log.ASSERT);
        // Network changes matter only to an instance launched from an activity, the only kind that
        // keeps push listeners.
        if (launchFromActivity) {
            // Only Wi-Fi or mobile networks count. A null network, meaning no connection, does
            // nothing.
            if (activeNetwork != null && (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)) {
                for (final AccountBean accountBean : accountList) {
                    // Folders come from the database here, not from the server, so listeners are
                    // re-attached for folders already stored.
                    dbHelper.getFoldersList(accountBean.getEmail(), new DbHelper.GetFolderListListener() {
                        @Override
                        public void success(LinkedList<MailsFolder> foldersList) {
                            for (final MailsFolder mailsFolder : foldersList) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        startInboxListener(accountBean.getEmail(), mailsFolder.getFolderName());
                                    }
                                }).start();
                            }
                        }

                        @Override
                        public void error(Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    });

                }
            }
        }
    }

    @Override
    public void closeConnections() {
        // Before the first account load accountList is null, and there is nothing to close.
        if (accountList != null) {
            for (AccountBean accountBean : accountList) {
                connectionManagerI.closeConnections(accountBean.getEmail());
            }
        }
    }

    @Override
    public void deleteEmail(final String accountId, final String folder, final String serverMessageId) {
        // The server delete and the local removal below run independently. The local row is
        // removed and lists refresh without waiting for the server, whose failure is only logged.
        connectionManagerI.deleteMail(accountId, folder, serverMessageId, new UniversalServerListener() {
            @Override
            public void success() {
            }

            @Override
            public void error(String message) {
                Core.writeLogError(TAG, new Exception(message));
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is removed by its server id; the trailing true is passed through to
                // removeMail.
                dbHelper.removeMail(new String[]{serverMessageId}, new ProcessListener() {
                    @Override
                    public void success() {
                        // Both pager fragments and connection listeners refresh, the latter for
                        // the account and folder of the deleted message.
                        for (MailsPagerFragmentI mailsPagerFragmentI : getListenerByClass(MailsPagerFragmentI.class)) {
                            mailsPagerFragmentI.refreshList();
                        }
                        for (ConnectionServiceListenerI connectionServiceListenerI : getListenerByClass(ConnectionServiceListenerI.class)) {
                            connectionServiceListenerI.refreshMailsList(accountId, folder);
                        }
                    }

                    @Override
                    public void error(Exception e) {
                        Core.writeLogError(TAG, e);
                    }
                }, true);
            }
        }).start();

    }

    /**
     * Looks up the message's folder and uses the folder's row id as the notification id, so each
     * folder shows at most one notification and a newer message replaces the older one. A failed
     * folder lookup is only logged, and no notification is shown.
     */
    private void createNotification(final MailBean mailBean) {
        dbHelper.getFolderByName(mailBean.getAccountEmailAdress(), mailBean.getFolder(), new DbHelper.GetFolderByNameListener() {

            @Override
            public void success(MailsFolder mailsFolder) {

                final int base = 1000;
                Random rand = new Random();
                // consecutive request codes after one random start, so the actions don't share a PendingIntent
                int id = rand.nextInt(10000) + base;
                // The long row id is cast to int; the same value also serves as the content
                // intent's request code below.
                int notifId = (int) mailsFolder.getId();

                Core.writeLog(TAG, "create notif " + notifId + " for " + mailBean.getAccountEmailAdress() + " " + mailBean.getFolder(), Log.ASSERT);

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                id++;
                // Every extra is a string, the notification id included, so the receiving activity
                // must parse it back into a number.
                final PendingIntent answerPIntent = createPendingIntent(createIntent(new String[]{"SERVER_MESSAGE_ID", "NOTIFICATION_ID", "ACCOUNT", "FOLDER", "ACTION"},
                        new String[]{mailBean.getServerMessageId(), Integer.toString(notifId), mailBean.getAccountEmailAdress(), mailBean.getFolder(), "ANSWER"}), id);

                id++;
                final PendingIntent openLetterPIntent = createPendingIntent(createIntent(new String[]{"SERVER_MESSAGE_ID", "NOTIFICATION_ID", "ACCOUNT", "FOLDER", "ACTION"},
                        new String[]{mailBean.getServerMessageId(), Integer.toString(notifId), mailBean.getAccountEmailAdress(), mailBean.getFolder(), "READ"}), id);

                id++;
                final PendingIntent garbagePIntent = createPendingIntent(createIntent(new String[]{"SERVER_MESSAGE_ID", "NOTIFICATION_ID", "ACCOUNT", "FOLDER", "ACTION"},
                        new String[]{mailBean.getServerMessageId(), Integer.toString(notifId), mailBean.getAccountEmailAdress(), mailBean.getFolder(), "REMOVE"}), id);

// Build notification
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                        .setContentTitle(mailBean.getHeader())
                        .setContentText(getResources().getString(R.string.to) + " " + mailBean.getAccountEmailAdress())
                        .addAction(R.drawable.reply_all, getResources().getString(R.string.answer),
                                answerPIntent)
                        .addAction(R.drawable.open_letter_read_email, getResources().getString(R.string.read),
                                openLetterPIntent)
                        .addAction(R.drawable.garbage, getResources().getString(R.string.remove),
                                garbagePIntent)
                        .setContentInfo(mailBean.getFolder())
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                        .setSmallIcon(R.drawable.small_convert)
                        .setContentIntent(createPendingIntent(createIntent(new String[]{"ACCOUNT", "FOLDER"}, new String[]{mailBean.getAccountEmailAdress(), mailBean.getFolder()}), notifId))
                        .setSound(uri).setAutoCancel(true);

                // Wearable actions and background are added only on API 20 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    NotificationCompat.WearableExtender wearableExtender =
                            new NotificationCompat.WearableExtender()
                                    .setBackground(createWearBitmap(50, 50))
                                    .addAction(new NotificationCompat.Action.Builder(
                                            R.drawable.wear_reply_all,
                                            getResources().getString(R.string.answer),
                                            answerPIntent).build())
                                    .addAction(new NotificationCompat.Action.Builder(
                                            R.drawable.wear_letter,
                                            getResources().getString(R.string.read),
                                            openLetterPIntent).build())
                                    .addAction(new NotificationCompat.Action.Builder(
                                            R.drawable.wear_trash,
                                            getResources().getString(R.string.remove),
                                            garbagePIntent).build());
                    notificationBuilder.extend(wearableExtender);
                }
// Build the notification and issues it with notification manager.
                Notification myNotification = notificationBuilder.build();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // notify with an id already showing replaces that notification rather than
                // stacking a new one.
                notificationManager.notify(notifId, myNotification);
            }

            @Override
            public void error(final Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    /**
     * Returns a new width by height bitmap filled with a diagonal green-to-blue gradient, used as
     * the wearable background. The gradient spans exactly the drawn rectangle, so the MIRROR mode
     * never repeats within it.
     */
    public static Bitmap createWearBitmap(final int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        LinearGradient gradient = new LinearGradient(0, 0, width, height, Color.GREEN,   //Start Color
                Color.BLUE, //End Color
                Shader.TileMode.MIRROR);

        paint.setShader(gradient);

        canvas.drawRect(0, 0, width, height, paint);

        return bitmap;
    }

    private Shader createShader() {
        final int width = 100;
        final int height = 20;
        LinearGradient shader = new LinearGradient(0, 0, width, height, Color.RED,   //Start Color
                Color.GREEN, //End Color
                Shader.TileMode.MIRROR);

        return shader;
    }

    private PendingIntent createPendingIntent(Intent resultIntent, int id) {
        // PendingIntent equality ignores extras, and every intent here targets the same activity,
        // so the request code alone keeps them apart. FLAG_UPDATE_CURRENT replaces the extras of
        // an existing PendingIntent with the same code, so a reused code points to the newest
        // message.
        return PendingIntent.getActivity(getApplicationContext(), id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pairs names with values by index. values must be at least as long as names, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private Intent createIntent(String[] names, String[] values) {
        Intent intent = new Intent(getApplicationContext(), AppBackActivity.class);
        // CLEAR_TOP brings an existing AppBackActivity forward and finishes the activities above
        // it, rather than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Assign action for wearable is part of the intent
        for (int i = 0; i < names.length; i++) {
            intent.putExtra(names[i], values[i]);
        }
        return intent;
    }

    @Override
    public void settingsRefreshed(SettingsBean settingsBean) {
        Core.writeLog(TAG, "settingsRefreshed", Log.ASSERT);
        // startAlarm reads the new interval and either replaces the alarm or, for zero, cancels
        // it.
        if (settingsBean.isPingIntervalChanged()) {
            startAlarm();
        }
        // Only the account list is replaced here; this method opens no connections and starts no
        // listeners.
        if (settingsBean.isRefreshAccountsList()) {
            dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
                @Override
                public void success(LinkedList<AccountBean> accountBeanLinkedList) {
                    accountList = accountBeanLinkedList;
                    for (AccountBean accountBean : accountList) {
                        Core.writeLog(TAG, accountBean.getEmail());
                        Core.writeLog(TAG, accountBean.getPgpId());
                    }
                }

                @Override
                public void error(Exception e) {
                    Core.writeLogError(TAG, e);
                }
            });
        }
    }

    /**
     * Sends the oldest and newest local messages to the server's folder synchronization. An empty
     * server result clears the local folder. Otherwise synchronizeMailList decides which messages
     * to fetch; their message numbers are fetched, inserted, and listeners refresh after the last
     * batch. The caller's listener hears success before these local steps finish.
     */
    private void startSynchronization(final String accountId, final String folder, MailBean mailBeanOldest, MailBean mailBeanNewest, final SynchronizeFolderListener synchronizeFolderListener) {
        Core.writeLog(TAG, "startSynchronization");
        connectionManagerI.synchronizeFolder(accountId, folder, mailBeanOldest, mailBeanNewest, new SynchronizeFolderListener() {
            // A helper on this anonymous listener, not an override. It inserts one fetched batch
            // and refreshes listeners only when end marks the last batch; an empty batch is
            // skipped.
            public void receivingMessagesListenerSucceed(final LinkedList<MailBean> emailBeanList, final boolean end) {
                if (!emailBeanList.isEmpty()) {
                    dbHelper.insertMailList(emailBeanList, new DbHelper.InsertMailListListener() {
                        @Override
                        public void success(LinkedList<Long> longList) {
                            if (end) {
                                notifyConnectionServiceListener(emailBeanList.getFirst());
                            }
                        }

                        @Override
                        public void error(final Exception e) {
                            Core.writeLogError(TAG, e);
                            synchronizeFolderListener.failed(e);
                        }
                    });
                }
            }

            @Override
            public void succeeded(LinkedList<MailBean> folderList) {
                // Success is reported first, so the caller's success does not mean the local
                // database has been reconciled yet.
                synchronizeFolderListener.succeeded(folderList);
                if (folderList.isEmpty()) {
                    dbHelper.removeAllMailsInFolder(accountId, folder, new ProcessListener() {

                        @Override
                        public void success() {
                            // A bean with only folder and account set is enough for
                            // notifyConnectionServiceListener.
                            MailBean mailBean = new MailBean();
                            mailBean.setFolder(folder);
                            mailBean.setAccountEmailAdress(accountId);
                            notifyConnectionServiceListener(mailBean);
                        }

                        @Override
                        public void error(Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    });
                } else {
                    dbHelper.synchronizeMailList(folderList, new DbHelper.SynchronizeMailListListener() {

                        @Override
                        public void success(Collection<MailBean> mailBeans) {
                            // Message numbers are collected in the collection's iteration order
                            // and all fetched in one request.
                            int[] messageNumbers = new int[mailBeans.size()];
                            int i = 0;
                            for (MailBean mailBean : mailBeans) {
                                messageNumbers[i++] = mailBean.getMessageNumber();
                            }
                            // With nothing to fetch, listeners refresh at once, using the oldest
                            // local message for its account and folder.
                            if (mailBeans.isEmpty()) {
                                notifyConnectionServiceListener(mailBeanOldest);
                            } else {
                                connectionManagerI.receiveMessagesOp(accountId,
                                        folder,
                                        messageNumbers,
                                        new ReceivingMessagesListener() {

                                            @Override
                                            public void succeeded(LinkedList<MailBean> emailBeanList,
                                                                  int newCountMessages, boolean end) {
                                                receivingMessagesListenerSucceed(emailBeanList, end);
                                            }

                                            @Override
                                            public void failed(Exception e) {
                                                // Fetch failures are wrapped and logged only; the
                                                // caller's listener has already been told of
                                                // success.
                                                Core.writeLogError(TAG, new Exception(e));
                                            }
                                        });
                            }
                        }

                        @Override
                        public void error(final Exception e) {
                            synchronizeFolderListener.failed(e);
                            Core.writeLogError(TAG, e);
                        }
                    });
                }
            }

            @Override
            public void failed(Exception exception) {
                synchronizeFolderListener.failed(exception);
                Core.writeLogError(TAG, exception);
            }
        });
    }

    /**
     * Wipes the database directory, shared_prefs and the liba directory where gpg keeps its keyring,
     * then asks the current activity to exit. Only the direct files in each directory are deleted,
     * not nested content, so the installed gpg in liba/bin stays.
     */
    @Override
    public void startDestroingDb() {
        // The package info supplies the package name and data directory for two of the paths
        // below.
        PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo packageinfo = null;
        try {
            packageinfo = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Core.writeLogError(TAG,e);
        }
        // The parent of the database file is the whole databases directory, so every file in it is
        // deleted, not just this database.
        deleteFilesInDir(getApplicationContext().getDatabasePath("emailsecureDb3").getParentFile());
        // The path is the GPGManager.PROJECTS_FOLDER prefix, the package name, then liba.
        deleteFilesInDir(new File(GPGManager.PROJECTS_FOLDER + packageinfo.applicationInfo.packageName, "liba"));
        deleteFilesInDir(new File(packageinfo.applicationInfo.dataDir, "shared_prefs"));
        try {
            // A failure to reach or close the current activity is only logged, after the files are
            // already gone.
            getCurrentActivity().exitApp();
        } catch (Exception e) {
            Core.writeLogError(TAG,e);
        }
    }

    /**
     * Deletes each entry that list() returns and ignores the boolean that delete reports. A
     * non-empty subdirectory therefore stays. If the directory is missing, list() returns null,
     * reading its length throws, and the outer catch only logs.
     */
    void deleteFilesInDir(File destroyDir) {
        try {
            String[] children = destroyDir.list();
            Core.writeLog(TAG, Arrays.toString(children), Log.ASSERT);
            for (int i = 0; i < children.length; i++) {
                try {
                    new File(destroyDir, children[i]).delete();
                } catch (Exception e) {

                    // Catching per entry lets the loop go on to the remaining files after one
                    // delete throws.
                    Core.writeLogError(TAG, e);
                }
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

}
