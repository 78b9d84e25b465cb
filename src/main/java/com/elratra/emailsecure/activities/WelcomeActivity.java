/*
 * Runs the first-run setup wizard as a ViewPager of swiping pages held in swipingFragmentList,
 * which the inner adapter reads by position. Pages call back through the listener methods below.
 * Most of those methods post their work to handler, so page moves and list swaps run in the order
 * they were asked for. addPage cuts off every page after the current one and appends the new page,
 * so the user's choices grow the wizard step by step. Successful key generation or import opens
 * NaviDrawerActivity and finishes this screen. That also happens at start when the account lookup
 * returns any account.
 */
package com.elratra.emailsecure.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;
import com.elratra.emailsecure.fragments.swiping.FragmentAddCustomEmail;
import com.elratra.emailsecure.fragments.swiping.FragmentAddTemplateEmail;
import com.elratra.emailsecure.fragments.swiping.FragmentCreateAccountAbsListener;
import com.elratra.emailsecure.fragments.swiping.FragmentEmailAdd;
import com.elratra.emailsecure.fragments.swiping.FragmentEmailAddListener;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentImportKeysListener;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGeneration;
import com.elratra.emailsecure.fragments.swiping.FragmentKeyGenerationListener;
import com.elratra.emailsecure.fragments.swiping.FragmentNext1;
import com.elratra.emailsecure.fragments.swiping.FragmentNext2;
import com.elratra.emailsecure.fragments.swiping.FragmentNext3;
import com.elratra.emailsecure.fragments.swiping.FragmentNext4;
import com.elratra.emailsecure.fragments.swiping.FragmentNext5;
import com.elratra.emailsecure.fragments.swiping.FragmentNext6;
import com.elratra.emailsecure.fragments.swiping.FragmentNext7;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeys;
import com.elratra.emailsecure.fragments.swiping.FragmentObtainPgpKeysListener;
import com.elratra.emailsecure.fragments.swiping.FragmentWelcome;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.EmailTemplates;

import java.util.LinkedList;

public class WelcomeActivity extends BaseAppCompatActivity implements PagerFragmentsListener, FragmentEmailAddListener, FragmentKeyGenerationListener,
        FragmentCreateAccountAbsListener, FragmentObtainPgpKeysListener, FragmentImportKeysListener {

    private static final String TAG = WelcomeActivity.class.getSimpleName();


    /**
     * Pages in display order. A page's index here is its pager position, because the adapter reads
     * this list directly. addPage replaces the contents only inside a handler post.
     */
    private LinkedList<BaseSwipingFragment> swipingFragmentList;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Set by addEmailSuccessfull. generateKey and importKey read its email, so they need this set
     * first; before that it is null and they would throw.
     */
    private AccountBean accountBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait only when the screen starts in portrait; otherwise rotation is left free.
        if (checkOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_welcome);
        // Fields must exist before initActions hands the adapter to the pager.
        initFields();
        initActions();
        gpgManagerI.install(this);
        // When the lookup returns any account, the wizard is skipped for the main screen. An error
        // is only logged and leaves the wizard showing.
        dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
            @Override
            public void success(LinkedList<AccountBean> accountList) {
                if (!accountList.isEmpty()) startNaviDrawerActivity();
            }

            @Override
            public void error(Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    private void initActions() {
        viewPager.setAdapter(pagerAdapter);
        initPageChangeListener();
    }

    private void initPageChangeListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds the fixed opening sequence of nine pages: the welcome page, seven intro pages, then
     * the email-add page in full-screen mode.
     */
    private void initFields() {
        viewPager = (ViewPager) findViewById(R.id.activity_main_pager);
        // The adapter can be created before the list is filled, because it reads the list size
        // only when asked.
        pagerAdapter = new FragmentPagerAdapterExt(getSupportFragmentManager());
        swipingFragmentList = new LinkedList<>();
        swipingFragmentList.add(new FragmentWelcome());
        swipingFragmentList.add(new FragmentNext1());
        swipingFragmentList.add(new FragmentNext2());
        swipingFragmentList.add(new FragmentNext3());
        swipingFragmentList.add(new FragmentNext4());
        swipingFragmentList.add(new FragmentNext5());
        swipingFragmentList.add(new FragmentNext6());
        swipingFragmentList.add(new FragmentNext7());
        Bundle bundle = new Bundle();
        bundle.putString("MODE", "FULLSCREEN_MODE");
        FragmentEmailAdd fragmentEmailAdd = new FragmentEmailAdd();
        fragmentEmailAdd.setArguments(bundle);
        swipingFragmentList.add(fragmentEmailAdd);

    }

    @Override
    public void nextPage() {
        // Posted so the move runs after any change already queued on handler, such as the list
        // swap in addPage. Any exception is logged rather than thrown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }

    @Override
    public void addPage(final BaseSwipingFragment baseSwipingFragment) {
        // Example: on page 3 of 9, the loop drops pages 4 to 8 from the copy, leaving 4 pages. The
        // new page is appended at index 4, and nextPage then moves to it.
        if (isAlive()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final LinkedList<BaseSwipingFragment> tempFragmentList = new LinkedList<BaseSwipingFragment>();
                    // The list and the current page are read on the UI thread, where they change;
                    // the trimming is done on a copy that the adapter sees only with the notify.
                    tempFragmentList.addAll(swipingFragmentList);
                    // drop every page after the current one before appending the new page
                    while (viewPager.getCurrentItem() + 1 < tempFragmentList.size()) {
                        final BaseSwipingFragment removingBaseSwipingFragment = tempFragmentList.getLast();
                        tempFragmentList.remove(removingBaseSwipingFragment);
                    }
                    tempFragmentList.add(baseSwipingFragment);
                    // The swap is posted again so it runs after the trimming, and nextPage posts
                    // once more, so the page move comes after the adapter has seen the new list.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipingFragmentList.clear();
                            swipingFragmentList.addAll(tempFragmentList);
                            // Because getItemPosition returns POSITION_NONE, this rebuilds every
                            // page from the new list.
                            pagerAdapter.notifyDataSetChanged();
                            nextPage();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void previousPage() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }
        });
    }

    @Override
    public void removeBackStack() {
        // Clears the list only; the pager is not notified here.
        swipingFragmentList.clear();
    }

    @Override
    public void addCustomEmail() {
        Bundle bundle = new Bundle();
        bundle.putString("MODE", "FULLSCREEN_MODE");
        FragmentAddCustomEmail fragmentAddCustomEmail = new FragmentAddCustomEmail();
        fragmentAddCustomEmail.setArguments(bundle);
        addPage(fragmentAddCustomEmail);
    }

    @Override
    public void launchTemplateFragment(EmailTemplates emailTemplates) {
        if (isAlive()) {
            Bundle bundle = new Bundle();
            // The template is passed by its enum name, so the receiving page can look it up by
            // that name.
            bundle.putString("TEMPLATE_KEY", emailTemplates.name());
            bundle.putString("MODE", "FULLSCREEN_MODE");
            FragmentAddTemplateEmail fragmentAddTemplateEmail = new FragmentAddTemplateEmail();
            fragmentAddTemplateEmail.setArguments(bundle);
            addPage(fragmentAddTemplateEmail);
        }
    }

    @Override
    public void keyGenerationSuccessful() {
        startNaviDrawerActivity();
    }

    /**
     * Callers include the account lookup callback, keyGenerationSuccessful and
     * keyImportingSuccessful.
     */
    private void startNaviDrawerActivity() {
        // A finished WelcomeActivity stays registered with Core as a listener, so it must not start
        // the main screen again when another screen adds a key.
        if (!isAlive()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeActivity.this, NaviDrawerActivity.class));
                // Finishing removes the wizard, so back from the main screen does not return to
                // it.
                finish();
            }
        });
    }

    @Override
    public void addEmailSuccessfull(AccountBean accountBean) {
        // Kept for the key pages that follow, which are told the account by its email.
        this.accountBean = accountBean;
        // Adds the page that offers the key choices, and moves to it.
        addPage(new FragmentObtainPgpKeys());
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the current page. Any exception, such as an out-of-range index when
        // the list is empty, falls back to the default back action.
        try {
            swipingFragmentList.get(viewPager.getCurrentItem()).headerLeftButtonClicked();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    public void generateKey() {
        Bundle bundle = new Bundle();
        bundle.putString("MODE", "FULLSCREEN_MODE");
        // The account is identified by its email under ACCOUNT_ID.
        bundle.putString("ACCOUNT_ID", accountBean.getEmail());
        FragmentKeyGeneration fragmentKeyGeneration = new FragmentKeyGeneration();
        fragmentKeyGeneration.setArguments(bundle);
        addPage(fragmentKeyGeneration);
    }


    @Override
    public void importKey() {
        Bundle bundle = new Bundle();
        bundle.putString("MODE", "FULLSCREEN_MODE");
        bundle.putString("ACCOUNT_ID", accountBean.getEmail());
        FragmentImportKeys fragmentImportKeys = new FragmentImportKeys();
        fragmentImportKeys.setArguments(bundle);
        addPage(fragmentImportKeys);
    }

    @Override
    public void headerLeftButtonClicked() {
        // The header's left button steps back one page.
        previousPage();
    }

    @Override
    public void keyImportingSuccessful() {
        startNaviDrawerActivity();
    }


    /**
     * Serves fragment instances straight from swipingFragmentList. POSITION_NONE marks every page
     * as changed, so each notifyDataSetChanged drops and re-adds all pages, and replaced or
     * removed pages show up.
     */
    private class FragmentPagerAdapterExt extends FragmentStatePagerAdapter {
        public FragmentPagerAdapterExt(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return swipingFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return swipingFragmentList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

}
