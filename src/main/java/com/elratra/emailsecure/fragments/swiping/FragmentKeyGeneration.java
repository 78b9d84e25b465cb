/*
 * Generates a PGP key for an account loaded from the database by the id in the fragment arguments,
 * using the email, password and key size entered in the form. On success the key id is stored on
 * the account, along with the password if the switch is on. The account is saved, the password
 * step is completed through the inherited pgpPasswordResultOk, every FragmentKeyGenerationListener
 * is told, and the key is exported to the keyserver. The account field, the form views and the
 * inherited gpgManagerI, dbHelper and pgpPasswordsMap are shared by the click handler and the
 * callbacks.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.gpgmodule.GPGManager;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

public class FragmentKeyGeneration extends FetchingKeyFragments {

    private final static String TAG = FragmentKeyGeneration.class.getSimpleName();
    /**
     * Argument key for the account id; without it no account is loaded, accountBean stays null and
     * the generate button never runs.
     */
    public static final String ACCOUNT_ID = "ACCOUNT_ID";

    private EditText fragment_key_generation_email_et;
    private EditText fragment_key_generation_password_et;
    private Spinner fragment_key_generation_key_size_sp;
    private Switch fragment_key_generation_sw;

    private AccountBean accountBean;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_generation, null, false);
        // Fields are found here before initActions attaches the click handler that reads them.
        initFields(view);
        initActions(view);
        return view;
    }

    @Override
    protected void initActions(View view) {
        super.initActions(view);
        view.findViewById(R.id.fragment_key_generation_generate_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the account has loaded, since the key is stored on it.
                if (accountBean == null) {
                    return;
                }
                String password = fragment_key_generation_password_et.getText().toString();
                String fakePassword = fragment_key_generation_fake_password_et.getText().toString();
                // An empty password stops here; the fake-password checks run only when the
                // inherited fakePasswordExist is false.
                if (password.isEmpty()){
                    showMessage(getCurrentActivity().getResources().getString(R.string.empty_new_password));
                } else {
                    if (!fakePasswordExist){
                        // With no fake password saved yet, one must be entered and must differ
                        // from the real one; for example "abc" and "abc" are rejected, while "abc"
                        // and "xyz" pass.
                        if (fakePassword.isEmpty()){
                            showMessage(getCurrentActivity().getResources().getString(R.string.empty_fake_password));
                            return;
                        }
                        if (password.equals(fakePassword)){
                            showMessage(getCurrentActivity().getResources().getString(R.string.fake_and_pass_cannot_equals));
                            return;
                        }
                    }
                    // The dialog is hidden after a successful generation, or its text is replaced
                    // by the error message in resultError.
                    progressDialogShow(true, null);
                    // Key size is passed as the spinner's string, "2048" or "4096".
                    gpgManagerI.generateKey(fragment_key_generation_email_et.getText().toString(), (String) fragment_key_generation_key_size_sp.getSelectedItem(), fragment_key_generation_password_et.getText().toString(), new GPGManagerStringAnswerListener() {
                        public final static String FLAG = "created";

                        @Override
                        public void resultOk(String answer) {
                            // The returned answer becomes the account's PGP id, which
                            // sendKeyToServer later exports.
                            accountBean.setPgpId(answer);
                            String password = fragment_key_generation_password_et.getText().toString();
                            // With the switch on, the password is written to the account in the
                            // database; otherwise the stored password is cleared and the password
                            // is kept only in pgpPasswordsMap, keyed by the account's email.
                            if (fragment_key_generation_sw.isChecked()) {
                                accountBean.setPgpPassword(password);
                            } else {
                                accountBean.setPgpPassword(null);
                                pgpPasswordsMap.put(accountBean.getEmail(), password);
                            }
                            // The account is written with the new id before listeners are notified
                            // and before the export starts.
                            dbHelper.insertOrReplaceAccount(accountBean);
                            pgpPasswordResultOk();
                            for (FragmentKeyGenerationListener listener: getListenerByClass(FragmentKeyGenerationListener.class)) {
                                listener.keyGenerationSuccessful();
                            }
                            // The export runs after the local save, so a failed export does not
                            // undo the generated key.
                            sendKeyToServer();
                            progressDialogHide();
                        }

                        @Override
                        public void resultError(Exception e) {
                            progressDialogWriteError(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Загрузить ключ на сервер
     */
    private void sendKeyToServer() {
        // Export failures are only logged; the user sees no message, and the key stays saved on
        // the account.
        gpgManagerI.exportKeyToServer(accountBean.getPgpId(), GPGManager.getKeyserver(), new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(String answer) {

            }

            @Override
            public void resultError(Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    @Override
    protected void initFields(View view) {
        // Stays null when there are no arguments or no ACCOUNT_ID, in which case no account is
        // loaded.
        String emailId = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            emailId = bundle.getString(ACCOUNT_ID);
            String mode = bundle.getString("MODE");
            // Full-screen mode shows the header's first two items and hides the third; any other
            // mode uses GONE for all three, and with no arguments initHeader is not called at all.
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.keys_generation));
            } else {
                initHeader(view, View.GONE, View.GONE, View.GONE, getCurrentActivity().getResources().getString(R.string.keys_generation));
            }
        }
        super.initFields(view);
        initProgressDialog(view);

        fragment_key_generation_email_et = (EditText) view.findViewById(R.id.fragment_key_generation_email_et);
        fragment_key_generation_password_et = (EditText) view.findViewById(R.id.fragment_key_generation_password_et);
        fragment_key_generation_key_size_sp = (Spinner) view.findViewById(R.id.fragment_key_generation_key_size_sp);
        // Only these two sizes are offered, and the spinner starts on the first one, "2048".
        String[] pgpLength = {"2048", "4096"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getCurrentActivity(),
                android.R.layout.simple_spinner_item, pgpLength);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fragment_key_generation_key_size_sp.setAdapter(adapter);
        fragment_key_generation_sw = (Switch) view.findViewById(R.id.fragment_key_generation_sw);

        // The account loads asynchronously; until success arrives accountBean is null, and the
        // generate button does nothing.
        if (emailId != null) {
            final String finalEmailId = emailId;
            dbHelper.getAccount(finalEmailId, new DbHelper.GetAccountListener() {
                @Override
                public void success(AccountBean tempAccountBean) {
                    // The account is assigned on the callback's thread, but the email text is set
                    // through handler so the EditText is changed on the handler's thread.
                    accountBean = tempAccountBean;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment_key_generation_email_et.setText(accountBean.getEmail());
                        }
                    });
                }

                @Override
                public void error(Exception e) {
                    // On failure the account stays null, so the generate button keeps doing
                    // nothing.
                    Core.writeLogError(TAG, e);
                }
            });
        }
    }
}
