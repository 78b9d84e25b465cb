/*
 * Shows a set of mail-provider tiles for adding an account and hands the user's choice to
 * listeners. Each provider tile raises its own elevation and then passes the matching
 * EmailTemplates constant to every FragmentEmailAddListener that getListenerByClass returns. The
 * custom tile calls addCustomEmail instead. The fragment keeps no state of its own, and the MODE
 * argument only decides header visibility.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.model.EmailTemplates;

public class FragmentEmailAdd extends PolymorphFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so container does not supply layout parameters for the root
        // view.
        View view = inflater.inflate(R.layout.fragment_email_add, null, false);
        initFields(view);
        return view;
    }

    /**
     * Wires the seven provider tiles to launchTemplateFragment with their template. The custom
     * tile repeats the same elevation-then-notify steps, but calls addCustomEmail.
     */
    private void initActions(View view) {
        view.findViewById(R.id.fragment_email_add_gmail_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.GMAIL, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_icloud_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.ICLOUD, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_yahoo_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.YAHOO, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_aol_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.AOL, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_mailcom_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.MAILCOM, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_yandex_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.YANDEX, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_mailru_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchTemplateFragment(EmailTemplates.MAILRU, v);
            }
        });

        view.findViewById(R.id.fragment_email_add_custom_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setElevation(v);
                for (FragmentEmailAddListener fragmentEmailAddListener : getListenerByClass(FragmentEmailAddListener.class)){
                    fragmentEmailAddListener.addCustomEmail();
                }
            }
        });
    }

    /**
     * Raises the tapped tile first, then notifies each listener in turn. With no registered
     * listeners, a tap only changes the elevation.
     */
    private void launchTemplateFragment(EmailTemplates emailTemplates, View v){
        setElevation(v);
        for (FragmentEmailAddListener fragmentEmailAddListener : getListenerByClass(FragmentEmailAddListener.class)){
            fragmentEmailAddListener.launchTemplateFragment(emailTemplates);
        }
    }

    /**
     * Without arguments the header is left as inflated. FULLSCREEN_MODE differs from other modes
     * only in making the first header element visible. The click handlers are attached in every
     * case.
     */
    private void initFields(View view){
        Bundle bundle = this.getArguments();
        if (bundle != null){
            String mode = bundle.getString("MODE");
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.adding_email));
            }else{
                initHeader(view, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.adding_email));
            }
        }
        initActions(view);
    }

    /**
     * Sets a fixed elevation of 5 pixels through ViewCompat, which does nothing on platforms
     * without elevation support. Nothing in this class lowers it again, so a tapped tile stays
     * raised.
     */
    public void setElevation(View view){
        ViewCompat.setElevation(view, 5f);
    }
}
