/*
 * Shows the PGP keys of accounts and lets the user copy, share, save to a file or upload them to a
 * keyserver. initFields binds the views and calls initActions, which wires the buttons and fills
 * the spinner from dbHelper.getNotNullPgpAccountsList; picking an account calls accountSelected,
 * which stores its key id and fills the public key, secret key and key info views from
 * gpgManagerI. The send buttons record which key is current and open DialogActivity with
 * SendingKeyVariablesFragment, and the send, saveIntoSdCard and uploadToKeyserver callbacks act on
 * keyId and currentKeyPublic. The account loader and accountSelected change views only inside
 * Runnables posted through handler.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.DialogActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.gpgmodule.GPGManager;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.util.HashMap;
import java.util.LinkedList;

public class FragmentPgpKeys extends PolymorphFragment implements SendingKeyVariablesFragmentListener {

    private static final String TAG = FragmentPgpKeys.class.getSimpleName();
    /**
     * Filled by accountSelected; the copy handlers and send read back whatever text these hold,
     * which is an error message when a load failed.
     */
    private TextView fragment_pgp_keys_public_key_tv, fragment_pgp_keys_private_key_tv, fragment_pgp_keys_key_info_tv;
    private Spinner fragment_pgp_keys_sp;
    private ArrayAdapter<String> adapter;
    /**
     * Maps an account's email to its bean so a spinner position, which indexes accountLinkedList,
     * can be turned back into an account; both are filled together in the database callback. If
     * two accounts share an email the list holds both entries while the map keeps only the last
     * bean.
     */
    private HashMap<String, AccountBean> stringAccountBeanHashMap;
    private LinkedList<String> accountLinkedList;
    /**
     * PGP id of the account chosen in the spinner; it stays null until accountSelected runs, and
     * both send buttons refuse to go on while it is null.
     */
    private String keyId;
    /**
     * True when the last send button was the public one, false for the secret one; send,
     * saveIntoSdCard and createdFile all branch on it.
     */
    private boolean currentKeyPublic;
    private ClipboardManager clipboard;

    public FragmentPgpKeys() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pgp_keys, null, false);

        initFields(view);

        return view;
    }

    @Override
    public void createdFile(final String path) {

        GPGManagerStringAnswerListener gpgManagerStringAnswerListener = new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(String answer) {
                showMessage(getCurrentActivity().getResources().getString(R.string.export_was_successfull));
            }

            @Override
            public void resultError(Exception e) {
                progressDialogWriteError(e.getMessage());
                Core.writeLogError(TAG, e);
            }
        };

        if (currentKeyPublic) {
            gpgManagerI.exportPublicKeyToFile(keyId, path, gpgManagerStringAnswerListener);
        } else {
            gpgManagerI.exportSecretKeyToFile(keyId, path, gpgManagerStringAnswerListener);
        }

        super.createdFile(path);
    }

    @Override
    public void chosedFile(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getCurrentActivity().getResources().getString(R.string.replace_file_request));
        builder.setMessage(getCurrentActivity().getResources().getString(R.string.file_exist) + " " + getResources().getString(R.string.replace_file_request));

        builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createdFile(path);
            }
        });
        builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
        builder.show();
    }

    private void initActions(View view) {
        view.findViewById(R.id.fragment_pgp_keys_public_send_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no account selected there is no key to send, so an error toast is shown and
                // the dialog is not opened.
                if (keyId == null) {
                    Toast.makeText(getCurrentActivity(),
                            getCurrentActivity().getResources().getString(R.string.error),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Stored in the field before the dialog opens because the later callbacks read the
                // field, not the intent extra.
                currentKeyPublic = true;
                startVariables(currentKeyPublic);
            }
        });

        view.findViewById(R.id.fragment_pgp_keys_private_send_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyId == null) {
                    Toast.makeText(getCurrentActivity(),
                            getCurrentActivity().getResources().getString(R.string.error),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                currentKeyPublic = false;
                startVariables(currentKeyPublic);
            }
        });

        view.findViewById(R.id.fragment_pgp_keys_public_copy_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the displayed text labelled with the package name; if the key failed to
                // load, this is the error message accountSelected put there.
                ClipData clip = ClipData.newPlainText(getAppContext().getPackageName(), fragment_pgp_keys_public_key_tv.getText().toString());
                clipboard.setPrimaryClip(clip);
                showMessage(getCurrentActivity().getResources().getString(R.string.copied));
            }
        });

        view.findViewById(R.id.fragment_pgp_keys_private_copy_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipData clip = ClipData.newPlainText(getAppContext().getPackageName(), fragment_pgp_keys_private_key_tv.getText().toString());
                clipboard.setPrimaryClip(clip);
                showMessage(getCurrentActivity().getResources().getString(R.string.copied));
            }
        });

        // The callback fills the list and the map directly, while the adapter and spinner are
        // touched only in the Runnable posted through handler. The error callback does nothing,
        // which leaves the spinner empty.
        dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
            @Override
            public void success(LinkedList<AccountBean> accountBeanLinkedList) {
                for (AccountBean accountBean : accountBeanLinkedList) {
                    accountLinkedList.add(accountBean.getEmail());
                    stringAccountBeanHashMap.put(accountBean.getEmail(), accountBean);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accountLinkedList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fragment_pgp_keys_sp.setAdapter(adapter);
                        // Preselects the stored current account when one is saved; an empty value
                        // keeps the spinner's default selection.
                        String currentAccount = prefsManager.loadText("user", "current_account");
                        if (!currentAccount.isEmpty()) {
                            fragment_pgp_keys_sp.setSelection(accountLinkedList.indexOf(currentAccount));
                        }

                        // Attached after the adapter and the initial selection are set. Each
                        // selection maps the position to an email through accountLinkedList, then
                        // to the bean through the map, and loads that account's keys.
                        fragment_pgp_keys_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                accountSelected(stringAccountBeanHashMap.get(accountLinkedList.get(position)));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                    }
                });

            }

            @Override
            public void error(Exception e) {

            }
        });
    }

    /**
     * Opens DialogActivity hosting SendingKeyVariablesFragment and passes the key type as a
     * boolean extra, with the name CURRENT_KEY given under BOOLEAN_DATA_KEY.
     */
    private void startVariables(boolean currentKeyPublic) {
        Intent intent = new Intent(getActivity(), DialogActivity.class);
        intent.putExtra("FRAGMENT_CLASS_NAME", SendingKeyVariablesFragment.class.getName());
        intent.putExtra("BOOLEAN_DATA", currentKeyPublic);
        intent.putExtra("BOOLEAN_DATA_KEY", "CURRENT_KEY");
        startActivity(intent);
    }

    /**
     * Stores the account's key id, then makes three separate gpgManagerI requests for the public
     * key body, the secret key body and the key list. Each answer or error message is posted
     * through handler to its own TextView, so the views can update in any order; the key list
     * answer is trimmed first.
     */
    private void accountSelected(AccountBean accountBean) {
        keyId = accountBean.getPgpId();
        gpgManagerI.showPublicKeyBody(keyId, new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(final String answer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_public_key_tv.setText(answer);
                    }
                });
            }

            @Override
            public void resultError(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_public_key_tv.setText(e.getMessage());
                    }
                });
            }
        });

        gpgManagerI.showSecretKeyBody(keyId, new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(final String answer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_private_key_tv.setText(answer);
                    }
                });
            }

            @Override
            public void resultError(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_private_key_tv.setText(e.getMessage());
                    }
                });
            }
        });

        gpgManagerI.showKeylist(keyId, new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(final String answer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_key_info_tv.setText(answer.trim());
                    }
                });
            }

            @Override
            public void resultError(final Exception e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment_pgp_keys_key_info_tv.setText(e.getMessage());
                    }
                });
            }
        });
    }

    private void initFields(View view) {
        initProgressDialog(view);

        // The header depends on the MODE argument: FULLSCREEN_MODE makes the first header element
        // visible and any other mode hides it; with no arguments initHeader is not called.
        Bundle bundle = getArguments();
        if (bundle != null) {
            String mode = bundle.getString("MODE");
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view,
                        View.VISIBLE,
                        View.VISIBLE,
                        View.INVISIBLE,
                        getCurrentActivity().getResources().getString(R.string.pgp_keys));
            } else {
                initHeader(view,
                        View.INVISIBLE,
                        View.VISIBLE,
                        View.INVISIBLE,
                        getCurrentActivity().getResources().getString(R.string.pgp_keys));
            }
        }

        // Created before initActions because the database callback started there adds to them.
        accountLinkedList = new LinkedList<>();
        stringAccountBeanHashMap = new HashMap<>();

        fragment_pgp_keys_public_key_tv = (TextView) view.findViewById(R.id.fragment_pgp_keys_public_key_tv);
        fragment_pgp_keys_private_key_tv = (TextView) view.findViewById(R.id.fragment_pgp_keys_private_key_tv);
        fragment_pgp_keys_sp = (Spinner) view.findViewById(R.id.fragment_pgp_keys_sp);
        fragment_pgp_keys_key_info_tv = (TextView) view.findViewById(R.id.fragment_pgp_keys_key_info_tv);
        clipboard = (ClipboardManager) getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Called last so the click handlers and the account loader find the views and collections
        // already bound above.
        initActions(view);
    }

    @Override
    public void send() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, (currentKeyPublic ? fragment_pgp_keys_public_key_tv
                : fragment_pgp_keys_private_key_tv).getText().toString());
        startActivity(Intent.createChooser(intent, getCurrentActivity().getResources().getString(R.string.send)));
    }

    @Override
    public void saveIntoSdCard() {
        if (currentKeyPublic) {
            startFileChooser("public.txt");
        } else {
            startFileChooser("secret.txt");
        }
    }

    @Override
    public void uploadToKeyserver() {
        progressDialogShow(false, null);
        gpgManagerI.exportKeyToServer(keyId, GPGManager.getKeyserver(), new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(String answer) {
                progressDialogHide();
                showMessage(getCurrentActivity().getResources().getString(R.string.export_was_successfull));
            }

            @Override
            public void resultError(Exception e) {
                progressDialogWriteError(e.getMessage());
                Core.writeLogError(TAG, e);
            }
        });
    }
}
