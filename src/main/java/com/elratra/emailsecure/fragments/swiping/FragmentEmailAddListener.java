/*
 * Callbacks that FragmentEmailAdd sends when a provider template or a custom account is chosen.
 */
package com.elratra.emailsecure.fragments.swiping;

import com.elratra.emailsecure.model.EmailTemplates;

public interface FragmentEmailAddListener extends PolymorphFragmentListener {
    void launchTemplateFragment(EmailTemplates emailTemplates);
    void addCustomEmail();
}
