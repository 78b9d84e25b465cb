/*
 * Wraps one mail account's connections: a JavaMail Store for reading folders over IMAP or POP3 and
 * an SMTP Session for sending, both configured from the AccountBean in the constructor. Nearly
 * every public operation starts its own thread, lazily connects the store through the synchronized
 * checkConnection, does its server work and reports through a listener instead of returning a
 * value. Fetched messages flow through fillMessagesBean, which turns each Message into a MailBean
 * on a separate thread and calls back when all are done, while checkCountAndFillMessages feeds it
 * chunks of at most ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT. Two folder-name sets, shared by
 * all these threads, keep a folder from being watched or synchronized twice at once.
 */
package com.elratra.emailmodule;

import android.util.Log;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.Attachment;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailmodule.beans.MailFolderType;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailmodule.utils.ConstEmailModule;
import com.elratra.emailmodule.utils.CoreEmailModule;
import com.elratra.emailmodule.utils.EmailModuleUtils;
import com.elratra.emailmodule.utils.OkErrorListener;
import com.elratra.emailmodule.utils.SendMessageListener;
import com.elratra.emailmodule.utils.SynchronizeFolderListener;
import com.elratra.emailmodule.utils.UniversalServerListener;
import com.elratra.gpgmodule.GPGManagerI;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.UIDFolder;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.MessageIDTerm;
import javax.mail.search.MessageNumberTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * One instance serves one account, and the store only exists once the constructor's
 * setIncomingServer has run, so every operation depends on a successful construction.
 */
public class ConnectionSession {
    private static final String TAG = ConnectionSession.class.getSimpleName();
    private final static Object MONITOR = new Object();
    /**
     * SMTP session built by setOutgoingServer; messages created on it carry its host, port, TLS
     * settings and authenticator into Transport.send.
     */
    private Session outgoingServerSession;
    /**
     * The same bean reference is read again on every connect, message and authentication, so later
     * changes to it are seen by checkConnection and by the SMTP authenticator.
     */
    private AccountBean accountBean;
    /**
     * Incoming store for imap, imaps, pop3 or pop3s, created unconnected and connected on demand
     * by checkConnection.
     */
    private Store store;

    /**
     * Names of folders watched by messageCountListener; an entry lives as long as its watcher
     * thread, and fetchNewMessagesOp skips the server for folders in it unless told to check
     * anyway.
     */
    private HashSet<String> folderToListeningSet;
    /**
     * Names of folders with a synchronizeFolder run in progress; a second request for the same
     * folder fails instead of starting a parallel run.
     */
    private HashSet<String> folderSynchronizationSet;
    /**
     * Receives the body and short body of plain incoming mail in fillBeanMessage, together with
     * the account's PGP id.
     */
    private GPGManagerI gpgManagerI;


    /**
     * Builds both server configurations but opens no connection. An unknown account type makes
     * setIncomingServer throw, so construction fails before the outgoing session is set.
     */
    public ConnectionSession(final AccountBean accountBean, GPGManagerI gpgManagerI) throws Exception {
        this.accountBean = accountBean;
        this.gpgManagerI = gpgManagerI;
        folderToListeningSet = new HashSet<String>();
        folderSynchronizationSet = new HashSet<String>();

        setIncomingServer();
        setOutgoingServer();
    }

    /**
     * Only the store holds a lasting connection; Transport.send opens and closes its own SMTP
     * connection per call. A store that is disconnected or was never connected is left alone.
     */
    public void closeConnections() throws Exception {
        if (store != null && store.isConnected())
            store.close();
    }


    /**
     * Starts at most one watcher thread per folder name: a name already in folderToListeningSet
     * returns at once. The thread opens the folder read-only, registers a count listener, then
     * sleeps in 10-second steps until the folder reports it is closed, and finally frees the name
     * so a later call can watch the folder again.
     */
    public void messageCountListener(final String folder, final MessagesCountListener listener) {
        if (!folderToListeningSet.contains(folder)) {
            folderToListeningSet.add(folder);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkConnection();
                        final Folder listeningFolder = store.getFolder(folder);
                        if (!listeningFolder.isOpen())
                            listeningFolder.open(Folder.READ_ONLY);
                        // New messages are converted in full (onlyId false) and handed over as one
                        // list; the callback runs on the thread that delivers the event, not on
                        // this watcher thread.
                        listeningFolder.addMessageCountListener(new MessageCountAdapter() {
                            @Override
                            public void messagesAdded(MessageCountEvent ev) {
                                try {
                                    fillMessagesBean(ev.getMessages(), folder, listeningFolder, new FillMessagesBeanListener() {
                                        @Override
                                        public void fillMessagesSuccess(LinkedList<MailBean> emailBeanList) {
                                            listener.messagesAdded(emailBeanList);
                                        }
                                    }, false);
                                } catch (Exception e) {
                                    listener.failed(e);
                                }
                            }

                            @Override
                            public void messagesRemoved(MessageCountEvent ev) {
                                // Removal events are not turned into beans, so the listener always
                                // gets an empty list and only learns that something was removed.
                                CoreEmailModule.writeLog(TAG, "messagesRemoved");
                                try {
                                    listener.messagesRemoved(new LinkedList<MailBean>());
                                } catch (Exception e) {
                                    listener.failed(e);
                                }
                            }
                        });
                        // Keeps the thread, and with it the folder and its registered listener,
                        // alive; the loop ends only once isOpen returns false.
                        while (listeningFolder.isOpen()) {
                            TimeUnit.SECONDS.sleep(10);
                        }
                        // Freeing the name on both the normal and the failure path lets a later
                        // call start a new watcher for this folder.
                        folderToListeningSet.remove(folder);
                    } catch (Exception e) {
                        listener.failed(e);
                        folderToListeningSet.remove(folder);
                    }
                }
            }).start();
        }
    }

    /**
     * Configures SMTP only: START_TLS and SSL_TLS map to the starttls and ssl flags, and any other
     * security value leaves the connection unencrypted. Authentication is always on and uses the
     * account's email as user name.
     */
    private void setOutgoingServer() {
        Properties properties = new Properties();

        String protocol = "smtp";
        if (ConstEmailModule.SecurityType.START_TLS.name().equals(accountBean.getOutgoingSecurityType()))
            properties.put("mail." + protocol + ".starttls.enable", "true");
        else if (ConstEmailModule.SecurityType.SSL_TLS.name().equals(accountBean.getOutgoingSecurityType()))
            properties.put("mail." + protocol + ".ssl.enable", "true");

        properties.put(String.format("mail.%s.host", protocol), accountBean.getOutgoingServer());
        properties.put(String.format("mail.%s.port", protocol), accountBean.getOutgoingPort());
        properties.put(String.format("mail.%s.auth", protocol), "true");

        // JavaMail asks this authenticator when Transport.send logs in, so the bean's current
        // email and password are read on every send.
        Authenticator auth = new Authenticator() {
            @Override
            public PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(accountBean.getEmail(), accountBean.getPassword());
            }
        };

        logProps(properties);
        outgoingServerSession = Session.getInstance(properties, auth);
    }

    /**
     * Chooses the store protocol from the account type and switches to the secure variant for
     * SSL_TLS. Every property key is built with that final protocol name, so the keys match the
     * store getStore returns; starttls is set under the plain name because that case keeps it.
     */
    private void setIncomingServer() throws Exception {
        Properties properties = new Properties();

        String protocol;
        if (ConstEmailModule.ConnectionType.IMAP.name().equals(accountBean.getType()))
            protocol = "imap";
        else if (ConstEmailModule.ConnectionType.POP3.name().equals(accountBean.getType()))
            protocol = "pop3";
        else
            throw new Exception("unknown connectionType");

        if (ConstEmailModule.SecurityType.START_TLS.name().equals(accountBean.getIncomingSecurityType()))
            properties.setProperty(String.format("mail.%s.starttls.enable", protocol), "true");
        else if (ConstEmailModule.SecurityType.SSL_TLS.name().equals(accountBean.getIncomingSecurityType())) {
            // Example: IMAP with SSL_TLS becomes imaps, so the keys read mail.imaps.host,
            // mail.imaps.port and so on, and getStore opens an imaps store.
            protocol += "s";
            properties.setProperty(String.format("mail.%s.ssl.enable", protocol), "true");
        }

        properties.put(String.format("mail.%s.host", protocol), accountBean.getIncomingServer());
        properties.put(String.format("mail.%s.port", protocol), accountBean.getIncomingPort());
        // Asks the provider to fetch large message parts in 500-byte pieces instead of in one
        // request.
        properties.put(String.format("mail.%s.partialfetch", protocol), "true");
        properties.put(String.format("mail.%s.fetchsize", protocol), "500");
        // Sockets are created through ExchangeSSLSocketFactory on the incoming port; with fallback
        // true, JavaMail uses a plain java.net.Socket if that factory cannot create one.
        properties.setProperty(String.format("mail.%s.socketFactory.class", protocol), ExchangeSSLSocketFactory.class.getName());
        properties.setProperty(String.format("mail.%s.socketFactory.fallback", protocol), "true");
        properties.setProperty(String.format("mail.%s.socketFactory.port", protocol), String.valueOf(accountBean.getIncomingPort()));

        // This session has no authenticator; credentials are passed straight to store.connect in
        // checkConnection.
        Session incomingSession = Session.getInstance(properties);
        logProps(properties);
        store = incomingSession.getStore(protocol);
    }

    /**
     * Only the property names are logged, at assert level, never their values.
     */
    private void logProps(Properties properties) {
        Enumeration<?> enumer = properties.propertyNames();
        while (enumer.hasMoreElements())
            CoreEmailModule.writeLog(TAG, "-- " + enumer.nextElement(), Log.ASSERT);
    }


    /**
     * Builds and sends one message on a new thread. Any failure, including the incoming store
     * failing to connect in checkConnection, is logged and reported as messageSendingError with
     * the exception's message.
     */
    public void sendPlainMessage(final String subject, final String messageBody, final String htmlBody, final String toAddress, final SendMessageListener sendMessageListener, final LinkedList<Attachment> attachmentList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    Message message = createMimeMessage(subject, messageBody, htmlBody, toAddress, attachmentList, null);
                    // Transport.send uses the message's own session, so host, port, TLS and
                    // credentials all come from outgoingServerSession.
                    Transport.send(message);
                    sendMessageListener.messageSendedOk();
                } catch (Exception e) {
                    CoreEmailModule.writeLogError(TAG, e);
                    sendMessageListener.messageSendingError(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Returns an unsent message from the account address to exactly one recipient. Without HTML or
     * attachments it is plain text; otherwise it is a mixed multipart whose first part is the
     * plain text or, with HTML, an alternative part holding plain and HTML versions, followed by
     * one part per attachment.
     */
    private MimeMessage createMimeMessage(String subject, String messageBody, String htmlBody, String toAddress, LinkedList<Attachment> attachmentList, Flags.Flag flag) throws Exception {
        MimeMessage message = new MimeMessage(outgoingServerSession);
        message.setFrom(new InternetAddress(accountBean.getEmail()));
        // toAddress is parsed as a single address; a value that cannot be parsed throws, and the
        // calling thread reports the failure to its listener.
        InternetAddress[] toAddresses = {new InternetAddress(toAddress)};
        message.setRecipients(Message.RecipientType.TO, toAddresses);
        message.setSubject(subject);
        message.setSentDate(new Date());

        // A non-null flag is cleared on the new message.
        if (flag != null)
            message.setFlag(flag, false);

        // A MimeMultipart built without a subtype is multipart/mixed, the outer container for the
        // bodies and the attachments.
        Multipart multipart = new MimeMultipart();


        // Empty strings and empty lists count as absent, so an empty htmlBody and an empty
        // attachment list give a plain text message.
        boolean isHtml = htmlBody != null && !htmlBody.isEmpty();
        boolean isMultipart = attachmentList != null && !attachmentList.isEmpty();

        if (!isHtml && !isMultipart)
            message.setText(messageBody);
        else {
            // With an HTML body, the plain and HTML bodies are alternatives of one part.
            Multipart bodies = isHtml ? new MimeMultipart("alternative") : multipart;
            // The plain text always goes first: in an alternative part, clients show the last
            // version they can display, so the HTML version is preferred where it is supported.
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(messageBody);
            bodies.addBodyPart(messageBodyPart);


            if (isHtml) {
                BodyPart htmlBodyPart = new MimeBodyPart();
                htmlBodyPart.setContent(htmlBody, "text/html; charset=utf-8");
                bodies.addBodyPart(htmlBodyPart);
                // The alternative part is wrapped in its own body part so it can sit in the mixed
                // multipart beside the attachments. Example: HTML plus two attachments gives
                // mixed[alternative[plain, html], file1, file2].
                MimeBodyPart bodiesPart = new MimeBodyPart();
                bodiesPart.setContent(bodies);
                multipart.addBodyPart(bodiesPart);
            }

            if (isMultipart) {
                for (Attachment attachment : attachmentList) {
                    BodyPart attachmentBodyPart = new MimeBodyPart();
                    // FileDataSource reads the file only when the message content is written out,
                    // so a missing file surfaces as a failure of send or append rather than here.
                    DataSource source = new FileDataSource(attachment.getAttachmentPath());
                    attachmentBodyPart.setDataHandler(new DataHandler(source));
                    // Recipients see the attachment name set here, not the name of the file on
                    // disk.
                    attachmentBodyPart.setFileName(attachment.getAttachmentName());
                    multipart.addBodyPart(attachmentBodyPart);
                }
            }
            message.setContent(multipart);
        }

        return message;
    }


    /**
     * Stores the message in the named folder instead of sending it: the folder is opened
     * read-write, the message gets the DRAFT flag and is appended, then the folder is closed
     * without expunging. Success and failure reuse the sending listener's methods.
     */
    public void savePlainMessageInDraft(final String subject, final String messageBody, final String htmlBody, final String toAddress, final SendMessageListener sendMessageListener, final LinkedList<Attachment> attachmentList, final String folder) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    MimeMessage message = createMimeMessage(subject, messageBody, htmlBody, toAddress, attachmentList, null);

                    Folder draftsMailBoxFolder = store.getFolder(folder);
                    draftsMailBoxFolder.open(Folder.READ_WRITE);
                    message.setFlag(Flags.Flag.DRAFT, true);
                    MimeMessage[] draftMessages = {message};
                    draftsMailBoxFolder.appendMessages(draftMessages);
                    draftsMailBoxFolder.close(false);
                    sendMessageListener.messageSendedOk();
                } catch (Exception e) {
                    CoreEmailModule.writeLogError(TAG, e);
                    sendMessageListener.messageSendingError(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Creates a folder under the store's default folder that can hold messages, and passes the
     * given name back on success.
     */
    public void createFolder(final String name, final OkErrorListener okErrorListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    Folder defaultFolder = store.getDefaultFolder();
                    defaultFolder.getFolder(name).create(Folder.HOLDS_MESSAGES);
                    okErrorListener.succeeded(name);
                } catch (Exception e) {
                    okErrorListener.failed(e);
                }
            }
        }).start();

    }

    /**
     * Finds the message again on the server by its Message-ID header and hands the listener an
     * open stream for the first top-level attachment part whose file name equals filename. Zero or
     * several matching messages, or no matching part, fail with a short message; content that is
     * not a multipart fails through the cast.
     */
    public void downloadAttachment(final MailBean mailBean, final String filename, final DownloadAttachmentListener downloadAttachmentListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();

                    Folder inbox = store.getFolder(mailBean.getFolder());
                    if (!inbox.isOpen())
                        inbox.open(Folder.READ_ONLY);

                    SearchTerm searchTerm = new MessageIDTerm(mailBean.getServerMessageId());
                    Message[] messages = inbox.search(searchTerm);

                    if (messages.length == 1) {
                        Multipart multiPart = (Multipart) messages[0].getContent();
                        int numberOfParts = multiPart.getCount();
                        for (int partCount = 0; partCount < numberOfParts; partCount++) {
                            MimeBodyPart part = (MimeBodyPart) multiPart.getBodyPart(partCount);
                            // Only parts with an attachment disposition are compared, so inline
                            // parts with the same name are not returned, and multiparts nested
                            // inside a part are not searched.
                            if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
                                if (part.getFileName().equals(filename)) {
                                    InputStream is = part.getInputStream();
                                    // The listener reads the stream itself; returning here ends
                                    // the scan at the first match.
                                    downloadAttachmentListener.succeeded(is);
                                    return;
                                }
                            }
                        }
                        throw new Exception("Searching attachment error");
                    } else throw new Exception("Searching message error");
                } catch (Exception e) {
                    downloadAttachmentListener.failed(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Delegates with a known count of 0, so the date search runs unless the server folder is
     * empty.
     */
    public void fetchNewMessagesOp(final String folder, MailBean mailBean, final ReceivingMessagesListener listener, final boolean checkAnyway) {
        fetchNewMessagesOp(folder, mailBean, 0, listener, checkAnyway);
    }


    /**
     * Fetches messages received around and after mailBean's date. It reports an empty final result
     * without searching if the folder is watched and checkAnyway is false, or if the server count
     * equals currentCountMessages; otherwise it searches by received date and loads the hits in
     * chunks.
     */
    public void fetchNewMessagesOp(final String folder, MailBean mailBean, final int currentCountMessages, final ReceivingMessagesListener listener, final boolean checkAnyway) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedList<MailBean> emailBeanList = new LinkedList<MailBean>();
                if (!checkAnyway && folderToListeningSet.contains(folder))
                    listener.succeeded(emailBeanList, currentCountMessages, true);
                else {
                    try {
                        checkConnection();
                        Folder serverFolder = store.getFolder(folder);
                        if (!serverFolder.isOpen())
                            serverFolder.open(Folder.READ_ONLY);

                        int count = serverFolder.getMessageCount();

                        CoreEmailModule.writeLog(TAG, "count = " + count + " currentCountMessages " + currentCountMessages, Log.ASSERT);
                        if (currentCountMessages == count)
                            listener.succeeded(emailBeanList, count, true);
                        else {

                            // The window runs from one day before mailBean's date to one day after
                            // now. Example: a bean dated day D searches received dates after D-1
                            // and before tomorrow, so messages received on day D itself match too
                            // and callers get some already known messages back.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(mailBean.getDate());
                            cal.add(Calendar.DATE, -1);
                            Date minDate = new Date(cal.getTimeInMillis());
                            cal.setTime(new Date());
                            cal.add(Calendar.DATE, 1);
                            Date maxDate = new Date(cal.getTimeInMillis());
                            SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy");
                            CoreEmailModule.writeLog(TAG, "minDate = " + fmtOut.format(minDate) + " maxDate = " + fmtOut.format(maxDate), Log.ASSERT);

                            SearchTerm olderThan = new ReceivedDateTerm(ComparisonTerm.LT, maxDate);
                            SearchTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GT, minDate);

                            SearchTerm andTerm = new AndTerm(olderThan, newerThan);


                            Message[] messages = serverFolder.search(andTerm);
                            CoreEmailModule.writeLog(TAG, "messages.length " + messages.length, Log.ASSERT);
                            // No hits end with an empty final report whose count is 0, not the
                            // server count.
                            if (messages.length < 1)
                                listener.succeeded(emailBeanList, 0, true);
                            else
                                checkCountAndFillMessages(messages, listener, count, folder, serverFolder);
                        }
                    } catch (Exception e) {
                        listener.failed(e);
                    }
                }
            }
        }).start();
    }


    /**
     * Loads messages in chunks of at most ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT and
     * reports each chunk when it is filled, with the third argument false while more remain and
     * true for the last one. The next chunk starts from the fill callback, so chunks run one after
     * another, each on the thread that finished the previous one. Example, if the limit were 20:
     * 45 messages give reports of 20 (false), 20 (false) and 5 (true), all with the same count.
     */
    private void checkCountAndFillMessages(Message[] messages, final ReceivingMessagesListener listener, final int count, final String folder, final Folder serverFolder) {
        Message[] remains = null;
        Message[] partToLoad;

        if (messages.length > ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT) {
            partToLoad = Arrays.copyOfRange(messages, 0, ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT);
            remains = Arrays.copyOfRange(messages, ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT, messages.length);
        } else
            partToLoad = messages;

        final Message[] finalRemains = remains;
        try {
            // Runs before every chunk, so a store that dropped its connection between chunks is
            // reconnected.
            checkConnection();
            fillMessagesBean(partToLoad, folder, serverFolder, new FillMessagesBeanListener() {
                @Override
                public void fillMessagesSuccess(LinkedList<MailBean> emailBeanList) {
                    if (finalRemains != null) {
                        listener.succeeded(emailBeanList, count, false);
                        checkCountAndFillMessages(finalRemains, listener, count, folder, serverFolder); //RECURSION!!!!!!
                    } else
                        listener.succeeded(emailBeanList, count, true);
                }
            }, false);

        } catch (Exception e) {
            // A failure ends the whole run: later chunks are not loaded and the listener only gets
            // failed.
            CoreEmailModule.writeLogError(TAG, e);
            listener.failed(e);
        }
    }


    /**
     * Refreshes beans in the received-date window from mailBeanOldest to mailBeanNewest, with a
     * day's margin on each side, filling only id, folder, number and read state (onlyId true). The
     * folder name stays in folderSynchronizationSet from just before the search until the result
     * or error is reported, and a request while it is there fails at once.
     */
    public void synchronizeFolder(final String folder, MailBean mailBeanOldest, MailBean mailBeanNewest, final SynchronizeFolderListener listener) {
        CoreEmailModule.writeLog(TAG, "synchronizeFolder");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedList<MailBean> emailBeanList = new LinkedList<MailBean>();
                try {
                    checkConnection();
                    CoreEmailModule.writeLog(TAG, "store.getFolder");

                    // A refused request does not touch the set, so the run already in progress
                    // keeps its entry.
                    if (folderSynchronizationSet.contains(folder))
                        listener.failed(new Exception("folderSynchronizationSet.contains(folder)"));
                    else {
                        CoreEmailModule.writeLog(TAG, "folderSynchronizationSet.add(folder)");
                        folderSynchronizationSet.add(folder);
                        Folder serverFolder = store.getFolder(folder);
                        if (!serverFolder.isOpen())
                            serverFolder.open(Folder.READ_ONLY);

                        // Example: oldest dated day A and newest dated day B search received dates
                        // after A-1 and before B+1.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(mailBeanOldest.getDate());
                        cal.add(Calendar.DATE, -1);
                        Date minDate = new Date(cal.getTimeInMillis());
                        cal.setTime(mailBeanNewest.getDate());
                        cal.add(Calendar.DATE, 1);
                        Date maxDate = new Date(cal.getTimeInMillis());
                        SimpleDateFormat fmtOut = new SimpleDateFormat("dd-MM-yyyy");
                        CoreEmailModule.writeLog(TAG, "minDate = " + fmtOut.format(minDate) + " maxDate = " + fmtOut.format(maxDate), Log.ASSERT);

                        SearchTerm olderThan = new ReceivedDateTerm(ComparisonTerm.LT, maxDate);
                        SearchTerm newerThan = new ReceivedDateTerm(ComparisonTerm.GT, minDate);

                        SearchTerm andTerm = new AndTerm(olderThan, newerThan);

                        CoreEmailModule.writeLog(TAG, "Message[] messages = serverFolder.search(andTerm)");
                        Message[] messages = serverFolder.search(andTerm);

                        CoreEmailModule.writeLog(TAG, "messages.length " + messages.length, Log.ASSERT);
                        if (messages.length < 1) {
                            CoreEmailModule.writeLog(TAG, "folderSynchronizationSet.remove(folder)");
                            // The name is removed before the listener is called, so a
                            // synchronization started from inside the callback is not refused.
                            folderSynchronizationSet.remove(folder);
                            listener.succeeded(emailBeanList);
                        } else {
                            fillMessagesBean(messages, folder, serverFolder, new FillMessagesBeanListener() {
                                @Override
                                public void fillMessagesSuccess(LinkedList<MailBean> emailBeanList) {
                                    CoreEmailModule.writeLog(TAG, "folderSynchronizationSet.remove(folder)");
                                    folderSynchronizationSet.remove(folder);
                                    listener.succeeded(emailBeanList);
                                }
                            }, true);
                        }
                    }

                } catch (Exception e) {
                    // Every failure frees the name, including a failed connect before the name was
                    // added; removing an absent name changes nothing.
                    listener.failed(e);
                    CoreEmailModule.writeLog(TAG, "folderSynchronizationSet.remove(folder)");
                    folderSynchronizationSet.remove(folder);
                }
            }
        }).start();
    }


    /**
     * Flags as deleted every message whose Message-ID header matches serverMessageId. With no
     * match the folder is closed unchanged and the listener gets an error text built from the id.
     */
    public void deleteMail(final String folder, final String serverMessageId, final UniversalServerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    Folder inbox = store.getFolder(folder);
                    inbox.open(Folder.READ_WRITE);

                    SearchTerm searchTerm = new MessageIDTerm(serverMessageId);
                    Message[] messages = inbox.search(searchTerm);

                    if (messages.length > 0) {
                        for (Message message : messages)
                            message.setFlag(Flags.Flag.DELETED, true);
                        // closing with expunge removes the flagged mail for good
                        inbox.close(true);
                        listener.success();
                    } else {
                        inbox.close(false);
                        listener.error(serverMessageId + "not found on server");
                    }
                } catch (Exception e) {
                    listener.error(e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Same lookup as deleteMail, but sets SEEN on each match. Closing with false only skips
     * expunging; it does not undo the flags.
     */
    public void markSeen(final String folder, final String serverMessageId, final UniversalServerListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    Folder inbox = store.getFolder(folder);
                    inbox.open(Folder.READ_WRITE);

                    SearchTerm searchTerm = new MessageIDTerm(serverMessageId);
                    Message[] messages = inbox.search(searchTerm);

                    if (messages.length > 0) {
                        for (Message message : messages)
                            message.setFlag(Flags.Flag.SEEN, true);
                        inbox.close(false);
                        listener.success();
                    } else {
                        inbox.close(false);
                        listener.error(serverMessageId + "not found on server");
                    }
                } catch (Exception e) {
                    listener.error(e.getMessage());
                }
            }
        }).start();
    }


    /**
     * Reads a range of message numbers ending at the newest message and reports it in one batch,
     * with count 0 and the final flag set. An empty folder reports an empty final result without
     * fetching.
     */
    public void fetchMessagesOp(final String folder, final int count, final ReceivingMessagesListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedList<MailBean> emailBeanList = new LinkedList<MailBean>();
                try {
                    checkConnection();
                    Folder inbox = store.getFolder(folder);
                    if (!inbox.isOpen())
                        inbox.open(Folder.READ_ONLY);

                    int countMessages = inbox.getMessageCount();
                    if (countMessages == 0)
                        listener.succeeded(emailBeanList, 0, true);
                    else {

                        int fromBorder = 1;
                        int toBorder = countMessages;
                        CoreEmailModule.writeLog(TAG, "count = " + count, Log.ASSERT);
                        CoreEmailModule.writeLog(TAG, "toBorder = " + toBorder, Log.ASSERT);

                        // Example with 100 messages and count 30: fromBorder 71, toBorder 100. If
                        // the limit were 20 and count 50, the range would become 51 to 70, the
                        // oldest 20 of the last 50 messages.
                        if (count < countMessages) {
                            CoreEmailModule.writeLog(TAG, "count < toBorder", Log.ASSERT);
                            fromBorder = countMessages - count + 1;
                        }
                        if (countMessages > ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT) {
                            CoreEmailModule.writeLog(TAG, "toBorder > ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT", Log.ASSERT);

                            if (count > ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT)
                                toBorder = fromBorder + ConstEmailModule.DEFAULT_DOWNLOAD_EMAIL_COUNT - 1;
                        }
                        CoreEmailModule.writeLog(TAG, "fromBorder = " + fromBorder + " toBorder " + toBorder, Log.ASSERT);

                        // Message numbers start at 1 and both borders are inclusive.
                        Message[] messages = inbox.getMessages(fromBorder, toBorder);
                        fillMessagesBean(messages, folder, inbox, new FillMessagesBeanListener() {
                            @Override
                            public void fillMessagesSuccess(LinkedList<MailBean> emailBeanList) {
                                // The count reported here is 0, not the folder size.
                                listener.succeeded(emailBeanList, 0, true);
                            }
                        }, false);
                    }
                } catch (Exception e) {
                    listener.failed(e);
                }
            }
        }).start();
    }


    /**
     * Loads the given message numbers, leaving out any that cannot be found, and reports them in
     * chunks through checkCountAndFillMessages with a count of 0. An empty array ends in one empty
     * final report.
     */
    public void fetchMessagesOp(final String folder, final int[] messageNumbers, final ReceivingMessagesListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    final Folder inbox = store.getFolder(folder);
                    if (!inbox.isOpen())
                        inbox.open(Folder.READ_ONLY);

                    searchMessageArray(messageNumbers, inbox, new SearchMessageArrayListener() {
                        @Override
                        public void searchMessageArraySuccess(LinkedList<Message> messagesList) {
                            Message[] messages = new Message[messagesList.size()];
                            for (int i = 0; i < messages.length; i++)
                                messages[i] = messagesList.get(i);
                            checkCountAndFillMessages(messages, listener, 0, folder, inbox);
                        }
                    });


                } catch (Exception e) {
                    listener.failed(e);
                }
            }
        }).start();
    }


    /**
     * Receives the messages found by searchMessageArray; it is called on the caller's own thread
     * before searchMessageArray returns.
     */
    interface SearchMessageArrayListener {
        void searchMessageArraySuccess(LinkedList<Message> messagesList);
    }


    /**
     * Runs one server search per number and keeps the first hit, so the list follows the order of
     * messageNumbers. A number with no hit, or whose search throws, is logged and left out, and
     * the callback is made once after the loop.
     */
    private void searchMessageArray(int[] messageNumbers, Folder folder, SearchMessageArrayListener searchMessageArrayListener) throws Exception {
        LinkedList<Message> messagesList = new LinkedList<Message>();
        for (int i = 0; i < messageNumbers.length; i++) {
            try {
                SearchTerm searchTerm = new MessageNumberTerm(messageNumbers[i]);
                Message[] messages = folder.search(searchTerm);
                if (messages != null && messages.length > 0)
                    messagesList.add(messages[0]);
            } catch (Exception e) {
                CoreEmailModule.writeLogError(TAG, e);
            }
        }
        searchMessageArrayListener.searchMessageArraySuccess(messagesList);
    }


    /**
     * Converts messages to beans in parallel and calls the listener when all conversions have
     * finished. It first prefetches envelope, flags, content info and the X-mailer header for the
     * whole array in one fetch, then starts one thread per message; a shared counter starting at
     * the array length is decremented on every success or failure, and the thread that brings it
     * to zero reports the list, whose order follows completion, not the message array.
     */
    private void fillMessagesBean(Message[] messages, final String folder, Folder inbox, final FillMessagesBeanListener fillMessagesBeanListener, final boolean onlyId) throws Exception {
        CoreEmailModule.writeLog(TAG, "fillMessagesBean", Log.ASSERT);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(UIDFolder.FetchProfileItem.FLAGS);
        fp.add(UIDFolder.FetchProfileItem.CONTENT_INFO);
        fp.add("X-mailer");

        inbox.fetch(messages, fp);
        final LinkedList<MailBean> emailBeanList = new LinkedList<MailBean>();
        // A one-element array so the anonymous threads can change it; it also serves as the lock
        // that guards both the counter and emailBeanList.
        final int[] count = {messages.length};
        // nothing to fill, report at once
        if (messages.length == 0)
            fillMessagesBeanListener.fillMessagesSuccess(emailBeanList);
        // One thread per message, so a chunk of n messages runs n conversions at the same time.
        for (final Message message : messages)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fillBeanMessage(message, folder, onlyId, new FillBeanMessageListener() {
                            @Override
                            public void success(MailBean mailBean) {
                                synchronized (count) {
                                    emailBeanList.add(mailBean);
                                }
                                checkCount();
                            }

                            @Override
                            public void error(Exception e) {
                                CoreEmailModule.writeLogError(TAG, e);
                                checkCount();
                            }
                        });
                    } catch (Exception e) {
                        CoreEmailModule.writeLogError(TAG, e);
                        checkCount();
                    }
                }

                // Decrement and test share one lock. Example with 3 messages: the counter goes 3,
                // 2, 1, 0, and the third completion, success or failure, reports the list; failed
                // messages are simply missing from it.
                private void checkCount() {
                    synchronized (count) {
                        count[0]--;
                        if (count[0] < 1)
                            fillMessagesBeanListener.fillMessagesSuccess(emailBeanList);
                    }
                }
            }).start();
    }


    /**
     * Fills one bean and passes it to the listener; with onlyId true, only account, id, folder,
     * message number and read state are set. Otherwise it also reads sender, first recipient,
     * date, subject, MIME type, attachments and text. A body already containing the PGP message
     * armor line is stored as is and marked encrypted, while any other body and its short form go
     * through gpgManagerI.encryptMessage first. Exceptions thrown before the listener is called
     * reach the caller.
     */
    private void fillBeanMessage(final Message message, final String folder, final boolean onlyId, final FillBeanMessageListener fillBeanMessageListener) throws Exception {
        final MailBean mailBean = new MailBean();
        mailBean.setAccountEmailAdress(accountBean.getEmail());
        // The id comes from the Message-ID header, which is what deleteMail, markSeen and
        // downloadAttachment later search for.
        mailBean.setServerMessageId(fetchId(message));
        mailBean.setFolder(folder);


        // Message numbers are positions in the open folder and can change after expunges, unlike
        // the Message-ID.
        mailBean.setMessageNumber(message.getMessageNumber());

        if (message.isSet(Flags.Flag.SEEN))
            mailBean.setRead(true);

        if (!onlyId) {

            mailBean.setIncoming(true);
            mailBean.setEmailAdress(fetchAdressFrom(message));
            // The sent date is preferred; when the message has no Date header, getSentDate gives
            // null and the received date is used instead.
            mailBean.setDate(message.getSentDate());
            if (mailBean.getDate() == null)
                mailBean.setDate(message.getReceivedDate());
            mailBean.setHeader(message.getSubject());
            mailBean.setMimeType(EmailModuleUtils.getMimeType(message));

            mailBean.setAttachmentList(EmailModuleUtils.getAttachmentsFromMessage(message));

            mailBean.setRecipient(fetchAdressTo(message));
            final String body = EmailModuleUtils.getTextFromMessage(message, mailBean.getMimeType());
            final String shortBody = ConstEmailModule.createShortMessageBody(body);

            // The armor check is a plain substring test anywhere in the body.
            if (!body.contains("-----BEGIN PGP MESSAGE-----")) {
                // The two calls are chained: the short body is processed only after the full
                // body's answer arrives, and the bean is reported from the inner callback.
                gpgManagerI.encryptMessage(accountBean.getPgpId(), body, new GPGManagerStringAnswerListener() {
                    @Override
                    public void resultOk(String answer) {
                        mailBean.setText(answer);
                        gpgManagerI.encryptMessage(accountBean.getPgpId(), shortBody, new GPGManagerStringAnswerListener() {
                            @Override
                            public void resultOk(String answer) {

                                mailBean.setShortMessageBody(answer);
                                fillBeanMessageListener.success(mailBean);
                            }

                            @Override
                            public void resultError(Exception e) {
                                CoreEmailModule.writeLogError("encryptMessage BUG", e);
                                // If only the second call fails, the bean keeps the processed text
                                // but gets the unprocessed short body.
                                mailBean.setShortMessageBody(shortBody);
                                fillBeanMessageListener.success(mailBean);
                            }
                        });
                    }

                    @Override
                    public void resultError(Exception e) {
                        CoreEmailModule.writeLogError("encryptMessage BUG", e);
                        // If the first call fails, both values are stored unprocessed and the
                        // second call is skipped.
                        mailBean.setText(body);
                        mailBean.setShortMessageBody(shortBody);
                        fillBeanMessageListener.success(mailBean);
                    }
                });
            } else {
                mailBean.setText(body);
                // Bodies that already carry the armor line skip both calls and are reported at
                // once, without a short body.
                mailBean.setEncrypted(true);
                fillBeanMessageListener.success(mailBean);
            }
        } else
            fillBeanMessageListener.success(mailBean);
    }


    private String fetchHeader(Message message) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        for (Enumeration headers = message.getAllHeaders(); headers.hasMoreElements(); ) {
            Header h = (Header) headers.nextElement();
            stringBuilder.append(h.getName() + ": " + h.getValue());
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the first address from getAllRecipients, which covers To, Cc and Bcc together, or
     * null when the message has none.
     */
    private String fetchAdressTo(Message message) throws Exception {
        final Address[] to = message.getAllRecipients();
        if (to == null)
            return null;
        return ((InternetAddress) to[0]).getAddress();
    }

    /**
     * Takes only the first sender address, or null when getFrom reports none.
     */
    private String fetchAdressFrom(Message message) throws Exception {
        final Address[] froms = message.getFrom();
        if (froms == null)
            return null;
        return ((InternetAddress) froms[0]).getAddress();
    }

    /**
     * Scans headers in order and returns the value of the first one whose name contains message-id
     * in any case, so a name such as X-Something-Message-ID also matches if it comes first. With
     * no match the result is an empty string.
     */
    private String fetchId(final Message message) throws Exception {
        String headerName;
        for (Enumeration headers = message.getAllHeaders(); headers.hasMoreElements(); ) {
            Header h = (Header) headers.nextElement();
            headerName = h.getName();
            if (headerName.toLowerCase().contains("message-id"))
                return h.getValue();
        }
        return "";
    }


    /**
     * Lists every folder below the default folder recursively (pattern *) and keeps those that can
     * hold messages, recording full name, message count and a type for each. Any failure drops the
     * whole list and reports only the exception's message.
     */
    public void fetchFoldersOp(final ReceivingFoldersListener listener, final String[] draftVariablesSet) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final LinkedList<MailsFolder> folderList = new LinkedList<MailsFolder>();
                try {
                    checkConnection();
                    Folder[] folders = store.getDefaultFolder().list("*");
                    for (Folder folder : folders) {
                        // The type is a bit set; folders that only hold subfolders lack
                        // HOLDS_MESSAGES and are skipped.
                        if ((folder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                            MailsFolder mailsFolder = new MailsFolder();
                            mailsFolder.setAccountEmail(accountBean.getEmail());
                            mailsFolder.setFolderName(folder.getFullName());
                            mailsFolder.setMessagesCount(folder.getMessageCount());
                            mailsFolder.setMailFolderType(determineType(folder.getFullName(), draftVariablesSet));
                            folderList.add(mailsFolder);
                        }
                    }
                    listener.succeeded(folderList);
                } catch (Exception e) {
                    listener.failed(e.getMessage());
                }
            }

            // A folder is a draft folder when its full name contains any of the given strings,
            // matched case-sensitively; for example, INBOX/Drafts matches the string Drafts. No
            // match, or an empty array, gives a regular folder.
            private MailFolderType determineType(String folderName, String[] draftVariablesSet) {
                for (String variable : draftVariablesSet) {
                    if (folderName.contains(variable))
                        return MailFolderType.DRAFT_FOLDER;
                }
                return MailFolderType.REGULAR_FOLDER;
            }
        }).start();
    }

    /**
     * Synchronized on this instance, so the many operation threads cannot connect the same store
     * at once; a store that is already connected is left as it is. It logs in to the incoming
     * server with the account email and password, and the port comes from the session properties.
     */
    private synchronized void checkConnection() throws Exception {
        if (!store.isConnected()) {
            // The log line lists servers, ports, type and security settings but leaves out the
            // password.
            CoreEmailModule.writeLog(TAG, "checkConnection " +
                    accountBean.getEmail() + " " +
                    accountBean.getType() + " " +
                    accountBean.getIncomingServer() + " " +
                    accountBean.getIncomingPort() + " " +
                    accountBean.getOutgoingServer() + " " +
                    accountBean.getOutgoingPort() + " " +
                    accountBean.getIncomingSecurityType() + " " +
                    accountBean.getOutgoingSecurityType() + " ", Log.ASSERT);
            store.connect(accountBean.getIncomingServer(), accountBean.getEmail(), accountBean.getPassword());
        }
    }

    /**
     * Connects the store on a new thread and reports the outcome; only the incoming settings are
     * exercised, and the SMTP settings are not checked here.
     */
    public void connectOperation(final CheckConnectionListener checkConnectionListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkConnection();
                    checkConnectionListener.succeeded();
                } catch (Exception e) {
                    CoreEmailModule.writeLogError(TAG, e);
                    checkConnectionListener.failed(e);
                }
            }
        }).start();
    }

    /**
     * Called by fillMessagesBean with the beans that were filled; messages that failed are left
     * out rather than reported.
     */
    interface FillMessagesBeanListener {
        void fillMessagesSuccess(LinkedList<MailBean> emailBeanList);
    }

    /**
     * Per-message result from fillBeanMessage; fillMessagesBean counts both outcomes toward its
     * completion counter.
     */
    interface FillBeanMessageListener {
        void success(MailBean mailBean);

        void error(Exception e);
    }


}
