package com.elratra.emailsecure.fragments.swiping;

/**
 * Интерфейс для оповещения об успешной генерации ключа
 */
public interface FragmentKeyGenerationListener extends PolymorphFragmentListener {

    /**
     * Fired once a key is generated and the account is saved.
     */
    void keyGenerationSuccessful();
}
