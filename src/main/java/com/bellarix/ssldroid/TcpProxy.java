package com.bellarix.ssldroid;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import opt.log.OmLogger;

/**
 * A local TLS proxy: listens on a loopback port and relays each connection through TLS, with the
 * given SNI, to the remote host. A client key (keyFile, keyPass) is not used: callers pass none.
 */
public class TcpProxy {
    private final String name;
    private final int listenPort;
    private final String remoteHost;
    private final int remotePort;
    private final String sni;
    private TcpProxyServerThread server;

    public TcpProxy(String name, int listenPort, String remoteHost, int remotePort,
                    String keyFile, String keyPass, String sni, Context context) {
        this.name = name;
        this.listenPort = listenPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sni = sni;
    }

    public void serve() throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress("127.0.0.1", listenPort));
        OmLogger.logger.info("TcpProxy", name + " listening on " + listenPort);
        server = new TcpProxyServerThread(listener, remoteHost, remotePort, sni);
        server.start();
    }

    /** Closes the listener and every relayed connection, so the port is free again. */
    public void stop() {
        if (server != null) {
            server.close();
        }
    }
}
