package com.elratra.filechooser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the user browse folders and pick a file; BaseFragment reports the tapped file's path.
 */
public class LoadFileFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent, the XML root's layout_ attributes are ignored. The fragment manager
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.load_file_fragment, null, false);
        initFields(view);
        return view;
    }

    @Override
    protected void initFields(View view) {
        initHeader(view, View.VISIBLE, View.VISIBLE, View.INVISIBLE, getResources().getString(R.string.load_file));
        super.initFields(view);
    }
}
