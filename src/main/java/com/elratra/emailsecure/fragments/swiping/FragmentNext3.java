/*
 * One swiping page that inflates fragment_next3 and, when its next button is pressed, calls
 * nextPage on each registered PagerFragmentsListener.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.PagerFragmentsListener;

public class FragmentNext3 extends BaseSwipingFragment implements WelcomeActivitySwipingFragmentI {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_next3, null, false);
        initFields(view);
        initActions(view);
        return view;
    }

    private void initActions(View view) {

        view.findViewById(R.id.fragment_next3_next_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no PagerFragmentsListener registered the button has no effect; with
                // several, each is told to advance once.
                for (PagerFragmentsListener listener : getListenerByClass(PagerFragmentsListener.class)) {
                    listener.nextPage();
                }
            }
        });
    }

    private void initFields(View view) {

    }
}
