/*
 * Builds one set of shared collaborators from a context: preferences, connection manager, database
 * helper, GPG manager and a PGP password map. The constructor wires the password map into the
 * database helper, and each getter hands out the same instance it holds rather than a new one. The
 * refreshed-folder set and the minimized flag are plain mutable state that callers read and
 * change.
 */
package com.elratra.emailsecure.model;

import android.content.Context;

import com.elratra.emailmodule.ConnectionManager;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.PrefsManager;
import com.elratra.gpgmodule.GPGManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppBean {

    private Context applicationContext;
    /**
     * HashSet membership depends on how MailsFolder defines equals and hashCode.
     */
    private Set<MailsFolder> refreshedFolder = new HashSet<>();
    private PrefsManager prefsManager;
    private ConnectionManager connectionManager;
    private DbHelper dbHelper;
    private GPGManager gpgManager;
    private HashMap<String, String> pgpPasswordsMap;
    private Boolean appMinimized;

    private ThreadPoolExecutor executor;

    public AppBean(Context context) {
        applicationContext = context;
        prefsManager = new PrefsManager(context);
        connectionManager = new ConnectionManager();
        dbHelper = new DbHelper(context);
        gpgManager = new GPGManager(context);
        pgpPasswordsMap = new HashMap<>();
        // Passes the same map instance that getPgpPasswordsMap returns.
        dbHelper.setPgpPasswordsMap(pgpPasswordsMap);

        // The pool size is twice the core count for both core and maximum threads, so 4 cores give
        // 8 threads.
        int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
        executor = new ThreadPoolExecutor(NUMBER_OF_CORES * 2, NUMBER_OF_CORES * 2, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.shutdown();
    }

    /**
     * Returns null until setAppMinimized is called, because the Boolean field has no initial
     * value.
     */
    public Boolean isAppMinimized() {
        return appMinimized;
    }

    public void setAppMinimized(Boolean appMinimized) {
        this.appMinimized = appMinimized;
    }

    public HashMap<String, String> getPgpPasswordsMap() {
        return pgpPasswordsMap;
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public GPGManager getGpgManager() {
        return gpgManager;
    }

    public PrefsManager getPrefsManager() {
        return prefsManager;
    }

    /**
     * Returns the live set, so callers' additions and removals change this bean's state.
     */
    public Set<MailsFolder> getRefreshedFolder() {
        return refreshedFolder;
    }
}
