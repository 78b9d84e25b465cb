/*
 * Callback reporting whether sending a message succeeded or failed with a text.
 */
package com.elratra.emailmodule.utils;

public interface SendMessageListener {
    
    void messageSendedOk();
    void messageSendingError(String message);
}
