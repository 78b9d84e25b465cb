/*
 * Shows an FAQ page about adding an account inside a pager. Only the header's right button is
 * visible, and its click does nothing, because headerRightButtonClicked is not overridden here. A
 * return button asks every registered PagerFragmentsListener to move to the previous page.
 * onCreateView calls initFields, which sets up the header and then calls initActions.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elratra.emailsecure.R;
import com.elratra.emailsecure.activities.PagerFragmentsListener;

public class FragmentAddAccountFaq extends BaseSwipingFragment implements
        WelcomeActivitySwipingFragmentI {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_account_faq, null, false);
        initFields(v);
        return v;
    }

    private void initActions(View v) {
        v.findViewById(R.id.fragment_add_account_faq_return_bt).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no listener is registered, or the lookup fails, the list is empty and
                        // the click does nothing.
                        for (PagerFragmentsListener listener : getListenerByClass(PagerFragmentsListener.class)) {
                            listener.previousPage();
                        }
                    }
                });
    }

    private void initFields(View v) {
        // INVISIBLE hides the left button and title but keeps their space, so the right button
        // stays where the layout puts it.
        initHeader(v, View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                getCurrentActivity().getResources().getString(
                        R.string.faq_add_account_header));

        initActions(v);
    }

}
