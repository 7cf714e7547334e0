package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN library's management interface of a running connection.
 */
public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
