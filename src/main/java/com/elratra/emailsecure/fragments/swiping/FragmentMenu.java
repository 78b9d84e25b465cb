/*
 * Builds the navigation drawer menu: a spinner of the accounts returned by
 * dbHelper.getNotNullPgpAccountsList, and an expandable list of the shown account's folders plus
 * Compose, Settings and Exit rows. refreshFolders loads the accounts into the spinner, and
 * setSpinnerSelection restores the saved account. A spinner selection runs
 * refreshAccountsItemList, which stores the account, rebuilds the folder tree with refreshElv and
 * reopens a folder through refreshFoldersItemList. Lists are built on worker threads, but every
 * change to the lists the two adapters read is posted to handler. The current account and, per
 * account, the last folder name are kept in prefsManager, so a later load reopens the same view.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.beans.MailsFolder;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.BaseAppCompatActivity;
import com.elratra.emailsecure.activities.ChangeSettingsListener;
import com.elratra.emailsecure.activities.ConnectionServiceListenerI;
import com.elratra.emailsecure.activities.SettingsActivity;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.model.SettingsBean;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import java.util.Iterator;
import java.util.LinkedList;

public class FragmentMenu extends BaseSwipingFragment implements NaviDrawerFragmentI, ChangeSettingsListener, ConnectionServiceListenerI {
    private static final String TAG = FragmentMenu.class.getSimpleName();

    /**
     * Group rows shown by elvAdapter, in display order; refreshElv replaces its contents as a
     * whole inside a handler post.
     */
    private LinkedList<Parent> eLVParentList;
    /**
     * Every Folder row of the shown account, group and child alike, in the account's folder order;
     * refreshFoldersItemList searches it and falls back to its first entry.
     */
    private LinkedList<Folder> foldersList;
    private ExpandableListView fragment_menu_elv;
    private ELVAdapter elvAdapter;
    private TextView fragment_menu_nickname_tv;
    private Spinner fragment_menu_sp;
    private ImageView fragment_menu_center_iv;
    /**
     * The same list instance is handed to the ArrayAdapter constructor, so it is only cleared and
     * refilled in place and never reassigned, or the spinner would keep showing the old list.
     */
    private LinkedList<AccountBean> accountBeanlist;
    /**
     * Email of the account last applied by refreshAccountsItemList; setSpinnerSelection compares
     * the saved account with it to choose between a full reload, a tree rebuild or a spinner
     * change.
     */
    private String lastSelectedAccount;
    /**
     * Folder name last opened by Folder.onSelected, compared with the saved folder in
     * setSpinnerSelection.
     */
    private String lastSelectedFolder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, null, false);
        initFields(view);
        return view;
    }

    private void initActions(View view) {


    }

    private void initFields(View view) {
        eLVParentList = new LinkedList<Parent>();
        foldersList = new LinkedList<Folder>();
        fragment_menu_elv = (ExpandableListView) view.findViewById(R.id.fragment_menu_elv);
        elvAdapter = new ELVAdapter();
        fragment_menu_nickname_tv = (TextView) view.findViewById(R.id.fragment_menu_nickname_tv);
        fragment_menu_elv.setAdapter(elvAdapter);
        accountBeanlist = new LinkedList<AccountBean>();
        fragment_menu_center_iv = (ImageView) view.findViewById(R.id.fragment_menu_center_iv);
        fragment_menu_sp = (Spinner) view.findViewById(R.id.fragment_menu_sp);
        // Built only after accountBeanlist exists, since its constructor passes that list to
        // ArrayAdapter and getView, getDropDownView and getCount all read it.
        accountSpinnerAdapter = new AccountSpinnerAdapter();
        fragment_menu_sp.setAdapter(accountSpinnerAdapter);

        fragment_menu_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {

                // The account is taken on the UI thread, where accountBeanlist is replaced.
                final AccountBean selectedAccount = accountBeanlist.get(position);
                // Rendering the avatar and building the folder tree run on a new thread;
                // refreshAccountsItemList posts its view changes back to handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Core.writeLog(TAG, "onItemSelected(AdapterView<?> parent, View view, final int position, " +
                                "long id)", Log.ASSERT);

                        FragmentMenu.this.refreshAccountsItemList(selectedAccount);
                    }
                }).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Core.writeLog(TAG, "onNothingSelected", Log.ASSERT);

            }
        });
        initActions(view);
        // Starts the asynchronous account load, whose restored selection then sets up the folder
        // tree.
        refreshFolders();
    }

    /**
     * Builds the group and folder lists in local lists, then swaps both into the shared lists in
     * one handler post, so the adapter never draws a half-built list. A folder named INBOX in any
     * letter case becomes its own group, and every other folder goes under the Folders group.
     * Example: folders Sent, INBOX, Trash give the groups INBOX, Compose, Folders (Sent, Trash),
     * Settings, Exit, while foldersList keeps Sent, INBOX, Trash.
     */
    private void refreshElv(final AccountBean accountBean) {
        final Folders folders = new Folders(getCurrentActivity().
                getResources().getString(R.string.folders));

        // The child list must be set before folders are added, because getChildList returns this
        // very field.
        folders.setChildList(new LinkedList<Child>());
        Iterator<MailsFolder> iter = accountBean.getFolders().iterator();
        final LinkedList<Parent> tempELVParentList = new LinkedList<Parent>();
        final LinkedList<Folder> tempFolderList = new LinkedList<Folder>();

        while (iter.hasNext()) {
            MailsFolder mailsFolder = iter.next();
            Folder folder;
            if (mailsFolder.getFolderName().toLowerCase().equals("INBOX".toLowerCase())) {
                folder = new ParentFolder();
                tempELVParentList.add((Parent) folder);
            } else {
                folder = new ChildFolder();
                folders.getChildList().add((Child) folder);
            }
            folder.setMailsFolder(mailsFolder);
            tempFolderList.add(folder);
        }
        // The fixed rows always follow every INBOX group, in this order.
        tempELVParentList.add(new Compose(getCurrentActivity().getResources().
                getString(R.string.compose)));
        tempELVParentList.add(folders);
        tempELVParentList.add(new Settings(getCurrentActivity().getResources().
                getString(R.string.settings)));
        tempELVParentList.add(new Exit(getCurrentActivity().getResources().
                getString(R.string.exit_and_stop)));

        handler.post(new Runnable() {
            @Override
            public void run() {
                eLVParentList.clear();
                eLVParentList.addAll(tempELVParentList);
                foldersList.clear();
                foldersList.addAll(tempFolderList);

                elvAdapter.notifyDataSetChanged();
            }
        });


    }

    /**
     * Runs on a worker thread. It saves the account as current, renders its 60 by 60 avatar, then
     * calls refreshElv, which posts its list swap before the avatar post below. Handler posts run
     * in order, so the thread started from the second post calls refreshFoldersItemList only after
     * foldersList holds this account's folders.
     */
    private void refreshAccountsItemList(final AccountBean accountBean) {
        lastSelectedAccount = accountBean.getEmail();
        // Settings.onSelected, Folder.onSelected and setSpinnerSelection read this value back as
        // the current account.
        prefsManager.saveText("user", "current_account", accountBean.getEmail());
        final Bitmap ava = ConstCryptoMail.createBitmap(accountBean.getEmail(), getActivity(), 60, 60);

        refreshElv(accountBean);

        handler.post(new Runnable() {
            @Override
            public void run() {
                fragment_menu_center_iv.setImageBitmap(ava);
                fragment_menu_nickname_tv.setText(accountBean.getNickname());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refreshFoldersItemList(accountBean);
                    }
                }).start();
            }
        });
    }

    /**
     * Reopens the folder last saved for this account, falling back to the first folder. An account
     * without folders opens none.
     */
    private void refreshFoldersItemList(AccountBean accountBean) {
        // Written by Folder.onSelected under the account's email.
        final String currentFolder = prefsManager.loadText("user_to_folder", accountBean.getEmail());
        if (!currentFolder.isEmpty()) {
            // The match is on the exact folder name; the first match wins, and the return skips
            // the fallback below.
            for (final Folder folder : foldersList) {
                if (folder.getName().equals(currentFolder)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted because onSelected writes preferences and swaps the content
                            // fragment; it runs on handler's thread.
                            folder.onSelected();
                        }
                    });
                    Core.writeLog(TAG, "GOAL!!!!", Log.ASSERT);
                    return;
                }
            }
        }
        // Fallback when nothing is saved or the saved name is not found: the first entry of
        // foldersList, which follows the account's folder order and so need not be INBOX.
        Core.writeLog(TAG, "currentFolder.isEmpty()", Log.ASSERT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!foldersList.isEmpty()) {
                    foldersList.getFirst().onSelected();
                }
            }
        });
    }

    /**
     * Reloads the accounts from the database only while isAlive() holds; an error is only logged
     * and leaves the spinner as it was.
     */
    public void refreshFolders() {
        if (isAlive()) {
            Core.writeLog(TAG, "refreshFolders", Log.ASSERT);
            dbHelper.getNotNullPgpAccountsList(new DbHelper.GetNotNullPgpAccountsListListener() {
                @Override
                public void success(final LinkedList<AccountBean> accountBeanLinkedList) {
                    // The result is copied into the adapter's own list on handler's thread, where
                    // both adapters read it, and setSpinnerSelection then restores the saved
                    // account.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            accountBeanlist.clear();
                            accountBeanlist.addAll(accountBeanLinkedList);
                            accountSpinnerAdapter.notifyDataSetChanged();
                            setSpinnerSelection();
                        }
                    });

                }

                @Override
                public void error(Exception e) {
                    Core.writeLogError(TAG, e);
                }
            });
        }
    }

    /**
     * Runs inside the handler post of refreshFolders. An empty saved account does nothing. An
     * account already shown gets a full reload when its saved folder differs from
     * lastSelectedFolder, and otherwise only a tree rebuild. Any other listed account is selected
     * in the spinner, whose listener then loads it.
     */
    private void setSpinnerSelection() {
        String currentAccount = prefsManager.loadText("user", "current_account");
        if (currentAccount.isEmpty()) {
            Core.writeLog(TAG, "currentAccount.isEmpty() ", Log.ASSERT);
        } else {
            // A probe bean with only the email set; contains and indexOf find the listed account
            // only when AccountBean equality matches on this email.
            final AccountBean accountBean = new AccountBean();
            accountBean.setEmail(currentAccount);
            final String currentFolder = prefsManager.loadText("user_to_folder", currentAccount);
            if (!accountBeanlist.contains(accountBean)) {
                // The saved account is not in the list, e.g. after it lost its key; the spinner
                // keeps its selection.
                Core.writeLog(TAG, "saved account not in the list", Log.ASSERT);
            } else if (currentAccount.equals(lastSelectedAccount)) {
                if (!currentFolder.equals(lastSelectedFolder)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The full reload runs off the UI thread, as a spinner selection does,
                            // and reopens the saved folder.
                            FragmentMenu.this.refreshAccountsItemList(accountBeanlist.get(accountBeanlist.indexOf(accountBean)));
                        }
                    }).start();
                } else {
                    // Same account and same folder: only the tree is rebuilt, and since refreshElv
                    // posts its swap, the swap runs after this post ends.
                    refreshElv(accountBeanlist.get(accountBeanlist.indexOf(accountBean)));
                }
            } else {
                Core.writeLog(TAG, "setSpinnerSelection -1 ", Log.ASSERT);
                // Changing the selection calls the spinner's OnItemSelectedListener, which loads
                // the account on a new thread.
                fragment_menu_sp.setSelection(accountBeanlist.indexOf(accountBean));
            }
        }
    }


    /**
     * Common shape of every drawer row: the text shown and the action run on click.
     */
    private interface ELVitem {
        public void onSelected();

        public String getName();
    }

    /**
     * A top-level group row; in createView an empty child list makes the row itself clickable,
     * while a non-empty one shows an expand arrow instead.
     */
    private interface Parent extends ELVitem {
        public LinkedList<Child> getChildList();
    }

    /**
     * A row nested under a group; in this file only ChildFolder implements it, placed under the
     * Folders group.
     */
    private interface Child extends ELVitem {

    }

    @Override
    public void refreshMailsList(String accountEmailAdress, String folder) {

    }

    /**
     * Reloads the accounts, and through setSpinnerSelection the folder tree as well.
     */
    @Override
    public void refreshFoldersList() {
        Core.writeLog(TAG, "refreshFoldersList", Log.ASSERT);
        refreshFolders();
    }

    private class Settings implements Parent {
        private String name;

        public Settings(String name) {
            this.name = name;
        }

        @Override
        public LinkedList<Child> getChildList() {
            return new LinkedList<Child>();
        }

        @Override
        public void onSelected() {
            // The saved current account is loaded again from the database to check its PGP fields.
            String currentUser = prefsManager.loadText("user", "current_account");
            dbHelper.getAccount(currentUser, new DbHelper.GetAccountListener() {
                @Override
                public void success(AccountBean accountBean) {
                    // SettingsActivity opens only when both the PGP password and the PGP id are
                    // non-null; otherwise launchAskPassword is called with the account's email.
                    if (accountBean.getPgpPassword() != null && accountBean.getPgpId() != null) {
                        getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                    } else {
                        launchAskPassword(accountBean.getEmail());
                    }
                }

                @Override
                public void error(Exception e) {
                    Core.writeLogError(TAG, e);
                }
            });

        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class Compose implements Parent {
        private String name;

        public Compose(String name) {
            this.name = name;
        }

        @Override
        public LinkedList<Child> getChildList() {
            return new LinkedList<Child>();
        }

        @Override
        public void onSelected() {
            // Composing is handed to every registered FragmentMenuListener; with none registered
            // the click has no effect.
            for (FragmentMenuListener listener : getListenerByClass(FragmentMenuListener.class)) {
                listener.startComposing();
            }
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class FAQ implements Parent {
        private String name;

        public FAQ(String name) {
            this.name = name;
        }


        @Override
        public LinkedList<Child> getChildList() {
            return new LinkedList<Child>();
        }

        @Override
        public void onSelected() {

        }

        @Override
        public String getName() {
            return name;
        }
    }

    private class Exit implements Parent {
        private String name;

        public Exit(String name) {
            this.name = name;
        }

        @Override
        public LinkedList<Child> getChildList() {
            return new LinkedList<Child>();
        }

        /**
         * The cast requires the hosting activity to be a BaseAppCompatActivity and throws
         * otherwise.
         */
        @Override
        public void onSelected() {
            ((BaseAppCompatActivity) getActivity()).exitApp();
        }

        @Override
        public String getName() {
            return name;
        }
    }

    /**
     * Group holding every non-INBOX folder; refreshElv sets its child list and then fills it
     * through getChildList.
     */
    private class Folders implements Parent {
        private String name;
        private LinkedList<Child> childList;


        public Folders(String name) {
            this.name = name;
        }

        public void setChildList(LinkedList<Child> childList) {
            this.childList = childList;
        }


        @Override
        public LinkedList<Child> getChildList() {
            return childList;
        }

        @Override
        public void onSelected() {

        }

        @Override
        public String getName() {
            return name;
        }
    }


    /**
     * Row for one mail folder; its name and unread count come from the wrapped MailsFolder, which
     * setMailsFolder must set before the row is drawn or selected.
     */
    private abstract class Folder implements ELVitem {
        private MailsFolder mailsFolder;

        public MailsFolder getMailsFolder() {
            return mailsFolder;
        }

        public void setMailsFolder(MailsFolder mailsFolder) {
            this.mailsFolder = mailsFolder;
        }

        @Override
        public void onSelected() {
            // The folder name is stored per account, keyed by the saved current account's email,
            // for refreshFoldersItemList and setSpinnerSelection to read back.
            final String currentUser = prefsManager.loadText("user", "current_account");
            prefsManager.saveText("user_to_folder", currentUser, getName());
            lastSelectedFolder = getName();
            Core.writeLog(TAG, "save folder for " + currentUser + " " + getName(), Log.ASSERT);

            // The new FragmentIncomingEmails gets the folder's account email and folder name as
            // arguments.
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNT_ID", mailsFolder.getAccountEmail());
            bundle.putString("FOLDER", mailsFolder.getFolderName());
            FragmentIncomingEmails fragmentIncomingEmails = new FragmentIncomingEmails();
            fragmentIncomingEmails.setArguments(bundle);

            // Each NaviDrawerFragmentListenerI receives the same fragment instance, and the drawer
            // closes before the content is replaced.
            for (NaviDrawerFragmentListenerI listener : getListenerByClass(NaviDrawerFragmentListenerI.class)) {
                listener.closeDrawer();
                listener.replaceContentFragment(fragmentIncomingEmails);
            }
        }

        public int getUnreadedCount() {

            return mailsFolder.getNotReadedMessagesCount();
        }

        @Override
        public String getName() {
            return mailsFolder.getFolderName();
        }
    }

    /**
     * INBOX shown as its own group; its empty child list makes createView give it a click listener
     * like a plain entry.
     */
    private class ParentFolder extends Folder implements Parent {


        @Override
        public LinkedList<Child> getChildList() {
            return new LinkedList<Child>();
        }


    }

    /**
     * Non-INBOX folder shown under the Folders group.
     */
    private class ChildFolder extends Folder implements Child {


    }

    /**
     * Exposes eLVParentList as groups and each group's getChildList as children; both are changed
     * only inside handler posts, followed by notifyDataSetChanged.
     */
    class ELVAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return eLVParentList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return eLVParentList.get(groupPosition).getChildList().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return eLVParentList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return eLVParentList.get(groupPosition).getChildList().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the decimal digits of the group position followed by those of the
            // child position, e.g. group 2, child 13 gives 213.
            return Integer.parseInt(Integer.toString(groupPosition) + Integer.toString(childPosition));
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ELVitem eLVitem = (ELVitem) getGroup(groupPosition);

            // Group rows use the parent color and pass the expanded state so that the arrow can
            // turn.
            return createView(eLVitem, getCurrentActivity().getResources().getColor(R.color.drawer_elv_parent), isExpanded);
        }

        /**
         * Inflates a new row on each call. The unread badge shows only on Folder rows with a
         * positive count, e.g. 3 shows "3" and 0 hides it; INVISIBLE keeps the badge's space, so
         * the names stay aligned.
         */
        private View createView(final ELVitem eLVitem, int color, boolean isExpanded) {
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.folder_list_child_item, null);
            TextView folder_list_child_item_tv = (TextView) view.findViewById(R.id.folder_list_child_item_tv);
            TextView folder_list_child_item_message_count_tv = (TextView) view.findViewById(R.id.folder_list_child_item_message_count_tv);
            RelativeLayout folder_list_child_item_message_count_rl = (RelativeLayout) view.findViewById(R.id.folder_list_child_item_message_count_rl);
            ImageView folder_list_child_item_arrow_iv = (ImageView) view.findViewById(R.id.folder_list_child_item_arrow_iv);
            LinearLayout folder_list_child_item_ll = (LinearLayout) view.findViewById(R.id.folder_list_child_item_ll);
            folder_list_child_item_ll.setBackgroundColor(color);
            folder_list_child_item_tv.setText(eLVitem.getName());
            if (eLVitem instanceof Folder) {
                Folder folder = (Folder) eLVitem;
                int unreadCount = folder.getUnreadedCount();
                if (unreadCount > 0) {
                    folder_list_child_item_message_count_rl.setVisibility(View.VISIBLE);
                    folder_list_child_item_message_count_tv.setText(String.valueOf(unreadCount));
                } else {
                    folder_list_child_item_message_count_rl.setVisibility(View.INVISIBLE);
                }
            } else {
                folder_list_child_item_message_count_rl.setVisibility(View.INVISIBLE);
            }
            // Groups with children get an arrow, turned 180 degrees when expanded, and no click
            // listener, so the ExpandableListView handles expand and collapse; childless groups
            // and all children run onSelected on click.
            if (eLVitem instanceof Parent) {
                Parent parentItem = (Parent) eLVitem;
                if (parentItem.getChildList().size() < 1) {
                    setViewClickListener(view, eLVitem);
                } else {
                    if (isExpanded) {
                        folder_list_child_item_arrow_iv.setRotation(180);
                    }
                    folder_list_child_item_arrow_iv.setBackgroundResource(R.drawable.arrow);
                }
            } else {
                setViewClickListener(view, eLVitem);
            }
            return view;
        }

        private void setViewClickListener(View view, final ELVitem eLVitem) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eLVitem.onSelected();
                }
            });
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ELVitem eLVitem = (ELVitem) getChild(groupPosition, childPosition);
            // Child rows use the child color; they are never Parent rows, so the expanded flag has
            // no effect on them.
            return createView(eLVitem, getCurrentActivity().getResources().getColor(R.color.drawer_elv_child), false);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Shows each account's email, in both the closed spinner and its dropdown, using separate
     * layouts; its data is accountBeanlist itself.
     */
    class AccountSpinnerAdapter extends ArrayAdapter<AccountBean> {

        public AccountSpinnerAdapter() {
            super(getActivity(), R.layout.regular_dropdown_item, accountBeanlist);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.regular_dropdown_parent_item, null);

            AccountBean accountBean = accountBeanlist.get(position);
            TextView regular_dropdown_parent_item_tv = (TextView) view.findViewById(R.id.regular_dropdown_parent_item_tv);
            regular_dropdown_parent_item_tv.setText(accountBean.getEmail());

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.regular_dropdown_item, null);
            AccountBean accountBean = accountBeanlist.get(position);
            TextView regular_dropdown_item_tv = (TextView) view.findViewById(R.id.regular_dropdown_item_tv);
            regular_dropdown_item_tv.setText(accountBean.getEmail());
            return view;
        }

        @Override
        public int getCount() {
            return accountBeanlist.size();
        }
    }

    /**
     * Set in initFields; refreshFolders notifies it after refilling accountBeanlist.
     */
    private AccountSpinnerAdapter accountSpinnerAdapter;


    @Override
    public void settingsRefreshed(SettingsBean settingsBean) {
        Core.writeLog(TAG, "settingsRefreshed", Log.ASSERT);
        // Accounts are reloaded only when the settings change asks for it.
        if (settingsBean.isRefreshAccountsList()) {
            refreshFolders();
        }

    }


}
