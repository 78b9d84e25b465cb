/*
 * A swiping page built from fragment_next6 whose only behaviour is its next button: each click
 * calls nextPage on every PagerFragmentsListener that getListenerByClass returns, which then moves
 * the pager.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.PagerFragmentsListener;

public class FragmentNext6 extends BaseSwipingFragment implements WelcomeActivitySwipingFragmentI {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root and attach set to false, the container is unused and the XML root's
        // layout parameters are dropped.
        View view = inflater.inflate(R.layout.fragment_next6, null, false);

        initFields(view);

        initActions(view);

        return view;
    }

    private void initActions(View view) {

        view.findViewById(R.id.fragment_next6_next_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (PagerFragmentsListener listener : getListenerByClass(PagerFragmentsListener.class)) {
                    listener.nextPage();
                }
            }
        });
    }

    private void initFields(View view) {



    }
}
