/*
 * Callback that a pager-hosting activity invokes when a page becomes selected.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface ActivitiesWithMailPagerListener {
    public void onPageSelected();
}
