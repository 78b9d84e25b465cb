/*
 * Asks for the PGP passphrase of the account named in the ACCOUNT_ID argument and checks it with
 * the inherited GPG manager. On success it stores the passphrase and closes the host activity. The
 * account loads asynchronously from the database, and until it arrives both clickable controls do
 * nothing. The switch chooses whether the passphrase is saved on the account record or only in
 * pgpPasswordsMap. Entering the stored fake_password instead triggers database destruction through
 * the registered connection services, and the change-key link hands off to ChangePgpKeyActivity.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.ChangePgpKeyActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.services.ConnectionServiceI;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

public class FragmentAskPgpPassword extends BaseSwipingFragment {
    private final static String TAG = FragmentAskPgpPassword.class.getSimpleName();

    /**
     * Argument key holding the account id as a string.
     */
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    private TextView fragment_ask_pgp_password_tv;
    private EditText fragment_ask_pgp_password_et;
    private Switch fragment_ask_pgp_password_sw;
    private Button fragment_ask_pgp_password_bt;
    private TextView fragment_ask_pgp_password_change_key_tv;
    private AccountBean accountBean;
    /**
     * Key under which a passphrase that is not saved is put into pgpPasswordsMap.
     */
    private String accountId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_pgp_password, null, false);
        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initProgressDialog(view);

        Bundle bundle = getArguments();
        // Without arguments there is no account to unlock, so the host activity is closed and no
        // widgets are wired.
        if (bundle == null) {
            getActivity().finish();
            return;
        }

        accountId = bundle.getString(ACCOUNT_ID);

        fragment_ask_pgp_password_tv = (TextView) view.findViewById(R.id.fragment_ask_pgp_password_tv);
        fragment_ask_pgp_password_bt = (Button) view.findViewById(R.id.fragment_ask_pgp_password_bt);
        fragment_ask_pgp_password_sw = (Switch) view.findViewById(R.id.fragment_ask_pgp_password_sw);
        fragment_ask_pgp_password_et = (EditText) view.findViewById(R.id.fragment_ask_pgp_password_et);
        fragment_ask_pgp_password_change_key_tv = (TextView) view.findViewById(R.id.fragment_ask_pgp_password_change_key_tv);


        fragment_ask_pgp_password_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until the account has loaded.
                if (accountBean == null) {
                    return;
                }
                progressDialogShow(false, null);

                // Entering the stored fake_password skips the passphrase check entirely and asks
                // every registered ConnectionServiceI to start destroying the database.
                String fakePassword = prefsManager.loadText("user", "fake_password");
                String inputedPassword = fragment_ask_pgp_password_et.getText().toString();

                if (fakePassword.equals(inputedPassword)) {
                    for (ConnectionServiceI listener : getListenerByClass(ConnectionServiceI.class)) {
                        listener.startDestroingDb();
                    }
                } else {
                    gpgManagerI.checkPgpPassword(accountBean.getPgpId(), fragment_ask_pgp_password_et.getText().toString(), new GPGManagerStringAnswerListener() {
                        @Override
                        public void resultOk(final String answer) {
                            progressDialogHide();

                            // Switch on: the passphrase is written to the account and saved
                            // through dbHelper; switch off: it goes only into pgpPasswordsMap
                            // under accountId.
                            if (fragment_ask_pgp_password_sw.isChecked()) {
                                accountBean.setPgpPassword(fragment_ask_pgp_password_et.getText().toString());
                                dbHelper.insertOrReplaceAccount(accountBean);
                            } else {
                                pgpPasswordsMap.put(accountId, fragment_ask_pgp_password_et.getText().toString());
                            }

                            // Listeners are notified only after the passphrase has been stored in
                            // one of the two places.
                            for (FragmentAskPgpPasswordListener listener : getListenerByClass(FragmentAskPgpPasswordListener.class)) {
                                listener.pgpPasswordInserted(accountBean);
                            }

                            getActivity().finish();
                        }

                        @Override
                        public void resultError(final Exception e) {
                            String message = e.getMessage();
                            // A GPG error message containing "bad passphrase" is shown as the
                            // localized wrong-password text; any other message is shown as is.
                            if (message.contains("bad passphrase")) {
                                progressDialogWriteError(getActivity().getString(R.string.wrong_password));
                            } else {
                                progressDialogWriteError(message);
                            }
                        }
                    });
                }
            }
        });

        // Runs asynchronously; the click handlers above check accountBean for null to cover the
        // time before this succeeds.
        dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
            @Override
            public void success(final AccountBean tempAccountBean) {
                accountBean = tempAccountBean;

                // The label update is posted through the handler so the widget is touched on the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_ask_pgp_password_tv.setText(getCurrentActivity().getResources().getString(R.string.input_pgp_password_for) + " " + accountBean.getEmail());
                    }
                });
            }

            @Override
            public void error(final Exception e) {
                // On failure the error is only logged, accountBean stays null and both clicks keep
                // doing nothing.
                Core.writeLogError(TAG, e);
            }
        });

        fragment_ask_pgp_password_change_key_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountBean != null) {
                    startChangePgpKeyActivity();
                }
            }
        });

    }

    private void startChangePgpKeyActivity() {
        // Passes the account's email under the ACCOUNT_ID extra, then finishes this activity so
        // the prompt closes as the key screen opens.
        Intent intent = new Intent(getActivity(), ChangePgpKeyActivity.class);
        intent.putExtra(ACCOUNT_ID, accountBean.getEmail());
        this.startActivity(intent);

        getActivity().finish();
    }
}
