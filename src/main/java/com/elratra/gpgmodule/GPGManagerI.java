/*
 * Declares the gpg operations the app uses as calls that return nothing. Every method except
 * install takes a listener as its last parameter, and the outcome or error is delivered through
 * that listener. searchKey is the only one answered through GpgManagerListAnswerListener, which
 * carries a list; all the others use GPGManagerStringAnswerListener, which carries one string.
 * Most operations name their key by an identificator; the test passes an account's PGP id as that
 * identificator to decryptMessage.
 */
package com.elratra.gpgmodule;

import android.app.Activity;

/**
 * The gpg operations the app uses; every answer comes back through a listener.
 */
public interface GPGManagerI {

    /**
     * Takes an Activity and no listener, so its outcome is not reported through this interface.
     */
    void install(Activity activity);

    void generateKey(String email, String keySize, String password,
                     GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void showPublicKeyBody(String email, GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void showSecretKeyBody(String email, GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    /**
     * Answers with one list element per hit on the given keyserver, rather than with a single
     * string.
     */
    void searchKey(String identificator, String keyserver,
                   GpgManagerListAnswerListener gpgManagerListAnswerListener);

    void importKeyFromServer(String identificator, String keyserver,
                             GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void importKeyFromFile(String path, GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void importKeyFromText(String keyBody, GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void exportSecretKeyToFile(String identificator, String path,
                               GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void exportPublicKeyToFile(String identificator, String path,
                               GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void exportKeyToServer(String identificator, String keyserver,
                           GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void showKeylist(String identificator, GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void encryptMessage(String identificator, String text,
                        GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    /**
     * The passphrase unlocks the secret key; in the test the answer is the plain text, which is
     * trimmed before it is compared.
     */
    void decryptMessage(String identificator, String text, String passphrase,
                        GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void encryptFile(String identificator, String path,
                     GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    /**
     * Like decryptMessage, this takes a passphrase; the two encrypt methods take none.
     */
    void decryptFile(String identificator, String path, String passphrase,
                     GPGManagerStringAnswerListener gPGManagerStringAnswerListener);

    void checkPgpPassword(String identificator, String passphrase,
                          GPGManagerStringAnswerListener gPGManagerStringAnswerListener);
}
