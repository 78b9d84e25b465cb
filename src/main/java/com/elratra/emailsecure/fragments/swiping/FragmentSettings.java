/*
 * Builds a settings menu of five entries, each pairing a display string with the class name of the
 * fragment it opens. Selecting an entry, by tap or automatically for the first entry when the
 * arguments carry SELECT_FIRST_ELEMENT, marks it as the only selected item. It then creates that
 * fragment by reflection and hands it to every SettingsListener to show on the right-hand side,
 * and redraws the list so the highlight follows the selection. The menu also shows the app version
 * and routes the header's left button to headerLeftButtonClicked.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.SettingsListener;
import com.elratra.emailsecure.model.Core;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import java.lang.reflect.Constructor;
import java.util.LinkedList;

public class FragmentSettings extends BaseSwipingFragment  implements SettingsActivityFragment {
    private static final String TAG = FragmentSettings.class.getSimpleName();

    public static final String SELECT_FIRST_ELEMENT = "SELECT_FIRST_ELEMENT";

    private ListView fragment_settings_listView;

    private ListViewAdapter listViewAdapter;

    /**
     * Shared by the adapter, which is built over this same list, and by every item's onSelected,
     * which walks it to clear the other selections.
     */
    private LinkedList<ListViewItem> listViewItemList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_settings, null, false);
        Core.writeLog(TAG,"FragmentSettings onCreateView ", Log.ASSERT );

        initFields(view);
        initActions(view);

        return view;
    }

    private void initActions(View view) {
        fragment_settings_listView = (ListView) view.findViewById(R.id.fragment_settings_listView);
        listViewItemList = new LinkedList<ListViewItem>();
        listViewItemList.add(new ListViewItem(getCurrentActivity().getResources().getString(R.string.settings_add_email),
                FragmentEmailAdd.class.getName()));
        listViewItemList.add(new ListViewItem(getCurrentActivity().getResources().getString(R.string.settings_edit_email),
                FragmentEditMailSettings.class.getName()));
        listViewItemList.add(new ListViewItem(getCurrentActivity().getResources().getString(R.string.settings_pgp_keys),
                FragmentPgpKeys.class.getName()));
        listViewItemList.add(new ListViewItem(getCurrentActivity().getResources().getString(R.string.settings_user_list),
                FragmentUserList.class.getName()));
        listViewItemList.add(new ListViewItem(getCurrentActivity().getResources().getString(R.string.general_settings),
                FragmentGeneralSettings.class.getName()));
        // The adapter must be attached before the auto-selection below, because onSelected ends
        // with listViewAdapter.notifyDataSetChanged and would hit a null adapter otherwise.
        listViewAdapter = new ListViewAdapter();
        fragment_settings_listView.setAdapter(listViewAdapter);
        // Only the key's presence matters: any non-null string under SELECT_FIRST_ELEMENT opens
        // the first entry, the add-email fragment, straight away.
        if(getArguments()!= null && getArguments().getString(SELECT_FIRST_ELEMENT ) != null){
            listViewItemList.getFirst().onSelected();
        }
        ((TextView)view.findViewById(R.id.fragment_settings_version_tv)).
                setText(ConstCryptoMail.getAppVersion(getActivity()));
        view.findViewById(R.id.fragment_settings_version_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


    }

    /**
     * The same fragment instance goes to every SettingsListener returned by getListenerByClass;
     * with none registered the fragment is created but never shown.
     */
    private void replaceRightFragment(PolymorphFragment fragment){
        for (SettingsListener listener : getListenerByClass(SettingsListener.class)) {
            listener.replaceRightFragment(fragment);
        }
    }

    private void initFields(View view){
        header_template_left_rl = (RelativeLayout) view.findViewById(R.id.header_template_left_rl);
        header_template_left_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headerLeftButtonClicked();
            }
        });
    }

    /**
     * The colours are resolved once, when the adapter is built, and reused for every selected row.
     */
    class ListViewAdapter extends ArrayAdapter<ListViewItem> {
        int backgroundColor   = getCurrentActivity().getResources().getColor(R.color.accent);
        int textColor  = getCurrentActivity().getResources().getColor(R.color.color_white);

        public ListViewAdapter(){
            // Passing listViewItemList makes the ArrayAdapter read the fragment's live list, so
            // getCount and getView agree with what onSelected mutates.
            super(getActivity(), R.layout.fragment_settings_item, listViewItemList);
        }

        @Override
        public int getCount() {
            return listViewItemList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is not reused, so unselected
            // rows keep the layout's default colours and initTextColor only has to paint the
            // selected one.
            View view = LayoutInflater.from(getAppContext()).inflate(R.layout.fragment_settings_item, null);
            final ListViewItem listViewItem = listViewItemList.get(position);
            final TextView fragment_settings_item_tv = (TextView) view.findViewById(R.id.fragment_settings_item_tv);
            final RelativeLayout fragment_settings_item_rl = (RelativeLayout) view.findViewById(R.id.fragment_settings_item_rl);

            fragment_settings_item_tv.setText(listViewItem.getName());
            initTextColor(listViewItem.isSelected(), fragment_settings_item_tv, fragment_settings_item_rl);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row is recoloured at once, before onSelected triggers the full
                    // redraw that repaints every row from its selected flag.
                    initTextColor(true, fragment_settings_item_tv, fragment_settings_item_rl);
                    listViewItem.onSelected();
                }
            });
            return view;
        }

        private void initTextColor(boolean selected, TextView fragment_settings_item_tv, RelativeLayout fragment_settings_item_rl) {
            if(selected){
                fragment_settings_item_tv.setTextColor(textColor);
                fragment_settings_item_rl.setBackgroundColor(backgroundColor);
            }
        }

        /**
         * Returns View.VISIBLE when selected and View.INVISIBLE otherwise.
         */
        private int getVisibility(boolean selected) {
            int visibility = View.INVISIBLE;
            if(selected){
                visibility = View.VISIBLE;
            }
            return visibility;
        }
    }

    /**
     * A menu entry: the visible label plus the fully qualified name of a PolymorphFragment
     * subclass, which needs a public no-argument constructor.
     */
    class ListViewItem {
        private boolean selected;
        private String name;
        private String fragmentClass;

        public ListViewItem(String name, String fragmentClass) {
            this.name = name;
            this.fragmentClass = fragmentClass;
        }

        public String getFragmentClass() {
            return fragmentClass;
        }

        public void setFragmentClass(String fragmentClass) {
            this.fragmentClass = fragmentClass;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Clearing every item first keeps at most one entry selected. Any failure in the
         * reflective creation (unknown class, no public no-argument constructor, or a class that
         * is not a PolymorphFragment) is logged and swallowed, yet the entry stays selected and
         * the list is still redrawn.
         */
        void onSelected() {
            for(ListViewItem item : listViewItemList){
                item.setSelected(false);
            }
            setSelected(true);
            try {
                Class<?> clazz = Class.forName(fragmentClass);
                Constructor<?> constructor = clazz.getConstructor();
                PolymorphFragment polymorphFragment= (PolymorphFragment) constructor.newInstance();

                replaceRightFragment(polymorphFragment);
            } catch (Exception e) {
                Core.writeLogError(TAG, e);
            }

            listViewAdapter.notifyDataSetChanged();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
