/*
 * Base Android service that registers itself with the application's Core object when created and
 * removes itself when destroyed, so Core can find and reach running services. Subclasses get a
 * Handler on the main thread, their own runtime class as a log tag, and collaborators injected
 * through setters. onBind returns null, so the service can only be started, never bound.
 */
package com.elratra.emailsecure.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.elratra.emailmodule.ConnectionManagerI;
import com.elratra.emailsecure.activities.BaseAppCompatActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.PrefsManager;
import com.elratra.emailsecure.model.Core;
import com.elratra.gpgmodule.GPGManagerI;

import java.util.ArrayList;

public class BaseService extends Service {
    private Core core;

    protected Handler handler;
    /**
     * Runtime subclass, set in onCreate, so log output names the concrete service.
     */
    protected Class tag;
    protected GPGManagerI gpgManagerI;
    protected PrefsManager prefsManager;
    protected ConnectionManagerI connectionManagerI;
    protected int uniqueId;
    protected DbHelper dbHelper;

    public void setGpgManagerI(GPGManagerI gpgManagerI) {
        this.gpgManagerI = gpgManagerI;
    }

    public void setPrefsManager(PrefsManager prefsManager) {
        this.prefsManager = prefsManager;
    }

    public void setConnectionManagerI(ConnectionManagerI connectionManagerI) {
        this.connectionManagerI = connectionManagerI;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setDbHelper(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Reads core without a null check, so this is only valid after onCreate has run.
     */
    public boolean isAppMinimized(){
        return core.isAppMinimized();
    }

    public BaseAppCompatActivity getCurrentActivity() {
        return (core != null) ? core.getCurrentActivity() : null;
    }

    @Override
    public void onCreate() {
        // The application object must be a Core, or this cast throws ClassCastException.
        core = ((Core) getApplicationContext());
        // Registered first so Core can reach this service as soon as it exists; onDestroy undoes
        // this.
        core.addToServicesMap(this);
        handler = new Handler();
        tag = getClass();
        super.onCreate();
    }

    /**
     * Delegates to Core's registry and returns the registered objects of type c.
     */
    protected <T> ArrayList<T> getListenerByClass(Class<T> c) {
        return core.getListenerByClass(c);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        core.removeFromServicesMap(this);
        super.onDestroy();
    }

    public void stopBaseService (){
        stopSelf();
    }
}
