/*
 * Activity for replacing an account's PGP key. onCreate loads the account named by the ACCOUNT_ID
 * extra and, once it arrives, shows FragmentObtainPgpKeys. That fragment's generateKey or
 * importKey callbacks swap in the generation or import fragment in full-screen mode. When either
 * of those succeeds, every registered FragmentAskPgpPasswordListener is told that the key changed
 * and the activity closes.
 */
package com.elratra.emailsecure.activities;

import android.os.Bundle;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.fragments.swiping.FragmentAskPgpPasswordListener;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeysListener;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGeneration;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGenerationListener;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeysListener;
import com.elratra.emailsecure.model.Core;

public class ChangePgpKeyActivity extends BaseAppCompatActivity implements FragmentKeyGenerationListener, FragmentObtainPgpKeysListener, FragmentImportKeysListener {

    private static final String TAG = ChangePgpKeyActivity.class.getSimpleName();
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    private AccountBean accountBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pgp_key);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String accountId = extras.getString(ACCOUNT_ID);
            // The account arrives through a callback, and accountBean stays null until success;
            // generateKey and importKey rely on it, which holds because the fragment that triggers
            // them is shown only after success. dbHelper must already be set when this runs.
            dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
                @Override
                public void success(AccountBean accountBean) {
                    ChangePgpKeyActivity.this.accountBean = accountBean;
                    fragmentsReplacer(R.id.activity_change_pgp_key_fl, new FragmentObtainPgpKeys());
                }

                @Override
                public void error(Exception e) {
                    // On a load error nothing is placed in the container and the activity stays
                    // open.
                    Core.writeLogError(TAG, e);
                }
            });
        } else {
            // Without extras there is no account to work on, so the activity logs the problem and
            // closes.
            Core.writeLogError(TAG, new Exception("accountId = null"));
            finish();
        }
    }

    @Override
    public void keyImportingSuccessful() {
        // Notifies every registered password prompt listener of the new key before the activity
        // closes.
        for(FragmentAskPgpPasswordListener listener : getListenerByClass(FragmentAskPgpPasswordListener.class)){
            listener.keyChanged();
        }
        finish();
    }

    @Override
    public void keyGenerationSuccessful() {
        for(FragmentAskPgpPasswordListener listener : getListenerByClass(FragmentAskPgpPasswordListener.class)){
            listener.keyChanged();
        }
        finish();
    }

    @Override
    public void generateKey() {
        Bundle args = new Bundle();
        args.putString("MODE", "FULLSCREEN_MODE");
        // The account's email address is passed as ACCOUNT_ID, so the fragment identifies the
        // account by its email.
        args.putString("ACCOUNT_ID", accountBean.getEmail());
        FragmentKeyGeneration fragmentKeyGeneration = new FragmentKeyGeneration();
        fragmentKeyGeneration.setArguments(args);
        fragmentsReplacer(R.id.activity_change_pgp_key_fl, fragmentKeyGeneration);
    }

    @Override
    public void importKey() {
        Bundle args = new Bundle();
        args.putString("MODE", "FULLSCREEN_MODE");
        args.putString("ACCOUNT_ID", accountBean.getEmail());
        FragmentImportKeys fragmentImportKeys = new FragmentImportKeys();
        fragmentImportKeys.setArguments(args);
        fragmentsReplacer(R.id.activity_change_pgp_key_fl, fragmentImportKeys);
    }

    /**
     * Keeps the same finish behaviour that the base class gives the header's left button.
     */
    @Override
    public void headerLeftButtonClicked() {
        finish();
    }
}
