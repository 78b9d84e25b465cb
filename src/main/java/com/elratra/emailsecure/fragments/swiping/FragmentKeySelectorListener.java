/*
 * Receives the answer from importing a key tapped in the selector.
 */
package com.elratra.emailsecure.fragments.swiping;

/**
 * Результат выбора ключа
 */
public interface FragmentKeySelectorListener {

    void keySelected(String key);
}
