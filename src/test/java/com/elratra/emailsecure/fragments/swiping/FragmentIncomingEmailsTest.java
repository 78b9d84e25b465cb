/*
 * Runs the incoming-mail screen of NaviDrawerActivity against a local GreenMail server and drives
 * it with synthetic touches. Setup sends two plain-text mails to ALICE and connects her keyed
 * account. It saves her as the current account with INBOX as her folder, starts the activity and
 * creates the ConnectionService the activity asked for. It then waits until the list shows both
 * mails plus the load-more row. The tests swipe or tap rows by building MotionEvents in window
 * coordinates and dispatching them from the decor view, so the list and its row layouts handle
 * them as they would handle real touches.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.elratra.TestSupport;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.NaviDrawerActivity;
import com.elratra.emailsecure.activities.UniversalFullScreenActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.AppBean;
import com.elratra.emailsecure.services.ConnectionService;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import static com.elratra.TestSupport.answer;
import static com.elratra.TestSupport.idle;
import static com.elratra.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail list of NaviDrawerActivity, on GreenMail (127.0.0.1), driven by touches: a mail row
 * swipes open its delete item, the "load more" row doesn't swipe, and taps still open a mail.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentIncomingEmailsTest {
    private static final String ALICE = "alice@localhost";
    private static final String INBOX = "INBOX";

    private Application app;
    private GreenMail greenMail;
    private AppBean appBean;
    private DbHelper db;
    private NaviDrawerActivity navi;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        greenMail = TestSupport.startMail();
        appBean = TestSupport.appBean();
        db = appBean.getDbHelper();
        AccountBean alice = TestSupport.account(greenMail, ALICE);
        TestSupport.giveKey(alice);
        // GreenMailUtil.sendTextEmail takes the recipient first, so these go to ALICE from carol;
        // the newline in each body is what a later test looks for in the rendered page.
        GreenMailUtil.sendTextEmail(ALICE, "carol@localhost", "first", "first mail\nline two", greenMail.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail(ALICE, "carol@localhost", "second", "second mail\nline two", greenMail.getSmtp().getServerSetup());
        TestSupport.connect(alice);
        // These two preferences choose which account and which folder the drawer opens first.
        appBean.getPrefsManager().saveText("user", "current_account", ALICE);
        appBean.getPrefsManager().saveText("user_to_folder", ALICE, INBOX);

        // setup carries the activity through create, start and resume, so its fragment and its
        // service start request exist on return.
        navi = Robolectric.buildActivity(NaviDrawerActivity.class, new Intent(app, NaviDrawerActivity.class)).setup().get();
        // The service the screen starts, created so that it takes the delete; its start command would
        // only reconnect the account made above (racing the list's first download) and set alarms.
        Robolectric.buildService(ConnectionService.class, shadowOf(app).getNextStartedService()).create();
        // The drawer opens the saved folder, whose empty list downloads the two mails.
        waitFor(() -> {
            // The list is looked up again on each check because the fragment and its view may not
            // exist yet.
            Fragment content = navi.getSupportFragmentManager().findFragmentById(R.id.content_navi_rdrawer_fl);
            list = content instanceof FragmentIncomingEmails && content.getView() != null
                    ? (ListView) content.getView().findViewById(R.id.fragment_incoming_emails_lv) : null;
            // Three items are the two mails and the trailing load-more row; three children means
            // all of them are laid out, so getChildAt works in the tests.
            return list != null && list.getCount() == 3 && list.getChildCount() == 3;
        });
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp so the next test can start its own.
        greenMail.stop();
    }

    @Test
    public void swipeAMailAndTapDeleteRemovesItHereAndOnTheServer() throws Exception {
        // The first row's mail is kept so its server id can be searched for on the server after
        // the delete.
        MailBean mail = (MailBean) list.getAdapter().getItem(0);
        swipe(list.getChildAt(0));
        View row = list.getChildAt(0);
        // A negative translation means the row's content slid left, uncovering the menu behind it.
        assertTrue(content(row).getTranslationX() < 0);

        // The delete item is the revealed strip at the row's right end.
        int menuWidth = (int) -content(row).getTranslationX();
        // Tapping half the menu width in from the right edge hits the strip's middle; for example,
        // a 480-pixel row slid by 160 is tapped at 400.
        tap(row, row.getWidth() - menuWidth / 2);

        // Two items remain: the other mail and the load-more row. The database likewise holds one
        // mail.
        waitFor(() -> list.getCount() == 2);
        assertEquals(1, ((LinkedList<?>) answer(DbHelper.GetMailListListener.class, l -> db.getMailList(ALICE, INBOX, l))).size());
        // the server expunges it
        waitFor(() -> {
            // Any message that still carries the deleted mail's Message-ID keeps the wait going.
            for (StoredMessage stored : TestSupport.serverFolder(greenMail, ALICE, INBOX).getMessages()) {
                if (mail.getServerMessageId().equals(stored.getMimeMessage().getMessageID())) {
                    return false;
                }
            }
            return true;
        });

        // A pull asks the service to synchronize the folder; with synchronization off, as by
        // default, the spinner still stops.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((View) list.getParent()).findViewById(R.id.fragment_incoming_emails_srl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // About three seconds of idling the main looper, with pauses between, give the service's
        // background answer time to arrive.
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(100);
        }
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void loadMoreRowDoesNotSwipeAndATapStillOpensAMail() throws Exception {
        // The third child is the load-more row.
        View loadMore = list.getChildAt(2);
        swipe(loadMore);
        // The row's content must not move at all after the same drag that opens a mail row.
        assertEquals(0f, content(loadMore).getTranslationX(), 0f);

        View row = list.getChildAt(1);
        // A tap in the middle of a mail row, away from the menu, opens that mail.
        tap(row, row.getWidth() / 2);
        Intent opened = shadowOf(navi).getNextStartedActivity();
        assertNotNull(opened);
        MailBean mail = (MailBean) list.getAdapter().getItem(1);
        // The started intent carries the mail's server id at index 1 of its string list, the same
        // index the pager's arguments use below.
        assertEquals(mail.getServerMessageId(), opened.getStringArrayListExtra("STRING_ARRAY_DATA").get(1));
        // Starting the named activity from that very intent shows that it can open the mail.
        Fragment pager = TestSupport.start(UniversalFullScreenActivity.class, opened).getSupportFragmentManager()
                .findFragmentById(R.id.activity_universal_fl);
        assertTrue(pager instanceof MailsPagerFragment);
        assertEquals(mail.getServerMessageId(), pager.getArguments().getStringArrayList("BUNDLE_ARRAY").get(1));
        // the plain-text mail keeps its line break
        waitFor(() -> {
            List<Fragment> pages = pager.getChildFragmentManager().getFragments();
            // getFragments may return null before any page is added, so null is treated as an
            // empty list.
            for (Fragment page : pages == null ? Collections.<Fragment>emptyList() : pages) {
                WebView web = page.getView() == null ? null : (WebView) page.getView().findViewById(R.id.fragment_incoming_mail_wv);
                // The page's WebView receives the text with its newline turned into a carriage
                // return followed by a br tag.
                if (web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                        && shadowOf(web).getLastLoadDataWithBaseURL().data.contains("mail\r<br>line two")) return true;
            }
            return false;
        });
    }

    @Test
    public void aRecycledRowShowsTheHeaderThatAnEarlierMailLacked() {
        // The adapter's own mail object is edited, so getView reads the changed header directly.
        MailBean mail = (MailBean) list.getAdapter().getItem(0);
        mail.setHeader("");
        // First a row is built for the mail with an empty header.
        View row = list.getAdapter().getView(0, null, list);
        mail.setHeader("second");
        // That row is then reused for the same mail with a header set; the header view must end up
        // visible whatever the first binding did with it.
        row = list.getAdapter().getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.email_list_item_email_header_tv).getVisibility());
    }

    @Test
    public void searchKeepsTheMatchingMailAndTheLoadMoreRow() throws Exception {
        ((FragmentIncomingEmails) navi.getSupportFragmentManager().findFragmentById(R.id.content_navi_rdrawer_fl)).searchInFolder("second");
        waitFor(() -> list.getCount() == 2);
        assertEquals("second", ((MailBean) list.getAdapter().getItem(0)).getHeader());
        assertTrue(((MailBean) list.getAdapter().getItem(1)).isAddButtonPosition());
    }

    /** The adapter's own view inside a list row (on top of the menu). */
    private static View content(View row) {
        return ((ViewGroup) row).getChildAt(1);
    }

    /** Drags a row a third of its width to the left, as a finger does. */
    private void swipe(View row) {
        // The drag starts at 80% of the width to leave room to move left; for example, a 300-pixel
        // row starts at 240, moves 10 pixels ten times and lifts at 140.
        float x = row.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        touch(row, down, MotionEvent.ACTION_DOWN, x);
        for (int i = 1; i <= 10; i++) {
            touch(row, down, MotionEvent.ACTION_MOVE, x - row.getWidth() / 30f * i);
        }
        touch(row, down, MotionEvent.ACTION_UP, x - row.getWidth() / 3f);
        // Idling the main looper for a second lets any settling animation finish before
        // translations are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Taps the row at x pixels from its left edge: a down and an up at the same spot, then idle
     * runs whatever the click posted.
     */
    private void tap(View row, float x) {
        long down = SystemClock.uptimeMillis();
        touch(row, down, MotionEvent.ACTION_DOWN, x);
        touch(row, down, MotionEvent.ACTION_UP, x);
        idle();
    }

    /** Sends a touch at x in the row, halfway down it, through the whole window. */
    private void touch(View row, long downTime, int action, float x) {
        int[] at = new int[2];
        // The row's position in the window turns its local x into the window coordinates the decor
        // view expects.
        row.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + row.getHeight() / 2f, 0);
        // Dispatching from the decor view lets the list and its parents intercept the gesture just
        // as with a real touch.
        navi.getWindow().getDecorView().dispatchTouchEvent(event);
        // Returns the event to the pool obtain took it from.
        event.recycle();
    }
}
