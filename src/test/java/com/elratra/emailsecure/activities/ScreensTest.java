/*
 * Drives the Settings, drawer, key-change and dialog screens, plus the alarm and connection
 * service, as a user would, by clicking views and typing into fields. setUp gives each test the
 * mail server from TestSupport.startMail, which tearDown stops, and the app's AppBean and
 * database. It also creates Alice's account on that server, gives it a key and saves her as the
 * current account. Database, mail and gpg work report back through listeners from other threads,
 * so every step waits on a condition with waitFor, poll or answer rather than reading results at
 * once. After each click the fragment in a container is fetched again with hosted, because
 * navigation replaces it.
 */
package com.elratra.emailsecure.activities;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.elratra.TestSupport;
import com.elratra.emailmodule.ReceivingMessagesListener;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.fragments.swiping.FragmentAskPgpPassword;
import com.elratra.emailsecure.fragments.swiping.FragmentEditContact;
import com.elratra.emailsecure.fragments.swiping.FragmentEditMailSettings;
import com.elratra.emailsecure.fragments.swiping.FragmentIncomingEmails;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGeneration;
import com.elratra.emailsecure.fragments.swiping.FragmentMenu;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentUserList;
import com.elratra.emailsecure.fragments.swiping.SendingKeyVariablesFragment;
import com.elratra.emailsecure.model.AppBean;
import com.elratra.emailsecure.services.AlarmReceiver;
import com.elratra.emailsecure.services.ConnectionService;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import static com.elratra.TestSupport.answer;
import static com.elratra.TestSupport.connect;
import static com.elratra.TestSupport.idle;
import static com.elratra.TestSupport.poll;
import static com.elratra.TestSupport.start;
import static com.elratra.TestSupport.store;
import static com.elratra.TestSupport.type;
import static com.elratra.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fragment hosts, Settings and the alarm, driven through their screens with accounts on
 * GreenMail (127.0.0.1) and keys made by the app's gpg.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class ScreensTest {
    /**
     * These addresses serve both as mail-server logins and as the account ids that the database,
     * the preferences and the screens use.
     */
    private static final String ALICE = "alice@example.org";
    private static final String BOB = "bob@example.org";
    private static final String INBOX = "INBOX";

    /**
     * Fields are set afresh in setUp for each test.
     */
    private Application app;
    private GreenMail greenMail;
    private AppBean appBean;
    private DbHelper db;
    private AccountBean alice;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        greenMail = TestSupport.startMail();
        appBean = TestSupport.appBean();
        db = appBean.getDbHelper();
        alice = TestSupport.account(greenMail, ALICE);
        // Alice gets a key here, so her pgp id is set; later tests compare against it or clear it.
        TestSupport.giveKey(alice);
        // Screens that show the current account read this preference, so they start on Alice.
        appBean.getPrefsManager().saveText("user", "current_account", ALICE);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    @Test
    public void openAContactFromSettingsEditAndSaveIt() throws Exception {
        ContactBean carol = new ContactBean();
        carol.setEmail("carol@example.org");
        carol.setNickname("Carol");
        db.insertOrReplaceContact(carol);
        // Polls the contact list until it holds one row, so the insert has landed before Settings
        // reads contacts.
        poll(DbHelper.GetContactsListListener.class, l -> db.getContactsList(l), r -> ((List<?>) r).size() == 1);

        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        // Row 3 of the settings list leads to the contact list, as the instanceof check below
        // confirms.
        clickRow(hosted(settings, R.id.activity_settings_fl).getView(), R.id.fragment_settings_listView, 3);
        final Fragment userList = hosted(settings, R.id.activity_settings_fl);
        assertTrue(userList instanceof FragmentUserList);
        // The contact list fills its adapter asynchronously, so the row only exists once the count
        // reaches 1.
        waitFor(() -> ((ListView) userList.getView().findViewById(R.id.fragment_user_list_lv)).getAdapter().getCount() == 1);
        clickRow(userList.getView(), R.id.fragment_user_list_lv, 0);

        final Fragment editor = hosted(settings, R.id.activity_settings_fl);
        assertTrue(editor instanceof FragmentEditContact);
        final EditText nickname = (EditText) editor.getView().findViewById(R.id.fragment_edit_contact_nickname_et);
        // Waiting for the loaded nickname makes sure the edit below replaces it rather than racing
        // the load that fills the field.
        waitFor(() -> "Carol".equals(nickname.getText().toString()));
        nickname.setText("Caroline");
        editor.getView().findViewById(R.id.fragment_edit_contact_accept_bt).performClick();
        // The change is read back from the database, not from the screen, so this proves that
        // accepting stored it.
        waitFor(() -> "Caroline".equals(((ContactBean) answer(DbHelper.GetContactListener.class,
                l -> db.getContact("carol@example.org", l))).getNickname()));
        // After saving, the editor hands the container back to the contact list.
        waitFor(() -> hosted(settings, R.id.activity_settings_fl) instanceof FragmentUserList);
    }

    @Test
    public void removeTheShownAccountInSettingsAndTheDrawerMovesToTheOther() throws Exception {
        AccountBean bob = TestSupport.account(greenMail, BOB);
        // Bob shares Alice's key id and passphrase, so both count as accounts with a key and both
        // appear in the drawer.
        bob.setPgpId(alice.getPgpId());
        bob.setPgpPassword(TestSupport.PASSWORD);
        connect(alice);
        connect(bob);
        NaviDrawerActivity navi = start(NaviDrawerActivity.class, new Intent());
        // The drawer screen asks for ConnectionService, but Robolectric only records the intent,
        // so the test builds the service from that intent and starts it.
        Robolectric.buildService(ConnectionService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // This spinner instance is kept so that the check after removal can tell that the drawer
        // built a new menu.
        final Spinner drawerAccounts = (Spinner) hosted(navi, R.id.activity_navi_rdrawer_navi_fl).getView().findViewById(R.id.fragment_menu_sp);
        waitFor(() -> drawerAccounts.getAdapter().getCount() == 2);

        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        // Row 1 of the settings list opens the mail-settings editor.
        clickRow(hosted(settings, R.id.activity_settings_fl).getView(), R.id.fragment_settings_listView, 1);
        final Fragment edit = hosted(settings, R.id.activity_settings_fl);
        assertTrue(edit instanceof FragmentEditMailSettings);
        final Spinner accounts = (Spinner) edit.getView().findViewById(R.id.fragment_edit_mail_settings_accounts_sp);
        waitFor(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 2);
        // The editor picks its account asynchronously; removal acts on currentAccountBean, so the
        // test waits until that is Alice.
        waitFor(() -> {
            AccountBean selected = ReflectionHelpers.getField(edit, "currentAccountBean");
            return selected != null && ALICE.equals(selected.getEmail());
        });

        // The header's right button opens a popup window, not a dialog, so it is found as the most
        // recently added view in WindowManagerGlobal's mViews list.
        edit.getView().findViewById(R.id.header_template_right_rl).performClick();
        idle();
        List<View> windows = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        windows.get(windows.size() - 1).findViewById(R.id.edit_account_settings_remove_account_tv).performClick();
        idle();
        // Removing asks for confirmation in an AlertDialog, and its positive button confirms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A different spinner with one row shows that the open drawer rebuilt its menu after the
        // removal.
        waitFor(() -> {
            Spinner menu = (Spinner) hosted(navi, R.id.activity_navi_rdrawer_navi_fl).getView().findViewById(R.id.fragment_menu_sp);
            return menu != drawerAccounts && menu.getAdapter().getCount() == 1;
        });
        Spinner menu = (Spinner) hosted(navi, R.id.activity_navi_rdrawer_navi_fl).getView().findViewById(R.id.fragment_menu_sp);
        assertEquals(BOB, ((AccountBean) menu.getAdapter().getItem(0)).getEmail());
        // With Alice gone, the current-account preference moves to the remaining account.
        waitFor(() -> BOB.equals(appBean.getPrefsManager().loadText("user", "current_account")));
        // Only Bob is left among the accounts whose pgp id is not null.
        assertEquals(1, ((LinkedList<?>) answer(DbHelper.GetNotNullPgpAccountsListListener.class, db::getNotNullPgpAccountsList)).size());
    }

    @Test
    public void addASecondAccountInSettingsAndReadItsInbox() throws Exception {
        // Alice is stored so that Settings has an account to list, and Bob's mailbox is created
        // with the shared password so the new account can log in.
        store(alice);
        greenMail.setUser(BOB, BOB, TestSupport.PASSWORD);
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        // Row 0 of the settings list opens the add-account screen, and the custom entry leads to
        // the form with manual server fields.
        clickRow(hosted(settings, R.id.activity_settings_fl).getView(), R.id.fragment_settings_listView, 0);
        hosted(settings, R.id.activity_settings_fl).getView().findViewById(R.id.fragment_email_add_custom_ll).performClick();
        idle();

        View custom = hosted(settings, R.id.activity_settings_fl).getView();
        type(custom, R.id.fragment_add_custom_email_email_adress_et, BOB);
        type(custom, R.id.fragment_add_custom_email_password_et, TestSupport.PASSWORD);
        type(custom, R.id.fragment_add_custom_email_server_server_host_name_et, "127.0.0.1");
        // Ports come from the running mail server, so the form points at it on 127.0.0.1.
        type(custom, R.id.fragment_add_custom_email_server_port_et, "" + greenMail.getImap().getPort());
        type(custom, R.id.fragment_add_custom_email_smtp_server_host_name_et, "127.0.0.1");
        type(custom, R.id.fragment_add_custom_email_smtp_port_et, "" + greenMail.getSmtp().getPort());
        custom.findViewById(R.id.fragment_add_custom_email_send_bt).performClick();

        // Once the login succeeds the screen moves on to obtaining keys, where the test chooses to
        // generate one.
        waitFor(() -> hosted(settings, R.id.activity_settings_fl) instanceof FragmentObtainPgpKeys);
        hosted(settings, R.id.activity_settings_fl).getView().findViewById(R.id.obtain_pgp_keys_generate_bt).performClick();
        idle();
        final Fragment generation = hosted(settings, R.id.activity_settings_fl);
        assertTrue(generation instanceof FragmentKeyGeneration);
        final View view = generation.getView();
        // The generation form fills in the new account's address asynchronously, and it is the
        // key's owner, so typing waits for it.
        waitFor(() -> BOB.equals(((EditText) view.findViewById(R.id.fragment_key_generation_email_et)).getText().toString()));
        type(view, R.id.fragment_key_generation_password_et, TestSupport.PASSWORD);
        // A duress password and the switch are filled in too, and the default key size is expected
        // to be 2048.
        type(view, R.id.fragment_key_generation_fake_password_et, "duress");
        ((Switch) view.findViewById(R.id.fragment_key_generation_sw)).setChecked(true);
        assertEquals("2048", ((Spinner) view.findViewById(R.id.fragment_key_generation_key_size_sp)).getSelectedItem());
        view.findViewById(R.id.fragment_key_generation_generate_bt).performClick();
        // Settings finishes once the key has been made for the new account.
        waitFor(settings::isFinishing);

        // A mail to Bob, read back through the connection manager, proves that the stored server
        // settings work.
        GreenMailUtil.sendTextEmail(BOB, "carol@example.org", "hello bob", "first mail", greenMail.getSmtp().getServerSetup());
        LinkedList<MailBean> inbox = (LinkedList<MailBean>) answer(ReceivingMessagesListener.class,
                l -> appBean.getConnectionManager().receiveMessagesOp(BOB, INBOX, 25, l));
        assertEquals("hello bob", inbox.getFirst().getHeader());
    }

    @Test
    public void alarmReachesTheServiceWhichStoresAndNotifiesNewMail() throws Exception {
        // The first mail is sent and downloaded into the database before the service starts, so
        // only the later mail counts as new.
        GreenMailUtil.sendTextEmail(ALICE, "carol@example.org", "first", "first mail", greenMail.getSmtp().getServerSetup());
        connect(alice);
        // The first download, as the mail list does it.
        answer(DbHelper.InsertMailListListener.class, l -> db.insertMailList((LinkedList<MailBean>) answer(ReceivingMessagesListener.class,
                m -> appBean.getConnectionManager().receiveMessagesOp(ALICE, INBOX, 25, m)), l));

        // The service is started directly, and the test waits for its private accountList, meaning
        // the accounts are loaded, before the second mail and the alarm.
        ServiceController<ConnectionService> controller = Robolectric.buildService(ConnectionService.class).create().startCommand(0, 1);
        final ConnectionService service = controller.get();
        waitFor(() -> ReflectionHelpers.getField(service, "accountList") != null);
        GreenMailUtil.sendTextEmail(ALICE, "carol@example.org", "second", "second mail", greenMail.getSmtp().getServerSetup());
        // The broadcast reaches AlarmReceiver, which makes the running service check for mail.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A single notification titled with the second subject, and two stored mails, show the new
        // mail was both stored and announced.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals("second", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, ((LinkedList<?>) answer(DbHelper.GetMailListListener.class, l -> db.getMailList(ALICE, INBOX, l))).size());

        // once the system has destroyed the service, an alarm starts a new one
        controller.destroy();
        // After destroy the same broadcast cannot reach a live service, so it has to start one,
        // marked with AWAKE_FROM_CORE set to true.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("AWAKE_FROM_CORE", false));
    }

    @Test
    public void wipeOfResetOrFakePasswordDeletesTheKeyringButKeepsGpg() throws Exception {
        File liba = new File("/data/data/" + app.getPackageName() + "/liba");
        // Only plain files are taken, so the bin directory is neither copied aside nor restored.
        File[] keyring = liba.listFiles(File::isFile);
        assertTrue(new File(liba, "secring.gpg").exists());
        // the keyring that the other tests use is copied aside and put back
        File aside = Files.createTempDirectory("keyring").toFile();
        for (File file : keyring) Files.copy(file.toPath(), new File(aside, file.getName()).toPath());
        try {
            // with no screen open the wipe skips the app's exit, which would end the test run
            Robolectric.buildService(ConnectionService.class).create().get().startDestroingDb();
            // After the wipe, bin is the only entry left in liba, and the gpg binary in it still
            // runs.
            assertArrayEquals(new String[]{"bin"}, liba.list());
            assertTrue(new File(liba, "bin/gpg").canExecute());
        } finally {
            // Restoring in finally with REPLACE_EXISTING puts the keyring back even when an
            // assertion above fails.
            for (File file : keyring) Files.copy(new File(aside, file.getName()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void theDrawerCopesWithAnAccountWithoutFoldersAndOneThatLosesItsKey() throws Exception {
        // Alice is stored but not yet connected, so the drawer selects her without any folders.
        store(alice);
        NaviDrawerActivity navi = start(NaviDrawerActivity.class, new Intent());
        FragmentMenu menu = (FragmentMenu) hosted(navi, R.id.activity_navi_rdrawer_navi_fl);
        waitFor(() -> ALICE.equals(ReflectionHelpers.getField(menu, "lastSelectedAccount")));
        // Letting queued work run first makes sure the content area has had its chance to open an
        // inbox, which it must not do without folders.
        settle();
        assertFalse(hosted(navi, R.id.content_navi_rdrawer_fl) instanceof FragmentIncomingEmails);

        // With folders the inbox opens; then the shown account loses its key and leaves the list.
        connect(alice);
        // After connecting, refreshing the folders opens the inbox.
        menu.refreshFolders();
        waitFor(() -> hosted(navi, R.id.content_navi_rdrawer_fl) instanceof FragmentIncomingEmails);
        // Clearing the pgp id and storing it takes Alice out of the accounts with keys, so the
        // drawer's list empties.
        alice.setPgpId(null);
        store(alice);
        menu.refreshFolders();
        waitFor(() -> ((Spinner) menu.getView().findViewById(R.id.fragment_menu_sp)).getAdapter().getCount() == 0);
        // Settling again lets the work triggered by the empty list run within the test, so any
        // exception it throws surfaces here.
        settle();
    }

    /**
     * Twenty rounds of idling the main looper and sleeping 100 ms, about two seconds, let
     * background threads post results and the main thread run them.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void lockedAccountsMainScreenAsksForThePassphrase() throws Exception {
        // Without a remembered passphrase, opening the inbox has to ask for one.
        alice.setPgpPassword(null);
        connect(alice);
        NaviDrawerActivity navi = start(NaviDrawerActivity.class, new Intent());
        waitFor(() -> hosted(navi, R.id.content_navi_rdrawer_fl) instanceof FragmentIncomingEmails);
        // A second tap on the inbox replaces the list that the first opened before that list's load
        // ends: the replaced list still asks, from a detached fragment.
        ExpandableListView folders = (ExpandableListView) hosted(navi, R.id.activity_navi_rdrawer_navi_fl).getView().findViewById(R.id.fragment_menu_elv);
        // The inbox row is built from the folder adapter and clicked, so the drawer's own click
        // handling runs.
        View inbox = folders.getExpandableListAdapter().getGroupView(0, false, null, folders);
        Fragment shown = hosted(navi, R.id.content_navi_rdrawer_fl);
        inbox.performClick();
        while (hosted(navi, R.id.content_navi_rdrawer_fl) == shown) shadowOf(Looper.getMainLooper()).runOneTask();
        inbox.performClick();
        // The sleep gives both lists' background loads time to finish and ask.
        Thread.sleep(1000);
        final Intent[] ask = new Intent[1];
        final int[] asked = new int[1];
        // Drains every started activity, counting those that host FragmentAskPgpPassword; two
        // asks, one from each list, are expected, and the last is kept.
        waitFor(() -> {
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                if (FragmentAskPgpPassword.class.getName().equals(started.getStringExtra("FRAGMENT_CLASS_NAME"))) {
                    asked[0]++;
                    ask[0] = started;
                }
            return asked[0] >= 2;
        });
        // Starting the dialog host with that intent shows the passphrase prompt for Alice.
        Fragment dialog = hosted(start(DialogActivity.class, ask[0]), R.id.activity_universal_fl);
        assertTrue(dialog instanceof FragmentAskPgpPassword);
        assertEquals(ALICE, dialog.getArguments().getString("ACCOUNT_ID"));
    }

    @Test
    public void aReplacedKeyWhosePassphraseIsNotRememberedGetsTheNewPassphrase() throws Exception {
        // The first round generates a key; its secret key body is kept here so the second round
        // can import it.
        String secretKey = null;
        // First generating a key, then importing that key, each time on the account stored with the old passphrase.
        for (int[] way : new int[][]{
                {R.id.obtain_pgp_keys_generate_bt, R.id.fragment_key_generation_password_et, R.id.fragment_key_generation_generate_bt},
                {R.id.obtain_pgp_keys_import_bt, R.id.fragment_import_key_password_et, R.id.fragment_import_keys_import_bt}}) {
            // Each round stores Alice again with her old key id and passphrase, so the change has
            // to replace both.
            store(alice);
            ChangePgpKeyActivity change = start(ChangePgpKeyActivity.class, new Intent().putExtra(ChangePgpKeyActivity.ACCOUNT_ID, ALICE));
            waitFor(() -> hosted(change, R.id.activity_change_pgp_key_fl) instanceof FragmentObtainPgpKeys);
            hosted(change, R.id.activity_change_pgp_key_fl).getView().findViewById(way[0]).performClick();
            idle();
            View view = hosted(change, R.id.activity_change_pgp_key_fl).getView();
            // Only the import round has key text to paste.
            if (secretKey != null) type(view, R.id.fragment_import_keys_key_field_et, secretKey);
            type(view, way[1], "new passphrase");
            type(view, R.id.fragment_key_generation_fake_password_et, "duress");
            view.findViewById(way[2]).performClick();
            // The key screen finishes once the new key is in place.
            waitFor(change::isFinishing);

            // the screen stores the account on its own thread while it finishes
            AccountBean changed = (AccountBean) poll(DbHelper.GetAccountListener.class, l -> db.getAccount(ALICE, l),
                    r -> !alice.getPgpId().equals(((AccountBean) r).getPgpId()));
            // The new key is stored with the passphrase typed on the screen, not the old
            // remembered one.
            assertEquals("new passphrase", changed.getPgpPassword());
            // Exports the new key's secret body, which the next round imports.
            secretKey = (String) answer(GPGManagerStringAnswerListener.class, l -> appBean.getGpgManager().showSecretKeyBody(changed.getPgpId(), l));
        }
    }

    @Test
    public void sendHandsTheShownKeyToAnotherApp() throws Exception {
        store(alice);
        SettingsActivity settings = start(SettingsActivity.class, new Intent());
        // Row 2 of the settings list opens the key screen, whose armored public key loads
        // asynchronously.
        clickRow(hosted(settings, R.id.activity_settings_fl).getView(), R.id.fragment_settings_listView, 2);
        final View keys = hosted(settings, R.id.activity_settings_fl).getView();
        final TextView publicKey = (TextView) keys.findViewById(R.id.fragment_pgp_keys_public_key_tv);
        waitFor(() -> publicKey.getText().toString().contains("BEGIN PGP PUBLIC KEY BLOCK"));
        keys.findViewById(R.id.fragment_pgp_keys_public_send_bt).performClick();
        // The send button starts DialogActivity, which Robolectric only records, so the test
        // starts it from that intent.
        DialogActivity variables = start(DialogActivity.class, shadowOf(app).getNextStartedActivity());
        Fragment sending = hosted(variables, R.id.activity_universal_fl);
        assertTrue(sending instanceof SendingKeyVariablesFragment);
        // CURRENT_KEY true marks that the key being sent is the shown one.
        assertTrue(sending.getArguments().getBoolean("CURRENT_KEY"));
        sending.getView().findViewById(R.id.fragment_sending_key_variables_send_bt).performClick();

        // Sending wraps a share intent in a chooser whose text is exactly the shown public key,
        // and the dialog then finishes.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(publicKey.getText().toString(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(variables.isFinishing());
    }

    /**
     * Returns whichever fragment the container holds right now, so callers fetch it again after
     * each navigation.
     */
    private static Fragment hosted(BaseAppCompatActivity activity, int container) {
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    /** Taps row `position` of a list the way the user does: through the row view its adapter makes. */
    private static void clickRow(View parent, int list, int position) {
        ListView listView = (ListView) parent.findViewById(list);
        // The row comes from getView with no recycled view, and performClick fires only listeners
        // the adapter set on it; idle then runs what the click posted.
        listView.getAdapter().getView(position, null, listView).performClick();
        idle();
    }
}
