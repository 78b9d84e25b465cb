/*
 * Holds one fixed set of mail server settings: incoming server, port and type, outgoing server and
 * port, an address suffix, and a security type for each direction. All values are set once in the
 * constructor and have getters but no setters, so an instance does not change after construction.
 */
package com.elratra.emailsecure.model;

public class EmailTemplate {

    private String name;
    private String server;
    private int port;
    private String type;
    private String outgoingServer;
    private int outgoingPort;
    private String suffix;
    private String incomingSecurityType;
    private String outgoingSecurityType;

    /**
     * Arguments run incoming first, then outgoing, then suffix and the two security types; ports
     * are not range-checked.
     */
    public EmailTemplate(String name, String server, int port, String type, String outgoingServer, int outgoingPort, String suffix, String incomingSecurityType, String outgoingSecurityType) {
        this.name = name;
        this.server = server;
        this.port = port;
        this.type = type;
        this.outgoingServer = outgoingServer;
        this.outgoingPort = outgoingPort;
        this.suffix = suffix;
        this.incomingSecurityType = incomingSecurityType;
        this.outgoingSecurityType = outgoingSecurityType;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getType() {
        return type;
    }

    public String getOutgoingServer() {
        return outgoingServer;
    }

    public int getOutgoingPort() {
        return outgoingPort;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getIncomingSecurityType() {
        return incomingSecurityType;
    }

    public String getOutgoingSecurityType() {
        return outgoingSecurityType;
    }
}
