/*
 * Searches the keyserver for keys that match the identifier passed in the arguments and lists each
 * returned line. Tapping a row parses a key id from its text and imports that key on a new thread.
 * The import answer then goes to every FragmentKeySelectorListener, and the activity finishes.
 * keyList is shared by the search callback, which appends to it on the handler's thread, and by
 * KeyListAdapter, which reads it for the row count and row text.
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
import com.elratra.emailsecure.model.Core;
import com.elratra.gpgmodule.GPGManager;
import com.elratra.gpgmodule.GPGManagerStringAnswerListener;
import com.elratra.gpgmodule.GpgManagerListAnswerListener;

import java.util.LinkedList;
import java.util.List;

/**
 * Скачать ключ с сервера и через интерфейс передать обратно
 */
public class FragmentKeySelector extends BaseSwipingFragment {

    private static final String TAG = FragmentKeySelector.class.getSimpleName();
    /**
     * Marker that comes just before the key id in a search result line; the trailing space is part
     * of the match.
     */
    private static final String FLAG = "key ";
    /**
     * Null when no arguments were given; passed unchanged to searchKey.
     */
    private String identifier;
    public static final String IDENTIFIER = "IDENTIFIER";

    private KeyListAdapter keyListAdapter;
    private LinkedList<String> keyList;
    private ListView fragment_key_selector_lv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_key_selector, null, false);
        Bundle bundle = getArguments();
        if (bundle != null){
            identifier = bundle.getString(IDENTIFIER);
        }
        initFields(view);
        return view;
    }

    private void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getCurrentActivity().getResources().getString(R.string.select_key));
        initProgressDialog(view);
        fragment_key_selector_lv = (ListView) view.findViewById(R.id.fragment_key_selector_lv);
        // Must exist before the adapter is built, because the adapter's constructor hands it to
        // ArrayAdapter and getCount reads its size.
        keyList = new LinkedList<>();
        keyListAdapter = new KeyListAdapter();
        fragment_key_selector_lv.setAdapter(keyListAdapter);
        initActions(view);
    }

    private void initActions(View view) {
        progressDialogShow(false, null);
        gpgManagerI.searchKey(identifier, GPGManager.getKeyserver(), new GpgManagerListAnswerListener() {
            @Override
            public void resultOk(final List<String> answer) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results are appended rather than replacing earlier rows, and the list
                        // changes on the handler's thread before the adapter is notified.
                        keyList.addAll(answer);
                        keyListAdapter.notifyDataSetChanged();
                    }
                });
                progressDialogHide();
            }

            @Override
            public void resultError(Exception e) {
                // A failed search leaves the list empty and shows the error text in the progress
                // dialog.
                progressDialogWriteError(e.getMessage());
            }
        });
    }

    /**
     * Builds each row from keyList and starts the import when a row is tapped.
     */
    class KeyListAdapter extends ArrayAdapter<String> {
        private int margins;

        public KeyListAdapter() {
            super(FragmentKeySelector.this.getActivity(), R.layout.fragment_key_selector_item, keyList);
            float density = getCurrentActivity().getResources().getDisplayMetrics().density;
            final int dps = 10;
            // Converts 10 dp to pixels; for example, a density of 2.0 gives 20 px.
            margins = (int) (dps * density);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_key_selector_item, null);
            TextView fragment_key_selector_item_tv = (TextView) view.findViewById(R.id.fragment_key_selector_item_tv);
            final RelativeLayout fragment_key_selector_item_rl = (RelativeLayout) view.findViewById(R.id.fragment_key_selector_item_rl);

            // The first row gets borders on all sides, and later rows have no top border, so
            // neighbouring rows share a single line.
            if (position == 0){
                fragment_key_selector_item_rl.setBackgroundResource(R.drawable.all_borders);
            } else {
                fragment_key_selector_item_rl.setBackgroundResource(R.drawable.left_right_bottom_border);
            }

            fragment_key_selector_item_tv.setText(keyList.get(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped row keeps the thicker border even when its text cannot be parsed.
                    fragment_key_selector_item_rl.setBackgroundResource(R.drawable.all_borders_3px);
                    final String key = keyList.get(position);
                    // Rows without the "key " marker, or without a comma after it, cannot be parsed
                    // and report an error instead.
                    if (!key.isEmpty() && key.contains(FLAG) && key.indexOf(",", key.indexOf(FLAG)) != -1) {
                        // The import runs off the thread that handles the click.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The id is the text after "key " up to the first comma, e.g. "key
                                // ABCD1234, ..." gives "ABCD1234".
                                String tempKeyId = key.substring(key.indexOf(FLAG) + FLAG.length());
                                tempKeyId = tempKeyId.substring(0, tempKeyId.indexOf(","));
                                gpgManagerI.importKeyFromServer(tempKeyId, GPGManager.getKeyserver(), new GPGManagerStringAnswerListener() {
                                    @Override
                                    public void resultOk(String answer) {
                                        Core.writeLog(TAG, "resultOk " + answer, Log.ASSERT);
                                        // Every registered listener gets the import answer before
                                        // the hosting activity is finished.
                                        for (FragmentKeySelectorListener listener : getListenerByClass(FragmentKeySelectorListener.class)) {
                                            listener.keySelected(answer);
                                        }
                                        getActivity().finish();
                                    }

                                    @Override
                                    public void resultError(Exception e) {
                                        progressDialogWriteError(e.getMessage());
                                    }
                                });
                            }
                        });
                        thread.start();
                    } else {
                        progressDialogWriteError("Error importing key");
                    }
                }
            });
            return view;
        }

        @Override
        public int getCount() {
            // The count comes from keyList, so rows appended by the search appear after
            // notifyDataSetChanged.
            return keyList.size();
        }
    }
}
