/*
 * Does all its work in onCreate and finishes at once, so it shows no screen; the caller reads the
 * outcome only from the result code. The target path is built from the PACKAGE_NAME intent extra
 * placed between GPGManager's two folder constants.
 */
package com.elratra.gpgmodule;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs the gpg program from the app's assets at /data/data/PACKAGE_NAME/liba/bin/gpg
 * (GPGManager's gpgPath), makes it executable and finishes with RESULT_OK, or RESULT_CANCELED when
 * it could not.
 */
public class GPGActivity extends Activity {

    private static final String TAG = GPGActivity.class.getSimpleName();

    private static final String ASSET_NAME = "gpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File gpg = new File(GPGManager.PROJECTS_FOLDER + getIntent().getStringExtra("PACKAGE_NAME")
                + GPGManager.GPG_FOLDER);
        try {
            // The return value is ignored; if the folders can't be made, the FileOutputStream
            // throws and the result is RESULT_CANCELED.
            gpg.getParentFile().mkdirs();
            InputStream is = getAssets().open(ASSET_NAME);
            OutputStream os = new FileOutputStream(gpg);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and only n bytes are written so a short last read
            // adds no stale buffer bytes.
            while ((n = is.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            os.close();
            is.close();
            // setExecutable(true, false) grants execute to all users, not only the owner; a false
            // return, meaning the permission didn't change, is reported as RESULT_CANCELED.
            setResult(gpg.setExecutable(true, false) ? RESULT_OK : RESULT_CANCELED);
        } catch (Exception e) {
            CoreGpgModule.writeLogError(TAG, e);
            setResult(RESULT_CANCELED);
        }
        // Runs on both the success and the catch path, so the caller always gets a result.
        finish();
    }
}
