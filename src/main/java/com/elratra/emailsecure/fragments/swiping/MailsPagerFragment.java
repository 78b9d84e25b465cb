/*
 * Shows the mails of one account folder as swipeable pages, with one FragmentIncomingMail per
 * mail. The argument string list supplies the account id, mail id and folder, and initFields reads
 * it before building the header, the pager and the adapter. It then loads the folder's mail list
 * from dbHelper. When the list arrives it is copied into fragmentIncomingMailList on the handler,
 * the adapter rebuilds its pages, and the pager jumps to the requested mail, or to the folder's
 * first mail when the database has no answer for that id. Page selections are passed to the page's
 * onPageSelected, and the right header button opens the visible page's settings.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailmodule.beans.MailBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.UniversalActivities;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.database.EmptyAnswerException;
import com.elratra.emailsecure.model.Core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Pager for incoming mails
 */
public class MailsPagerFragment extends PolymorphFragment implements MailsPagerFragmentI {

    /**
     * Logger cat tag
     */
    private static final String TAG = MailsPagerFragment.class.getSimpleName();
    /**
     * Argument key of a string list whose entries 0, 1 and 2 are read as account id, mail id and
     * folder.
     */
    public static final String BUNDLE_ARRAY = "BUNDLE_ARRAY";
    /**
     * Filled from the arguments; mailId is replaced by the first mail's server message id when the
     * requested mail is not found.
     */
    private String accountId, folder, mailId;
    /** Pager with the selected message */
    private ViewPager fragment_mails_pager_vp;
    /** List of loaded messages */
    protected LinkedList<MailBean> fragmentIncomingMailList;
    /** Adapter */
    private FragmentPagerAdapterExt pagerAdapter;
    /** On change listener */
    protected ViewPager.OnPageChangeListener onPageChangeListener;
    private ArrayList<String> bundleList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mails_pager, null, false);
        initFields(view);
        return view;
    }

    @Override
    public void headerLeftButtonClicked() {
        // Closes the hosting activity directly instead of forwarding to listeners as the base
        // class does.
        getActivity().finish();
    }

    @Override
    protected void headerRightButtonClicked(final View v) {
        // The pager's current index is looked up through the adapter, so the settings shown belong
        // to the visible mail.
        FragmentIncomingMail fragmentIncomingMail = pagerAdapter.getCurrentItem(fragment_mails_pager_vp.getCurrentItem());
        fragmentIncomingMail.showSettings(header_template_right_rl);
    }

    private void initFields(View view) {
        Bundle bundle = getArguments();
        try {
            // Any failure reading the three entries, such as a missing list or fewer than three
            // items, is logged and ends setup, so the pager is never built and nothing is loaded.
            bundleList = bundle.getStringArrayList(BUNDLE_ARRAY);
            accountId = bundleList.get(0);
            mailId = bundleList.get(1);
            folder = bundleList.get(2);
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
            return;
        }

        String mode = bundle.getString(MODE);

        // INNER_MODE hides all three header elements; any other mode, including an absent one,
        // shows them.
        if (INNER_MODE.equals(mode)) {
            initHeader(view,
                    View.GONE, View.GONE, View.GONE, getCurrentActivity().getResources().getString(R.string.incoming));
        } else {
            initHeader(view,
                    View.VISIBLE, View.VISIBLE, View.VISIBLE, getCurrentActivity().getResources().getString(R.string.incoming));
        }

        // The pager and its list must exist before loading, because the database callbacks fill
        // that list and notify its adapter.
        initPager(view);
        initActions();
    }

    private void initActions() {
        loadFromDb();
    }

    private void loadFromDb() {
        dbHelper.getMailList(accountId, folder, new DbHelper.GetMailListListener() {
            @Override
            public void success(final LinkedList<MailBean> mailBeanLinkedList) {
                // With no mails, an UniversalActivities host is closed; any other host gets an
                // emptied adapter.
                if (mailBeanLinkedList.isEmpty()) {
                    if (getActivity() instanceof UniversalActivities) {
                        getActivity().finish();
                    } else {
                        refreshAdapter(mailBeanLinkedList);
                    }
                } else {
                    // Looks up the requested mail so its position in the loaded list can be
                    // selected.
                    dbHelper.getMail(accountId, mailId, folder, new DbHelper.GetMailListener() {
                        @Override
                        public void success(MailBean mailBean) {
                            // Both calls post to the same handler, so the list is refreshed before
                            // the selection looks up the mail's index.
                            tabAdapterMessagesListLoaded(mailBeanLinkedList);
                            tabAdapterMessageSelected(mailBean);
                        }

                        @Override
                        public void error(Exception e) {
                            // Only an EmptyAnswerException leads to the retry with the folder's
                            // first mail; other errors end here.
                            if (e instanceof EmptyAnswerException) {
                                mailId = mailBeanLinkedList.getFirst().getServerMessageId();
                                dbHelper.getMail(accountId, mailId, folder, new DbHelper.GetMailListener() {
                                    @Override
                                    public void success(MailBean mailBean) {
                                        tabAdapterMessagesListLoaded(mailBeanLinkedList);
                                        tabAdapterMessageSelected(mailBean);
                                    }

                                    @Override
                                    public void error(Exception e) {
                                        Core.writeLogError(TAG, e);
                                    }
                                });
                            }
                        }
                    });
                }

            }

            @Override
            public void error(Exception e) {
                Core.writeLogError(TAG, e);
            }
        });
    }

    @Override
    public void tabAdapterMessagesListLoaded(final LinkedList<MailBean> list) {
        // The list is dropped once isAlive reports false.
        if (isAlive()) {
            refreshAdapter(list);
        }
    }

    private void refreshAdapter(final LinkedList<MailBean> tempList) {
        // The list change and adapter notification run as one posted task, so the adapter never
        // sees a half-copied list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                fragmentIncomingMailList.clear();
                fragmentIncomingMailList.addAll(tempList);
                try {
                    // Because getItemPosition returns POSITION_NONE, this drops and recreates
                    // every page from the new list.
                    pagerAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }

                // Runs after the pager has handled the new pages; staying at index 0 raises no
                // selection event, so the first page is told directly.
                fragment_mails_pager_vp.post(new Runnable() {

                    @Override
                    public void run() {
                        if(!fragmentIncomingMailList.isEmpty()){
                            if(fragment_mails_pager_vp.getCurrentItem() == 0){
                                pagerAdapter.getCurrentItem(0).onPageSelected();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void refreshList() {
        loadFromDb();
    }

    @Override
    public void tabAdapterMessageSelected(final MailBean mailBean) {

        handler.post(new Runnable() {

            @Override
            public void run() {
                // indexOf matches by MailBean equality against the refreshed list.
                int index = fragmentIncomingMailList.indexOf(mailBean);
                Core.writeLog(TAG, "tabAdapterMessageSelected " + index);
                fragment_mails_pager_vp.setCurrentItem(index, false); // no smooth
                // scrolling
            }
        });
    }

    /**
     * Pager init submethod
     *
     * @param view
     */
    private void initPager(View view) {
        fragment_mails_pager_vp = (ViewPager) view.findViewById(R.id.fragment_mails_pager_vp);
        fragmentIncomingMailList = new LinkedList<MailBean>();
        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        pagerAdapter = new FragmentPagerAdapterExt(getChildFragmentManager());
        fragment_mails_pager_vp.setAdapter(pagerAdapter);

        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                try {
                    // Failures inside the page are logged and swallowed so the swipe continues.
                    pagerAdapter.getCurrentItem(position).onPageSelected();
                } catch (Exception e) {
                    Core.writeLogError(TAG, e);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        fragment_mails_pager_vp.addOnPageChangeListener(onPageChangeListener);

    }

    /**
     * Extended Pager Adapter
     */
    protected class FragmentPagerAdapterExt extends FragmentStatePagerAdapter {
        /**
         * Maps positions to the fragments made by getItem; destroyItem removes entries, so it
         * holds only the pages the adapter keeps.
         */
        HashMap<Integer, FragmentIncomingMail> pagerMap = new HashMap<Integer, FragmentIncomingMail>();

        public FragmentPagerAdapterExt(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            pagerMap.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        public FragmentIncomingMail getCurrentItem(int position) {
            // Before any page exists, a fresh fragment is built through getItem, which also
            // records it in pagerMap.
            if (pagerMap == null || pagerMap.isEmpty()) {
                return (FragmentIncomingMail) getItem(position);
            }
            return pagerMap.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            // The page is built from the list as it is at this moment; the account id comes from
            // the bean's address.
            MailBean mailBean = fragmentIncomingMailList.get(position);

            Bundle bundle = new Bundle();
            bundle.putString(FragmentIncomingMail.MAIL_ID, mailBean.getServerMessageId());
            bundle.putString(FragmentIncomingMail.ACCOUNT_ID, mailBean.getAccountEmailAdress());
            bundle.putString(FragmentIncomingMail.FOLDER, mailBean.getFolder());
            FragmentIncomingMail fragmentIncomingMail = new FragmentIncomingMail();
            fragmentIncomingMail.setArguments(bundle);

            pagerMap.put(position, fragmentIncomingMail);
            return fragmentIncomingMail;
        }

        @Override
        public int getCount() {
            return fragmentIncomingMailList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Treating every page as gone makes each notifyDataSetChanged rebuild all pages, so no
            // page shows a mail from an earlier list.
            return POSITION_NONE;
        }

    }

}
