/*
 * Application subclass that creates one AppBean at start-up and injects its shared collaborators
 * into every activity, service and swiping fragment that registers, each getting the next value of
 * one shared id counter. The registries are keyed by runtime class, so each class keeps only its
 * latest instance. The current activity drives the minimized check and stack clearing:
 * clearActivityStackTo sets a target class, and each resume finishes the resumed activity until
 * one of exactly that class resumes, then notifies the listener. getListenerByClass searches all
 * three registries, and finishApp finishes activities, cancels notifications and stops services
 * before exiting the process.
 */
package com.elratra.emailsecure.model;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elratra.emailsecure.activities.AppBackActivity;
import com.elratra.emailsecure.activities.BaseAppCompatActivity;
import com.elratra.emailsecure.activities.ClearActivityStackListener;
import com.elratra.emailsecure.activities.NaviDrawerActivity;
import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;
import com.elratra.emailsecure.services.BaseService;
import com.elratra.emailsecure.services.ConnectionService;
import com.elratra.logger.LoggerDb;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Core extends Application {

    private static final String TAG = Core.class.getSimpleName();

    private static Context context;
    private static LoggerDb loggerDb;

    private ClearActivityStackListener clearActivityStackListener;
    private Class clearActivityStackTo;

    /**
     * One counter for activities, services and fragments, so ids never repeat across the three
     * kinds.
     */
    private int uniqueId;
    /**
     * Keyed by getClass(), so a second instance of the same class replaces the first entry.
     */
    private HashMap<Class, BaseAppCompatActivity> activitiesMap;
    private HashMap<Class, BaseSwipingFragment> swipingFragmentsMap;
    private HashMap<Class, BaseService> servicesMap;
    private BaseAppCompatActivity currentActivity;
    private AppBean appBean;

    public static void writeLog(String TAG, String value) {
        writeLog(TAG, value, Log.ASSERT);
    }

    public static void writeLog(String TAG, String value, int level) {
        String tag = "Emailsecure " + TAG;
    }

    public static void writeLogError(String TAG, Exception e) {
        String tag = "Emailsecure " + TAG;
    }

    public HashMap<Class, BaseAppCompatActivity> getActivitiesMap() {
        return activitiesMap;
    }

    public HashMap<Class, BaseSwipingFragment> getSwipingFragmentsMap() {
        return swipingFragmentsMap;
    }

    @Override
    public void onCreate() {
        // Starts at 1, so the first object registered gets id 1 and the next gets 2.
        uniqueId = 1;
        activitiesMap = new HashMap<>();
        swipingFragmentsMap = new HashMap<>();
        servicesMap = new HashMap<>();
        // Must exist before any registration, since every add method reads its collaborators from
        // appBean.
        appBean = new AppBean(this.getApplicationContext());

        context = this;
        // The logger database file is named "dbLogger" in the app's external files directory.
        loggerDb = new LoggerDb(this, new File(context.getExternalFilesDir(null), "dbLogger").getPath());
        super.onCreate();

        writeLog(TAG, "start app");
    }

    public boolean isAppMinimized() {
        // True when no activity has registered yet or the current one reports being paused.
        return currentActivity == null || currentActivity.isPaused();
    }

    public void addToActivitiesMap(BaseAppCompatActivity activity) {
        activitiesMap.put(activity.getClass(), activity);
        // The most recently registered activity becomes current even before it resumes.
        currentActivity = activity;

        activity.setPrefsManager(appBean.getPrefsManager());
        activity.setUniqueId(uniqueId++);
        activity.setDbHelper(appBean.getDbHelper());
        activity.setGpgManagerI(appBean.getGpgManager());
        activity.setConnectionManagerI(appBean.getConnectionManager());


        if (activity instanceof AppBackActivity) {
            AppBackActivity appBackActivity = (AppBackActivity) activity;
            // The cast holds because entries are keyed by each value's own class.
            NaviDrawerActivity naviDrawerActivity = (NaviDrawerActivity) activitiesMap.get(NaviDrawerActivity.class);

            // An AppBackActivity closes itself if a live NaviDrawerActivity is registered;
            // otherwise it starts the application.
            if (naviDrawerActivity != null && naviDrawerActivity.isAlive())
                appBackActivity.close();
            else
                appBackActivity.startApplication();
        }
    }

    public void onActivityResume(BaseAppCompatActivity activity) {
        currentActivity = activity;
        // While a clear is pending, every resumed activity goes through finishing, so finishing
        // one activity resumes the one below it, and that one is finished in turn.
        if (clearActivityStackTo != null)
            finishing(activity);
    }

    private void finishing(BaseAppCompatActivity activity) {
        try {
            // Compares exact classes, so a subclass of the target is finished, not kept.
            if (activity.getClass() != clearActivityStackTo)
                activity.finish();
            else {
                clearActivityStackTo = null;
                clearActivityStackListener.clearActivityStackSuccess();
            }
        } catch (Exception e) {
            writeLogError(TAG, e);
            // The target is reset before the listener is told, so a failure ends the clear instead
            // of retrying on the next resume.
            clearActivityStackTo = null;
            clearActivityStackListener.clearActivityStackError(e);
        }
    }

    public void clearActivityStackTo(Class clearActivityStackTo, ClearActivityStackListener clearActivityStackListener) {
        this.clearActivityStackTo = clearActivityStackTo;
        this.clearActivityStackListener = clearActivityStackListener;
        // Starts with the current activity; if none is registered, the null getClass() throws
        // inside finishing and the listener receives clearActivityStackError.
        finishing(currentActivity);
    }

    public void removeFromServicesMap(BaseService service) {
        // Removes whatever instance is registered under the service's class, which may be a newer
        // instance than the one passed in.
        servicesMap.remove(service.getClass());
    }

    public void addToServicesMap(BaseService service) {
        servicesMap.put(service.getClass(), service);
        service.setPrefsManager(appBean.getPrefsManager());
        service.setUniqueId(uniqueId++);
        service.setDbHelper(appBean.getDbHelper());
        service.setGpgManagerI(appBean.getGpgManager());
        service.setConnectionManagerI(appBean.getConnectionManager());
    }

    public void addToSwipingFragmentsMap(BaseSwipingFragment fragment) {
        swipingFragmentsMap.put(fragment.getClass(), fragment);
        fragment.setPrefsManager(appBean.getPrefsManager());
        fragment.setUniqueId(uniqueId++);
        fragment.setDbHelper(appBean.getDbHelper());
        fragment.setGpgManagerI(appBean.getGpgManager());
        fragment.setConnectionManagerI(appBean.getConnectionManager());
        // Fragments also get the password map and the AppBean itself, which activities and
        // services do not.
        fragment.setPgpPasswordsMap(appBean.getPgpPasswordsMap());
        fragment.setAppBean(appBean);
    }

    private ArrayList<?> getList(Class cl) {
        ArrayList<Object> result = new ArrayList<>();
        // Results come from fragments, then activities, then services; order within each HashMap
        // is unspecified.
        addInstances(result, swipingFragmentsMap.entrySet().iterator(), cl);
        addInstances(result, activitiesMap.entrySet().iterator(), cl);
        addInstances(result, servicesMap.entrySet().iterator(), cl);
        return result;
    }

    private void addInstances(ArrayList<Object> result, Iterator<?> iterator, Class cl) {
        while (iterator.hasNext()) {
            Map.Entry pair = (Map.Entry)iterator.next();
            // isInstance also matches subclasses and implementers, so asking for an interface
            // returns every registered object implementing it.
            if (cl.isInstance(pair.getValue())) result.add(pair.getValue());
        }
    }

    public <T> ArrayList<T> getListenerByClass(Class<T> cl) {
        // The unchecked cast holds because addInstances only adds elements that passed
        // cl.isInstance.
        return (ArrayList<T>) getList(cl);
    }

    public void receiveAlarm() {
        ConnectionService connectionService = (ConnectionService) servicesMap.get(ConnectionService.class);
        // A registered service gets the alarm directly; otherwise ConnectionService is started
        // with AWAKE_FROM_CORE set to true.
        if(connectionService != null){
            writeLog(TAG, "connectionService != null");
            connectionService.receiveAlarm();
        } else {
            writeLog(TAG, "connectionService == null");
            Intent i = new Intent(this, ConnectionService.class);
            i.putExtra("AWAKE_FROM_CORE", true);
            startService(i);
        }
    }

    public void finishApp() {
        closeActivities();
        closeNotifications();
        closeServices();
        // Ends the process right after the finish and stop requests are issued.
        System.exit(0);
    }

    private void closeServices() {
        Iterator it = servicesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            BaseService baseService = (BaseService)pair.getValue();
            baseService.stopSelf();
        }
    }

    private void closeNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted.
        nMgr.cancelAll();
    }

    private void closeActivities() {
        Iterator it = activitiesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            BaseAppCompatActivity baseAppCompatActivity = (BaseAppCompatActivity)pair.getValue();
            baseAppCompatActivity.finish();
        }
    }

    public BaseAppCompatActivity getCurrentActivity() {
        // Null before any activity registers; otherwise the last activity registered or resumed,
        // which may be paused.
        return currentActivity;
    }
}
