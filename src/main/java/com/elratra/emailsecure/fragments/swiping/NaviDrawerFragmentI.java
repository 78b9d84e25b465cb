/*
 * Marker type with no methods, passed to replaceContentFragment as new content.
 */
package com.elratra.emailsecure.fragments.swiping;

public interface NaviDrawerFragmentI {
}
