/*
 * Shows the first welcome page of a swiping pager. Its only action is the next button, which asks
 * every PagerFragmentsListener to move the pager to the following page. initFields has nothing to
 * set up.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.PagerFragmentsListener;

public class FragmentWelcome extends BaseSwipingFragment implements WelcomeActivitySwipingFragmentI{
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_welcome, null, false);

        initFields(view);
        initActions(view);

        return view;
    }



    private void initActions(View view) {
        view.findViewById(R.id.fragment_welcome_next_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every listener returned by getListenerByClass is asked to advance; with none
                // registered the button does nothing.
                for (PagerFragmentsListener listener : getListenerByClass(PagerFragmentsListener.class)) {
                    listener.nextPage();
                }
            }
        });
    }

    private void initFields(View view){
    }

}
