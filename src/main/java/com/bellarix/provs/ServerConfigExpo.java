/*
 * Holds one parsed provisioning reply: SNI names, backup DNS entries, server details, and
 * errorCode, which stays 0 on success.
 */
package com.bellarix.provs;

import java.util.ArrayList;

public class ServerConfigExpo {
    public ArrayList<String> sniList = new ArrayList<>();
    public ArrayList<String> backupDns = new ArrayList<>();
    public ArrayList<ServerDetailsExpo> servers = new ArrayList<>();
    public int errorCode = 0;
}
