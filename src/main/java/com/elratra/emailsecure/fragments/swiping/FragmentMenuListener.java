/*
 * Callback that the Compose row of FragmentMenu calls to start composing.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentMenuListener {

    public void startComposing();
}
