package com.bellarix.config;

import android.content.Context;

/**
 * Builds the OpenVPN client config of a mode "0" connection from its settings.
 */
public class ClientConfigExpo {
    private String clientName;
    private String protocol;
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /** The port of the remote that the client connects to. */
    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /** The mask of the excluded route. */
    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    /** This address goes around the VPN, through the default gateway. */
    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /** The config, with the CA certificate inline when there is one. */
    public StringBuilder createConfig(Context context, String caCrt) {
        return build(caCrt != null && !caCrt.trim().isEmpty() ? caCrt : null);
    }

    /** The config of a server that brings its own CA certificate: it is always inline. */
    public StringBuilder createConfigWithCa(Context context, String caCrt) {
        return build(caCrt);
    }

    private StringBuilder build(String caCrt) {
        StringBuilder config = new StringBuilder();
        config.append(clientName).append("\ndev tun\nproto ").append(protocol)
                .append("\nremote ").append(ip).append(' ').append(localPort)
                .append("\ncipher ").append(cipherMethod)
                .append(compression ? "\ncomp-lzo" : "\ncomp-lzo no")
                .append(replay ? "" : "\nno-replay")
                .append("\nverb ").append(verbLevel)
                .append("\nroute ").append(excludedRoutes).append(' ').append(subnet).append(" net_gateway\n");
        if (caCrt != null) {
            config.append("<ca>\n").append(caCrt.trim()).append("\n</ca>\n");
        }
        return config;
    }
}
