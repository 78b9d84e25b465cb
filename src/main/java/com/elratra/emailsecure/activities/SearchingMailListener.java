/*
 * Receivers of toolbar search submissions and of search-collapse cancellations.
 */
package com.elratra.emailsecure.activities;

public interface SearchingMailListener {
    public void searchInFolder(String word);
    public void cancelSearch();
}
