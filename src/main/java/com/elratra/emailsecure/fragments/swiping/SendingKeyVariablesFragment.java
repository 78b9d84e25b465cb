/*
 * Screen offering three ways to deliver a key: save it to the SD card, send it, or upload it to a
 * key server. The upload button is shown only when the CURRENT_KEY argument is true, and without
 * arguments its layout visibility is left unchanged. Each button notifies every registered
 * SendingKeyVariablesFragmentListener of its action and then finishes the hosting activity.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elratra.emailsecure.R;

public class SendingKeyVariablesFragment extends BaseSwipingFragment {

    /**
     * Argument key for a boolean; true shows the key server upload button and false hides it.
     */
    public static final String CURRENT_KEY = "CURRENT_KEY";
    private boolean currentKeyPublic;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sending_key_variables, null, false);
        initFields(view);
        return view;
    }

    private void initActions(final View view) {

        view.findViewById(R.id.fragment_sending_key_variables_save_into_sdcard_bt).
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Listeners are called before finish, so each one runs while the activity
                        // is still open.
                        for (SendingKeyVariablesFragmentListener listener : getListenerByClass(SendingKeyVariablesFragmentListener.class)) {
                            listener.saveIntoSdCard();
                        }
                        getActivity().finish();
                    }
                });
        view.findViewById(R.id.fragment_sending_key_variables_send_bt).
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (SendingKeyVariablesFragmentListener listener : getListenerByClass(SendingKeyVariablesFragmentListener.class)) {
                            listener.send();
                        }
                        getActivity().finish();
                    }
                });
        view.findViewById(R.id.fragment_sending_key_variables_upload_to_keyserver_bt).
                setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        for (SendingKeyVariablesFragmentListener listener : getListenerByClass(SendingKeyVariablesFragmentListener.class)) {
                            listener.uploadToKeyserver();
                        }
                        getActivity().finish();
                    }
                });

    }

    private void initFields(View view) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            Button fragment_sending_key_variables_upload_to_keyserver_bt = (Button) view.findViewById(R.id.fragment_sending_key_variables_upload_to_keyserver_bt);
            // A missing key reads as false, which hides the upload button.
            boolean currentKeyPublic = bundle.getBoolean(CURRENT_KEY);
            if (currentKeyPublic) {
                fragment_sending_key_variables_upload_to_keyserver_bt.setVisibility(View.VISIBLE);
            } else {
                fragment_sending_key_variables_upload_to_keyserver_bt.setVisibility(View.GONE);
            }
        }
        // Click handlers are attached whether or not arguments were given.
        initActions(view);
    }

}
