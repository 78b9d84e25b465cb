/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface WelcomeActivitySwipingFragmentI {
}
