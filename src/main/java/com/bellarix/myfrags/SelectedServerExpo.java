/*
 * Holds the chosen server's address, port, protocol code, SNI names and certificate in final
 * fields. sniList holds the list the caller passed in, not a copy.
 */
package com.bellarix.myfrags;

import java.util.ArrayList;

/**
 * The server a mode "0" connection is made to.
 */
public class SelectedServerExpo {
    public final String ip;
    public final int port;
    public final int protocol;
    public final ArrayList<String> sniList;
    public final String cert;

    public SelectedServerExpo(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
