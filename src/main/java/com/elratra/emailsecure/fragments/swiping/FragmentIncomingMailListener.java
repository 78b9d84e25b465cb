package com.elratra.emailsecure.fragments.swiping;

/**
 * Интерфейс для обновления списка писем после изменения состояния
 */
public interface FragmentIncomingMailListener {

    /**
     * Called after a mail's state changes so the list redraws with current data.
     */
    void refreshListState();
}
