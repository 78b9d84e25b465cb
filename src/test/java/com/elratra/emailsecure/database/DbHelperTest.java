/*
 * Checks the database helper against Robolectric's SQLite: accounts with stored passwords,
 * folders, mails with their attachments, synchronization with a server list, and contacts. Each
 * helper call reports to a listener interface. answer passes a listener to one call and returns
 * what it reports. poll repeats a read until its predicate accepts the result, which is how writes
 * made without a listener are waited out. The PGP passphrase map and the database both come from
 * the same AppBean, so a passphrase put in the map shows up on a later account read.
 */
package com.elratra.emailsecure.database;

import android.app.Application;
import android.database.Cursor;

import com.elratra.TestSupport;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailFolderType;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailsecure.controller.ProcessListener;
import com.elratra.emailsecure.model.AppBean;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static com.elratra.TestSupport.answer;
import static com.elratra.TestSupport.poll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * DbHelper as Core's AppBean builds it. Its calls answer on their own worker thread (no handler), and the
 * writes without a listener are waited for by polling a read.
 */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private static final String ALICE = "alice@example.org";
    private static final String BOB = "bob@example.org";

    private Application app;
    private AppBean appBean;
    private DbHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appBean = TestSupport.appBean();
        db = appBean.getDbHelper();
    }

    @Test
    public void accountPasswordStoredEncryptedPgpPassphraseFromSharedMapAndKeylessAccountLeftOut() throws Exception {
        // The passphrase goes only into the in-memory map, not into the account, yet the read
        // below must return it.
        appBean.getPgpPasswordsMap().put(ALICE, "pgp-pass");
        // Neither insert takes a listener, so they are only seen to finish by polling getAccount;
        // BOB has a null PGP id, which makes him the keyless account.
        db.insertOrReplaceAccount(account(ALICE, "secret", "KEY1"));
        db.insertOrReplaceAccount(account(BOB, "other", null));

        // Polling until an AccountBean comes back waits out the asynchronous insert; getting the
        // plain password back shows the read reverses what was stored.
        AccountBean alice = (AccountBean) poll(DbHelper.GetAccountListener.class,
                l -> db.getAccount(ALICE, l), r -> r instanceof AccountBean);
        assertEquals("secret", alice.getPassword());
        assertEquals("pgp-pass", alice.getPgpPassword());
        // BOB's row is waited for too, so the key filter below sees both accounts rather than
        // ALICE's alone.
        poll(DbHelper.GetAccountListener.class, l -> db.getAccount(BOB, l), r -> r instanceof AccountBean);

        String stored;
        // The column is read straight from SQLite while holding the helper's monitor, bypassing
        // its getters, to see the value as it sits on disk.
        synchronized (db) {
            Cursor cursor = db.getReadableDatabase().rawQuery(
                    "select _password from _accounts where _email = ?", new String[]{ALICE});
            cursor.moveToFirst();
            stored = cursor.getString(0);
            cursor.close();
        }
        assertNotNull(stored);
        // A value is stored but it does not contain the plain password, so it was transformed
        // before storage.
        assertFalse(stored.contains("secret"));

        // A new AppBean, as after an app restart, still decrypts the stored password.
        DbHelper restarted = new AppBean(app).getDbHelper();
        AccountBean again = (AccountBean) answer(DbHelper.GetAccountListener.class, l -> restarted.getAccount(ALICE, l));
        assertEquals("secret", again.getPassword());

        // Of the two accounts only ALICE has a PGP id, so exactly one comes back.
        @SuppressWarnings("unchecked")
        List<AccountBean> withKey = (List<AccountBean>) answer(DbHelper.GetNotNullPgpAccountsListListener.class,
                l -> db.getNotNullPgpAccountsList(l));
        assertEquals(1, withKey.size());
        assertEquals(ALICE, withKey.get(0).getEmail());
    }

    @Test
    public void foldersStoredAndDraftFolderFound() throws Exception {
        // Before any folder exists, the draft lookup reports null rather than failing.
        assertNull(answer(DbHelper.GetDraftFolderListener.class, l -> db.getDraftFolder(ALICE, l)));
        // insertFolderList takes no listener; the poll below waits until both folders are listed.
        db.insertFolderList(new LinkedList<>(Arrays.asList(
                folder("INBOX", MailFolderType.REGULAR_FOLDER), folder("Drafts", MailFolderType.DRAFT_FOLDER))));
        poll(DbHelper.GetFolderListListener.class, l -> db.getFoldersList(ALICE, l),
                r -> r instanceof List && ((List<?>) r).size() == 2);
        // The folder typed DRAFT_FOLDER is the one reported, by its name.
        assertEquals("Drafts", answer(DbHelper.GetDraftFolderListener.class, l -> db.getDraftFolder(ALICE, l)));
    }

    @Test
    public void duplicateMailIgnoredAndBlacklistedMailNotInsertedAgain() throws Exception {
        // Each inserted mail gives one entry in the returned list, so two new mails give two.
        assertEquals(2, insert(mail("1", false), mail("2", false)).size());
        // Inserting server id 1 again in the same folder is skipped, and -1 is reported instead of
        // a row id.
        assertEquals(Collections.singletonList(-1L), insert(mail("1", false)));

        // After a removal with the flag set, mail 1 is still refused with -1 even though its row
        // is gone, as the final list of only mail 2 shows.
        assertNull(answer(ProcessListener.class, l -> db.removeMail(new String[]{"1"}, l, true)));
        assertEquals(Collections.singletonList(-1L), insert(mail("1", false)));
        // An empty id array with the flag off removes nothing and still reports null to the
        // listener.
        assertNull(answer(ProcessListener.class, l -> db.removeMail(new String[0], l, false)));
        assertEquals(Collections.singletonList("2"), ids(mailList()));
    }

    @Test
    public void attachmentsBelongToTheMailInItsFolder() throws Exception {
        // Both mails share server id 4 and differ only by folder, so attachments must be tied to
        // the folder as well as the id.
        MailBean inbox = mail("4", false);
        Attachment attachment = new Attachment();
        attachment.setAttachmentName("a.txt");
        inbox.setAttachmentList(new LinkedList<>(Collections.singletonList(attachment)));
        MailBean sent = mail("4", false);
        sent.setFolder("Sent");
        sent.setAttachmentList(new LinkedList<>());
        insert(inbox, sent);
        // The INBOX copy must come back with exactly its one attachment.
        poll(DbHelper.GetMailListListener.class, l -> db.getMailList(ALICE, "INBOX", l),
                r -> ((MailBean) ((List<?>) r).get(0)).getAttachmentList().size() == 1);
        List<?> sentList = (List<?>) answer(DbHelper.GetMailListListener.class, l -> db.getMailList(ALICE, "Sent", l));
        // The Sent copy gets none of the INBOX attachment.
        assertTrue(((MailBean) sentList.get(0)).getAttachmentList().isEmpty());
    }

    @Test
    public void synchronizeMailListReturnsMailsMissingLocally() throws Exception {
        // Locally there are mails 1 and 2, both unread.
        insert(mail("1", false), mail("2", false));

        // The server list holds mail 2 marked read and a new mail 3. Only 3 is absent locally, so
        // only 3 is returned.
        Collection<?> missing = (Collection<?>) answer(DbHelper.SynchronizeMailListListener.class,
                l -> db.synchronizeMailList(new LinkedList<>(Arrays.asList(mail("2", true), mail("3", false))), l));
        assertEquals(Collections.singletonList("3"), ids(missing));
        // "1" is gone from the server, so it is deleted; "2" takes the server's read flag.
        List<?> local = mailList();
        assertEquals(Collections.singletonList("2"), ids(local));
        assertTrue(((MailBean) local.get(0)).isRead());

        // An empty server list ends in an exception rather than a result.
        assertThrows(Exception.class, () -> answer(DbHelper.SynchronizeMailListListener.class,
                l -> db.synchronizeMailList(new LinkedList<>(), l)));
    }

    @Test
    public void contactsStoredListedAndRemoved() throws Exception {
        // Contact inserts take no listener; polling until two contacts are listed waits them out.
        db.insertOrReplaceContact(contact(ALICE));
        db.insertOrReplaceContact(contact(BOB));
        List<?> contacts = (List<?>) poll(DbHelper.GetContactsListListener.class, l -> db.getContactsList(l),
                r -> r instanceof List && ((List<?>) r).size() == 2);
        // The contact was stored without an icon, yet the listed contact has one.
        assertNotNull(((ContactBean) contacts.get(0)).getIcon());

        // Removal has no listener either, so the poll waits for the count to drop to one.
        db.removeContact(contact(ALICE));
        contacts = (List<?>) poll(DbHelper.GetContactsListListener.class, l -> db.getContactsList(l),
                r -> r instanceof List && ((List<?>) r).size() == 1);
        assertEquals(BOB, ((ContactBean) contacts.get(0)).getEmail());
    }

    @Test
    public void checkEmailAndAvatarOfNoAddress() {
        // An address with @ passes. One without it fails, and null fails without throwing.
        assertTrue(ConstCryptoMail.checkEmail(ALICE));
        assertFalse(ConstCryptoMail.checkEmail("alice.example.org"));
        assertFalse(ConstCryptoMail.checkEmail(null));
        // createBitmap still yields a bitmap when it is given no address.
        assertNotNull(ConstCryptoMail.createBitmap(null, app, 80, 80));
    }

    @SuppressWarnings("unchecked")
    private List<Long> insert(MailBean... mails) throws Exception {
        return (List<Long>) answer(DbHelper.InsertMailListListener.class,
                l -> db.insertMailList(new LinkedList<>(Arrays.asList(mails)), l));
    }

    /**
     * Reads ALICE's INBOX, where the mail factory below puts every mail.
     */
    private List<?> mailList() throws Exception {
        return (List<?>) answer(DbHelper.GetMailListListener.class, l -> db.getMailList(ALICE, "INBOX", l));
    }

    /**
     * Maps mails to their server message ids, keeping the order the helper returned them in.
     */
    private static List<String> ids(Collection<?> mails) {
        List<String> ids = new ArrayList<>();
        for (Object mail : mails) {
            ids.add(((MailBean) mail).getServerMessageId());
        }
        return ids;
    }

    /**
     * The date is a fixed instant plus the numeric id in milliseconds, so id 3 gives 1400000000003
     * and each id gets its own date; a non-numeric id would throw NumberFormatException.
     */
    private static MailBean mail(String serverId, boolean read) {
        MailBean mail = new MailBean();
        mail.setAccountEmailAdress(ALICE);
        mail.setFolder("INBOX");
        mail.setServerMessageId(serverId);
        mail.setRead(read);
        mail.setDate(new Date(1400000000000L + Long.parseLong(serverId)));
        return mail;
    }

    /**
     * A null pgpId makes the account keyless, and the key filter leaves such accounts out.
     */
    private static AccountBean account(String email, String password, String pgpId) {
        AccountBean account = new AccountBean();
        account.setEmail(email);
        account.setPassword(password);
        account.setPgpId(pgpId);
        return account;
    }

    /**
     * Every folder built here belongs to ALICE.
     */
    private static MailsFolder folder(String name, MailFolderType type) {
        MailsFolder folder = new MailsFolder();
        folder.setAccountEmail(ALICE);
        folder.setFolderName(name);
        folder.setMailFolderType(type);
        return folder;
    }

    /**
     * Only the address is set, which is enough for both insert and removal here.
     */
    private static ContactBean contact(String email) {
        ContactBean contact = new ContactBean();
        contact.setEmail(email);
        return contact;
    }
}
