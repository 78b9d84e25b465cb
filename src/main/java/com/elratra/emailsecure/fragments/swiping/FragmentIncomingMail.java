/*
 * Shows one received mail as a page in a swiping pager. The account, the mail and its folder are
 * loaded from the database in a chain of callbacks. When the page is selected, a thread waits on a
 * shared monitor until that load is done, marks the mail read locally and on the server, decrypts
 * the body and renders the headers, the body in a WebView and one row per attachment. Clicking an
 * attachment downloads it into a stream field and opens a file chooser. The chosen path gets the
 * bytes, and a ".gpg" file prompts for decryption. Pending notification actions stored in
 * preferences (answer or remove) are replayed once the mail is loaded.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elratra.emailmodule.DownloadAttachmentListener;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailFolderType;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.EmailModuleUtils;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.services.ConnectionServiceI;
import com.elratra.emailsecure.utils.ConstCryptoMail;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class FragmentIncomingMail extends FragmentsWithWebView implements ActivitiesWithMailPagerListener {
    private static final String TAG = FragmentIncomingMail.class.getSimpleName();

    /**
     * Mail id, folder name and account id come from the fragment arguments under the MAIL_ID,
     * FOLDER and ACCOUNT_ID keys.
     */
    private String mailId;
    private String folder;
    private String accountId;
    private TextView fragment_incoming_mail_from_tv;
    private TextView fragment_incoming_mail_to_tv;
    private ImageView fragment_incoming_mail_ava_iv;
    private TextView fragment_incoming_mail_header_tv;
    private TextView fragment_incoming_mail_date_tv;
    private LinearLayout fragment_incoming_mail_attachment_list_ll;
    /**
     * Set by the database callback chain in initActions, then read by rendering, marking-read,
     * reply, delete and download code.
     */
    private MailBean mailBean;
    /**
     * Lock and condition object shared by the load thread in initActions and the page-selection
     * thread; it guards readyToDecrypt and attachmentList.
     */
    private Object monitor = new Object();
    private AccountBean accountBean;
    /**
     * The "hh" field is the 12-hour clock and the pattern has no AM/PM marker, so a time of 14:05
     * prints its hour as 02.
     */
    private SimpleDateFormat simpleDateFormat;
    /**
     * Refilled under the monitor by the load thread, then read on the UI thread by
     * fillAttachments.
     */
    private LinkedList<Attachment> attachmentList;
    /**
     * Holds the last text given to fillData: the decrypted body, or the raw body when decryption
     * failed.
     */
    private String htmlText;
    /**
     * Becomes true once the account, mail and folder have all loaded; nothing shown here resets
     * it, so later page selections do not wait.
     */
    private boolean readyToDecrypt;
    /**
     * Only one download can be pending: the listener stores the stream here, and startDownloading
     * or fileChooserException closes it.
     */
    private InputStream downloadAttachmentFileInputStream;
    private MailsFolder mailsFolder;
    private boolean pageChecked;
    /**
     * Overflow icon that opens the settings popup; it is made visible only in landscape
     * orientation.
     */
    private ImageView fragment_incoming_mail_right_iv;
    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String MAIL_ID = "MAIL_ID";
    public static final String FOLDER = "FOLDER";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_incoming_mail, null, false);
        // Binds the views and starts the asynchronous database load.
        initFields(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPageSelected() {
        // Tells every navigation-drawer listener which mail is now on screen.
        for (NaviDrawerFragmentListenerI listener : getListenerByClass(NaviDrawerFragmentListenerI.class))
            listener.currentEmailId(mailId);
        pageChecked = true;
        // Runs on its own thread because it may block on the monitor until initActions has
        // finished loading.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (monitor) {
                    // wait until the mail has been loaded from the database
                    while (!readyToDecrypt) {
                        try {
                            // wait() releases the monitor so the load thread can enter and notify;
                            // the loop re-checks the flag after spurious wakeups, and an interrupt
                            // is only printed before waiting again.
                            monitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Only unread mails are updated; the flag is set before the save so the stored
                    // row is written as read.
                    if (!mailBean.isRead()) {
                        LinkedList<MailBean> list = new LinkedList<>();
                        mailBean.setRead(true);
                        list.add(mailBean);
                        // The replace call gets a one-element list; its success result is ignored
                        // and only errors are logged.
                        dbHelper.replaceMailList(list, new DbHelper.ReplaceMailListListener() {

                            @Override
                            public void success(LinkedList<Long> longList) {

                            }

                            @Override
                            public void error(Exception ex) {
                                Core.writeLogError(TAG, ex);
                            }
                        });
                        // The list refresh is sent right after the save is requested, without
                        // waiting for its success callback.
                        for (FragmentIncomingMailListener listener : getListenerByClass(FragmentIncomingMailListener.class)) {
                            listener.refreshListState();
                        }
                        // Also marks the message seen on the server, identified by account
                        // address, folder and server message id.
                        connectionManagerI.markSeen(mailBean.getAccountEmailAdress(), mailBean.getFolder(), mailBean.getServerMessageId(), new UniversalServerListener() {

                            @Override
                            public void success() {
                                Core.writeLog(TAG, mailBean.getHeader() + " marked seen successful", Log.ASSERT);
                            }

                            @Override
                            public void error(String error) {
                                Core.writeLogError(TAG, new Exception(error));
                            }
                        });
                    }

                    // Decryption runs on every selection of the page. On success the plaintext is
                    // shown; on failure the error is shown and the raw body is still rendered, so
                    // the page always fills.
                    gpgManagerI.decryptMessage(accountBean.getPgpId(),
                            mailBean.getText(), accountBean.getPgpPassword(),
                            new GPGManagerStringAnswerListener() {
                                @Override
                                public void resultOk(final String answer) {
                                    fillData(answer);
                                }

                                @Override
                                public void resultError(final Exception ex) {
                                    progressDialogWriteError(ex.getMessage());
                                    fillData(mailBean.getText());
                                }
                            });
                }
            }
        }).start();
    }

    /**
     * Chain: account, then mail, then folder. Any error is only logged and ends the chain, leaving
     * readyToDecrypt false, so a waiting page-selection thread keeps waiting.
     */
    private void initActions(View view) {

        dbHelper.getAccount(accountId, new DbHelper.GetAccountListener() {
            @Override
            public void success(AccountBean accountBean) {
                FragmentIncomingMail.this.accountBean = accountBean;
                dbHelper.getMail(accountId, mailId, folder, new DbHelper.GetMailListener() {
                    @Override
                    public void success(final MailBean mailBean) {
                        FragmentIncomingMail.this.mailBean = mailBean;
                        dbHelper.getFolderByName(accountId, mailBean.getFolder(), new DbHelper.GetFolderByNameListener() {
                            @Override
                            public void success(MailsFolder mailsFolder) {
                                FragmentIncomingMail.this.mailsFolder = mailsFolder;
                                // Takes the monitor on a separate thread, copies the attachments,
                                // sets the flag, and notifyAll wakes every thread waiting in
                                // onPageSelected.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (monitor) {
                                            attachmentList.clear();
                                            attachmentList.addAll(mailBean.getAttachmentList());

                                            readyToDecrypt = true;
                                            monitor.notifyAll();

                                            // Runs only after the load because the notification
                                            // check compares against mailBean's server message id.
                                            checkNotifActions();
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void error(Exception ex) {
                                Core.writeLogError(TAG, ex);
                            }
                        });
                    }

                    @Override
                    public void error(Exception ex) {
                        Core.writeLogError(TAG, ex);
                    }
                });
            }

            @Override
            public void error(Exception ex) {
                Core.writeLogError(TAG, ex);
            }
        });
        // Needs the view bound in initFields, which calls this method last.
        fragment_incoming_mail_right_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings(view);
            }
        });
    }

    /**
     * Replays an action chosen from a notification, read from the "user" preferences. It acts only
     * when the stored server message id equals this mail's. Both keys are cleared before acting,
     * so an action runs at most once; an unknown action is cleared and ignored.
     */
    private void checkNotifActions() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String action = prefsManager.loadText("user", "current_action");
                            if (action != null && !action.isEmpty()) {
                                String remoteId = prefsManager.loadText("user", "CURRENT_SERVER_MESSAGE_ID");
                                if (remoteId != null && !remoteId.isEmpty() && remoteId.equals(mailBean.getServerMessageId())) {
                                    removeNotif();
                                    if ("ANSWER".equals(action)) {
                                        // Opens a reply; if the mail sits in a draft folder,
                                        // startNewEmailFragment turns it into a draft edit.
                                        startNewEmailFragment(FragmentNewEmail.State.ANSWER_TO_EMAIL);
                                    } else if ("REMOVE".equals(action)) {
                                        startDeleteMailDialog();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure also clears the stored action, so it is not retried on
                            // the next load.
                            Core.writeLogError(TAG, e);
                            removeNotif();
                        }
                    }

                    private void removeNotif() {
                        prefsManager.saveText("user", "CURRENT_SERVER_MESSAGE_ID", "");
                        prefsManager.saveText("user", "current_action", "");

                    }
                }).start();
            }
        });
    }

    /**
     * May be called from any thread: the text is stored at once and all view work is posted to the
     * UI handler.
     */
    private void fillData(final String text) {
        htmlText = text;
        handler.post(new Runnable() {
            @Override
            public void run() {
                String from = mailBean.getEmailAdress();
                // Empty or blank sender, subject and date fields hide their views instead of
                // showing empty text.
                if (from == null || from.trim().isEmpty()) fragment_incoming_mail_from_tv.setVisibility(View.GONE);
                else fragment_incoming_mail_from_tv.setText(from);
                String header = mailBean.getHeader();
                if (header == null || header.trim().isEmpty()) fragment_incoming_mail_header_tv.setVisibility(View.GONE);
                else fragment_incoming_mail_header_tv.setText(header);
                String date = simpleDateFormat.format(mailBean.getDate());
                if (date == null || date.trim().isEmpty()) fragment_incoming_mail_date_tv.setVisibility(View.GONE);
                else fragment_incoming_mail_date_tv.setText(date);
                fragment_incoming_mail_to_tv.setText(mailBean.getRecipient());
                // The sender's address is drawn into an 80 by 80 pixel avatar bitmap.
                fragment_incoming_mail_ava_iv.setImageBitmap(ConstCryptoMail.createBitmap(mailBean.getEmailAdress(), getAppContext(), 80, 80));

                // With a null base URL, no base address is given for relative links or resources.
                String baseUrl = null;
                String mimeType = "text/html";
                String encoding = "utf-8";
                String data = text;

                // Plain-text bodies are HTML-escaped and get their links wrapped and their line
                // breaks kept before loading, because the WebView is always given the "text/html"
                // type.
                if (mailBean.getMimeType() == EmailModuleUtils.MimeType.TEXT)
                    data = textToHtmlConvertingURLsToLinks(text);
                webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, null);

                // The attachment rows are rebuilt on each render, which is on each page selection.
                fillAttachments();
            }
        });
    }

    /**
     * Prepends a head with a viewport meta tag and appends closing body and html tags, adding no
     * opening ones. For example, "Hi" becomes "<head>…</head>Hi</body></html>".
     */
    public String changedHeaderHtml(String html) {
        final String start =
                "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" />" +
                        "</head>";
        final String end = "</body></html>";
        return start +
                html +
                end;
    }

    /**
     * Escapes the text first, so markup in the mail shows as literal text. It then links http,
     * https, ftp and mailto tokens that stand between whitespace or the text ends, and finally
     * turns each newline into "<br>".
     */
    public String textToHtmlConvertingURLsToLinks(String
                                                          text) {
        return TextUtils.htmlEncode(text).replaceAll("(\\A|\\s)((http|https|ftp|mailto):\\S+)(\\s|\\z)", "$1<a href=\"$2\">$2</a>$4")
                        .replace("\n", "<br>");
    }

    /**
     * Builds a popup with remove, resend and answer items; each starts its action and then
     * dismisses the popup.
     */
    public void showSettings(View view) {
        showPopup(view, R.layout.incoming_email_settings, new PopupShower() {
            @Override
            public void success(View layout, final PopupWindow popupWindow) {
                TextView incoming_email_settings_remove_tv = (TextView) layout.findViewById(R.id.incoming_email_settings_remove_tv);
                incoming_email_settings_remove_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDeleteMailDialog();
                        popupWindow.dismiss();
                    }
                });
                TextView incoming_email_settings_send_tv = (TextView) layout.findViewById(R.id.incoming_email_settings_send_tv);
                incoming_email_settings_send_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startNewEmailFragment(FragmentNewEmail.State.RESENT_EMAIL);
                        popupWindow.dismiss();
                    }
                });
                TextView incoming_email_settings_answer_tv = (TextView) layout.findViewById(R.id.incoming_email_settings_answer_tv);
                incoming_email_settings_answer_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startNewEmailFragment(FragmentNewEmail.State.ANSWER_TO_EMAIL);
                        popupWindow.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Opens a full-screen activity that hosts FragmentNewEmail by class name. The string list
     * carries, in order, the account id, the server message id and the folder, and the state is
     * passed by its enum name. It needs mailsFolder, so it works only after the load chain has
     * finished.
     */
    private void startNewEmailFragment(FragmentNewEmail.State state) {
        Intent intent = new Intent(getActivity(), UniversalFullScreenActivity.class);
        intent.putExtra("FRAGMENT_CLASS_NAME", FragmentNewEmail.class.getName());
        ArrayList<String> stringList = new ArrayList<>();
        stringList.add(accountId);
        // A mail in a draft folder always opens as a DRAFT, overriding the answer or resend state
        // that was requested.
        if (mailsFolder.getMailFolderType() == MailFolderType.DRAFT_FOLDER) {
            state = FragmentNewEmail.State.DRAFT;
        }
        stringList.add(mailBean.getServerMessageId());
        stringList.add(mailBean.getFolder());
        intent.putExtra("STRING_ARRAY_DATA", stringList);
        intent.putExtra("STRING_ARRAY_DATA_KEY", state.name());
        startActivity(intent);
    }

    /**
     * Must run on the UI thread, as it does inside fillData's posted runnable. Views are removed
     * first so repeated renders don't stack duplicate rows.
     */
    private void fillAttachments() {
        fragment_incoming_mail_attachment_list_ll.removeAllViews();
        for (final Attachment attachment : attachmentList) {
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.attachment_item, null);
            TextView attachment_item_name_tv = (TextView) view.findViewById(R.id.attachment_item_name_tv);
            ImageView attachment_item_delete_iv = (ImageView) view.findViewById(R.id.attachment_item_delete_iv);
            // The item layout's delete icon is reused to show a download icon.
            attachment_item_delete_iv.setImageResource(R.drawable.download);
            attachment_item_name_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog stays up through the file chooser until startDownloading
                    // hides it or an error replaces it.
                    progressDialogShow(false, null);
                    try {
                        connectionManagerI.downloadAttachment(accountBean.getEmail(), mailBean,
                                attachment.getAttachmentName(),
                                createDownloadAttachmentListener(attachment.getAttachmentName()));
                    } catch (Exception ex) {
                        progressDialogWriteError(ex.getMessage());
                    }
                }
            });
            attachment_item_name_tv.setText(attachment.getAttachmentName());
            fragment_incoming_mail_attachment_list_ll.addView(view);
        }
    }

    /**
     * If the arguments are missing, the failure is logged and the method returns before any view
     * is bound or loading starts.
     */
    private void initFields(View view) {
        try {
            mailId = getArguments().getString(MAIL_ID);
            folder = getArguments().getString(FOLDER);
            accountId = getArguments().getString(ACCOUNT_ID);
        } catch (Exception ex) {
            Core.writeLogError(TAG, ex);
            return;
        }
        webView = (WebView) view.findViewById(R.id.fragment_incoming_mail_wv);
        initWebView();
        fragment_incoming_mail_from_tv = (TextView) view.findViewById(R.id.fragment_incoming_mail_from_tv);
        fragment_incoming_mail_to_tv = (TextView) view.findViewById(R.id.fragment_incoming_mail_to_tv);
        fragment_incoming_mail_ava_iv = (ImageView) view.findViewById(R.id.fragment_incoming_mail_ava_iv);
        fragment_incoming_mail_header_tv = (TextView) view.findViewById(R.id.fragment_incoming_mail_header_tv);
        fragment_incoming_mail_date_tv = (TextView) view.findViewById(R.id.fragment_incoming_mail_date_tv);
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        fragment_incoming_mail_attachment_list_ll = (LinearLayout) view.findViewById(R.id.fragment_incoming_mail_attachment_list_ll);
        attachmentList = new LinkedList<>();
        fragment_incoming_mail_right_iv = (ImageView) view.findViewById(R.id.fragment_incoming_mail_right_iv);
        // The overflow icon is INVISIBLE rather than GONE in portrait, so it still takes up layout
        // space.
        if (baseAppCompatActivity.checkOrientation() == Configuration.ORIENTATION_LANDSCAPE)
            fragment_incoming_mail_right_iv.setVisibility(View.VISIBLE);
        else fragment_incoming_mail_right_iv.setVisibility(View.INVISIBLE);
        initProgressDialog(view);
        // Called last because it sets a click listener on fragment_incoming_mail_right_iv, bound
        // just above.
        initActions(view);
    }

    /**
     * The chooser's path is handled on a background thread so the file copy stays off the calling
     * thread.
     */
    @Override
    public void chosedFile(
            final String path) {// ...chosen for downloading attachment
        super.chosedFile(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                startDownloading(path);
            }
        }).start();
    }

    /**
     * A newly created file target is handled the same way as a chosen one.
     */
    @Override
    public void createdFile(String path) {
        super.createdFile(path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                startDownloading(path);
            }
        }).start();
    }

    /**
     * Copies the pending attachment stream to the path in 5120-byte chunks, replacing any existing
     * file. Success hides the progress dialog, and the finally block closes both streams. Names
     * ending in ".gpg" then get a decrypt prompt.
     */
    private void startDownloading(String path) {
        BufferedInputStream in = null;
        FileOutputStream fileOutputStream = null;
        File downloadFile = null;
        try {
            in = new BufferedInputStream(downloadAttachmentFileInputStream, 5120);
            downloadFile = new File(path);
            if (downloadFile.exists()) downloadFile.delete();
            downloadFile.createNewFile();
            fileOutputStream = new FileOutputStream(downloadFile);
            byte[] buf = new byte[5120];
            int len;
            while ((len = in.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, len);
            }
            progressDialogHide();
        } catch (Exception ex) {
            Core.writeLogError(TAG, ex);
            progressDialogWriteError(ex.getMessage());
        } finally {
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
                in.close();
                downloadAttachmentFileInputStream.close();
            } catch (Exception ex) {
                progressDialogWriteError(ex.getMessage());
            }
        }
        if (downloadFile.getName().endsWith(".gpg"))
            startDialog(downloadFile.getPath());
    }

    /**
     * The dialog is built on the calling thread and shown through the UI handler. Confirming asks
     * every ConnectionServiceI listener to delete by account, folder and server message id; cancel
     * just closes the dialog.
     */
    private void startDeleteMailDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getCurrentActivity().getResources().getString(R.string.mail_delete_request));
        builder.setMessage(getCurrentActivity().getResources().getString(R.string.really_delete_email));
        builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                for (ConnectionServiceI listener : getListenerByClass(ConnectionServiceI.class))
                    listener.deleteEmail(accountId, mailBean.getFolder(),
                            mailBean.getServerMessageId());
            }

        });
        builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * On confirm, decrypts the saved file with the account's PGP id and password. The answer
     * string is not used: success only hides the progress dialog.
     */
    private void startDialog(final String path) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getCurrentActivity().getResources().getString(R.string.decrypt_request));
        builder.setMessage(getCurrentActivity().getResources().getString(R.string.file_encrypted) + " " + getCurrentActivity().getResources().getString(R.string.decrypt_file_request));
        builder.setPositiveButton(getCurrentActivity().getResources().getString(R.string.ok_str), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialogShow(false, null);
                gpgManagerI.decryptFile(accountBean.getPgpId(), path, accountBean.getPgpPassword(), new GPGManagerStringAnswerListener() {
                    @Override
                    public void resultOk(String answer) {
                        progressDialogHide();
                    }

                    @Override
                    public void resultError(Exception ex) {
                        progressDialogWriteError(ex.getMessage());
                    }
                });
            }

        });
        builder.setNegativeButton(getCurrentActivity().getResources().getString(R.string.cancel_str), null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * No path will consume the pending stream after a chooser error, so it is closed here.
     */
    @Override
    public void fileChooserException(Exception ex) {
        super.fileChooserException(ex);
        progressDialogWriteError(ex.getMessage());
        try {
            downloadAttachmentFileInputStream.close();
        } catch (Exception ex1) {
            Core.writeLogError(TAG, ex1);
        }
    }

    /**
     * On success the stream is stored before the chooser opens, with the attachment name passed to
     * it; the chosen path then comes back through chosedFile or createdFile.
     */
    private DownloadAttachmentListener createDownloadAttachmentListener(final String attachmentName) {
        return new DownloadAttachmentListener() {
            @Override
            public void succeeded(InputStream inputStream) {
                downloadAttachmentFileInputStream = inputStream;
                startFileChooser(attachmentName);
            }

            @Override
            public void failed(String failMessage) {
                progressDialogWriteError(failMessage);
            }
        };
    }


}
