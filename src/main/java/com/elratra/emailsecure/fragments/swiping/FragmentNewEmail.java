/*
 * Runs each action as a chain of asynchronous callbacks: the progress dialog is shown at the start
 * and hidden or turned into an error message at the end. Sending checks the address and finds the
 * recipient's key in the contacts or asks for it in FragmentAddKeyManually. It then encrypts the
 * text, then the attachments one by one, and hands the result to connectionManagerI. Saving a
 * draft finds or creates the draft folder and saves the plain text with the original files. Both
 * report to one listener whose success closes the activity; attachmentList is the state these
 * steps share.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.utils.OkErrorListener;
import com.elratra.emailmodule.utils.SendMessageListener;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.EmptyAnswerException;
import com.elratra.emailsecure.utils.ConstCryptoMail;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Compose screen for a new mail, an answer, a forward or a draft. The only argument is a string
 * list stored under the name of the state: [accountId] for NEW_EMAIL, [accountId, server message
 * id, folder] for the others. The text is sent encrypted to the recipient's key and every
 * attachment as an encrypted ".gpg" copy.
 */
public class FragmentNewEmail extends BaseSwipingFragment implements FragmentAddKeyManuallyListener {

    /**
     * Put before the original subject; a mail with no subject counts as empty, so the answer's
     * subject is just the prefix.
     */
    private static final String ANSWER_PREFIX = "Re: ";
    private static final String RESENT_PREFIX = "Fwd: ";

    public enum State {
        NEW_EMAIL, ANSWER_TO_EMAIL, RESENT_EMAIL, DRAFT
    }

    /**
     * Set from the argument key in initFields; it decides whether loadMail runs and how fillData
     * fills the fields.
     */
    private State state;
    private String accountId;
    private EditText fragment_new_email_recipient_et, fragment_new_email_subject_et, fragment_new_email_text_et;
    private LinearLayout fragment_new_email_attachment_list_ll;
    private Button fragment_new_email_attach_bt, fragment_new_email_draft_bt, fragment_new_email_send_bt;
    /**
     * Files chosen by the user, in order; encryptAttachments walks it by index, while saveDraft
     * passes it on unchanged.
     */
    private LinkedList<Attachment> attachmentList;

    public FragmentNewEmail() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_email, null, false);
        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.compose));
        initProgressDialog(view);

        fragment_new_email_recipient_et = (EditText) view.findViewById(R.id.fragment_new_email_recipient_et);
        fragment_new_email_subject_et = (EditText) view.findViewById(R.id.fragment_new_email_subject_et);
        fragment_new_email_text_et = (EditText) view.findViewById(R.id.fragment_new_email_text_et);
        fragment_new_email_attachment_list_ll = (LinearLayout) view.findViewById(R.id.fragment_new_email_attachment_list_ll);
        fragment_new_email_attach_bt = (Button) view.findViewById(R.id.fragment_new_email_attach_bt);
        fragment_new_email_draft_bt = (Button) view.findViewById(R.id.fragment_new_email_draft_bt);
        fragment_new_email_send_bt = (Button) view.findViewById(R.id.fragment_new_email_send_bt);
        attachmentList = new LinkedList<>();

        // The mode is the name of the one key present in the arguments.
        Bundle bundle = getArguments();
        // The arguments must hold one of the State names as a key; the list under that key
        // supplies accountId and, for loaded mails, the message id and folder.
        for (State s : State.values()) {
            if (bundle.containsKey(s.name())) {
                state = s;
            }
        }
        ArrayList<String> data = bundle.getStringArrayList(state.name());
        // Element 0 is the account id in every mode; elements 1 and 2 are read only when a mail
        // has to be loaded.
        accountId = data.get(0);
        if (state != State.NEW_EMAIL) {
            loadMail(data.get(1), data.get(2));
        }
        initActions();
    }

    private void initActions() {
        fragment_new_email_attach_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startFileChooser(null);
            }
        });
        fragment_new_email_draft_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDraft();
            }
        });
        fragment_new_email_send_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

    /**
     * Loads the mail this one starts from; its stored text is encrypted to the account's own key.
     */
    private void loadMail(final String serverMessageId, final String folder) {
        // The dialog stays up through both database reads and the decryption; each error path
        // turns it into an error message.
        progressDialogShow(false, null);
        dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
            @Override
            public void success(final AccountBean accountBean) {
                dbHelper.getMail(accountId, serverMessageId, folder, new DbHelper.GetMailListener() {
                    @Override
                    public void success(final MailBean mailBean) {
                        gpgManagerI.decryptMessage(accountBean.getPgpId(), mailBean.getText(), accountBean.getPgpPassword(),
                                new GPGManagerStringAnswerListener() {
                                    @Override
                                    public void resultOk(String answer) {
                                        progressDialogHide();
                                        fillData(mailBean, answer);
                                    }

                                    @Override
                                    public void resultError(Exception ex) {
                                        // A text that could not be encrypted was stored as it came.
                                        progressDialogWriteError(ex.getMessage());
                                        // The error is shown and the fields are still filled with
                                        // the stored text, so composing can go on.
                                        fillData(mailBean, mailBean.getText());
                                    }
                                });
                    }

                    @Override
                    public void error(Exception ex) {
                        progressDialogWriteError(ex.getMessage());
                    }
                });
            }

            @Override
            public void error(Exception ex) {
                progressDialogWriteError(ex.getMessage());
            }
        });
    }

    private void fillData(final MailBean mailBean, final String text) {
        // The views are set inside a handler post, since this is reached from a decryption
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String header = mailBean.getHeader() == null ? "" : mailBean.getHeader();
                if (state == State.ANSWER_TO_EMAIL) {
                    fragment_new_email_recipient_et.setText(mailBean.getEmailAdress());
                    fragment_new_email_subject_et.setText(ANSWER_PREFIX + header);
                    // The original body is quoted below two blank lines, with "> " before each
                    // line; for example "hi\nbye" becomes "\n\n> hi\n> bye".
                    fragment_new_email_text_et.setText("\n\n> " + text.replace("\n", "\n> "));
                } else if (state == State.RESENT_EMAIL) {
                    fragment_new_email_subject_et.setText(RESENT_PREFIX + header);
                    fragment_new_email_text_et.setText(text);
                } else {
                    fragment_new_email_recipient_et.setText(mailBean.getRecipient());
                    fragment_new_email_subject_et.setText(header);
                    fragment_new_email_text_et.setText(text);
                }
            }
        });
    }

    /**
     * The recipient's key id comes from the contacts; without one the user is asked for the key,
     * which comes back through manuallyKeySelected.
     */
    private void sendEmail() {
        // The address is trimmed here and at every later read, so spaces around it block neither
        // the check, the contact lookup nor the send.
        if (!ConstCryptoMail.checkEmail(fragment_new_email_recipient_et.getText().toString().trim())) {
            showMessage(getCurrentActivity().getResources().getString(R.string.email_invalid));
            return;
        }
        progressDialogShow(false, null);
        dbHelper.getContact(fragment_new_email_recipient_et.getText().toString().trim(), new DbHelper.GetContactListener() {
            @Override
            public void success(ContactBean contact) {
                // A contact with no key id is treated like an unknown contact: the user is asked
                // for the key.
                if (contact.getPgpId() != null) {
                    encryptAndSend(contact.getPgpId());
                } else {
                    startAddKeyManually();
                }
            }

            @Override
            public void error(Exception e) {
                // EmptyAnswerException leads to the same key request as a contact without a key;
                // any other error ends the send with a message.
                if (e instanceof EmptyAnswerException) {
                    startAddKeyManually();
                } else {
                    progressDialogWriteError(e.getMessage());
                }
            }
        });
    }

    private void startAddKeyManually() {
        // The dialog is hidden while the user gives the key; manuallyKeySelected shows it again.
        progressDialogHide();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // FragmentAddKeyManually is hosted in UniversalFullScreenActivity, which builds it
                // from its class name; no data extras are passed.
                Intent intent = new Intent(getActivity(), UniversalFullScreenActivity.class);
                intent.putExtra("FRAGMENT_CLASS_NAME", FragmentAddKeyManually.class.getName());
                startActivity(intent);
            }
        });
    }

    /**
     * Continues sendEmail with the key the user gave; the text, subject, recipient and attachments
     * are read from the screen only now.
     */
    @Override
    public void manuallyKeySelected(String pgpKey) {
        progressDialogShow(false, null);
        encryptAndSend(pgpKey);
    }

    private void encryptAndSend(final String pgpId) {
        // Only the body is encrypted; the subject is sent as typed.
        gpgManagerI.encryptMessage(pgpId, fragment_new_email_text_et.getText().toString(), new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(String answer) {
                // Starts the attachment loop with an empty list of encrypted copies.
                encryptAttachments(pgpId, answer, new LinkedList<Attachment>());
            }

            @Override
            public void resultError(Exception e) {
                progressDialogWriteError(e.getMessage());
            }
        });
    }

    /**
     * Encrypts the attachments one after another, then sends the mail with the encrypted copies.
     */
    private void encryptAttachments(final String pgpId, final String encryptedText, final LinkedList<Attachment> encryptedList) {
        // The loop ends once a copy exists for every chosen file, so with no attachments the mail
        // is sent at once; two files, for example, give two encryptFile calls, then one send with
        // both ".gpg" copies.
        if (encryptedList.size() == attachmentList.size()) {
            connectionManagerI.sendPlainMessage(accountId, fragment_new_email_subject_et.getText().toString(), encryptedText, null,
                    fragment_new_email_recipient_et.getText().toString().trim(), createSendMessageListener(), encryptedList);
            return;
        }
        // The next file to encrypt sits at the index equal to the number of copies already made.
        final Attachment attachment = attachmentList.get(encryptedList.size());
        gpgManagerI.encryptFile(pgpId, attachment.getAttachmentPath(), new GPGManagerStringAnswerListener() {
            @Override
            public void resultOk(String answer) {
                // gpg writes the encrypted copy next to the file, with ".gpg" appended.
                Attachment encrypted = new Attachment();
                encrypted.setAttachmentName(attachment.getAttachmentName() + ".gpg");
                encrypted.setAttachmentPath(attachment.getAttachmentPath() + ".gpg");
                encryptedList.add(encrypted);
                // Loops through the callback one file at a time; the first failure stops the chain
                // and nothing is sent.
                encryptAttachments(pgpId, encryptedText, encryptedList);
            }

            @Override
            public void resultError(Exception e) {
                progressDialogWriteError(e.getMessage());
            }
        });
    }

    /**
     * Saves the mail as it is typed into the account's drafts folder; a new folder is made when
     * the account has none.
     */
    private void saveDraft() {
        progressDialogShow(false, null);
        dbHelper.getDraftFolder(accountId, new DbHelper.GetDraftFolderListener() {
            @Override
            public void success(String folder) {
                // A null folder means the account has no drafts folder stored yet.
                if (folder != null) {
                    saveDraft(folder);
                } else {
                    // The new folder takes the first name in the draft_variables array; the draft
                    // goes to the name the callback returns.
                    connectionManagerI.createFolder(accountId,
                            getCurrentActivity().getResources().getStringArray(R.array.draft_variables)[0], new OkErrorListener() {
                                @Override
                                public void succeeded(String ans) {
                                    saveDraft(ans);
                                }

                                @Override
                                public void failed(Exception e) {
                                    progressDialogWriteError(e.getMessage());
                                }
                            });
                }
            }

            @Override
            public void error(Exception e) {
                progressDialogWriteError(e.getMessage());
            }
        });
    }

    private void saveDraft(String folder) {
        // The draft keeps the plain text and the original files, unlike sending, which uses the
        // encrypted text and ".gpg" copies.
        connectionManagerI.savePlainMessageInDraft(accountId, fragment_new_email_subject_et.getText().toString(),
                fragment_new_email_text_et.getText().toString(), null, fragment_new_email_recipient_et.getText().toString().trim(),
                createSendMessageListener(), attachmentList, folder);
    }

    /**
     * Shared by sending and saving a draft; on success the dialog hides and the hosting activity
     * closes through the handler.
     */
    private SendMessageListener createSendMessageListener() {
        return new SendMessageListener() {
            @Override
            public void messageSendedOk() {
                progressDialogHide();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });
            }

            @Override
            public void messageSendingError(String message) {
                progressDialogWriteError(message);
            }
        };
    }

    @Override
    public void chosedFile(String path) {
        // Each chosen path adds one entry named by the file's last path segment; choosing the same
        // file twice gives two entries.
        Attachment attachment = new Attachment();
        attachment.setAttachmentPath(path);
        attachment.setAttachmentName(new File(path).getName());
        attachmentList.add(attachment);
        fillAttachments();
    }

    /**
     * Rebuilds the attachment rows; the row's icon removes that attachment.
     */
    private void fillAttachments() {
        // All rows are cleared and rebuilt from attachmentList, so after each change the rows
        // match the list in order.
        fragment_new_email_attachment_list_ll.removeAllViews();
        for (final Attachment attachment : attachmentList) {
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.attachment_item, null);
            TextView attachment_item_name_tv = (TextView) view.findViewById(R.id.attachment_item_name_tv);
            attachment_item_name_tv.setText(attachment.getAttachmentName());
            ImageView attachment_item_delete_iv = (ImageView) view.findViewById(R.id.attachment_item_delete_iv);
            attachment_item_delete_iv.setImageResource(R.drawable.garbage);
            attachment_item_delete_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // LinkedList.remove takes out the first entry equal to this one, then the rows
                    // are rebuilt.
                    attachmentList.remove(attachment);
                    fillAttachments();
                }
            });
            fragment_new_email_attachment_list_ll.addView(view);
        }
    }
}
