package com.elratra.emailmodule;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory JavaMail loads by name for the incoming store. It hands out the platform's TLS
 * sockets. On a plain port the TLS handshake fails and JavaMail, with socketFactory.fallback=true,
 * connects again without this factory.
 */
public class ExchangeSSLSocketFactory {

    /**
     * Called by JavaMail through reflection.
     */
    public static SocketFactory getDefault() {
        // The platform's default TLS factory; no trust or protocol settings are made here.
        return SSLSocketFactory.getDefault();
    }
}
