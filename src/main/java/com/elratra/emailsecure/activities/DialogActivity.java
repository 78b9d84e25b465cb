package com.elratra.emailsecure.activities;

/**
 * Shows the fragment named in the intent as a dialog; the dialog theme comes from the manifest.
 */
public class DialogActivity extends UniversalActivities {
}
