/*
 * Builds and parses the binary attribute messages exchanged with a provisioning server, and turns
 * its JSON reply into a ServerConfigExpo. Outgoing messages are assembled in a fixed buffer by
 * PacketStructureExpo, then trimmed to the length stored at bytes 2-3. The provisioning request
 * itself carries an inner message that PacktUtilExpo builds and encrypts. Replies go through
 * receiveProvInfo or receiveRegistrarInfo, which walk the attributes after a four-byte header; a
 * provisioning blob is decrypted by processProvInfo, parsed by newParsingProvInfo (which writes
 * limits and validity into PrefManagerExpo) and stored so that fetchServerConfig can rebuild it
 * later. The static clientId is the shared state: the receive methods set it, createProvInfo and
 * failed provisioning reset it, and the messages built here send it as attribute 1.
 */
package com.bellarix.provs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bellarix.mytunnel.ConfigurationConstantsExpo;
import com.bellarix.mytunnel.ConstantsExpo;
import com.bellarix.mytunnel.PacketStructureExpo;
import com.bellarix.ssldroid.TcpProxyServerThread;
import com.bellarix.utils.PrefManagerExpo;
import com.briberix.bellarix.BuildConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import opt.log.OmLogger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class InformationExpo {
    /**
     * Client id shared by every builder and parser here: receiveProvInfo and receiveRegistrarInfo
     * set it from attribute 1, createProvInfo and any non-zero receiveProvInfo result reset it to
     * 0, and outgoing messages send it as attribute 1.
     */
    public static int clientId = 0;

    /**
     * Formats the first length bytes as two lowercase hex digits and a space each, starting a new
     * line before bytes 0, 20, 40 and so on, so a non-empty dump begins with a newline. With
     * length 0 the result is empty; a length past the array end, or a null array with a positive
     * length, returns "failed to print hexdump" instead.
     */
    public static String printHexDump(byte[] buf, int length) {
        String hexdump = "null";
        try {
            final StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                if (i % WIDTH == 0) {
                    stringBuilder.append("\n");
                }
                stringBuilder.append(String.format("%02x ", buf[i] & 0xFF));
            }
            hexdump = stringBuilder.toString();
        } catch (final Exception ignored) {
            hexdump = "failed to print hexdump";
        }
        return hexdump;

    }

    /**
     * Bytes per hex dump row.
     */
    private static final int WIDTH = 20;

    public static byte[] addHeader(byte[] vpnpacket,String ip, int srcPort, int dstPort, int action) {

        byte[] freshpacket=null;
        int i=0;
        try {
            OmLogger.logger.info("ng", "Stuffing SIP Proxy Header");
            OmLogger.logger.info("ng", "Original Length : " + vpnpacket.length);
            OmLogger.logger.info("ng", "IsFirstPacket : " + TcpProxyServerThread.isFirstPacket);

            // The eight extra bytes fit exactly when ip has four segments; the payload copy starts
            // wherever the header ended.
            freshpacket = new byte[vpnpacket.length + 8];
            String[] ipsplit = ip.split("\\.");

            for (String splited : ipsplit) {
                // parseInt accepts values above 255 and the cast keeps only the low eight bits, so
                // "300" is written as 0x2c.
                freshpacket[i] = (byte) Integer.parseInt(splited);
                i++;

            }

            freshpacket[i++] = (byte) (srcPort >> 8 & 0xFF);
            freshpacket[i++] = (byte) (srcPort & 0xFF);
            freshpacket[i++] = (byte) (dstPort & 0xFF);
            freshpacket[i++] = (byte) (action & 0xFF);
            OmLogger.logger.info("Value of i : " + i);
            if (action == 3){
                OmLogger.logger.info("ng","ACTION_FORWARD");
            }
            // For a four-segment address i is 8 here, so the payload fills the rest of the array
            // exactly.
            System.arraycopy(vpnpacket, 0, freshpacket, i, vpnpacket.length);
            OmLogger.logger.info("ng", "Length of data copied: " + vpnpacket.length + " bytes");
            OmLogger.logger.info("ng", "Final Length : " + freshpacket.length);

        } catch (Exception ex) {
            OmLogger.logger.info("ng", "Add Header Exception:" + Log.getStackTraceString(ex));
            freshpacket = null;
        }

        return freshpacket;
    }

    /**
     * Builds the encrypted inner provisioning request: device and account details as a JSON
     * object, serialised to UTF-8 and carried as attribute 14 of a type 20001 PacktUtilExpo
     * message, alongside a timestamp (12) and a fixed address string (13). processProvInfo reads
     * the reply in the same layout, as type 20002 with attributes 12 and 14.
     */
    public static byte[] prepareProvInfo(Context context,String userName, String apikey, String imei) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = "";
        if (packageInfo != null)
             version = packageInfo.versionName;
        JSONObject json = new JSONObject();
        OmLogger.logger.info("Information", "Mobile No ====" + userName);
        Log.d("Information", "IMEI sending ===" + imei);
        String deviceDetails = Build.MODEL;
        json.put("MobileNumber", userName);
        json.put("imei", imei);
        json.put("app_version", String.valueOf(BuildConfig.VERSION_CODE));
        json.put("password", apikey);
        json.put("platform", "android");
        json.put("country", "IN");
        json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        json.put("PlatFormType", "0");
        json.put("serverVersion", "1");
        json.put("idCustomizationDetails", "1000");
        json.put("isp", "Etisalat");
        json.put("deviceDetails", deviceDetails);
        json.put("package", BuildConfig.APPLICATION_ID);
        // Only the first ten characters of the build fingerprint are sent; shorter fingerprints go
        // unchanged.
        String number = Build.FINGERPRINT;
        if (number.length() > 10)
            number = number.substring(0, 10);
        json.put("buildNumber", number);
        StringWriter out = new StringWriter();
        try {
            json.writeJSONString(out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String jsonText = out.toString();
        byte[] payload = null;
        try {
            payload = jsonText.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The JSON plus three attribute headers must fit in this 2048-byte buffer; encrypt is then
        // given the two-byte value at offset 2, which the builder keeps as the total message
        // length.
        byte[] message = new byte[2048];
        PacktUtilExpo.prepareMessage(message, 20001);
        // Attribute 12 is the current time in milliseconds as decimal text.
        PacktUtilExpo.addAttr(12, ("" + System.currentTimeMillis()).getBytes(), message);
        PacktUtilExpo.addAttr(13, "203.0.113.12".getBytes(), message);
        PacktUtilExpo.addAttr(14, payload, message);
        byte[] msgEnc = PacktUtilExpo.encrypt(message, PacktUtilExpo.twoByteToInt(message, 2));
        System.out.println("message" + payload.length);
        OmLogger.logger.info("[HEX-DUMP] : " + printHexDump(msgEnc, msgEnc.length));
        return msgEnc;
    }

    /**
     * Builds a PacketStructureExpo message and trims it to the length stored at bytes 2-3. PROV
     * gives type 1 with the client id and the encrypted request from prepareProvInfo as attribute
     * 2; SETTINGS_UPDATE gives type 3 with the client id and attributes 5 = 1 and 6 = 20000. Any
     * other message type prepares nothing, so the length is read from the zero-filled buffer.
     */
    public static byte[] createProvInfo(Context context, ConfigurationConstantsExpo.MessageType messageType, String userName, String apiKey, String imei) {
        byte[] msg = new byte[65535];
        PacketStructureExpo packet = new PacketStructureExpo();

        // create message
        clientId = 0;
        // clientId was just reset, so both branches send client id 0 as attribute 1.
        if (messageType == ConfigurationConstantsExpo.MessageType.PROV) {
            packet.prepareMessage(msg, 1);
            // add info
            packet.addAttribute(1, clientId, msg);
            packet.addAttribute(2, prepareProvInfo(context,userName, apiKey, imei), msg);

        } else if (messageType == ConfigurationConstantsExpo.MessageType.SETTINGS_UPDATE) {
            packet.prepareMessage(msg, 3);
            packet.addAttribute(1, clientId, msg);
            packet.addAttribute(5, 1, msg);
            packet.addAttribute(6, 20000, msg);
        }
        // The builder keeps the total message length at bytes 2-3, so copying that many bytes
        // drops the unused tail of the 65535-byte buffer.
        int length = packet.twoByteToInt(msg, 2);
        return Arrays.copyOfRange(msg, 0, length);
    }

    /**
     * Builds a type 7 message carrying the current client id, which is not reset here unlike in
     * createProvInfo, and registrarInfo in the platform default charset as attribute 2; other
     * message types leave the buffer unprepared. receiveRegistrarInfo handles the type 8 reply.
     */
    public static byte[] createRegistrarInfo(ConfigurationConstantsExpo.MessageType messageType, String registrarInfo) {
        byte[] msg = new byte[65535];
        PacketStructureExpo packet = new PacketStructureExpo();

        // create message
        if (messageType == ConfigurationConstantsExpo.MessageType.REGISTRAR) {
            packet.prepareMessage(msg, 7);
            // add info
            packet.addAttribute(1, clientId, msg);
            packet.addAttribute(2, registrarInfo.getBytes(), msg);

        }
        int length = packet.twoByteToInt(msg, 2);
        return Arrays.copyOfRange(msg, 0, length);
    }

    /**
     * Turns the provisioning JSON into a ServerConfigExpo and, as a side effect, saves the retry
     * limit, keep-alive time, domain list and validity state through PrefManagerExpo. A null
     * response or malformed JSON gives errorCode -1; an "Error" string gives that number as
     * errorCode and returns before any preference is written or any server is read. Otherwise
     * errorCode stays 0 and one ServerDetailsExpo is added per entry of serverdetails.
     */
    public static ServerConfigExpo newParsingProvInfo(String resp, Context _context) {
        ServerConfigExpo serverconfig = new ServerConfigExpo();

        String snilist;
        String serverName;
        String serverIP;
        String certificate;
        int serverProtocol;
        int serverPort;
        if (resp == null) {
            OmLogger.logger.info("ng", "Response is NULL");
            serverconfig.errorCode = -1;
            return serverconfig;
        }
        PrefManagerExpo pref = new PrefManagerExpo(_context);
        OmLogger.logger.info("Information", "Server Detail ====" + null);
        JSONArray serversList = null;
        JSONParser parser = new JSONParser();
        try {
            JSONObject jsonObjectResponse = (JSONObject) parser.parse(resp);

            String error = (String) jsonObjectResponse.get("Error");
            if (error != null) {
                OmLogger.logger.info("[Error] : " + error);
                serverconfig.errorCode = Integer.parseInt(error);
                return serverconfig;
            } else {


                // serverdetails is optional: when it is absent serversList stays null, and the
                // result has no servers but still errorCode 0.
                serversList = (JSONArray) jsonObjectResponse.get("serverdetails");

                String keepAliveTimerStr = (String) jsonObjectResponse.get("KeepAliveTimer");
                String maxRetryAttemptsStr = (String) jsonObjectResponse.get("MaxRetryAttempts");
                String DemoActivationDayStr = (String) jsonObjectResponse.get("DemoActivationDays");
                String ProxyCountStr = (String) jsonObjectResponse.get("ProxyCount");
                // json-simple parses JSON integers as Long, hence the Long casts here and for
                // port, protocol and tunnelType below.
                long deactivationDateInMillis = (Long) jsonObjectResponse.get("ValidityInfo");
                String domainNamelist = (String) jsonObjectResponse.get("backupdomainnames");
                // A missing backup list still yields the fallback domain, giving FALLBACK_DOMAIN
                // followed by ";" alone.
                if (domainNamelist == null)
                    domainNamelist = "";
                domainNamelist += ConstantsExpo.FALLBACK_DOMAIN + ";";
                OmLogger.logger.info("[RESOLVER] :: Domain Name List  0 : " + domainNamelist);
                // Both values must be decimal integer strings; a NumberFormatException is not
                // caught by the ParseException handler below and reaches the caller.
                pref.setMaxFailedAttempt(Integer.parseInt(maxRetryAttemptsStr));
                pref.setKeepAliveTime(Integer.parseInt(keepAliveTimerStr));
                pref.setDomainNames(domainNamelist);
                OmLogger.logger.info("Information", "Deactivation Date ===" + gateDate(deactivationDateInMillis));
                OmLogger.logger.info("Information", "Deactivation Date ==" + deactivationDateInMillis);
                OmLogger.logger.info("Information", "System Current  Timestamp ==" + System.currentTimeMillis());
                // ValidityInfo is compared as epoch milliseconds with the device clock: a later
                // time clears the expired flag, an equal or earlier one sets it, and both branches
                // store the timestamp and its gateDate text.
                if (deactivationDateInMillis > System.currentTimeMillis()) {
                    OmLogger.logger.info("Expiry", "Setting expiry false from provising");
                    OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                    OmLogger.logger.info("Expiry", "Validity millis ==" + DemoActivationDayStr);
                    pref.setIsValidityExpired(false);
                    pref.setDeactivationTimeStamp(deactivationDateInMillis);
                    pref.setDeactivationDate(gateDate(deactivationDateInMillis));
                } else {
                    OmLogger.logger.info("Expiry", "Setting expiry true from provising");
                    OmLogger.logger.info("Expiry", "CurrentMillis ==" + System.currentTimeMillis());
                    OmLogger.logger.info("Expiry", "Validity millis ==" + deactivationDateInMillis);
                    pref.setDeactivationTimeStamp(deactivationDateInMillis);
                    pref.setDeactivationDate(gateDate(deactivationDateInMillis));
                    pref.setIsValidityExpired(true);
                }

            }

        } catch (ParseException pe) {
            // A malformed response gets errorCode -1 and no servers.
            pe.printStackTrace();
            serverconfig.errorCode = -1;
        }
        // Also runs after a parse failure, but serversList is then still null, so no servers are
        // added.
        if (serversList != null) {
            for (Object anArray : serversList) {
                // Declared inside the loop, so a server without tunnelType keeps none of the
                // previous server's values.
                String server_Domain = null;
                String username_Domain = null;
                String password_Domain = null;
                long serverMode = -1;
                JSONObject serverObject = (JSONObject) anArray;
                snilist = (String) serverObject.get("snilist");
                // snilist is required; each ";"-separated name goes both into the config-wide
                // sniList, which collects names from every server including repeats, and into this
                // server's own list. Example: "a.example;b.example" adds two names to each list.
                String[] sniarray = snilist.split(";");
                serverName = (String) serverObject.get("servername");
                serverIP = (String) serverObject.get("serverip");
                certificate = (String) serverObject.get("servercertificate");
                // A missing or non-integer tunnelType is caught here and leaves serverMode at -1.
                try {
                    serverMode = (long) serverObject.get("tunnelType");
                    server_Domain = (String) serverObject.get("ServerDomain");
                    username_Domain = (String) serverObject.get("UserName");
                    password_Domain = (String) serverObject.get("Password");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (String snidomain : sniarray) {
                    serverconfig.sniList.add(snidomain);
                }
                // serverport and serverprotocol are required numbers; a missing one throws a
                // NullPointerException on unboxing, which nothing here catches.
                serverPort = (int) (((long) serverObject.get("serverport")));
                serverProtocol = (int) (((long) serverObject.get("serverprotocol")));
                OmLogger.logger.info("Information", "Port ===" + String.valueOf(serverObject.get("serverport")));
                ServerDetailsExpo sDetails = new ServerDetailsExpo();
                sDetails.setName(serverName);
                sDetails.setIp(serverIP);
                sDetails.setProtocol(serverProtocol);
                sDetails.setCertificate(certificate);
                // Mode, domain, user name and password are set together, and only when tunnelType
                // was read as a number.
                if (serverMode != -1) {
                     sDetails.setServer_mode(serverMode+"");
                     sDetails.setServerDomain(server_Domain);
                     sDetails.setUserName(username_Domain);
                     sDetails.setPassword(password_Domain);
                }
                for (String snidomain : sniarray) {
                    sDetails.sniList.add(snidomain);
                }
                ConfigurationConstantsExpo.CarrierType carrierType = ConfigurationConstantsExpo.CarrierType.DIRECT;
                switch (serverProtocol) {
                    case 2:
                        carrierType = ConfigurationConstantsExpo.CarrierType.ETISALAT;
                        break;
                    case 1:
                        carrierType = ConfigurationConstantsExpo.CarrierType.DU;
                        break;
                    case 0:
                        carrierType = ConfigurationConstantsExpo.CarrierType.DIRECT;
                        break;
                    default:
                        OmLogger.logger.info("[CARRIER-TYPE] : Protocol error");
                        break;
                }

                sDetails.setPort(serverPort);
                serverconfig.servers.add(sDetails);

            }
        }
        return serverconfig;
    }

    /**
     * Saves the raw JSON response under "serverConfigJson" in the default shared preferences,
     * replacing any earlier one; apply() writes in the background.
     */
    public static void storeServerConfig(Context context, String resp) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString("serverConfigJson", resp).apply();
    }

    /**
     * Returns null when no response is stored. Otherwise it reparses the stored JSON, which also
     * rewrites the PrefManagerExpo values and re-evaluates validity against the current time, so
     * an earlier successful reply can come back marked expired.
     */
    public static ServerConfigExpo fetchServerConfig(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String resp = preferences.getString("serverConfigJson", "");

        if (!(resp.equalsIgnoreCase(""))) {
            ServerConfigExpo serverConfig = newParsingProvInfo(resp, context);
            printServerConfig(serverConfig);
            return serverConfig;
        }
        return null;
    }

    /**
     * Logs the SNI names, backup DNS entries and each server's name, address and port;
     * newParsingProvInfo adds nothing to backupDns, so that loop logs only what callers put there.
     */
    public static void printServerConfig(ServerConfigExpo serverConfig) {
        for (String sni : serverConfig.sniList) {
            OmLogger.logger.info("ng", sni);
        }

        for (String backup : serverConfig.backupDns) {
            OmLogger.logger.info("ng", backup);
        }

        ArrayList<ServerDetailsExpo> serversList = serverConfig.servers;
        for (int j = 0; j < serversList.size(); j++) {
            OmLogger.logger.debug("ServerDetails", "Server Name ===" + serversList.get(j).getName());
            OmLogger.logger.debug("ServerDetails", "Server Ip ====" + serversList.get(j).getIp());
            OmLogger.logger.debug("ServerDetails", "Server Port ===" + serversList.get(j).getPort());

        }
    }

    /**
     * Decrypts a provisioning blob and takes attribute 14 of a type 20002 message as the JSON
     * reply. It parses that reply with newParsingProvInfo and stores the JSON for
     * fetchServerConfig only when errorCode is 0. Returns that errorCode, so a blob of another
     * type, or one without attribute 14, yields -1.
     */
    public static int processProvInfo(Context context, byte[] provisingInfoReceived) {
        OmLogger.logger.info("Provising", "info ====" + provisingInfoReceived.length);
        byte payload[] = null;

        byte[] encrypted = Arrays.copyOf(provisingInfoReceived, provisingInfoReceived.length);
        System.out.println(encrypted.length);
        byte[] decrypted = PacktUtilExpo.decrypt(encrypted, encrypted.length);
        int messageType = PacktUtilExpo.twoByteToInt(decrypted, 0);
        OmLogger.logger.info("Provising", "MsgType ==" + messageType);
        if (messageType == 20002) {
            int type, len;
            String ID;
            // The header length is clamped to the decrypted size, so a header claiming more bytes
            // cannot push reads past the array.
            int length = Math.min(PacktUtilExpo.twoByteToInt(decrypted, 2), decrypted.length);
            int i = 4;
            // Each attribute is a two-byte type, a two-byte length and that many value bytes.
            // Example: with length 30, a type 12 attribute of length 13 at offset 4 has its value
            // at 8..20 and moves i to 21; the next header occupies 21..24, and a value of up to 5
            // bytes still fits.
            while (i + 4 <= length) {
                type = PacktUtilExpo.twoByteToInt(decrypted, i);
                i += 2;
                len = PacktUtilExpo.twoByteToInt(decrypted, i);
                i += 2;
                // A truncated header or a value running past length ends the walk, keeping the
                // attributes already read.
                if (len < 0 || i + len > length) {
                    break;
                }
                OmLogger.logger.info("Provising", "attribute ==" + type);
                switch (type) {
                    case 12:
                        ID = new String(decrypted, i, len);
                        System.out.println("Transaction_ID" + ID);
                        break;

                    case 14:
                        OmLogger.logger.info("Provising", "Decrypted Packet ===" + decrypted);
                        // If attribute 14 appears more than once, the last one wins.
                        payload = new byte[len];
                        System.arraycopy(decrypted, i, payload, 0, len);
                        break;
                }
                i += len;
            }

        }
        // Without a 20002 message that carries attribute 14, payload is still null here and the
        // null response gives errorCode -1.
        String prov_info = payload == null ? null : new String(payload);
        System.out.println("FROM SERVER:" + prov_info);
        ServerConfigExpo serverConfig = newParsingProvInfo(prov_info, context);
        // Only a successful parse is stored, so a failed reply leaves the previously stored
        // configuration in place.
        if(serverConfig.errorCode == 0){
            storeServerConfig(context,prov_info);
            printServerConfig(serverConfig);
        }

        return serverConfig.errorCode;
    }

    /**
     * Returns the provisioning error code, 0 for a type 4 reply with the client id, or -1 when the
     * reply is neither.
     */
    public static int receiveProvInfo(Context context, byte[] provisingInfo) {
        OmLogger.logger.info("Provising", "Provising information received");
        PacketStructureExpo packet = new PacketStructureExpo();
        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(provisingInfo, provisingInfo.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + provisingInfo.length);
        // Message type and total length sit in the first four bytes and attributes follow at
        // offset 4; the length is clamped to the array size as in processProvInfo.
        int msgType = packet.twoByteToInt(provisingInfo, 0);
        int length = Math.min(packet.twoByteToInt(provisingInfo, 2), provisingInfo.length);
        int i = 4; // skip header
        // Stays at -1 unless attribute 2 of a type 6 reply gets processed or a type 4 reply
        // carries the client id.
        int type, len,provStatus=-1;

        // Types 2 and 5 read no attributes, so they end with -1 and a cleared client id, as does
        // any unknown type.
        switch (msgType) {
            case 2:
                break;

            case 4: // response for client-id update
                while (i + 4 <= length) {
                    // read a tag-length-value from a packet
                    type = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    len = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    if (len < 0 || i + len > length) {
                        break;
                    }

                    switch (type) {
                        case 1:
                            // The value of attribute 1 is read as two bytes, whatever its declared
                            // length.
                            clientId = packet.twoByteToInt(provisingInfo, i);
                            provStatus = 0;
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;

                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += len;
                }
                break;

            case 5: // error response for client-id update
                OmLogger.logger.info("[SETTINGS UPDATE] : Failed");
                break;

            case 6:// response for provisioning attributes

                OmLogger.logger.info("Provisioning Response Received");
                // In a type 6 reply, attribute 1 sets the client id without setting the status.
                // The id survives only if an attribute 2 also yields 0 from processProvInfo,
                // because the check after the switch resets it otherwise.
                while (i + 4 <= length) {
                    // read a tag-length-value from a packet
                    type = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    len = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    if (len < 0 || i + len > length) {
                        break;
                    }

                    switch (type) {
                        case 1:
                            clientId = packet.twoByteToInt(provisingInfo, i);
                            OmLogger.logger.info("[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("[CLIENT_ID] : " + clientId);
                            break;

                        case 2:
                            // remove header
                            byte[] provInfo = Arrays.copyOfRange(provisingInfo, i, i + len);
                            // Each attribute 2 overwrites the status, so when there are several
                            // the last one decides.
                            provStatus = processProvInfo(context, provInfo);
                            break;

                        default:
                            OmLogger.logger.info("Wrong Attribute Type");
                            break;
                    }
                    i += len;
                }
                break;

            default:
                OmLogger.logger.info("Wrong Response");
                break;
        }
        // Any result other than 0 drops the client id.
        if (provStatus != 0){
            clientId = 0;
        }
        return provStatus;
    }


    /**
     * Reads a registrar reply: type 4 and type 8 messages may update the client id from attribute
     * 1, and a type 8 message returns a copy of its last attribute 2 value. Any other type, or a
     * type 8 reply without attribute 2, returns null. Unlike receiveProvInfo, this never resets
     * the client id.
     */
    public static byte[] receiveRegistrarInfo(Context context, byte[] provisingInfo) {
        byte[] registrarInfoBytes = null;
        OmLogger.logger.info("Provising", "Provising information received");
        PacketStructureExpo packet = new PacketStructureExpo();
        OmLogger.logger.info("ng", "[RESPONSE-HEX-DUMP] : " + printHexDump(provisingInfo, provisingInfo.length));
        OmLogger.logger.info("ng", "[RESPONSE-LENGTH] : " + provisingInfo.length);
        int msgType = packet.twoByteToInt(provisingInfo, 0);
        // Same four-byte header and clamped length as in receiveProvInfo.
        int length = Math.min(packet.twoByteToInt(provisingInfo, 2), provisingInfo.length);
        int i = 4; // skip header
        int type, len;

        switch (msgType) {
            case 2:
                break;

            case 4: // response for client-id update
                while (i + 4 <= length) {
                    // read a tag-length-value from a packet
                    type = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    len = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    if (len < 0 || i + len > length) {
                        break;
                    }

                    switch (type) {
                        case 1:
                            clientId = packet.twoByteToInt(provisingInfo, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;

                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += len;
                }
                break;

            case 5: // error response for client-id update
                OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Failed");
                break;

            case 8:// response for registrar info

                OmLogger.logger.info("ng", "Provisioning Response Received");
                while (i + 4 <= length) {
                    // read a tag-length-value from a packet
                    type = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    len = packet.twoByteToInt(provisingInfo, i);
                    i += 2;
                    if (len < 0 || i + len > length) {
                        break;
                    }

                    switch (type) {
                        case 1:
                            clientId = packet.twoByteToInt(provisingInfo, i);
                            OmLogger.logger.info("ng", "[SETTINGS UPDATE] : Success");
                            OmLogger.logger.info("ng", "[CLIENT_ID] : " + clientId);
                            break;

                        case 2:
                            // remove header
                            registrarInfoBytes = Arrays.copyOfRange(provisingInfo, i, i + len);
                            break;

                        default:
                            OmLogger.logger.info("ng", "Wrong Attribute Type");
                            break;
                    }
                    i += len;
                }
                break;

            default:
                OmLogger.logger.info("ng", "Wrong Response");
                break;
        }

        return registrarInfoBytes;
    }

    /**
     * Wraps length bytes of inMsg, starting at offset, into a type 2 message with the current
     * client id as attribute 1 and the copied bytes as attribute 2. offset and length must lie
     * within inMsg, or arraycopy throws IndexOutOfBoundsException.
     */
    public static byte[] createAppDataInfo(byte[] inMsg, int offset, int length) {
        byte[] msg = new byte[65535];
        byte[] payload = new byte[length];

        System.arraycopy(inMsg, offset, payload, 0, length); // copy payload

        PacketStructureExpo packet = new PacketStructureExpo();

        // create message
        packet.prepareMessage(msg, 2);
        // add info
        packet.addAttribute(1, clientId, msg);
        packet.addAttribute(2, payload, msg);
        int len = packet.twoByteToInt(msg, 2);
        return Arrays.copyOfRange(msg, 0, len);
    }

    /**
     * Builds a type 2 message holding only the client id: the same type createAppDataInfo uses,
     * but without attribute 2. A receive method must already have set clientId for the id sent to
     * be non-zero.
     */
    public static byte[] createFirstPacket() {
        byte[] msg = new byte[512];
        PacketStructureExpo packet = new PacketStructureExpo();
        OmLogger.logger.info("Value of CLIENT-ID : " + clientId);
        // create a first packet
        packet.prepareMessage(msg , 2);
        // add info
        packet.addAttribute(1,clientId,msg);
        int len = packet.twoByteToInt(msg, 2);
        return Arrays.copyOfRange(msg, 0, len);
    }

    /**
     * Formats a millisecond timestamp as abbreviated month, unpadded day, a comma and a four-digit
     * year with no space, in the default locale and time zone.
     */
    public static String gateDate(long timestamp) {
        SimpleDateFormat formate = new SimpleDateFormat("MMM d,yyyy");
        return formate.format(new Date(timestamp));
    }

    /**
     * Returns the index of the first character that is not an ASCII letter or digit, or -1 when
     * there is none or the string is null or blank. For example "ab_c" gives 2 and "abc" gives -1,
     * so -1 alone cannot tell bad input apart from a string of only letters and digits.
     */
    public static int getSpecialCharacterCount(String s) {
        if (s == null || s.trim().isEmpty()) {
            System.out.println("Incorrect format of string");
            return -1;
        }
        Pattern p = Pattern.compile("[^A-Za-z0-9]");
        Matcher m = p.matcher(s);
        if (m.find()) {
            System.out.println("position " + m.start() + ": " + s.charAt(m.start()));
            return m.start();
        } else
            return -1;
    }

    public static ServerConfigExpo parseProvInfo(String result) {
        return null;
    }
}
