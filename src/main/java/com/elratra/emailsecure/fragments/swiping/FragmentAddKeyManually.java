/*
 * Lets the user supply a PGP key by typing or pasting it, or by loading it from a text file, then
 * imports it through the inherited GPG manager. A file pick arrives through chosedFile, which only
 * fills the text field. Nothing is imported until the accept button is pressed. A successful
 * import hands the manager's answer string to every registered FragmentAddKeyManuallyListener and
 * closes the host activity. A failure leaves the screen open with the error in the progress
 * dialog.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elratra.emailsecure.R;
import com.elratra.gpgmodule.CoreGpgModule;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.File;

public class FragmentAddKeyManually extends BaseSwipingFragment {

    /**
     * Holds the key text that the accept button imports; a file pick overwrites it.
     */
    private EditText fragment_add_key_manually_key_field_et;
    private Button fragment_add_key_manually_from_file_bt;
    private Button fragment_add_key_manually_accept_bt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_key_manually, null, false);
        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.add_key_manually));
        initProgressDialog(view);

        fragment_add_key_manually_key_field_et = (EditText) view.findViewById(R.id.fragment_add_key_manually_key_field_et);
        fragment_add_key_manually_from_file_bt = (Button) view.findViewById(R.id.fragment_add_key_manually_from_file_bt);
        fragment_add_key_manually_accept_bt = (Button) view.findViewById(R.id.fragment_add_key_manually_accept_bt);

        // initActions runs last so every widget it touches has already been looked up.
        initActions(view);
    }

    private void initActions(View view) {
        fragment_add_key_manually_from_file_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen path comes back through chosedFile below.
                startFileChooser(null);
            }
        });

        fragment_add_key_manually_accept_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialogShow(false, null);
                // The dialog stays open while the import runs; only the error callback writes to
                // it, and success finishes the activity instead.
                gpgManagerI.importKeyFromText(fragment_add_key_manually_key_field_et.getText().toString(),
                        new GPGManagerStringAnswerListener() {
                            @Override
                            public void resultOk(final String answer) {
                                // Each listener receives the manager's answer string before the
                                // activity closes.
                                for (FragmentAddKeyManuallyListener listener : getListenerByClass(FragmentAddKeyManuallyListener.class)) {
                                    listener.manuallyKeySelected(answer);
                                }
                                getActivity().finish();
                            }

                            @Override
                            public void resultError(final Exception e) {
                                progressDialogWriteError(e.getMessage());
                            }
                        });
            }
        });
    }

    @Override
    public void chosedFile(String path) {
        final File file = new File(path);
        // Missing files and files the GPG module reports as binary are rejected, so only text
        // content reaches the field.
        if (file.exists() && !CoreGpgModule.isBinaryFile(file)) {
            final String keyBody = CoreGpgModule.readFile(new File(path));

            // The text update is posted through the handler so it runs on the handler's thread
            // rather than the caller's.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment_add_key_manually_key_field_et.setText(keyBody);
                }
            });

        } else {
            // On rejection the field is overwritten with the localized error string, discarding
            // anything typed.
            fragment_add_key_manually_key_field_et.setText(getCurrentActivity().getResources().getString(R.string.error));
        }
    }
}
