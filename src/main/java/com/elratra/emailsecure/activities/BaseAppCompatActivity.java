/*
 * Abstract base for the app's activities. onCreate registers each activity with the Core
 * application object and creates the main-thread Handler that the other helpers post to, so
 * fragment swaps, toasts and shutdown can be requested from any thread. It tracks alive and paused
 * flags through lifecycle callbacks and builds a shared header with left and right buttons. File
 * chooser results are routed back to the requesting fragment by using that fragment's unique id as
 * the request code.
 */
package com.elratra.emailsecure.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elratra.emailmodule.ConnectionManagerI;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.PrefsManager;
import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.services.BaseService;
import com.elratra.filechooser.FileChooserActivity;
import com.elratra.gpgmodule.GPGManagerI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public abstract class BaseAppCompatActivity extends AppCompatActivity {

    private static final String TAG = BaseAppCompatActivity.class.getSimpleName();
    /**
     * True from onCreate until onDestroy; exitApp reads it so that it finishes only activities not
     * yet destroyed.
     */
    private boolean alive;
    private boolean paused;
    protected int uniqueId;
    protected Handler handler;
    protected DbHelper dbHelper;
    protected PrefsManager prefsManager;
    protected GPGManagerI gpgManagerI;
    protected ConnectionManagerI connectionManagerI;
    protected Class tag;
    private Core core;
    /**
     * Screen width in density-independent pixels, computed once in onCreate and used by
     * checkOrientation.
     */
    private float dpWidth;
    /**
     * Fragments waiting for a file chooser result, keyed by the request code, which is each
     * fragment's unique id.
     */
    private HashMap<Integer, BaseSwipingFragment> waitingFileFragmentsMap;
    protected RelativeLayout header_template_left_rl;
    protected RelativeLayout header_template_right_rl;
    protected RelativeLayout header_template_aditional_rl;

    public void setConnectionManagerI(ConnectionManagerI connectionManagerI) {
        this.connectionManagerI = connectionManagerI;
    }

    public void setPrefsManager(PrefsManager prefsManager) {
        this.prefsManager = prefsManager;
    }

    public void setGpgManagerI(GPGManagerI gpgManagerI) {
        this.gpgManagerI = gpgManagerI;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setDbHelper(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isAppMinimized() {
        return core.isAppMinimized();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Assumes the application object is Core; any other Application class makes this cast
        // throw ClassCastException.
        core = (Core) getApplicationContext();
        // Created in onCreate, on the main thread, so it posts to the main looper; every helper
        // below that posts Runnables relies on this.
        handler = new Handler();
        core.addToActivitiesMap(this);
        tag = getClass();
        waitingFileFragmentsMap = new HashMap<>();
        alive = true;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // For example, 1080 pixels at density 3.0 give 360 dp, and 1200 pixels at density 2.0 give
        // 600 dp.
        dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        super.onCreate(savedInstanceState);
    }

    /**
     * Reports landscape only when the screen is at least 600 dp wide and currently in landscape;
     * otherwise portrait, so a 360 dp phone turned sideways still gets portrait while a 600 dp
     * tablet in landscape gets landscape.
     */
    public int checkOrientation() {
        int screenOrientation;
        if(dpWidth >= 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            screenOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else{
            screenOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return screenOrientation;
    }

    /**
     * Posted to the handler so that Core.finishApp runs on the main thread even when called from a
     * worker.
     */
    public void finishApp() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                core.finishApp();
            }
        });
    }

    /**
     * Expects the layout set by setContentView to contain the header views; if one is missing, the
     * exception is caught and logged and the rest of the header setup is skipped.
     */
    protected void initHeader(int leftLayoutVisibility, int centerLayoutVisibility, int rightLayoutVisibility, String text) {
        try {
            header_template_left_rl = (RelativeLayout) findViewById(R.id.header_template_left_rl);
            header_template_right_rl = (RelativeLayout) findViewById(R.id.header_template_right_rl);
            header_template_aditional_rl = (RelativeLayout) findViewById(R.id.header_template_aditional_rl);
            TextView header_template_tv = (TextView) findViewById(R.id.header_template_tv);
            header_template_tv.setText(text);

            header_template_left_rl.setVisibility(leftLayoutVisibility);
            header_template_left_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerLeftButtonClicked();
                }
            });

            header_template_right_rl.setVisibility(rightLayoutVisibility);
            header_template_right_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    headerRightButtonClicked();
                }
            });

            header_template_aditional_rl.setVisibility(View.GONE);

            header_template_tv.setVisibility(centerLayoutVisibility);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * The default left-button action closes the activity; subclasses can override it.
     */
    protected void headerLeftButtonClicked() {
        finish();
    }

    /**
     * The right button does nothing unless a subclass overrides this.
     */
    protected void headerRightButtonClicked() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        paused = false;
        // paused is cleared first, so isPaused already reads false while Core handles the resume.
        core.onActivityResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    /**
     * Posts the replacement so it can be called off the main thread; commitAllowingStateLoss
     * avoids the exception commit throws after the state is saved, at the cost of losing the
     * change on restore.
     */
    public void fragmentsReplacer(final int id, final Fragment fragment) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(id, fragment);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Posted to the main thread so workers can show toasts; errors while showing are logged, not
     * thrown.
     */
    protected void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(BaseAppCompatActivity.this, text, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }

    /**
     * Registers the fragment under its unique id and launches FileChooserActivity with that id as
     * the request code. A non-null saveFileName selects SAVE_FILE_FRAGMENT mode and passes the
     * name as FILE_NAME; null selects LOAD_FILE_FRAGMENT.
     */
    public void startFileChooser(BaseSwipingFragment waitingFileFragment, String saveFileName) {
        int code = waitingFileFragment.getUniqueId();
        waitingFileFragmentsMap.put(code, waitingFileFragment);
        Intent intent = new Intent(this, FileChooserActivity.class);
        String mode;
        if (saveFileName != null) {
            mode = "SAVE_FILE_FRAGMENT";
            intent.putExtra("FILE_NAME", saveFileName);
        } else {
            mode = "LOAD_FILE_FRAGMENT";
        }
        intent.putExtra("MODE", mode);
        startActivityForResult(intent, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Looks up the fragment that started this request; an unknown request code is only logged.
        BaseSwipingFragment waitingFileFragment = waitingFileFragmentsMap.get(requestCode);
        if (waitingFileFragment == null) {
            Core.writeLogError(TAG, new Exception("error, waitingFileFragment == null"));
        } else if (resultCode == RESULT_OK) {
            String action = data.getStringExtra("ACTION");
            String answer = data.getStringExtra("ANSWER");
            // The chooser's ACTION extra selects the callback and ANSWER is its argument;
            // ERROR_ACTION wraps ANSWER in an Exception, and any other action is ignored.
            if ("FILE_CLICKED".equals(action)) {
                waitingFileFragment.chosedFile(answer);
            } else if ("FILE_CREATED".equals(action)) {
                waitingFileFragment.createdFile(answer);
            } else if ("ERROR_ACTION".equals(action)) {
                waitingFileFragment.fileChooserException(new Exception(answer));
            }
        } else {
            // A cancelled or failed chooser still reaches the fragment, as an exception naming the
            // result code, for example "error, resultCode 0" for RESULT_CANCELED.
            waitingFileFragment.fileChooserException(new Exception("error, resultCode " + resultCode));
        }
    }

    protected <T> ArrayList<T> getListenerByClass(Class<T> listenerClass) {
        return core.getListenerByClass(listenerClass);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Shuts the app down in three steps: on the main thread it finishes every live registered
     * activity and stops every BaseService, then a worker thread waits two seconds, then
     * System.exit(0) runs on the main thread.
     */
    public void exitApp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BaseAppCompatActivity baseAppCompatActivity : getListenerByClass(BaseAppCompatActivity.class)) {
                            if (baseAppCompatActivity.isAlive()) {
                                baseAppCompatActivity.finish();
                            }
                        }

                        for (BaseService listener : getListenerByClass(BaseService.class)) {
                            listener.stopBaseService();
                        }
                    }
                });
                try {
                    // The pause gives finishing activities and stopping services time to run
                    // before the process exits.
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                });
            }
        }).start();
    }

    protected void clearActivityStackTo(Class classToActivity, ClearActivityStackListener clearActivityStackListener) {
        core.clearActivityStackTo(classToActivity, clearActivityStackListener);
    }

    /**
     * Copies the database file emailsecureDb3 into the app's external files directory under the
     * same name; failures are logged, not thrown.
     */
    public void sendDbFile() {
        try {
            File input = getDatabasePath("emailsecureDb3");
            File output = new File(getExternalFilesDir(null), "emailsecureDb3");
            dbCopy(input, output);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
        }
    }

    /**
     * Streams input to output in 1024-byte chunks until read reports end of file; an existing
     * output file is overwritten.
     */
    public void dbCopy(File input, File output) throws Exception {
        InputStream in = new FileInputStream(input);
        OutputStream out = new FileOutputStream(output);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }
}
