/*
 * Lets the user import a PGP key for one stored account, by pasting its text or loading it from a
 * non-binary file, and attach a password to it. Setup runs in two stages: initFields sets the
 * header from the arguments and starts an account lookup, and only when that lookup succeeds are
 * the inputs bound and initActions wired. Importing chains asynchronous steps: import the key
 * text, check the password against the returned key id, then save the account and notify
 * FragmentImportKeysListener instances. Any failure is shown in the progress dialog.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.gpgmodule.CoreGpgModule;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.File;

public class FragmentImportKeys extends FetchingKeyFragments {
    /**
     * Argument key naming the account to load; without it the account is never fetched and the
     * buttons stay unwired.
     */
    public final static String ACCOUNT_ID = "ACCOUNT_ID";

    /**
     * Null until the database lookup succeeds; the import callbacks write the key id and password
     * into it before saving.
     */
    private AccountBean accountBean;
    private EditText fragment_import_keys_key_field_et, fragment_import_key_password_et;
    private Switch fragment_import_key_sw;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout is not attached here and container is unused.
        final View view = inflater.inflate(R.layout.fragment_import_keys, null, false);
        initFields(view);
        return view;
    }

    @Override
    protected void initActions(final View view) {
        super.initActions(view);

        view.findViewById(R.id.fragment_import_keys_import_from_file_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFileChooser(null);
            }
        });

        view.findViewById(R.id.fragment_import_keys_import_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The real password must be non-empty; then, only when no fake password exists
                // yet, the fake one must be non-empty and differ from it. E.g. password "a" with
                // fake "a" stops with the not-equal message and nothing is imported.
                String password = fragment_import_key_password_et.getText().toString();
                String fakePassword =  fragment_key_generation_fake_password_et.getText().toString();

                if (password.isEmpty()) {
                    showMessage(getCurrentActivity().getResources().getString(R.string.empty_password));
                } else {
                    if (!fakePasswordExist) {
                        if (fakePassword.isEmpty()) {
                            showMessage(getCurrentActivity().getResources().getString(R.string.empty_fake_password));
                            return;
                        } else if (password.equals(fakePassword)) {
                            showMessage(getCurrentActivity().getResources().getString(R.string.fake_and_pass_cannot_equals));
                            return;
                        }
                    }

                    progressDialogShow(false, null);
                    gpgManagerI.importKeyFromText(fragment_import_keys_key_field_et.getText().toString(), new GPGManagerStringAnswerListener() {
                        @Override
                        public void resultOk(String answer) {
                            // The answer is the imported key's id; it is set on the bean before
                            // the password check, but the bean is only saved once that check
                            // passes.
                            accountBean.setPgpId(answer);

                            String password = fragment_import_key_password_et.getText().toString();

                            gpgManagerI.checkPgpPassword(answer, password, new GPGManagerStringAnswerListener() {


                                @Override
                                public void resultOk(String answer) {
                                    // Switch on: the password is stored on the account and saved
                                    // to the database. Switch off: the account holds null and the
                                    // password is kept only in pgpPasswordsMap under the account's
                                    // email.
                                    if (fragment_import_key_sw.isChecked()) {
                                        accountBean.setPgpPassword(fragment_import_key_password_et.getText().toString());
                                    } else {
                                        accountBean.setPgpPassword(null);
                                        pgpPasswordsMap.put(accountBean.getEmail(), fragment_import_key_password_et.getText().toString());
                                    }
                                    pgpPasswordResultOk();
                                    // Saved after the password fields are set so the stored row
                                    // reflects the switch choice; listeners are told only
                                    // afterwards.
                                    dbHelper.insertOrReplaceAccount(accountBean);
                                    for (FragmentImportKeysListener listener: getListenerByClass(FragmentImportKeysListener.class)) {
                                        listener.keyImportingSuccessful();
                                    }

                                    progressDialogHide();
                                }

                                @Override
                                public void resultError(final Exception e) {
                                    progressDialogWriteError(e.getMessage());
                                }
                            });
                        }

                        @Override
                        public void resultError(final Exception e) {
                            progressDialogWriteError(e.getMessage());
                        }
                    });
                }
            }
        });
    }


    @Override
    public void chosedFile(String pathToFile) {
        final File keyFile = new File(pathToFile);

        // Only existing non-binary files are read; otherwise the error string goes into the key
        // field instead of a key.
        if (keyFile.exists() && !CoreGpgModule.isBinaryFile(keyFile)) {
            final String keyBody = CoreGpgModule.readFile(new File(pathToFile));

            // The text is set through handler, so it runs on the handler's thread whichever thread
            // delivered the path.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment_import_keys_key_field_et.setText(keyBody);
                }
            });
        } else {
            fragment_import_keys_key_field_et.setText(getCurrentActivity().getResources().getString(R.string.error));
        }
    }


    @Override
    protected void initFields(final View view) {
        String accountId = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            accountId = bundle.getString(ACCOUNT_ID);

            String mode = bundle.getString("MODE");
            // "FULLSCREEN_MODE" makes the first header element visible; any other mode hides it.
            // With no arguments the header is not set up here.
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.import_keys));

            } else {
                initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.import_keys));
            }
        }

        // Superclass setup and the progress dialog come before the lookup so a lookup error has a
        // dialog to write into.
        super.initFields(view);

        initProgressDialog(view);

        if (accountId != null) {
            dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
                @Override
                public void success(final AccountBean accountBean) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Views are bound and actions wired only here, once the account is
                            // known, because the click handlers read these fields and accountBean.
                            FragmentImportKeys.this.accountBean = accountBean;
                            fragment_import_keys_key_field_et = (EditText) view.findViewById(R.id.fragment_import_keys_key_field_et);
                            fragment_import_key_password_et = (EditText) view.findViewById(R.id.fragment_import_key_password_et);
                            fragment_import_key_sw = (Switch) view.findViewById(R.id.fragment_import_key_sw);

                            initActions(view);
                        }
                    });
                }

                @Override
                public void error(Exception e) {
                    progressDialogWriteError(e.getMessage());
                }
            });
        }
    }
}
