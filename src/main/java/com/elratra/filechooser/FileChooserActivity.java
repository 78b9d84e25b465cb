/*
 * Hosts one file chooser fragment and returns the user's outcome to the caller as an activity
 * result. The launching intent's MODE picks the save or load fragment, and its PATH and FILE_NAME
 * are passed on as fragment arguments. fileClicked, fileCreated and error each set RESULT_OK with
 * ACTION naming the outcome and ANSWER carrying the path or message, then finish. The activity
 * also receives the storage permission result and either repeats the listing or closes.
 */
package com.elratra.filechooser;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FileChooserActivity extends FragmentActivity implements FragmentListener {
    public static final Class TAG = FileChooserActivity.class;
    private BaseFragment currentFragment;

    public static final String FILE_CLICKED = "FILE_CLICKED";
    public static final String FILE_CREATED = "FILE_CREATED";
    public static final String ERROR_ACTION = "ERROR_ACTION";

    public static final String MODE = "MODE";
    public static final String PATH = "PATH";
    public static final String FILE_NAME = "FILE_NAME";

    public static final String ACTION = "ACTION";
    public static final String ANSWER = "ANSWER";

    /**
     * Any MODE other than SAVE_FILE_FRAGMENT, including a missing one, opens the load fragment.
     */
    public static final String LOAD_FILE_FRAGMENT = "LOAD_FILE_FRAGMENT";
    public static final String SAVE_FILE_FRAGMENT = "SAVE_FILE_FRAGMENT";

    /**
     * Request code the fragment passes when asking for write storage permission.
     */
    public final static int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 123;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser_activity);

        handler = new Handler();
        Bundle bundle = getIntent().getExtras();
        // Without extras no fragment is shown and currentFragment stays null.
        if (bundle != null) {
            String path = bundle.getString(PATH);
            String mode = bundle.getString(MODE);
            String fileName = bundle.getString(FILE_NAME);
            fragmentsReplacer(R.id.file_chooser_activity_fl, createFragment(mode, path, fileName));
        }
    }

    private BaseFragment createFragment(String mode, String path, String fileName) {
        BaseFragment fragment;
        if (SAVE_FILE_FRAGMENT.equals(mode)) {
            fragment = new SaveFileFragment();
        } else {
            fragment = new LoadFileFragment();
        }
        // The bundle is attached only when path or fileName is non-null; with neither, the
        // fragment gets no arguments and lists the external storage root.
        Bundle bundle = new Bundle();
        if (path != null) {
            bundle.putString(PATH, path);
            fragment.setArguments(bundle);
        }
        if (fileName != null) {
            bundle.putString(FILE_NAME, fileName);
            fragment.setArguments(bundle);
        }
        // Kept so the permission result can reach the visible fragment.
        currentFragment = fragment;
        return fragment;
    }

    protected void fragmentsReplacer(final int id, final Fragment fragment) {
        // Posted to the handler, so the transaction runs after onCreate has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentManager fm = FileChooserActivity.this.getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                fragmentTransaction.replace(id, fragment);
                fragmentTransaction.commit();
            }
        });
    }

    @Override
    public void fileClicked(String path) {
        Intent intent = new Intent();
        intent.putExtra(ACTION, FILE_CLICKED);
        intent.putExtra(ANSWER, path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void fileCreated(String path) {
        Intent intent = new Intent();
        intent.putExtra(ACTION, FILE_CREATED);
        intent.putExtra(ANSWER, path);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void fileExists(String path) {

    }

    /**
     * Errors also use RESULT_OK, so callers must tell outcomes apart by ACTION, not by result
     * code.
     */
    @Override
    public void error(String error) {
        Intent intent = new Intent();
        intent.putExtra(ACTION, ERROR_ACTION);
        intent.putExtra(ANSWER, error);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first result is checked. A denial or empty results close the activity without
        // setting a result, so the caller gets RESULT_CANCELED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            currentFragment.folderSelected();
        } else {
            finish();
        }
    }
}
