/*
 * Accept loop behind TcpProxy. For each accepted loopback connection it opens a TLS socket to the
 * remote host with the given SNI and starts two relay threads, one per direction. Every open
 * socket is tracked in sockets, so close can shut the listener and every connection. When either
 * direction ends, its relay thread closes and untracks both ends, which also stops the opposite
 * relay. isFirstPacket is static, so all instances share it: each new connection resets it and the
 * first chunk sent to the remote host clears it.
 */
package com.bellarix.ssldroid;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import opt.log.OmLogger;

/**
 * Accepts the proxy's connections and relays each one both ways through a TLS connection.
 */
public class TcpProxyServerThread extends Thread {
    /** True from a new connection until its first packet has been relayed to the remote host. */
    public static volatile boolean isFirstPacket = true;

    private final ServerSocket listener;
    private final String remoteHost;
    private final int remotePort;
    private final String sni;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    TcpProxyServerThread(ServerSocket listener, String remoteHost, int remotePort, String sni) {
        this.listener = listener;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.sni = sni;
    }

    @Override
    public void run() {
        // The loop ends when close shuts the listener: accept then throws and the loop breaks.
        while (!listener.isClosed()) {
            Socket local;
            try {
                local = listener.accept();
            } catch (IOException e) {
                break;
            }
            sockets.add(local);
            try {
                // Uses the platform's default TLS context. The handshake happens on the first read
                // or write in a relay thread, so the SNI set below takes effect.
                SSLSocket remote = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket(remoteHost, remotePort);
                sockets.add(remote);
                SSLParameters parameters = remote.getSSLParameters();
                parameters.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                remote.setSSLParameters(parameters);
                // Reset before the relays start, so it stays true until this connection's first
                // outward chunk.
                isFirstPacket = true;
                relay(local, remote, true);
                relay(remote, local, false);
            } catch (Exception e) {
                OmLogger.logger.info("TcpProxy", "Remote connection failed: " + Log.getStackTraceString(e));
                // Closing the local socket lets the client see the connection end when the remote
                // side cannot be reached.
                closeQuietly(local);
            }
        }
    }

    private void relay(final Socket from, final Socket to, final boolean outgoing) {
        new Thread(() -> {
            // Data is copied in chunks of up to 16 KiB.
            byte[] buf = new byte[16384];
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    // Flushed after every chunk so small interactive packets are not held back.
                    out.flush();
                    if (outgoing) {
                        isFirstPacket = false;
                    }
                }
            } catch (IOException ignored) {
                // the other side closed
            }
            // Closing both ends makes the opposite relay's blocked read fail, so both threads
            // finish.
            closeQuietly(from);
            closeQuietly(to);
            sockets.remove(from);
            sockets.remove(to);
        }).start();
    }

    void close() {
        // The listener is closed first so the accept loop stops adding sockets while the list is
        // being closed.
        closeQuietly(listener);
        for (Socket socket : sockets) {
            closeQuietly(socket);
        }
        sockets.clear();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
