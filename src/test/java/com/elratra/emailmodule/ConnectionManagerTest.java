/*
 * Exercises the app's ConnectionManager against a GreenMail server that is started fresh for each
 * test: setUp gives ALICE an account with a key and opens her connection, and tearDown closes it
 * and stops the server. The manager answers asynchronously, so each listener from the private
 * factories puts a marker string, a result or the error onto the answers queue. take blocks for
 * the next element and throws it when it is an exception. Mails are put straight into ALICE's
 * store by deliver and read back through receive, and their PGP bodies are checked through
 * decrypt.
 */
package com.elratra.emailmodule;

import com.elratra.TestSupport;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailFolderType;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.EmailModuleUtils;
import com.elratra.emailmodule.utils.OkErrorListener;
import com.elratra.emailmodule.utils.SendMessageListener;
import com.elratra.emailmodule.utils.SynchronizeFolderListener;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.emailsecure.R;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static com.elratra.TestSupport.answer;
import static com.elratra.TestSupport.serverFolder;
import static com.elratra.TestSupport.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The app's ConnectionManager with an account on GreenMail (IMAP with security NO, SMTP).
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ConnectionManagerTest {
    /**
     * ALICE owns the account under test; BOB is the sender of delivered mails and, in the send
     * test, a second GreenMail user.
     */
    private static final String ALICE = "alice@localhost";
    private static final String BOB = "bob@localhost";
    private static final String INBOX = "INBOX";

    private GreenMail greenMail;
    private AccountBean account;
    private ConnectionManagerI manager;
    /**
     * Shared by every listener; a blocking queue lets the test thread wait for callbacks. Order
     * matters: a receiving success adds two elements, so both must be taken.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        greenMail = TestSupport.startMail();
        account = TestSupport.account(greenMail, ALICE);
        // The key is given before the connection is made, and the GPG manager is handed to the
        // connection; decrypt later uses account.getPgpId() with TestSupport.PASSWORD.
        TestSupport.giveKey(account);
        manager = TestSupport.appBean().getConnectionManager();
        manager.createConnection(account, TestSupport.appBean().getGpgManager());
    }

    @After
    public void tearDown() {
        // Closes ALICE's connections before the server goes away.
        manager.closeConnections(ALICE);
        greenMail.stop();
    }

    @Test
    public void checkConnectionRightThenWrongPassword() throws Exception {
        manager.checkConnection(ALICE, checkListener());
        assertEquals("ok", take(answers));

        // The connection is rebuilt from the altered bean, so the next check logs in with the
        // wrong password.
        account.setPassword("wrong");
        manager.createConnection(account, TestSupport.appBean().getGpgManager());
        manager.checkConnection(ALICE, checkListener());
        // take rethrows the queued AuthenticationFailedException; if "ok" were queued instead,
        // fail() would run.
        try {
            take(answers);
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }

    @Test
    public void createFolderSaveDraftAndReceiveFolders() throws Exception {
        String draftFolder = "My Drafts";
        // createFolder's listener answers with the name of the folder it created.
        assertEquals(draftFolder, answer(OkErrorListener.class, l -> manager.createFolder(ALICE, draftFolder, l)));

        // The draft's answer comes through the send listener as "sent", and the draft is stored in
        // the folder named last.
        manager.savePlainMessageInDraft(ALICE, "draft", "draft body", null, BOB, sendListener(), null, draftFolder);
        assertEquals("sent", take(answers));
        // The folder was just created, so its first message is the draft.
        StoredMessage draft = serverFolder(greenMail, ALICE, draftFolder).getMessages().get(0);
        assertTrue(draft.isSet(Flags.Flag.DRAFT));
        // The stored draft body is the plain text as given, not a PGP message.
        assertEquals("draft body", draft.getMimeMessage().getContent());

        // receiveFoldersOp is given the app's draft_variables names; the asserts expect the new
        // folder to be typed DRAFT_FOLDER and INBOX to be typed REGULAR_FOLDER.
        String[] draftVariables = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.draft_variables);
        manager.receiveFoldersOp(ALICE, new ReceivingFoldersListener() {
            public void succeeded(LinkedList<MailsFolder> folders) { answers.add(folders); }
            public void failed(String reason) { answers.add(new Exception(reason)); }
        }, draftVariables);
        // Keyed by name, so the order in which folders come back doesn't matter.
        HashMap<String, MailFolderType> types = new HashMap<>();
        for (MailsFolder folder : (LinkedList<MailsFolder>) take(answers))
            types.put(folder.getFolderName(), folder.getMailFolderType());
        assertEquals(MailFolderType.REGULAR_FOLDER, types.get(INBOX));
        assertEquals(MailFolderType.DRAFT_FOLDER, types.get(draftFolder));
    }

    @Test
    public void receiveMailsThenDownloadMarkSeenDelete() throws Exception {
        // Three mails: plain, HTML, and a multipart with a text part plus an a.txt attachment; the
        // multipart passes a null type because deliver hands it to setContent(Multipart).
        deliver("plain", "plain body", "text/plain");
        deliver("html", "<p>html <b>body</b></p>", "text/html; charset=utf-8");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("multipart body");
        multipart.addBodyPart(text);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("attached text");
        attachment.setFileName("a.txt");
        attachment.setDisposition(Part.ATTACHMENT);
        multipart.addBodyPart(attachment);
        deliver("multipart", multipart, null);

        HashMap<String, MailBean> mails = byHeader(receive());
        assertEquals(EmailModuleUtils.MimeType.TEXT, mails.get("plain").getMimeType());
        assertEquals(EmailModuleUtils.MimeType.HTML, mails.get("html").getMimeType());
        // The multipart mail reports TEXT, taken from its text part.
        assertEquals(EmailModuleUtils.MimeType.TEXT, mails.get("multipart").getMimeType());
        assertEquals(0, mails.get("plain").getAttachmentList().size());
        assertEquals("a.txt", mails.get("multipart").getAttachmentList().get(0).getAttachmentName());
        // Bodies come back as PGP messages; decrypt checks the armor header and then decrypts
        // them.
        assertEquals("plain body", decrypt(mails.get("plain").getText()));
        assertEquals("<p>html <b>body</b></p>", decrypt(mails.get("html").getText()));
        // The short body is the HTML with its tags removed: "<p>html <b>body</b></p>" gives "html
        // body".
        assertEquals("html body", decrypt(mails.get("html").getShortMessageBody()));
        assertEquals("multipart body", decrypt(mails.get("multipart").getText()));

        // Fetches the attachment by name; a Scanner with the \A delimiter reads the whole stream
        // as one token.
        manager.downloadAttachment(ALICE, mails.get("multipart"), "a.txt", new DownloadAttachmentListener() {
            public void succeeded(InputStream stream) { answers.add(new Scanner(stream).useDelimiter("\\A").next()); }
            public void failed(String reason) { answers.add(new Exception(reason)); }
        });
        assertEquals("attached text", take(answers));

        // GreenMail sets \Seen on every body fetch, even in a folder opened read-only
        for (StoredMessage message : serverFolder(greenMail, ALICE, INBOX).getMessages())
            message.setFlag(Flags.Flag.SEEN, false);
        // With all flags cleared, only this call can set SEEN, and only on "plain".
        manager.markSeen(ALICE, INBOX, mails.get("plain").getServerMessageId(), serverListener());
        assertEquals("ok", take(answers));
        manager.deleteMail(ALICE, INBOX, mails.get("html").getServerMessageId(), serverListener());
        assertEquals("ok", take(answers));
        // the deleted mail is expunged
        assertEquals(2, serverFolder(greenMail, ALICE, INBOX).getMessageCount());
        // Expected after the two calls: "plain" is seen, "multipart" is not, and "html" is gone.
        for (StoredMessage message : serverFolder(greenMail, ALICE, INBOX).getMessages()) {
            String subject = message.getMimeMessage().getSubject();
            assertEquals(subject.equals("plain"), message.isSet(Flags.Flag.SEEN));
            assertFalse(subject.equals("html"));
        }
    }

    @Test
    public void receiveNewMessagesThenSynchronizeAfterServerRemoval() throws Exception {
        deliver("first", "1", "text/plain");
        deliver("second", "2", "text/plain");
        // Both mails are read once, so their beans can be used later as references.
        HashMap<String, MailBean> mails = byHeader(receive());
        // a count takes that many of the newest mails
        manager.receiveMessagesOp(ALICE, INBOX, 1, receivingListener());
        // A count of 1 returns only "second", the newer of the two mails; the next line discards
        // its startIndex.
        assertEquals(Collections.singleton("second"), byHeader((LinkedList<MailBean>) take(answers)).keySet());
        take(answers);
        deliver("third", "3", "text/plain");

        // Asks for mails newer than "second", with a count of 2; the answer must hold "third", and
        // the startIndex queued after it is expected to be 3.
        manager.receiveNewMessagesOp(ALICE, INBOX, mails.get("second"), 2, receivingListener(), true);
        assertTrue(byHeader((LinkedList<MailBean>) take(answers)).containsKey("third"));
        assertEquals(3, take(answers));

        MailFolder inbox = serverFolder(greenMail, ALICE, INBOX);
        // Removes the first delivered mail on the server side by flagging it DELETED and
        // expunging.
        inbox.getMessages().get(0).setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();
        HashSet<String> ids = new HashSet<>();
        // synchronizeFolder is given "first" and "second" as bounds; the ids it answers with are
        // collected in a set.
        for (MailBean mailBean : (LinkedList<MailBean>) answer(SynchronizeFolderListener.class,
                l -> manager.synchronizeFolder(ALICE, INBOX, mails.get("first"), mails.get("second"), l)))
            ids.add(mailBean.getServerMessageId());
        // Two ids are expected: "first" has vanished from the server, and "second" must still be
        // present.
        assertEquals(2, ids.size());
        assertFalse(ids.contains(mails.get("first").getServerMessageId()));
        assertTrue(ids.contains(mails.get("second").getServerMessageId()));
    }

    @Test
    public void sendPlainMessageWithAttachmentArrivesAtOtherUser() throws Exception {
        // Makes BOB a real user so that SMTP delivery to him is stored.
        greenMail.setUser(BOB, BOB, TestSupport.PASSWORD);
        // The attachment is a temp file referenced by path, with its display name set separately.
        File file = File.createTempFile("report", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("report text".getBytes("UTF-8"));
        out.close();
        Attachment attachment = new Attachment();
        attachment.setAttachmentPath(file.getPath());
        attachment.setAttachmentName("report.txt");
        LinkedList<Attachment> attachments = new LinkedList<>();
        attachments.add(attachment);

        manager.sendPlainMessage(ALICE, "report", "see the report", "<p>see the report</p>", BOB, sendListener(), attachments);
        assertEquals("sent", take(answers));
        // Waits up to 10 seconds for one mail, since "sent" does not guarantee that the server has
        // stored it yet.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMessage received = serverFolder(greenMail, BOB, INBOX).getMessages().get(0).getMimeMessage();
        assertEquals(ALICE, ((InternetAddress) received.getFrom()[0]).getAddress());
        // the plain and HTML bodies are one part, as alternatives
        assertTrue(((Multipart) received.getContent()).getBodyPart(0).isMimeType("multipart/alternative"));
        // Body part 0 holds the alternatives, so part 1 is the attachment, whose name and content
        // are checked.
        MimeBodyPart part = (MimeBodyPart) ((Multipart) received.getContent()).getBodyPart(1);
        assertEquals("report.txt", part.getFileName());
        assertEquals("report text", new Scanner(part.getInputStream()).useDelimiter("\\A").next());
    }

    @Test
    public void messageCountListenerSeesDeliveredMail() throws Exception {
        // Only added mails and failures are queued; removals are ignored.
        manager.messageCountListener(ALICE, INBOX, new MessagesCountListener() {
            public void messagesAdded(LinkedList<MailBean> messages) { answers.add(messages); }
            public void messagesRemoved(LinkedList<MailBean> messages) { }
            public void failed(Exception e) { answers.add(e); }
        });
        // Gives the listener two seconds to be in place, so the delivery happens while it is
        // listening.
        Thread.sleep(2000);
        deliver("while listening", "new", "text/plain");
        LinkedList<MailBean> added = (LinkedList<MailBean>) take(answers);
        assertEquals("while listening", added.get(0).getHeader());
    }

    /**
     * Builds a mail from BOB to ALICE and stores it directly in ALICE's mailbox, with no SMTP; a
     * Multipart brings its own content type, while other content uses type.
     */
    private void deliver(String subject, Object content, String type) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress(BOB));
        message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress(ALICE));
        message.setSubject(subject);
        message.setSentDate(new Date());
        if (content instanceof Multipart)
            message.setContent((Multipart) content);
        else
            message.setContent(content, type);
        // Updates the headers to match the content before the mail is stored.
        message.saveChanges();
        greenMail.getUserManager().getUser(ALICE).deliver(message);
    }

    /**
     * A count of 25 covers every mail these tests deliver; the startIndex queued after the list is
     * discarded.
     */
    private LinkedList<MailBean> receive() throws Exception {
        manager.receiveMessagesOp(ALICE, INBOX, 25, receivingListener());
        LinkedList<MailBean> mails = (LinkedList<MailBean>) take(answers);
        take(answers);
        return mails;
    }

    /**
     * Keyed by header; a later mail with the same header would replace an earlier one, but the
     * tests use distinct subjects.
     */
    private HashMap<String, MailBean> byHeader(LinkedList<MailBean> mails) {
        HashMap<String, MailBean> map = new HashMap<>();
        for (MailBean mailBean : mails)
            map.put(mailBean.getHeader(), mailBean);
        return map;
    }

    private String decrypt(String text) throws Exception {
        assertTrue(text.startsWith("-----BEGIN PGP MESSAGE-----"));
        // Decrypts with the account's PGP id and TestSupport.PASSWORD, and trims surrounding
        // whitespace before comparing.
        return ((String) answer(GPGManagerStringAnswerListener.class, l -> TestSupport.appBean().getGpgManager()
                .decryptMessage(account.getPgpId(), text, TestSupport.PASSWORD, l))).trim();
    }

    /**
     * Each success queues the list and then startIndex; needAddButton is not recorded.
     */
    private ReceivingMessagesListener receivingListener() {
        return new ReceivingMessagesListener() {
            public void succeeded(LinkedList<MailBean> messages, int startIndex, boolean needAddButton) {
                answers.add(messages);
                answers.add(startIndex);
            }
            public void failed(Exception e) { answers.add(e); }
        };
    }

    /**
     * Queues "ok" on success, or the exception itself, which take then throws.
     */
    private CheckConnectionListener checkListener() {
        return new CheckConnectionListener() {
            public void succeeded() { answers.add("ok"); }
            public void failed(Exception e) { answers.add(e); }
        };
    }

    /**
     * An error message is wrapped in an Exception, so that take throws it.
     */
    private UniversalServerListener serverListener() {
        return new UniversalServerListener() {
            public void success() { answers.add("ok"); }
            public void error(String message) { answers.add(new Exception(message)); }
        };
    }

    /**
     * Queues "sent" on success; a sending error is wrapped in an Exception, so that take throws
     * it.
     */
    private SendMessageListener sendListener() {
        return new SendMessageListener() {
            public void messageSendedOk() { answers.add("sent"); }
            public void messageSendingError(String message) { answers.add(new Exception(message)); }
        };
    }
}
