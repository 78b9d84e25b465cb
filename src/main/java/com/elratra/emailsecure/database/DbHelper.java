/*
 * Keeps the mail client's local SQLite store of accounts, folders, mails, attachment names,
 * contacts and a blacklist of server ids, and hands results back through listener callbacks. The
 * public data methods start a new thread, take the monitor on this helper so that operations run
 * one at a time, run their queries through private helpers, report to their listener where they
 * have one, and release the cursor and usually the database in a finally block. Private fill
 * methods turn cursor rows into beans, and some run more queries per row, such as an attachment
 * lookup for each mail and two mail counts for each folder. Mail flags are stored as 0 or 1, dates
 * as millisecond strings, and account passwords pass through AES256Cipher on the way in and out.
 */
package com.elratra.emailsecure.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailFolderType;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.EmailModuleUtils;
import com.elratra.emailsecure.controller.ProcessListener;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.utils.AES256Cipher;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Database helper.
 * <p/>
 * <p/>
 * This class provide databse conrol for accounts persons mails.
 *
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Name of the SQLite file that SQLiteOpenHelper opens or creates in the app's database
     * directory.
     */
    public static final String DB_NAME = "emailsecureDb3";
    public static final String TEXT_TYPE = "text";
    public static final String INTEGER_TYPE = "integer";

    private static final String TAG = DbHelper.class.getSimpleName();
    /**
     * Schema version given to SQLiteOpenHelper. onUpgrade is empty and onCreate runs only for a
     * new file, so raising this value alone changes no existing table.
     */
    public static int DB_VERSION = 1;
    /**
     * Key handed to AES256Cipher both when account and PGP passwords are written and when they are
     * read back, so stored rows decrypt only while the same value is used in both directions.
     */
    private static final String ENCRYPT_KEY = "ENCRYPT_KEY_PLACEHOLDER";

    /**
     * Fallback PGP passwords keyed by account email. fillAccountBean reads it when a row's
     * _pgp_password column is null, so it has to be set through setPgpPasswordsMap before such
     * accounts are loaded.
     */
    protected HashMap<String, String> pgpPasswordsMap;

    /**
     * Kept for ConstCryptoMail.createBitmap, which draws the 80 by 80 pictures of accounts and
     * contacts.
     */
    private Context context;

    /**
     * Opens nothing yet: SQLiteOpenHelper creates or opens the file on the first
     * getReadableDatabase or getWritableDatabase call, and that is when onCreate runs for a new
     * file.
     */
    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Replaces the whole map. Account beans loaded earlier keep the PGP password strings they were
     * given.
     */
    public void setPgpPasswordsMap(HashMap<String, String> pgpPasswordsMap) {
        this.pgpPasswordsMap = pgpPasswordsMap;
    }

    /**
     * Called by SQLiteOpenHelper only when the database file is first created. Every statement
     * uses create table if not exists, so running it against an existing file would leave the
     * present tables untouched.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createAccountsTable(db);
        createMailsTable(db);
        createFoldersTable(db);
        createAttachmentTable(db);
        createContactsTable(db);
        createBlackListTable(db);
    }

    /**
     * Holds the server ids of mails removed with blackList set; insertingMailList skips any
     * incoming mail whose id is listed here. The unique constraint lets removeMail insert with
     * CONFLICT_IGNORE without adding duplicate rows.
     */
    private void createBlackListTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _black_list (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("_server_id text unique");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Contacts are unique by email, so the CONFLICT_REPLACE in insertOrReplaceContact overwrites
     * the row of an address that is already stored.
     */
    private void createContactsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _contacts (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("_email text unique,");
        sb.append("_nickname text,");
        sb.append("_pgp_id text");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * One row per account, unique by email. _password and _pgp_password hold AES256Cipher output
     * rather than plain text; the other columns are written and read back unchanged by
     * insertOrReplaceAccount and fillAccountBean.
     */
    private void createAccountsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _accounts (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("_email text unique,");
        sb.append("_nickname text,");
        sb.append("_password text,");
        sb.append("_type text,");
        sb.append("_incoming_server text,");
        sb.append("_incoming_port integer,");
        sb.append("_incoming_sequrity_type text,");
        sb.append("_outgoing_server text,");
        sb.append("_pgp_id text,");
        sb.append("_pgp_password text,");
        sb.append("_outgoing_port integer,");
        sb.append("_outgoing_sequrity_type text");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * A mail is unique by account, folder and server id together, so the same server id can occur
     * in several folders. _date holds the time in milliseconds as text, and _incoming, _encrypted
     * and _read hold 0 or 1.
     */
    private void createMailsTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _mails (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("_account_email_adrerss text,");
        sb.append("_server_id text,");
        sb.append("_folder text,");
        sb.append("_incoming integer,");
        sb.append("_encrypted integer,");
        sb.append("_read integer,");
        sb.append("_message_number integer,");
        sb.append("_email_adress text,");
        sb.append("_recipient text,");
        sb.append("_header text,");
        sb.append("_mime_type text,");
        sb.append("_date text,");
        sb.append("_short_text text,");
        sb.append("_text text, unique(_account_email_adrerss,_folder,_server_id)");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * _message_id holds attachmentKey of the mail (account, folder and server id), not the _mails
     * row id. getAttachments is queried with that key.
     */
    private void createAttachmentTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _attachments (");
        sb.append("_id integer primary key autoincrement,");
        // Declared integer, but SQLite keeps a value that does not look like a number as text even
        // in an integer column, so the newline-joined key is stored and compared as written.
        sb.append("_message_id integer,");
        // The pair constraint stores each name once per mail key, which is what the ignore or
        // replace choice in insertAttachmentList acts on.
        sb.append("_attachment_name text," +
                "unique (_message_id,_attachment_name)");
        sb.append(");");

        db.execSQL(sb.toString());
    }

    /**
     * One row per account and folder name. _messages_count is written from the bean, but
     * fillMailsFolder does not read it and counts the _mails rows instead.
     */
    private void createFoldersTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists _folders (");
        sb.append("_id integer primary key autoincrement,");
        sb.append("_account_email text,");
        sb.append("_messages_count integer,");
        sb.append("_type text,");
        sb.append("_name text, unique(_account_email,_name)");
        sb.append(");");
        db.execSQL(sb.toString());
    }

    /**
     * Runs the folder query on a new thread and delivers the list, empty for an account with no
     * folders, to the listener from that thread.
     */
    public void getFoldersList(final String emailAdress,
                               final GetFolderListListener getFolderListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every operation of this helper locks this same object, so at most one background
                // operation works on the database at a time and the others wait in turn.
                synchronized (DbHelper.this) {
                    try {
                        LinkedList<MailsFolder> emailFolderBeanList =
                                getFoldersList(emailAdress);
                        getFolderListListener.success(emailFolderBeanList);
                    } catch (Exception e) {
                        getFolderListListener.error(e);
                    } finally {
                        try {
                            // Closing here ends the shared connection; the next
                            // getReadableDatabase or getWritableDatabase call opens it again.
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Has no thread or lock of its own; both callers already hold the monitor. fillAccountBean
     * calls it for each account while its own cursor is still open. Errors propagate to the
     * caller.
     */
    private LinkedList<MailsFolder> getFoldersList(final String emailAdress)
            throws Exception {
        LinkedList<MailsFolder> emailFolderBeanList = new LinkedList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "select * from _folders where _account_email = ?",
                new String[]{emailAdress});
        // Each folder row causes two more count queries on _mails inside fillMailsFolder.
        fillMailsFolder(cursor, emailFolderBeanList);
        cursor.close();
        return emailFolderBeanList;
    }

    /**
     * Looks for the account's folder whose _type is DRAFT_FOLDER. The listener gets that folder's
     * name, the first row's if several match, or null when there is none; a missing draft folder
     * is not reported as an error.
     */
    public void getDraftFolder(final String emailAdress,
                               final GetDraftFolderListener draftFolderListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<MailsFolder> emailFolderBeanList =
                                new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _folders where _account_email = ? and _type = ? ",
                                new String[]{emailAdress,
                                        MailFolderType.DRAFT_FOLDER.name()});
                        fillMailsFolder(cursor, emailFolderBeanList);
                        draftFolderListener
                                .success(emailFolderBeanList.isEmpty() ? null
                                        : emailFolderBeanList.getFirst().getFolderName());
                    } catch (Exception e) {
                        draftFolderListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Delivers the folder with exactly this name for the account, or null when there is none.
     * Account email and name together are unique in _folders, so at most one row matches.
     */
    public void getFolderByName(final String emailAdress,
                                final String foldername,
                                final GetFolderByNameListener folderByNameListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<MailsFolder> emailFolderBeanList =
                                new LinkedList<>();
                        cursor = getReadableDatabase()
                                .rawQuery(
                                        "select * from _folders where _account_email = ? and _name = ?",
                                        new String[]{emailAdress, foldername});
                        fillMailsFolder(cursor, emailFolderBeanList);
                        folderByNameListener
                                .success(emailFolderBeanList.isEmpty() ? null
                                        : emailFolderBeanList.getFirst());
                    } catch (Exception e) {
                        folderByNameListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Appends one MailsFolder per row and leaves the list unchanged for an empty cursor. The total
     * and unread counts come from live queries on _mails, not from the stored _messages_count. A
     * _type string that is not a MailFolderType constant makes valueOf throw, which ends the fill
     * and propagates to the caller.
     */
    private void fillMailsFolder(Cursor cursor,
                                 LinkedList<MailsFolder> emailFolderBeanList)
            throws Exception {
        if (cursor.moveToFirst()) {
            do {
                MailsFolder emailFolderBean = new MailsFolder();
                emailFolderBean.setAccountEmail(cursor.getString(cursor
                        .getColumnIndex("_account_email")));
                emailFolderBean.setFolderName(cursor.getString(cursor
                        .getColumnIndex("_name")));
                emailFolderBean.setId(cursor.getLong(cursor
                        .getColumnIndex("_id")));
                emailFolderBean.setMessagesCount(getMailCount(
                        emailFolderBean.getAccountEmail(),emailFolderBean.getFolderName()));
                emailFolderBean.setNotReadedMessagesCount(getNotReadedMailCount(
                        emailFolderBean.getAccountEmail(),emailFolderBean.getFolderName()));
                emailFolderBean.setMailFolderType(MailFolderType
                        .valueOf(cursor.getString(cursor
                                .getColumnIndex("_type"))));
                emailFolderBeanList.add(emailFolderBean);
            } while (cursor.moveToNext());
        }
    }
    /**
     * Counts by fetching every matching row and reading the cursor size. The count covers all
     * mails of that account folder, read or not.
     */
    private int getMailCount(String emailAdress,String folder){
        Cursor cursor=getReadableDatabase().rawQuery("select * from _mails where _account_email_adrerss = ? and _folder = ?",
                new String[]{emailAdress,folder});
        int count=cursor.getCount();
        cursor.close();
       return count;
    }
    /**
     * Same as getMailCount with _read = 0 added to the condition; getIntegerValue(false) supplies
     * that 0, the value insertingMailList writes for unread mails.
     */
    private int getNotReadedMailCount(String emailAdress,String folder){
        Cursor cursor=getReadableDatabase().rawQuery("select * from _mails where _account_email_adrerss = ?"+
        " and _folder = ?"+" and _read = "+getIntegerValue(false),new String[]{emailAdress,folder});
        int count= cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Maps a folder bean to its _folders columns. The type is stored by enum name so that
     * fillMailsFolder can restore it with valueOf.
     */
    private ContentValues fillFolderContentValues(MailsFolder mailsFolder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_account_email", mailsFolder.getAccountEmail());
        contentValues.put("_name", mailsFolder.getFolderName());
        contentValues.put("_messages_count", mailsFolder.getMessagesCount());
        contentValues.put("_type", mailsFolder.getMailFolderType().name());
        return contentValues;
    }

    /**
     * Inserts the folders on a new thread with no listener, so failures reach only the log. With
     * CONFLICT_REPLACE a folder whose account and name already exist is deleted and inserted
     * again, which gives it a new _id. An exception stops the loop and leaves the folders before
     * it written.
     */
    public void insertFolderList(final LinkedList<MailsFolder> emailFolderBeanList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        for (MailsFolder mailFolderBean : emailFolderBeanList) {
                            ContentValues contentValues = fillFolderContentValues(mailFolderBean);
                            getWritableDatabase().insertWithOnConflict(
                                    "_folders", null, contentValues,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                        }
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            //Not needed
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Loads one mail with its full text, found by account, folder and server id, the combination
     * that is unique in _mails. No match is reported as EmptyAnswerException through error, not as
     * a null success.
     */
    public void getMail(final String accountEmailAdress,
                        final String serverMessageId, final String folder,
                        final GetMailListener mailListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<MailBean> mailList = new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _mails where "
                                        + "_account_email_adrerss = ? "
                                        + "and _folder = ? " + "and _server_id = ?",
                                new String[]{accountEmailAdress, folder,
                                        serverMessageId});
                        // needText true also reads the _text column, which the list queries skip.
                        fillMailBean(cursor, mailList, true);
                        if (mailList.isEmpty()) {
                            mailListener.error(new EmptyAnswerException());
                        } else {
                            mailListener.success(mailList.getFirst());
                        }
                    } catch (Exception e) {
                        mailListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Builds one MailBean per row and leaves the list unchanged for an empty cursor. The short
     * body is read only for mails not marked encrypted, and the full text only when needText is
     * set. Each row costs one more query for its attachments.
     */
    private void fillMailBean(Cursor cursor, LinkedList<MailBean> mailList,
                              boolean needText) {
        if (cursor.moveToFirst()) {
            do {
                MailBean mailBean = new MailBean();


                mailBean.setId(cursor.getLong(cursor.getColumnIndex("_id")));


                mailBean.setAccountEmailAdress(cursor.getString(cursor.getColumnIndex("_account_email_adrerss")));

                mailBean.setServerMessageId(cursor.getString(cursor
                        .getColumnIndex("_server_id")));


                mailBean.setFolder(cursor.getString(cursor
                        .getColumnIndex("_folder")));

                mailBean.setIncoming(getBooleanValue(cursor.getInt(cursor
                        .getColumnIndex("_incoming"))));

                mailBean.setEncrypted(getBooleanValue(cursor.getInt(cursor
                        .getColumnIndex("_encrypted"))));


                // A mail marked encrypted gets no short body in the bean, whatever the stored
                // column holds.
                if (!mailBean.isEncrypted()) {

                    mailBean.setShortMessageBody(cursor.getString(cursor
                            .getColumnIndex("_short_text")));
                }

                mailBean.setRead(getBooleanValue(cursor.getInt(cursor
                        .getColumnIndex("_read"))));

                mailBean.setMessageNumber(cursor.getInt(cursor
                        .getColumnIndex("_message_number")));

                mailBean.setEmailAdress(cursor.getString(cursor
                        .getColumnIndex("_email_adress")));

                // The stored string is the enum name written by insertingMailList; any other value
                // makes valueOf throw and ends the fill.
                mailBean.setMimeType(EmailModuleUtils.MimeType.valueOf(cursor.getString(cursor
                        .getColumnIndex("_mime_type"))));

                mailBean.setRecipient(cursor.getString(cursor
                        .getColumnIndex("_recipient")));

                mailBean.setHeader(cursor.getString(cursor
                        .getColumnIndex("_header")));

                if (needText) {
                    mailBean.setText(cursor.getString(cursor
                            .getColumnIndex("_text")));
                }
                // Runs one more attachment query per mail, matched by its account, folder and
                // server id.
                mailBean.setAttachmentList(getAttachments(attachmentKey(mailBean)));
                // _date holds epoch milliseconds as a decimal string, so a stored "1000" becomes a
                // Date one second after the epoch; a null or non-numeric value makes parseLong
                // throw.
                long longDate = Long.parseLong(cursor.getString(cursor.getColumnIndex("_date")));
                Date date = new Date(longDate);
                mailBean.setDate(date);

                mailList.add(mailBean);

            } while (cursor.moveToNext());
        }
    }

    /**
     * Threaded wrapper around the private getAttachments. messageId has to be built the same way
     * as attachmentKey, otherwise no rows match and the listener gets an empty list.
     */
    public void getAttachments(final String messageId,
                               final GetAttachmentsListener attachmentsListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {

                        LinkedList<Attachment> attachmentList = getAttachments(messageId);
                        attachmentsListener.success(attachmentList);
                    } catch (Exception e) {
                        attachmentsListener.error(e);
                    } finally {

                        try {
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Returns each attachment name stored under the key, or an empty list. Errors are logged and
     * then rethrown, so they end fillMailBean and reach its caller.
     */
    private LinkedList<Attachment> getAttachments(String messageId) {
        Cursor cursor = null;
        LinkedList<Attachment> attachmentList;
        try {
            attachmentList = new LinkedList<>();
            cursor = getReadableDatabase().rawQuery(
                    "select * from _attachments where _message_id = ?",
                    new String[]{messageId});
            if (cursor.moveToFirst()) {
                do {
                    Attachment attachment = new Attachment();
                    // The message id read back is the key string itself, not a _mails row id.
                    attachment.setMessageId(cursor.getString(cursor
                            .getColumnIndex("_message_id")));
                    attachment.setAttachmentName(cursor.getString(cursor
                            .getColumnIndex("_attachment_name")));
                    attachmentList.add(attachment);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
            throw e;
        } finally {
            try {
                cursor.close();
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
            }
        }
        return attachmentList;
    }

    /**
     * Delivers the account folder's mails ordered by the _date column, highest first, without
     * their full text; getMail loads the text of a single mail.
     */
    public void getMailList(final String emailAdress, final String folder,
                            final GetMailListListener mailListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<MailBean> mailList = new LinkedList<>();

                        cursor = getReadableDatabase()
                                .rawQuery(
                                        "select * from _mails where _account_email_adrerss = ? and _folder = ? order by _date DESC",
                                        new String[]{emailAdress, folder});
                        fillMailBean(cursor, mailList, false);
                        mailListListener.success(mailList);
                    } catch (Exception e) {
                        mailListListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Writes the attachment names for one mail key on a thread of its own. Because it needs the
     * same monitor, it starts only after the calling insert loop has finished and released it, so
     * the listener of insertMailList or replaceMailList can be called before these rows exist.
     * Failures reach only the log.
     */
    private void insertAttachmentList(final LinkedList<Attachment> attachmentList,
                                      final String messageId, final int conflict) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {

                        for (Attachment attachment : attachmentList) {
                            ContentValues contentValues = new ContentValues();
                            // The key is the mail's attachmentKey, matching how getAttachments
                            // looks attachments up.
                            contentValues.put("_message_id", messageId);
                            contentValues.put("_attachment_name",
                                    attachment.getAttachmentName());
                            // conflict comes from the caller: with CONFLICT_IGNORE a name already
                            // stored under the same key is kept, with CONFLICT_REPLACE it is
                            // written again.
                            getWritableDatabase().insertWithOnConflict(
                                    "_attachments", null, contentValues,
                                    conflict);
                        }
                    } catch (Exception e) {

                        Core.writeLogError(TAG, e);
                    } finally {

                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }

                    }
                }

            }
        }).start();
    }

    /**
     * Stores the mails with CONFLICT_REPLACE, so a mail already stored for the same account,
     * folder and server id is overwritten and gets a new row id. The listener gets the ids in
     * input order, with -1 for blacklisted mails.
     */
    public void replaceMailList(final LinkedList<MailBean> mailList,
                                final ReplaceMailListListener replaceMailListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        LinkedList<Long> longList = replaceMailList(mailList);
                        replaceMailListListener.success(longList);
                    } catch (Exception e) {
                        replaceMailListListener.error(e);
                    } finally {

                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }

                    }
                }
            }
        }).start();

    }

    /**
     * Plain synchronous form, run inside the locked thread of the public overload.
     */
    private LinkedList<Long> replaceMailList(LinkedList<MailBean> mailList) throws Exception {
        return insertingMailList(mailList,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns one row id per mail, in the input's order. Blacklisted mails are skipped and yield
     * -1, as does, with CONFLICT_IGNORE, a mail that already exists.
     */
    private LinkedList<Long> insertingMailList(LinkedList<MailBean> mailList,
                                               int conflict) throws Exception {
        LinkedList<Long> resultList = new LinkedList<>();
        for (MailBean mailBean : mailList) {
            Cursor cursor = null;
            try {
                // The blacklist is matched by server id alone, so an id blacklisted from one
                // folder is also skipped in every other folder and account.
                cursor = getReadableDatabase().rawQuery("select * from _black_list where _server_id = ?",
                        new String[]{mailBean.getServerMessageId()});
                if (cursor.getCount()>0) {
                    // A blacklisted mail adds -1 so that the result list stays aligned with the
                    // input, and none of its attachments are written.
                    Core.writeLog(TAG,"!!! continue !!!");
                    resultList.add(-1L);
                    continue;
                }
            } catch (Exception e) {
                // A failed blacklist lookup is only logged, and the mail is then stored as if it
                // were not listed.
                Core.writeLogError(TAG, e);
            }finally {
                try {
                    cursor.close();
                    // Closing after each lookup means the getWritableDatabase call below opens the
                    // connection again.
                    getReadableDatabase().close();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
            ContentValues contentValues = new ContentValues();

            contentValues.put("_account_email_adrerss", mailBean
                    .getAccountEmailAdress());
            contentValues.put("_server_id", mailBean.getServerMessageId());

            contentValues.put("_incoming",
                    getIntegerValue(mailBean.isIncoming()));

            contentValues.put("_encrypted",
                    getIntegerValue(mailBean.isEncrypted()));

            contentValues.put("_read", getIntegerValue(mailBean.isRead()));

            contentValues.put("_message_number",
                    mailBean.getMessageNumber());

            contentValues.put("_folder", mailBean.getFolder());

            contentValues.put("_email_adress", mailBean.getEmailAdress());

            contentValues.put("_mime_type", mailBean.getMimeType().name());

            contentValues.put("_recipient", mailBean.getRecipient());

            contentValues.put("_header", mailBean.getHeader());

            // Stored as the millisecond count in decimal text, the form fillMailBean parses back.
            // A null date throws here, which ends the loop and leaves the remaining mails
            // unstored.
            String date=Long.toString(mailBean.getDate().getTime());
            contentValues.put("_date",date );
            contentValues.put("_text", mailBean.getText());

            contentValues.put("_short_text",mailBean.getShortMessageBody());

            // Gives the new row id, or -1 when CONFLICT_IGNORE skipped a mail that already exists
            // or the insert failed.
            long id = getWritableDatabase().insertWithOnConflict(
                    "_mails", null, contentValues, conflict);
            resultList.add(id);
            // Attachments are queued after the mail row, keyed by account, folder and server id,
            // with the same conflict choice as the mail.
            insertAttachmentList(mailBean.getAttachmentList(),attachmentKey(mailBean),conflict);
        }
        return resultList;
    }

    /**
     * The same server id can stand in several folders and accounts, so a mail's attachments are
     * keyed by all three.
     */
    private static String attachmentKey(MailBean mailBean) {
        return mailBean.getAccountEmailAdress() + "\n" + mailBean.getFolder() + "\n" + mailBean.getServerMessageId();
    }

    /**
     * Makes one account folder match the given list, which is taken as the server's current
     * contents. Local mails whose ids are not in the list are deleted. The read flag of the rest
     * is updated from the list. The listener receives the mails that had no local row yet. All
     * beans are assumed to share the first bean's account and folder. An empty list throws at
     * getFirst, and the error goes to the listener.
     */
    public void synchronizeMailList(final LinkedList<MailBean> mailList,
                                    final SynchronizeMailListListener synchronizeMailListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        // The first bean supplies the account and folder for both the delete and
                        // the reread below.
                        MailBean mailBean = mailList.getFirst();
                        StringBuilder stringBuilder = new StringBuilder();
                        // last is the index of the final id, which is appended without a trailing
                        // comma. For the ids 5 and o'k the list becomes '5', 'o''k'.
                        int last = mailList.size() - 1;
                        HashMap<String, MailBean> beanMap = new HashMap<>();
                        // Quoted server ids for the "not in" list; single quotes are doubled
                        for (int i = 0; i < last; i++) {
                            stringBuilder.append("'"
                                    + String.valueOf(mailList.get(i).getServerMessageId()).replace("'", "''")
                                    + "', ");
                            // beanMap is keyed by server id, so if the input holds the same id
                            // twice, the bean that comes later in the list is the one kept.
                            beanMap.put(mailList.get(i).getServerMessageId(),
                                    mailList.get(i));
                        }
                        stringBuilder.append("'"
                                + String.valueOf(mailList.get(last).getServerMessageId()).replace("'", "''") + "'");
                        beanMap.put(mailList.get(last).getServerMessageId(),
                                mailList.get(last));
                        // Deletes the local rows of that account folder whose server id is absent
                        // from the list and returns how many went. The ids are written into the
                        // SQL text, while account and folder are bound as arguments.
                        int result = getWritableDatabase()
                                .delete("_mails",
                                        String.format("_account_email_adrerss = ? and " + "_folder = ? and _server_id not in (%s)",
                                                stringBuilder.toString()),
                                        new String[]{
                                                mailBean.getAccountEmailAdress(),mailBean.getFolder()
                                        });
                        Core.writeLog(TAG, "mailBean.getAccountEmailAdress() = "+mailBean.getAccountEmailAdress()
                                +" mailBean.getFolder() = "+mailBean.getFolder(),Log.ASSERT);
                        Core.writeLog(TAG, "result = "+result,Log.ASSERT);
                        // After the delete each remaining row's server id is a key in beanMap, so
                        // the get below finds a bean for every row.
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _mails where _account_email_adrerss = ? and _folder = ?",
                                new String[]{mailBean.getAccountEmailAdress(),
                                        mailBean.getFolder()});
                        LinkedList<MailBean> beanList =new LinkedList<>();
                        fillMailBean(cursor, beanList, false);
                        for (MailBean mailBeanItem : beanList) {
                            // Each stored mail takes the read flag of the incoming bean. Removing
                            // it from the map leaves only the mails that have no local row yet,
                            // and those become the success value.
                            mailBeanItem.setRead(beanMap.get(
                                    mailBeanItem.getServerMessageId()).isRead());
                            beanMap.remove(mailBeanItem.getServerMessageId());
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_read", getIntegerValue(mailBeanItem
                                    .isRead()));
                            getWritableDatabase()
                                    .update("_mails",
                                            contentValues,
                                            "_account_email_adrerss = ? and _folder = ? and _server_id = ?",
                                            new String[]{
                                                    mailBeanItem
                                                            .getAccountEmailAdress(),
                                                    mailBeanItem.getFolder(),
                                                    mailBeanItem
                                                            .getServerMessageId()});
                        }
                        // The map's values view is passed as it is, in no defined order.
                        synchronizeMailListListener.success(beanMap.values());
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                        synchronizeMailListListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getWritableDatabase().close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Stores the mails with CONFLICT_IGNORE, so mails already stored stay as they are and yield
     * -1. The listener gets one id per input mail, in input order.
     */
    public void insertMailList(final LinkedList<MailBean> mailList,
                               final InsertMailListListener mailListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        LinkedList<Long> longLinkedList = insertingMailList(
                                mailList, SQLiteDatabase.CONFLICT_IGNORE);
                        mailListListener.success(longLinkedList);
                    } catch (Exception e) {
                        mailListListener.error(e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Left empty: a higher DB_VERSION neither changes nor drops the existing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds one AccountBean per row. Each row has its own try, so a row whose conversion throws
     * is logged and left out while the rest are still read. Each account also loads its folder
     * list with a nested query while this cursor stays open.
     */
    private void fillAccountBean(Cursor cursor,
                                 LinkedList<AccountBean> accountList) {
        if (cursor.moveToFirst()) {
            do {
                try {
                    AccountBean accountBean = new AccountBean();
                    accountBean.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    String email = cursor.getString(cursor.getColumnIndex("_email"));
                    accountBean.setEmail(email);
                    accountBean.setNickname(cursor.getString(cursor.getColumnIndex("_nickname")));
                    accountBean.setAva(ConstCryptoMail.createBitmap(accountBean.getEmail(), context, 80, 80));
                    // Stored passwords are AES256Cipher output from insertOrReplaceAccount, so
                    // they are decrypted with the same key.
                    String decrPass = AES256Cipher.decrypt(ENCRYPT_KEY,
                            cursor.getString(cursor
                                    .getColumnIndex("_password")));
                    accountBean.setPassword(decrPass);
                    accountBean.setType(cursor.getString(cursor
                            .getColumnIndex("_type")));
                    accountBean.setFolders(getFoldersList(accountBean.getEmail()));
                    accountBean.setIncomingServer(cursor.getString(cursor.
                            getColumnIndex("_incoming_server")));
                    accountBean.setIncomingPort(cursor.getInt(cursor
                            .getColumnIndex("_incoming_port")));
                    accountBean.setIncomingSecurityType(cursor
                            .getString(cursor
                                    .getColumnIndex("_incoming_sequrity_type")));
                    accountBean.setOutgoingServer(cursor
                            .getString(cursor
                                    .getColumnIndex("_outgoing_server")));
                    accountBean.setOutgoingPort(cursor
                            .getInt(cursor
                                    .getColumnIndex("_outgoing_port")));
                    accountBean
                            .setOutgoingSecurityType(cursor.getString(cursor
                                    .getColumnIndex("_outgoing_sequrity_type")));
                    accountBean.setPgpId(cursor.getString(cursor.getColumnIndex("_pgp_id")));

                    // A null column means no PGP password was saved; the value then comes from
                    // pgpPasswordsMap by account email and may itself be null. If the map was
                    // never set, the lookup throws and the catch below leaves that account out. A
                    // non-null column is decrypted.
                    String pgpPassword = cursor.getString(cursor.getColumnIndex("_pgp_password"));
                    if (pgpPassword == null){
                        pgpPassword = pgpPasswordsMap.get(email);
                    } else {
                        pgpPassword = AES256Cipher.decrypt(ENCRYPT_KEY,
                                pgpPassword);
                    }

                    accountBean.setPgpPassword(pgpPassword);
                    accountList.add(accountBean);
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            } while (cursor.moveToNext());
        }

    }

    /**
     * Builds one ContactBean per row with an 80 by 80 icon drawn from the email. There is no catch
     * per row here, so one failing row ends the whole fill.
     */
    private void fillContactBean(Cursor cursor,
                                 LinkedList<ContactBean> contactList) {
        if (cursor.moveToFirst()) {
            do {
                ContactBean contactBean = new ContactBean();
                contactBean.setId(cursor.getLong(cursor
                        .getColumnIndex("_id")));
                contactBean.setEmail(cursor.getString(cursor
                        .getColumnIndex("_email")));
                contactBean.setNickname(cursor.getString(cursor
                        .getColumnIndex("_nickname")));
                contactBean.setPgpId(cursor.getString(cursor
                        .getColumnIndex("_pgp_id")));
                contactBean.setIcon(ConstCryptoMail.createBitmap(contactBean.getEmail(), context, 80, 80));
                contactList.add(contactBean);
            } while (cursor.moveToNext());
        }

    }

    /**
     * Loads only the accounts whose PGP id is set, each with decrypted passwords and its folders,
     * and delivers the list, possibly empty, as success.
     */
    public void getNotNullPgpAccountsList(
            final GetNotNullPgpAccountsListListener notNullPgpAccountsListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<AccountBean> accountList = new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _accounts where _pgp_id is not null",
                                null);
                        fillAccountBean(cursor, accountList);
                        notNullPgpAccountsListListener.success(accountList);

                    } catch (Exception e) {
                        notNullPgpAccountsListListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Email is unique in _accounts, so at most one row matches. An empty result, including a row
     * dropped by the per-row catch in fillAccountBean, goes to error as an Exception with the
     * message No account selected.
     */
    public void getAccount(final String email,
                           final GetAccountListener getAccountListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<AccountBean> accountList = new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _accounts where _email = ?",
                                new String[]{email});
                        fillAccountBean(cursor, accountList);
                        if (accountList.isEmpty()) {
                            getAccountListener.error(new Exception("No account selected"));
                        } else {
                            getAccountListener.success(accountList
                                    .getFirst());
                        }
                    } catch (Exception e) {
                        getAccountListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Loads every contact; an empty table gives an empty list as success.
     */
    public void getContactsList(
            final GetContactsListListener contactsListListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<ContactBean> contactList = new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _contacts",
                                null);
                        fillContactBean(cursor, contactList);
                        contactsListListener.success(contactList);
                    } catch (Exception e) {
                        contactsListListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                            getReadableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Email is unique in _contacts, so at most one row matches; no match is reported as
     * EmptyAnswerException through error.
     */
    public void getContact(final String email,
                           final GetContactListener contactListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    Cursor cursor = null;
                    try {
                        LinkedList<ContactBean> contactList = new LinkedList<>();
                        cursor = getReadableDatabase().rawQuery(
                                "select * from _contacts where _email = ?",
                                new String[]{email});
                        fillContactBean(cursor, contactList);
                        if (contactList.isEmpty()) {
                            contactListener.error(new EmptyAnswerException());
                        } else {
                            contactListener.success(contactList.getFirst());
                        }
                    } catch (Exception e) {
                        contactListener.error(e);
                    } finally {
                        try {
                            cursor.close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Writes the account on a new thread with no listener, so errors reach only the log.
     * CONFLICT_REPLACE on the unique email replaces an existing account row, which then gets a new
     * _id.
     */
    public void insertOrReplaceAccount(final AccountBean accountBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_email", accountBean.getEmail());
                        contentValues.put("_nickname", accountBean.getNickname());
                        // The password is encrypted before storing; fillAccountBean reverses this
                        // with the same key.
                        String encrPass = AES256Cipher.encrypt(ENCRYPT_KEY,
                                accountBean.getPassword());
                        contentValues.put("_password", encrPass);
                        contentValues.put("_type", accountBean.getType());
                        contentValues.put("_incoming_server",
                                accountBean.getIncomingServer());
                        contentValues.put("_incoming_port",  accountBean.getIncomingPort());
                        contentValues.put("_incoming_sequrity_type",
                                accountBean.getIncomingSecurityType());
                        contentValues.put("_outgoing_server",
                                accountBean.getOutgoingServer());
                        contentValues.put("_outgoing_port",  accountBean.getOutgoingPort());
                        contentValues.put("_outgoing_sequrity_type",
                                accountBean.getOutgoingSecurityType());
                        contentValues.put("_pgp_id",
                                accountBean.getPgpId());

                        // A missing PGP password is stored as null, which fillAccountBean later
                        // takes as the cue to look in pgpPasswordsMap.
                        String encrPgpPass = null;
                        if (accountBean.getPgpPassword() != null) {
                            encrPgpPass = AES256Cipher.encrypt(ENCRYPT_KEY,
                                    accountBean.getPgpPassword());
                        }
                        contentValues.put("_pgp_password",
                                encrPgpPass);
                        getWritableDatabase().insertWithOnConflict(
                                "_accounts", null, contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes by email alone; the bean's other fields are not used. There is no listener, so
     * failures reach only the log.
     */
    public void removeContact(final ContactBean contactBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        getWritableDatabase().delete(
                                "_contacts",
                                "_email = ?",
                                new String[]{contactBean.getEmail()});
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes only the _accounts row; folders and mails stored under that email are not touched
     * here.
     */
    public void removeAccount(final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        getWritableDatabase().delete(
                                "_accounts",
                                "_email = ?",
                                new String[]{email});
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * accountId is compared with the mail's account email column, so it has to be the account's
     * email address for any row to match. Folder rows and attachment rows stay in place.
     */
    public void removeAllMailsInFolder(final String accountId,
                                       final String folderName,
                                       final ProcessListener processListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        getWritableDatabase().delete(
                                "_mails",
                                "_account_email_adrerss = ? and " +
                                        "_folder = ?",
                                new String[]{accountId, folderName});
                        processListener.success();
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                        processListener.error(e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Deletes mails by server id in every account and folder, as neither account nor folder is
     * part of the condition. With blackList set the ids are also added to _black_list, so
     * insertingMailList skips them from then on.
     */
    public void removeMail(final String[] serverMessageIdArr,
                           final ProcessListener processListener, final boolean blackList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        StringBuilder stringBuilder = new StringBuilder();
                        // Builds one "_server_id = ?" term per id, joined by "or", with the ids
                        // bound in the same order. For two ids this gives "_server_id = ? or
                        // _server_id = ? ". With an empty array the clause is "0", which matches
                        // no row.
                        for (String s : serverMessageIdArr) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append("or ");
                            }
                            stringBuilder.append("_server_id = ? ");
                        }
                        // The ids array is bound in order to the ? marks built above, one id per
                        // mark.
                        getWritableDatabase().delete(
                                "_mails",
                                stringBuilder.length() > 0 ? stringBuilder.toString() : "0",
                                serverMessageIdArr);
                        if (blackList) {
                            // The same ContentValues is reused, and each put overwrites the
                            // previous id; CONFLICT_IGNORE skips ids already listed.
                            ContentValues contentValues = new ContentValues();
                            for (String serverMessageId : serverMessageIdArr) {
                                contentValues.put("_server_id", serverMessageId);
                                getWritableDatabase().insertWithOnConflict(
                                        "_black_list", null, contentValues,
                                        SQLiteDatabase.CONFLICT_IGNORE);
                            }
                        }
                        processListener.success();
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                        processListener.error(e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Inserts or overwrites the contact by its unique email, on a new thread with no listener, so
     * failures reach only the log.
     */
    public void insertOrReplaceContact(final ContactBean contactBean) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DbHelper.this) {
                    try {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_email", contactBean.getEmail());
                        contentValues.put("_nickname", contactBean.getNickname());
                        contentValues.put("_pgp_id", contactBean.getPgpId());
                        getWritableDatabase().insertWithOnConflict(
                                "_contacts", null, contentValues,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    } catch (Exception e) {
                        Core.writeLogError(TAG, e);
                    } finally {
                        try {
                            getWritableDatabase().close();
                        } catch (Exception e) {
                            Core.writeLogError(TAG, e);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Any nonzero stored value reads as true, so 1 and 2 both give true and only 0 gives false.
     */
    private boolean getBooleanValue(int value) {
        return value != 0;
    }

    /**
     * Inverse of getBooleanValue: true gives 1, false gives 0.
     */
    private int getIntegerValue(boolean value) {
        return value == false ? 0 : 1;
    }

    /**
     * Callback pair for the folder list. Like every listener here, it is invoked on the worker
     * thread, not on the thread that made the request.
     */
    public interface GetFolderListListener {
        void success(LinkedList<MailsFolder> emailFolderBeans);

        void error(Exception e);
    }

    /**
     * success gets the draft folder's name, or null when the account has none.
     */
    public interface GetDraftFolderListener {
        void success(String folder);

        void error(Exception e);
    }

    /**
     * success gets one row id per input mail, with -1 for mails that were skipped.
     */
    public interface InsertMailListListener {
        void success(LinkedList<Long> longLinkedList);

        void error(Exception e);
    }

    /**
     * error gets EmptyAnswerException when no mail matches.
     */
    public interface GetMailListener {
        void success(MailBean mail);

        void error(Exception e);
    }

    /**
     * Package-private, unlike the other listeners, so only code in this package can pass one to
     * getAttachments.
     */
    interface GetAttachmentsListener {
        void success(LinkedList<Attachment> attachmentList);

        void error(Exception e);
    }

    /**
     * success gets mails loaded without their full text.
     */
    public interface GetMailListListener {
        void success(LinkedList<MailBean> mailList);

        void error(Exception e);
    }

    /**
     * Receives the same kind of id list as InsertMailListListener, but a replaced mail yields its
     * new row id instead of -1.
     */
    public interface ReplaceMailListListener {
        void success(LinkedList<Long> longList);

        void error(Exception e);

    }

    /**
     * success gets the beans that had no stored row yet, in no set order.
     */
    public interface SynchronizeMailListListener {
        void success(Collection<MailBean> mailList);

        void error(Exception e);

    }

    /**
     * error carries a plain Exception when no account matches.
     */
    public interface GetAccountListener {
        void success(AccountBean account);

        void error(Exception e);
    }

    public interface GetNotNullPgpAccountsListListener {
        void success(LinkedList<AccountBean> accountList);

        void error(Exception e);
    }

    public interface GetContactsListListener {
        void success(LinkedList<ContactBean> contactList);

        void error(Exception e);
    }

    public interface GetContactListener {
        void success(ContactBean contact);

        void error(Exception e);
    }

    /**
     * success gets null when no folder of the account has that name.
     */
    public interface GetFolderByNameListener {
        void success(MailsFolder mailFolderBean);

        void error(Exception e);
    }


}
