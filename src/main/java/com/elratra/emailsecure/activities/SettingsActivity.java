/*
 * Hosts the settings screens and routes their fragments' callbacks. showFragment shows every
 * fragment; it sets inner or full-screen mode by the layout and picks the right or the only
 * container. Adding an account is a chain of callbacks sharing the accountBean field:
 * addEmailSuccessfull stores it, generateKey or importKey pass its email on, and either one's
 * success runs accountAdded, which clears it. Removing and adding an account both send a
 * SettingsBean to the ChangeSettingsListener listeners.
 */
package com.elratra.emailsecure.activities;

import android.os.Bundle;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;
import com.elratra.emailsecure.fragments.swiping.EditMailSettingsListener;
import com.elratra.emailsecure.fragments.swiping.FragmentAddCustomEmail;
import com.elratra.emailsecure.fragments.swiping.FragmentAddTemplateEmail;
import com.elratra.emailsecure.fragments.swiping.FragmentCreateAccountAbsListener;
import com.elratra.emailsecure.fragments.swiping.FragmentEditContact;
import com.elratra.emailsecure.fragments.swiping.FragmentEditContactListener;
import com.elratra.emailsecure.fragments.swiping.FragmentEmailAddListener;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeysListener;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGeneration;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGenerationListener;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeysListener;
import com.elratra.emailsecure.fragments.swiping.FragmentSettings;
import com.elratra.emailsecure.fragments.swiping.FragmentUserList;
import com.elratra.emailsecure.fragments.swiping.FragmentUserListListener;
import com.elratra.emailsecure.fragments.swiping.PolymorphFragment;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.EmailTemplates;
import com.elratra.emailsecure.model.SettingsBean;

/**
 * Settings: the FragmentSettings list and the fragment of the chosen row, beside the list on a wide
 * landscape screen, in its place otherwise. Also adds an account the way WelcomeActivity does.
 */
public class SettingsActivity extends BaseAppCompatActivity implements SettingsListener, FragmentUserListListener, EditMailSettingsListener,
        FragmentEmailAddListener, FragmentCreateAccountAbsListener, FragmentObtainPgpKeysListener, FragmentKeyGenerationListener, FragmentImportKeysListener,
        FragmentEditContactListener {

    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Set once in onCreate; every showFragment and showSettingsList call reads it to choose the
     * container.
     */
    private boolean twoPanes;
    /**
     * The account being added; null when no account is being added here.
     */
    private AccountBean accountBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The right-hand container exists only in the wide landscape layout, as in NaviDrawerActivity.
        twoPanes = findViewById(R.id.activity_settings_right_fl) != null;
        showSettingsList();
    }

    /**
     * Only on two panes does the list get the SELECT_FIRST_ELEMENT argument; on one pane the list
     * replaces whatever fragment was shown in the single container.
     */
    private void showSettingsList() {
        FragmentSettings fragmentSettings = new FragmentSettings();
        if (twoPanes) {
            Bundle bundle = new Bundle();
            bundle.putString(FragmentSettings.SELECT_FIRST_ELEMENT, FragmentSettings.SELECT_FIRST_ELEMENT);
            fragmentSettings.setArguments(bundle);
        }
        fragmentsReplacer(R.id.activity_settings_fl, fragmentSettings);
    }

    /**
     * Core keeps this activity as a listener after it is finished, so a finished one shows nothing.
     */
    private void showFragment(BaseSwipingFragment fragment, Bundle bundle) {
        if (isAlive()) {
            // Beside the list the header needs no back arrow, as in NaviDrawerActivity.Horizontal600.
            bundle.putString(PolymorphFragment.MODE, twoPanes ? PolymorphFragment.INNER_MODE : PolymorphFragment.FULLSCREEN_MODE);
            fragment.setArguments(bundle);
            // On one pane the chosen fragment takes the list's place; headerLeftButtonClicked
            // brings the list back.
            fragmentsReplacer(twoPanes ? R.id.activity_settings_right_fl : R.id.activity_settings_fl, fragment);
        }
    }

    private void notifySettingsRefreshed(SettingsBean settingsBean) {
        // Each registered ChangeSettingsListener gets the same bean, on the thread that calls this
        // method.
        for (ChangeSettingsListener listener : getListenerByClass(ChangeSettingsListener.class)) {
            listener.settingsRefreshed(settingsBean);
        }
    }

    @Override
    public void replaceRightFragment(PolymorphFragment fragment) {
        showFragment(fragment, new Bundle());
    }

    /**
     * The header's left button returns to the list; a finished activity does nothing here.
     */
    @Override
    public void headerLeftButtonClicked() {
        if (isAlive()) {
            showSettingsList();
        }
    }

    @Override
    public void startEditContactFragment(String email) {
        Bundle bundle = new Bundle();
        bundle.putString(FragmentEditContact.CONTACT_EMAIL, email);
        showFragment(new FragmentEditContact(), bundle);
    }

    /**
     * The contact editor's Accept or Remove is done: the contact list shows again, as its settings
     * row opens it.
     */
    @Override
    public void contactAddedOrRemoved() {
        showFragment(new FragmentUserList(), new Bundle());
    }

    @Override
    public void removeAccountClicked(final String email) {
        // Closing talks to the server, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectionManagerI.closeConnections(email);
            }
        }).start();
        // The database row is removed at once, without waiting for the closing thread to finish.
        dbHelper.removeAccount(email);
        // When the removed account was the current one, the saved current account is cleared so it
        // no longer names a removed account.
        if (email.equals(prefsManager.loadText("user", "current_account"))) {
            prefsManager.saveText("user", "current_account", "");
        }
        // The bean marks an account as removed and asks listeners to refresh their account lists;
        // the list is then shown again.
        SettingsBean settingsBean = new SettingsBean();
        settingsBean.setAccountRemoved(true);
        settingsBean.setRefreshAccountsList(true);
        notifySettingsRefreshed(settingsBean);
        showSettingsList();
    }

    @Override
    public void launchTemplateFragment(EmailTemplates emailTemplates) {
        Bundle bundle = new Bundle();
        // The template goes to the fragment as its enum name under TEMPLATE_KEY.
        bundle.putString("TEMPLATE_KEY", emailTemplates.name());
        showFragment(new FragmentAddTemplateEmail(), bundle);
    }

    @Override
    public void addCustomEmail() {
        showFragment(new FragmentAddCustomEmail(), new Bundle());
    }

    @Override
    public void addEmailSuccessfull(AccountBean accountBean) {
        // The bean is kept only while the activity is alive, so a callback after finish leaves
        // accountBean null and the key steps below do nothing.
        if (isAlive()) {
            this.accountBean = accountBean;
            showFragment(new FragmentObtainPgpKeys(), new Bundle());
        }
    }

    @Override
    public void generateKey() {
        // Does nothing unless an account is being added; the key fragment gets the account's email
        // under ACCOUNT_ID.
        if (accountBean != null) {
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNT_ID", accountBean.getEmail());
            showFragment(new FragmentKeyGeneration(), bundle);
        }
    }

    @Override
    public void importKey() {
        // Same guard and argument as generateKey, for importing a key instead.
        if (accountBean != null) {
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNT_ID", accountBean.getEmail());
            showFragment(new FragmentImportKeys(), bundle);
        }
    }

    @Override
    public void keyGenerationSuccessful() {
        // Generating a key and importing one end the same way.
        accountAdded();
    }

    @Override
    public void keyImportingSuccessful() {
        accountAdded();
    }

    /**
     * The key fragment has saved the account with its key: the account gets its connection, the
     * listeners reload their account lists, and the screen closes.
     */
    private void accountAdded() {
        if (accountBean != null) {
            // The account is read back from the database by email, so the connection gets the
            // stored fields, not the bean kept since addEmailSuccessfull.
            dbHelper.getAccount(accountBean.getEmail(), new DbHelper.GetAccountListener() {
                @Override
                public void success(AccountBean accountBean) {
                    // A failed connection is only logged; the listeners are still told and the
                    // screen still closes.
                    try {
                        connectionManagerI.createConnection(accountBean, gpgManagerI);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    }
                    SettingsBean settingsBean = new SettingsBean();
                    settingsBean.setRefreshAccountsList(true);
                    notifySettingsRefreshed(settingsBean);
                    // finish is posted through handler instead of being called from the database
                    // callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }

                @Override
                public void error(Exception e) {
                    // On a read error nothing is notified and the screen stays open.
                    Core.writeLogError(TAG, e);
                }
            });
            // Cleared as soon as the read starts, not in its callback, so a second key success
            // does nothing; the callback works only with its own argument.
            accountBean = null;
        }
    }
}
