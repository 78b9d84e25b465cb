/*
 * Builds an email account from one of seven built-in provider templates plus the address and
 * password the user types. The TEMPLATE_KEY argument picks the template, and a MODE argument
 * changes one header visibility flag. Pressing the add button validates the address and copies the
 * template's servers, ports, connection type and security settings into a new AccountBean. It then
 * shows the progress dialog and passes the bean to the inherited connection check. Leaving the
 * login field appends the template's suffix when only a user name was typed.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.utils.ConstEmailModule;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.EmailTemplate;
import com.elratra.emailsecure.model.EmailTemplates;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import java.util.HashMap;

public class FragmentAddTemplateEmail extends FragmentCreateAccountAbs {
    private final static String TAG = FragmentAddTemplateEmail.class.getSimpleName();

    /**
     * Argument key whose value must be the exact name of an EmailTemplates constant.
     */
    public static final String TEMPLATE_KEY = "TEMPLATE_KEY";
    /**
     * Rebuilt on every view creation, since its display names come from the current activity's
     * resources.
     */
    private HashMap<EmailTemplates, EmailTemplate> emailTemplateMap;
    private EmailTemplate emailTemplate;
    private EditText fragment_add_template_email_login_et;
    private EditText fragment_add_template_email_password_et;
    private FragmentCreateAccountAbsListener fragmentCreateAccountAbsListener;
    private long accountId;

    private String emailAdress;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_template_email, null, false);
        Core.writeLog(TAG, "onCreateView", Log.ASSERT);
        initFields(view);
        return view;
    }

    private void initActions(View view) {
        view.findViewById(R.id.fragment_add_template_email_password_add_email_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed before validation, so surrounding spaces never fail the
                // check or reach the account.
                emailAdress = fragment_add_template_email_login_et.getText().toString().trim();
                if (!ConstCryptoMail.checkEmail(emailAdress)) {
                    // An invalid address stops here; no account is built and the progress dialog
                    // only shows the error.
                    progressDialogWriteError(getCurrentActivity().getResources().getString(R.string.email_invalid));
                    return;
                }

                AccountBean accountBean = new AccountBean();
                accountBean.setEmail(emailAdress);
                // The avatar is an 80 by 80 bitmap generated from the email address.
                accountBean.setAva(ConstCryptoMail.createBitmap(accountBean.getEmail(), getCurrentActivity(), 80, 80));
                accountBean.setNickname(ConstCryptoMail.getNameFromEmail(emailAdress));
                // The password is taken untrimmed, unlike the address.
                accountBean.setPassword(fragment_add_template_email_password_et.getText().toString());
                // All server settings come from the template chosen in initFields; the user cannot
                // edit them on this screen.
                accountBean.setIncomingServer(emailTemplate.getServer());
                accountBean.setIncomingPort(emailTemplate.getPort());
                accountBean.setOutgoingServer(emailTemplate.getOutgoingServer());
                accountBean.setOutgoingPort(emailTemplate.getOutgoingPort());
                accountBean.setType(emailTemplate.getType());
                accountBean.setIncomingSecurityType(emailTemplate.getIncomingSecurityType());
                accountBean.setOutgoingSecurityType(emailTemplate.getOutgoingSecurityType());

                progressDialogShow(false, null);

                // The dialog is already shown when the inherited connection check starts.
                tryingToCheckConnection(accountBean);
            }
        });

        fragment_add_template_email_login_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String field = fragment_add_template_email_login_et.getText().toString().trim();
                    // Example: typing "name" and leaving the field gives "name" followed by the
                    // template suffix; "name@host" and an empty field are left unchanged.
                    if (!field.isEmpty() && !field.contains("@")) {
                        fragment_add_template_email_login_et.setText(field + emailTemplate.getSuffix());

                    }
                }
            }
        });
    }

    private void initFields(View view) {
        Core.writeLog(TAG, "onCreateView 1", Log.ASSERT);
        // Templates must exist before the argument lookup below.
        fillEmailTemplates();
        Bundle bundle = getArguments();
        Core.writeLog(TAG, "onCreateView 2", Log.ASSERT);

        if (bundle != null) {
            String templateKey = bundle.getString(TEMPLATE_KEY);
            // EmailTemplates.valueOf throws if the key is null or names no constant, so callers
            // must pass an exact constant name.
            emailTemplate = emailTemplateMap.get(EmailTemplates.valueOf(templateKey));

            String mode = bundle.getString("MODE");
            Core.writeLog(TAG, "mode " + mode, Log.ASSERT);

            // Only an exact "FULLSCREEN_MODE" string makes the first header flag visible; any
            // other or missing mode keeps it invisible, and the title text is the same in both
            // cases.
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.add_account) + " " + emailTemplate.getName());
            } else {
                initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.add_account) + " " + emailTemplate.getName());
            }
        } else {
            // Without arguments no template is chosen and no header is set up.
            Core.writeLog(TAG, "bundle = null", Log.ASSERT);
        }

        // The fields are looked up before initActions, which attaches listeners to them.
        fragment_add_template_email_login_et = (EditText) view.findViewById(R.id.fragment_add_template_email_login_et);
        fragment_add_template_email_password_et = (EditText) view.findViewById(R.id.fragment_add_template_email_password_et);

        initProgressDialog(view);
        initActions(view);
    }

    private void fillEmailTemplates() {
        // Each entry is keyed by its EmailTemplates constant, and its display name is a localized
        // string.
        emailTemplateMap = new HashMap<>();

        // Every template uses IMAP on port 993; the outgoing port and the pairing of security
        // types vary per entry.
        emailTemplateMap.put(EmailTemplates.GMAIL, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.gmail),
                "imap.gmail.com", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.gmail.com", 587, "@gmail.com", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.START_TLS.name()));

        emailTemplateMap.put(EmailTemplates.ICLOUD, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.icloud),
                "imap.mail.me.com", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.mail.me.com", 587, "@me.com", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.START_TLS.name()));

        emailTemplateMap.put(EmailTemplates.YAHOO, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.yahoo),
                "imap.mail.yahoo.com", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.mail.yahoo.com", 465, "@yahoo.com", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.START_TLS.name()));

        emailTemplateMap.put(EmailTemplates.AOL, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.aol),
                "imap.aol.com", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.aol.com", 465, "@aol.com", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.START_TLS.name()));

        emailTemplateMap.put(EmailTemplates.MAILCOM, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.mailcom),
                "imap.mail.com", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.mail.com", 465, "@mail.com", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.START_TLS.name()));

        // This entry and the next pass SSL_TLS for both security arguments, while the earlier
        // entries pair SSL_TLS with START_TLS.
        emailTemplateMap.put(EmailTemplates.YANDEX, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.yandex),
                "imap.yandex.ru", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.yandex.ru", 465, "@yandex.ru", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.SSL_TLS.name()));

        emailTemplateMap.put(EmailTemplates.MAILRU, new EmailTemplate(getCurrentActivity().getResources().getString(R.string.mailru),
                "imap.mail.ru", 993, ConstEmailModule.ConnectionType.IMAP.name(),
                "smtp.mail.ru", 465, "@mail.ru", ConstEmailModule.SecurityType.SSL_TLS.name(), ConstEmailModule.SecurityType.SSL_TLS.name()));
    }
}
