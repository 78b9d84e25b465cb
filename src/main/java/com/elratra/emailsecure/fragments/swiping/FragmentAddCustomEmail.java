/*
 * Collects a custom mail account's address, password and incoming and SMTP server settings,
 * validates them on send and starts a connection check. onCreateView calls initFields, which runs
 * the inherited setup, picks the header from the MODE argument, finds the address field and
 * finally calls initActions, which attaches listeners to that field.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.utils.ConstCryptoMail;

public class FragmentAddCustomEmail extends FragmentsWithEmailSettings {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_custom_email, null, false);
        initFields(v);
        return v;
    }

    @Override
    protected void initActions(View v) {
        super.initActions(v);
        // When the address field loses focus, the address and the text of the selected incoming
        // spinner item go to setServers.
        fragment_add_custom_email_email_adress_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    setServers(fragment_add_custom_email_email_adress_et,
                            fragment_add_custom_email_incoming_sp.getSelectedItem().toString());
                }

            }
        });
        v.findViewById(R.id.fragment_add_custom_email_send_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the address is trimmed; the other fields are checked with isEmpty exactly
                // as typed.
                String emailAdress = fragment_add_custom_email_email_adress_et.getText().toString().trim();

                // Checks run in order: an invalid address is reported first, then any empty
                // password, host or port field. Each failure shows an error dialog through
                // progressDialogWriteError, which also hides the progress overlay.
                if (!ConstCryptoMail.checkEmail(emailAdress)) {
                    progressDialogWriteError(getCurrentActivity().getResources().
                            getString(R.string.email_invalid));
                } else if (fragment_add_custom_email_password_et.getText().toString()
                        .isEmpty()
                        || fragment_add_custom_email_server_server_host_name_et
                        .getText().toString().isEmpty()
                        || fragment_add_custom_email_server_port_et.getText()
                        .toString().isEmpty()
                        || fragment_add_custom_email_smtp_server_host_name_et
                        .getText().toString().isEmpty()
                        || fragment_add_custom_email_smtp_port_et.getText()
                        .toString().isEmpty()) {

                    progressDialogWriteError(getCurrentActivity()
                            .getResources().getString(
                                    R.string.fill_all_fields));
                } else {

                    // Builds the account from the address, with an 80×80 avatar and a nickname
                    // both derived from it, then fillAccountData adds the remaining settings.
                    AccountBean accountBean = new AccountBean();
                    accountBean.setEmail(emailAdress);
                    accountBean.setAva(ConstCryptoMail.createBitmap(emailAdress, getActivity(), 80, 80));
                    accountBean.setNickname(ConstCryptoMail.getNameFromEmail(emailAdress));
                    fillAccountData(accountBean);
                    // Shows the please-wait overlay, without the glass activity, before the
                    // connection check starts.
                    progressDialogShow(false, null);
                    tryingToCheckConnection(accountBean);
                }
            }

        });


    }

    @Override
    protected void initFields(View v) {
        super.initFields(v);
        Bundle bundle = getArguments();

        // With no arguments no header is set up, and it keeps the layout's own state.
        if (bundle != null) {
            String mode = bundle.getString("MODE");
            // FULLSCREEN_MODE shows the back button, which finishes the activity, and the title.
            // Any other mode removes all header parts with GONE.
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(v, View.VISIBLE, View.VISIBLE, View.INVISIBLE,
                        getCurrentActivity().getResources().getString(R.string.add_custom_account));
            } else {
                initHeader(v, View.GONE, View.GONE, View.GONE,
                        getCurrentActivity().getResources().getString(R.string.add_custom_account));
            }
        }


        // Must be assigned before initActions, which attaches the focus listener to this field.
        fragment_add_custom_email_email_adress_et = (EditText) v
                .findViewById(R.id.fragment_add_custom_email_email_adress_et);
        initActions(v);
    }

}
