package com.elratra.emailsecure.activities;

import com.elratra.emailsecure.fragments.swiping.PolymorphFragment;

/**
 * SettingsActivity implements this and puts the fragment beside the list or in its place.
 */
public interface SettingsListener {
    /**
     * Shows the fragment of the settings row the user chose.
     */
    void replaceRightFragment(PolymorphFragment fragment);
}
