/*
 * Actions SendingKeyVariablesFragment forwards when one of its three buttons is clicked.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface SendingKeyVariablesFragmentListener {

     void send();

     void saveIntoSdCard();

     void uploadToKeyserver();

}
