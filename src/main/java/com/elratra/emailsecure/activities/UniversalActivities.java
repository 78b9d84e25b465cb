/*
 * Builds the hosted fragment by reflection from its class name, fills its arguments from the
 * intent extras, then shows it in the single container. Any failure is logged and the activity
 * closes. Such failures include a missing or unknown class name, a class with no public
 * no-argument constructor, and a class that is not a Fragment.
 */
package com.elratra.emailsecure.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.model.Core;

/**
 * Base of the activities that host one fragment named by the FRAGMENT_CLASS_NAME extra. The
 * STRING_DATA, BOOLEAN_DATA or STRING_ARRAY_DATA extra is put into its arguments under the key
 * given by STRING_DATA_KEY, BOOLEAN_DATA_KEY or STRING_ARRAY_DATA_KEY.
 */
public abstract class UniversalActivities extends BaseAppCompatActivity {

    private static final String TAG = UniversalActivities.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_universal);
        Intent intent = getIntent();
        try {
            // Class.forName throws on a null name, so an intent without FRAGMENT_CLASS_NAME ends
            // in the catch block.
            Fragment fragment = (Fragment) Class.forName(intent.getStringExtra("FRAGMENT_CLASS_NAME")).getConstructor().newInstance();
            Bundle bundle = new Bundle();
            if (intent.hasExtra("STRING_DATA_KEY")) {
                bundle.putString(intent.getStringExtra("STRING_DATA_KEY"), intent.getStringExtra("STRING_DATA"));
            }
            // Each key extra is checked on its own, so the bundle may hold any mix of the three; a
            // missing BOOLEAN_DATA reads as false.
            if (intent.hasExtra("BOOLEAN_DATA_KEY")) {
                bundle.putBoolean(intent.getStringExtra("BOOLEAN_DATA_KEY"), intent.getBooleanExtra("BOOLEAN_DATA", false));
            }
            if (intent.hasExtra("STRING_ARRAY_DATA_KEY")) {
                bundle.putStringArrayList(intent.getStringExtra("STRING_ARRAY_DATA_KEY"), intent.getStringArrayListExtra("STRING_ARRAY_DATA"));
            }
            fragment.setArguments(bundle);
            fragmentsReplacer(R.id.activity_universal_fl, fragment);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
            finish();
        }
    }
}
