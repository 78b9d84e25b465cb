/*
 * Adds a fake-password field to key-fetching fragments and stores its value in preferences after a
 * PGP password succeeds. initFields must run before pgpPasswordResultOk, since it sets
 * fakePasswordExist and looks up the text field that the latter reads.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.elratra.emailsecure.R;

public abstract class FetchingKeyFragments extends PolymorphFragment {
    private static final String TAG = FetchingKeyFragments.class.getSimpleName();

    protected boolean fakePasswordExist;
    protected LinearLayout fragment_key_generation_fake_password_fl;
    protected EditText fragment_key_generation_fake_password_et;

    protected void initActions(View v) {

    }

    protected void initFields(View v) {
        fragment_key_generation_fake_password_fl = (LinearLayout) v.findViewById(R.id.fragment_key_generation_fake_password_fl);
        String fake_password = prefsManager.loadText("user", "fake_password");
        // An empty stored value counts as no fake password, so the field is shown and its input is
        // used.
        fakePasswordExist = !fake_password.isEmpty();
        int visibility = fakePasswordExist ? View.GONE : View.VISIBLE;
        fragment_key_generation_fake_password_fl.setVisibility(visibility);
        fragment_key_generation_fake_password_et = (EditText) v.findViewById(R.id.fragment_key_generation_fake_password_et);
    }

    protected void pgpPasswordResultOk() {
        // Saves only when the field was shown, so an existing fake password is never overwritten
        // here; saving an empty entry keeps the field visible next time.
        if (!fakePasswordExist) {
            String fake_password = fragment_key_generation_fake_password_et.getText().toString();
            prefsManager.saveText("user", "fake_password", fake_password);
        }

    }
}
