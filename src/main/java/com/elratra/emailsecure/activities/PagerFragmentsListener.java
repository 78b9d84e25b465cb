/*
 * Page navigation callbacks: next, previous, clearing the back stack, and appending a fragment
 * page.
 */
package com.elratra.emailsecure.activities;

import com.elratra.emailsecure.fragments.swiping.BaseSwipingFragment;

public interface PagerFragmentsListener {
    void nextPage();

    void previousPage();

    void removeBackStack();

    public void addPage(BaseSwipingFragment baseSwipingFragment);
}
