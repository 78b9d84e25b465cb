/*
 * Drives the compose screen hosted by UniversalFullScreenActivity against accounts on a local
 * GreenMail server, opening it with the same intent extras its callers use. Setup gives ALICE a
 * key and an open connection; tearDown closes that connection by her address and then stops the
 * server. Each test types into the screen's fields and presses send or draft. It then waits for
 * the activity to finish and inspects what GreenMail stored, decrypting with the shared gpg
 * manager and TestSupport.PASSWORD wherever the mail went out encrypted. Each open call replaces
 * the activity field, so a test that opens a second screen keeps its own reference to the first.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elratra.TestSupport;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.AppBean;
import com.elratra.gpgmodule.GPGManagerI;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Scanner;

import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import static com.elratra.TestSupport.answer;
import static com.elratra.TestSupport.idle;
import static com.elratra.TestSupport.serverFolder;
import static com.elratra.TestSupport.store;
import static com.elratra.TestSupport.type;
import static com.elratra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The compose screen in UniversalFullScreenActivity, as its callers open it, with accounts on
 * GreenMail (127.0.0.1) and keys made by the app's gpg.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentNewEmailTest {
    private static final String ALICE = "alice@example.org";
    private static final String BOB = "bob@example.org";
    private static final String INBOX = "INBOX";

    private Application app;
    private GreenMail greenMail;
    private AppBean appBean;
    private DbHelper db;
    private GPGManagerI gpg;
    private AccountBean alice;
    private UniversalFullScreenActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        greenMail = TestSupport.startMail();
        appBean = TestSupport.appBean();
        db = appBean.getDbHelper();
        gpg = appBean.getGpgManager();
        alice = TestSupport.account(greenMail, ALICE);
        TestSupport.giveKey(alice);
        // Opened here so every test starts with ALICE already connected.
        appBean.getConnectionManager().createConnection(alice, gpg);
    }

    @After
    public void tearDown() {
        appBean.getConnectionManager().closeConnections(ALICE);
        greenMail.stop();
    }

    @Test
    public void newMailToContactWithKeyGoesOutEncryptedWithEncryptedAttachment() throws Exception {
        AccountBean bob = TestSupport.account(greenMail, BOB);
        // BOB gets a server account and a key pair, so mail to him can be both delivered and
        // decrypted here.
        TestSupport.giveKey(bob);
        ContactBean contact = new ContactBean();
        contact.setEmail(BOB);
        // The contact carries BOB's key id, so the compose screen can encrypt to him without
        // asking for a key.
        contact.setPgpId(bob.getPgpId());
        db.insertOrReplaceContact(contact);
        File file = File.createTempFile("report", ".txt");
        // Known contents let the attachment be compared as text after it is decrypted.
        Files.write(file.toPath(), "attached text".getBytes("UTF-8"));
        // The contact insert takes no listener; the raw count of contact rows, read while holding
        // the helper's monitor, shows when the row has landed.
        waitFor(() -> {
            synchronized (db) {
                Cursor cursor = db.getReadableDatabase().rawQuery("select _pgp_id from _contacts", null);
                boolean stored = cursor.getCount() == 1;
                cursor.close();
                return stored;
            }
        });

        FragmentNewEmail compose = open(FragmentNewEmail.State.NEW_EMAIL, ALICE);
        View view = compose.getView();
        type(view, R.id.fragment_new_email_recipient_et, BOB);
        type(view, R.id.fragment_new_email_subject_et, "Report");
        type(view, R.id.fragment_new_email_text_et, "The typed text");
        // Choosing the file at once adds one row to the attachment list view.
        compose.chosedFile(file.getPath());
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.fragment_new_email_attachment_list_ll)).getChildCount());
        view.findViewById(R.id.fragment_new_email_send_bt).performClick();
        // The screen finishes itself once the send is done, which signals that BOB's mailbox can
        // be read.
        waitFor(activity::isFinishing);

        MimeMessage received = serverFolder(greenMail, BOB, INBOX).getMessages().get(0).getMimeMessage();
        // The sent mail is multipart, with the armored text first and the attachment second.
        Multipart multipart = (Multipart) received.getContent();
        String body = (String) multipart.getBodyPart(0).getContent();
        assertTrue(body.startsWith("-----BEGIN PGP MESSAGE-----"));
        // BOB's key opens the body, and the result is the typed text once surrounding whitespace
        // is trimmed.
        assertEquals("The typed text", ((String) answer(GPGManagerStringAnswerListener.class,
                l -> gpg.decryptMessage(bob.getPgpId(), body, TestSupport.PASSWORD, l))).trim());

        MimeBodyPart attachment = (MimeBodyPart) multipart.getBodyPart(1);
        // The attachment goes out under its own name with .gpg appended, so report123.txt becomes
        // report123.txt.gpg.
        assertEquals(file.getName() + ".gpg", attachment.getFileName());
        File dir = Files.createTempDirectory("received").toFile();
        // It is saved under that same name so decryptFile writes the plain file beside it.
        attachment.saveFile(new File(dir, attachment.getFileName()));
        answer(GPGManagerStringAnswerListener.class,
                l -> gpg.decryptFile(bob.getPgpId(), new File(dir, attachment.getFileName()).getPath(), TestSupport.PASSWORD, l));
        // The decrypted file sits next to the saved one without the .gpg suffix; the \A delimiter
        // makes Scanner read the whole file at once.
        assertEquals("attached text", new Scanner(new File(dir, file.getName())).useDelimiter("\\A").next());
    }

    @Test
    public void recipientWithoutStoredKeyIsSentToWithTheKeyPastedInAddKeyManually() throws Exception {
        AccountBean bob = TestSupport.account(greenMail, BOB);
        TestSupport.giveKey(bob);
        // BOB's armored public key is fetched up front so it can be pasted later; no contact is
        // stored for him.
        String publicKey = (String) answer(GPGManagerStringAnswerListener.class, l -> gpg.showPublicKeyBody(bob.getPgpId(), l));

        FragmentNewEmail compose = open(FragmentNewEmail.State.NEW_EMAIL, ALICE);
        // Kept because opening the add-key screen below replaces the activity field.
        final UniversalFullScreenActivity composeActivity = activity;
        type(compose.getView(), R.id.fragment_new_email_recipient_et, BOB);
        type(compose.getView(), R.id.fragment_new_email_text_et, "Hello Bob");
        compose.getView().findViewById(R.id.fragment_new_email_send_bt).performClick();
        // Sending to an address with no stored key starts another screen instead of sending right
        // away.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Fragment addKey = open(shadowOf(app).getNextStartedActivity());
        assertTrue(addKey instanceof FragmentAddKeyManually);
        type(addKey.getView(), R.id.fragment_add_key_manually_key_field_et, publicKey);
        addKey.getView().findViewById(R.id.fragment_add_key_manually_accept_bt).performClick();
        // Accepting the pasted key lets the waiting compose screen complete its send.
        waitFor(composeActivity::isFinishing);

        MimeMessage received = serverFolder(greenMail, BOB, INBOX).getMessages().get(0).getMimeMessage();
        // With no attachment, the mail is a single text part holding the armored message.
        assertTrue(((String) received.getContent()).startsWith("-----BEGIN PGP MESSAGE-----"));
    }

    @Test
    public void answerFillsSenderSubjectAndQuotedDecryptedText() throws Exception {
        store(alice);
        MailBean mail = new MailBean();
        mail.setAccountEmailAdress(ALICE);
        mail.setFolder(INBOX);
        mail.setServerMessageId("<1@example.org>");
        mail.setEmailAdress(BOB);
        mail.setRecipient(ALICE);
        mail.setHeader("Question");
        mail.setDate(new Date());
        // The text is encrypted to ALICE's own key, so the reply must decrypt it before quoting
        // it.
        mail.setText((String) answer(GPGManagerStringAnswerListener.class,
                l -> gpg.encryptMessage(alice.getPgpId(), "How are you?\nBob", l)));
        // Waiting for the insert's answer ensures the screen can find the mail by its id.
        answer(DbHelper.InsertMailListListener.class, l -> db.insertMailList(new LinkedList<>(Arrays.asList(mail)), l));

        // Answer mode takes the account, the mail's server id and its folder, in that order.
        final View view = open(FragmentNewEmail.State.ANSWER_TO_EMAIL, ALICE, "<1@example.org>", INBOX).getView();
        // The text arrives in the background, so the wait looks for the last quoted line.
        waitFor(() -> text(view, R.id.fragment_new_email_text_et).contains("> Bob"));
        assertEquals(BOB, text(view, R.id.fragment_new_email_recipient_et));
        // The subject is the original one with Re: and a space in front.
        assertEquals("Re: Question", text(view, R.id.fragment_new_email_subject_et));
        // Each line of the decrypted text is quoted with a greater-than sign and a space.
        assertTrue(text(view, R.id.fragment_new_email_text_et).contains("> How are you?\n> Bob"));
    }

    @Test
    public void draftGoesIntoADraftsFolderMadeOnTheServer() throws Exception {
        View view = open(FragmentNewEmail.State.NEW_EMAIL, ALICE).getView();
        type(view, R.id.fragment_new_email_recipient_et, BOB);
        type(view, R.id.fragment_new_email_subject_et, "Later");
        type(view, R.id.fragment_new_email_text_et, "Unfinished");
        view.findViewById(R.id.fragment_new_email_draft_bt).performClick();
        waitFor(activity::isFinishing);

        // The drafts folder is created on the server under the first of the app's draft folder
        // names.
        String draftFolder = app.getResources().getStringArray(R.array.draft_variables)[0];
        StoredMessage draft = serverFolder(greenMail, ALICE, draftFolder).getMessages().get(0);
        // The stored message carries the DRAFT flag and keeps its subject and body as plain text.
        assertTrue(draft.isSet(Flags.Flag.DRAFT));
        assertEquals("Later", draft.getMimeMessage().getSubject());
        assertEquals("Unfinished", draft.getMimeMessage().getContent());
    }

    @Test
    public void emptyRecipientIsRefusedWithAMessageAndNothingIsSent() throws Exception {
        View view = open(FragmentNewEmail.State.NEW_EMAIL, ALICE).getView();
        // Only the body is filled in; the recipient field stays empty.
        type(view, R.id.fragment_new_email_text_et, "No one to read this");
        view.findViewById(R.id.fragment_new_email_send_bt).performClick();
        idle();

        // The refusal appears as a dialog whose message is the invalid-address string.
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.email_invalid), message.getText().toString());
        // One more second of idling gives any send that did start time to show up before the check
        // that none did.
        Thread.sleep(1000);
        idle();
        assertFalse(activity.isFinishing());
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /** Opens the compose screen the way its callers do. */
    private FragmentNewEmail open(FragmentNewEmail.State state, String... data) {
        // The class name picks the fragment, the string list carries the data, and the state
        // travels as its enum name.
        return (FragmentNewEmail) open(new Intent()
                .putExtra("FRAGMENT_CLASS_NAME", FragmentNewEmail.class.getName())
                .putExtra("STRING_ARRAY_DATA", new ArrayList<>(Arrays.asList(data)))
                .putExtra("STRING_ARRAY_DATA_KEY", state.name()));
    }

    private Fragment open(Intent intent) {
        // Each call replaces the activity field with the newly started activity.
        activity = TestSupport.start(UniversalFullScreenActivity.class, intent);
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_universal_fl);
    }

    /**
     * Reads the current text of the EditText with the given id.
     */
    private static String text(View parent, int field) {
        return ((EditText) parent.findViewById(field)).getText().toString();
    }
}
