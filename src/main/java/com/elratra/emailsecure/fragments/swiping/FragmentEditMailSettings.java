/*
 * Lets the user pick one of the stored accounts, edit its server settings, then re-test and save
 * it. Accounts arrive asynchronously from dbHelper. Their emails fill a spinner list and a map
 * from email to AccountBean, so a spinner position becomes a bean via the list and then the map.
 * Selecting an account copies its fields into the inherited form widgets and makes it
 * currentAccountBean, which both the send button and the remove-account popup act on. The send
 * button tests the connection on a worker thread, and the account is saved and the screen closed
 * only after that test succeeds.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.emailmodule.CheckConnectionListener;
import com.elratra.emailmodule.ConnectionSession;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.utils.ConstEmailModule;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FragmentEditMailSettings extends FragmentsWithEmailSettings {

    private static final String TAG = FragmentEditMailSettings.class.getSimpleName();

    /**
     * Account chooser. Its items are accountLinkedList in order, so a spinner position is also an
     * index into that list.
     */
    protected Spinner fragment_edit_mail_settings_accounts_sp;
    /**
     * The account last chosen in the spinner. It is null until the first selection arrives, and it
     * is the bean that both send and remove act on.
     */
    private AccountBean currentAccountBean;
    /**
     * Emails in the order dbHelper returned them; this list backs the spinner adapter.
     */
    private LinkedList<String> accountLinkedList;
    private ArrayAdapter<String> adapter;
    /**
     * Lookup from email to bean. If two accounts share an email, the later one overwrites the
     * earlier, so both list entries resolve to the same bean.
     */
    private HashMap<String, AccountBean> stringAccountBeanHashMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_mail_settings, null, false);
        initFields(view);
        return view;
    }

    @Override
    protected void initActions(View view) {
        super.initActions(view);
        view.findViewById(R.id.fragment_edit_mail_settings_send_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection test runs on its own thread so the click handler returns at once;
                // work that touches the UI later goes through handler.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialogShow(false, null);
                        // fillAccountData runs on currentAccountBean first, so the session below
                        // is built from the bean as it stands after that call.
                        fillAccountData(currentAccountBean);
                        ConnectionSession connectionSession;
                        // If the constructor fails, the error is logged and shown in the progress
                        // dialog and the thread ends; nothing is saved.
                        try {
                            connectionSession = new ConnectionSession(currentAccountBean, gpgManagerI);
                        } catch (Exception e) {
                            Core.writeLogError(TAG, new Exception(e));
                            progressDialogWriteError(e.getMessage());
                            return;
                        }
                        // connectOperation reports the outcome through this listener. succeeded
                        // registers the connection, stores the account and closes the activity,
                        // while failed only logs and shows the error.
                        connectionSession.connectOperation(new CheckConnectionListener() {
                            @Override
                            public void succeeded() {
                                try {
                                    connectionManagerI.createConnection(currentAccountBean, gpgManagerI);
                                } catch (Exception e) {
                                    Core.writeLogError(TAG, new Exception(e));
                                    progressDialogWriteError(e.getMessage());
                                }
                                // Persisting happens only inside succeeded, so a failed connection
                                // test leaves the stored account as it was.
                                dbHelper.insertOrReplaceAccount(currentAccountBean);
                                // Finishing the activity is posted through handler rather than
                                // called directly from this callback.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getActivity().finish();
                                    }
                                });
                            }

                            @Override
                            public void failed(Exception e) {
                                Core.writeLogError(TAG, new Exception(e));
                                progressDialogWriteError(e.getMessage());
                            }
                        });
                    }
                });
                thread.start();
            }
        });
        // Loads the accounts asynchronously; the spinner gets its adapter only after success has
        // filled the list and the map.
        dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
            @Override
            public void success(LinkedList<AccountBean> accountBeanLinkedList) {
                // The list and the map are filled together so that each list entry has a matching
                // map key.
                for (AccountBean accountBean : accountBeanLinkedList){
                    accountLinkedList.add(accountBean.getEmail());
                    stringAccountBeanHashMap.put(accountBean.getEmail(), accountBean);
                }
                // Creating the adapter and changing the spinner are posted through handler instead
                // of being run in this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new ArrayAdapter<>(
                                getActivity(),
                                android.R.layout.simple_spinner_item,
                                accountLinkedList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        fragment_edit_mail_settings_accounts_sp.setAdapter(adapter);

                        // Preselects the account saved under user/current_account. When that value
                        // is empty, the spinner keeps its default first item.
                        String currentAccount = prefsManager.loadText("user", "current_account");
                        if (!currentAccount.isEmpty()){
                            fragment_edit_mail_settings_accounts_sp.setSelection(accountLinkedList.indexOf(currentAccount));
                        }

                        // The listener is attached after the adapter and selection are set.
                        // Android still reports the selected item once the spinner lays out, which
                        // fills the form for the preselected account without a tap.
                        fragment_edit_mail_settings_accounts_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                                // A final copy of position that the anonymous Runnable can
                                // capture.
                                final int positionFinal = position;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Turns the position into an email via the list, then the
                                        // email into a bean via the map.
                                        accountSelected(stringAccountBeanHashMap.get(accountLinkedList.get(positionFinal)));
                                    }
                                });
                            }

                            // Clearing the selection leaves currentAccountBean and the form as
                            // they were.
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                });

            }

            @Override
            public void error(Exception e) {
                // On a load failure the error is only logged, and the spinner is left without an
                // adapter.
                Core.writeLogError(TAG, e);
            }
        });
    }

    /**
     * Reverse lookup that scans the map for the first entry whose value is the same enum constant
     * and returns its key, or null when none matches. Identity comparison is enough because each
     * enum constant is a single instance. Where several keys share a value, the key returned
     * depends on HashMap iteration order.
     */
    private Object getKeyByValue(HashMap<?, ?> map, Enum<?> en) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (entry.getValue() ==  en) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Makes accountBean the current account and copies its password, hosts, ports, connection type
     * and security types into the form. Stored type strings become enums through valueOf, which
     * throws IllegalArgumentException for a name that is not a constant. Each enum is then mapped
     * back to its display string with getKeyByValue, and that string gives the spinner position.
     */
    private void accountSelected(AccountBean accountBean){
        currentAccountBean = accountBean;
        Core.writeLog(TAG, "accountSelected " + accountBean.getEmail(), Log.ASSERT);
        fragment_add_custom_email_password_et.setText(accountBean.getPassword());
        fragment_add_custom_email_server_server_host_name_et.setText(accountBean.getIncomingServer());
        fragment_add_custom_email_smtp_server_host_name_et.setText(accountBean.getOutgoingServer());

        // For example, a stored type naming a ConnectionType constant becomes that enum.
        // getKeyByValue then finds the display key mapped to it in stringToConnectionTypeMap, and
        // getSpinnerPositionByValue finds that key's index in connection_type.
        String connectionTypeStr = (String)getKeyByValue(stringToConnectionTypeMap, ConstEmailModule.ConnectionType.valueOf(accountBean.getType()));
        fragment_add_custom_email_incoming_sp.setSelection(getSpinnerPositionByValue(connectionTypeStr, connection_type));

        String incomingSecurityTypeStr = (String)getKeyByValue(stringToSecurityTypeMap, ConstEmailModule.SecurityType.valueOf(accountBean.getIncomingSecurityType()));
        String outgoingSecurityTypeStr = (String)getKeyByValue(stringToSecurityTypeMap, ConstEmailModule.SecurityType.valueOf(accountBean.getOutgoingSecurityType()));

        // Ports are ints in the bean and are written as decimal text, so 993 becomes "993".
        fragment_add_custom_email_server_port_et.setText(Integer.toString(accountBean.getIncomingPort()));
        fragment_add_custom_email_smtp_port_et.setText(Integer.toString(accountBean.getOutgoingPort()));

        // Both security spinners are added to lockedSpinners before their selections are changed
        // below.
        lockedSpinners.add(fragment_add_custom_email_incoming_security_type_sp);
        lockedSpinners.add(fragment_add_custom_email_outgoing_security_type_sp);

        fragment_add_custom_email_incoming_security_type_sp.setSelection(getSpinnerPositionByValue(incomingSecurityTypeStr, security_type));
        fragment_add_custom_email_outgoing_security_type_sp.setSelection(getSpinnerPositionByValue(outgoingSecurityTypeStr, security_type));
    }

    /**
     * Linear search for the first element equal to value. It returns 0 when nothing matches, so an
     * unknown value selects the first spinner entry rather than failing.
     */
    private int getSpinnerPositionByValue(String value, String[] arr){
        for (int i = 0; i < arr.length; i++){
            if (value.equals(arr[i])){
                return i;
            }
        }
        return 0;
    }

    /**
     * The list and the map are created before initActions because the account-loading callback
     * registered there adds into them. Without arguments no header is set up. FULLSCREEN_MODE
     * passes VISIBLE for all three visibility arguments, and any other mode passes it only for the
     * second.
     */
    protected void initFields(View view) {
        super.initFields(view);
        fragment_edit_mail_settings_accounts_sp = (Spinner)view.findViewById(R.id.fragment_edit_mail_settings_accounts_sp);
        accountLinkedList = new LinkedList<>();
        stringAccountBeanHashMap = new HashMap<>();

        Bundle bundle = this.getArguments();
        if (bundle != null){
            String mode = bundle.getString("MODE");
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.VISIBLE, getCurrentActivity().getResources().getString(R.string.edit_mail_settings));
            }else{
                initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.edit_mail_settings));
            }
        }
        initActions(view);
    }

    @Override
    protected void headerRightButtonClicked(View v) {
        showPopup(v, R.layout.edit_account_settings, new PopupShower() {
            @Override
            public void success(View layout, final PopupWindow popupWindow) {
                TextView edit_account_settings_remove_account_tv = (TextView)layout.findViewById(R.id.edit_account_settings_remove_account_tv);
                edit_account_settings_remove_account_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no account selected, the remove item does nothing and the popup
                        // stays open.
                        if (currentAccountBean != null){
                            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getCurrentActivity().getResources().getString(R.string.account_delete_request));
                            builder.setMessage(getCurrentActivity().getResources().getString(R.string.really_delete_contact));
                            builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // currentAccountBean is read when OK is pressed, not when the
                                    // dialog was built.
                                    for (EditMailSettingsListener editMailSettingsListener : getListenerByClass(EditMailSettingsListener.class)){
                                        editMailSettingsListener.removeAccountClicked(currentAccountBean.getEmail());
                                    }
                                }
                            });
                            // A null listener means Cancel just closes the dialog.
                            builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
                            // Showing the dialog and dismissing the popup are posted together
                            // through handler.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    builder.show();
                                    popupWindow.dismiss();
                                }
                            });
                        }
                    }
                });
            }
        });
    }
}
