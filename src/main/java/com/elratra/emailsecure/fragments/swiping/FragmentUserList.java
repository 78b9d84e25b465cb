/*
 * Lists the stored contacts and routes editing requests to the host. Contacts are fetched
 * asynchronously from dbHelper, and the result replaces the contents of the list that the adapter
 * reads, on the handler's thread. The footer button asks every FragmentUserListListener to edit a
 * null email, and a row tap passes that contact's email. contactAddedOrRemoved reloads the list.
 * initFields must run before initActions, because refreshList's callback writes into the list and
 * adapter that initFields creates.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elratra.emailmodule.beans.ContactBean;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.database.DbHelper;
import com.elratra.emailsecure.model.Core;

import java.util.LinkedList;

public class FragmentUserList extends PolymorphFragment implements FragmentEditContactListener {
    private static final String TAG = FragmentUserList.class.getSimpleName();


    /**
     * Backing list of the adapter; it is filled in place and never replaced, so the adapter keeps
     * seeing the current data.
     */
    private LinkedList<ContactBean> contactBeanLinkedList;
    private ListView fragment_user_list_lv;
    private FragmentUserListAdapter fragmentUserListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_user_list, null, false);

        initFields(view);
        initActions(view);

        return view;
    }

    private void initActions(View view) {
        view.findViewById(R.id.fragment_user_list_footer_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditContactFragment(null);
            }
        });
        refreshList();
    }

    private void refreshList(){
        dbHelper.getContactsList(new DbHelper.GetContactsListListener() {
            @Override
            public void success(final LinkedList<ContactBean> tempContactBeanLinkedList) {
                // The list mutation and notifyDataSetChanged are posted together as one runnable,
                // so the adapter is never told about a half-filled list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first means a reload replaces the contacts instead of appending
                        // duplicates of earlier results.
                        contactBeanLinkedList.clear();
                        contactBeanLinkedList.addAll(tempContactBeanLinkedList);
                        fragmentUserListAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void error(Exception e) {
                // On failure the list keeps whatever it showed before.
                Core.writeLogError(TAG, e);

            }
        });
    }

    private void initFields(View view){
        Bundle bundle = getArguments();
        // Without arguments no header is set up at all. In FULLSCREEN_MODE the left button is
        // visible, otherwise invisible.
        if (bundle != null) {
            String mode = bundle.getString("MODE");
            if ("FULLSCREEN_MODE".equals(mode)) {
                initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE,  getCurrentActivity().getResources().getString(R.string.user_list));
            } else {
                initHeader(view,View.INVISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.user_list));
            }
        }
        // Created after the header setup but before the adapter, which is constructed over this
        // exact instance.
        contactBeanLinkedList = new LinkedList<ContactBean>();
        fragment_user_list_lv = (ListView) view.findViewById(R.id.fragment_user_list_lv);
        fragmentUserListAdapter = new FragmentUserListAdapter();
        fragment_user_list_lv.setAdapter(fragmentUserListAdapter);
    }

    @Override
    public void contactAddedOrRemoved() {
        refreshList();
    }

    /**
     * Null from the footer button and a contact's email from a row tap are forwarded unchanged to
     * every registered listener.
     */
    private void startEditContactFragment(String email){
        for (FragmentUserListListener listener : getListenerByClass(FragmentUserListListener.class)) {
            listener.startEditContactFragment(email);
        }
    }

    class FragmentUserListAdapter extends ArrayAdapter<ContactBean> {

        public FragmentUserListAdapter(){
            super(getActivity(), R.layout.fragment_user_list_item, contactBeanLinkedList);
        }

        @Override
        public int getCount() {
            return contactBeanLinkedList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated anew, and its click handler captures that row's ContactBean, so
            // a tap always refers to the contact it displays.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_user_list_item, null);
            final ContactBean contactBean = contactBeanLinkedList.get(position);

            TextView fragment_user_list_item_nickname_tv = (TextView) view.findViewById(R.id.fragment_user_list_item_nickname_tv);
            TextView fragment_user_list_item_email_tv = (TextView) view.findViewById(R.id.fragment_user_list_item_email_tv);
            ImageView fragment_user_list_item_icon_iv = (ImageView) view.findViewById(R.id.fragment_user_list_item_icon_iv);

            fragment_user_list_item_nickname_tv.setText(contactBean.getNickname());
            fragment_user_list_item_email_tv.setText(contactBean.getEmail());
            fragment_user_list_item_icon_iv.setImageBitmap(contactBean.getIcon());

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startEditContactFragment(contactBean.getEmail());
                }
            });
            return view;
        }
    }
}
