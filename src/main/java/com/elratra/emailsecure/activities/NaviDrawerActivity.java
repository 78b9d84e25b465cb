/*
 * Hosts a navigation drawer, a toolbar with a search field and one or two content panes. onCreate
 * picks a single-pane or a two-pane strategy, depending on whether the inflated layout contains a
 * right-hand container. Fragment callbacks are forwarded to that strategy, which either opens a
 * full-screen activity or refreshes the right pane. Search submit and collapse are broadcast to
 * every SearchingMailListener returned by getListenerByClass. onCreate must finish before any
 * other callback, because drawer and fab are assigned there.
 */
package com.elratra.emailsecure.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;
import com.elratra.emailsecure.fragments.swiping.FragmentIncomingEmails;
import com.elratra.emailsecure.fragments.swiping.FragmentMenu;
import com.elratra.emailsecure.fragments.swiping.MailsPagerFragment;
import com.elratra.emailsecure.fragments.swiping.MailsPagerFragmentI;
import com.elratra.emailsecure.fragments.swiping.NaviDrawerFragmentI;
import com.elratra.emailsecure.fragments.swiping.NaviDrawerFragmentListenerI;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.SettingsBean;
import com.elratra.emailsecure.services.ConnectionService;
import com.elratra.emailsecure.services.ConnectionServiceI;

import java.util.ArrayList;
import java.util.LinkedList;

public class NaviDrawerActivity extends BaseAppCompatActivity implements NaviDrawerFragmentListenerI, ChangeSettingsListener {
    private static final String TAG = NaviDrawerActivity.class.getSimpleName();
    /**
     * Assigned in initFields; initActions attaches its click listener, so it must be set first.
     */
    private FloatingActionButton fab;

    private DrawerLayout drawer;
    /**
     * Chosen once in onCreate and never reassigned, so every later callback goes to the same
     * strategy.
     */
    private Orientation orientation;
    /**
     * Only set through the setter, so it may still be null when the activity is destroyed.
     */
    private ConnectionServiceI connectionServiceI;

    public void setConnectionServiceI(ConnectionServiceI connectionServiceI) {
        this.connectionServiceI = connectionServiceI;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navi_rdawer, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) searchMenuItem.getActionView();
        mSearchView.setSubmitButtonEnabled(true);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than three characters, such as "ab", show a toast and reach no
                // listener. Returning false lets SearchView run its default submit handling.
                if(!query.isEmpty() && query.length() >= 3) {
                    for(SearchingMailListener searchingMailListener : getListenerByClass(SearchingMailListener.class)) {
                        searchingMailListener.searchInFolder(query);
                    }
                } else {
                    showToast(getResources().getString(R.string.search_message_is_too_short));
                }
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        MenuItemCompat.OnActionExpandListener onActionExpandListener = new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true allows the search view to expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view tells every listener to drop its search results.
                for(SearchingMailListener searchingMailListener : getListenerByClass(SearchingMailListener.class)) {
                    searchingMailListener.cancelSearch();
                }
                return true;
            }
        };
        MenuItemCompat.setOnActionExpandListener(searchMenuItem,onActionExpandListener);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi_drawer);
        // If the layout has no right-hand container, the single-pane strategy is used; otherwise
        // the two-pane one is.
        if(findViewById(R.id.content_navi_rdrawer_right_fl) == null) {
            orientation = new Vertical();
        } else {
            orientation = new Horizontal600();
        }
        // Binds the toolbar, fab and drawer, starts the connection service and builds the drawer
        // menu.
        orientation.initFields();
    }

    @Override
    public void closeDrawer() {
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void messagesListLoaded(LinkedList<MailBean> mailBeanLinkedList) {
        orientation.messagesListLoaded(mailBeanLinkedList);
    }

    @Override
    public void messageSelected(MailBean mailBean) {
        orientation.messageSelected(mailBean);
    }

    @Override
    public void currentEmailId(String emailId) {
        orientation.setCurrentEmailId(emailId);
    }

    /**
     * Back only toggles the drawer and never calls super, so this handler never finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void replaceContentFragment(NaviDrawerFragmentI naviDrawerFragmentI) {
        orientation.replaceContentFragment(naviDrawerFragmentI);
    }

    @Override
    public void replaceDrawerFragment(BaseSwipingFragment baseSwipingFragment) {
        fragmentsReplacer(R.id.activity_navi_rdrawer_navi_fl,baseSwipingFragment);
    }

    @Override
    public void settingsRefreshed(SettingsBean settingsBean) {
        Core.writeLog(TAG,"settingsRefreshed",Log.ASSERT);
        // The drawer menu and fab action are rebuilt only after an account is removed; other
        // settings changes only produce a log line.
        if(settingsBean.isAccountRemoved()) {
            orientation.initActions();
        }
    }

    @Override
    protected void onDestroy() {
        Core.writeLog(TAG,"destroy",Log.ASSERT);
        // Null when no service handle was ever handed to the setter.
        if(connectionServiceI != null) {
            connectionServiceI.closeConnections();
        }
        super.onDestroy();
    }

    /**
     * Strategy base class that holds the behaviour shared by both layouts. Its message callbacks
     * do nothing unless a subclass overrides them.
     */
    private abstract class Orientation {
        public Orientation() {
        }

        /**
         * Puts a new FragmentMenu into the drawer container each time it runs, and sets the fab to
         * show a placeholder snackbar.
         */
        void initActions() {
            FragmentMenu fragmentMenu = new FragmentMenu();
            replaceDrawerFragment(fragmentMenu);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });

        }

        void replaceRightFragment(BaseSwipingFragment baseSwipingFragment) {
            fragmentsReplacer(R.id.content_navi_rdrawer_right_fl, baseSwipingFragment);
        }

        public void replaceContentFragment(NaviDrawerFragmentI naviDrawerFragmentI) {
            // Assumes every NaviDrawerFragmentI passed in is a BaseSwipingFragment; anything else
            // throws ClassCastException.
            final BaseSwipingFragment baseSwipingFragment = (BaseSwipingFragment)naviDrawerFragmentI;
            // Only a FragmentIncomingEmails with arguments changes the title. A "FOLDER" value of
            // "Inbox" makes the title "Inbox", and a null or empty value falls back to the app
            // name.
            if(baseSwipingFragment.getArguments() != null
                    && baseSwipingFragment instanceof FragmentIncomingEmails) {
                Bundle bundle = baseSwipingFragment.getArguments();
                final String folder = bundle.getString("FOLDER");
                String header = getResources().getString(R.string.app_name);
                if(folder != null && !folder.isEmpty()) {
                    header = folder;
                }
                final String finalHeader = header;
                // The title change is posted to handler instead of being made inline, and any
                // exception from setTitle is logged and swallowed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            setTitle(finalHeader);
                        }catch(Exception e) {
                            Core.writeLogError(TAG,e);
                        }

                    }
                });

            }
            // The content pane is replaced whether or not the title changed.
            fragmentsReplacer(R.id.content_navi_rdrawer_fl,baseSwipingFragment);
        }

        void initFields() {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setBackgroundColor(getResources().getColor(R.color.accent));

            fab = (FloatingActionButton) findViewById(R.id.fab);

            drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon
            // match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    NaviDrawerActivity.this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            Intent intent = new Intent(NaviDrawerActivity.this,ConnectionService.class);
            // The extra key is used exactly as written here, so the service must read the same
            // spelling.
            intent.putExtra("LAUNCH_FROM_ACTIVIY", true);
            startService(intent);

            // Called last because it needs fab, which is assigned above.
            initActions();
        }

        public void messagesListLoaded(LinkedList<MailBean> mailBeanLinkedList) {
        }
        public void messageSelected(MailBean mailBean) {
        }
        public void setCurrentEmailId(String currentEmailId) {
        }
    }

    /**
     * Single-pane strategy: selecting a message opens UniversalFullScreenActivity, which hosts a
     * MailsPagerFragment.
     */
    private class Vertical extends Orientation {
        private Vertical() {
        }

        @Override
        public void messageSelected(MailBean mailBean) {
            Intent intent = new Intent(NaviDrawerActivity.this, UniversalFullScreenActivity.class);
            intent.putExtra("FRAGMENT_CLASS_NAME",MailsPagerFragment.class.getName());
            // The order is account address, server message id, folder. Horizontal600 uses the same
            // order under the "BUNDLE_ARRAY" key for its own pager.
            ArrayList<String> bundleList = new ArrayList<>();
            bundleList.add(mailBean.getAccountEmailAdress());
            bundleList.add(mailBean.getServerMessageId());
            bundleList.add(mailBean.getFolder());
            intent.putExtra("STRING_ARRAY_DATA",bundleList);
            intent.putExtra("STRING_ARRAY_DATA_KEY", "BUNDLE_ARRAY");
            startActivity(intent);
        }
    }

    /**
     * Two-pane strategy: keeps the selected message id and shows a MailsPagerFragment in the right
     * pane next to the list.
     */
    private class Horizontal600 extends Orientation {
        /**
         * Null until set by a callback or by the first list load that contains a real mail.
         */
        private String currentEmailId;

        public Horizontal600() {
        }

        /**
         * Only delegates to the base implementation; the content pane behaves as in the
         * single-pane layout.
         */
        public void replaceContentFragment(NaviDrawerFragmentI naviDrawerFragmentI) {
            super.replaceContentFragment(naviDrawerFragmentI);
        }

        @Override
        void initFields() {
            Core.writeLog(NaviDrawerActivity.TAG, "initFields", Log.ASSERT);
            super.initFields();
        }

        @Override
        public void setCurrentEmailId(String currentEmailId) {
            this.currentEmailId = currentEmailId;
        }

        @Override
        void replaceRightFragment(BaseSwipingFragment baseSwipingFragment) {
            Bundle bundle = getBundle(baseSwipingFragment);
            // Marks the fragment as embedded in the right pane rather than shown full screen.
            bundle.putString("MODE","INNER_MODE");
            fragmentsReplacer(R.id.content_navi_rdrawer_right_fl, baseSwipingFragment);
        }

        /**
         * Creates and attaches an arguments bundle when none exists, so values put into it reach
         * the fragment.
         */
        private Bundle getBundle(BaseSwipingFragment baseSwipingFragment) {
            Bundle bundle;
            if(baseSwipingFragment.getArguments() == null) {
                bundle = new Bundle();
                baseSwipingFragment.setArguments(bundle);
            } else {
                bundle = baseSwipingFragment.getArguments();
            }
            return bundle;
        }

        @Override
        public void messagesListLoaded(LinkedList<MailBean> mailBeanLinkedList) {
            Core.writeLog(NaviDrawerActivity.TAG,"messagesListLoaded " + mailBeanLinkedList.size(),Log.ASSERT);
            ArrayList<String> bundleList = new ArrayList<>();
            // If the list is empty or holds only add-button entries, the right pane is left as it
            // is.
            MailBean mailBean = searchMail(mailBeanLinkedList);

            if(mailBean == null) {
                return;
            }

            // An existing selection is kept across reloads; only the first load picks a message.
            // For a list [add-button, A, B] with no selection, A's id is chosen.
            if(currentEmailId == null) {
                currentEmailId = mailBean.getServerMessageId();
            }

            // The account comes from the first list element, the id from currentEmailId and the
            // folder from the first real mail.
            bundleList.add(mailBeanLinkedList.getFirst().getAccountEmailAdress());
            bundleList.add(currentEmailId);
            bundleList.add(mailBean.getFolder());


            Core.writeLog(NaviDrawerActivity.TAG,"list.getFirst().getAccountEmailAdress() " + mailBeanLinkedList.getFirst().getAccountEmailAdress(),Log.ASSERT);


            // Each load builds a new pager fragment that replaces whatever is in the right pane.
            MailsPagerFragment mailsPagerFragment = new MailsPagerFragment();
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("BUNDLE_ARRAY",bundleList);
            mailsPagerFragment.setArguments(bundle);
            replaceRightFragment(mailsPagerFragment);
        }

        /**
         * Returns the first entry that is not an add-button position, or null if there is none.
         */
        private MailBean searchMail(LinkedList<MailBean> mailBeanLinkedList) {
            for(MailBean mailBean : mailBeanLinkedList) {
                if(!mailBean.isAddButtonPosition()) {
                    return mailBean;
                }
            }
            return null;
        }

        @Override
        public void messageSelected(MailBean emailBean) {
            // In two-pane mode a selection is passed to the pager fragments instead of starting a
            // new activity.
            for(MailsPagerFragmentI mailsPagerFragmentI : getListenerByClass(MailsPagerFragmentI.class)) {
                mailsPagerFragmentI.tabAdapterMessageSelected(emailBean);
            }
        }
    }
}
