/*
 * Launches the manifest's launcher activity under Robolectric and checks both start-up paths. With
 * no stored account, the onboarding pager opens on its welcome page and the gpg install activity
 * is requested for a result; running that activity puts the binary back, and nothing else is
 * started. With a stored account that has a key id, the launcher's account lookup on a worker
 * thread starts the drawer screen and finishes the launcher. startedAfterLookup bridges that
 * thread by polling the main looper.
 */
package com.elratra.emailsecure;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elratra.TestSupport;
import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.activities.NaviDrawerActivity;
import com.elratra.emailsecure.activities.WelcomeActivity;
import com.elratra.emailsecure.fragments.swiping.FragmentWelcome;
import com.elratra.gpgmodule.GPGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds WelcomeActivity from the real launch intent so the test gets the typed activity;
     * setup() takes it through create, start and resume.
     */
    private WelcomeActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (WelcomeActivity) Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
    }

    /** Waits for the launcher's account lookup (a worker thread) and returns what it started, if anything. */
    private Intent startedAfterLookup(ShadowActivity shadow) throws Exception {
        // Polls 50 times at 100 ms, about five seconds, idling the main looper each round so work
        // posted back by the lookup thread runs; returns null if nothing else was started in that
        // time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadow.getNextStartedActivity();
            // GPGActivity intents are passed over because the launcher asks for the install
            // separately from the account lookup.
            if (started != null && !started.getComponent().getClassName().equals(GPGActivity.class.getName()))
                return started;
        }
        return null;
    }

    @Test
    public void emptyDatabaseShowsOnboardingAndInstallsGpg() throws Exception {
        // Deleting the binary first means the canExecute check below can only pass if GPGActivity
        // installs it again.
        File gpg = new File("/data/data/com.elratra.emailsecure/liba/bin/gpg");
        gpg.delete();
        WelcomeActivity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main_pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof FragmentWelcome);

        // The install is started for a result, so it shows up as an IntentForResult and not as a
        // plain started activity.
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GPGActivity.class.getName(), install.intent.getComponent().getClassName());
        assertEquals(323, install.requestCode);
        // Running the install activity's own setup performs the install; its result is never
        // delivered back to the launcher here.
        Robolectric.buildActivity(GPGActivity.class, install.intent).setup();
        assertTrue(gpg.canExecute());
        // With an empty database the lookup must start nothing past the gpg install.
        assertNull(startedAfterLookup(shadowOf(activity)));
    }

    @Test
    public void accountWithKeyGoesOnToMainScreen() throws Exception {
        // The account is stored before launch with a key id set, so the launcher's lookup finds an
        // account that is ready to use.
        AccountBean account = new AccountBean();
        account.setEmail("keyed@example.org");
        account.setPassword("secret");
        account.setPgpId("1A2B3C4D");
        TestSupport.store(account);
        WelcomeActivity activity = launch();
        Intent started = startedAfterLookup(shadowOf(activity));
        assertNotNull(started);
        assertEquals(NaviDrawerActivity.class.getName(), started.getComponent().getClassName());
        // The launcher finishes itself once it has handed off to the drawer screen.
        assertTrue(activity.isFinishing());
    }
}
