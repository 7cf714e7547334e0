/*
 * Mutable record of one server from the provisioning config: name, address, port, protocol code,
 * certificate, mode, domain, credentials, SNI names and a selection flag. All fields except
 * server_mode and sniList start null or zero until set.
 */
package com.bellarix.provs;

import java.util.ArrayList;

/**
 * One server of the provisioning config. Without a tunnelType it is a mode "0" server.
 */
public class ServerDetailsExpo {
    private String name;
    private String ip;
    private int port;
    private int protocol;
    private String certificate;
    /**
     * Defaults to "0", the value PrefManagerExpo describes as the local tunnel with OpenVPN, so a
     * record whose mode is never set counts as that mode.
     */
    private String server_mode = "0";
    private String serverDomain;
    private String userName;
    private String password;
    /**
     * Starts empty, never null. getSniList returns this same list, so callers change it in place.
     */
    public ArrayList<String> sniList = new ArrayList<>();
    /**
     * Public and also written through setSelected.
     */
    public boolean isSelected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getServer_mode() {
        return server_mode;
    }

    public void setServer_mode(String server_mode) {
        this.server_mode = server_mode;
    }

    public String getServerDomain() {
        return serverDomain;
    }

    public void setServerDomain(String serverDomain) {
        this.serverDomain = serverDomain;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
