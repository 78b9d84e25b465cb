package com.elratra.emailsecure.activities;

/**
 * Shows the fragment named in the intent full screen.
 */
public class UniversalFullScreenActivity extends UniversalActivities {
}
