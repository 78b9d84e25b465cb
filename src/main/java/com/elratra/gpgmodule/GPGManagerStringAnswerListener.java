package com.elratra.gpgmodule;

/**
 * Answer of one gpg operation: its text, or the error.
 */
public interface GPGManagerStringAnswerListener {
    /**
     * answer is the operation's output text, such as a key body or a decrypted message.
     */
    void resultOk(String answer);

    void resultError(Exception e);
}
