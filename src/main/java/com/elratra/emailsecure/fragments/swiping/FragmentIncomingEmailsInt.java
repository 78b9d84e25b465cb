/*
 * Empty interface with no members; implementing it requires nothing.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface FragmentIncomingEmailsInt {
}
