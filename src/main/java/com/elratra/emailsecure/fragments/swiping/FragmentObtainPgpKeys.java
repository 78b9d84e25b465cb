/*
 * Offers two ways to get a PGP key: the generate button calls generateKey and the import button
 * calls importKey on each FragmentObtainPgpKeysListener returned by getListenerByClass. The
 * fragment does no key work itself; a click reaches only the listeners that getListenerByClass
 * returns, and they carry out the generation or import.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;

public class FragmentObtainPgpKeys extends PolymorphFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so container is ignored; both button handlers are bound right
        // after by initActions.
        View view = inflater.inflate(R.layout.fragment_obtain_pgp_keys, null, false);

        initFields(view);

        initActions(view);

        return view;
    }

    private void initActions(View view) {

        view.findViewById(R.id.obtain_pgp_keys_generate_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (FragmentObtainPgpKeysListener listener : getListenerByClass(FragmentObtainPgpKeysListener.class)) {
                    listener.generateKey();
                }
            }
        });

        view.findViewById(R.id.obtain_pgp_keys_import_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (FragmentObtainPgpKeysListener listener : getListenerByClass(FragmentObtainPgpKeysListener.class)) {
                    listener.importKey();
                }
            }
        });

    }

    private void initFields(View view) {



    }
}
