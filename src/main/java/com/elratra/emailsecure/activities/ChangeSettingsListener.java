/*
 * Receives a SettingsBean describing which settings need reloading after a change.
 */
package com.elratra.emailsecure.activities;

import com.elratra.emailsecure.model.SettingsBean;

public interface ChangeSettingsListener {

    void settingsRefreshed(SettingsBean settingsBean);
}
