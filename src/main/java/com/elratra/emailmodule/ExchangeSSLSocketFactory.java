package com.elratra.emailmodule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory JavaMail loads by name for the incoming store. It hands out the platform's TLS
 * sockets. On a plain port the TLS handshake fails and JavaMail, with socketFactory.fallback=true,
 * connects again without this factory.
 */
public class ExchangeSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory factory;

    public ExchangeSSLSocketFactory() {
        factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * Called by JavaMail through reflection.
     */
    public static SocketFactory getDefault() {
        return new ExchangeSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
