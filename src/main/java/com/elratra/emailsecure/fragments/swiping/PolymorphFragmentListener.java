/*
 * Receives the header left-button clicks that PolymorphFragment passes on.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface PolymorphFragmentListener {

	void headerLeftButtonClicked();

}
